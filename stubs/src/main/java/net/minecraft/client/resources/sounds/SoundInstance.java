// Stand-in for Minecraft's SoundInstance: a sound being played; not the real game.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    net.minecraft.resources.ResourceLocation m_7904_();

    /** The sound this resolved to when played; null before. */
    Sound m_5891_();

    static RandomSource m_235150_() { return new RandomSource(System.nanoTime()); }
}
