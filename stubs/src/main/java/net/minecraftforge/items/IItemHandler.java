// Stand-in for Forge's IItemHandler: only the type here; not the real game.
package net.minecraftforge.items;

public interface IItemHandler {
}
