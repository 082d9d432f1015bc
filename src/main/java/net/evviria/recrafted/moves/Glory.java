/*
 * Tracks when a player has worn a mob down far enough to open a timed window, then plays a
 * scripted multi-beat attack chain on it from the server tick. Damage events reach wore, which
 * writes the window kind and its expiry into the mob's persistent data and stuns the mob through
 * hold. Later, request or silentRequest checks that state, picks a move from the static per-move
 * tables and stores one Run per player. tick advances each Run and calls strike at the table's
 * beat ticks. strike sets the static striking fields so the hurt, damage and knockback handlers
 * change only that swing, then calls react and the effect methods.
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
import net.evviria.recrafted.compat.ParagliderCompat;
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
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Glory kills, criticals and silent takedowns. A worn-down mob opens a window;
 * inside it the player can start a finisher chain that runs on the server.
 */
public final class Glory {

    // Window kinds.
    public static final byte NONE = 0;
    /**
     * KILL and CRIT are written to the mob's KIND tag by open and read back by reeling, which
     * returns NONE when no window is live.
     */
    public static final byte KILL = 1;
    public static final byte CRIT = 2;
    /** A stealth takedown, not opened by wear. */
    public static final byte SILENT = 3;

    /** Finisher moves. */
    public static final byte M_BLADE = 1, M_HEAVY = 2, M_POLEARM = 3, M_DAGGER = 4, M_FIST = 5;
    /**
     * Ids 10 through 15 stay reserved for low moves, computed as M_LOW plus a weapon style, so no
     * named move may take them.
     */
    public static final byte M_BACK_STAB = 6, M_BACK_HEAVY = 7, M_AIR = 8, M_LEAP = 9, M_LOW = 10;
    public static final byte M_HEART_STRIKE = 16, M_HEART_BREAK = 17;
    public static final byte M_SILENT_BLADE = 18, M_SILENT_DAGGER = 19, M_SILENT_HEAVY = 20,
        M_SILENT_POLEARM = 21, M_SILENT_CHOKE = 22, M_SILENT_DROP = 23;

    /**
     * Holds labels for ids 0 through 9 only.
     */
    public static final String[] NAMES = {"", "blade", "heavy", "polearm", "dagger", "fist", "back stab", "back heavy",
        "air", "leap"};

    /** Strike kinds below zero: a kick and a choke. */
    public static final byte KICK = -2;
    /**
     * Negative values keep these two apart from the non-negative strike kinds in KINDS; strike
     * uses KICK for every low move, and fx and silentFx branch on these values.
     */
    public static final byte CHOKE = -3;

    // --- tables ------------------------------------------------------------------

    /** Strike kind per beat, indexed by move. */
    private static final byte[][] KINDS = {
        {},
        {0, 1, 5},
        {1, 2},
        {5, KICK},
        {5, 5, 0},
        {3, 9, 11},
        {KICK, 5},
        {KICK, 2},
        {2},
        {2},
        {}, {}, {}, {}, {}, {},   // 10-15 low: the kind comes from the windup
        {5},
        {0, 5, 1},
        {5, 0},
        {5, 5, 5},
        {KICK, 2},
        {5, 1},
        {CHOKE, CHOKE, CHOKE},
        {2},
    };

    /** Tick of each beat, indexed by move. */
    private static final int[][] AT = {
        {},
        {4, 9, 15},   // blade
        {5, 14},      // heavy
        {4, 12},      // polearm
        {3, 7, 12},   // dagger
        {3, 8, 14},   // fist
        {4, 11},      // back stab
        {4, 13},      // back heavy
        {5},          // air
        {9},          // leap
        {}, {}, {}, {}, {}, {}, // 10-15 low: timed by Finishers
        {10},         // heart strike
        {5, 14, 23},  // heart break
        {8, 15},      // silent blade
        {6, 9, 13},   // silent dagger
        {5, 14},      // silent heavy
        {7, 16},      // silent polearm
        {8, 13, 19},  // silent choke
        {5},          // silent drop
    };

    /** Total ticks of each move. */
    private static final int[] LEN = { 0, 34, 34, 30, 28, 30, 30, 32, 24, 24, 0, 0, 0, 0, 0, 0, 28, 46, 42, 40, 41, 43, 46, 32 };

    /** Ticks at which the player hops during a move. */
    private static final int[][] HOPS = {
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        {9},              // heart break
        {}, {}, {}, {}, {}, {},
    };

    /** Tick of the kick-off per move; -1 means none. */
    private static final int[] KICK_OFF = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11, 24, -1, -1, -1, -1, -1, -1};

    /** Tick at which the mark is pulled in; -1 means no pull. */
    private static final int[] PULL = {-1, 13, -1, -1, 2, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, 3, 8, 4, 3, -1};

    /** Reactions of the mark to a beat. */
    static final byte R_HIT = 0, R_LAUNCH = 1, R_KNEEL = 2, R_SPIN = 3, R_SLAM = 4,
        R_LIFT = 5, R_THROW = 6, R_HEART = 7, R_ARCH = 8, R_SLUMP = 9, R_SNAP = 10;

    /**
     * True for ids 18 through 23 only, so a low move picked by pickSilent runs under the SILENT
     * kind but fails this test.
     */
    public static boolean silent(byte move) { return move >= M_SILENT_BLADE && move <= M_SILENT_DROP; }

    /** Silent move for the hunter's style, a drop from above, and the mark's height. */
    public static byte pickSilent(byte style, boolean drop, float height) {
        // A drop wins over every other choice, whatever the mark's height or the weapon.
        if (drop) return M_SILENT_DROP;
        // Style 0 is treated as blade, so a mark shorter than 0.95 gives move 11 for style 0 or 1,
        // and 10 plus the style otherwise, up to 15 for style 5.
        if (height < 0.95f) return (byte)(M_LOW + (style == 0 ? M_BLADE : style)); // low mark
        // Styles 2 to 5 each have their own takedown; any other style gets the blade takedown.
        return switch (style) {
            case 2 -> M_SILENT_HEAVY;
            case 3 -> M_SILENT_POLEARM;
            case 4 -> M_SILENT_DAGGER;
            case 5 -> M_SILENT_CHOKE;
            default -> M_SILENT_BLADE;
        };
    }

    /** How far in front of the hunter the mark is held, and its pitch there. */
    static double holdGap(byte move) {
        // Distance in blocks in front of the hunter at which silentTick pins the mark: the choke
        // holds it closest, the polearm farthest.
        return switch (move) {
            case M_SILENT_HEAVY -> 0.95;
            case M_SILENT_POLEARM -> 1.2;
            case M_SILENT_CHOKE -> 0.55;
            default -> 0.62;
        };
    }
    /**
     * Pitch set on the held mark every silentTick: positive for the heavy takedown, negative for
     * the rest.
     */
    static float holdPitch(byte move) {
        return switch (move) {
            case M_SILENT_HEAVY -> 35f;
            case M_SILENT_POLEARM -> -12f;
            case M_SILENT_CHOKE -> -38f;
            default -> -28f;
        };
    }

    /**
     * The bounds check gives -1, meaning no pull, for 0, negative or unknown ids instead of
     * throwing.
     */
    public static int pull(byte move) {
        return move > 0 && move < PULL.length ? PULL[move] : -1;
    }

    /**
     * Like KINDS, AT, LEN, HOPS, KICK_OFF and PULL, this table is indexed by move id 0 through 23
     * and must keep 24 rows. For each move, KINDS and REACT need at least as many entries as AT
     * has beats, because strike reads kinds(move)[i] directly. Rows 10 to 15 stay empty because
     * low moves get a computed kind and reaction.
     */
    private static final byte[][] REACT = { // move -> reaction per beat
        {},
        {R_SPIN, R_KNEEL, R_THROW},
        {R_LAUNCH, R_SLAM},
        {R_LIFT, R_THROW},
        {R_HIT, R_KNEEL, R_THROW},
        {R_HIT, R_SPIN, R_LAUNCH},
        {R_KNEEL, R_THROW},
        {R_KNEEL, R_SLAM},
        {R_SLAM},
        {R_KNEEL},
        {}, {}, {}, {}, {}, {},   // 10-15 low: always a slam
        {R_HEART},
        {R_KNEEL, R_HEART, R_HEART},
        {R_ARCH, R_SLUMP},
        {R_ARCH, R_ARCH, R_SLUMP},
        {R_KNEEL, R_SLAM},
        {R_LIFT, R_SLUMP},
        {R_ARCH, R_ARCH, R_SNAP},
        {R_SLAM},
    };

    // Timings in ticks.
    public static final int KILL_WINDOW = 70;
    /**
     * Window lengths in ticks. open casts the window to a byte for the client cue, so values above
     * 127 would wrap.
     */
    public static final int CRIT_WINDOW = 50;

    /** Extra reach allowed when starting a finisher. */
    public static final double DASH = 2.5;
    /**
     * Used only on the last beat of a critical chain, in hurt.
     */
    static final float CRIT_MULT = 2.5f;
    /** A crit deals at least this share of the mark's max health. */
    static final float CRIT_SHARE = 0.06f;
    /**
     * Stamina handed back by reward; locally tracked stamina is capped at 100.
     */
    static final float STAMINA_BACK = 25f;

    /**
     * Keys in the mob's persistent data. UNTIL is the game time the window ends and KIND is the
     * window kind. MARKS is a bit set of spent health marks. HELD is the time until which the
     * mob's own attacks are cancelled. ROAR records that open set the roaring pose.
     */
    static final String UNTIL = "recrafted_moves_glory_until", KIND = "recrafted_moves_glory_kind", MARKS = "recrafted_moves_glory_marks",
        HELD = "recrafted_moves_glory_held", ROAR = "recrafted_moves_glory_roar";

    /**
     * Only the heart break hops, at tick 9; out-of-range ids give an empty array, so callers can
     * loop without checks.
     */
    public static int[] hops(byte move) {
        return move > 0 && move < HOPS.length ? HOPS[move] : new int[0];
    }

    /**
     * Only the two heart moves have a kick-off, at ticks 11 and 24.
     */
    public static int kickOff(byte move) {
        return move > 0 && move < KICK_OFF.length ? KICK_OFF[move] : -1;
    }

    public static boolean leaps(byte move) {
        return move == M_LEAP || move == M_HEART_STRIKE;
    }

    public static boolean heart(byte move) {
        return move == M_HEART_STRIKE || move == M_HEART_BREAK;
    }

    // --- diagnostics ----------------

    public static volatile int lastOpen = -1;
    /**
     * Diagnostic fields hold the ids of the last entities involved, running counters and the last
     * refusal reason; they are volatile so that a reader on another thread sees the latest write.
     */
    public static volatile byte lastOpenKind;
    public static volatile int lastStart = -1;
    public static volatile byte lastMove;
    public static volatile int lastBeat = -1;
    public static volatile int beats;
    public static volatile float lastCritDamage;
    /** Why the last request refused. */
    public static volatile String lastRefusal = "";
    public static volatile int lastRoar = -1;
    public static volatile int lastHeart = -1;
    public static volatile int hearts;
    public static volatile int lastSonic = -1;
    public static volatile int heldBack;
    public static volatile int pulls;
    public static volatile int wardenTicks;
    public static volatile int muffled;
    public static volatile int holds;
    public static volatile double holdSeen = -1.0;
    public static volatile int struggles;
    public static volatile int snaps;
    public static volatile int silentFallbacks;

    /** Sounds at this mob (and player sounds at hushBy) are muffled while set. */
    @Nullable
    private static LivingEntity hush;
    @Nullable
    private static Player hushBy;

    // --- the chain ------------------------------------------------------------------

    private static final class Run {
        /**
         * target is the mark's entity id, looked up again every tick so a removed entity ends the
         * run; start is the game time of the request, and all beat ticks are counted from it.
         */
        final int target;
        final byte move;
        final byte kind;
        final long start;
        /**
         * Index of the next beat in beats(move). tick advances it once per fired beat, and
         * silentTick stops dragging once it passes the last beat.
         */
        int next;

        Run(int target, byte move, byte kind, long start) {
            this.target = target;
            this.move = move;
            this.kind = kind;
            this.start = start;
        }
    }

    /**
     * Holds one run per player UUID. request and silentRequest refuse while an entry exists, and
     * tick, logout and reset remove it.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /** The swing of our chain, read by the damage events. */
    @Nullable
    private static ServerPlayer striking;
    private static int strikingTarget = -1;
    private static boolean strikingLast;
    private static byte strikingKind;

    private Glory() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(Glory.class);
    }

    /** Low-entry slot move (11..15). */
    public static boolean low(byte move) { return move > 10 && move <= 15; }

    /**
     * Low moves have empty rows here, which is why strike uses KICK for them instead of indexing.
     */
    public static byte[] kinds(byte move) {
        return move > 0 && move < KINDS.length ? KINDS[move] : new byte[0];
    }

    public static int[] beats(byte move) {
        // A low move has a single beat, timed by the Finishers windup at slot (move minus 10),
        // that is 1 to 5.
        if (low(move)) return new int[]{Finishers.WINDUP[move - M_LOW]};
        return move > 0 && move < AT.length ? AT[move] : new int[0];
    }

    /** Ticks until the hunter is free again. */
    public static int busy(byte move) {
        // Low moves keep the hunter busy for their whole length.
        if (low(move)) return length(move);
        int[] at = beats(move);
        // Otherwise the run ends 8 ticks after the last beat, but never past the move's length.
        // Blade beats at 4, 9 and 15 give min(34, 23) = 23. A move with no beats gives 0, so tick
        // drops its run at once.
        return at.length == 0 ? 0 : Math.min(length(move), at[at.length - 1] + 8);
    }

    public static int length(byte move) {
        // Low lengths come from Finishers; unknown ids give 0.
        if (low(move)) return Finishers.LENGTH[move - M_LOW];
        return move > 0 && move < LEN.length ? LEN[move] : 0;
    }

    /** Pick the finisher from window kind, weapon style and position. */
    public static byte pick(byte kind, byte style, boolean air, boolean behind, float height) {
        // A critical window ignores weapon, height and position; only airborne versus grounded
        // matters.
        if (kind == CRIT) return air ? M_AIR : M_LEAP;
        // A mark shorter than 0.95 blocks gets a low move, ahead of the air and behind checks.
        if (height < 0.95f) return (byte) (M_LOW + (style == 0 ? M_BLADE : style));
        if (air) return M_AIR;
        // From behind, styles 2 and 5 get the back heavy and every other style gets the back stab.
        if (behind) return style != 2 && style != 5 ? M_BACK_STAB : M_BACK_HEAVY;
        return switch (style) {
            case 2 -> M_HEAVY;
            case 3 -> M_POLEARM;
            case 4 -> M_DAGGER;
            case 5 -> M_FIST;
            default -> M_BLADE;
        };
    }

    /** Wardens always get the heart moves. */
    public static byte pickFor(LivingEntity t, byte kind, byte style, boolean air, boolean behind) {
        // A Warden gets a heart move whatever the style or position.
        if (t instanceof Warden) return kind == CRIT ? M_HEART_STRIKE : M_HEART_BREAK;
        // The mark's height is passed on, so short mobs get a low move.
        return pick(kind, style, air, behind, t.m_20206_());
    }

    /** Point on the mob's chest facing the given entity, or its body facing. */
    public static Vec3 heartOf(LivingEntity t, @Nullable Entity from) {
        double dx, dz;
        // With a viewer given, the point faces that viewer; otherwise it follows the mob's body
        // facing.
        if (from != null) {
            dx = from.m_20185_() - t.m_20185_();
            dz = from.m_20189_() - t.m_20189_();
        } else {
            // The body yaw becomes the facing vector (-sin, cos), the same vector behind uses.
            float r = t.f_20883_ * 0.017453292F;
            dx = -Mth.m_14031_(r);
            dz = Mth.m_14089_(r);
        }
        // The 0.001 floor keeps the division finite when the viewer stands exactly on the mob.
        double l = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double out = t.m_20205_() * 0.5;
        // The point sits half the mob's width out on that side, at 62% of its height. A mob 1 wide
        // and 3 tall at the origin, viewed from +x, gives (0.5, 1.86, 0).
        return new Vec3(t.m_20185_() + dx / l * out, t.m_20186_() + t.m_20206_() * 0.62, t.m_20189_() + dz / l * out);
    }

    /** Whether the fighter stands behind the mob's body facing. */
    public static boolean behind(Entity fighter, LivingEntity t) {
        double dx = fighter.m_20185_() - t.m_20185_(), dz = fighter.m_20189_() - t.m_20189_();
        double l = Math.sqrt(dx * dx + dz * dz);
        // Entities at the same spot never count as behind.
        if (l < 0.001) return false;
        float r = t.f_20883_ * 0.017453292F;
        // Dot product of the unit direction to the fighter with the body facing vector.
        double dot = (-Mth.m_14031_(r) * dx + Mth.m_14089_(r) * dz) / l;
        // Below -0.35 means the fighter is more than about 110 degrees off the mob's facing,
        // inside its rear arc.
        return dot < -0.35;
    }

    public static boolean heavy(LivingEntity t) {
        // Any one test is enough. Heavy mobs get crit marks and higher kill thresholds, are not
        // pulled, and resist launches, lifts and full throws.
        return RecraftedMovesApi.isBoss(t) || t.m_21233_() >= 60 || t.m_20205_() > 1.35f || t.m_20206_() > 2.55f;
    }

    // --- the break: HP marks ------------------------------------------

    /** The kind of window open on the mob, or NONE. */
    public static byte reeling(LivingEntity t) {
        CompoundTag d = t.getPersistentData();
        // The window is live only while the mob is alive and UNTIL is still ahead of game time;
        // request closes it by setting UNTIL to now, because equality fails this test.
        return t.m_6084_() && d.m_128454_(UNTIL) > t.m_9236_().m_46467_() ? d.m_128445_(KIND) : NONE;
    }

    /**
     * Lowest priority, so this sees the amount left after other handlers and can skip cancelled
     * events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void worn(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        // Nothing opens on the client, or while the feature or staggers are off.
        if (e.isCanceled() || t.m_9236_().f_46443_ || !MoveServer.enabled() || !MovesConfig.staggers()) return;
        // While strike runs, the chain's own beats must not open new windows.
        if (striking != null) return; // our own chain's damage
        // Only damage whose source entity is a server player counts; sp becomes the hunter.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer sp)) return;
        if (t instanceof Player || t instanceof ArmorStand || !t.m_6084_() || e.getAmount() <= 0) return;
        if (t instanceof TamableAnimal ta && ta.m_21824_()) return;
        // Allies of the hunter and mobs already down are skipped.
        if (sp.m_7307_(t) || MoveServer.isDown(t)) return;
        float before = t.m_21223_(), after = before - e.getAmount(), max = t.m_21233_();
        // Lethal damage opens nothing, and a max health of 0 or less would make the share tests
        // meaningless.
        if (after <= 0 || max <= 0) return; // the killing blow isn't glory
        wore(t, sp, before, after);
    }

    /** Apply wear as if the damage landed, then set the health. */
    public static void devWear(LivingEntity t, ServerPlayer sp, float amount) {
        // Opens windows from the given amount, then sets health directly, so no damage event and
        // no worn call take place.
        float before = t.m_21223_();
        wore(t, sp, before, before - amount);
        t.m_21153_(before - amount);
    }

    /**
     * Opens a kill window once the mob falls below its kill share, or a
     * critical window when a heavy mob crosses one of its health marks.
     */
    static void wore(LivingEntity t, ServerPlayer sp, float before, float after) {
        float max = t.m_21233_();
        boolean heavy = heavy(t), boss = RecraftedMovesApi.isBoss(t);
        // A light mob opens nothing unless it is an Enemy or a Mob with a target; heavy mobs
        // always may.
        if (!heavy && !(t instanceof Enemy) && !(t instanceof Mob m && m.m_5448_() != null)) return;
        CompoundTag d = t.getPersistentData();
        // Bit 1 is the kill mark and bits 2, 4 and 8 are crit marks; a missing tag reads as 0, so
        // a fresh mob has none spent.
        int marks = d.m_128451_(MARKS);
        // Bosses only open a kill window while standing on the ground.
        boolean groundBoss = boss && t.m_20096_() && !t.m_20068_() && !t.m_20069_();
        // Huge covers bosses and anything with 200 or more max health.
        boolean huge = boss || max >= 200;
        // A normal 20-health enemy opens a kill window at 6 health or below (0.3). A non-boss with
        // 250 max health opens one at 37.5 (0.15).
        float killAt = boss ? 0.1f : huge ? 0.15f : heavy ? 0.2f : 0.3f;
        // The kill bit is never cleared here, so each mob gets one kill window. A boss that is
        // airborne or in water gets none on this hit but may on a later grounded one.
        if ((!boss || groundBoss) && (marks & 1) == 0 && after <= max * killAt) {
            d.m_128405_(MARKS, marks | 1);
            open(t, KILL, sp);
            return;
        }
        // Only heavy mobs go on to check crit marks.
        if (!heavy) return;

        float[] at = huge ? new float[]{0.75f, 0.5f, 0.25f} : new float[]{0.66f, 0.4f};
        boolean crossed = false;
        for (int i = 0; i < at.length; i++) {
            // Marks map to bits 2, 4 and 8, leaving bit 1 for the kill mark.
            int bit = 2 << i;
            // A mark fires only when this hit carries health across it. A 200-max mob going from
            // 160 to 90 crosses 150 and 100 and sets bits 2 and 4. Several marks crossed at once
            // open a single window.
            if ((marks & bit) == 0 && before > max * at[i] && after <= max * at[i]) {
                marks |= bit;
                crossed = true;
            }
        }
        if (crossed) {
            d.m_128405_(MARKS, marks);
            open(t, CRIT, sp);
        }
    }

    static void open(LivingEntity t, byte kind, @Nullable Entity by) {
        // Does nothing on client levels.
        if (!(t.m_9236_() instanceof ServerLevel sl)) return;
        long now = sl.m_46467_();
        int window = kind == KILL ? KILL_WINDOW : CRIT_WINDOW;
        CompoundTag d = t.getPersistentData();
        // A new window overwrites UNTIL and KIND, replacing any window still open.
        d.m_128356_(UNTIL, now + window);
        d.m_128344_(KIND, kind);
        // Bosses are held only half of a critical window.
        hold(t, RecraftedMovesApi.isBoss(t) && kind == CRIT ? window / 2 : window);
        lastOpen = t.m_19879_();
        lastOpenKind = kind;

        // A Warden also gets a heart burst and a sound. A kill window sets the roaring pose and
        // ROAR, which reelTick or request later undo.
        if (t instanceof Warden w) {
            sl.m_7605_(w, (byte) 61);
            Vec3 c = heartOf(w, by);
            sl.m_8767_(ParticleTypes.f_235898_, c.f_82479_, c.f_82480_, c.f_82481_, 16, 0.2, 0.2, 0.2, 0.06);
            sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215762_, SoundSource.HOSTILE, 2f, 1f);
            if (kind == KILL) {
                w.m_20124_(Pose.ROARING);
                d.m_128379_(ROAR, true);
                lastRoar = w.m_19879_();
                sl.m_6263_(null, w.m_20185_(), w.m_20186_() + 2, w.m_20189_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 2.5f, 0.75f);
            } else {
                sl.m_6263_(null, w.m_20185_(), w.m_20186_() + 2, w.m_20189_(), SoundEvents.f_215763_, SoundSource.HOSTILE, 2f, 0.6f);
            }
        }

        sl.m_6263_(null, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.8, t.m_20189_(),
            MovesSounds.P_FINISHER_READY.get(), SoundSource.PLAYERS, 0.8f, kind == KILL ? 0.9f : 0.7f);
        sl.m_6263_(null, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.8, t.m_20189_(),
            SoundEvents.f_12314_, SoundSource.PLAYERS, 0.7f, 0.55f);

        // Cue action 0 goes to clients tracking the mark; the window is cast to a byte, 70 or 50.
        MovesNetwork.toTracking(t, new MovePackets.GloryCue((byte) 0, -1, t.m_19879_(), kind, (byte) window));
    }

    /** Stun the mob for at least the given ticks and calm its brain meanwhile. */
    static void hold(LivingEntity t, int ticks) {
        CompoundTag d = t.getPersistentData();
        long now = t.m_9236_().m_46467_(), cur = d.m_128454_("recrafted_moves_stun");
        // The start time is stamped only when no stun is running, so an ongoing stun keeps its
        // original start.
        if (cur <= now) d.m_128356_("recrafted_moves_stun_at", now); // fresh stun
        // Stun and held times only ever move later. A 10-tick hold at time 100, while a stun runs
        // to 130, leaves 130.
        long until = Math.max(cur, now + ticks);
        d.m_128356_("recrafted_moves_stun", until);
        d.m_128356_("recrafted_moves_stun_end", Math.max(d.m_128454_("recrafted_moves_stun_end"), until));
        d.m_128356_(HELD, Math.max(d.m_128454_(HELD), until));
        // Mobs also get four brain memories set, expiring 4, 20 and 40 ticks after the hold
        // length, so these outlast the stun itself.
        if (t instanceof Mob m) {
            m.m_21573_().m_26573_();
            Brain<?> b = m.m_6274_();
            b.m_21882_(MemoryModuleType.f_26373_, true, ticks + 4L);
            b.m_21882_(MemoryModuleType.f_217775_, Unit.INSTANCE, ticks + 20L);
            b.m_21882_(MemoryModuleType.f_217776_, Unit.INSTANCE, ticks + 20L);
            b.m_21882_(MemoryModuleType.f_217770_, Unit.INSTANCE, ticks + 40L);
        }
    }

    /** A held mob's own melee attacks are cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void heldBack(LivingAttackEvent e) {
        // Players are never held back, and hits whose source names no living attacker are ignored.
        if (!(e.getSource().m_7639_() instanceof LivingEntity a) || a instanceof Player) return;
        // The source's second entity must be the attacker itself, which limits this to hits the
        // mob deals in person; client-side events are skipped.
        if (e.getSource().m_7640_() != a || a.m_9236_().f_46443_) return;
        // Cancelled until HELD passes, and hold only ever pushes HELD later.
        if (a.getPersistentData().m_128454_(HELD) > a.m_9236_().m_46467_()) {
            e.setCanceled(true);
            heldBack++;
        }
    }

    /** An open Warden shows its heart until the window closes. */
    @SubscribeEvent
    public static void reelTick(LivingEvent.LivingTickEvent e) {
        // Runs only for Wardens on a server level.
        if (!(e.getEntity() instanceof Warden w) || !(w.m_9236_() instanceof ServerLevel sl)) return;
        CompoundTag d = w.getPersistentData();
        // Wardens that never had a window are skipped before any other read.
        if (!d.m_128441_(UNTIL)) return;
        // Once the window closes, the roaring pose from a kill window is cleared a single time,
        // and then the tag is removed.
        if (reeling(w) == NONE) {
            if (d.m_128471_(ROAR)) {
                d.m_128473_(ROAR);
                if (w.m_20089_() == Pose.ROARING) w.m_20124_(Pose.STANDING);
            }
            return;
        }
        long left = d.m_128454_(UNTIL) - sl.m_46467_();
        Vec3 c = heartOf(w, null);
        // While open, event 61 is sent every 6 ticks and a particle every 3. The heartbeat sound
        // plays every 12 ticks, or every 6 at a higher pitch in the last 20 ticks.
        if (w.f_19797_ % 6 == 0) sl.m_7605_(w, (byte) 61);
        if (w.f_19797_ % 3 == 0) sl.m_8767_(ParticleTypes.f_235898_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0.15, 0.15, 0.15, 0.02);
        if (w.f_19797_ % (left < 20 ? 6 : 12) == 0)
            sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215762_, SoundSource.HOSTILE, 1.6f, left < 20 ? 1.25f : 1f);
        wardenTicks++;
    }

    // --- the request -------------------------------------------------------------

    /** Start a finisher on an open mob; false when refused. */
    public static boolean request(ServerPlayer sp, int targetId) {
        // Unknown ids, self and downed mobs fail before lastRefusal is cleared, so they leave the
        // old reason.
        if (!(sp.m_9236_().m_6815_(targetId) instanceof LivingEntity t) || t == sp || MoveServer.isDown(t)) return false;
        byte kind = reeling(t);
        if (kind == NONE) return false;
        if (!MoveServer.enabled() || !MovesConfig.staggers()) return false;
        lastRefusal = "";
        // A player who is already running a chain, or has a pending finisher, cannot start
        // another.
        if (!sp.m_6084_() || sp.m_5833_() || MoveServer.stunned(sp) || sp.m_20159_() || RUNS.containsKey(sp.m_20148_()) || Finishers.pending(sp)) { lastRefusal = "busy"; return false; }
        if (sp.m_7307_(t) || t instanceof Player) { lastRefusal = "ally"; return false; }
        // Tech 11 gates both finishers and takedowns.
        if (!MoveProgression.isTechUnlocked(sp, MoveProgression.TECH_FINISHER)) { lastRefusal = "locked"; return false; }
        double gap = Finishers.horizontalGap(sp, t);
        // The horizontal gap may exceed entity reach by DASH plus half a block, so reach 3 allows
        // 6. Line of sight is required too.
        if (gap > sp.getEntityReach() + DASH + 0.5 || !sp.m_142582_(t)) { lastRefusal = "out of reach"; return false; }

        // Addon hook: cancel before any server state moves.
        if (MinecraftForge.EVENT_BUS.post(new FinisherEvent(t, sp, kind == KILL ? "glory" : "critical"))) {
            lastRefusal = "api"; return false;
        }

        // Read before the run starts; together with back they choose the move through pickFor.
        boolean air = !sp.m_20096_() && !sp.m_20069_() && !sp.m_6147_();
        boolean back = behind(sp, t);
        byte move = pickFor(t, kind, Finishers.style(sp), air, back);
        long now = sp.m_9236_().m_46467_();
        // The run starts now, and tick measures every beat from this time.
        RUNS.put(sp.m_20148_(), new Run(t.m_19879_(), move, kind, now));
        // The window is spent; the mark is held for the whole move instead.
        t.getPersistentData().m_128356_(UNTIL, now);
        // Held for the move's length plus 6, so the mark stays stunned past the last beat; a blade
        // finisher holds 40 ticks.
        hold(t, length(move) + 6);
        // ROAR is cleared here because the window is now closed and reelTick only clears it after
        // a close it sees.
        if (t.getPersistentData().m_128471_(ROAR)) {
            t.getPersistentData().m_128473_(ROAR);
            if (t.m_20089_() == Pose.ROARING) t.m_20124_(Pose.STANDING);
        }
        // Turn the mark to face the hunter.
        if (!back || heart(move)) {
            // Yaw in degrees that points the mark toward the hunter.
            float yaw = (float) (Mth.m_14136_(sp.m_20189_() - t.m_20189_(), sp.m_20185_() - t.m_20185_()) * 57.29577951308232) - 90f;
            // Only heart moves, or non-boss mobs at most 1.4 wide, are snapped round; others keep
            // their facing.
            if (heart(move) || (!RecraftedMovesApi.isBoss(t) && t.m_20205_() <= 1.4f)) {
                t.m_146922_(yaw);
                // Every stored yaw field is set, so none keeps the old heading.
                t.f_19859_ = t.f_20883_ = t.f_20884_ = t.f_20885_ = t.f_20886_ = yaw;
            }
        }
        lastStart = t.m_19879_();
        lastMove = move;
        beats = 0;
        // Cue 2 goes to clients tracking the hunter with the move and kind, and cue 1 to those
        // tracking the mark.
        MovesNetwork.toTracking(sp, new MovePackets.GloryCue((byte) 2, sp.m_19879_(), t.m_19879_(), move, kind));
        MovesNetwork.toTracking(t, new MovePackets.GloryCue((byte) 1, -1, t.m_19879_(), kind, (byte) 0));
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), MovesSounds.P_KICK_WHOOSH.get(), SoundSource.PLAYERS, 0.7f, 0.75f);
        return true;
    }

    // --- the silence ------------------------------------------------------------------

    /** Falling onto the mark from above, within reach of its top. */
    public static boolean dropping(Player p, LivingEntity t) {
        // Any of these states rules out a drop.
        if (p.m_20096_() || p.m_20069_() || p.m_6147_() || p.m_21255_() || p.m_150110_().f_35935_ || p.m_20159_())
            return false;
        double top = t.m_20186_() + t.m_20206_();
        double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
        // The hunter's feet must be no more than 0.4 below the mark's top and at most 4 above it,
        // and horizontally within 1.9 plus half the mark's width.
        return p.m_20186_() >= top - 0.4
            && p.m_20186_() - top <= 4.0
            && Math.sqrt(dx * dx + dz * dz) <= 1.9 + t.m_20205_() * 0.5;
    }

    /** Whether a mob below hasn't noticed the player and wasn't recently hit by them. */
    static boolean unawareAbove(LivingEntity t, Player p) {
        // A mob already targeting this player is never unaware.
        if (!(t instanceof Mob mob) || mob.m_5448_() == p) return false;
        float aw = StealthServer.getApexAwareness(mob, p);
        // Awareness of 0.82 or more counts as noticed.
        if (aw >= 0.82f) return false;
        // A mob last hurt by this player qualifies again once more than 100 ticks have passed
        // since that hit.
        return mob.m_21188_() != p || mob.f_19797_ - mob.m_21213_() > 100;
    }

    /** Start a stealth takedown; a refusal falls back to a normal swing. Always consumes the press. */
    public static boolean silentRequest(ServerPlayer sp, int targetId) {
        // Cleared first, so each refusal below leaves its own reason.
        lastRefusal = "";
        // Refusals pass either null or the mark to refuse: with null it only sends the cue, with
        // the mark it may also swing.
        if (!(sp.m_9236_().m_6815_(targetId) instanceof LivingEntity t) || t == sp || !t.m_6084_()) { lastRefusal = "gone"; return refuse(sp, targetId, null); }
        if (!sp.m_6084_() || sp.m_5833_() || MoveServer.stunned(sp) || sp.m_20159_() || RUNS.containsKey(sp.m_20148_()) || Finishers.pending(sp)) { lastRefusal = "busy"; return refuse(sp, targetId, null); }

        boolean drop = dropping(sp, t);
        // Small means at most 1.35 wide and 2.65 tall, and not a boss.
        boolean small = t.m_20205_() <= 1.35f && t.m_20206_() <= 2.65f && !RecraftedMovesApi.isBoss(t);
        boolean ok = StealthServer.active(sp) && t instanceof Mob
            && !sp.m_7307_(t) && small && MoveProgression.isTechUnlocked(sp, MoveProgression.TECH_FINISHER);
        if (!ok) { lastRefusal = "not a silent kill"; return refuse(sp, targetId, t); }

        // A drop needs an unaware mark below. A ground takedown needs the hunter crouching or
        // prone and canTakedown to agree.
        if (drop ? !unawareAbove(t, sp)
            : (!sp.m_6047_() && !StealthServer.isProne(sp)) || !StealthServer.canTakedown(t, sp)) {
            lastRefusal = "noticed"; return refuse(sp, targetId, t);
        }

        // 12.25 is 3.5 blocks squared; drops skip this because dropping already bounded the
        // distance.
        if (!drop && (sp.m_20280_(t) > 12.25 || !sp.m_142582_(t))) { lastRefusal = "out of reach"; return refuse(sp, targetId, null); }

        if (MinecraftForge.EVENT_BUS.post(new FinisherEvent(t, sp, "silent"))) {
            lastRefusal = "api"; return refuse(sp, targetId, t);
        }

        // The mark's height is passed so short marks get a low move, which still runs under the
        // SILENT kind.
        byte move = pickSilent(Finishers.style(sp), drop, t.m_20206_());
        long now = sp.m_9236_().m_46467_();
        RUNS.put(sp.m_20148_(), new Run(t.m_19879_(), move, SILENT, now));
        hold(t, length(move) + 6);
        // The mark's silent tag lasts 45 ticks past the move, the hunter's stealth state 20 ticks
        // past it.
        t.getPersistentData().m_128356_("recrafted_moves_silent", now + length(move) + 45L);
        StealthServer.silentKill(sp, now + length(move) + 20L);
        if (StealthServer.isProne(sp)) StealthServer.setProne(sp, false);
        if (drop) sp.m_183634_();
        lastStart = t.m_19879_();
        lastMove = move;
        beats = 0;
        MovesNetwork.toTracking(sp, new MovePackets.GloryCue((byte) 2, sp.m_19879_(), t.m_19879_(), move, SILENT));
        sound(sp.m_284548_(), sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), SoundEvents.f_11678_, 0.45f, 1.2f);
        return true;
    }

    /** Tells the client the takedown was refused, and swings at the mark if it is in reach. */
    private static boolean refuse(ServerPlayer sp, int targetId, @Nullable LivingEntity t) {
        // Cue 4 goes only to the hunter, whatever the reason for the refusal.
        MovesNetwork.toPlayer(sp, new MovePackets.GloryCue((byte) 4, sp.m_19879_(), targetId, (byte) 0, (byte) 0));
        double reach = sp.getEntityReach();
        // A fallback swing needs a live mark within entity reach, line of sight and no run in
        // progress.
        if (t != null && t.m_6084_() && !RUNS.containsKey(sp.m_20148_())
            && sp.m_20280_(t) <= reach * reach && sp.m_142582_(t)) {
            sp.m_5706_(t);
            sp.m_36334_();
            silentFallbacks++;
        }
        // Always true, so the press is used up even when refused.
        return true;
    }

    private static void silentTick(ServerPlayer sp, Run r, long el) {
        // pull is -1 for the drop and the low moves, so they get no grab, drag or hold here.
        int pull = pull(r.move);
        int[] at = beats(r.move);
        if (!(sp.m_9236_().m_6815_(r.target) instanceof LivingEntity t) || !t.m_6084_() || pull < 0) return;
        ServerLevel sl = sp.m_284548_();

        // The grab: the mark's own cry comes out muffled.
        if (el == pull) {
            // The mob's own method runs inside hush, so a sound it plays at its position is
            // muffled.
            if (t instanceof Mob m) hush(t, sp, m::m_8032_);
            sound(sl, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.8, t.m_20189_(),
                SoundEvents.f_11678_, 0.8f, 0.65f);
            pulls++;
        }
        // Dragging runs from the grab tick until every beat has fired.
        if (el < pull || r.next >= at.length) return;

        // Drag the mark to the hold point in front of the hunter.
        Vec3 look = MoveWorld.horizontalLook(sp);
        double gap = holdGap(r.move);
        double hx = sp.m_20185_() + look.f_82479_ * gap, hz = sp.m_20189_() + look.f_82481_ * gap;
        // The grab tick closes 55% of the way to the hold point and later ticks 80%: a mark 2
        // blocks off ends 0.9 away, then 0.18.
        double k = (el == pull) ? 0.55 : 0.8;
        double nx = Mth.m_14139_(k, t.m_20185_(), hx), nz = Mth.m_14139_(k, t.m_20189_(), hz);
        // The mark moves only if its shifted box passes the level's check; otherwise it stays put
        // this tick.
        if (sl.m_45756_(t, t.m_20191_().m_82386_(nx - t.m_20185_(), 0, nz - t.m_20189_()))) {
            t.m_6034_(nx, t.m_20186_(), nz);
        }
        // Held in place, facing where the hunter faces.
        Vec3 v = t.m_20184_();
        // Horizontal speed is zeroed and upward speed dropped, except for the polearm, which keeps
        // its vertical motion.
        t.m_20334_(0, r.move == M_SILENT_POLEARM ? v.f_82480_ : Math.min(v.f_82480_, 0), 0);
        float yaw = sp.m_146908_();
        // The mark copies the hunter's yaw, so both face the same way.
        t.m_146922_(yaw); t.f_19859_ = yaw; t.f_20883_ = yaw; t.f_20885_ = yaw;
        t.m_146926_(holdPitch(r.move)); t.f_19860_ = t.m_146909_();
        holds++;
        // Horizontal distance to the hunter, measured at the mark's own height.
        holdSeen = Math.sqrt(t.m_20275_(sp.m_20185_(), t.m_20186_(), sp.m_20189_()));

        // The choke: the mark's feet kick at the ground.
        if (r.move == M_SILENT_CHOKE && el > pull + 1 && el % 3 == 0) {
            // Every 3 ticks after the grab, the block under the mark gives a step sound and
            // particles; air gives nothing.
            BlockState under = sl.m_8055_(BlockPos.m_274561_(t.m_20185_(), t.m_20186_() - 0.2, t.m_20189_()));
            if (!under.m_60795_()) {
                sl.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(),
                    under.m_60827_().m_56776_(), SoundSource.HOSTILE, 0.5f,
                    0.8f + sl.f_46441_.m_188501_() * 0.3f);
                sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                    t.m_20185_(), t.m_20186_() + 0.05, t.m_20189_(), 3, 0.2, 0.02, 0.2, 0.05);
            }
            // Every 6 ticks the mob's own sound is replayed under hush.
            if (el % 6 == 0 && t instanceof Mob mc) hush(t, sp, mc::m_8032_);
            struggles++;
        }
    }

    /** Runs r with sounds at t, and player sounds at by, muffled. */
    private static void hush(LivingEntity t, Player by, Runnable r) {
        // The previous values are saved and restored in finally, so nested calls and exceptions
        // leave the outer hush in place.
        LivingEntity was = hush;
        Player wasBy = hushBy;
        hush = t;
        hushBy = by;
        try { r.run(); }
        finally {
            hush = was;
            hushBy = wasBy;
        }
    }

    @SubscribeEvent
    public static void muffle(PlayLevelSoundEvent.AtPosition e) {
        LivingEntity t = hush;
        // Sounds on client levels are untouched.
        if (t == null || e.getLevel().f_46443_) return;
        Vec3 at = e.getPosition();
        // 0.04 is 0.2 squared, so only sounds within 0.2 blocks of the mark count; they play at
        // 22% volume and 72% pitch.
        if (at.m_82531_(t.m_20185_(), t.m_20186_(), t.m_20189_()) < 0.04) {
            e.setNewVolume(e.getNewVolume() * 0.22f);
            e.setNewPitch(e.getNewPitch() * 0.72f);
            muffled++;
        } else if (hushBy != null && at.m_82531_(hushBy.m_20185_(), hushBy.m_20186_(),
            hushBy.m_20189_()) < 0.04 && e.getSource() == SoundSource.PLAYERS) {
            e.setNewVolume(e.getNewVolume() * 0.12f);
            muffled++;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Acts only in the end phase, and skips the lookup entirely when no run exists.
        if (e.phase != TickEvent.Phase.END || RUNS.isEmpty() || !(e.player instanceof ServerPlayer sp)) return;
        Run r = RUNS.get(sp.m_20148_());
        if (r == null) return;
        long el = sp.m_9236_().m_46467_() - r.start;
        int[] at = beats(r.move);

        // The run is over, or the hunter died.
        if (el >= busy(r.move) || !sp.m_6084_()) {
            RUNS.remove(sp.m_20148_());
            return;
        }

        // Silent runs grab and drag every tick. Other runs get a single nudge on the tick given by
        // pull(move), and heavy marks get none.
        if (r.kind == SILENT) silentTick(sp, r, el);
        else if (el == pull(r.move) && sp.m_9236_().m_6815_(r.target) instanceof LivingEntity pt && pt.m_6084_() && !heavy(pt)) {
            // The pull: the mark is drawn toward the hunter. Heavies stay put.
            double dx = sp.m_20185_() - pt.m_20185_(), dz = sp.m_20189_() - pt.m_20189_();
            double l = Math.sqrt(dx * dx + dz * dz);
            // Within 0.9 blocks there is no push. Speed is min(0.3, (l - 0.8) * 0.4), so 1.5
            // blocks gives 0.28 and 3 blocks is capped at 0.3.
            if (l > 0.9) {
                double k = Math.min(0.3, (l - 0.8) * 0.4);
                pt.m_20334_(dx / l * k, pt.m_20184_().f_82480_, dz / l * k);
                pt.f_19864_ = true;
            }
            pulls++;
            sound((ServerLevel) sp.m_9236_(), pt.m_20185_(), pt.m_20186_() + 1, pt.m_20189_(),
                SoundEvents.f_11678_, 0.8f, 0.7f);
        }
        // At most one beat fires per tick, and a beat whose tick has already passed fires late, on
        // the next tick it is checked.
        if (r.next >= at.length || el < at[r.next]) return;

        // next is advanced before the mark is checked, so a beat is never retried.
        int i = r.next++;
        boolean last = i == at.length - 1;
        // A mark that is gone or more than 1.5 blocks past entity reach ends the run with no
        // further beats.
        if (!(sp.m_9236_().m_6815_(r.target) instanceof LivingEntity t) || !t.m_6084_()
            || Finishers.horizontalGap(sp, t) > sp.getEntityReach() + 1.5) {
            RUNS.remove(sp.m_20148_()); // the mark is gone or out of reach
            return;
        }
        strike(sp, t, r, i, last);
    }

    private static void strike(ServerPlayer sp, LivingEntity t, Run r, int i, boolean last) {
        // Set before the attack so the damage handlers can recognise this swing.
        striking = sp;
        strikingTarget = t.m_19879_();
        strikingLast = last;
        strikingKind = r.kind;
        float hp = t.m_21223_();

        LivingEntity wasHush = hush;
        Player wasHushBy = hushBy;
        // Silent beats muffle every sound at the mark and the hunter for the length of the attack.
        if (r.kind == SILENT) {
            hush = t;
            hushBy = sp;
        }
        // finally clears striking even if the attack throws, so later unrelated damage is not
        // altered.
        try {
            t.f_19802_ = 0;
            sp.m_5706_(t);
        } finally {
            striking = null;
            strikingTarget = -1;
            hush = wasHush;
            hushBy = wasHushBy;
        }
        lastBeat = t.m_19879_();
        beats++;
        // Recorded as health before the swing minus health after it.
        if (last && r.kind == CRIT) lastCritDamage = hp - t.m_21223_();

        react(sp, t, r, i, last);
        // Low moves have no KINDS row, so KICK is used for them.
        byte k = low(r.move) ? KICK : kinds(r.move)[i];
        if (r.kind == SILENT) silentFx(sp, t, r, k, last);
        else fx(sp, t, r, k, last);
        MovesNetwork.toTracking(sp, new MovePackets.GloryCue((byte) 3, sp.m_19879_(), t.m_19879_(), r.move, (byte) i));

        // Between beats the hold is renewed for the remaining length plus 4; a beat at tick 9 of a
        // 34-tick move holds 29 ticks.
        if (!last) {
            hold(t, length(r.move) - (int) (sp.m_9236_().m_46467_() - r.start) + 4);
            return;
        }
        sp.m_36334_();
        // The last beat grants "fatal_blow", and takedowns also grant "finisher".
        MoveTraining.grant(sp, "fatal_blow");
        if (r.kind == SILENT) MoveTraining.grant(sp, "finisher");
        // A kill or takedown rewards the hunter; a critical closes the window.
        if (r.kind != KILL && r.kind != SILENT) t.getPersistentData().m_128356_(UNTIL, sp.m_9236_().m_46467_());
        else reward(sp, t);
    }

    /** The reaction for a beat of a move. */
    public static byte reaction(byte move, int i) {
        // Out-of-range moves or beats give R_HIT.
        return move > 0 && move < REACT.length && i >= 0 && i < REACT[move].length
            ? REACT[move][i] : R_HIT;
    }

    /**
     * Diagnostics written by react.
     */
    public static volatile byte lastReaction = -1;
    public static volatile double lastLaunchVy;

    /** Move the mark the way the beat's reaction says, away from the hunter. */
    private static void react(ServerPlayer sp, LivingEntity t, Run r, int i, boolean last) {
        // Low moves always slam.
        byte re = low(r.move) ? R_SLAM : reaction(r.move, i);
        lastReaction = re;
        double dx = t.m_20185_() - sp.m_20185_(), dz = t.m_20189_() - sp.m_20189_();
        double l = Math.sqrt(dx * dx + dz * dz);
        // When the two stand on one spot, the push follows the hunter's yaw instead.
        if (l < 0.001) {
            float yr = sp.m_146908_() * 0.017453292F;
            dx = -Mth.m_14031_(yr);
            dz = Mth.m_14089_(yr);
            l = 1;
        }
        dx /= l;
        dz /= l;
        // Big marks skip launch, lift and the slam push, and are thrown weaker.
        boolean big = heavy(t);

        Vec3 v = t.m_20184_();
        switch (re) {
            case R_LAUNCH -> {
                if (!big) {
                    // The last launch sends the mark 0.72 up and 0.35 out; earlier ones 0.4 and
                    // 0.12.
                    double up = last ? 0.72 : 0.4;
                    t.m_20334_(dx * (last ? 0.35 : 0.12), up, dz * (last ? 0.35 : 0.12));
                    t.m_6853_(false);
                    lastLaunchVy = up;
                }
            }
            case R_KNEEL -> {
                // On a critical the mark kneels 30 ticks; otherwise for the rest of the move plus
                // 8.
                int ticks = r.kind == CRIT ? 30
                    : length(r.move) - (int) (sp.m_9236_().m_46467_() - r.start) + 8;
                Finishers.fell(t, ticks, sp, true);
                t.m_20334_(v.f_82479_ * 0.2, v.f_82480_, v.f_82481_ * 0.2);
                if (r.kind == CRIT) {
                    // Bosses are held 12 ticks, others 30.
                    hold(t, RecraftedMovesApi.isBoss(t) ? 12 : 30);
                }
                if (heart(r.move) && sp.m_9236_() instanceof ServerLevel sl) {
                    sound(sl, t.m_20185_(), t.m_20186_(), t.m_20189_(), SoundEvents.f_215773_, 2f, 0.5f);
                    sound(sl, t.m_20185_(), t.m_20186_(), t.m_20189_(), SoundEvents.f_11908_, 1.2f, 0.5f);
                    BlockState under = sl.m_8055_(BlockPos.m_274561_(t.m_20185_(), t.m_20186_() - 0.2, t.m_20189_()));
                    if (!under.m_60795_()) {
                        sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                            t.m_20185_(), t.m_20186_() + 0.1, t.m_20189_(), 30, 0.7, 0.05, 0.7, 0.2);
                    }
                    sl.m_7605_(t, (byte) 61);
                }
            }
            case R_SPIN -> {
                // Turn toward the hunter's main hand.
                float turn = (r.move == M_FIST ? -55f : 60f) * (sp.m_5737_() == HumanoidArm.LEFT ? -1 : 1);
                float y = t.m_146908_() + turn;
                t.m_146922_(y);
                t.f_20883_ = y;
                t.f_20885_ = y;
                t.m_20334_(v.f_82479_ + dx * 0.05, v.f_82480_, v.f_82481_ + dz * 0.05);
            }
            case R_SLAM -> {
                // A grounded mark is pushed down at 0.2, an airborne one slammed down at 1.1.
                if (!big) t.m_20334_(dx * 0.12, t.m_20096_() ? -0.2 : -1.1, dz * 0.12);
                if (sp.m_9236_() instanceof ServerLevel sl) {
                    BlockState under = sl.m_8055_(BlockPos.m_274561_(t.m_20185_(), t.m_20186_() - 0.2, t.m_20189_()));
                    if (!under.m_60795_()) {
                        sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                            t.m_20185_(), t.m_20186_() + 0.1, t.m_20189_(), 30, 0.6, 0.05, 0.6, 0.2);
                    }
                    sl.m_8767_(ParticleTypes.f_123796_, t.m_20185_(), t.m_20186_() + 0.1, t.m_20189_(), 8, 0.5, 0.02, 0.5, 0.04);
                    // The slam sound is quieter for takedowns.
                    sound(sl, t.m_20185_(), t.m_20186_(), t.m_20189_(), SoundEvents.f_11908_, r.kind == SILENT ? 0.35f : 1f, 0.7f);
                }
            }
            case R_LIFT -> {
                if (!big) {
                    t.m_20334_(dx * 0.05, 0.34, dz * 0.05);
                    t.m_6853_(false);
                }
            }
            case R_THROW -> {
                // Small marks fly 0.95 out and 0.32 up; big ones move 0.2 and keep their vertical
                // speed.
                double h = big ? 0.2 : 0.95;
                t.m_20334_(dx * h, big ? v.f_82480_ : 0.32, dz * h);
            }
            case R_HEART -> heartBlow(sp, t, r, last);
            // The arch freezes horizontal motion and removes any upward speed.
            case R_ARCH -> t.m_20334_(0, Math.min(v.f_82480_, 0), 0);
            case R_SLUMP -> t.m_20334_(dx * 0.14, Math.min(v.f_82480_, 0) - 0.05, dz * 0.14);
            case R_SNAP -> {
                // The snap nudges the mark slightly toward the hunter and down.
                t.m_20334_(-dx * 0.04, Math.min(v.f_82480_, 0) - 0.1, -dz * 0.04);
                snaps++;
            }
            default -> {
            }
        }
        t.f_19864_ = true;
    }

    /** Quiet effects for a takedown beat, by strike kind. */
    private static void silentFx(ServerPlayer sp, LivingEntity t, Run r, byte k, boolean last) {
        ServerLevel sl = sp.m_284548_();
        double ax = t.m_20185_() - sp.m_20185_(), az = t.m_20189_() - sp.m_20189_();
        double al = Math.sqrt(ax * ax + az * az);
        // Effects fall back to the hunter's look direction when both stand on one spot.
        if (al < 0.001) {
            Vec3 lk = MoveWorld.horizontalLook(sp);
            ax = lk.f_82479_;
            az = lk.f_82481_;
        } else {
            ax /= al;
            az /= al;
        }
        // w is half the mark's width, used to place effects at its front surface.
        double h = t.m_20206_(), x = t.m_20185_(), z = t.m_20189_(), w = t.m_20205_() * 0.5;

        switch (k) {
            case CHOKE -> {
                // Choke effects sit at 82% of the mark's height; the last beat adds two sounds and
                // particles.
                double y = t.m_20186_() + h * 0.82;
                if (last) {
                    sound(sl, x, y, z, SoundEvents.f_11708_, 0.9f, 1.35f);
                    sound(sl, x, y, z, SoundEvents.f_11710_, 0.7f, 0.7f);
                    sl.m_8767_(ParticleTypes.f_123798_, x, y, z, 4, 0.15, 0.1, 0.15, 0.05);
                } else {
                    sound(sl, x, y, z, SoundEvents.f_11678_, 0.7f, 0.55f);
                }
            }
            case KICK -> {
                sound(sl, x, t.m_20186_() + 0.4, z, MovesSounds.P_KICK_HIT.get(), 0.35f, 0.7f);
                sl.m_8767_(ParticleTypes.f_123797_, x, t.m_20186_() + 0.4, z, 5, 0.15, 0.1, 0.15, 0.2);
            }
            case 0, 1 -> {
                double y = t.m_20186_() + h * (r.move == M_SILENT_POLEARM ? 0.55 : 0.84);
                // sx, sz is perpendicular to the strike direction; kinds 0 and 1 slash across it
                // in opposite directions.
                double sx = -az, sz = ax; // the body's lateral
                double sgn = k == 0 ? 1 : -1;
                for (int q = 0; q < 12; q++) { // a diagonal slash
                    // u runs from -0.35 to 0.35 across the 12 particles.
                    double u = (q / 11.0 - 0.5) * 0.7;
                    sl.m_8767_(ParticleTypes.f_123797_,
                        x + sx * u * sgn + ax * 0.15,
                        y - u * 0.05,
                        z + sz * u * sgn + az * 0.15,
                        0, sx * sgn + ax * 0.3, -0.25, sz * sgn + az * 0.3,
                        0.35 + sl.f_46441_.m_188500_() * 0.2);
                }
                sl.m_8767_(ParticleTypes.f_123766_,
                    x + ax * 0.15, y, z + az * 0.15, 1, 0, 0, 0, 0);
                sl.m_8767_(ParticleTypes.f_123798_,
                    x + ax * (w + 0.05), y - 0.1, z + az * (w + 0.05),
                    last ? 9 : 4, 0.12, 0.25, 0.12, 0.05);
                sound(sl, x, y, z, SoundEvents.f_12317_, 0.3f, 0.6f);
                sound(sl, x, y, z, SoundEvents.f_12470_, 0.6f, 0.7f);
            }
            case 2 -> {
                // Kind 2 sprays particles downward, with block dust if the mark stands on a solid
                // block.
                double y = t.m_20186_() + h * (r.move == M_SILENT_DROP ? 0.75 : 0.7);
                for (int q = 0; q < 12; q++) {
                    sl.m_8767_(ParticleTypes.f_123797_,
                        x, y, z, 0,
                        (sl.f_46441_.m_188500_() - 0.5) * 0.6, -1, (sl.f_46441_.m_188500_() - 0.5) * 0.6,
                        0.5 + sl.f_46441_.m_188500_() * 0.3);
                }
                sl.m_8767_(ParticleTypes.f_123798_, x, y, z,
                    last ? 8 : 3, 0.15, 0.15, 0.15, 0.08);
                BlockState under = sl.m_8055_(BlockPos.m_274561_(x, t.m_20186_() - 0.2, z));
                if (!under.m_60795_()) sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                    x, t.m_20186_() + 0.1, z, 18, 0.45, 0.04, 0.45, 0.12);
                sound(sl, x, y, z, SoundEvents.f_12316_, 0.4f, 0.6f);
                sound(sl, x, y, z, SoundEvents.f_12470_, 0.6f, 0.5f);
            }
            case 5 -> {
                // Kind 5 bursts from the mark's front surface at 60% of its height, with more
                // particles on the last beat.
                double y = t.m_20186_() + h * 0.6;
                double fx = x + ax * (w + 0.05), fz = z + az * (w + 0.05);
                int n = last ? 14 : 9;
                for (int q = 0; q < n; q++) {
                    double sx = ax + (sl.f_46441_.m_188500_() - 0.5) * 0.35;
                    double sy = (sl.f_46441_.m_188500_() - 0.6) * 0.35;
                    double sz = az + (sl.f_46441_.m_188500_() - 0.5) * 0.35;
                    sl.m_8767_(ParticleTypes.f_123797_, fx, y, fz, 0, sx, sy, sz,
                        0.45 + sl.f_46441_.m_188500_() * 0.35);
                }
                sl.m_8767_(ParticleTypes.f_123798_, fx, y, fz, last ? 5 : 2, 0.08, 0.1, 0.08, 0.08);
                sound(sl, x, y, z, SoundEvents.f_12514_, 0.45f, 0.75f);
                sound(sl, x, y, z, SoundEvents.f_12470_, 0.55f, 0.55f);
            }
            default -> {
            }
        }

        // The last beat of any takedown adds two closing sounds.
        if (last) {
            double y = t.m_20186_() + h * 0.5;
            sound(sl, x, y, z, SoundEvents.f_12314_, 0.35f, 0.5f);
            sound(sl, x, y, z, MovesSounds.P_FINISHER.get(), 0.4f, 0.6f);
        }
    }

    /** A blow to a Warden's heart; the killing one ends in a sonic burst. */
    private static void heartBlow(ServerPlayer sp, LivingEntity t, Run r, boolean last) {
        ServerLevel sl = sp.m_284548_();
        Vec3 c = heartOf(t, sp);
        // The burst ending happens only on the last beat of a kill window; a heart strike under a
        // critical never reaches it.
        boolean death = last && r.kind == KILL;

        sl.m_7605_(t, (byte) 61);
        sl.m_8767_(ParticleTypes.f_235898_, c.f_82479_, c.f_82480_, c.f_82481_,
            death ? 60 : 26, 0.25, 0.25, 0.25, death ? 0.2 : 0.1);
        sl.m_8767_(ParticleTypes.f_123746_, c.f_82479_, c.f_82480_, c.f_82481_,
            death ? 30 : 8, 0.2, 0.3, 0.2, 0.06);
        sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215762_, SoundSource.HOSTILE, 2.5f, death ? 0.45f : 0.7f);
        sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215763_, SoundSource.HOSTILE, 2f, death ? 0.5f : 0.7f);
        sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12514_, SoundSource.PLAYERS, 1f, 0.6f);
        lastHeart = t.m_19879_();
        hearts++;

        // A non-final critical blow fells and holds for 30 ticks; a kill blow fells for the rest
        // of the move plus 8.
        if (!death) {
            if (r.kind == CRIT) {
                Finishers.fell(t, 30, sp, true);
                hold(t, 30);
            } else {
                Finishers.fell(t, length(r.move) - (int) (sl.m_46467_() - r.start) + 8, sp, true);
            }
            return;
        }

        // A column of 8 particles rises from the heart, spaced 1.1 blocks apart.
        for (int k = 0; k < 8; k++) {
            sl.m_8767_(ParticleTypes.f_235902_, c.f_82479_, c.f_82480_ + 0.7 + k * 1.1, c.f_82481_, 1, 0, 0, 0, 0);
        }
        sl.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215771_, SoundSource.HOSTILE, 3f, 0.75f);
        // 28 particles form a ring of radius 1.7 around the mark's feet.
        for (int k = 0; k < 28; k++) {
            double a = k * Math.PI * 2 / 28;
            sl.m_8767_(ParticleTypes.f_235900_,
                t.m_20185_() + Math.cos(a) * 1.7, t.m_20186_() + 0.15, t.m_20189_() + Math.sin(a) * 1.7,
                1, 0, 0.02, 0, 0.01);
        }
        sl.m_8767_(ParticleTypes.f_123746_, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, 20, 0.15, 0.8, 0.15, 0.12);
        lastSonic = t.m_19879_();
        double dx = t.m_20185_() - sp.m_20185_(), dz = t.m_20189_() - sp.m_20189_();
        double l = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // The mark is pushed 0.3 away from the hunter and 0.12 up.
        t.m_20334_(dx / l * 0.3, 0.12, dz / l * 0.3);
    }

    /** Stamina and experience for a kill or takedown. */
    private static void reward(ServerPlayer sp, LivingEntity t) {
        MoveServer.S s = MoveServer.state(sp);
        // With Paraglider stamina, the stamina is given there and the percentage read back, so the
        // local state matches.
        if (ParagliderCompat.usesParagliderStamina(sp)) {
            ParagliderCompat.giveStamina(sp, STAMINA_BACK);
            s.stamina = ParagliderCompat.toRecraftedPercent(sp);
        } else {
            s.stamina = Math.min(Moves.STAMINA_MAX, s.stamina + STAMINA_BACK);
        }
        // The new stamina is sent to the hunter either way.
        MovesNetwork.toPlayer(sp, new MovePackets.Stamina(s.stamina));
        // The orb spawns at the mark's mid-height.
        ExperienceOrb.m_147082_(sp.m_284548_(),
            t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 2 + sp.m_217043_().m_188503_(3));
    }

    private static void fx(ServerPlayer sp, LivingEntity t, Run r, byte k, boolean last) {
        ServerLevel sl = sp.m_284548_();
        // Effects sit at 85% of the height for the leap and air moves, 60% otherwise.
        double x = t.m_20185_(), y = t.m_20186_() + t.m_20206_() * (r.move == M_LEAP || r.move == M_AIR ? 0.85 : 0.6), z = t.m_20189_();
        sl.m_8767_(ParticleTypes.f_123797_, x, y, z, last ? 18 : 8, 0.25, 0.25, 0.25, 0.4);
        // The sparks fly the way the swing traveled.
        double ax = x - sp.m_20185_(), az = z - sp.m_20189_();
        double al = Math.max(0.001, Math.sqrt(ax * ax + az * az));
        ax /= al;
        az /= al;
        int n = last ? 16 : 7;
        for (int q = 0; q < n; q++) {
            double sx = ax + (sl.f_46441_.m_188500_() - 0.5) * 0.7;
            // Kinds 11 and 1 throw sparks upward, kind 2 downward, and the rest roughly level.
            double sy = (k == 11 || k == 1 ? 0.6 : k == 2 ? -0.35 : 0.1) + (sl.f_46441_.m_188500_() - 0.5) * 0.6;
            double sz = az + (sl.f_46441_.m_188500_() - 0.5) * 0.7;
            sl.m_8767_(ParticleTypes.f_123797_, x + ax * 0.2, y, z + az * 0.2, 0, sx, sy, sz, 0.6 + sl.f_46441_.m_188500_() * 0.5);
        }
        sl.m_8767_(ParticleTypes.f_123798_, x, y, z, last ? 10 : 3, 0.2, 0.2, 0.2, 0.15);
        // Kinds 0, 1 and 9 add one extra particle at the strike point.
        if (k == 0 || k == 1 || k == 9) {
            sl.m_8767_(ParticleTypes.f_123766_, x + ax * 0.1, y, z + az * 0.1, 1, 0, 0, 0, 0);
        }
        if (last) {
            sound(sl, x, y, z, SoundEvents.f_12313_, 1f, 0.75f);
            sound(sl, x, y, z, SoundEvents.f_12314_, 0.9f, 0.6f);
        }
        // The hit sound depends on the strike kind: kick, kinds 3, 9 and 11, kind 5, or the rest.
        if (k == KICK) {
            sound(sl, x, y, z, MovesSounds.P_KICK_HIT.get(), 0.9f, 0.85f);
        } else if (k == 3 || k == 9 || k == 11) {
            sound(sl, x, y, z, SoundEvents.f_12316_, 0.9f, last ? 0.7f : 0.9f);
        } else if (k == 5) {
            sound(sl, x, y, z, SoundEvents.f_12514_, 0.8f, last ? 0.85f : 1.1f);
        } else {
            sound(sl, x, y, z, SoundEvents.f_12317_, 0.7f, last ? 0.7f : 0.95f);
        }
        if (!last) return;
        sl.m_8767_(ParticleTypes.f_123766_, x, y, z, 1, 0, 0, 0, 0);
        sound(sl, x, y, z, MovesSounds.P_FINISHER.get(), 1f, r.kind == CRIT ? 0.7f : 0.9f);

        if (r.kind == CRIT) {
            sl.m_8767_(ParticleTypes.f_123808_, x, y, z, 24, 0.4, 0.4, 0.4, 0.5);
            sound(sl, x, y, z, SoundEvents.f_11668_, 0.35f, 0.6f);
            sound(sl, x, y, z, SoundEvents.f_12313_, 1f, 0.6f);
        }

        // Ground-driving finishers kick up the block below.
        BlockState under = sl.m_8055_(BlockPos.m_274561_(x, t.m_20186_() - 0.2, z));
        // Block dust comes only on the last beat of the ground-driving moves, and only if the
        // block below is not air.
        if (!under.m_60795_() && (r.move == M_HEAVY || r.move == M_BACK_HEAVY || r.move == M_AIR || r.move == M_LEAP || low(r.move))) {
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under), x, t.m_20186_() + 0.1, z, 22, 0.5, 0.05, 0.5, 0.15);
        }
    }

    private static void sound(ServerLevel sl, double x, double y, double z, SoundEvent s, float vol, float pitch) {
        // Always uses the PLAYERS category, with the pitch scaled by 0.95 plus a tenth of a random
        // float.
        sl.m_6263_(null, x, y, z, s, SoundSource.PLAYERS, vol, pitch * (0.95f + sl.f_46441_.m_188501_() * 0.1f));
    }

    /** Is the player landing a chain swing right now? */
    public static boolean striking(Player p) {
        // Identity comparison; true only while strike's attack call runs.
        return striking != null && striking == p;
    }

    /** Is the player mid-chain? */
    public static boolean running(Player p) {
        return RUNS.containsKey(p.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent e) {
        // Ignores everything but the chain's own swing at its own target.
        if (striking == null || e.getEntity().m_19879_() != strikingTarget || e.getSource().m_7639_() != striking) return;
        LivingEntity t = e.getEntity();
        // A chain swing always hits for at least the full weapon damage.
        float full = (float) striking.m_21133_(Attributes.f_22281_)
            + EnchantmentHelper.m_44833_(striking.m_21205_(), t.m_6336_());
        // Style 5 also has a floor of 4 times the configured damage.
        if (Finishers.style(striking) == 5)
            full = Math.max(full, 4.0f * (float) (double) MovesConfig.DAMAGE.get());
        float amount = Math.max(e.getAmount(), full);
        if (strikingLast && strikingKind == CRIT) {
            // A final critical multiplies by 2.5, with 6% of max health as the minimum: 8 against
            // a 300-health mark gives max(20, 18) = 20.
            amount = Math.max(amount * CRIT_MULT, t.m_21233_() * CRIT_SHARE);
        }
        e.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent e) {
        if (striking == null || e.getEntity().m_19879_() != strikingTarget || e.getSource().m_7639_() != striking) return;
        LivingEntity t = e.getEntity();
        // A beat before the last never kills: at 5 health it deals at most 4, and at 1 health or
        // below it deals 0. Final critical beats pass through unchanged.
        if (!strikingLast) {
            // Beats before the last never kill.
            e.setAmount(Math.min(e.getAmount(), Math.max(0, t.m_21223_() - 1)));
        } else if (strikingKind == KILL || strikingKind == SILENT) {
            // The last beat of a kill always kills.
            e.setAmount(Math.max(e.getAmount(), t.m_21223_() + 1));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void knockback(LivingKnockBackEvent e) {
        // Matches only the target id, not the source, so any knockback on the mark during a swing
        // is affected.
        if (striking == null || e.getEntity().m_19879_() != strikingTarget) return;
        // Only the last beat of a kill window flings, turning strength 1 into 1.9; takedowns,
        // criticals and earlier beats cancel knockback.
        if (strikingLast && strikingKind != CRIT && strikingKind != SILENT) {
            e.setStrength(e.getStrength() * 1.6f + 0.3f); // the finisher fling
        } else {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the run on logout lets a returning player start a chain again.
        RUNS.remove(e.getEntity().m_20148_());
    }

    public static void reset(Player p) {
        RUNS.remove(p.m_20148_());
    }

    // --- testing ----------------

    /** Force-open a mob's window for testing. */
    public static void devOpen(LivingEntity t, byte kind) {
        // With no viewer, a Warden's heart effects face along its body.
        open(t, kind, null);
    }

    /** Overwrite a player's stamina server-side (test setup). */
    public static void devStamina(ServerPlayer sp, float v) {
        // Sets the local value only; nothing is sent to the client or Paraglider.
        MoveServer.state(sp).stamina = v;
    }
}
