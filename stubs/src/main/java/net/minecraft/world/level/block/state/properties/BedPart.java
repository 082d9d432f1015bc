// Stand-in for Minecraft's BedPart: the head or foot block of a bed; not the real game.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
