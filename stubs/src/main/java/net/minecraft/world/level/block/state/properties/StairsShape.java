// Stand-in for Minecraft's StairsShape: a stair's straight or corner shape; not the real game.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape { STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT }
