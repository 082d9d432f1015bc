// Stand-in for Minecraft's Half: the top or bottom half of a stair or trapdoor; not the real game.
package net.minecraft.world.level.block.state.properties;

public enum Half { TOP, BOTTOM }
