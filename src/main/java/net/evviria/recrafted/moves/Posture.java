/*
 * Keeps a posture meter per non-player mob in its persistent NBT, as a stored value plus the tick
 * it was written. add and hit post Forge events that can cancel or rescale a gain, then either
 * break the posture or store the new value and send a particle, sound and band cue. Pool size,
 * decay and gain math come from PostureMath, so current() applies decay lazily on each read
 * instead of ticking. A break knocks ordinary mobs down, or stuns a boss and grants it break
 * immunity through MoveServer. Zone hooks turn a move into a posture multiplier and, on full hits
 * against humanoid mobs, slow or daze them with their own NBT deadlines.
 */
package net.evviria.recrafted.moves;

import javax.annotation.Nullable;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.api.PostureBreakEvent;
import net.evviria.recrafted.api.PostureGainEvent;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Posture (stagger/poise). Every enemy has a posture pool; offensive moves deal POSTURE DAMAGE in
 * addition to HP, so sustained attacks BREAK it into a stagger.
 *
 * <p>State is NBT — {@code recrafted_moves_posture} (accumulated), {@code ..._posture_at}
 * (last-update tick, for decay). The pool is DERIVED from the mob (HP / armour / KB-resist / size / boss).
 *
 * <p>Everything here is SERVER-side.
 */
public final class Posture {
    /**
     * KEY holds the posture as it was at the tick stored under AT; current() needs both keys to
     * work out decay.
     */
    static final String KEY = "recrafted_moves_posture";
    static final String AT = "recrafted_moves_posture_at";
    // daze is a separate flag from the posture stun
    static final String DAZE = "recrafted_moves_daze";
    static final String DAZE_CD = "recrafted_moves_daze_cd"; // per-mob daze cooldown

    // last-hit snapshot
    public static volatile int lastBreak = -1;
    public static volatile int lastDaze = -1;
    public static volatile int lastGuardBreak = -1;
    public static volatile long lastDazeAt = -1;
    /**
     * Set by add to 1 on a break and to next / max after a stored gain; a rejected gain or a
     * cancelled break leaves it unchanged.
     */
    public static volatile float lastShare;

    private Posture() {}

    /** Posture applies to living entities other than players and armor stands, while enabled. */
    public static boolean applies(Entity e) {
        // Players and armor stands are excluded by type, and the config switch is checked last.
        return e instanceof LivingEntity le && !(e instanceof Player) && !(e instanceof ArmorStand)
            && le.m_6084_() && MovesConfig.posture();
    }

    /** Posture pool for {@code e} (the formula lives in {@link PostureMath}). */
    public static float max(LivingEntity e) {
        // Recomputed on every call from the mob's current stats and boss flag, so a change in
        // those stats changes the pool and the share right away.
        return PostureMath.max(e.m_21233_(), e.m_21230_(),
            (float) e.m_21133_(Attributes.f_22278_), e.m_20206_(), RecraftedMovesApi.isBoss(e));
    }

    /** Current accumulated posture with idle decay applied. Pure read. */
    public static float current(LivingEntity e) {
        var d = e.getPersistentData();
        // No stored value means the mob was never hit, so the answer is 0 and the decay math is
        // skipped.
        if (!d.m_128441_(KEY)) return 0f;
        return PostureMath.current(d.m_128457_(KEY), d.m_128454_(AT), e.m_9236_().m_46467_(), max(e));
    }

    public static float share(LivingEntity e) {
        // max is recomputed on each call and can drop below the stored value, so the share is
        // capped at 1; the pool is never below 8, so the division is never by zero.
        return Math.min(1f, current(e) / max(e));
    }

    //  Damage

    /**
     * Add posture damage from a move hit. Returns true if it BROKE.
     * The gain is scaled by {@code charge²} (via {@link PostureMath#gain}).
     */
    public static boolean hit(Entity target, float base, float charge, float zoneMul, boolean back, @Nullable Entity by) {
        // A target that does not apply returns false before any gain is computed.
        if (!applies(target)) return false;
        return add((LivingEntity) target, PostureMath.gain(base, charge, zoneMul, back), by);
    }

    /** Flat posture gain. Returns true on break. */
    public static boolean add(LivingEntity t, float gain, @Nullable Entity by) {
        // Zero or negative gains are refused before the gain event is posted.
        if (gain <= 0 || !applies(t)) return false;
        PostureGainEvent ev = new PostureGainEvent(t, by, gain);
        // A cancelled event, or a listener that lowers the amount to zero or below, drops the hit
        // with no NBT write, so the decay timer is not restarted.
        if (MinecraftForge.EVENT_BUS.post(ev) || ev.getAmount() <= 0) return false;
        gain = ev.getAmount();
        // cur is read with decay applied before the new value is written, and storing now as the
        // tick restarts the REGEN_DELAY idle window.
        long now = t.m_9236_().m_46467_(); float max = max(t), cur = current(t);
        boolean immune = MoveServer.downImmune(t);
        // While the mob is down-immune, PostureMath.add keeps next at or below 0.99 × max, so the
        // break branch below can never be taken.
        float next = PostureMath.add(cur, gain, max, immune);
        var d = t.getPersistentData();
        // Example: max 20, cur 15, gain 6 gives next 21, which is at least 20, so the posture
        // breaks.
        if (next >= max) {
            // PostureBreakEvent is cancellable: a cancelled break holds posture just below max.
            if (MinecraftForge.EVENT_BUS.post(new PostureBreakEvent(t, by))) {
                // A cancelled break also skips lastShare and the cue.
                store(d, max * PostureMath.IMMUNE_CAP, now); return false;
            }
            // The meter is set to 0 before breakPosture runs, so after a break the mob starts from
            // an empty meter.
            store(d, 0, now); lastShare = 1f; breakPosture(t, by); return true;
        }
        // cue gets the shares before and after the hit, e.g. cur 8, next 12, max 20 gives 0.4 then
        // 0.6, a move from band 0 to band 1.
        store(d, next, now); lastShare = next / max; cue(t, cur / max, next / max, max);
        return false;
    }

    /** Store the new posture + its tick. */
    private static void store(net.minecraft.nbt.CompoundTag d, float v, long now) {
        // Value and tick are always written together, so decay is always measured from this write.
        d.m_128350_(KEY, v); d.m_128356_(AT, now);
    }

    //  Break

    static void breakPosture(LivingEntity t, @Nullable Entity by) {
        // The sound plays only on a ServerLevel, while the knockdown or stagger applies on any
        // level.
        lastBreak = t.m_19879_();
        if (t.m_9236_() instanceof ServerLevel sl)
            sl.m_6263_(null, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 0.9f, 0.75f + sl.f_46441_.m_188501_() * 0.1f);
        // A boss is stunned and gains break immunity instead of being knocked down; other mobs are knocked down.
        if (RecraftedMovesApi.isBoss(t)) {
            MoveServer.stun(t, 120);
            // Immunity ends BOSS_STAGGER + BOSS_IMMUNITY = 230 ticks after the break, so it covers
            // the 30-tick stagger and then 200 more ticks.
            MoveServer.setDownImmune(t, t.m_9236_().m_46467_() + PostureMath.BOSS_STAGGER + PostureMath.BOSS_IMMUNITY);
            Finishers.fell(t, PostureMath.BOSS_STAGGER, by, true);
        } else
            MoveServer.knockdown(t, PostureMath.BREAK_DOWN, by, 100);
    }

    //  Feedback

    /** Particles, sound and band cue for a posture gain. */
    private static void cue(LivingEntity t, float before, float after, float max) {
        // Outside a ServerLevel nothing is shown or sent.
        if (!(t.m_9236_() instanceof ServerLevel sl)) return;
        int band = PostureMath.band(after), was = PostureMath.band(before);
        double y = t.m_20186_() + t.m_20206_() * 0.65;
        // The effects build up: band 1 and above show the first burst, and band 2 adds a second
        // burst and a sound.
        if (band >= 1) sl.m_8767_(ParticleTypes.f_123797_, t.m_20185_(), y, t.m_20189_(), 2, 0.2, 0.15, 0.2, 0.05);
        if (band >= 2) { sl.m_8767_(ParticleTypes.f_123808_, t.m_20185_(), y, t.m_20189_(), 4, 0.25, 0.2, 0.25, 0.05);
            sl.m_6263_(null, t.m_20185_(), y, t.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.6f, 0.6f); }
        // The band cue is sent when the band changes, or on every hit in the top band.
        if (band != was || band == 2) {
            float floor = band == 2 ? PostureMath.BAND_REELING : band == 1 ? PostureMath.BAND_SHAKEN : 0f;
            // A band's cue lasts 40 ticks (the value of REGEN_DELAY) plus the ticks decay needs to
            // bring the share down to that band's floor, e.g. after 0.5 in band 1 with floor 0.5
            // gives exactly 40; band 0 sends a duration of 0.
            int dur = band == 0 ? 0 : PostureMath.REGEN_DELAY + (int) Math.ceil((after - floor) / PostureMath.REGEN_PER_TICK);  // decay time down to the band's floor, capped at 600
            MovesNetwork.toTracking(t, new MovePackets.PostureCue(t.m_19879_(), (byte) band, Math.min(dur, 600)));
        }
    }

    //  Move → posture value + zone

    /** Base posture damage for a move (before charge²), by move ordinal + chord {@code dir}. */
    public static float moveBase(byte m, byte dir) {
        // Unlisted ordinals give 0, which PostureMath.gain turns into 0 and add then refuses, so
        // those moves deal no posture; move 6 deals none when dir is 3 or more.
        return switch (m) {
            case 0, 2, 17 -> 6f;
            case 1 -> 10f;
            case 4, 21 -> 6f;
            case 6 -> dir >= 3 ? 0f : 5f;
            case 10, 14, 15, 16 -> 8f;
            case 20 -> 3f;
            default -> 0f;
        };
    }

    /** Reach zone of a move (0, 1 or 2), an index into {@code StanceMath.ZONE_POSTURE}. */
    public static byte moveZone(byte m) {
        // Only 0, 1 or 2 is returned, so the value is always a valid index into the zone array
        // used by zoneEffect.
        return switch (m) {
            case 1, 15, 21 -> 2;
            case 2, 17 -> 1;
            default -> 0;
        };
    }

    //  Zone hooks

    /** True for a humanoid mob that participates in posture (humanoid tag + the master switch). */
    public static boolean zoned(Entity e) {
        // The master switch is checked here as well, so zone effects stop when posture is turned
        // off.
        return e instanceof Mob && e.m_6095_().m_204039_(RecraftedMovesApi.HUMANOID) && MovesConfig.posture();
    }

    /**
     * Returns the posture multiplier for {@code zone}. On a {@code full} hit against a zoned mob the zone's
     * effect is applied too: zone 1 slows the mob (and knocks it down if it is moving fast), zone 2 dazes it
     * unless its daze cooldown is running.
     */
    public static float zoneEffect(LivingEntity t, byte zone, boolean full, @Nullable Entity by) {
        // The multiplier is returned in every case; the zone side effects need a full hit and a
        // zoned Mob as well.
        float mul = StanceMath.ZONE_POSTURE[zone];
        if (!full || !zoned(t) || !(t instanceof Mob m)) return mul;
        long now = t.m_9236_().m_46467_();
        switch (zone) {
            case 1 -> {
                // Zone 1 applies the effect for 60 ticks at amplifier 1, and a mob whose movement
                // value is above 0.15 is also knocked down for 20 ticks.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true, false));
                if (t.m_20184_().m_165924_() > 0.15) MoveServer.knockdown(t, 20, by, 80);
            }
            case 2 -> {
                // The comparison is <=, so a daze is allowed on the exact tick the cooldown ends;
                // daze itself pushes the cooldown 100 ticks ahead, so repeated zone-2 hits daze a
                // mob at most once every 100 ticks.
                if (t.getPersistentData().m_128454_(DAZE_CD) <= now) daze(m, 30);
            }
            default -> { }
        }
        return mul;
    }

    /**
     * Dazes {@code m} for {@code ticks}: a drinking witch stops drinking and drops her potion, the mob's
     * goals and navigation are stopped, and a 100-tick daze cooldown starts.
     */
    public static void daze(Mob m, int ticks) {
        // Both deadlines count from the same now, e.g. now 1000 with ticks 30 gives DAZE 1030 and
        // DAZE_CD 1100; the cooldown is set even when daze is called directly and not from
        // zoneEffect.
        long now = m.m_9236_().m_46467_();
        var d = m.getPersistentData();
        d.m_128356_(DAZE, now + ticks);
        d.m_128356_(DAZE_CD, now + 100);
        lastDaze = m.m_19879_();
        lastDazeAt = now;
        if (m instanceof Witch w && w.m_34161_()) {
            w.m_34163_(false); w.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        m.m_5810_();
        m.f_21345_.m_25386_().forEach(net.minecraft.world.entity.ai.goal.WrappedGoal::m_8041_); // stop all running goals
        m.m_21573_().m_26573_();                             // stop navigation
        if (m.m_9236_() instanceof ServerLevel sl) {
            double y = m.m_20186_() + m.m_20206_() + 0.2;
            sl.m_8767_(ParticleTypes.f_123808_, m.m_20185_(), y, m.m_20189_(), 3, 0.2, 0.05, 0.2, 0.02); // daze spark
            sl.m_6263_(null, m.m_20185_(), y, m.m_20189_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.3f, 1.8f);
        }
    }

    /** True while a daze is active. */
    public static boolean dazed(Entity e) {
        // The comparison is strict, so a daze ending at tick 1030 is already over at tick 1030.
        return e.getPersistentData().m_128454_(DAZE) > e.m_9236_().m_46467_();
    }

    /** Cancels a new item use by a dazed non-player entity (server side). */
    @SubscribeEvent
    public static void useStart(LivingEntityUseItemEvent.Start e) {
        // This handler reacts only to the Start event, so an item use already running when the
        // daze began is not cancelled here.
        if (!(e.getEntity() instanceof Player) && !e.getEntity().m_9236_().f_46443_ && Posture.dazed(e.getEntity()))
            e.setCanceled(true);
    }
}
