// Stand-in for Minecraft's MobEffects: only the effects this mod applies or reads; not the real game.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_19599_ = new MobEffect("mining_fatigue");
    public static final MobEffect f_19600_ = new MobEffect("strength");
    public static final MobEffect f_19619_ = new MobEffect("glowing");
    public static final MobEffect f_19607_ = new MobEffect("fire_resistance");
}
