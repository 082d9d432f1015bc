// Stand-in for Minecraft's DimensionType: only what this mod calls; not the real game.
package net.minecraft.world.level.dimension;

/** f_63857_: an ultra-warm dimension (water evaporates, things dry fast). */
public record DimensionType(boolean f_63857_) {}
