package net.evviria.recrafted.moves;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.api.MoveEvent;
import net.evviria.recrafted.compat.ParagliderCompat;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server-authoritative move state machine. Move validation, hit detection,
 * damage, knockback, stun and environment effects are decided here; the
 * client only predicts and is corrected by the server.
 */
public final class MoveServer {

    private static final String STUN = "recrafted_moves_stun";
    private static final String KNOCK = "recrafted_moves_knock";
    private static final String STUN_END = "recrafted_moves_stun_end";
    private static final String OFF = "recrafted_moves_disabled";
    private static final String API_OFF = "recrafted_moves_api_disabled";
    private static final String DOWN = "recrafted_moves_down";
    private static final String DOWN_IMMUNE = "recrafted_moves_down_immune";
    static final int STUN_GRACE = 30;
    public static final double FINISH_REACH = 3.2;
    public static final double FINISH_CONE = 0.5;

    private MoveServer() {
    }

    static final class S {
        byte move = -1, dir, lastMove = -1;
        long start, lastEnd = -1000, regenAt, iframesUntil, breakfallUntil = -1;
        final long[] cd = new long[17];
        boolean hitDone, perfect;
        float stamina = 100, sentStamina = 100;
        float stompFrom;
        int airKicks;
        /** Parkour state the client last sent: 0 idle, 1/2 wall run, 3 hang, 4 climb-up, 5 wall climb, 6 dive, 7 aerial aim. */
        byte parkour;
        int budget = 8;
        long budgetAt;
        // Own glider (GliderServer): open, ticks aloft, ground ticks, rising streak, and the lock
        // set when a glide ran the stamina out.
        boolean gliding, glideLock;
        int glideTicks, glideGround, updraftTicks;
        /** Stealth switched off for this player; the swing being dealt comes from the off hand. */
        boolean noStealth, inOffhandAttack;

        /**
         * Elapsed time of the current move in seconds, at 20 ticks per second; for example 10
         * ticks after start gives 0.5.
         */
        float t(long now) {
            return (now - start) / 20f;
        }
    }

    static final Map<UUID, S> STATE = new HashMap<>();

    static S state(Player p) {
        return STATE.computeIfAbsent(p.m_20148_(), k -> new S());
    }

    public static boolean enabled() {
        try {
            return MovesConfig.ENABLED.get();
        } catch (Exception e) {
            return true;
        }
    }

    // ---------- Stun core ----------

    public static boolean stunned(Entity e) {
        return e.getPersistentData().m_128454_(STUN) > e.m_9236_().m_46467_();
    }

    /** Apply (or refresh with diminishing returns, DR) a stun. Returns ticks applied. */
    static int stun(LivingEntity e, int ticks) {
        if (ticks <= 0) return 0;
        long now = e.m_9236_().m_46467_();
        // Bosses take a quarter of the stun and players take the configured PvP share; both cuts
        // come before diminishing returns.
        if (RecraftedMovesApi.isBoss(e)) ticks /= 4;
        if (e instanceof Player) ticks = Math.round(ticks * pvpStun());
        CompoundTag d = e.getPersistentData();
        long cur = d.m_128454_(STUN);
        if (cur > now) {
            // re-stun while active: far fewer extra ticks
            ticks = Math.max(0, (int) Math.min(ticks * 0.35f, ticks - (cur - now)));
        } else if (now - d.m_128454_(STUN_END) < STUN_GRACE) {
            // Within STUN_GRACE ticks of the last stun ending, a fresh stun is cut to 35%, so a
            // target can't be chained stun to stun.
            ticks = Math.round(ticks * 0.35f); // immediate re-stun after recovery
        }
        if (ticks <= 0) return 0;
        // The stun end never moves earlier: a weaker re-stun can't shorten a longer stun already
        // running.
        long until = Math.max(cur, now) + ticks;
        d.m_128356_(STUN, until);
        // STUN_END survives the clearing of STUN in livingTick and respawn, so the grace window
        // after recovery is still measured.
        d.m_128356_(STUN_END, until);
        if (e instanceof Player p) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 3, false, false, true));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, ticks, 2, false, false, true));
        }
        if (e instanceof Mob m) m.m_21573_().m_26573_();
        return ticks;
    }

    // ---------- Knockdown ----------

    /** True while a knockdown holds the mob down. */
    public static boolean isDown(LivingEntity e) {
        return downUntil(e) > e.m_9236_().m_46467_();
    }

    /** Game time at which the mob's down hold ends. */
    public static long downUntil(LivingEntity e) {
        return e.getPersistentData().m_128454_(DOWN);
    }

    /** Extend the down hold (and the stun that keeps the mob still) to at least {@code until}. */
    public static void holdDown(LivingEntity e, long until) {
        CompoundTag d = e.getPersistentData();
        d.m_128356_(DOWN, Math.max(d.m_128454_(DOWN), until));
        d.m_128356_(STUN, Math.max(d.m_128454_(STUN), until));
        d.m_128356_(STUN_END, Math.max(d.m_128454_(STUN_END), until));
        if (e instanceof Mob m) m.m_21573_().m_26573_();
    }

    /** True while the mob can't be knocked down (or posture-broken) again. */
    public static boolean downImmune(LivingEntity e) {
        return e.getPersistentData().m_128454_(DOWN_IMMUNE) > e.m_9236_().m_46467_();
    }

    public static void setDownImmune(LivingEntity e, long until) {
        e.getPersistentData().m_128356_(DOWN_IMMUNE, until);
    }

    /**
     * Knock a non-boss mob down for {@code ticks}, stunned meanwhile, then immune for
     * {@code immunity} ticks after it gets up. Returns the ticks applied (0 when refused or immune).
     */
    public static int knockdown(LivingEntity t, int ticks, @Nullable Entity by, int immunity) {
        if (ticks <= 0 || !t.m_6084_() || t instanceof Player || RecraftedMovesApi.isBoss(t)
                || isDown(t) || downImmune(t)) return 0;
        long now = t.m_9236_().m_46467_();
        holdDown(t, now + ticks);
        setDownImmune(t, now + ticks + immunity);
        Finishers.fell(t, ticks, by, false);
        return ticks;
    }

    private static float pvpStun() {
        try {
            return MovesConfig.PVP_STUN.get().floatValue();
        } catch (Exception e) {
            return 0.6f;
        }
    }

    // ---------- Start a move (validated server-side) ----------

    public static void intent(ServerPlayer sp, byte intent, byte dir, byte predicted) {
        S s = state(sp);
        long now = sp.m_9236_().m_46467_();

        // Rate limit: at most 8 intents per second.
        if (now - s.budgetAt >= 20) { s.budgetAt = now; s.budget = 8; }
        // The decrement runs even when the intent is later rejected, so invalid spam also uses up
        // the budget.
        if (s.budget-- <= 0) return;

        if (!enabled() || sp.m_5833_() || !sp.m_6084_() || sp.m_20159_()
                || sp.m_21255_() || sp.m_6069_() || sp.m_5803_()) {
            reject(sp, s, predicted);
            return;
        }

        // Jump pressed in mid-air arms a breakfall roll for the landing, unless progression still
        // locks the landing roll.
        if (intent == 1 && !sp.m_20096_()) {
            if (MoveProgression.isMoveUnlocked(sp, Moves.LAND_ROLL, dir)) s.breakfallUntil = now + 14;
            return;
        }

        boolean ground = sp.m_20096_();
        LivingEntity front = front(sp, FINISH_REACH, FINISH_CONE, MoveServer::stunned);
        // A chain counts if the current move 0 has passed its impact time, or if move 0 ended no
        // more than 14 ticks ago.
        boolean chain = (s.move == 0 && s.t(now) >= Moves.IMPACT[0])
                || (s.lastMove == 0 && now - s.lastEnd <= Moves.CHAIN_WINDOW);
        boolean ledge = false, wall = false;
        if (intent == 4) {
            ledge = !Double.isNaN(MoveWorld.ledgeTop(sp.m_9236_(), sp));
            // A wall kick is only tried when there is no ledge to grab, and at most three times
            // before the player touches the ground again.
            wall = !ledge && MoveWorld.wallKickOk(sp.m_9236_(), sp, MoveWorld.wallNormal(sp.m_9236_(), sp))
                && s.airKicks < 3;
        }
        byte m = Moves.resolve(intent, ground, sp.m_20142_(), sp.m_6047_(),
            sp.m_146909_(), chain, front != null, sp.m_21254_(), ledge, wall, dir);
        // A move progression still locks plays its fallback, or none (-1) and is refused below.
        if (Moves.valid(m) && !MoveProgression.isMoveUnlocked(sp, m, dir)) m = MoveProgression.fallbackMove(m, dir, ground);

        // Stunned players can only defend: dodge or roll.
        if (stunned(sp) && Moves.valid(m) && m != 7 && m != 8) { reject(sp, s, predicted); return; }
        // Starting a move needs only 60% of its cost in stamina (of Paraglider's, when it carries
        // the player's). start() then takes the full cost, clamped at zero.
        if (!canStart(s, m, now) || !MoveToggles.allowed(sp, m) || (stamina() && (ParagliderCompat.usesParagliderStamina(sp)
                ? !ParagliderCompat.hasEnoughStamina(sp, cost(sp, m)) : s.stamina < cost(sp, m) * 0.6f))) {
            reject(sp, s, predicted);
            return;
        }
        start(sp, s, m, dir, now, true);
    }

    public static float cost(Player p, byte m) {
        // Dodge (7) and roll (8) cost 1.5 times their stamina while stunned, because they are the
        // only moves a stunned player may start. Progression's endurance (and agility) scale it.
        return Moves.STAMINA[m] * (stunned(p) && (m == 7 || m == 8) ? 1.5f : 1f) * MoveProgression.staminaCostScale(p, m);
    }

    public static boolean stamina() {
        try {
            return MovesConfig.STAMINA.get();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A client's parkour state: kept for the server's checks, its cost taken as start() takes a
     * move's, and passed on to the players tracking it.
     */
    public static void parkour(ServerPlayer sp, byte state, byte shimmy, byte cost) {
        S s = state(sp);
        s.parkour = state;
        if (cost > 0) {
            if (stamina()) take(sp, s, cost);
            s.regenAt = sp.m_9236_().m_46467_() + Moves.STAMINA_DELAY;
        }
        MovesNetwork.toTracking(sp, new MovePackets.ParkourState(sp.m_19879_(), state, shimmy, (byte) 0));
    }

    /** Takes a cost from Paraglider's stamina when it carries the player's, else from the mod's own, clamped at zero. */
    static void take(ServerPlayer sp, S s, float cost) {
        if (ParagliderCompat.usesParagliderStamina(sp)) ParagliderCompat.consumeStamina(sp, cost);
        else s.stamina = Math.max(0, s.stamina - cost);
    }

    /** Gives a refund to Paraglider's stamina when it carries the player's, else to the mod's own, which is sent. */
    static void refund(ServerPlayer sp, S s, float amount) {
        if (ParagliderCompat.usesParagliderStamina(sp)) ParagliderCompat.giveStamina(sp, amount);
        else {
            s.stamina = Math.min(Moves.STAMINA_MAX, s.stamina + amount);
            MovesNetwork.toPlayer(sp, new MovePackets.Stamina(s.stamina));
        }
    }

    /**
     * Progression for a move that landed or was done: the quest its name gives (a move with none
     * counts a stun it dealt), and 5 XP to the attribute of the technique that quest unlocks.
     */
    static void progress(ServerPlayer sp, byte m, int stunT) {
        int q = switch (m) {
            case Moves.KICK, Moves.ROUNDHOUSE -> MoveProgression.Q_KICKS;
            case Moves.SWEEP -> MoveProgression.Q_SWEEPS;
            case Moves.FLY_KICK, Moves.JUMP_KICK -> MoveProgression.Q_AIR_KICKS;
            case Moves.DODGE, Moves.ROLL -> MoveProgression.Q_DODGES;
            case Moves.MANTLE -> MoveProgression.Q_MANTLES;
            case Moves.LAND_ROLL -> MoveProgression.Q_ROLLS;
            case Moves.WALL_KICK -> MoveProgression.Q_WALL_KICKS;
            case Moves.PARRY -> MoveProgression.Q_BLOCKS;
            default -> stunT > 0 ? MoveProgression.Q_STUNS : -1;
        };
        if (q < 0) return;
        int t = 1;
        while (MoveProgression.TECH_QUEST_IDX[t] != q) t++;
        MoveProgression.award(sp, MoveProgression.TECH_ATTR[t], 5, q, 1);
    }

    private static void reject(ServerPlayer sp, S s, byte predicted) {
        // A correction is sent only when the client predicted a move, telling it to drop back to
        // no move with the server's stamina.
        if (predicted != -1)
            MovesNetwork.toPlayer(sp, new MovePackets.Sync(sp.m_19879_(), (byte) -1, (byte) 0, s.stamina));
    }

    static boolean canStart(S s, byte m, long now) {
        return Moves.valid(m) && now >= s.cd[m]
            && Moves.canChain(s.move, s.t(now), m);
    }

    static void start(ServerPlayer sp, S s, byte m, byte dir, long now, boolean predictedByClient) {
        // Another mod may veto the move; a predicting client is then told to drop it.
        if (MinecraftForge.EVENT_BUS.post(new MoveEvent.Start(sp, MoveToggles.key(m), dir))) {
            if (predictedByClient) reject(sp, s, m);
            return;
        }
        // Interrupting a running move records it as the last move, which keeps chain timing in
        // intent() working.
        if (s.move != -1) {
            s.lastMove = s.move;
            s.lastEnd = now;
        }
        s.move = m;
        s.dir = dir;
        s.start = now;
        s.hitDone = false;
        s.perfect = false;
        if (stamina()) take(sp, s, cost(sp, m));
        s.regenAt = now + Moves.STAMINA_DELAY;
        // Cooldown is the base cooldown plus half the move's length in ticks. Example: base 10 and
        // LEN 0.6 s gives 10 + 6 = 16 ticks.
        s.cd[m] = now + Moves.COOLDOWN[m] + (int) (Moves.LEN[m] * 20 * 0.5f);
        if (Moves.IFRAMES[m] > 0) s.iframesUntil = now + Moves.IFRAMES[m];

        if (m == 11) { s.airKicks++; sp.f_19789_ = 0; }
        if (m == 12) sp.f_19789_ = 0;
        if (m == 3) s.stompFrom = (float) sp.m_20186_();
        MoveTraining.started(sp, m, s.airKicks);
        // Moves that strike count when they land, a parry when it parries.
        if (!Moves.hits(m) && m != Moves.PARRY) progress(sp, m, 0);

        SoundEvent snd = startSound(m);
        if (snd != null) {
            // When the client predicted the move, the player is passed as the excluded listener,
            // because it already played the sound locally.
            sp.m_9236_().m_6263_(predictedByClient ? sp : null, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), snd,
                SoundSource.PLAYERS, startVolume(m), startPitch(m, dir, sp.m_217043_().m_188501_()));
        }
        // Broadcast the started move and current stamina to tracking players.
        MovesNetwork.toTracking(sp, new MovePackets.Sync(sp.m_19879_(), m, dir, s.stamina));
        // Matching sentStamina here keeps the regen sync in tick() counting its 5-point steps from
        // this value.
        s.sentStamina = s.stamina;
    }

    /** Volume of the start sound per move. */
    public static float startVolume(byte m) {
        return switch (m) {
            case 1, 5 -> 0.85f;
            case 2 -> 0.5f;
            case 7, 9 -> 0.6f;
            case 15, 16 -> 0.78f;
            default -> 0.7f;
        };
    }

    /** Start pitch, with the dodge shifted by direction. */
    public static float startPitch(byte m, byte dir, float rnd) {
        float p = startPitch(m, rnd);
        if (m == 7)
            p += dir == 1 ? -0.1f : dir == 0 ? 0.08f : 0f;
        return p;
    }

    /** Base start pitch per move plus random variation. */
    public static float startPitch(byte m, float rnd) {
        float base = switch (m) {
            case 0 -> 1.04f;
            case 1 -> 0.8f;
            case 2 -> 0.82f;
            case 5 -> 0.74f;
            case 14 -> 0.86f;
            case 15 -> 0.88f;
            case 16 -> 0.94f;
            default -> 0.92f;
        };
        return base + rnd * 0.14f;
    }

    public static SoundEvent startSound(byte m) {
        return switch (m) {
            case 0, 1, 2, 5, 15, 16 -> MovesSounds.P_KICK_WHOOSH.get();
            case 3 -> MovesSounds.P_STOMP_DIVE.get();
            case 6, 14 -> MovesSounds.P_SHOVE.get();
            case 7 -> MovesSounds.P_DODGE.get();
            case 8, 13 -> MovesSounds.P_ROLL.get();
            case 9 -> MovesSounds.P_PARRY_READY.get();
            case 11 -> MovesSounds.P_WALL_KICK.get();
            case 12 -> MovesSounds.P_MANTLE.get();
            default -> null;
        };
    }

    // ---------- Server tick: mirror move state, resolve impacts, regen ----------

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
        S s = STATE.get(sp.m_20148_());
        if (s == null) return;
        long now = sp.m_9236_().m_46467_();

        // Air kicks reset only on the ground, which is what caps wall kicks at three per airtime.
        if (sp.m_20096_()) s.airKicks = 0;

        // Stunned players can't keep drawing a bow, trident or crossbow.
        if (sp.m_6117_() && stunned(sp)) {
            UseAnim ua = sp.m_21211_().m_41780_();
            if (ua == UseAnim.BOW || ua == UseAnim.SPEAR || ua == UseAnim.CROSSBOW) sp.m_5810_();
        }
        // Sneaking against a wall in mid-air caps the accumulated fall distance.
        if (!sp.m_20096_() && enabled() && sp.m_6144_() && sp.f_19789_ > 1.5f
                && MoveWorld.wallNormal(sp.m_9236_(), sp) != null)
            sp.f_19789_ = 1.5f;

        // The glide runs before regen, so a glide tick keeps regen paused.
        GliderServer.tick(sp, s, now);

        // Stamina regen, synced to the client in 5-point steps or when full
        if (s.move == -1 && now >= s.regenAt && s.stamina < Moves.STAMINA_MAX) {
            // Regen starts 14 ticks after the last move start, at 1.25 per tick, or 0.5625 while
            // sprinting, scaled by progression's endurance; from empty that takes 80 ticks standing
            // still at scale 1. Paraglider regenerates its own stamina: a pool its glide mirrored
            // only follows its percent back up.
            s.stamina = ParagliderCompat.usesParagliderStamina(sp) ? ParagliderCompat.toRecraftedPercent(sp)
                : Math.min(Moves.STAMINA_MAX, s.stamina + Moves.STAMINA_REGEN * (sp.m_20142_() ? 0.45f : 1f) * MoveProgression.staminaRegenScale(sp));
            if (Math.abs(s.stamina - s.sentStamina) >= 5 || s.stamina >= Moves.STAMINA_MAX) {
                s.sentStamina = s.stamina;
                MovesNetwork.toPlayer(sp, new MovePackets.Stamina(s.stamina));
            }
        }

        if (s.move == -1) return;
        float t = s.t(now);
        byte m = s.move;

        // The stomp ends on touching ground or water here as well as in fall(), because water
        // landings fire no fall event.
        if (m == 3 && (sp.m_20096_() || sp.m_20069_())) {
            land(sp, s, now);
            return;
        }
        if (Moves.hits(m) && !s.hitDone && t >= Moves.IMPACT[m]) {
            s.hitDone = true;
            resolve(sp, s, m, now);
        }
        // A move ends once elapsed time passes its length; its impact must lie within that length
        // to ever resolve.
        if (t > Moves.LEN[m]) { s.lastMove = m; s.lastEnd = now; s.move = -1; }
    }

    private static void land(ServerPlayer sp, S s, long now) {
        // After land(), stompFrom holds the drop height rather than the start height, and
        // resolve() reads it for move 4.
        float drop = Math.max(0, s.stompFrom - (float) sp.m_20186_());
        sp.f_19789_ = 0;
        start(sp, s, (byte) 4, (byte) 0, now, false);
        s.stompFrom = drop; // drop height, scales the landing's reach and damage
    }

    /**
     * True while a live hostile mob is within 16 blocks. It reads the player's own level, so on
     * the client it answers from the client's world.
     */
    public static boolean hasIncomingThreat(Player p) {
        return !p.m_9236_().m_6443_(Monster.class, p.m_20191_().m_82377_(16, 8, 16), Entity::m_6084_).isEmpty();
    }

    // ---------- Hit resolution ----------

    static LivingEntity front(Player p, double reach, double cone) {
        return front(p, reach, cone, e -> true);
    }

    public static LivingEntity front(Player p, double reach, double cone, Predicate<LivingEntity> f) {
        LivingEntity best = null;
        double bd = 1e9;
        for (LivingEntity e : targets(p, reach, cone)) {
            double d = e.m_20280_(p);
            if (d < bd && f.test(e)) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    public static List<LivingEntity> targets(Player p, double reach, double cone) {
        Vec3 c = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);
        Vec3 look = MoveWorld.horizontalLook(p);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : p.m_9236_().m_45976_(LivingEntity.class,
            p.m_20191_().m_82377_(reach + 1, 1.5, reach + 1))) {
            if (e == p || !e.m_6084_() || e.m_5833_()
                    || e instanceof ArmorStand as && as.m_31677_()
                    || p.m_7307_(e)
                    || e instanceof TamableAnimal ta && ta.m_21830_(p)
                    || e instanceof Player tp && (!pvp() || !p.m_7099_(tp) || tp.m_7500_())) continue;
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(c);
            // Horizontal distance is measured to the target's edge, not its centre, so wide mobs
            // can be hit from further away.
            double h = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_) - e.m_20205_() * 0.5;
            if (h > reach || Math.abs(to.f_82480_) > 1.6 + e.m_20206_() * 0.5) continue;
            // Targets closer than 0.3 blocks skip the cone test because direction is meaningless
            // at that range; a cone of -1 or less turns the test off.
            if (cone > -1 && h > 0.3 && (to.f_82479_ * look.f_82479_ + to.f_82481_ * look.f_82481_) / Math.max(1e-4, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)) < cone)
                continue;
            if (!p.m_142582_(e)) continue;
            out.add(e);
        }
        return out;
    }

    private static boolean pvp() {
        try {
            return MovesConfig.PVP.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Single-target moves only hit the nearest target. */
    private static boolean single(byte m) {
        return m == 0 || m == 5 || m == 16
            || m == 1 || m == 10 || m == 14;
    }

    private static boolean breaksShield(byte m) {
        return m == 6 || m == 14 || m == 1
            || m == 5 || m == 15 || m == 4;
    }

    static void resolve(ServerPlayer sp, S s, byte m, long now) {
        ServerLevel lvl = sp.m_284548_();
        // Landing reach grows by 0.15 per block dropped, up to 2.5 extra blocks once the drop
        // reaches about 17 blocks.
        float reach = Moves.REACH[m] + (m == 4 ? Math.min(2.5f, s.stompFrom * 0.15f) : 0);
        List<LivingEntity> hits = targets(sp, reach, Moves.CONE[m]);
        if (single(m) && hits.size() > 1) {
            hits.sort(Comparator.comparingDouble(e -> e.m_20280_(sp)));
            hits = hits.subList(0, 1);
        }
        Vec3 look = MoveWorld.horizontalLook(sp);

        environment(sp, lvl, m, look);
        if (m == 2) {
            // The sweep scrapes the ground whether or not it connects.
            lvl.m_6263_(null, sp.m_20185_(), sp.m_20186_() + 0.1, sp.m_20189_(),
                MovesSounds.P_SWEEP_SCRAPE.get(), SoundSource.PLAYERS, 0.75f,
                0.9f + sp.m_217043_().m_188501_() * 0.2f);
        }
        if (hits.isEmpty()) return;

        float mult;
        try { mult = MovesConfig.DAMAGE.get().floatValue(); } catch (Exception ex) { mult = 1; }

        for (LivingEntity t : hits) {
            boolean wasStunned = stunned(t);
            float dmg = Moves.DAMAGE[m];
            if (Moves.isKick(m)) { // armored boots add kick damage
                ItemStack boots = sp.m_6844_(EquipmentSlot.FEET);
                if (boots.m_41720_() instanceof ArmorItem a) dmg += a.m_40404_() * 0.5f;
            }
            // Strength adds 2 damage per level, so Strength II adds 4.
            if (sp.m_21023_(MobEffects.f_19600_)) dmg += 2 * (sp.m_21124_(MobEffects.f_19600_).m_19564_() + 1);
            if (m == 4) dmg += Math.min(6f, s.stompFrom * 0.4f);
            // The multiplier runs from 0.8 standing still up to 1.3 once horizontal speed reaches
            // 0.25 blocks per tick.
            if (m == 1) dmg *= 0.8f + Mth.m_14036_((float) sp.m_20184_().m_165924_() * 2f, 0f, 0.5f);
            if (m == 10) { // riposte scales with a held sword or axe
                ItemStack w = sp.m_21205_();
                if (w.m_41720_() instanceof SwordItem || w.m_41720_() instanceof AxeItem)
                    dmg += (float) sp.m_21133_(Attributes.f_22281_) * 0.8f;
            }
            boolean boss = RecraftedMovesApi.isBoss(t);
            if (m == 5 && wasStunned && !boss)
                dmg += t instanceof Player ? Math.min(4f, t.m_21233_() * 0.2f) : Math.min(20f, t.m_21233_() * 0.3f);
            if (wasStunned && m != 5) dmg *= 1.25f; // combo follow-up
            dmg *= mult * MoveProgression.moveDamageScale(sp, m);

            int finish = 0; // flags: wall-slam, shield-break, execute
            if (t instanceof Player tp && tp.m_21254_() && breaksShield(m)) {
                tp.m_36384_(true);
                finish |= 2;
            }

            Vec3 dir = t.m_20182_().m_82546_(sp.m_20182_());
            dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            dir = dir.m_82556_() < 1e-4 ? look : dir.m_82541_();
            if (m == 0 || m == 1 || m == 16 || m == 6 || m == 14 || m == 5)
                dir = dir.m_82549_(look).m_82541_(); // forward bias

            // A broken shield still takes knockback even when no damage landed.
            DamageSource src = sp.m_269291_().m_269075_(sp);
            // Clearing invulnerability ticks lets a move hit a target that was just damaged by
            // something else.
            t.f_19802_ = 0;
            // The hint lets Impact build the hit's packet from the move: its zone, power and lift.
            Impact.hint(t, Posture.moveZone(m), Impact.movePower(m), Moves.LIFT[m] > 0);
            // A move with zero or negative damage still counts as a hit, so it can apply knockback
            // and stun without hurting.
            boolean hurt = dmg <= 0 || t.m_6469_(src, dmg);
            if (!hurt && finish == 0) continue;

            // Knockback resistance is clamped to 0..1 and takes away that share of knockback and
            // lift; bosses then keep only a quarter of what is left.
            double res = 1 - Mth.m_14008_(t.m_21133_(Attributes.f_22278_), 0, 1);
            if (boss) res *= 0.25;
            double k = Moves.KNOCK[m] * res;
            Vec3 v = t.m_20184_();
            // Only 20% of the target's horizontal velocity is kept, and a falling target's
            // downward speed is dropped before lift is added.
            MobKnock.set(t, v.f_82479_ * 0.2 + dir.f_82479_ * k, Math.max(v.f_82480_, 0) + Moves.LIFT[m] * res, v.f_82481_ * 0.2 + dir.f_82481_ * k);
            t.f_19864_ = true;
            t.f_19812_ = true;
            // The knock time stops livingTick's ground friction from damping this launch for the
            // next 6 ticks.
            t.getPersistentData().m_128356_(KNOCK, now);

            int stunT = Moves.STUN[m];
            // Wall-slam: strong knockback into a solid block adds stun and impact damage.
            if (k > 0.7) {
                Vec3 c0 = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);
                Vec3 c1 = c0.m_82549_(dir.m_82490_(k * 1.6 + t.m_20205_() * 0.5));
                BlockHitResult bh = lvl.m_45547_(new ClipContext(c0, c1, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, t));
                if (bh.m_6662_() == HitResult.Type.BLOCK) {
                    finish |= 1;
                    stunT += 25;
                    // Invulnerability is cleared again so the 3-point slam damage isn't blocked by
                    // the hit that landed just before it.
                    t.f_19802_ = 0;
                    t.m_6469_(sp.m_269291_().m_269515_(), 3f * mult);
                    lvl.m_6263_(null, bh.m_82450_().f_82479_, bh.m_82450_().f_82480_, bh.m_82450_().f_82481_,
                        MovesSounds.P_WALL_SLAM.get(), SoundSource.PLAYERS, 1f, 0.9f);
                }
            }
            // The body flies on and may pin others; a wall-slam already dealt its damage.
            Launch.launch(t, sp, (finish & 1) != 0);
            stunT = stun(t, stunT);
            Posture.hit(t, Posture.moveBase(m, s.dir), 1f, StanceMath.ZONE_POSTURE[Posture.moveZone(m)],
                StanceMath.behind(sp.m_20185_(), sp.m_20189_(), t.m_20185_(), t.m_20189_(), t.f_20883_), sp);
            if (m == 5 && !t.m_6084_()) finish |= 4;
            MoveTraining.hit(sp, m, (finish & 1) != 0, (finish & 2) != 0, (finish & 4) != 0);
            progress(sp, m, stunT);

            SoundEvent hs = m == 5 ? MovesSounds.P_FINISHER.get()
                : m == 4 ? null
                : Moves.isKick(m) ? MovesSounds.P_KICK_HIT.get()
                : m == 10 ? MovesSounds.P_RIPOSTE.get()
                : MovesSounds.P_SHOVE.get();
            if (hs != null)
                lvl.m_6263_(null, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), hs, SoundSource.PLAYERS, 1f, 0.9f + sp.m_217043_().m_188501_() * 0.2f);
            if ((finish & 2) != 0)
                lvl.m_6263_(null, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1f, 1f);
            // The stun sound plays only when at least 16 ticks were applied after bosses, PvP and
            // diminishing returns.
            if (stunT >= 16)
                lvl.m_6263_(null, t.m_20185_(), t.m_20186_() + 1.8, t.m_20189_(), MovesSounds.P_STUN.get(), SoundSource.PLAYERS, 0.55f, 1f);

            Vec3 at = t.m_20182_().m_82520_(0, m == 2 ? 0.3 : t.m_20206_() * 0.6, 0)
                .m_82546_(dir.m_82490_(t.m_20205_() * 0.5));
            MovesNetwork.toTracking(sp, new MovePackets.Hit(sp.m_19879_(), t.m_19879_(), m, at.f_82479_, at.f_82480_, at.f_82481_, (byte) finish, stunT));
            // Each target hit adds 0.3 exhaustion to the attacker.
            sp.m_36399_(0.3f);
        }

        if (m == 4) {
            lvl.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), MovesSounds.P_STOMP_LAND.get(), SoundSource.PLAYERS, 1f, 1f);
        }
    }

    // ---------- The world answers: doors, gates, trapdoors, glass, bells ----------

    static void environment(ServerPlayer sp, ServerLevel lvl, byte m, Vec3 look) {
        boolean grief;
        try {
            grief = MovesConfig.BREAK_BLOCKS.get() && lvl.m_46469_().m_46207_(GameRules.f_46132_);
        } catch (Exception e) {
            grief = false;
        }
        if (m == 4) {
            // Landing breaks blocks in a 5 by 5 by 2 area around the feet, but only within about
            // 2.5 blocks and only for replaceable, fluid-free blocks.
            if (grief) for (BlockPos p : BlockPos.m_121940_(sp.m_20183_().m_7918_(-2, 0, -2), sp.m_20183_().m_7918_(2, 1, 2))) {
                BlockState st = lvl.m_8055_(p);
                if (!st.m_60795_() && st.m_247087_() && st.m_60819_().m_76178_() && p.m_203193_(sp.m_20182_()) < 6.5)
                    lvl.m_46953_(p, true, sp);
            }
            if (stateOf(sp) != null)
                MovesNetwork.toTracking(sp, new MovePackets.Hit(sp.m_19879_(), -1, m, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), (byte) 0, (int) Math.min(40, stateOf(sp).stompFrom * 3)));
            return;
        }
        if (m != 0 && m != 1 && m != 6 && m != 15 && m != 16 && m != 14) return;
        // Rays at 0.5 and 1.2 height reach both the lower and upper half of doors; the first block
        // that reacts ends the search.
        for (double y : new double[]{0.5, 1.2}) {
            Vec3 from = sp.m_20182_().m_82520_(0, y, 0);
            Vec3 to = from.m_82549_(look.m_82490_(1.6));
            BlockHitResult bh = lvl.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, sp));
            if (bh.m_6662_() != HitResult.Type.BLOCK) continue;
            BlockPos p = bh.m_82425_();
            BlockState st = lvl.m_8055_(p);
            if (st.m_60734_() instanceof DoorBlock dbk && st.m_61143_(DoorBlock.f_52727_) == Boolean.FALSE
                    && dbk.m_278711_().f_278463_()) {
                dbk.m_153165_(sp, lvl, st, p, true);
                lvl.m_5594_(null, p, MovesSounds.P_KICK_HIT.get(), SoundSource.BLOCKS, 0.8f, 1.1f);
            } else if ((st.m_60734_() instanceof FenceGateBlock || st.m_60734_() instanceof TrapDoorBlock)
                    && st.m_61138_(BlockStateProperties.f_61446_)
                    && !st.m_61143_(BlockStateProperties.f_61446_)) {
                lvl.m_7731_(p, st.m_61124_(BlockStateProperties.f_61446_, true), 10);
                lvl.m_5594_(null, p, st.m_60734_() instanceof FenceGateBlock
                        ? SoundEvents.f_11873_ : SoundEvents.f_12629_, SoundSource.BLOCKS, 1f, 1f);
            } else if (grief && (st.m_204336_(Tags.Blocks.GLASS_PANES) || st.m_204336_(Tags.Blocks.GLASS))
                    && st.m_60800_(lvl, p) >= 0 && st.m_60800_(lvl, p) < 1.0f) {
                lvl.m_46953_(p, false, sp);
            } else if (st.m_60734_() instanceof BellBlock bell) {
                bell.m_152188_(sp, lvl, p, bh.m_82434_());
            } else continue;
            return;
        }
    }

    private static S stateOf(ServerPlayer sp) {
        return STATE.get(sp.m_20148_());
    }

    // ---------- Incoming hits: perfect dodge & parry ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attacked(LivingAttackEvent e) {
        LivingEntity v = e.getEntity();
        if (v.m_9236_().f_46443_) return;
        DamageSource src = e.getSource();
        // Stunned attackers can't land direct hits.
        if (src.m_7639_() instanceof LivingEntity att && src.m_7640_() == att && stunned(att)) {
            e.setCanceled(true);
            return;
        }
        if (!(v instanceof ServerPlayer sp)) return;
        S s = STATE.get(sp.m_20148_());
        // Damage that bypasses invulnerability is never dodged or parried.
        if (s == null || src.m_269533_(DamageTypeTags.f_268738_)) return;
        long now = sp.m_9236_().m_46467_();

        // Perfect dodge: any hit with an attacker inside the i-frame window is negated, with a reward.
        if (now < s.iframesUntil && src.m_7639_() != null) {
            e.setCanceled(true);
            // The dodge reward is given once per move, while any further hits inside the window
            // are still cancelled.
            if (!s.perfect) {
                s.perfect = true;
                MoveTraining.grant(sp, "perfect_dodge");
                sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    MovesSounds.P_PERFECT_DODGE.get(), SoundSource.PLAYERS, 0.8f, 1f);
                MovesNetwork.toTracking(sp, new MovePackets.Hit(sp.m_19879_(), sp.m_19879_(), s.move, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), (byte) 16, 0));
                refund(sp, s, 12);
            }
            return;
        }

        if (s.move == 9 && src.m_7640_() != null && !src.m_269533_(DamageTypeTags.f_268415_) && !src.m_269533_(DamageTypeTags.f_268745_)) {
            float t = s.t(now);
            boolean weapon = sp.m_21205_().m_41720_() instanceof SwordItem
                || sp.m_21205_().m_41720_() instanceof AxeItem;
            // The parry window is 0.32 s with a sword or axe and about 0.21 s otherwise, counted
            // from the start of the parry, widened by progression's defense.
            float window = Moves.PARRY_WINDOW * (weapon ? 1f : 0.65f) * MoveProgression.parryWindowScale(sp);
            Vec3 to = src.m_7640_().m_20182_().m_82546_(sp.m_20182_());
            Vec3 look = MoveWorld.horizontalLook(sp);
            double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
            boolean frontal = frontal(sp, src.m_7640_(), 0.15);
            if (t <= window && frontal) {
                e.setCanceled(true);
                ServerLevel lvl = sp.m_284548_();
                lvl.m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), MovesSounds.P_PARRY.get(),
                    SoundSource.PLAYERS, 1f, 0.95f + sp.m_217043_().m_188501_() * 0.1f);
                Entity att = src.m_7639_();
                Vec3 at = sp.m_146892_().m_82549_(look.m_82490_(0.6)).m_82520_(0, -0.35, 0);
                int ripStun = 0;
                // Riposte stun and push only affect a direct attacker within 5 blocks.
                if (att instanceof LivingEntity la && src.m_7640_() == att && la.m_20270_(sp) < 5) {
                    ripStun = stun(la, Moves.STUN[10]);
                    Vec3 d = la.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.55);
                    MobKnock.set(la, d.f_82479_, 0.2, d.f_82481_);
                    la.f_19864_ = true;
                    la.getPersistentData().m_128356_(KNOCK, now);
                    lvl.m_6263_(null, la.m_20185_(), la.m_20186_() + 1.8, la.m_20189_(), MovesSounds.P_STUN.get(),
                        SoundSource.PLAYERS, 0.55f, 1.1f);
                }
                MovesNetwork.toTracking(sp, new MovePackets.Hit(sp.m_19879_(), att == null ? -1 : att.m_19879_(),
                    (byte) 9, at.f_82479_, at.f_82480_, at.f_82481_, (byte) 8, ripStun));
                // Clearing the move first stops start() from recording the parry as the last move
                // before the riposte.
                s.move = -1;
                start(sp, s, (byte) 10, (byte) 0, now, false);
                MoveTraining.grant(sp, "parry");
                progress(sp, Moves.PARRY, 0);
                // The parry's 15 stamina is added after start() has taken the riposte's cost.
                refund(sp, s, 15);
            }
        }
    }

    /** True if the source lies in the player's horizontal frontal arc, or is almost on top of the player. */
    static boolean frontal(Player p, Entity from, double cos) {
        Vec3 to = from.m_20182_().m_82546_(p.m_20182_());
        Vec3 look = MoveWorld.horizontalLook(p);
        double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // The 0.3 check avoids dividing by a near-zero distance.
        return hd < 0.3 || (to.f_82479_ * look.f_82479_ + to.f_82481_ * look.f_82481_) / hd > cos;
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        S s = STATE.get(sp.m_20148_());
        // A frontal hit taken while parrying, but outside the parry window, is halved.
        if (s == null || s.move != 9 || e.getSource().m_7640_() == null
                || !frontal(sp, e.getSource().m_7640_(), 0.15)
                || e.getSource().m_269533_(DamageTypeTags.f_268415_)
                || e.getSource().m_269533_(DamageTypeTags.f_268745_)
                || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        e.setAmount(e.getAmount() * 0.5f);
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), SoundEvents.f_12346_,
            SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    // ---------- Fall damage becomes an asset ----------

    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || !enabled()) return;
        S s = state(sp);
        long now = sp.m_9236_().m_46467_();
        if (s.move == 3) {
            // A stomp cancels fall damage completely up to 14 blocks, and halves it beyond that.
            e.setDamageMultiplier(e.getDistance() > 14 ? e.getDamageMultiplier() * 0.5f : 0f);
            land(sp, s, now);
        } else if (s.breakfallUntil >= now && e.getDistance() > 3.2f && s.move == -1) {
            e.setDamageMultiplier(e.getDamageMultiplier() * 0.5f);
            // A breakfall halves the damage multiplier and cuts 1.5 off the distance, but never
            // below 3.
            e.setDistance(Math.max(3f, e.getDistance() - 1.5f));
            s.breakfallUntil = -1;
            start(sp, s, (byte) 13, (byte) 0, now, false);
        }
    }

    // ---------- The stun, enforced ----------

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent e) {
        LivingEntity v = e.getEntity();
        if (v.m_9236_().f_46443_ || !(v instanceof Mob mob) || !v.getPersistentData().m_128441_(STUN)) return;
        // An expired stun tag is removed here, so later ticks return at once.
        if (!stunned(v)) { v.getPersistentData().m_128473_(STUN); return; }
        mob.m_21573_().m_26573_();
        if (mob.m_6117_()) mob.m_5810_();
        if (mob instanceof Creeper c && c.m_32310_() > 0) c.m_32283_(-1); // stagger quenches the fuse
        // Keeping the previous rotation freezes where a stunned mob looks.
        mob.m_146922_(mob.f_19859_);
        mob.f_20883_ = mob.f_20884_;
        mob.f_20885_ = mob.f_20886_;
        Vec3 d = v.m_20184_();
        // Ground friction only applies 6 ticks after the last knockback, so launches still travel.
        if (v.m_20096_() && v.m_9236_().m_46467_() - v.getPersistentData().m_128454_(KNOCK) > 6)
            v.m_20334_(d.f_82479_ * 0.3, d.f_82480_, d.f_82481_ * 0.3);
    }

    // ---------- Cleanup ----------

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATE.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        // A windup or chain doesn't carry over to the new life.
        Finishers.reset(e.getEntity());
        Glory.reset(e.getEntity());
        S s = STATE.get(e.getEntity().m_20148_());
        if (s == null || !(e.getEntity() instanceof ServerPlayer sp)) return;
        s.move = -1;
        s.breakfallUntil = -1;
        s.iframesUntil = 0;
        s.airKicks = 0;
        // Returning from the End keeps current stamina; other respawns refill it.
        if (!e.isEndConquered()) s.stamina = Moves.STAMINA_MAX;
        sp.getPersistentData().m_128473_(STUN);
        MovesNetwork.toPlayer(sp, new MovePackets.Stamina(s.stamina));
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        Finishers.reset(e.getEntity());
        Glory.reset(e.getEntity());
        S s = STATE.get(e.getEntity().m_20148_());
        if (s == null) return;
        s.move = -1;
        s.breakfallUntil = -1;
        s.airKicks = 0;
        s.iframesUntil = 0;
    }

    /** The player's own switched-off moves: a {@link MoveToggles} mask kept in the player's data. */
    public static int disabledMoves(ServerPlayer sp) {
        return sp.getPersistentData().m_128451_(OFF);
    }

    /** Moves other mods switched off for this player: a {@link MoveToggles} mask kept in the player's data. */
    public static int apiDisabledMoves(ServerPlayer sp) {
        return sp.getPersistentData().m_128451_(API_OFF);
    }

    /**
     * Whether Paraglider carries this player's stamina. The client's switch for it
     * (PlayerAnimConfig.paragliderWheel) is on by default and no packet reports it to the server,
     * so every player counts as having it on.
     */
    public static boolean usesParagliderStamina(ServerPlayer sp) {
        return true;
    }

    /** Server twin of the client's Paraglider block: a move still running (a stomp until it lands) or a wall slide. */
    public static boolean hasActiveMoveOrWallSlide(ServerPlayer sp) {
        S s = STATE.get(sp.m_20148_());
        boolean move = s != null && Moves.valid(s.move)
                && (s.t(sp.m_9236_().m_46467_()) <= Moves.len(s.move) || s.move == 3);
        // A wall slide as the client starts one: sneaking while falling next to a wall.
        return move || !sp.m_20096_() && sp.m_6144_() && sp.m_20184_().f_82480_ < -0.12
                && MoveWorld.wallNormal(sp.m_9236_(), sp) != null;
    }

    private static AABB unused() {
        return null;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            MovesNetwork.toPlayer(sp, new MovePackets.Stamina(state(sp).stamina));
            if (enabled()) MoveTraining.grant(sp, "root");
        }
    }
}
