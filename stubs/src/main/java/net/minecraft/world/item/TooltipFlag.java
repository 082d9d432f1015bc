// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are on; not the real game.
package net.minecraft.world.item;

public interface TooltipFlag {
}
