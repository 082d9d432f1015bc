/*
 * Tracks per-player movement-technique progression: five attribute XP totals, ten quest counters,
 * and a twelve-bit mask of unlocked techniques. Pure math turns XP into levels, unlock progress,
 * mastery ranks and stat multipliers, and both server and client run it. On the server, state
 * lives in a compound inside the player's persistent data. award and grant change that compound,
 * maskOf recomputes and stores the unlock mask, and sync sends the whole state to the client.
 * There applyClientSync fills the static mirror fields that HUDs, menus and toasts read through
 * the snapshot and lastToast accessors.
 */
package net.evviria.recrafted.moves;

import javax.annotation.Nullable;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.client.PlayerClient;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Unlockable movement-tech progression.
 *
 * <p>Techniques unlock from the level of their governing attribute or from a quest counter.
 * Command mode unlocks techniques only through admin grants, while attributes continue
 * feeding passive scaling.</p>
 *
 * <p>XP/quest are server-authoritative; client mirror arrays exist for HUDs.</p>
 */
public final class MoveProgression {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private MoveProgression() {
    }

    /**
     * Key of the compound in the player's persistent data that holds xp_N, q_N, unlocked, granted,
     * mode_set, mode and last_sync.
     */
    public static final String TAG_ROOT = "recrafted_moves_prog";

    // --- Attributes ---------------------------------------------------------
    public static final int ATTR_ENDURANCE = 0;
    public static final int ATTR_BOXING = 1;
    public static final int ATTR_MARTIAL = 2;
    public static final int ATTR_DEFENSE = 3;
    public static final int ATTR_AGILITY = 4;
    /**
     * Attribute indices are positions in every XP array and suffixes of the persisted "xp_" keys;
     * ATTR_COUNT sizes those arrays and bounds every attribute check.
     */
    public static final int ATTR_COUNT = 5;

    /**
     * Ordered by attribute index, so ATTR_KEYS[ATTR_DEFENSE] is "defense".
     */
    public static final String[] ATTR_KEYS = {"endurance", "boxing", "martial", "defense", "agility"};

    /**
     * Must match the length of XP_THRESHOLDS, since maxXp reads XP_THRESHOLDS[MAX_LEVEL - 1]
     * (1000) and levelProgressPct reads one entry past the current level.
     */
    public static final int MAX_LEVEL = 10;
    /** Cumulative XP required to REACH level N (index = level-1). Level 1 = 0 XP. */
    public static final int[] XP_THRESHOLDS = {0, 25, 65, 125, 205, 310, 440, 600, 790, 1000};

    // --- Quests (counted events) -------------------------------------------
    public static final int Q_KICKS = 0;
    /**
     * Quest indices are positions in the quest arrays, suffixes of the persisted "q_" keys, and
     * the values stored in TECH_QUEST_IDX.
     */
    public static final int Q_DODGES = 1;
    public static final int Q_MANTLES = 2;
    public static final int Q_PUNCHES = 3;
    public static final int Q_ROLLS = 4;
    public static final int Q_BLOCKS = 5;
    public static final int Q_SWEEPS = 6;
    public static final int Q_WALL_KICKS = 7;
    public static final int Q_AIR_KICKS = 8;
    public static final int Q_STUNS = 9;
    /**
     * Sizes the quest arrays and bounds every quest index check.
     */
    public static final int QUEST_COUNT = 10;

    // --- Techniques ---------------------------------------------------------
    public static final int TECH_BASICS = 0;
    /**
     * Technique ids double as bit positions in unlock masks, so bit t is (1 << t) and all twelve
     * techniques together give 0x0FFF.
     */
    public static final int TECH_SWEEP = 1;
    public static final int TECH_ROLL = 2;
    public static final int TECH_AIR_WALL = 3;
    public static final int TECH_BOXING_COMBO = 4;
    public static final int TECH_SLIDE = 5;
    public static final int TECH_PARRY_RIPOSTE = 6;
    public static final int TECH_FLY_KICK = 7;
    public static final int TECH_ROUNDHOUSE = 8;
    public static final int TECH_WALL_PARKOUR = 9;
    public static final int TECH_STOMP = 10;
    public static final int TECH_FINISHER = 11;
    /**
     * Loops over masks run from 0 (or 1, skipping basics) up to TECH_COUNT, and the 0x0FFF
     * literals assume exactly twelve techniques.
     */
    public static final int TECH_COUNT = 12;

    /**
     * Indexed by technique id; requirement builds its translation key from these strings.
     */
    public static final String[] TECH_KEYS = {"basics", "sweep", "roll", "air_wall", "boxing_combo", "slide",
            "parry_riposte", "fly_kick", "roundhouse", "wall_parkour", "stomp", "finisher"};

    /** Attribute each technique mainly grows from. */
    public static final int[] TECH_ATTR = {ATTR_ENDURANCE, ATTR_MARTIAL, ATTR_AGILITY, ATTR_MARTIAL, ATTR_BOXING,
            ATTR_AGILITY, ATTR_DEFENSE, ATTR_MARTIAL, ATTR_MARTIAL, ATTR_AGILITY, ATTR_MARTIAL, ATTR_MARTIAL};

    /** Attribute level that alone unlocks each technique. */
    public static final int[] TECH_REQ_LEVEL = {1, 2, 2, 3, 3, 3, 3, 4, 5, 4, 6, 7};

    /** Quest index and count that alternatively unlock each technique. */
    public static final int[] TECH_QUEST_IDX = {-1, Q_KICKS, Q_DODGES, Q_MANTLES, Q_PUNCHES, Q_ROLLS, Q_BLOCKS,
            Q_KICKS, Q_SWEEPS, Q_WALL_KICKS, Q_AIR_KICKS, Q_STUNS};

    /**
     * Parallel to TECH_QUEST_IDX. Sweep (id 1) opens at martial level 2 or after 5 kicks, and fly
     * kick shares the kick counter with a goal of 10. The goal of 1 for basics is never read,
     * because basics has quest index -1 and returns early everywhere.
     */
    public static final int[] TECH_QUEST_GOAL = {1, 5, 6, 5, 12, 4, 5, 10, 3, 5, 4, 6};

    /** Representative move ordinal per technique for previews. */
    public static final int[] TECH_PREVIEW_MOVE = {0, 2, 8, 16, 21, 17, 9, 1, 15, 11, 3, 5};

    // ========================================================================
    // CLIENT MIRROR (synced from server). Defaults = everything unlocked until
    // the first sync arrives.
    // ========================================================================
    private static boolean clientProgressionMode = false;
    /**
     * Mirrors the server's command-mode flag; while true, techniques open only through grants.
     */
    private static boolean clientCommandMode = false;
    /**
     * Until the first packet sets this, isProgressionMode and isClientProgressionMode fall back to
     * the local MovesConfig value.
     */
    private static boolean clientModeReceived = false;
    /**
     * The first packet is not compared against the zeroed defaults, so it raises no quest toast
     * and starts an unlock toast at a fixed 65.
     */
    private static boolean clientInitialSyncDone = false;
    private static final int[] CLIENT_XP = new int[ATTR_COUNT];
    private static final int[] CLIENT_QUESTS = new int[QUEST_COUNT];
    /**
     * All twelve bits set, so nothing is gated before the first sync.
     */
    private static int clientUnlockedMask = 0x0FFF;
    /**
     * Level-up example: agility (4) reaching level 4 gives 4*20+4 = 84. Level codes stay below 100
     * because the level never exceeds 10, so they never collide with unlock codes such as 107 for
     * fly kick.
     */
    private static int lastToastEvent = -1; // <0 none, attr*20+level for level-ups, >=100 unlock tech
    private static int lastToastTick = -1000;
    /**
     * Percentage the unlock or level-up toast animates from; set in applyClientSync.
     */
    private static int lastToastFromPct = 0;
    private static int lastQuestToastTech = -1;
    private static int lastQuestToastTick = -1000;
    /**
     * Snapshot of one quest-row toast: the technique's progress before and after, and the capped
     * count against its goal.
     */
    private static int lastQuestFromPct = 0, lastQuestToPct = 0, lastQuestCur = 0, lastQuestGoal = 1;
    /**
     * Accumulates every technique bit gained across syncs until clearRecentlyUnlockedMask or an
     * optimistic reset clears it.
     */
    private static int recentlyUnlockedMask = 0;
    private static int lastEnduranceLvUpTick = -1000;

    // ========================================================================
    // Level/Unlock math (shared client+server)
    // ========================================================================

    /** Maximum XP cap (level 10). */
    public static int maxXp() {
        // XP needed for level 10, i.e. 1000; award caps every attribute here.
        return XP_THRESHOLDS[MAX_LEVEL - 1];
    }

    /** Level for an XP amount (1..max). */
    public static int levelFromXp(int xp) {
        // Negative XP counts as 0. The loop walks down from level 10 and returns the first level
        // whose threshold is met: 130 XP fails 1000 down to 205, then meets 125 and gives level 4.
        int x = Math.max(0, xp);
        for (int lv = MAX_LEVEL; lv >= 1; lv--) {
            if (x >= XP_THRESHOLDS[lv - 1]) {
                return lv;
            }
        }
        // Only reached if XP_THRESHOLDS[0] were above zero, since 0 XP always meets the level-1
        // threshold.
        return 1;
    }

    /** 0..100 progress from the current level to the next one. */
    public static int levelProgressPct(int xp) {
        // Example: 100 XP is level 3 (65..125), so span = 60 and (100-65)*100/60 = 58.3, which
        // rounds to 58. Level 10 has no next threshold and reports 100.
        int lv = levelFromXp(xp);
        if (lv >= MAX_LEVEL) {
            return 100;
        }
        int start = XP_THRESHOLDS[lv - 1];
        int next = XP_THRESHOLDS[lv];
        // Guards against division by zero if two thresholds were ever equal.
        int span = Math.max(1, next - start);
        return Mth.m_14045_(Math.round((xp - start) * 100f / span), 0, 100);
    }

    /** 0..100 of an attribute's max mastery. */
    public static int attributeMasteryPct(int xp) {
        // XP as a share of the 1000 cap, so 500 XP gives 50; negative XP gives 0 and anything past
        // the cap is held at 100.
        return Mth.m_14045_(Math.round(Math.max(0, xp) * 100f / maxXp()), 0, 100);
    }

    /**
     * Pure unlock evaluation for a tech given full XP/quest arrays (no persistence/side effects).
     * Unlocks when the governing attribute hits the tech's level OR its quest goal is met OR
     * agility reaches level 3 (AIR_WALL) or level 5 (FINISHER).
     */
    public static boolean evaluateTechUnlocked(int techId, int[] xp, int[] quests) {
        // Basics and any id outside 1..11 count as unlocked, so callers may pass a technique from
        // techForMove without bounds checks.
        if (techId <= 0 || techId >= TECH_COUNT) {
            return true; // BASICS / none always on
        }
        int attr = TECH_ATTR[techId];
        int reqLv = TECH_REQ_LEVEL[techId];
        // Main route: the governing attribute from TECH_ATTR reaches TECH_REQ_LEVEL; for example
        // roundhouse needs martial level 5.
        if (levelFromXp(xp[attr]) >= reqLv) {
            return true;
        }
        // Air wall is governed by martial at level 3, and agility level 3 opens it as a second
        // route; finisher likewise accepts martial 7 or agility 5.
        if (techId == TECH_AIR_WALL && levelFromXp(xp[ATTR_AGILITY]) >= 3) {
            return true;
        }
        if (techId == TECH_FINISHER && levelFromXp(xp[ATTR_AGILITY]) >= 5) {
            return true;
        }
        int qIdx = TECH_QUEST_IDX[techId];
        int qGoal = TECH_QUEST_GOAL[techId];
        // Quest route: basics has index -1, and an index past the supplied array also fails. For
        // example, roll unlocks once quests[Q_DODGES] reaches 6.
        return qIdx >= 0 && qIdx < quests.length && quests[qIdx] >= qGoal;
    }

    /** Full unlock mask for given arrays; BASICS (bit 0) is always on. previousMask can keep older grants. */
    public static int computeUnlockedMask(int[] xp, int[] quests, int previousMask) {
        // OR-ing in previousMask makes earlier unlocks sticky even when XP or quest counts later
        // drop, and bit 0 (basics) is forced on.
        int mask = previousMask | 1;
        // Starts at 1 because bit 0 is already set.
        for (int t = 1; t < TECH_COUNT; t++) {
            if (evaluateTechUnlocked(t, xp, quests)) {
                mask |= 1 << t;
            }
        }
        return mask;
    }

    /**
     * Overall completion 0..100 shown in the Moves menu: unlocked techniques (60%) plus
     * average attribute mastery (40%).
     */
    public static int overallCompletionPct(int[] xp, int unlockedMask) {
        // Counts set bits among the twelve technique positions; bits above 11 are ignored.
        int unlocked = 0;
        for (int t = 0; t < TECH_COUNT; t++) {
            if ((unlockedMask & (1 << t)) != 0) {
                unlocked++;
            }
        }
        float techFrac = unlocked / (float) TECH_COUNT;
        int xpSum = 0;
        for (int a = 0; a < ATTR_COUNT; a++) {
            // Each attribute is held to 0..maxXp before summing, so one attribute past the cap
            // cannot make up for another.
            xpSum += Math.min(maxXp(), Math.max(0, xp[a]));
        }
        float xpFrac = xpSum / (float) (ATTR_COUNT * maxXp());
        // Example: 6 of 12 techniques (0.5) and 2500 of 5000 total XP (0.5) give 0.5*0.6 + 0.5*0.4
        // = 0.5, shown as 50.
        return Mth.m_14045_(Math.round((techFrac * 0.6f + xpFrac * 0.4f) * 100f), 0, 100);
    }

    /**
     * Unlock progress 0..100 for a single technique. The BASICS category is always full.
     * Locked techniques are capped at 99; only an actual unlock reports 100.
     */
    public static int techUnlockProgressPct(int techId, int[] xp, int[] quests, int unlockedMask) {
        // Reads the client command-mode mirror on either side; a locked technique in command mode
        // shows 0 because only a grant can open it.
        if (techId >= 0 && techId < TECH_COUNT && clientCommandMode && (unlockedMask & (1 << techId)) == 0) {
            return 0; // command mode has no attribute climb; 0 until granted
        }
        // Basics and unknown ids always show as full.
        if (techId <= 0 || techId >= TECH_COUNT) {
            return 100;
        }
        if ((unlockedMask & (1 << techId)) != 0) {
            return 100; // already unlocked
        }
        int attr = TECH_ATTR[techId];
        int reqLv = TECH_REQ_LEVEL[techId];
        // XP for the required level; roundhouse (level 5) needs XP_THRESHOLDS[4] = 205, so 100
        // martial XP shows round(48.8) = 49. Values are held at 99 so that only a real unlock
        // shows 100.
        int reqXp = XP_THRESHOLDS[Math.min(MAX_LEVEL - 1, Math.max(0, reqLv - 1))];
        // reqXp is 0 only for a level-1 requirement, which only basics has, and basics has already
        // returned.
        int xpPct = reqXp <= 0 ? 100 : Mth.m_14045_(Math.round(xp[attr] * 100f / reqXp), 0, 99);
        if (techId == TECH_AIR_WALL) {
            // Alternative agility route for air wall: level 3 means 65 XP. The larger of the two
            // XP percentages is kept.
            int agiXp = XP_THRESHOLDS[3 - 1];
            xpPct = Math.max(xpPct, Mth.m_14045_(Math.round(xp[ATTR_AGILITY] * 100f / agiXp), 0, 99));
        } else if (techId == TECH_FINISHER) {
            // Finisher's agility route: level 5 means 205 XP.
            int agiXp = XP_THRESHOLDS[5 - 1];
            xpPct = Math.max(xpPct, Mth.m_14045_(Math.round(xp[ATTR_AGILITY] * 100f / agiXp), 0, 99));
        }
        int qIdx = TECH_QUEST_IDX[techId];
        // A goal of at least 1 keeps the division below defined.
        int qGoal = Math.max(1, TECH_QUEST_GOAL[techId]);
        int qPct = qIdx >= 0 && qIdx < quests.length
                ? Mth.m_14045_(Math.round(quests[qIdx] * 100f / qGoal), 0, 99)
                : 0;
        // Reports the route closest to completion; for example 40% by XP and 60% by quest shows
        // 60.
        return Math.max(xpPct, qPct);
    }

    /** Technique rarity tier 1..4 derived from the technique id. */
    public static int techTier(int techId) {
        // Tiers follow the id order, so reordering the TECH_ constants changes tiers. Negative ids
        // fall into tier 1 and ids above 11 into tier 4.
        if (techId <= TECH_ROLL) {
            return 1; // Basics, Sweep, Roll
        }
        if (techId <= TECH_PARRY_RIPOSTE) {
            return 2; // Air wall, Boxing combo, Slide, Parry riposte
        }
        if (techId <= TECH_WALL_PARKOUR) {
            return 3; // Fly kick, Roundhouse, Wall parkour
        }
        return 4; // Stomp, Finisher
    }

    /**
     * Per-technique mastery rank 0..5 (0 = locked). Rank grows from the governing
     * attribute level: unlock=1, lv3=2, lv6=3, lv8=4, lv10=5.
     */
    public static int techMasteryRank(int techId, int[] xp, boolean unlocked) {
        // A locked or unknown technique has rank 0.
        if (!unlocked || techId < 0 || techId >= TECH_COUNT) {
            return 0;
        }
        int lv = levelFromXp(xp[TECH_ATTR[techId]]);
        // Rank comes from the governing attribute's level alone; martial level 7 gives rank 3 for
        // every martial technique that is unlocked.
        return lv >= 10 ? 5 : lv >= 8 ? 4 : lv >= 6 ? 3 : lv >= 3 ? 2 : 1;
    }

    /** Roman numeral (I-V) for a mastery rank; any other rank shows "I". */
    public static String romanRank(int rank) {
        // Rank 0 and out-of-range ranks also show "I".
        return switch (rank) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "I";
        };
    }

    /** The attribute level that reaches the next rank (1->3, 2->6, 3->8, otherwise 10). */
    public static int nextRankReqLevel(int rank) {
        // Mirrors the thresholds in techMasteryRank. Ranks 4 and 5 both report 10, so at rank 5
        // the next requirement equals the current level.
        return switch (rank) {
            case 1 -> 3;
            case 2 -> 6;
            case 3 -> 8;
            default -> 10;
        };
    }

    /**
     * Maps a move-type byte (plus wall-kick direction) to the technique that gates it,
     * or 0 (basics) if it is not gated.
     */
    public static int techForMove(byte moveType, byte wallkickDir) {
        // Move 20 is gated only when wallkickDir is 2 or more. Unlisted moves map to basics, which
        // isTechUnlocked allows outside command mode. Wall parkour has no move type here and is
        // gated through isParkourUnlocked instead.
        return switch (moveType) {
            case 2 -> TECH_SWEEP;
            case 13 -> TECH_ROLL;
            case 11, 16 -> TECH_AIR_WALL;
            case 21 -> TECH_BOXING_COMBO;
            case 17 -> TECH_SLIDE;
            case 9, 10 -> TECH_PARRY_RIPOSTE;
            case 1 -> TECH_FLY_KICK;
            case 15 -> TECH_ROUNDHOUSE;
            case 20 -> wallkickDir >= 2 ? TECH_BOXING_COMBO : TECH_BASICS;
            case 3, 4 -> TECH_STOMP;
            case 5, 19 -> TECH_FINISHER;
            default -> 0;
        };
    }

    /**
     * Substitute move to play when the requested type is gated, or -1 to cancel outright.
     * Airborne requests are always cancelled; grounded ones fall back to move 0 or 7 where
     * one exists.
     */
    public static byte fallbackMove(byte moveType, byte wallkickDir, boolean onGround) {
        // An airborne request always returns -1, whatever the move type.
        if (!onGround) {
            return -1; // never substitute an airborne move with a grounded one
        }
        return switch (moveType) {
            case 1, 2, 15 -> 0;
            // Move 5 falls back to move 0 only when wallkickDir is 0; other directions cancel.
            case 5 -> wallkickDir == 0 ? (byte) 0 : (byte) -1;
            case 8, 17 -> 7;
            default -> -1;
        };
    }

    // ========================================================================
    // Stat -> multiplier math. All derived from attribute LEVEL (0% at lv1).
    // ========================================================================

    /** Stamina-cost multiplier from endurance (+agility bonus for evasion/parkour moves). */
    public static float staminaCostMultiplier(int enduranceXp, int agilityXp, boolean evasionOrParkour) {
        // Each endurance level above 1 takes 3.5% off the cost, so level 10 gives 1 - 9*0.035 =
        // 0.685.
        int eLv = levelFromXp(enduranceXp);
        float endM = 1f - (eLv - 1) * 0.035f; // level 10 => ~0.685 (max -31.5%)
        if (!evasionOrParkour) {
            return endM;
        }
        int aLv = levelFromXp(agilityXp);
        float aM = 1f - (aLv - 1) * 0.035f;
        // Evasion and parkour moves average the endurance and agility factors but never cost more
        // than endurance alone. Endurance 10 (0.685) with agility 1 (1.0) averages 0.8425, and the
        // min keeps 0.685; agility helps only when its level is above endurance.
        return Math.min(endM, (endM + aM) * 0.5f);
    }

    /** Stamina-regen multiplier from endurance (+45% at max). */
    public static float staminaRegenMultiplier(int enduranceXp) {
        int eLv = levelFromXp(enduranceXp);
        // +5% per endurance level, so level 4 regenerates at 1.15x.
        return 1f + (eLv - 1) * 0.05f; // level 10 => 1.45x
    }

    /** Unarmed/boxing damage multiplier (+45% at max). */
    public static float unarmedDamageMultiplier(int boxingXp) {
        int lv = levelFromXp(boxingXp);
        // +5% per boxing level.
        return 1f + (lv - 1) * 0.05f; // level 10 => 1.45x
    }

    /** Martial-arts kick damage multiplier (about +40% at max). */
    public static float kickDamageMultiplier(int martialXp) {
        int lv = levelFromXp(martialXp);
        // +4.5% per martial level, so level 10 gives 1.405x.
        return 1f + (lv - 1) * 0.045f; // level 10 => ~1.40x
    }

    /** Defense: increased damage your parries/blocks return (+36% at max). */
    public static float defenseDamageMultiplier(int defenseXp) {
        int lv = levelFromXp(defenseXp);
        // +4% per defense level; used for defensive moves and throws.
        return 1f + (lv - 1) * 0.04f; // level 10 => 1.36x
    }

    /** Defense: extra tolerance added to the block/parry window (multiplier 1..~1.32). */
    public static float parryWindowMultiplier(int defenseXp) {
        int lv = levelFromXp(defenseXp);
        // +3.5% per defense level, so level 10 gives 1.315x.
        return 1f + (lv - 1) * 0.035f;
    }

    // ========================================================================
    // Persistence (server truth)
    // ========================================================================

    private static CompoundTag data(Player player) {
        // Creates the progression compound on first access, seeded with only the basics bit
        // unlocked, so callers always get a usable tag. Even a read-only query therefore writes
        // into the player's persistent data the first time.
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(TAG_ROOT, 10)) {
            CompoundTag sub = new CompoundTag();
            sub.m_128405_("unlocked", 1);
            root.m_128365_(TAG_ROOT, sub);
        }
        return root.m_128469_(TAG_ROOT);
    }

    /** True when command-based admin unlocking is required/active for this player context. */
    public static boolean commandMode(@Nullable Player player) {
        // On a client-side level the synced flag is used; otherwise, including a null player, the
        // value comes from the config.
        if (player != null && player.m_9236_().f_46443_) {
            return clientCommandMode;
        }
        return MovesConfig.unlockByCommands();
    }

    /** Server-authoritative command mode, synchronized to every client. */
    public static boolean isClientCommandMode() {
        // Returns the client mirror regardless of which side calls it.
        return clientCommandMode;
    }

    /** True when the progression tech tree is active for this player context. */
    public static boolean isProgressionMode(Player player) {
        // Client-side: command mode always counts as progression. Before the first sync the local
        // config decides, and afterwards the synced flag does.
        if (player != null && player.m_9236_().f_46443_) {
            return clientCommandMode || (clientModeReceived ? clientProgressionMode : MovesConfig.progressionMode());
        }
        // Server-side order: command mode forces progression on, then a per-player choice saved by
        // setProgressionMode overrides the config default.
        if (commandMode(player)) {
            return true;
        }
        if (player != null) {
            CompoundTag t = data(player);
            if (t.m_128441_("mode_set")) {
                return t.m_128471_("mode");
            }
        }
        return MovesConfig.progressionMode();
    }

    /**
     * Client-side progression mode: command mode always counts as progression; otherwise the
     * synced value, or the local config until the first sync arrives.
     */
    public static boolean isClientProgressionMode() {
        // Same rule as the client branch of isProgressionMode, without needing a player.
        return clientCommandMode || (clientModeReceived ? clientProgressionMode : MovesConfig.progressionMode());
    }

    /** Toggle progression mode for a player (persists). */
    public static void setProgressionMode(ServerPlayer player, boolean progression) {
        // In command mode the toggle is refused, but a sync still goes out so an optimistic
        // client-side flip is put back to the server's state.
        if (commandMode(player)) {
            sync(player, -1);
            return;
        }
        CompoundTag t = data(player);
        t.m_128379_("mode_set", true);
        t.m_128379_("mode", progression);
        // Privileged players also update the server-config default and save it.
        try {
            // Only when the server and privilege checks pass does the toggle also become the
            // config default. Any exception from that is swallowed, so the per-player flag already
            // written above and the sync below still take effect.
            if (player.f_8924_ != null && (player.f_8924_.m_129792_() || player.m_20310_(2))) {
                MovesConfig.PROGRESSION_MODE.set(progression);
                MovesConfig.SPEC.save();
            }
        } catch (Exception ignored) {
        }
        sync(player, -1);
    }

    /** Reset attributes/quests only (keeps granted techniques). */
    public static void resetProgression(ServerPlayer player) {
        // Null players are ignored.
        if (player == null) {
            return;
        }
        CompoundTag t = data(player);
        // XP and quest counters go to zero and the stored unlock mask drops to basics only.
        // granted is kept, and maskOf ORs it back in on the next recompute, which the sync below
        // triggers.
        for (int a = 0; a < ATTR_COUNT; a++) {
            t.m_128405_("xp_" + a, 0);
        }
        for (int q = 0; q < QUEST_COUNT; q++) {
            t.m_128405_("q_" + q, 0);
        }
        t.m_128405_("unlocked", 1);
        sync(player, -1);
    }

    /** Reset ALL (including admin-granted techs). */
    public static void resetAll(ServerPlayer player) {
        // granted is cleared before resetProgression so that the sync it sends already shows the
        // grants removed.
        data(player).m_128405_("granted", 0);
        resetProgression(player);
    }

    // ---- Admin-granted techniques ------------------------------------------
    // Grants/revokes form an additional unlock source in the tech id space:
    // persisted, OR-ed into the unlocked mask, announced via sync toast.

    public static int granted(Player player) {
        // Raw stored grant bits with no range masking; a null player has none.
        return player == null ? 0 : data(player).m_128451_("granted");
    }

    /** Grant (unlock=true) or revoke techniques by bitmask. Revoke prunes the cached unlock mirror. */
    public static int grant(ServerPlayer sp, int techMask, boolean unlock) {
        // before and after both come from getUnlockedMask, which runs maskOf and rewrites the
        // stored unlock mask. Outside progression mode both are 0x0FFF, so nothing changes and no
        // sound plays.
        CompoundTag t = data(sp);
        int before = getUnlockedMask(sp);
        int g = t.m_128451_("granted");
        t.m_128405_("granted", unlock ? (g | techMask) : (g & ~techMask));
        if (!unlock) {
            // Revoking also clears the bits from the stored unlock mask; otherwise maskOf would OR
            // the old bit straight back in. A technique still earned through XP or quests is
            // recomputed as unlocked anyway.
            t.m_128405_("unlocked", t.m_128451_("unlocked") & ~techMask);
        }
        int after = getUnlockedMask(sp);
        int changed = before ^ after; // techs newly unlocked OR newly locked
        int fresh = after & ~before;
        int event = -1;
        // The toast event names only the lowest newly unlocked id, even when one grant opens
        // several techniques.
        for (int tid = 0; tid < TECH_COUNT; tid++) {
            if ((fresh & (1 << tid)) != 0) {
                event = 100 + tid;
                break;
            }
        }
        if (event != -1) {
            // Played at the player's position, one block up, only when something was newly
            // unlocked.
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.55F, 1.25F); // XP-orb pop
        }
        sync(sp, event);
        // Returns bits that flipped in either direction, so the caller can tell whether anything
        // changed.
        return changed;
    }

    /** Masking rule shared by getUnlockedMask/award: basics always, and
     *  previously-unlocked techs can't revert on quest regression. */
    private static int maskOf(CompoundTag t, int[] xp, int[] q) {
        // Shared by award, sync and getUnlockedMask. In command mode only grants count, limited to
        // the twelve technique bits, and the stored unlock mask is neither read nor updated.
        int granted = t.m_128451_("granted");
        if (MovesConfig.unlockByCommands()) {
            // Command mode is deliberately level-neutral: XP may keep accruing for passive stats,
            // but technique gates open only from direct per-tech grants.
            return granted & 0x0FFF;
        }
        // Otherwise the earned mask is merged with stored unlocks and grants and written back,
        // which is what keeps an unlock after XP or quest counts fall.
        int mask = computeUnlockedMask(xp, q, t.m_128451_("unlocked") | granted);
        t.m_128405_("unlocked", mask);
        return mask;
    }

    /** Human-readable unlock requirement line for the catalogue/menus. */
    public static Component requirement(int techId, int qCur, int qGoal, int reqLv) {
        // In command mode every technique shows the same by-command line; otherwise the text is
        // keyed on TECH_KEYS[techId], so techId must be 0..11. The arguments are current count,
        // goal and required level, in that order.
        if (clientCommandMode) {
            return Component.m_237115_("prog.recrafted_moves.tech.by_command");
        }
        return Component.m_237110_("prog.recrafted_moves.tech." + TECH_KEYS[techId] + ".req",
                qCur, qGoal, reqLv);
    }

    // ========================================================================
    // Public accessors for gameplay code.
    // ========================================================================

    public static int getXp(Player player, int attr) {
        // Unknown attributes read as 0.
        if (attr < 0 || attr >= ATTR_COUNT) {
            return 0;
        }
        // A server-side player reads the persisted value with negatives clamped to 0; a
        // client-side or null player reads the synced mirror.
        if (player != null && !player.m_9236_().f_46443_) {
            return Math.max(0, data(player).m_128451_("xp_" + attr));
        }
        return CLIENT_XP[attr];
    }

    public static int getLevel(Player player, int attr) {
        // Built on getXp, so it follows the same server/client split.
        return levelFromXp(getXp(player, attr));
    }

    public static int getQuest(Player player, int qIdx) {
        if (qIdx < 0 || qIdx >= QUEST_COUNT) {
            return 0;
        }
        // Same split as getXp: persisted counter on the server, mirror otherwise.
        if (player != null && !player.m_9236_().f_46443_) {
            return Math.max(0, data(player).m_128451_("q_" + qIdx));
        }
        return CLIENT_QUESTS[qIdx];
    }

    public static int getUnlockedMask(Player player) {
        // Outside progression mode every technique is available. On the server the mask is
        // recomputed from the stored tag on every call, and maskOf writes it back as a side
        // effect.
        if (!isProgressionMode(player)) {
            return 0x0FFF; // classic: everything available
        }
        if (player != null && !player.m_9236_().f_46443_) {
            CompoundTag t = data(player);
            int[] xp = new int[ATTR_COUNT];
            int[] q = new int[QUEST_COUNT];
            for (int a = 0; a < ATTR_COUNT; a++) {
                xp[a] = t.m_128451_("xp_" + a);
            }
            for (int i = 0; i < QUEST_COUNT; i++) {
                q[i] = t.m_128451_("q_" + i);
            }
            return maskOf(t, xp, q);
        }
        // The client adds the basics bit, except in command mode where even basics needs a grant.
        return clientUnlockedMask | (clientCommandMode ? 0 : 1); // client mirror; basics on outside command mode
    }

    public static boolean isTechUnlocked(Player player, int techId) {
        // Checks run in order: unknown ids and classic mode pass, then creative or spectator
        // players, then basics unless in command mode, and finally the mask bit.
        if (techId < 0 || techId >= TECH_COUNT || !isProgressionMode(player)) {
            return true; // unknown tech or progression disabled
        }
        if (player != null && (player.m_7500_() || player.m_5833_())) {
            return true; // creative/spectator always complete
        }
        if (techId == TECH_BASICS && !commandMode(player)) {
            return true; // basics always available outside command mode
        }
        return (getUnlockedMask(player) & (1 << techId)) != 0;
    }

    public static boolean isMoveUnlocked(Player player, byte moveType, byte wallkickDir) {
        // Move types with no gate map to basics and pass the basics check.
        return isTechUnlocked(player, techForMove(moveType, wallkickDir));
    }

    /**
     * Parkour states 1, 2 and 5 are gated by the wall-parkour technique; every other state
     * is always allowed.
     */
    public static boolean isParkourUnlocked(Player player, byte parkourState) {
        // Only parkour states 1, 2 and 5 are checked.
        if (parkourState != 1 && parkourState != 2 && parkourState != 5) {
            return true;
        }
        return isTechUnlocked(player, TECH_WALL_PARKOUR);
    }

    /** Endurance/agility stamina-cost scale; evasion and parkour moves also get the agility bonus. */
    public static float staminaCostScale(Player player, byte moveType) {
        if (!isProgressionMode(player)) {
            return 1f;
        }
        // Move types listed here get the blended endurance/agility discount; every other move uses
        // endurance alone.
        boolean agile = moveType == 7
                || moveType == 8
                || moveType == 17
                || moveType == 11
                || moveType == 12
                || moveType == 18
                || moveType == 13;
        // Reads XP through getXp, so the client scales from its mirror and the server from the
        // persisted tag.
        return staminaCostMultiplier(getXp(player, ATTR_ENDURANCE), getXp(player, ATTR_AGILITY), agile);
    }

    /** Endurance recovery scale for stamina regeneration. */
    public static float staminaRegenScale(Player player) {
        if (!isProgressionMode(player)) {
            return 1f;
        }
        return staminaRegenMultiplier(getXp(player, ATTR_ENDURANCE));
    }

    /** Attribute-driven damage scale for the non-weapon move sources in each combat family. */
    public static float moveDamageScale(Player player, byte moveType) {
        if (!isProgressionMode(player)) {
            return 1f;
        }
        // Move types 4 and 5 are scaled with kicks by martial level, whatever Moves.isKick reports
        // for them.
        if (Moves.isKick(moveType) || moveType == 4
                || moveType == 5) {
            return kickDamageMultiplier(getXp(player, ATTR_MARTIAL));
        }
        // Move type 6 is scaled with punches by boxing level.
        if (Moves.isPunch(moveType) || moveType == 6) {
            return unarmedDamageMultiplier(getXp(player, ATTR_BOXING));
        }
        // Types 10 and 14 use defense; any type not matched above is unscaled.
        if (moveType == 10 || moveType == 14) {
            return defenseDamageMultiplier(getXp(player, ATTR_DEFENSE));
        }
        return 1f;
    }

    /**
     * Same boxing multiplier that moveDamageScale gives punches, applied to unarmed attacks.
     */
    public static float unarmedAttackScale(Player player) {
        if (!isProgressionMode(player)) {
            return 1f;
        }
        return unarmedDamageMultiplier(getXp(player, ATTR_BOXING));
    }

    /**
     * 1.0 in classic mode; otherwise 1..1.315 from the defense level.
     */
    public static float parryWindowScale(Player player) {
        if (!isProgressionMode(player)) {
            return 1f;
        }
        return parryWindowMultiplier(getXp(player, ATTR_DEFENSE));
    }

    /**
     * Throws reuse the defense damage multiplier.
     */
    public static float throwDamageScale(Player player) {
        if (!isProgressionMode(player)) {
            return 1f;
        }
        return defenseDamageMultiplier(getXp(player, ATTR_DEFENSE));
    }

    /**
     * Award XP to ONE attribute and optionally a quest. XP is capped at {@link #maxXp()} and
     * quest counters at 9999. Spectators earn nothing.
     */
    public static void award(ServerPlayer player, int attr, int xp, int questIdx, int questDelta) {
        // Null players and spectators earn nothing.
        if (player == null || player.m_5833_()) {
            return;
        }
        CompoundTag t = data(player);
        int[] xpA = new int[ATTR_COUNT];
        int[] qA = new int[QUEST_COUNT];
        for (int a = 0; a < ATTR_COUNT; a++) {
            xpA[a] = Math.max(0, t.m_128451_("xp_" + a));
        }
        for (int q = 0; q < QUEST_COUNT; q++) {
            qA[q] = Math.max(0, t.m_128451_("q_" + q));
        }
        // The mask is taken before any change so the gain can be found by difference. Computing it
        // also stores it, so earlier unlocks are fixed before XP moves.
        int oldMask = maskOf(t, xpA, qA);
        int oldLv = attr >= 0 && attr < ATTR_COUNT ? levelFromXp(xpA[attr]) : 1;

        boolean changed = false;
        // Only positive XP to a valid attribute below the cap counts; at the cap nothing is
        // written and nothing changes.
        if (attr >= 0 && attr < ATTR_COUNT && xp > 0 && xpA[attr] < maxXp()) {
            xpA[attr] = Math.min(maxXp(), xpA[attr] + xp);
            t.m_128405_("xp_" + attr, xpA[attr]);
            changed = true;
        }
        // Quest counts increase only by a positive delta and stop at 9999.
        if (questIdx >= 0 && questIdx < QUEST_COUNT && questDelta > 0 && qA[questIdx] < 9999) {
            qA[questIdx] = Math.min(9999, qA[questIdx] + questDelta);
            t.m_128405_("q_" + questIdx, qA[questIdx]);
            changed = true;
        }
        // A call that changed nothing returns without syncing.
        if (!changed) {
            return;
        }

        // Event code for the client burst/toast: first newly-unlocked tech, else level-up.
        int newMask = maskOf(t, xpA, qA);
        // Without a valid attribute the old level is reused, so only unlocks can produce an event.
        int newLv = attr >= 0 && attr < ATTR_COUNT ? levelFromXp(xpA[attr]) : oldLv;
        int event = -1;
        // An unlock takes priority over a level-up. Example: agility at 60 XP plus 10 reaches 70,
        // passes the 65 threshold to level 3, and with no new unlock the event is 4*20+3 = 83.
        int gained = newMask & ~oldMask;
        if (gained != 0) {
            for (int tid = 1; tid < TECH_COUNT; tid++) {
                if ((gained & (1 << tid)) != 0) {
                    event = 100 + tid;
                    break;
                }
            }
        } else if (newLv > oldLv && attr >= 0) {
            event = attr * 20 + newLv;
        }
        // Unlocks and level-ups in progression mode play the XP-orb sound and sync at once. In
        // classic mode an event still syncs through the branch below, without sound.
        if (event != -1 && isProgressionMode(player)) {
            // XP-orb pop and immediate sync for an unlock or level-up.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12275_, net.minecraft.sounds.SoundSource.PLAYERS, 0.55F, 1.25F);
            sync(player, event);
        } else if (event != -1 || player.f_19797_ - t.m_128451_("last_sync") >= 15
                || player.f_19797_ < t.m_128451_("last_sync") || questDelta > 0) {
            // XP-only changes are throttled to one sync per 15 ticks; quest gains, events
            // and a reset tick counter sync immediately.
            t.m_128405_("last_sync", player.f_19797_);
            sync(player, -1);
        }
    }

    /** Copy the persistent progression root from the old player to its clone. */
    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        // Nothing is copied unless the old player has a progression compound; if it does, it
        // replaces any progression compound already on the new player.
        if (oldPlayer == null || newPlayer == null || !oldPlayer.getPersistentData().m_128425_(TAG_ROOT, 10)) {
            return;
        }
        newPlayer.getPersistentData().m_128365_(TAG_ROOT,
                oldPlayer.getPersistentData().m_128469_(TAG_ROOT).m_6426_());
    }

    /** Push the full server-authoritative progression state to the owning client. */
    public static void sync(ServerPlayer player, int event) {
        // Null players are ignored.
        if (player == null) {
            return;
        }
        // Rebuilds the arrays from the stored tag rather than taking them from the caller, so
        // every packet carries the full current state. maskOf also stores the mask it sends.
        CompoundTag t = data(player);
        int[] xpA = new int[ATTR_COUNT];
        int[] qA = new int[QUEST_COUNT];
        for (int a = 0; a < ATTR_COUNT; a++) {
            xpA[a] = Math.max(0, t.m_128451_("xp_" + a));
        }
        for (int q = 0; q < QUEST_COUNT; q++) {
            qA[q] = Math.max(0, t.m_128451_("q_" + q));
        }
        int mask = maskOf(t, xpA, qA);
        MovesNetwork.toPlayer(player, new MovePackets.ProgressionSync(
                isProgressionMode(player), xpA, qA, mask, event, commandMode(player)));
    }

    // ========================================================================
    // CLIENT mirror setters (packet handler). Pure math runs client-side for the HUDs.
    // ========================================================================

    public static void applyClientSync(boolean progressionMode, int[] xp, int[] quests, int mask, int event) {
        // Older entry point that always reports command mode as off.
        applyClientSync(progressionMode, xp, quests, mask, event, false);
    }

    public static void applyClientSync(boolean progressionMode, int[] xp, int[] quests, int mask, int event,
                                      boolean commandMode) {
        // Client tick from PlayerClient, used to stamp the toasts recorded below.
        int now = PlayerClient.ticks();
        // Basics is forced on except in command mode, matching getUnlockedMask.
        int sanitizedMask = mask | (commandMode ? 0 : 1);
        // Diffing needs the previous mirror, so it runs before the arrays are overwritten below
        // and is skipped on the first packet or outside progression mode.
        if (clientInitialSyncDone && progressionMode) {
            int gained = sanitizedMask & ~clientUnlockedMask;
            if (gained != 0) {
                recentlyUnlockedMask |= gained;
            }
            // Snapshot the quest climb for a dedicated quest-row toast.
            for (int q = 0; q < QUEST_COUNT && q < quests.length; q++) {
                // Command mode and quests that did not increase produce no quest toast.
                if (commandMode || quests[q] <= CLIENT_QUESTS[q]) {
                    continue;
                }
                for (int tech = 1; tech < TECH_COUNT; tech++) {
                    // Picks the first technique gated by this quest whose goal was still unmet
                    // before the packet; for example, dodges rising from 3 to 4 selects roll (goal
                    // 6).
                    if (TECH_QUEST_IDX[tech] != q || CLIENT_QUESTS[q] >= TECH_QUEST_GOAL[tech]) {
                        continue;
                    }
                    // from uses the old mirror, and to uses the new arrays, or 100 once the
                    // technique's bit is set. For the roll example the quest route moves from 50
                    // to 67. to is never allowed below from.
                    int from = techUnlockProgressPct(tech, CLIENT_XP, CLIENT_QUESTS, clientUnlockedMask);
                    int to = (sanitizedMask & (1 << tech)) != 0 ? 100
                            : techUnlockProgressPct(tech, xp, quests, sanitizedMask);
                    lastQuestToastTech = tech;
                    lastQuestFromPct = from;
                    lastQuestToPct = Math.max(from, to);
                    lastQuestCur = Math.min(TECH_QUEST_GOAL[tech], quests[q]);
                    lastQuestGoal = TECH_QUEST_GOAL[tech];
                    lastQuestToastTick = now;
                    // Only one technique is recorded per quest, and a later increased quest in
                    // this same packet overwrites the toast fields.
                    break;
                }
            }
        }
        // "From" progress for the toast.
        if (event >= 100) {
            // The event is held to a valid id. from is measured with that technique's bit cleared
            // from the old mask, so it reflects pre-unlock progress rather than 100.
            int tid = Mth.m_14045_(event - 100, 0, TECH_COUNT - 1);
            // New unlock: start from its pre-unlock progress (capped at 88), or 65 before the first sync.
            lastToastFromPct = clientInitialSyncDone
                    ? Math.min(88, techUnlockProgressPct(tid, CLIENT_XP, CLIENT_QUESTS, clientUnlockedMask & ~(1 << tid)))
                    : 65;
        } else if (event >= 0) {
            // Level-up: fixed starting point.
            lastToastFromPct = 55;
            // Endurance is attribute 0, so its level-up codes 1..10 divide by 20 to 0.
            if (event / 20 == ATTR_ENDURANCE) {
                lastEnduranceLvUpTick = now;
            }
        }
        // The mirror is overwritten only after the diffing above, and array copies stop at the
        // shorter of the mirror and packet lengths.
        clientProgressionMode = progressionMode;
        clientCommandMode = commandMode;
        clientModeReceived = true;
        clientInitialSyncDone = true;
        for (int a = 0; a < ATTR_COUNT && a < xp.length; a++) {
            CLIENT_XP[a] = xp[a];
        }
        for (int q = 0; q < QUEST_COUNT && q < quests.length; q++) {
            CLIENT_QUESTS[q] = quests[q];
        }
        clientUnlockedMask = sanitizedMask;
        // Only packets carrying an event update the toast stamp, and only unlocks raise the unread
        // flag.
        if (event >= 0) {
            lastToastEvent = event;
            lastToastTick = now;
            if (event >= 100) {
                unreadUnlock = true; // new technique: surface the unread chip
            }
        }
    }

    /**
     * Immediate menu/HUD feedback for a just-toggled mode until the server packet arrives.
     * Ignored in command mode.
     */
    public static void setClientProgressionModeOptimistic(boolean progressionMode) {
        // Command mode always counts as progression on the client, so a local toggle is ignored.
        if (clientCommandMode) {
            return;
        }
        clientProgressionMode = progressionMode;
        clientModeReceived = true;
    }

    /** Mirror a full progression reset immediately for the local player. */
    public static void resetClientProgressionOptimistic() {
        // Clears the mirror to basics only without waiting for the server. The mode flags are left
        // alone, and the next sync restores any granted techniques, since the server's
        // resetProgression keeps them.
        for (int a = 0; a < ATTR_COUNT; a++) {
            CLIENT_XP[a] = 0;
        }
        for (int q = 0; q < QUEST_COUNT; q++) {
            CLIENT_QUESTS[q] = 0;
        }
        clientUnlockedMask = 0x0001;
        recentlyUnlockedMask = 0;
        lastToastEvent = -1;
        lastQuestToastTech = -1;
        unreadUnlock = false;
    }

    /** Unread-unlock flag. */
    private static boolean unreadUnlock = false;

    public static boolean hasUnreadUnlock() {
        // The flag stays set outside progression mode but reads as false there.
        return unreadUnlock && isClientProgressionMode();
    }

    public static void clearUnreadUnlock() {
        unreadUnlock = false;
    }

    /** Tech bits unlocked since the mask was last cleared. */
    public static int recentlyUnlockedMask() {
        // Reads 0 outside progression mode without clearing the stored bits.
        return isClientProgressionMode() ? recentlyUnlockedMask : 0;
    }

    public static void clearRecentlyUnlockedMask() {
        recentlyUnlockedMask = 0;
    }

    // Client reads for HUDs/tabs/toasts.
    public static int[] clientXpSnapshot() {
        // Returns a copy, so callers cannot change the mirror.
        return CLIENT_XP.clone();
    }

    public static int[] clientQuestsSnapshot() {
        return CLIENT_QUESTS.clone();
    }

    public static int clientUnlockedMaskSnapshot() {
        // Derive from the current effective mode so it cannot desync with the flag.
        return isClientProgressionMode() ? (clientUnlockedMask | (clientCommandMode ? 0 : 1)) : 0x0FFF;
    }

    /**
     * Event code of the latest toast: -1 for none, below 100 for a level-up, 100 plus the id for
     * an unlock.
     */
    public static int lastToastEvent() {
        return lastToastEvent;
    }

    /**
     * Client tick from PlayerClient.ticks() at the latest event; starts at -1000.
     */
    public static int lastToastTick() {
        return lastToastTick;
    }

    public static int lastToastFromPct() {
        return lastToastFromPct;
    }

    /**
     * -1 until a quest toast is recorded in applyClientSync, and again after an optimistic reset.
     */
    public static int lastQuestToastTech() {
        return lastQuestToastTech;
    }

    public static int lastQuestToastTick() {
        return lastQuestToastTick;
    }

    public static int lastQuestFromPct() {
        return lastQuestFromPct;
    }

    /**
     * Never below lastQuestFromPct, because applyClientSync takes the larger of the two.
     */
    public static int lastQuestToPct() {
        return lastQuestToPct;
    }

    /**
     * Held at the technique's goal, so the count shown never exceeds the goal.
     */
    public static int lastQuestCur() {
        return lastQuestCur;
    }

    public static int lastQuestGoal() {
        return lastQuestGoal;
    }

    /**
     * Set only for endurance level-up events; starts at -1000.
     */
    public static int lastEnduranceLvUpTick() {
        return lastEnduranceLvUpTick;
    }
}
