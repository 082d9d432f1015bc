// Stand-in for Minecraft's FormattedCharSequence: one line of text, styling dropped; not the real game.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String getString();
}
