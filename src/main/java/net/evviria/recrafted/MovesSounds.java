/*
 * Holds the mod's sound events as static handles. Each field calls reg, which only queues a
 * factory on the SOUNDS deferred register. The actual SoundEvent objects are built once SOUNDS has
 * been attached to the mod event bus, as RecraftedMoves does in its constructor, and Forge then
 * fires sound registration. Until that happens, calling get() on any handle fails, so playback
 * code may read these fields only after registration.
 */
package net.evviria.recrafted;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every sound the mod plays, registered as {@link SoundEvent}s under the recrafted_moves namespace.
 */
public final class MovesSounds {
    /**
     * Static holder only; it is never instantiated.
     */
    private MovesSounds() {}

    /**
     * This must stay declared above every reg call. Static initializers run in textual order, so a
     * handle placed earlier would call reg while SOUNDS is still null and fail class
     * initialization.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "recrafted_moves");

    /**
     * Player move cues. Each name is a path under the recrafted_moves namespace, so this entry's
     * full id is recrafted_moves:player.kick_whoosh, and a sound of that id is what the client
     * looks up.
     */
    public static final RegistryObject<SoundEvent> P_KICK_WHOOSH = reg("player.kick_whoosh");
    public static final RegistryObject<SoundEvent> P_KICK_HIT = reg("player.kick_hit");
    public static final RegistryObject<SoundEvent> P_STOMP_LAND = reg("player.stomp_land");
    public static final RegistryObject<SoundEvent> P_FINISHER = reg("player.finisher");
    public static final RegistryObject<SoundEvent> P_SHOVE = reg("player.shove");
    public static final RegistryObject<SoundEvent> P_ROLL = reg("player.roll");
    public static final RegistryObject<SoundEvent> P_DODGE = reg("player.dodge");
    public static final RegistryObject<SoundEvent> P_PARRY = reg("player.parry");
    public static final RegistryObject<SoundEvent> P_WALL_KICK = reg("player.wall_kick");
    public static final RegistryObject<SoundEvent> P_MANTLE = reg("player.mantle");
    public static final RegistryObject<SoundEvent> P_STUN = reg("player.stun");
    public static final RegistryObject<SoundEvent> P_LAND = reg("player.land");
    public static final RegistryObject<SoundEvent> P_WALL_SLAM = reg("player.wall_slam");
    public static final RegistryObject<SoundEvent> P_PERFECT_DODGE = reg("player.perfect_dodge");
    public static final RegistryObject<SoundEvent> P_PARRY_READY = reg("player.parry_ready");
    public static final RegistryObject<SoundEvent> P_RIPOSTE = reg("player.riposte");
    public static final RegistryObject<SoundEvent> P_EXHAUSTED = reg("player.exhausted");
    public static final RegistryObject<SoundEvent> P_STOMP_DIVE = reg("player.stomp_dive");
    public static final RegistryObject<SoundEvent> P_WALL_SLIDE = reg("player.wall_slide");
    public static final RegistryObject<SoundEvent> P_DENIED = reg("player.move_denied");
    public static final RegistryObject<SoundEvent> P_SWEEP_SCRAPE = reg("player.sweep_scrape");
    public static final RegistryObject<SoundEvent> P_RECOVER = reg("player.recover");
    public static final RegistryObject<SoundEvent> P_CHAIN_READY = reg("player.chain_ready");
    public static final RegistryObject<SoundEvent> P_FINISHER_READY = reg("player.finisher_ready");
    public static final RegistryObject<SoundEvent> P_IDLE_BLADE = reg("player.idle_blade");
    public static final RegistryObject<SoundEvent> P_IDLE_GRIP = reg("player.idle_grip");
    public static final RegistryObject<SoundEvent> P_IDLE_SLOSH = reg("player.idle_slosh");
    public static final RegistryObject<SoundEvent> P_IDLE_KNUCKLES = reg("player.idle_knuckles");
    public static final RegistryObject<SoundEvent> P_DRAW_ITEM = reg("player.draw_item");
    public static final RegistryObject<SoundEvent> P_IDLE_TOSS = reg("player.idle_toss");
    public static final RegistryObject<SoundEvent> P_SENSE = reg("player.sense");

    // Effort voice (VoiceClient).
    public static final RegistryObject<SoundEvent> V_HOLD = reg("voice.hold");
    public static final RegistryObject<SoundEvent> V_GASP = reg("voice.gasp");
    public static final RegistryObject<SoundEvent> V_RELEASE = reg("voice.release");
    public static final RegistryObject<SoundEvent> V_STRAIN = reg("voice.strain");
    public static final RegistryObject<SoundEvent> V_EFFORT_HEAVY = reg("voice.effort_heavy");
    public static final RegistryObject<SoundEvent> V_EFFORT_LIGHT = reg("voice.effort_light");
    public static final RegistryObject<SoundEvent> V_CLIMB_PULL = reg("voice.climb_pull");
    public static final RegistryObject<SoundEvent> V_CLIMB_STRAIN = reg("voice.climb_strain");
    public static final RegistryObject<SoundEvent> V_RECOVER_HARD = reg("voice.recover_hard");
    public static final RegistryObject<SoundEvent> V_RECOVER_LIGHT = reg("voice.recover_light");
    public static final RegistryObject<SoundEvent> V_BREATH_IN_SOFT = reg("voice.breath_in_soft");
    public static final RegistryObject<SoundEvent> V_BREATH_OUT_SOFT = reg("voice.breath_out_soft");
    public static final RegistryObject<SoundEvent> V_PAIN = reg("voice.pain");
    public static final RegistryObject<SoundEvent> V_PAIN_BIG = reg("voice.pain_big");
    public static final RegistryObject<SoundEvent> V_PAIN_FALL = reg("voice.pain_fall");
    public static final RegistryObject<SoundEvent> V_PAIN_BURN = reg("voice.pain_burn");
    public static final RegistryObject<SoundEvent> V_ANGRY = reg("voice.angry");

    /**
     * Registers one sound whose registry name and sound location share the same path. Every name
     * passed here must be unique within SOUNDS. For example, reg("voice.gasp") yields the id
     * recrafted_moves:voice.gasp for both the registry entry and the SoundEvent.
     */
    private static RegistryObject<SoundEvent> reg(String name) {
        // The supplier delays building the SoundEvent until Forge runs registration, so no
        // registry object is created while this class is loading.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("recrafted_moves", name)));
    }
}
