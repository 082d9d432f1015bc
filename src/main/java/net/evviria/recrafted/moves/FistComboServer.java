/*
 * Applies the fist chain rules on the server. attack() advances each player's State on every
 * AttackEntityEvent and records the target and tick of a finisher beat. hurt() runs for that hit
 * on the same server tick: it scales all unarmed damage and, when target and tick match,
 * multiplies the damage, plays effects and arms a knockback bonus that knockback() spends on the
 * same tick. All matching relies on the three handlers reading the same server tick counter; State
 * is kept per player UUID and dropped at logout.
 */
package net.evviria.recrafted.moves;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.MovesSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server side of the bare-fist chain ({@link FistCombo}): tracks each player's
 * beat, scales unarmed damage, and gives the finisher beat extra damage and
 * extra knockback.
 */
public final class FistComboServer {
    private FistComboServer() {
    }

    private static final class State {
        int beat;
        /**
         * -1000 never equals a real tick value, so fresh state can never match a finisher or
         * knockback.
         */
        int last = -1000;
        /** Target and server tick of the finisher attack, matched in hurt(). */
        int finisherTarget = -1;
        int finisherTick = -1000;
        int knockTarget = -1;
        int knockTick = -1000;
    }

    private static final Map<UUID, State> STATE = new HashMap<>();

    /** Probe values: the tick and target of the last finisher amplification. */
    public static volatile int lastFinisherTick = -1;
    public static volatile int lastFinisherTarget = -1;

    /**
     * Any failure reading the config counts as enabled.
     */
    private static boolean enabled() {
        try {
            return MovesConfig.FIST_COMBO.get();
        } catch (Exception e) {
            return true;
        }
    }

    // Advances the beat on each unarmed attack against a living target and
    // remembers the target when the beat is the finisher.
    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || !enabled()) return;
        State s = STATE.computeIfAbsent(sp.m_20148_(), k -> new State());
        // The same counter hurt() and knockback() read, so all three handlers compare ticks on one
        // clock.
        int now = sp.f_8924_.m_129921_();
        boolean unarmed = sp.m_21205_().m_41619_();
        // Armed swings, non-living targets and finisher strikes reset the chain.
        if (!unarmed || !(e.getTarget() instanceof LivingEntity) || Finishers.executing(sp)) {
            s.beat = 0;
            return;
        }

        float charge = sp.m_36403_(0.5f);
        // A swing below MIN_CHARGE sets the beat to 0, so the next swing restarts at 1.
        s.beat = FistCombo.next(s.beat, s.last, now, charge);
        // Without the unlock the finisher beat starts the chain over.
        if (FistCombo.finisher(s.beat) && !MoveProgression.isTechUnlocked(sp, MoveProgression.TECH_BOXING_COMBO)) {
            s.beat = 1;
        }
        // Charged punches on an armor stand count as training.
        if (e.getTarget() instanceof ArmorStand stand && !stand.m_31677_() && charge > 0.7f) {
            MoveProgression.award(sp, MoveProgression.ATTR_BOXING, 3, MoveProgression.Q_PUNCHES, 1);
        }

        s.last = now;
        // Non-finisher beats store -1, so a finisher target left from an earlier swing can never
        // match in hurt().
        s.finisherTarget = FistCombo.finisher(s.beat) ? e.getTarget().m_19879_() : -1;
        s.finisherTick = now;
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        // Only hits where both source accessors return the same server player are handled.
        if (!(e.getSource().m_7640_() instanceof ServerPlayer sp)
                || e.getSource().m_7639_() != sp) return;
        // Every bare-hand hit is scaled by unarmed progression and trains it.
        if (sp.m_21205_().m_41619_()) {
            e.setAmount(e.getAmount() * MoveProgression.unarmedAttackScale(sp));
            MoveProgression.award(sp, MoveProgression.ATTR_BOXING, 5, MoveProgression.Q_PUNCHES, 1);
        }
        State s = STATE.get(sp.m_20148_());
        LivingEntity target = e.getEntity();
        int now = sp.f_8924_.m_129921_();
        // The finisher hit: amplify its damage and arm the knockback bonus for
        // this tick.
        if (s != null && s.finisherTarget == target.m_19879_() && s.finisherTick == now) {
            // Cleared so a second hurt event on the same tick is not amplified again.
            s.finisherTarget = -1;
            s.knockTarget = target.m_19879_();
            s.knockTick = now;
            // Used when reading the config throws.
            double mul = 1.5;
            try {
                mul = MovesConfig.FIST_FINISHER_DAMAGE.get();
            } catch (Exception ignored) {
            }
            e.setAmount((float) (e.getAmount() * mul));
            lastFinisherTick = now;
            lastFinisherTarget = target.m_19879_();
            // Impact sound and particles so the finisher reads clearly.
            if (target.m_9236_() instanceof ServerLevel sl) {
                sl.m_6263_(null, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        MovesSounds.P_FINISHER.get(), SoundSource.PLAYERS, 0.8f, 1.15f);
                sl.m_8767_(ParticleTypes.f_123796_, target.m_20185_(), target.m_20186_() + 0.1,
                        target.m_20189_(), 10, 0.35, 0.02, 0.35, 0.02);
                sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                        target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                        12, 0.2, 0.25, 0.2, 0.35);
            }
        }
    }

    // Adds extra strength to the knockback of a finisher hit landed this tick.
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent e) {
        LivingEntity target = e.getEntity();
        // Client-side or server-less entities are never boosted.
        if (target.m_9236_().f_46443_ || target.m_20194_() == null) return;
        int now = target.m_20194_().m_129921_();
        // Scans every player's state; the first match wins and is spent.
        for (var s : STATE.values()) {
            if (s.knockTarget == target.m_19879_() && s.knockTick == now) {
                s.knockTarget = -1; // one bonus per landed finisher
                e.setStrength(e.getStrength() + 0.65f);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the player's chain and any armed bonus when they leave.
        STATE.remove(e.getEntity().m_20148_());
    }
}
