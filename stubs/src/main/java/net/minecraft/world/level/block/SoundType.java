// Stand-in for Minecraft's SoundType: a block's pitch and hit/fall sounds; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_);
    // Further materials the mod tells apart; here they sound like the first.
    public static final SoundType f_56743_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_),
            f_56749_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_),
            f_56728_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_),
            f_56725_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_),
            f_154663_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_),
            f_56744_ = new SoundType(1f, SoundEvents.f_11908_, SoundEvents.f_11916_);

    private final float pitch;
    private final SoundEvent hit, fall;

    public SoundType(float pitch, SoundEvent hit, SoundEvent fall) {
        this.pitch = pitch;
        this.hit = hit;
        this.fall = fall;
    }

    public float m_56774_() { return pitch; }
    // The stand-in's blocks step with their hit sound.
    public SoundEvent m_56776_() { return hit; }
    public SoundEvent m_56777_() { return hit; }
    public SoundEvent m_56778_() { return hit; }
    public SoundEvent m_56779_() { return fall; }
}
