/*
 * Puts downed mobs into a finishable state and turns a player's charged request into a delayed
 * execution strike. fell() stores the fall yaw and time in the mob's persistent data and
 * broadcasts them. request() checks player, target, aim, reach, style, charge and a cancelable
 * event, then queues a Pending windup keyed by the player's UUID, falls back to a plain attack, or
 * records a refusal. When the windup is due, tick() deals the strike through the normal attack
 * while the executing fields are set, so hurt() boosts only that hit and knockback() cancels its
 * knockback. request() can only succeed after fell() has stored a fall time.
 */
package net.evviria.recrafted.moves;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.api.FinisherEvent;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Executions on downed mobs. When a mob goes down its fall yaw and time are
 * stored and sent to tracking players. A charged request against a downed mob
 * starts a per-style windup; when it ends, the player's normal attack lands on
 * the target with boosted damage and no knockback.
 *
 * Style follows the archetype of the weapon in hand (blade, heavy, polearm,
 * dagger), or bare fists when both hands are empty.
 */
public final class Finishers {
    private Finishers() {
    }

    /**
     * Style bytes index STYLES, WINDUP and LENGTH, so their order must match the array order; for
     * example STYLE_HEAVY = 2 reads WINDUP[2] = 8 ticks.
     */
    public static final byte STYLE_NONE = 0, STYLE_BLADE = 1, STYLE_HEAVY = 2,
            STYLE_POLEARM = 3, STYLE_DAGGER = 4, STYLE_FIST = 5;
    public static final String[] STYLES = {"none", "blade", "heavy", "polearm", "dagger", "fist"};
    /** Windup (ticks) before the finishing strike lands, by style. */
    public static final int[] WINDUP = {0, 5, 8, 4, 3, 6};
    /**
     * Indexed by style byte in the same order as WINDUP.
     */
    public static final int[] LENGTH = {0, 14, 20, 15, 10, 15};

    /** Minimum attack charge for a finisher. */
    public static final float CHARGE = 0.85f;
    /** Extra reach on top of the player's entity reach. */
    public static final double REACH_SLACK = 1.0;
    /**
     * About 0.707; aimed() accepts a target whose direction from the eye makes at most 45 degrees
     * with the look direction.
     */
    static final double CONE_COS = Math.cos(Math.toRadians(45));

    /** Ticks the victim is held down after the windup ends. */
    public static final int STAY_DOWN = 14;

    /** Damage floor for bare-fist finishers, scaled by the damage config. */
    static final float FIST_FLOOR = 4.0f;

    // Persistent data keys.
    static final String DOWN_YAW = "recrafted_moves_down_yaw";
    /**
     * Written on every fall, so it also identifies one particular fall.
     */
    static final String DOWN_AT = "recrafted_moves_down_at";
    /**
     * Holds a copy of DOWN_AT taken when a finisher starts; a later fall writes a new DOWN_AT, so
     * the copy no longer matches and the mob becomes finishable again.
     */
    static final String EXECUTED = "recrafted_moves_executed";

    /** Probe values: the last downed mob and its fall yaw, and the outcome of the
     *  last request as one of: "", "busy", "locked", "no target", "ally",
     *  "out of reach", "no finisher", "plain". */
    public static volatile int lastFell = -1;
    public static volatile float lastFallYaw;
    public static volatile int lastRequest = -1;
    /**
     * Set to the empty string only when a windup actually starts; a plain fallback sets "plain".
     */
    public static volatile String lastRefusal = "";
    public static volatile byte lastStyle;
    /** The victim id at the moment the finish lands (after the windup). */
    public static volatile int lastImpact = -1;
    /**
     * Ratio of boosted to base damage from hurt(), or 1 when the base damage was zero; with a
     * stance damage config of 1 it is 1.5.
     */
    public static volatile float lastMultiplier;
    /** Target of the last request that resolved to a plain fallback. */
    public static volatile int lastFallback = -1;
    /** Last downed target replayed to a player who started tracking it. */
    public static volatile int lastLateCue = -1;

    /** Pending finish, keyed by attacker. */
    private static final class Pending {
        /**
         * Entity id of the victim, looked up again when the strike is due.
         */
        final int target;
        /**
         * Game time at which the strike lands: request time plus WINDUP for the style.
         */
        final long at;
        final byte style;

        Pending(int target, long at, byte style) {
            this.target = target;
            this.at = at;
            this.style = style;
        }
    }

    /**
     * At most one windup per attacker; request() refuses with "busy" while an entry exists, and
     * tick(), reset() or logout remove it.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** The attacker whose finishing strike is being dealt right now. */
    @Nullable
    private static ServerPlayer executing;
    /**
     * -1 except while tick() is dealing a strike; hurt() and knockback() compare the event
     * entity's id against it. executingStyle is not cleared afterwards and is only read while
     * executing is non-null.
     */
    private static int executingTarget = -1;
    private static byte executingStyle;

    /** Put a mob down: store its fall yaw and time, and tell tracking players.
     *  Non-boss mobs also shed their passengers and stop riding. */
    static void fell(LivingEntity t, int ticks, @Nullable Entity by, boolean boss) {
        // Only a ServerLevel stores the fall and sends packets; anywhere else the call does
        // nothing.
        if (!(t.m_9236_() instanceof ServerLevel)) return;
        float yaw = fallYaw(t, by);
        CompoundTag d = t.getPersistentData();
        // Kept in persistent data so startTracking() and impact() can resend the same direction
        // later.
        d.m_128350_(DOWN_YAW, yaw);
        // Besides the fall time, this value is what EXECUTED is later compared against.
        d.m_128356_(DOWN_AT, t.m_9236_().m_46467_());
        if (!boss) {
            t.m_20153_();
            if (t.m_20159_()) t.m_8127_();
        }
        lastFell = t.m_19879_();
        lastFallYaw = yaw;
        // The last byte is 1 for a boss and 0 otherwise; the other senders in this class use 0, 2
        // and 8.
        MovesNetwork.toTracking(t, new MovePackets.Downed(t.m_19879_(), ticks, yawByte(yaw),
                boss ? (byte) 1 : (byte) 0));
    }

    /** The direction to fall in: recent horizontal travel first, then away from
     *  the attacker, then the current motion, and the body yaw as a last resort. */
    static float fallYaw(LivingEntity t, @Nullable Entity by) {
        // Displacement from the stored previous coordinates to the current position, the recent
        // travel used first.
        Vec3 v = t.m_20182_().m_82492_(t.f_19854_, t.f_19855_, t.f_19856_);
        double dx;
        double dz;
        // 0.0225 is 0.15 squared, so travel only counts when it exceeds 0.15 blocks horizontally;
        // for example (0.1, 0.1) gives 0.02 and falls through to the attacker direction.
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 0.0225) {
            dx = v.f_82479_;
            dz = v.f_82481_;
        } else if (by != null) {
            // Points from the attacker to the target, so the mob falls away from the hit.
            dx = t.m_20185_() - by.m_20185_();
            dz = t.m_20189_() - by.m_20189_();
        } else {
            Vec3 m = t.m_20184_();
            dx = m.f_82479_;
            dz = m.f_82481_;
        }
        // 1.0e-4 is 0.01 squared; any shorter vector, such as an attacker standing exactly on the
        // target, falls back to the body yaw.
        if (dx * dx + dz * dz < 1.0e-4) {
            // The body yaw field is in degrees; it is converted to radians and turned into a unit
            // direction.
            float r = t.f_20883_ * (float) (Math.PI / 180.0);
            dx = Mth.m_14031_(r);
            dz = -Mth.m_14089_(r);
        }
        // x comes first, so the angle is measured from +z toward +x in -π..π; dx = 1, dz = 0 gives
        // π/2.
        return (float) Math.atan2(dx, dz);
    }

    /** Quantizes a yaw in radians to a byte, 256 steps per full turn. */
    public static byte yawByte(float yaw) {
        // π/2 gives 64 and -π gives -128; π gives 128, which wraps to -128 on the byte cast and so
        // still means the same direction.
        return (byte) Math.round(yaw / (Math.PI * 2.0) * 256.0);
    }

    /** A player starts tracking a mob that is already down: send it the
     *  remaining down time. */
    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking e) {
        // Only server players tracking a living target that is still alive and down get a late
        // cue.
        if (!(e.getEntity() instanceof ServerPlayer sp)
                || !(e.getTarget() instanceof LivingEntity t) || !t.m_6084_()
                || !MoveServer.isDown(t)) return;
        long now = t.m_9236_().m_46467_();
        // Capped at 600 ticks; when the hold has already run out (left ≤ 0) nothing is sent.
        int left = (int) Math.min(600L, MoveServer.downUntil(t) - now);
        if (left > 0) {
            lastLateCue = t.m_19879_();
            MovesNetwork.toPlayer(sp, new MovePackets.Downed(t.m_19879_(), left,
                    yawByte(t.getPersistentData().m_128457_(DOWN_YAW)), (byte) 8));
        }
    }

    /** Style from the weapon archetype. */
    public static byte style(byte archetype) {
        // Archetype order differs from style order: archetype 2 maps to polearm (3) and 3 to heavy
        // (2); unknown archetypes give no style.
        return switch (archetype) {
            case 0 -> STYLE_FIST;
            case 1 -> STYLE_BLADE;
            case 2 -> STYLE_POLEARM;
            case 3 -> STYLE_HEAVY;
            case 4 -> STYLE_DAGGER;
            default -> STYLE_NONE;
        };
    }

    /** Player view: an empty main hand gives the fist style if the off hand is
     *  empty too, and no style otherwise. */
    public static byte style(Player p) {
        ItemStack main = p.m_21205_();
        // An empty main hand never reads a weapon profile; a filled off hand then blocks the fist
        // style.
        if (main.m_41619_()) {
            return p.m_21206_().m_41619_() ? STYLE_FIST : STYLE_NONE;
        }
        return style(WeaponProfiles.of(p).archetype);
    }

    /** Alive and down, not a player, armor stand or tamed animal, and not yet
     *  executed during this fall. */
    public static boolean finishable(LivingEntity t) {
        // Dead, player, armor stand or not-down targets are rejected before any persistent data is
        // read.
        if (!t.m_6084_() || t instanceof Player || t instanceof ArmorStand || !MoveServer.isDown(t)) {
            return false;
        }
        // Tamed animals are party members with fur.
        if (t instanceof TamableAnimal ta && ta.m_21824_()) return false;
        CompoundTag d = t.getPersistentData();
        // With DOWN_AT = 1000 and EXECUTED = 1000 this returns false; after a new fall at 1300,
        // EXECUTED 1000 no longer matches and it returns true again.
        return !d.m_128441_(EXECUTED) || d.m_128454_(EXECUTED) != d.m_128454_(DOWN_AT);
    }

    // ---- server API ----

    /** Validates a finisher request, then starts the windup, falls back to a
     *  plain attack in close range, or records why it was refused. */
    public static void request(ServerPlayer sp, int targetId) {
        // Recorded before any check, so refused requests also update it.
        lastRequest = targetId;
        // An existing pending windup counts as busy, so a second request waits until tick() has
        // consumed the first.
        if (!sp.m_6084_() || sp.m_5833_() || MoveServer.stunned(sp) || sp.m_20159_()
                || PENDING.containsKey(sp.m_20148_())) {
            lastRefusal = "busy";
            return;
        }
        if (!MoveProgression.isTechUnlocked(sp, MoveProgression.TECH_FINISHER)) {
            lastRefusal = "locked";
            return;
        }
        Entity target = sp.m_9236_().m_6815_(targetId);
        if (!(target instanceof LivingEntity t) || !t.m_6084_() || t == sp) {
            lastRefusal = "no target";
            return;
        }
        // Killing the party is never on the menu.
        if (sp.m_7307_(t) || (t instanceof Player tp && (!sp.m_7099_(tp) || tp.m_7500_()))) {
            lastRefusal = "ally";
            return;
        }
        // The target must be in sight, roughly aimed at and near enough.
        double side = horizontalGap(sp, t);
        boolean seen = sp.m_142582_(t) && aimed(sp, t);
        // The thresholds nest: with an entity reach of 3, over 4.5 is refused, up to 4.0 allows a
        // finisher, up to 3.25 allows the plain fallback, and tick() later drops the strike beyond
        // 5.5.
        if (!seen || side > sp.getEntityReach() + REACH_SLACK + 0.5) {
            lastRefusal = "out of reach";
            return;
        }

        byte style = style(sp);
        // The strike needs at least CHARGE (0.85) of this value.
        float charge = sp.m_36403_(0.5f);
        // A refused finisher degrades to a plain attack when the target is in
        // normal melee reach.
        boolean can = MovesConfig.finishers() && style != STYLE_NONE
                && charge >= CHARGE && finishable(t) && side <= sp.getEntityReach() + REACH_SLACK;
        // The event is posted only when every local check passed; a true return means a listener
        // canceled it.
        if (can && MinecraftForge.EVENT_BUS.post(new FinisherEvent(t, sp, STYLES[style]))) {
            can = false; // another mod's no
        }
        if (!can) {
            // The fallback only needs normal reach plus 0.25, so a refused finisher close to the
            // target still becomes an ordinary hit.
            if (side <= sp.getEntityReach() + 0.25) {
                lastFallback = t.m_19879_();
                lastRefusal = "plain";
                sp.m_5706_(t);
                sp.m_36334_();
            } else {
                lastRefusal = "no finisher";
            }
            return;
        }
        // Mark this fall as executed so it cannot be finished twice.
        long now = sp.m_9236_().m_46467_();
        CompoundTag d = t.getPersistentData();
        // Marked before the windup, so the fall stays executed even if tick() later drops the
        // strike.
        d.m_128356_(EXECUTED, d.m_128454_(DOWN_AT));

        // Windup: extend the hold so the victim stays down through it.
        PENDING.put(sp.m_20148_(), new Pending(t.m_19879_(), now + WINDUP[style], style));
        // The hold runs past the strike by STAY_DOWN; in the heavy example until 1022.
        MoveServer.holdDown(t, now + WINDUP[style] + STAY_DOWN);
        // Tells tracking players the new remaining time, 22 ticks in the heavy example, with flag
        // 0.
        MovesNetwork.toTracking(t, new MovePackets.Downed(t.m_19879_(),
                (int) (MoveServer.downUntil(t) - now),
                yawByte(d.m_128457_(DOWN_YAW)), (byte) 0));
        lastStyle = style;
        lastRefusal = "";
        // Cue phase 0 marks the start of the windup; impact() sends phase 1.
        MovesNetwork.toTracking(sp, new MovePackets.FinisherCue(sp.m_19879_(), t.m_19879_(), style, (byte) 0));
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                MovesSounds.P_KICK_WHOOSH.get(), SoundSource.PLAYERS, 0.55f, style == STYLE_HEAVY ? 0.6f : 0.8f);
        if (style == STYLE_HEAVY) {
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 0.35f, 0.55f);
        }
    }

    /** Horizontal distance from the player to the edge of the target's hitbox. */
    static double horizontalGap(Player p, LivingEntity t) {
        // Center-to-center distance minus half the target's width, clamped at 0.
        double dx = t.m_20185_() - p.m_20185_();
        double dz = t.m_20189_() - p.m_20189_();
        // dx = 3 and dz = 4 give 5; a width of 0.6 gives 4.7.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - t.m_20205_() * 0.5);
    }

    /** Aimed when the target is within a 45-degree cone of the look direction,
     *  or the look ray hits its slightly inflated hitbox. */
    static boolean aimed(Player p, LivingEntity t) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        // Aims at the feet plus min(0.4, 0.3 × height): height 1.8 gives 0.4, height 0.9 gives
        // 0.27, so short mobs are aimed low.
        Vec3 to = new Vec3(t.m_20185_() - eye.f_82479_,
                t.m_20186_() + Math.min(0.4, t.m_20206_() * 0.3) - eye.f_82480_,
                t.m_20189_() - eye.f_82481_);
        double l = to.m_82553_();
        // The eye is practically on the aim point, so there is no direction to test and the target
        // counts as aimed.
        if (l < 0.001) {
            return true;
        }
        // The dot product divided by the distance is compared with CONE_COS.
        if (to.m_82526_(look) / l >= CONE_COS) {
            return true;
        }
        // Fallback for large targets off the cone: a ray from the eye, REACH_SLACK + 1 longer than
        // entity reach, against the hitbox grown by 0.3.
        return t.m_20191_().m_82400_(0.3).m_82371_(eye,
                eye.m_82549_(look.m_82490_(p.getEntityReach() + REACH_SLACK + 1.0))).isPresent();
    }

    // ---- the finish ----

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Only the END phase, with a cheap exit when no player anywhere has a windup.
        if (e.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        if (!(e.player instanceof ServerPlayer sp)) {
            return;
        }
        Pending p = PENDING.get(sp.m_20148_());
        // Not yet due: the entry stays and is checked again next tick.
        if (p == null || sp.m_9236_().m_46467_() < p.at) {
            return;
        }
        // Removed before validation, so a dropped finish is never retried and the player can
        // request again at once.
        PENDING.remove(sp.m_20148_());

        // The finish is dropped if the attacker or target died or the target
        // moved out of reach during the windup.
        if (!sp.m_6084_() || !(sp.m_9236_().m_6815_(p.target) instanceof LivingEntity t) || !t.m_6084_()
                || horizontalGap(sp, t) > sp.getEntityReach() + REACH_SLACK + 1.5) {
            return;
        }

        // The finishing strike goes through the player's normal attack path.
        executing = sp;
        executingTarget = t.m_19879_();
        executingStyle = p.style;
        try {
            sp.m_5706_(t);
        } finally {
            executing = null;
            executingTarget = -1;
        }
        sp.m_36334_();
        lastImpact = t.m_19879_();
        // Runs after the attack, so impact() sees whether the strike killed the target.
        impact(sp, t, p.style);
        MoveTraining.grant(sp, "fatal_blow");
    }

    // ---- execution strike state (shared with Glory) ----

    /** True while {@code p}'s finishing strike or a Glory strike of {@code p}
     *  is being dealt. */
    public static boolean executing(Player p) {
        // Compares by identity, and also covers Glory strikes of the same player.
        return (executing != null && executing == p) || Glory.striking(p);
    }

    /** Boosts the finishing strike by up to +50%, scaled by the stance damage
     *  config; fist finishers never deal less than the fist floor. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent e) {
        // Only the executing target, hurt by the executing player, is boosted.
        if (executing == null || e.getEntity().m_19879_() != executingTarget
                || e.getSource().m_7639_() != executing) {
            return;
        }
        // The config is clamped to 0..1, so the multiplier ranges from 1 to 1.5; 10 damage with a
        // config of 0.6 becomes 13.
        float scale = Math.max(0, Math.min(1, MovesConfig.stanceDamage()));
        float before = e.getAmount();
        float amount = before * (1.0f + 0.5f * scale);
        if (executingStyle == STYLE_FIST) {
            // Raises weak fist hits to the floor; with a damage config of 1.5 the floor is 6.
            amount = Math.max(amount, FIST_FLOOR * MovesConfig.DAMAGE.get().floatValue());
        }
        e.setAmount(amount);
        // Guards against dividing by zero when the base damage was 0.
        lastMultiplier = before > 0 ? amount / before : 1;
    }

    /** The finishing strike deals no knockback. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void knockback(LivingKnockBackEvent e) {
        // Cancels any knockback the executing target receives while the strike is being dealt,
        // whatever its source.
        if (executing != null && e.getEntity().m_19879_() == executingTarget) {
            e.setCanceled(true);
        }
    }

    private static void impact(ServerPlayer sp, LivingEntity t, byte style) {
        ServerLevel sl = sp.m_284548_();
        double x = t.m_20185_();
        double y = t.m_20186_() + 0.3;
        double z = t.m_20189_();
        // Crack particles from the block under the target.
        BlockState under = sl.m_8055_(BlockPos.m_274561_(x, t.m_20186_() - 0.2, z));
        if (!under.m_60795_()) {
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under), x, t.m_20186_() + 0.1, z,
                    style == STYLE_HEAVY || style == STYLE_FIST ? 26 : 14, 0.45, 0.05, 0.45, 0.15);
        }
        sl.m_8767_(ParticleTypes.f_123797_, x, y, z, 14, 0.3, 0.2, 0.3, 0.35);
        switch (style) {
            case STYLE_HEAVY -> {
                sl.m_8767_(ParticleTypes.f_123766_, x, y + 0.1, z, 1, 0, 0, 0, 0);
                sl.m_8767_(ParticleTypes.f_123796_, x, t.m_20186_() + 0.1, z, 8, 0.4, 0.02, 0.4, 0.03);
                sound(sl, x, y, z, MovesSounds.P_FINISHER.get(), 1f, 0.75f);
                sound(sl, x, y, z, SoundEvents.f_11668_, 0.3f, 0.55f);
            }
            case STYLE_POLEARM -> {
                sound(sl, x, y, z, SoundEvents.f_12514_, 1f, 0.8f);
                sound(sl, x, y, z, MovesSounds.P_FINISHER.get(), 0.7f, 1.1f);
            }
            case STYLE_DAGGER -> {
                sl.m_8767_(ParticleTypes.f_123808_, x, y, z, 8, 0.25, 0.15, 0.25, 0.2);
                sound(sl, x, y, z, SoundEvents.f_12313_, 0.9f, 1.3f);
                sound(sl, x, y, z, MovesSounds.P_FINISHER.get(), 0.6f, 1.35f);
            }
            case STYLE_FIST -> {
                sl.m_8767_(ParticleTypes.f_123796_, x, t.m_20186_() + 0.1, z, 10, 0.45, 0.02, 0.45, 0.04);
                sound(sl, x, y, z, MovesSounds.P_STOMP_LAND.get(), 0.8f, 1f);
                sound(sl, x, y, z, MovesSounds.P_KICK_HIT.get(), 1f, 0.8f);
            }
            default -> {
                sound(sl, x, y, z, SoundEvents.f_12514_, 0.8f, 1.1f);
                sound(sl, x, y, z, MovesSounds.P_FINISHER.get(), 0.8f, 1f);
            }
        }
        // Cue phase 1 marks the landed strike.
        MovesNetwork.toTracking(sp, new MovePackets.FinisherCue(sp.m_19879_(), t.m_19879_(), style, (byte) 1));
        // Target survived and is still down: resend its remaining down time.
        if (t.m_6084_() && MoveServer.isDown(t)) {
            // At least 1, so a hold that ends this tick still reaches the clients as a positive
            // duration.
            int left = (int) Math.max(1, MoveServer.downUntil(t) - sl.m_46467_());
            MovesNetwork.toTracking(t, new MovePackets.Downed(t.m_19879_(), left,
                    yawByte(t.getPersistentData().m_128457_(DOWN_YAW)), (byte) 2));
        }
    }

    private static void sound(ServerLevel sl, double x, double y, double z, SoundEvent s, float vol, float pitch) {
        // The pitch is jittered by a factor from 0.95 to 1.05 when the random value lies in [0,
        // 1).
        sl.m_6263_(null, x, y, z, s, SoundSource.PLAYERS, vol, pitch * (0.95f + sl.f_46441_.m_188501_() * 0.1f));
    }

    /** True while {@code p} has a finisher winding up. */
    public static boolean pending(Player p) {
        return PENDING.containsKey(p.m_20148_());
    }

    /**
     * Drops a windup without clearing EXECUTED, so that fall stays marked as executed.
     */
    public static void reset(Player p) {
        PENDING.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Keeps the map from holding windups of players who have left.
        PENDING.remove(e.getEntity().m_20148_());
    }

    static boolean boss(LivingEntity t) {
        return RecraftedMovesApi.isBoss(t);
    }
}
