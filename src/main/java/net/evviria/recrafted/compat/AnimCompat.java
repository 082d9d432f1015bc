/*
 * Detects which animation, hand, gun, parkour and sitting mods are loaded when the class
 * initializes, then answers per-frame questions about who drives each overlapping feature for a
 * player by combining those flags with a CompatMode per feature. Client modes live in one local
 * array, while server modes are kept per player UUID and read through mode(). All other mods are
 * reached by reflection that each init method binds once behind a flag, and any failure leaves a
 * null handle that callers treat as unavailable. Expensive per-player checks on client-side
 * players are cached per clock value in State entries, which tickClock must advance. Suppression
 * works in brackets: beginFpHandPass/endFpHandPass and
 * beginPlayerAnimatorFrame/endPlayerAnimatorFrame, and each begin first closes any bracket still
 * open.
 */
package net.evviria.recrafted.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <p>Detection of, and reflective hooks into, other animation-related mods
 * (first-person hand mods, PlayerAnimator-based mods, ParCool, gun mods,
 * SittingPlus, DualWielding, YSM / EMF).</p>
 *
 * <p>Each overlapping feature has a {@link CompatMode} deciding whether
 * RECRAFTED, the other mod, or a mix of both drives it. Client modes are set
 * locally; server-side modes are stored per player.</p>
 */
public final class AnimCompat {

    // mod loaded?
    private static final boolean PUNCHY = isModLoaded("punchy");
    /**
     * Every loaded-flag is a static final computed once during class initialization. isModLoaded
     * turns a missing ModList or any thrown error into false, so a flag read too early stays false
     * for the rest of the run.
     */
    private static final boolean HOLD_MY_ITEMS = isModLoaded("holdmyitems") || isModLoaded("hold_my_items");
    private static final boolean FIRST_PERSON_MOD = isModLoaded("firstperson") || isModLoaded("firstpersonmod");
    private static final boolean REAL_CAMERA = isModLoaded("realcamera");
    private static final boolean NOT_ENOUGH_ANIMATIONS = isModLoaded("notenoughanimations");
    private static final boolean PARCOOL = isModLoaded("parcool");
    private static final boolean TACZ = isModLoaded("tacz");
    private static final boolean POINT_BLANK = isModLoaded("pointblank");
    /**
     * Only gates the namespace and class-name checks in isGun and adds the shared "gun mods" entry
     * in describe().
     */
    private static final boolean OTHER_GUNS =
            isModLoaded("cgm") || isModLoaded("scguns") || isModLoaded("superbwarfare")
                    || isModLoaded("ava") || isModLoaded("acz");

    private static final boolean PLAYER_ANIMATOR = isModLoaded("playeranimator");
    private static final boolean BETTER_COMBAT = isModLoaded("bettercombat");
    private static final boolean EPIC_FIGHT = isModLoaded("epicfight");
    private static final boolean EMOTECRAFT = isModLoaded("emotecraft");
    private static final boolean SITTING_PLUS = isModLoaded("sittingplus");
    // Also detected by its access API class, in case the mod id differs.
    private static final boolean DUAL_WIELDING =
            isModLoaded("dualwielding")
                    || isClassPresent("net.dualwielding.access.PlayerAccess");

    /**
     * YSM makes every externalOwns* check and externalYieldsBody return true, and sets extAnim on
     * every cached player, whatever the compat mode.
     */
    private static final boolean YSM = isModLoaded("yes_steve_model"); // body owner
    private static final boolean EMF = isModLoaded("entity_model_features"); // model replacer, only counts for blocksBentLimbs()

    // item namespaces treated as gun mods
    private static final Set<String> GUN_NAMESPACES = Set.of("tacz", "pointblank", "cgm", "scguns",
            "superbwarfare", "ava", "acz", "timelessandclassics");

    // PlayerAnimator part names; bit i of a part mask stands for PA_PARTS[i].
    public static final String[] PA_PARTS = {"head", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg"};
    /**
     * Masks are built as 1 << P_x. The two arms give (1<<2)|(1<<3) = 12, torso plus both legs give
     * 2+16+32 = 50, and all six parts give 0x3F = 63.
     */
    public static final int P_HEAD = 0, P_TORSO = 1, P_RIGHT_ARM = 2, P_LEFT_ARM = 3,
            P_RIGHT_LEG = 4, P_LEFT_LEG = 5;

    // Tracks whether a first-person arm was actually drawn during a bracketed arm render call.
    private static boolean inArmCall;
    /**
     * Cleared by both beginArmCall and endArmCall, so a true left over from an earlier bracket
     * never reaches the next one.
     */
    private static boolean fpArmRenderedInCall;

    /**
     * Holds one player's snapshot of the reflective checks. stamp is the clock value it was
     * computed for and starts at Long.MIN_VALUE, so a new entry is computed on first use unless
     * the clock itself holds that value.
     */
    private static final class State {
        long stamp = Long.MIN_VALUE;
        boolean gun;          // holding a gun in either hand
        boolean gunAim;       // TACZ aim / reload / bolt while holding a gun
        boolean parcool;      // ParCool action in progress (isParCoolActive)
        boolean extAnim;      // YSM, or an external player animator driving this player
        int extParts;         // that animator's part bitmask (PA_PARTS indices)
    }

    /**
     * Keyed weakly by Player, so an entry goes away once its player object is no longer strongly
     * reachable. No explicit cleanup is needed when players leave.
     */
    private static final WeakHashMap<Player, State> STATES = new WeakHashMap<>();
    /**
     * Zero turns caching off: cacheable() rejects every player while the clock is 0.
     */
    private static long clock;

    // Feature indices into the compat mode arrays.
    public static final int F_FP_HANDS = 0;
    public static final int F_PLAYER_ANIMATOR = 1;
    public static final int F_PARCOOL = 2;
    public static final int F_GUNS = 3;
    /**
     * By default the other mod drives first-person hands, ParCool and guns, and the player
     * animator is MIXED. Both mode stores start from clones of this array, so writing to them
     * never changes the defaults.
     */
    public static final CompatMode[] DEFAULT_MODES = {CompatMode.OTHER_MOD, CompatMode.MIXED, CompatMode.OTHER_MOD,
            CompatMode.OTHER_MOD};
    private static final CompatMode[] CLIENT_MODES = DEFAULT_MODES.clone();
    private static final Map<UUID, CompatMode[]> SERVER_MODES = new ConcurrentHashMap<>();
    // ParCool actions cancelled when RECRAFTED owns ParCool's feature
    private static final Set<String> PARCOOL_OVERLAPPING = Set.of("Dodge", "Vault", "Slide", "Crawl",
            "Breakfall", "WallJump", "ClimbUp", "Roll", "WallRun", "HorizontalWallRun", "HangDown", "ClingToCliff",
            "CatLeap");

    /**
     * A null argument resets that feature to its default instead of storing null. This keeps every
     * switch over a client mode from being handed null.
     */
    public static void setClientModes(CompatMode fpHands, CompatMode playerAnimator, CompatMode parcool,
                                      CompatMode guns) {
        CLIENT_MODES[F_FP_HANDS] = fpHands == null ? DEFAULT_MODES[F_FP_HANDS] : fpHands;
        CLIENT_MODES[F_PLAYER_ANIMATOR] = playerAnimator == null ? DEFAULT_MODES[F_PLAYER_ANIMATOR] : playerAnimator;
        CLIENT_MODES[F_PARCOOL] = parcool == null ? DEFAULT_MODES[F_PARCOOL] : parcool;
        CLIENT_MODES[F_GUNS] = guns == null ? DEFAULT_MODES[F_GUNS] : guns;
    }

    /**
     * The caller must pass one of the F_* indices. Nothing is clamped, so any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static CompatMode clientMode(int feature) {
        return CLIENT_MODES[feature];
    }

    // Modes sent by a client, stored per player on the server (first-person hands keep the default).
    public static void setServerModes(UUID id, byte playerAnimator, byte parcool, byte guns) {
        // Starts from a fresh clone, so the F_FP_HANDS slot always keeps its default; the client
        // never sends a value for it.
        CompatMode[] m = DEFAULT_MODES.clone();
        // Any byte outside 0..values().length-1 keeps the default. CompatMode has exactly three
        // constants, because the switches elsewhere cover them without a default branch, so for
        // example 5 or -1 leaves this slot at MIXED.
        m[F_PLAYER_ANIMATOR] = byOrdinal(playerAnimator, m[F_PLAYER_ANIMATOR]);
        m[F_PARCOOL] = byOrdinal(parcool, m[F_PARCOOL]);
        m[F_GUNS] = byOrdinal(guns, m[F_GUNS]);
        // Replaces any array stored earlier for the same UUID. The map is concurrent, so these
        // writes can come from a different thread than the readers in mode().
        SERVER_MODES.put(id, m);
    }

    /**
     * Once removed, mode() returns DEFAULT_MODES for this UUID until the client sends its modes
     * again.
     */
    public static void clearServerModes(UUID id) {
        SERVER_MODES.remove(id);
    }

    private static CompatMode byOrdinal(byte b, CompatMode def) {
        CompatMode[] v = CompatMode.values();
        return b >= 0 && b < v.length ? v[b] : def;
    }

    // Server side: the player's stored modes (or defaults); client side: the local modes.
    public static CompatMode mode(Player p, int feature) {
        // A null player, or one for which the flag that cacheable() also tests is set, reads
        // CLIENT_MODES. Otherwise it looks up the UUID and falls back to the defaults for players
        // with no stored modes.
        if (p != null && !p.m_9236_().f_46443_) {
            CompatMode[] m = SERVER_MODES.get(p.m_20148_());
            return m == null ? DEFAULT_MODES[feature] : m[feature];
        }
        return CLIENT_MODES[feature];
    }

    /**
     * The caller is expected to pass a new non-zero stamp each tick. Cached State entries are
     * recomputed only when the stamp changes, and passing 0 turns caching off.
     */
    public static void tickClock(long stamp) {
        clock = stamp;
    }

    /**
     * Only players for which mode() would read CLIENT_MODES are cached. All other players are
     * checked directly on every call.
     */
    private static boolean cacheable(Player p) {
        return clock != 0L && p.m_9236_().f_46443_; // client-side players only
    }

    /**
     * Creates the entry if it is missing, then refreshes every field together, so all five values
     * always belong to the same clock value.
     */
    private static State state(Player p) {
        State s = STATES.get(p);
        if (s == null) {
            s = new State();
            STATES.put(p, s);
        }
        // Recomputed at most once per clock value. If a player swaps items mid-tick, callers see
        // the old gun state until tickClock sets a different stamp.
        if (s.stamp != clock || clock == 0L) {
            s.stamp = clock;
            s.gun = computeHoldingGun(p);
            // The TACZ aim check runs only when a gun is held, so gunAim is false whenever gun is
            // false.
            s.gunAim = s.gun && computeTaczAimingOrReloading(p);
            s.parcool = computeParCoolActive(p);
            s.extParts = computeExternalParts(p);
            s.extAnim = YSM || (s.extParts != 0);
        }
        return s;
    }

    private AnimCompat() {
    }

    /**
     * Catching Throwable covers errors raised when the mod list isn't ready yet. Any such case
     * counts as not loaded.
     */
    private static boolean isModLoaded(String id) {
        try {
            ModList list = ModList.get();
            return list != null && list.isLoaded(id);
        } catch (Throwable t) {
            return false;
        }
    }

    // Checks for a class without initializing it.
    private static boolean isClassPresent(String className) {
        // Passing false as the initialize argument loads the class without running its static
        // initializers, so a probe never triggers the other mod's setup code.
        try {
            Class.forName(className, false, AnimCompat.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isPunchyLoaded() {
        return PUNCHY;
    }

    public static boolean isHoldMyItemsLoaded() {
        return HOLD_MY_ITEMS;
    }

    /** Any mod that runs its own first-person arm/item rendering. */
    public static boolean hasExternalFpArmMod() {
        // Only Punchy and Hold My Items count here. The full-body first-person mods are reported
        // separately by isFullBodyFpModLoaded.
        return PUNCHY || HOLD_MY_ITEMS;
    }

    /** A full-body first-person model mod: First-person Model or Real Camera. */
    public static boolean isFullBodyFpModLoaded() {
        return FIRST_PERSON_MOD || REAL_CAMERA;
    }

    public static boolean isParCoolLoaded() {
        return PARCOOL;
    }

    public static boolean isTaczLoaded() {
        return TACZ;
    }

    public static boolean isEmfLoaded() {
        return EMF;
    }

    private static final boolean SKIN_LAYERS_3D = isModLoaded("skinlayers3d");

    /** RECRAFTED must not bend the limbs: YSM, Entity Model Features or Skin Layers 3D is loaded. */
    public static boolean blocksBentLimbs() {
        // Skin Layers 3D counts here but appears nowhere else in this class, not even in
        // describe().
        return EMF || YSM || SKIN_LAYERS_3D;
    }

    public static boolean isBetterCombatLoaded() {
        return BETTER_COMBAT;
    }

    public static boolean isEpicFightLoaded() {
        return EPIC_FIGHT;
    }

    public static boolean isNotEnoughAnimationsLoaded() {
        return NOT_ENOUGH_ANIMATIONS;
    }

    public static boolean isYsm() {
        return YSM;
    }

    public static boolean isSittingPlusLoaded() {
        return SITTING_PLUS;
    }

    public static boolean isDualWieldingLoaded() {
        return DUAL_WIELDING;
    }

    /** DualWielding's off-hand attack cooldown progress for the given base time
     *  (via its {@code PlayerAccess.getAttackCooldownProgressDualOffhand}), or
     *  {@link Float#NaN} when DualWielding is absent, the player is null, or the
     *  reflective call fails. */
    public static float getDualWieldingOffhandScale(Player p, float baseTime) {
        // The lookup runs at most once. The method is then invoked on the player itself, so a
        // player object that doesn't implement it throws and the call returns NaN.
        if (!DUAL_WIELDING || p == null) return Float.NaN;
        // The flag is set before the lookup, so a failed lookup is never retried and every later
        // call returns NaN straight away.
        if (!dualWieldingInit) {
            dualWieldingInit = true;
            try {
                Class<?> accessCls = Class.forName("net.dualwielding.access.PlayerAccess");
                dualWieldingOffhandProgressMethod =
                        accessCls.getMethod("getAttackCooldownProgressDualOffhand", float.class);
            } catch (Throwable ignored) { /* PlayerAccess absent -- leave null -> NaN */ }
        }
        if (dualWieldingOffhandProgressMethod == null) return Float.NaN;
        try {
            Object res = dualWieldingOffhandProgressMethod.invoke(p, baseTime);
            // A non-numeric result also becomes NaN. Callers should test for NaN rather than
            // compare the value against 0.
            return res instanceof Number n ? n.floatValue() : Float.NaN;
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    private static boolean dualWieldingInit;
    private static Method dualWieldingOffhandProgressMethod; // PlayerAccess.getAttackCooldownProgressDualOffhand(F)F

    // PlayerAnimator itself, or a mod that bundles/uses it
    public static boolean isPlayerAnimatorPresent() {
        // Gates canSuppressPlayerAnimator and computeExternalParts. The reflective binding in
        // initPaStack or initPlayerAnimator still has to succeed before either one does anything.
        return PLAYER_ANIMATOR || BETTER_COMBAT || EMOTECRAFT || TACZ || SITTING_PLUS;
    }

    /** Human-readable list of the loaded animation-related mods. */
    public static String describe() {
        // Names appear in this fixed order, separated by ", ". With only ParCool and TACZ loaded
        // the result is "ParCool, TACZ", with nothing loaded it is "none", and PointBlank together
        // with any other gun mod yields one shared "gun mods" entry.
        StringBuilder b = new StringBuilder();
        append(b, PUNCHY, "Punchy");
        append(b, HOLD_MY_ITEMS, "Hold My Items");
        append(b, FIRST_PERSON_MOD, "First-person Model");
        append(b, REAL_CAMERA, "Real Camera");
        append(b, NOT_ENOUGH_ANIMATIONS, "Not Enough Animations");
        append(b, PARCOOL, "ParCool");
        append(b, TACZ, "TACZ");
        append(b, POINT_BLANK || OTHER_GUNS, "gun mods");
        append(b, PLAYER_ANIMATOR, "PlayerAnimator");
        append(b, BETTER_COMBAT, "Better Combat");
        append(b, EMOTECRAFT, "Emotecraft");
        append(b, SITTING_PLUS, "Sitting+");
        append(b, DUAL_WIELDING, "DualWielding");
        append(b, EPIC_FIGHT, "Epic Fight");
        append(b, YSM, "Yes Steve Model");
        append(b, EMF, "Entity Model Features");
        return b.length() == 0 ? "none" : b.toString();
    }

    private static void append(StringBuilder b, boolean on, String name) {
        if (!on) return;
        if (b.length() > 0) b.append(", ");
        b.append(name);
    }

    /** Opens a bracket around a first-person arm render call; {@link #endArmCall()}
     *  reports whether a first-person arm was drawn within it. */
    public static void beginArmCall() {
        // Brackets don't nest. A second beginArmCall before endArmCall clears a flag that was
        // already recorded.
        inArmCall = true;
        fpArmRenderedInCall = false;
    }

    public static boolean isInArmCall() {
        return inArmCall;
    }

    /**
     * Calls made outside a bracket are ignored, so arms drawn by other render paths don't affect
     * the next bracket.
     */
    public static void onFpArmRendered() {
        if (inArmCall) fpArmRenderedInCall = true;
    }

    /** Closes the bracket; true if an arm was drawn in it, or Hold My Items draws the hands. */
    public static boolean endArmCall() {
        // The flags are reset before the result is returned. While Hold My Items draws the hands
        // the result is true even if no arm was recorded.
        boolean rendered = fpArmRenderedInCall;
        inArmCall = false;
        fpArmRenderedInCall = false;
        return rendered || holdMyItemsDrawsHands();
    }

    /** Hold My Items is loaded and not currently suppressed by a first-person hand pass. */
    public static boolean holdMyItemsDrawsHands() {
        // hmiSuppressed becomes true only when beginFpHandPass confirms that its list swap took
        // effect, and endFpHandPass clears it.
        return HOLD_MY_ITEMS && !hmiSuppressed;
    }

    /**
     * The config class and the equip-state class are bound in separate try blocks, so one missing
     * class doesn't lose the other. If isHandBlacklisted fails, isModEnabled stays bound because
     * it was assigned first.
     */
    private static void initPunchy() {
        if (punchyInit) return;
        punchyInit = true;
        try {
            Class<?> cfg = Class.forName("punchy.config.PunchyConfig");
            punchyIsModEnabled = cfg.getMethod("isModEnabled");
            punchyIsHandBlacklisted = cfg.getMethod("isHandBlacklisted", Player.class, InteractionHand.class);
        } catch (Throwable ignored) { /* punchyIsModEnabled left null -> assume enabled */ }
        try {
            Class<?> eq = Class.forName("punchy.client.state.HandEquipStateMachine");
            punchyAllowVanillaHandOut = eq.getMethod("shouldAllowVanillaHandOut", InteractionHand.class);
        } catch (Throwable ignored) { /* left null -> punchyOwnsHand skips that check */ }
    }

    /** True when Punchy is loaded, enabled, and not suppressed by a first-person hand pass. */
    public static boolean isPunchyActive() {
        // A non-null punchySuppressedData means a hand pass has switched Punchy off, so the config
        // isn't read. Any reflection failure counts as enabled.
        if (!PUNCHY || punchySuppressedData != null) return false;
        initPunchy();
        if (punchyIsModEnabled == null) return true; // couldn't read config: assume enabled
        try {
            return Boolean.TRUE.equals(punchyIsModEnabled.invoke(null));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Punchy draws the given first-person hand: Punchy is active, does not hand
     * that hand back to vanilla ({@code shouldAllowVanillaHandOut}), and the hand
     * is not blacklisted for the player. Reflection failures count as owned.
     */
    public static boolean punchyOwnsHand(Player p, InteractionHand hand) {
        // Both methods are invoked with a null receiver, so they are treated as static. The
        // vanilla hand-out check runs before the blacklist, and a null player skips the blacklist.
        if (!isPunchyActive()) return false;
        try {
            // true means Punchy leaves this hand to vanilla
            if (punchyAllowVanillaHandOut != null
                    && Boolean.TRUE.equals(punchyAllowVanillaHandOut.invoke(null, hand))) {
                return false;
            }
            if (punchyIsHandBlacklisted != null && p != null
                    && Boolean.TRUE.equals(punchyIsHandBlacklisted.invoke(null, p, hand))) {
                return false; // blacklisted: Punchy stands down for this hand
            }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Ignores which hand is asked about and gives the same answer as isPunchyActive.
     */
    private static boolean punchyOwnsAnyHand() {
        return isPunchyActive();
    }

    /** An external hand mod (Hold My Items or Punchy) draws this first-person hand. */
    public static boolean externalOwnsFpHand(Player p, InteractionHand hand) {
        // Hold My Items is checked first. While it draws the hands, Punchy's reflective checks are
        // skipped.
        return holdMyItemsDrawsHands() || punchyOwnsHand(p, hand);
    }

    private static boolean punchyInit;
    private static Method punchyIsModEnabled;         // PunchyConfig.isModEnabled()
    private static Method punchyIsHandBlacklisted;    // PunchyConfig.isHandBlacklisted(Player, InteractionHand)
    private static boolean hmiSuppressed;          // a Hold My Items suppress window is currently open
    private static Method punchyAllowVanillaHandOut;  // HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand)
    private static boolean handSuppressInit;
    private static Field punchyDataField;             // PunchyConfig.DATA (static)
    private static Field punchyEnableField;           // DATA.enableMod
    /**
     * Also serves as the marker that isPunchyActive reads. It is non-null only between a pass that
     * switched Punchy off and the next endFpHandPass.
     */
    private static Object punchySuppressedData;       // the DATA instance whose enableMod we flipped false (null == nothing to restore)

    // Hold My Items: its MOD_IDS_TO_EXCLUDE list is temporarily extended during a first-person hand pass.
    private static Field cfgCachedValueField;         // ForgeConfigSpec.ConfigValue.cachedValue
    private static Object hmiExcludeValue;            // HoldMyItemsClientConfig.MOD_IDS_TO_EXCLUDE
    private static Object hmiSavedList;               // the original list, restored on close
    /**
     * endFpHandPass compares this list by identity with the live cached value before restoring, so
     * a value that something else wrote in the meantime is left in place.
     */
    private static Object hmiOurList;                 // the extended list we swapped in (identity-checked on close)


    /**
     * The flag is set before any lookup, so a failed binding is final for the session. Each mod is
     * bound only if its loaded flag is set.
     */
    private static void initHandSuppress() {
        if (handSuppressInit) return;

        handSuppressInit = true;
        if (PUNCHY) {
            try {
                Class<?> cfg = Class.forName("punchy.config.PunchyConfig");
                try {
                    // If DATA isn't found by name, the fallback takes the first static field whose
                    // type name begins with the PunchyConfig class name. Nested classes qualify
                    // because their names begin with the same prefix.
                    punchyDataField = cfg.getDeclaredField("DATA");
                } catch (NoSuchFieldException nsf) {
                    Field any = null;
                    for (Field f : cfg.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers())
                                && f.getType().getName().startsWith("punchy.config.PunchyConfig")) { // a static field of one of PunchyConfig's own types
                            any = f;
                            break;
                        }
                    }
                    punchyDataField = any;
                }
                if (punchyDataField != null) {
                    punchyDataField.setAccessible(true);
                    Class<?> dataCls = punchyDataField.getType();
                    try {
                        // If enableMod isn't found by name, the fallback takes the first boolean
                        // field whose name contains "enable". Lowercasing with Locale.ROOT keeps
                        // the match independent of the system language.
                        punchyEnableField = dataCls.getDeclaredField("enableMod");
                    } catch (NoSuchFieldException nsf) {
                        Field any = null;
                        for (Field f : dataCls.getDeclaredFields()) {
                            if (f.getType() == boolean.class
                                    && f.getName().toLowerCase(Locale.ROOT).contains("enable")) {
                                any = f;
                                break;
                            }
                        }
                        punchyEnableField = any;
                    }
                    // This leaves either both Punchy fields set or neither, and
                    // canSuppressFpHandMods and beginFpHandPass test exactly that pair.
                    if (punchyEnableField != null) punchyEnableField.setAccessible(true);
                    else punchyDataField = null; // no flag to flip -> suppression unavailable
                }
            } catch (Throwable ignored) {
                punchyDataField = null;
                punchyEnableField = null;
            }
        }
        if (HOLD_MY_ITEMS) {
            try {
                Class<?> cfg = Class.forName("de.bene2212.holdmyitems.config.HoldMyItemsClientConfig");
                hmiExcludeValue = cfg.getField("MOD_IDS_TO_EXCLUDE").get(null);
                // The pass later writes the cached value of the config entry directly, so what
                // Hold My Items reads changes without going through the config spec.
                cfgCachedValueField = Class.forName("net.minecraftforge.common.ForgeConfigSpec$ConfigValue").getDeclaredField("cachedValue");
                cfgCachedValueField.setAccessible(true);
            } catch (Throwable ignored) {
                // The list exclusion is turned off by nulling only hmiExcludeValue, because
                // beginFpHandPass and canSuppressFpHandMods both require it.
                hmiExcludeValue = null; // HMI changed -> that branch inert
            }
        }
    }

    // Whether every loaded first-person hand mod can be suppressed.
    public static boolean canSuppressFpHandMods() {
        // A mod that isn't loaded counts as suppressible. For example, if only Hold My Items is
        // loaded and its binding failed, the result is false; if neither mod is loaded, it is
        // true.
        initHandSuppress();
        return (!PUNCHY || (punchyDataField != null && punchyEnableField != null))
                && (!HOLD_MY_ITEMS || (hmiExcludeValue != null && cfgCachedValueField != null));
    }

    public static boolean shouldSuppressFpHandMod(boolean recraftedAction) {
        // Reads only the local client modes. MIXED suppresses the other mod only for actions the
        // caller marks as its own.
        return switch (CLIENT_MODES[F_FP_HANDS]) {
            case RECRAFTED -> true;
            case MIXED -> recraftedAction;
            case OTHER_MOD -> false;
        };
    }

    public static void beginFpHandPass(Player local) {
        beginFpHandPass(local, false);
    }

    // Opens a first-person hand pass: when the mode says so, Punchy is switched off and
    // Hold My Items is made to exclude the held items' namespaces until endFpHandPass().
    public static void beginFpHandPass(Player local, boolean recraftedAction) {
        // Any open pass is closed first, so the saved list and the saved Punchy data always refer
        // to the originals. Without this, a second begin would save the already-extended list and
        // the original could not be restored.
        endFpHandPass();
        if (!shouldSuppressFpHandMod(recraftedAction)) return;
        if (!hasExternalFpArmMod()) return;
        initHandSuppress();
        if (punchyDataField != null && punchyEnableField != null) {
            try {
                Object data = punchyDataField.get(null);
                // only suppress when Punchy is currently enabled
                if (data != null && punchyEnableField.getBoolean(data)) {
                    punchyEnableField.setBoolean(data, false);
                    punchySuppressedData = data; // remembered for the restore
                }
            } catch (Throwable ignored) {
            }
        }
        if (hmiExcludeValue != null && cfgCachedValueField != null && local != null) {
            try {
                // The existing entries are copied as strings, then "minecraft" and the namespaces
                // of both held items are added. For example, ["foo"] with a main-hand item
                // "tacz:x" becomes ["foo", "minecraft", "tacz"]. addNamespace skips a namespace
                // that is already listed, but the "minecraft" entry is added without that check.
                Object cur = ((ForgeConfigSpec.ConfigValue<?>) hmiExcludeValue).get();
                if (cur instanceof List<?> list) {
                    List<String> ids = new ArrayList<>();
                    for (Object o : list) ids.add(String.valueOf(o)); // copy the existing exclusions
                    ids.add("minecraft");
                    addNamespace(ids, local.m_21205_());
                    addNamespace(ids, local.m_21206_());
                    cfgCachedValueField.set(hmiExcludeValue, ids);
                    hmiOurList = ids;
                    hmiSavedList = cur;
                    // only keep the swap if get() actually returns our list; otherwise restore
                    hmiSuppressed = ((ForgeConfigSpec.ConfigValue<?>) hmiExcludeValue).get() == ids;
                    if (!hmiSuppressed) cfgCachedValueField.set(hmiExcludeValue, cur);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A stack whose item has no registry key, or whose lookup throws, adds nothing. The other
     * namespaces are unaffected.
     */
    private static void addNamespace(List<String> ids, ItemStack s) {
        try {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            if (id != null && !ids.contains(id.m_135827_())) ids.add(id.m_135827_());
        } catch (Throwable ignored) {
        }
    }

    // Closes the pass: re-enables Punchy and restores Hold My Items' list,
    // but only if the list is still the one we swapped in.
    public static void endFpHandPass() {
        // Always sets the flag back to true. That is correct because begin records the data object
        // only when it found Punchy enabled.
        if (punchySuppressedData != null) {
            try {
                punchyEnableField.setBoolean(punchySuppressedData, true);
            } catch (Throwable ignored) {
            }
            punchySuppressedData = null;
        }
        if (hmiSuppressed) {
            try {
                // The saved list is restored only if the live value is still the list this pass
                // wrote, so a value something else wrote in the meantime is kept.
                if (cfgCachedValueField.get(hmiExcludeValue) == hmiOurList) cfgCachedValueField.set(hmiExcludeValue, hmiSavedList);
            } catch (Throwable ignored) {
            }
            hmiSavedList = null;
            hmiSuppressed = false;
        }
    }

    // A held gun's mod owns the arms, according to the gun compat mode.
    public static boolean gunOwnsArms(Player p) {
        // Under MIXED without TACZ, any held gun owns the arms. With TACZ, the gun owns them only
        // while aiming, bolting or reloading, so a TACZ rifle merely held at rest leaves the arms
        // to this mod.
        if (!isHoldingGun(p)) return false;
        return switch (mode(p, F_GUNS)) {
            case RECRAFTED -> false;
            case MIXED -> isTaczAimingOrReloading(p) || !TACZ;
            case OTHER_MOD -> true;
        };
    }

    public static boolean gunBlocksMoves(Player p) {
        // Unlike gunOwnsArms, MIXED blocks moves whenever a gun is held, whether or not it is
        // being aimed.
        return mode(p, F_GUNS) != CompatMode.RECRAFTED && isHoldingGun(p);
    }

    public static boolean parcoolYields(Player p) {
        // Yields only while a ParCool action is actually running. parcoolOwnsMovement below
        // ignores activity and looks only at the mode.
        return PARCOOL && mode(p, F_PARCOOL) != CompatMode.RECRAFTED && isParCoolActive(p);
    }

    public static boolean emotecraftOwnsEmoteKey() {
        // Uses the local client mode, so it is meant for client-side key handling only.
        return EMOTECRAFT && clientMode(F_PLAYER_ANIMATOR) != CompatMode.RECRAFTED;
    }

    public static boolean parcoolOwnsMovement(Player p) {
        return PARCOOL && mode(p, F_PARCOOL) == CompatMode.OTHER_MOD;
    }

    // The external animator's part mask after applying the player-animator compat mode.
    public static int externalPartsForMode(Player p) {
        // An idle animator gives 0 in every mode. An arms-only mask of 12 becomes 0 under
        // RECRAFTED, stays 12 under MIXED, and widens to 63 under OTHER_MOD.
        int parts = externalAnimatedParts(p);
        if (parts == 0) return 0;
        return switch (mode(p, F_PLAYER_ANIMATOR)) {
            case RECRAFTED -> 0;
            case MIXED -> parts;
            case OTHER_MOD -> 0x3F;
        };
    }

    /**
     * The body bits add up to 50. An arms-only mask of 12 under MIXED gives 12 & 50 = 0, so the
     * result is false, while under OTHER_MOD 63 & 50 is non-zero, so the result is true.
     */
    public static boolean externalYieldsBody(Player p) {
        if (YSM) return true;
        int m = externalPartsForMode(p);
        return (m & ((1 << P_TORSO) | (1 << P_RIGHT_LEG) | (1 << P_LEFT_LEG))) != 0;
    }

    /**
     * Tests the two arm bits (mask 12) after the mode is applied. YSM doesn't count here, unlike
     * in externalOwnsArms.
     */
    public static boolean externalBlocksSwing(Player p) {
        return (externalPartsForMode(p) & ((1 << P_RIGHT_ARM) | (1 << P_LEFT_ARM))) != 0;
    }

    // --- PlayerAnimator layer stashing ---
    private static final List<Object[]> PA_STASH = new ArrayList<>(); // {live layer list, saved layers}
    private static boolean paStackInit;
    private static Method paGetStack;     // IPlayer.getAnimationStack()
    private static Field paLayersField;   // AnimationStack.layers
    private static Method paPairLeft;     // Pair.getLeft() (layer priority)

    /**
     * Any failure nulls only paGetStack. That is enough to turn suppression off, because
     * canSuppressPlayerAnimator tests nothing else.
     */
    private static void initPaStack() {
        if (paStackInit) return;
        paStackInit = true;
        try {
            paGetStack = Class.forName("dev.kosmx.playerAnim.api.IPlayer").getMethod("getAnimationStack");
            paLayersField = Class.forName("dev.kosmx.playerAnim.api.layered.AnimationStack").getDeclaredField("layers");
            paLayersField.setAccessible(true);
            paPairLeft = Class.forName("dev.kosmx.playerAnim.core.util.Pair").getMethod("getLeft");
        } catch (Throwable t) {
            paGetStack = null;
        }
    }

    public static boolean canSuppressPlayerAnimator() {
        if (!isPlayerAnimatorPresent()) return false;
        initPaStack();
        return paGetStack != null;
    }

    // With the player-animator mode on RECRAFTED, empties every player's animation layers
    // for this frame; endPlayerAnimatorFrame() puts them back.
    @SuppressWarnings("unchecked")
    public static void beginPlayerAnimatorFrame(Iterable<? extends Player> players) {
        // Any stash still open is restored first, so layers emptied in an earlier frame are never
        // lost.
        endPlayerAnimatorFrame();
        if (CLIENT_MODES[F_PLAYER_ANIMATOR] != CompatMode.RECRAFTED || players == null
                || !canSuppressPlayerAnimator()) return;
        for (Player p : players) {
            try {
                Object stack = paGetStack.invoke(p);
                if (stack == null) continue;
                List<Object> layers = (List<Object>) paLayersField.get(stack);
                // Empty or missing layer lists are not stashed, so endPlayerAnimatorFrame has
                // nothing to merge for those players.
                if (layers != null && !layers.isEmpty()) {
                    List<Object> saved = new ArrayList<>(layers);
                    layers.clear();
                    PA_STASH.add(new Object[]{layers, saved});
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Restores stashed layers, merged with any added meanwhile, sorted by priority.
    @SuppressWarnings("unchecked")
    public static void endPlayerAnimatorFrame() {
        if (PA_STASH.isEmpty()) return;
        for (Object[] entry : PA_STASH) {
            try {
                List<Object> layers = (List<Object>) entry[0];
                // Saved layers come first and layers added during the frame follow. List.sort is
                // stable, so equal priorities keep that order. For example, saved [(1000,A)] plus
                // a new (500,B) becomes [(500,B),(1000,A)].
                List<Object> all = new ArrayList<>((List<Object>) entry[1]);
                all.addAll(layers);
                all.sort(Comparator.comparingInt(AnimCompat::layerPriority));
                layers.clear();
                layers.addAll(all);
            } catch (Throwable ignored) {
            }
        }
        // Cleared even when individual entries failed, so a failed restore is never retried.
        PA_STASH.clear();
    }

    /**
     * Reads the left element of the pair as the priority. A non-numeric value or a failed call
     * counts as 0.
     */
    private static int layerPriority(Object pair) {
        try {
            Object l = paPairLeft.invoke(pair);
            return l instanceof Number n ? n.intValue() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    // --- ParCool event hooks ---
    private static boolean parcoolHooksCommon;
    private static boolean parcoolHooksClient;
    private static Method pcActionEventPlayer;   // ParCoolActionEvent.getPlayer()
    private static Method pcActionEventAction;   // ParCoolActionEvent.getAction()
    private static Method pcAnimEventPlayer;     // AnimationUpdateEvent.getPlayer()
    private static Method pcAnimEventStop;       // AnimationUpdateEvent.Pre.stop()

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerParCoolCommonHooks() {
        // The flag is set before the try, so a failed registration is never retried. Registering
        // with receiveCanceled false means the listener never sees events that are already
        // cancelled.
        if (!PARCOOL || parcoolHooksCommon) return;
        parcoolHooksCommon = true;
        try {
            Class<?> base = Class.forName("com.alrex.parcool.api.action.ParCoolActionEvent");
            Class ev = Class.forName("com.alrex.parcool.api.action.ParCoolActionEvent$TryToStart");
            pcActionEventPlayer = base.getMethod("getPlayer");
            pcActionEventAction = base.getMethod("getAction");
            Consumer<Event> c = AnimCompat::onParCoolTryToStart;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, ev, c);
        } catch (Throwable ignored) {
        }
    }

    // Cancels overlapping ParCool actions for players whose ParCool mode is RECRAFTED.
    private static void onParCoolTryToStart(Event e) {
        try {
            Object p = pcActionEventPlayer.invoke(e);
            Object a = pcActionEventAction.invoke(e);
            // Cancels only when the event carries a Player, that player's ParCool mode is
            // RECRAFTED, and the event can be cancelled. Actions are matched by simple class name
            // alone, so any action class named for example "Dodge" qualifies.
            if (p instanceof Player player && a != null && mode(player, F_PARCOOL) == CompatMode.RECRAFTED
                    && PARCOOL_OVERLAPPING.contains(a.getClass().getSimpleName()) && e.isCancelable()) {
                e.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerParCoolClientHooks() {
        if (!PARCOOL || parcoolHooksClient) return;
        parcoolHooksClient = true;
        try {
            Class<?> base = Class.forName("com.alrex.parcool.client.animation.system.event.AnimationUpdateEvent");
            Class ev = Class.forName("com.alrex.parcool.client.animation.system.event.AnimationUpdateEvent$Pre");
            pcAnimEventPlayer = base.getMethod("getPlayer");
            pcAnimEventStop = ev.getMethod("stop");
            Consumer<Event> c = AnimCompat::onParCoolAnimationPre;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, ev, c);
        } catch (Throwable ignored) {
        }
    }

    // Stops ParCool's animations when the client ParCool mode is RECRAFTED.
    private static void onParCoolAnimationPre(Event e) {
        // Decided by the local client mode alone, so every player's ParCool animation on this
        // client is stopped, not just the local player's.
        if (CLIENT_MODES[F_PARCOOL] != CompatMode.RECRAFTED) return;
        try {
            pcAnimEventStop.invoke(e);
            if (e.isCancelable()) e.setCanceled(true);
        } catch (Throwable ignored) {
        }
    }

    // A gun from one of the supported gun mods: TACZ's IGun, an item in a gun mod's
    // namespace that isn't ammo/attachment/workbench, or a known gun item class.
    public static boolean isGun(ItemStack stack) {
        // The TACZ interface is checked first. Without TACZ, PointBlank or another gun mod loaded,
        // nothing else is tried, so items from gun mods that aren't loaded never count.
        if (stack == null || stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        if (TACZ) {
            initTacz();
            if (taczIGunClass != null && taczIGunClass.isInstance(item)) return true;
        }
        if (!TACZ && !POINT_BLANK && !OTHER_GUNS) return false;
        try {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && GUN_NAMESPACES.contains(id.m_135827_())) {
                String path = id.m_135815_();
                // The filter matches substrings, so "tacz:ammo_box" and any path containing "box"
                // or "bench" is rejected here. Such an item can still count as a gun through the
                // class-name check below.
                if (!path.contains("ammo") && !path.contains("bullet") && !path.contains("attachment")
                        && !path.contains("box") && !path.contains("bench")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        // Catches gun items registered under namespaces outside GUN_NAMESPACES, as long as their
        // class name contains one of these fragments.
        String cls = item.getClass().getName();
        return cls.contains("tacz.guns") || cls.contains("ModernKineticGunItem")
                || cls.contains("AbstractGunItem") || cls.contains("pointblank.item.GunItem")
                || cls.contains("cgm.item.GunItem") || cls.contains("scguns.item.GunItem")
                || cls.contains("superbwarfare.item.gun");
    }

    // client-side players use the per-tick cache, others a direct check
    public static boolean isHoldingGun(LivingEntity entity) {
        // Non-player entities and players that cacheable() rejects are checked directly on every
        // call.
        if (entity == null) return false;
        if (entity instanceof Player p && cacheable(p)) return state(p).gun;
        return computeHoldingGun(entity);
    }

    private static boolean computeHoldingGun(LivingEntity entity) {
        return isGun(entity.m_21205_()) || isGun(entity.m_21206_());
    }

    // True while holding a gun and TACZ reports aiming, bolting or reloading.
    public static boolean isTaczAimingOrReloading(LivingEntity entity) {
        if (!TACZ || entity == null) return false;
        // The uncached path requires a held gun too, so both paths agree on gunAim.
        if (entity instanceof Player p && cacheable(p)) return state(p).gunAim;
        return computeHoldingGun(entity) && computeTaczAimingOrReloading(entity);
    }

    /** TACZ's synced aiming progress for {@code entity}, or {@code 0} without TACZ,
     *  without an operator, or on any reflection failure. */
    public static float taczAimProgress(LivingEntity entity) {
        // Not cached: every call makes two reflective calls.
        if (!TACZ || entity == null) return 0.0F;
        initTacz();
        if (taczFromLivingEntityMethod == null || taczGetSynAimingProgressMethod == null) return 0.0F;
        try {
            Object op = taczFromLivingEntityMethod.invoke(null, entity);
            if (op == null) return 0.0F;
            Object r = taczGetSynAimingProgressMethod.invoke(op);
            return r instanceof Number n ? n.floatValue() : 0.0F;
        } catch (Throwable t) {
            return 0.0F;
        }
    }

    // aiming (progress > 0.01), bolting, or reloading
    private static boolean computeTaczAimingOrReloading(LivingEntity entity) {
        // The checks run in order: aim progress above 0.01, then bolting, then the reload chain. A
        // progress of 0.005 therefore doesn't count as aiming and falls through to bolting and
        // reload. If any handle in the reload chain is missing, the result is false.
        if (!TACZ) return false;
        initTacz();
        if (taczFromLivingEntityMethod == null) return false;
        try {
            Object op = taczFromLivingEntityMethod.invoke(null, entity);
            if (op == null) return false;
            // aim
            if (taczGetSynAimingProgressMethod != null) {
                Object aimObj = taczGetSynAimingProgressMethod.invoke(op);
                if (aimObj instanceof Number n && n.floatValue() > 0.01F) return true;
            }
            // bolt
            if (taczGetSynIsBoltingMethod != null
                    && Boolean.TRUE.equals(taczGetSynIsBoltingMethod.invoke(op))) return true;
            // reload
            if (taczGetSynReloadStateMethod == null || taczReloadStateGetTypeMethod == null
                    || taczReloadTypeIsReloadingMethod == null) return false;
            Object relState = taczGetSynReloadStateMethod.invoke(op);
            if (relState == null) return false;
            Object stateType = taczReloadStateGetTypeMethod.invoke(relState);
            if (stateType == null) return false;
            return Boolean.TRUE.equals(taczReloadTypeIsReloadingMethod.invoke(stateType));
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean taczInit;
    private static Class<?> taczIGunClass;                    // com.tacz.guns.api.item.IGun
    private static Method taczFromLivingEntityMethod;         // IGunOperator.fromLivingEntity(LivingEntity)
    private static Method taczGetSynAimingProgressMethod;     // IGunOperator.getSynAimingProgress()
    private static Method taczGetSynReloadStateMethod;        // IGunOperator.getSynReloadState() -> ReloadState
    private static Method taczReloadStateGetTypeMethod;       // ReloadState.getStateType() -> StateType
    private static Method taczReloadTypeIsReloadingMethod;    // StateType.isReloading() -> boolean
    private static Method taczGetSynIsBoltingMethod;          // IGunOperator.getSynIsBolting() -> boolean

    /**
     * IGun is bound in its own try, so gun detection still works if the operator API fails. If the
     * operator binding fails at ReloadState, aim and bolting stay bound and only the reload check
     * is lost.
     */
    private static void initTacz() {
        if (taczInit) return;
        taczInit = true;
        try {
            taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
        } catch (Throwable ignored) {
        }
        try {
            Class<?> op = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            taczFromLivingEntityMethod = op.getMethod("fromLivingEntity", LivingEntity.class);
            taczGetSynAimingProgressMethod = op.getMethod("getSynAimingProgress");
            taczGetSynReloadStateMethod = op.getMethod("getSynReloadState");
            try {
                taczGetSynIsBoltingMethod = op.getMethod("getSynIsBolting");
            } catch (Throwable ignored) { /* missing: the bolt check is skipped */ }
            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            taczReloadStateGetTypeMethod = reloadStateClass.getMethod("getStateType");
            Class<?> stateTypeClass = Class.forName("com.tacz.guns.api.entity.ReloadState$StateType");
            taczReloadTypeIsReloadingMethod = stateTypeClass.getMethod("isReloading");
        } catch (Throwable ignored) {
        }
    }

    // ParCool: is a parkour action in progress? Client-side players use the per-tick cache.
    public static boolean isParCoolActive(Player player) {
        if (!PARCOOL || player == null) return false;
        if (cacheable(player)) return state(player).parcool;
        return computeParCoolActive(player);
    }

    /**
     * The animator check applies only to client-side player instances. Everything else, including
     * an animator with no current transformation, falls through to the action scan.
     */
    private static boolean computeParCoolActive(Player player) {
        if (!PARCOOL || player == null) return false;
        initParCool();
        // client players: ParCool's animator has a current transformation while an animation runs
        if (parcoolAnimatorGet != null && parcoolAnimatorTransform != null
                && parcoolClientPlayerClass != null && parcoolClientPlayerClass.isInstance(player)) {
            try {
                Object animator = parcoolAnimatorGet.invoke(null, player);
                if (animator != null && parcoolAnimatorTransform.invoke(animator) != null) return true;
            } catch (Throwable ignored) {
            }
        }
        // otherwise: any continuable action other than FastRun that is currently doing
        if (parcoolGetMethod == null || parcoolIterActions == null
                || parcoolActionIsDoingMethod == null) return false;
        try {
            Object parkourability = parcoolGetMethod.invoke(null, player);
            if (parkourability == null) return false;
            Object actionsObj = parcoolIterActions.invoke(parkourability);
            if (!(actionsObj instanceof Iterable<?> actions)) return false;
            for (Object action : actions) {
                if (action == null) continue;
                // FastRun is always skipped. In the newer layout only ContinuableAction instances
                // are tested; in the older layout that class stays null, so every action is tested
                // with Action.isDoing.
                if (parcoolFastRunClass != null && parcoolFastRunClass.isInstance(action)) continue;
                if (parcoolContinuableClass != null && !parcoolContinuableClass.isInstance(action)) continue;
                if (Boolean.TRUE.equals(parcoolActionIsDoingMethod.invoke(action))) return true;
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    private static boolean parcoolInit;
    private static Method parcoolGetMethod;              // Parkourability.get(Player)
    private static Method parcoolIterActions;            // Parkourability.getActions() / getList()
    private static Method parcoolActionIsDoingMethod;    // isDoing()
    private static Class<?> parcoolFastRunClass;
    private static Class<?> parcoolContinuableClass;
    private static Method parcoolAnimatorGet;            // PlayerAnimator.get(AbstractClientPlayer)
    private static Method parcoolAnimatorTransform;      // PlayerAnimator.getCurrentTransformation()
    private static Class<?> parcoolClientPlayerClass;

    /**
     * The newer layout is tried first. Any failure clears its handles before the older layout is
     * tried, so the two layouts are never mixed. The client animator is bound separately.
     */
    private static void initParCool() {
        if (parcoolInit) return;
        parcoolInit = true;
        try {
            Class<?> pk = Class.forName("com.alrex.parcool.common.Parkourability");
            parcoolGetMethod = pk.getMethod("get", Player.class);
            parcoolIterActions = pk.getMethod("getActions");
            parcoolContinuableClass = Class.forName("com.alrex.parcool.api.action.ContinuableAction");
            parcoolActionIsDoingMethod = parcoolContinuableClass.getMethod("isDoing");
            try {
                parcoolFastRunClass = Class.forName("com.alrex.parcool.common.action.impl.FastRun");
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            // older ParCool layout (capability.Parkourability / getList / Action.isDoing);
            // clear anything half-bound first
            parcoolGetMethod = null; parcoolIterActions = null; parcoolActionIsDoingMethod = null; parcoolContinuableClass = null;
            try {
                Class<?> pk = Class.forName("com.alrex.parcool.common.capability.Parkourability");
                parcoolGetMethod = pk.getMethod("get", Player.class);
                parcoolIterActions = pk.getMethod("getList");
                Class<?> actionClass = Class.forName("com.alrex.parcool.common.action.Action");
                parcoolActionIsDoingMethod = actionClass.getMethod("isDoing");
                try {
                    parcoolFastRunClass = Class.forName("com.alrex.parcool.common.action.impl.FastRun");
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            parcoolClientPlayerClass = Class.forName("net.minecraft.client.player.AbstractClientPlayer");
            Class<?> an = Class.forName("com.alrex.parcool.client.animation.system.PlayerAnimator");
            parcoolAnimatorGet = an.getMethod("get", parcoolClientPlayerClass);
            parcoolAnimatorTransform = an.getMethod("getCurrentTransformation");
        } catch (Throwable ignored) {
            // Nulling only parcoolAnimatorGet turns the animator check off, because
            // computeParCoolActive requires all three handles. This happens wherever the client
            // player class or the animator can't be loaded.
            parcoolAnimatorGet = null;
        }
    }

    // External player animators (YSM, PlayerAnimator-based mods): whether one is active and
    // which PA_PARTS it animates. Client-side players use the per-tick cache.
    public static boolean isExternalPlayerAnimatorActive(Player player) {
        if (player == null) return false;
        if (cacheable(player)) return state(player).extAnim;
        // The uncached path gives the same result as State.extAnim.
        return YSM || computeExternalParts(player) != 0;
    }

    public static int externalAnimatedParts(Player player) {
        if (player == null) return 0;
        if (cacheable(player)) return state(player).extParts;
        return computeExternalParts(player);
    }

    // YSM owns every part.
    public static boolean externalOwnsPart(Player player, int part) {
        // part is a P_* bit index, not a mask. This check ignores the compat mode;
        // externalPartsForMode applies it.
        if (YSM) return true;
        return (externalAnimatedParts(player) & (1 << part)) != 0;
    }

    public static boolean externalOwnsArms(Player player) {
        int m = externalAnimatedParts(player);
        return YSM || (m & ((1 << P_RIGHT_ARM) | (1 << P_LEFT_ARM))) != 0;
    }

    public static boolean externalAnimatesArms(Player player) {
        int m = externalAnimatedParts(player);
        // The same arm test as externalOwnsArms, but YSM doesn't count.
        return (m & ((1 << P_RIGHT_ARM) | (1 << P_LEFT_ARM))) != 0;
    }

    public static boolean externalOwnsBody(Player player) {
        int m = externalAnimatedParts(player);
        return YSM || (m & ((1 << P_TORSO) | (1 << P_RIGHT_LEG) | (1 << P_LEFT_LEG))) != 0;
    }

    /**
     * Possible results: 0 for no animator or an idle one, 63 when parts can't be probed or probing
     * throws, and otherwise the mask of parts whose transforms change.
     */
    private static int computeExternalParts(Player player) {
        if (!isPlayerAnimatorPresent()) return 0;
        initPlayerAnimator();
        if (iAnimatedPlayerClass == null || getAnimationMethod == null || isActiveMethod == null
                || !iAnimatedPlayerClass.isInstance(player)) return 0;
        try {
            Object anim = getAnimationMethod.invoke(player);
            if (anim == null || !Boolean.TRUE.equals(isActiveMethod.invoke(anim))) return 0; // idle animator
            if (get3DTransformMethod == null || vec3fCtor == null) return 0x3F; // can't probe parts -> assume all
            int mask = 0;
            for (int i = 0; i < PA_PARTS.length; i++) {
                // Rotation is probed around 0 and position around 1000. A part counts as animated
                // if either probe shows a change.
                if (moves(anim, PA_PARTS[i], transformRotation, 0f)
                        || moves(anim, PA_PARTS[i], transformPosition, 1000f))
                    mask |= 1 << i;
            }
            // An active animation that moves no probed part is treated as arms-only, mask 12.
            return mask == 0 ? (1 << P_RIGHT_ARM) | (1 << P_LEFT_ARM) : mask; // active but nothing detected: assume the arms
        } catch (Throwable t) {
            return 0x3F; // probe failed: assume all parts
        }
    }

    // True if get3DTransform changes a probe value for this part and transform type;
    // two probes around the given base value are tried.
    private static boolean moves(Object anim, String part, Object type, float base) throws Exception {
        // With base 0 the probes are 0.123 and -0.321; with base 1000 they are 1000.123 and
        // 999.679. A null output is skipped, a missing transform type gives false, and any
        // reflection error propagates to computeExternalParts, which returns 63.
        if (type == null) return false;
        for (float s : new float[]{base + 0.123f, base - 0.321f}) {
            Object in = vec3fCtor.newInstance(s, s, s);
            Object out = get3DTransformMethod.invoke(anim, part, type, in);
            if (out == null) continue;
            float x = ((Number) vecX.invoke(out)).floatValue(), y = ((Number) vecY.invoke(out)).floatValue(), z = ((Number) vecZ.invoke(out)).floatValue();
            // A part counts as moving only if some component shifts by more than 1e-4, so float
            // rounding alone doesn't mark it.
            if (Math.abs(x - s) > 1e-4f || Math.abs(y - s) > 1e-4f || Math.abs(z - s) > 1e-4f) return true;
        }
        return false;
    }

    private static boolean playerAnimInit;
    private static Class<?> iAnimatedPlayerClass;
    private static Method getAnimationMethod;
    private static Method isActiveMethod;
    private static Method get3DTransformMethod;
    private static Class<?> vec3fClass;
    private static Constructor<?> vec3fCtor;
    private static Method vecX, vecY, vecZ;
    private static Object transformPosition, transformRotation; // TransformType enum constants
    private static Method firstPersonModeMethod;                // AnimationProcessor.getFirstPersonMode()

    /**
     * Any failure in the main try turns part probing off by nulling the transform method and
     * constructor, so active animators report all parts.
     */
    private static void initPlayerAnimator() {
        if (playerAnimInit) return;
        playerAnimInit = true;
        try {
            iAnimatedPlayerClass = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
            getAnimationMethod = iAnimatedPlayerClass.getMethod("playerAnimator_getAnimation");
            Class<?> processor = Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor");
            isActiveMethod = processor.getMethod("isActive");
            vec3fClass = Class.forName("dev.kosmx.playerAnim.core.util.Vec3f");
            Class<?> tt = Class.forName("dev.kosmx.playerAnim.api.TransformType");
            get3DTransformMethod = processor.getMethod("get3DTransform",
                    String.class, tt, vec3fClass);
            vec3fCtor = vec3fClass.getConstructor(float.class, float.class, float.class);
            vecX = vec3fClass.getMethod("getX");
            vecY = vec3fClass.getMethod("getY");
            vecZ = vec3fClass.getMethod("getZ");
            for (Object c : tt.getEnumConstants()) {
                String n = ((Enum<?>) c).name();
                if (n.equals("POSITION")) transformPosition = c;
                else if (n.equals("ROTATION")) transformRotation = c;
            }
            try {
                firstPersonModeMethod = processor.getMethod("getFirstPersonMode");
            } catch (Throwable ignored) { // no accessor: externalFirstPersonAnimation stays false
            }
        } catch (Throwable t) {
            // fall back to IAnimation.isActive if the processor's isActive couldn't be bound
            if (getAnimationMethod != null && isActiveMethod == null)
                try {
                    isActiveMethod = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation")
                            .getMethod("isActive");
                } catch (Throwable ignored) {
                }
            // part probing unavailable
            get3DTransformMethod = null;
            vec3fCtor = null;
        }
    }

    // The active external animation's first-person mode is THIRD_PERSON_MODEL or VANILLA.
    public static boolean externalFirstPersonAnimation(Player player) {
        // Compares the mode by enum constant name, so a mode whose class doesn't extend Enum, or a
        // null animation, gives false. The bindings come first, or the accessor is still unbound.
        initPlayerAnimator();
        if (player == null || firstPersonModeMethod == null || !isExternalPlayerAnimatorActive(player))
            return false;
        try {
            Object anim = getAnimationMethod.invoke(player);
            Object mode = anim == null ? null : firstPersonModeMethod.invoke(anim);
            if (!(mode instanceof Enum<?> e)) return false;
            String n = e.name();
            return n.equals("THIRD_PERSON_MODEL") || n.equals("VANILLA");
        } catch (Throwable t) {
            return false;
        }
    }

    // --- SittingPlus (reflection only) ---

    private static void initSittingPlus() {
        // The three groups bind independently, so a missing networking class doesn't stop key or
        // config access. The flag is set first, so the disarm call at the end, which calls back
        // into this method, returns immediately instead of recursing.
        if (sittingPlusInit) return;
        sittingPlusInit = true;
        try {
            Class<?> clientCls = Class.forName("com.saltywater.sittingplus.SittingPlusClient");
            spSitKeyField = clientCls.getDeclaredField("sitKey");
            spSitKeyField.setAccessible(true);
            spSitAnimPlayerField = clientCls.getDeclaredField("sitAnimationPlayer");
            spSitAnimPlayerField.setAccessible(true);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> cfgCls = Class.forName("com.saltywater.sittingplus.SittingPlusConfig");
            spGetConfigMethod = cfgCls.getMethod("getConfig");
            spAfkDelayField = cfgCls.getField("afkSitDelaySeconds");
        } catch (Throwable ignored) {
        }
        try {
            Class<?> netCls = Class.forName("com.saltywater.sittingplus.SittingPlusNetworking");
            spChannel = netCls.getField("CHANNEL").get(null);
            spSendToServerMethod = spChannel.getClass().getMethod("sendToServer", Object.class);
            spStartPacketCtor = Class.forName("com.saltywater.sittingplus.StartSitPacket")
                    .getConstructor(String.class, ResourceLocation.class);
            spStopPacketCtor = Class.forName("com.saltywater.sittingplus.StopSitPacket")
                    .getConstructor(String.class);
        } catch (Throwable ignored) {
        }
        disarmSittingPlusAfkBug();
    }

    /** Sets SittingPlus's AFK auto-sit delay to 0 when it is positive. Swallows all errors. */
    public static void disarmSittingPlusAfkBug() {
        // This runs again on every key poll, so a positive delay written back later is set to 0 at
        // the next poll.
        if (!SITTING_PLUS) return;
        initSittingPlus();
        if (spGetConfigMethod == null || spAfkDelayField == null) return;
        try {
            Object cfg = spGetConfigMethod.invoke(null);
            if (cfg != null && spAfkDelayField.getInt(cfg) > 0) spAfkDelayField.setInt(cfg, 0);
        } catch (Throwable ignored) {
        }
    }

    /** RECRAFTED handles sitting unless SittingPlus is loaded and the player-animator mode is OTHER_MOD. */
    public static boolean recraftedOwnsSitting() {
        // Depends only on the local player-animator mode: OTHER_MOD with SittingPlus loaded is the
        // only case where this mod stands down.
        return !SITTING_PLUS || CLIENT_MODES[F_PLAYER_ANIMATOR] != CompatMode.OTHER_MOD;
    }

    /** Whether SittingPlus's sit key is physically held this frame (keyboard keys only,
     *  false while a screen is open). When RECRAFTED owns sitting, this also clears
     *  SittingPlus's own sit animation and drains the key's clicks so SittingPlus
     *  doesn't act on them. */
    public static boolean pollSittingPlusKeyDown(long windowHandle, boolean screenOpen) {
        // Does nothing unless this mod owns sitting. The key state is read straight from the
        // window before the mapping is reset and drained, and the reset and drain happen even
        // while a screen is open.
        if (!SITTING_PLUS) return false;
        initSittingPlus();
        disarmSittingPlusAfkBug();
        if (!recraftedOwnsSitting() || spSitKeyField == null) return false;
        try {
            // SittingPlus's sit animation is cleared on every poll while this mod owns sitting, so
            // its own sit pose doesn't carry over.
            if (spSitAnimPlayerField != null && spSitAnimPlayerField.get(null) != null) spSitAnimPlayerField.set(null, null);
            Object keyObj = spSitKeyField.get(null);
            if (!(keyObj instanceof KeyMapping km)) return false;
            int code = km.getKey().m_84873_();
            boolean down = !screenOpen && code > 0 && km.getKey().m_84868_() == InputConstants.Type.KEYSYM
                    && InputConstants.m_84830_(windowHandle, code);
            km.m_7249_(false);
            while (km.m_90859_()) { /* drain pending clicks */ }
            return down;
        } catch (Throwable t) {
            return false;
        }
    }

    /** SittingPlus's sit animation player is currently set. */
    public static boolean isSittingPlusPlayerActive() {
        if (!SITTING_PLUS) return false;
        initSittingPlus();
        if (spSitAnimPlayerField == null) return false;
        // The field is read as static with a null receiver. Any failure counts as inactive.
        try { return spSitAnimPlayerField.get(null) != null; } catch (Throwable t) { return false; }
    }

    /** Asks the server, through SittingPlus's channel, to start the sit animation
     *  {@code sittingplus:<animPath>} for the player. */
    public static void sendSittingPlusSit(Player p, String animPath) {
        // The player's UUID is sent as a string. For example, animPath "sit_a" requests the
        // animation "sittingplus:sit_a", and a path that ResourceLocation rejects throws inside
        // the try, so nothing is sent.
        if (!SITTING_PLUS || p == null || animPath == null) return;
        initSittingPlus();
        if (spChannel == null || spSendToServerMethod == null || spStartPacketCtor == null) return;
        try {
            Object pkt = spStartPacketCtor.newInstance(p.m_20148_().toString(),
                    new ResourceLocation("sittingplus", animPath));
            spSendToServerMethod.invoke(spChannel, pkt);
        } catch (Throwable ignored) {
        }
    }

    /** Asks the server, through SittingPlus's channel, to stop the player's sit. */
    public static void sendSittingPlusStop(Player p) {
        // The packet carries only the player's UUID string. Nothing is sent if the channel or the
        // packet constructor couldn't be bound.
        if (!SITTING_PLUS || p == null) return;
        initSittingPlus();
        if (spChannel == null || spSendToServerMethod == null || spStopPacketCtor == null) return;
        try {
            Object pkt = spStopPacketCtor.newInstance(p.m_20148_().toString());
            spSendToServerMethod.invoke(spChannel, pkt);
        } catch (Throwable ignored) {
        }
    }

    private static boolean sittingPlusInit;
    private static Field spSitKeyField;          // SittingPlusClient.sitKey (static)
    private static Field spSitAnimPlayerField;   // SittingPlusClient.sitAnimationPlayer (static)
    private static Field spAfkDelayField;        // SittingPlusConfig.afkSitDelaySeconds
    private static Method spGetConfigMethod;     // SittingPlusConfig.getConfig()
    private static Object spChannel;             // SittingPlusNetworking.CHANNEL
    private static Method spSendToServerMethod;  // CHANNEL.sendToServer(Object)
    private static Constructor<?> spStartPacketCtor; // StartSitPacket(String uuid, ResourceLocation animId)
    private static Constructor<?> spStopPacketCtor;  // StopSitPacket(String uuid)

}
