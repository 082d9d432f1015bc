// Stand-in for Minecraft's LidBlockEntity: a block entity with a lid (chests); only what this mod calls; not the real game.
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
}
