/*
 * Puts every mob push under one config mode from MovesConfig.mobKnockback(). The knockback hook
 * acts only on the server, for a non-player victim whose last attacker is a player who hit it this
 * tick: FULL leaves the event alone, while NONE and NO_LAUNCH cancel it, and NO_LAUNCH then sets a
 * flat push of its own. allow and the set overloads apply the same mode to velocities that moves
 * write directly.
 */
package net.evviria.recrafted.moves;

import net.evviria.recrafted.MovesConfig;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Mob knockback by config. For a player's hit on a non-player mob, NO_LAUNCH replaces the vanilla
 * knockback with a horizontal push scaled by the mob's knockback resistance that never lifts it,
 * and NONE drops the knockback. {@link #allow} applies the same mode to velocities that moves give
 * to mobs.
 */
public final class MobKnock {

    private MobKnock() {}

    /** diagnostics: id of the last mob whose knockback was overridden, and the mode used */
    public static int lastId = -1;
    /**
     * Written only when the event path overrides a knockback, never by allow.
     */
    public static MovesConfig.MobKnockback lastMode = MovesConfig.MobKnockback.FULL;

    /** does a mob's allotment apply to this (players own their own knockback) */
    static boolean applies(Entity e) {
        return e instanceof LivingEntity && !(e instanceof Player);
    }

    /**
     * The velocity a mover may give a non-player mob under the configured mode: FULL keeps the wanted
     * one, NO_LAUNCH keeps it but caps the upward speed at the current one, NONE keeps the current
     * velocity. Players get the wanted velocity unchanged.
     */
    public static Vec3 allow(Entity e, Vec3 wanted) {
        // Players and non-living entities get the wanted velocity unchanged.
        if (!applies(e)) return wanted;
        MovesConfig.MobKnockback c = MovesConfig.mobKnockback();
        Vec3 prev = e.m_20184_();
        return switch (c) {
            case FULL -> wanted;
            // A wanted y of 0.4 with a current y of 0.1 becomes 0.1; a wanted fall of −0.2 is
            // kept.
            case NO_LAUNCH -> new Vec3(wanted.f_82479_, Math.min(wanted.f_82480_, prev.f_82480_), wanted.f_82481_);
            case NONE -> prev;
        };
    }

    /** gated setDeltaMovement — prefer this at any mob knockback/launch site */
    public static void set(Entity e, Vec3 wanted) { e.m_20256_(allow(e, wanted)); }

    public static void set(Entity e, double x, double y, double z) { set(e, new Vec3(x, y, z)); }

    // ---------------- the event path ----------------

    /** the mob's last attacker is a player who hit it this tick */
    static boolean byPlayer(LivingEntity victim) {
        // m_21188_ must be a Player and m_21213_ must equal f_19797_, so an older player hit
        // doesn't count.
        return victim.m_21188_() instanceof Player && victim.m_21213_() == victim.f_19797_;
    }

    /**
     * Lowest priority runs after other handlers, so a cancellation by them is seen and respected.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(LivingKnockBackEvent e) {
        LivingEntity victim = e.getEntity();
        if (e.isCanceled() || victim.m_9236_().f_46443_ || victim instanceof Player) return;
        if (!byPlayer(victim)) return;
        MovesConfig.MobKnockback c = MovesConfig.mobKnockback();
        // FULL returns before cancelling, so the vanilla handling runs untouched.
        if (c == MovesConfig.MobKnockback.FULL) return; // vanilla knockback unchanged
        e.setCanceled(true);
        lastId = victim.m_19879_();
        lastMode = c;
        // For NONE the event is already cancelled and the mode recorded, and the velocity stays as
        // it is.
        if (c == MovesConfig.MobKnockback.NONE) return;
        // A strength of 0.4 with attribute f_22278_ at 0.5 pushes with 0.2; at 1 there is no push,
        // but the event stays cancelled.
        double strength = e.getStrength() * (1.0 - victim.m_21133_(Attributes.f_22278_));
        if (strength <= 0.0) return; // fully resistant: no push
        victim.f_19812_ = true;
        Vec3 m = victim.m_20184_();
        Vec3 dir = new Vec3(e.getRatioX(), 0, e.getRatioZ());
        // A zero direction can't be normalized, so there is no push.
        if (dir.m_82556_() < 1e-8) return;
        // With dir (1, 0), strength 0.2 and an x velocity of 0.1, the new x is 0.05 − 0.2 = −0.15,
        // and an upward y of 0.3 becomes 0.
        dir = dir.m_82541_().m_82490_(strength);
        // horizontal push like vanilla, but never upwards
        victim.m_20334_(m.f_82479_ / 2.0 - dir.f_82479_, Math.min(m.f_82480_, 0.0), m.f_82481_ / 2.0 - dir.f_82481_);
    }

}
