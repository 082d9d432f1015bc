// Stand-in for Minecraft's Unit: the one value of a memory that only marks presence; not the real game.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
