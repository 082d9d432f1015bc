// Stand-in for Minecraft's ChestType: a single chest or one half of a double chest; not the real game.
package net.minecraft.world.level.block.state.properties;

public enum ChestType { SINGLE, LEFT, RIGHT }
