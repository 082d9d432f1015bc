// Stand-in for Minecraft's AbstractSoundInstance: a sound's event, volume, pitch and place; not the real game.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float f_119573_ = 1f, f_119574_ = 1f;
    protected double f_119575_, f_119576_, f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected boolean f_119582_;

    private Sound resolved;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override public net.minecraft.resources.ResourceLocation m_7904_() { return sound.m_11660_(); }

    @Override public Sound m_5891_() { return resolved; }

    public float m_7769_() { return f_119573_; }

    /** Host: the sound manager resolves the event when it plays it; here to the sound the event names. */
    public void standInResolve() { resolved = new Sound(sound.m_11660_()); }

    /** Host: whether the sound repeats until stopped. */
    public boolean looping() { return f_119578_; }
}
