package net.evviria.recrafted;

import java.util.List;

import net.evviria.recrafted.moves.MoveToggles;
import net.minecraftforge.common.ForgeConfigSpec;

public final class MovesConfig {
    public static final ForgeConfigSpec SPEC;

    /** Master switch: kicks, shoves, dodges/rolls, parry, wall-kick/mantle, breakfall. */
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    /** Player-vs-player combat (also requires server pvp). */
    public static final ForgeConfigSpec.BooleanValue PVP;
    /** Moves consume stamina. */
    public static final ForgeConfigSpec.BooleanValue STAMINA;
    public static final ForgeConfigSpec.BooleanValue BREAK_BLOCKS;
    /** Kick/shove/finisher damage multiplier. */
    public static final ForgeConfigSpec.DoubleValue DAMAGE;
    /** Stun multiplier for players (vs full mob stun). */
    public static final ForgeConfigSpec.DoubleValue PVP_STUN;
    /** Move groups switched off for everyone (names from MoveToggles.KEYS). */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_MOVES;
    /** Stamina a glide costs per second (rising costs more). */
    public static final ForgeConfigSpec.DoubleValue GLIDER_STAMINA;
    /** With Paraglider installed, its stamina carries Recrafted's. */
    public static final ForgeConfigSpec.BooleanValue PARAGLIDER_STAMINA;
    /** Default mode: techniques unlock through the progression tree (off = every move available). */
    public static final ForgeConfigSpec.BooleanValue PROGRESSION_MODE;
    /** Techniques unlock only by operator command (/recraftedmoves unlock). */
    public static final ForgeConfigSpec.BooleanValue UNLOCK_BY_COMMANDS;
    /** Hits wound mobs' legs and arms: slowed, weaker, severed, crawling. */
    public static final ForgeConfigSpec.BooleanValue WOUNDED_LIMBS;
    /** Weapons carry their own stances, reach and swings from the weapon profiles. */
    public static final ForgeConfigSpec.BooleanValue WEAPON_STANCES;
    /** Charged attacks execute downed mobs. */
    public static final ForgeConfigSpec.BooleanValue FINISHERS;
    /** Sneaking and crawling hide the player from mobs. */
    public static final ForgeConfigSpec.BooleanValue STEALTH;
    /** Wearing a mob down opens a glory kill window. */
    public static final ForgeConfigSpec.BooleanValue STAGGERS;
    /** Scale of the stance damage bonuses (finishers: up to +50%). */
    public static final ForgeConfigSpec.DoubleValue STANCE_DAMAGE;
    /** Hits fill a mob's posture; a full posture breaks into a knockdown (bosses: a stagger). */
    public static final ForgeConfigSpec.BooleanValue POSTURE;
    /** How far players' hits and moves push mobs. */
    public static final ForgeConfigSpec.EnumValue<MobKnockback> MOB_KNOCKBACK;
    /** Fire on mobs burns in belts (legs, torso, head) with heat, flame, char and cover. */
    public static final ForgeConfigSpec.BooleanValue LIVING_FIRE;
    /** Mobs burning at the legs can set the blocks they stand on alight. */
    public static final ForgeConfigSpec.BooleanValue MOBS_SPREAD_FIRE;
    /** Arrows in the upper quarter of a target deal +50% as a headshot. */
    public static final ForgeConfigSpec.BooleanValue HEADSHOTS;
    /** Sprinting into a closed door or gate bursts it open. */
    public static final ForgeConfigSpec.BooleanValue DOOR_BARGE;
    /** Bare-fist swings chain into a four-beat combo. */
    public static final ForgeConfigSpec.BooleanValue FIST_COMBO;
    /** Damage multiplier of the fist chain's fourth beat. */
    public static final ForgeConfigSpec.DoubleValue FIST_FINISHER_DAMAGE;

    /** Mobs tagged recrafted_moves:guards raise a guard against a flurry of hits. */
    public static final ForgeConfigSpec.BooleanValue MOB_GUARDS;
    /** Mobs tagged recrafted_moves:tactical hop back from a close player. */
    public static final ForgeConfigSpec.BooleanValue MOB_HOPS;
    /** Mobs tagged recrafted_moves:heavy_attackers wind up telegraphed heavy attacks. */
    public static final ForgeConfigSpec.BooleanValue MOB_HEAVY_ATTACKS;
    /** Passive animals flee from a player running at them. */
    public static final ForgeConfigSpec.BooleanValue SKITTISH_ANIMALS;
    /** Metal gear out in a thunderstorm can draw lightning. */
    public static final ForgeConfigSpec.BooleanValue METAL_LIGHTNING;

    /** Mob knockback modes: full vanilla, pushed but never lifted, or none. */
    public enum MobKnockback { FULL, NO_LAUNCH, NONE }

    static {
        // All keys sit under the "moves" section, so the config file paths are moves.enabled,
        // moves.pvp and so on; renaming a key drops the value a user saved under it.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("moves");
        ENABLED = b.comment("Recrafted player moves: kicks, shoves, dodges, rolls, parry, wall kick, mantle, breakfall")
                .define("enabled", true);
        PVP = b.comment("Moves can hit other players (also requires pvp)").define("pvp", true);
        STAMINA = b.comment("Moves cost stamina (regenerates over time)").define("stamina", true);
        DAMAGE = b.comment("Damage multiplier for kicks / shoves / finishers")
                .defineInRange("damageMultiplier", 1.0, 0.0, 5.0);
        PVP_STUN = b.comment("Stun length on players (PvP) relative to mobs. Stuns on the same "
                + "target also have diminishing returns (no stun-lock by a group)")
                .defineInRange("pvpStunScale", 0.6, 0.0, 1.0);
        BREAK_BLOCKS = b.comment("Kicks smash glass panes / doors open, the ground pound breaks grass & flowers (respects mobGriefing)")
                .define("environment", true);
        DISABLED_MOVES = b.comment("Moves switched off for everyone: " + String.join(", ", MoveToggles.KEYS))
                .defineList("disabledMoves", List.of(), o -> o instanceof String);
        PROGRESSION_MODE = b.comment("Progression mode by default: techniques unlock from attribute levels and quests "
                + "(players may switch it for themselves)").define("progressionMode", false);
        UNLOCK_BY_COMMANDS = b.comment("Techniques unlock only through /recraftedmoves unlock (XP still scales stats)")
                .define("unlockByCommands", false);
        GLIDER_STAMINA = b.comment("Stamina the glider costs per second aloft (rising costs 35% more)")
                .defineInRange("gliderStamina", 6.0, 0.0, 100.0);
        PARAGLIDER_STAMINA = b.comment("With Paraglider installed, Recrafted stamina costs and refunds go to Paraglider's stamina")
                .define("paragliderStamina", true);
        WOUNDED_LIMBS = b.comment("Hits wound mobs' legs and arms: a hurt leg slows, a hurt arm hits weaker, "
                + "an arm can be cut off, and a mob with both legs out crawls")
                .define("woundedLimbs", true);
        WEAPON_STANCES = b.comment("Weapons take their stances, reach and swings from the weapon profiles")
                .define("weaponStances", true);
        FINISHERS = b.comment("A charged attack on a knocked-down mob executes it")
                .define("finishers", true);
        STEALTH = b.comment("Stealth: sneaking and crawling hide you from mobs, unaware mobs take extra damage and can be taken down")
                .define("stealth", true);
        STAGGERS = b.comment("Wearing a mob down opens a glory kill window (heavy mobs: critical windows)")
                .define("staggers", true);
        STANCE_DAMAGE = b.comment("Scale of the stance damage bonuses (finishers deal up to +50% at 1 or more)")
                .defineInRange("stanceDamage", 1.0, 0.0, 2.0);
        POSTURE = b.comment("Posture: hits fill a mob's posture pool; a full pool breaks it (knockdown, or a long stun for bosses)")
                .define("posture", true);
        MOB_KNOCKBACK = b.comment("Knockback on mobs from players' hits and moves: FULL, NO_LAUNCH (pushed, never lifted) or NONE")
                .defineEnum("mobKnockback", MobKnockback.FULL);
        LIVING_FIRE = b.comment("Living fire: mobs burn in belts that heat, flame, char and lose their wool, fur or cloth")
                .define("livingFire", true);
        MOBS_SPREAD_FIRE = b.comment("Mobs burning at the legs can set flammable ground alight (also needs doFireTick and mobGriefing)")
                .define("mobsSpreadFire", true);
        HEADSHOTS = b.comment("Arrows hitting the upper quarter of a target deal +50% damage as a headshot")
                .define("headshots", true);
        DOOR_BARGE = b.comment("Sprinting into a closed door or gate bursts it open and knocks back whoever stands behind")
                .define("doorBarge", true);
        FIST_COMBO = b.comment("Bare-fist swings chain into a four-beat combo ending in a finisher")
                .define("fistCombo", true);
        FIST_FINISHER_DAMAGE = b.comment("Damage multiplier of the fist combo's fourth beat")
                .defineInRange("fistFinisherDamage", 1.5, 0.0, 5.0);
        MOB_GUARDS = b.comment("Mobs tagged recrafted_moves:guards raise a guard after a flurry of hits: front hits halved, "
                + "their own melee held; a kick, shove or shield break breaks it")
                .define("mobGuards", true);
        MOB_HOPS = b.comment("Mobs tagged recrafted_moves:tactical hop back from a close player after a short tell (twice per fight)")
                .define("mobHops", true);
        MOB_HEAVY_ATTACKS = b.comment("Mobs tagged recrafted_moves:heavy_attackers now and then wind up a telegraphed sweep or crush")
                .define("mobHeavyAttacks", true);
        SKITTISH_ANIMALS = b.comment("Passive animals flee from a player running at them without their food in hand")
                .define("skittishAnimals", true);
        METAL_LIGHTNING = b.comment("Holding or wearing metal out in a thunderstorm can draw a lightning strike (after a warning)")
                .define("metalLightning", true);
        b.pop();
        // SPEC must be built after every define and after pop(), since the builder is finished
        // here and the values read from it.
        SPEC = b.build();
    }

    private MovesConfig() {}

    /** The disabled moves as a MoveToggles mask; none while the config cannot be read. */
    public static int disabledMoves() {
        try {
            return MoveToggles.mask(DISABLED_MOVES.get());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The default progression mode; classic (off) while the config cannot be read. */
    public static boolean progressionMode() {
        try {
            return PROGRESSION_MODE.get();
        } catch (Exception e) {
            return false;
        }
    }

    /** Command mode: techniques unlock only by operator grant; off while the config cannot be read. */
    public static boolean unlockByCommands() {
        try {
            return UNLOCK_BY_COMMANDS.get();
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether Paraglider's stamina carries Recrafted's; on while the config cannot be read. */
    public static boolean paragliderStamina() {
        try {
            return PARAGLIDER_STAMINA.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether hits wound mobs' limbs; on while the config cannot be read. */
    public static boolean woundedLimbs() {
        try {
            return WOUNDED_LIMBS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether weapon stances and profiles apply; on while the config cannot be read. */
    public static boolean weaponStances() {
        try {
            return WEAPON_STANCES.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether finishers on downed mobs are on; on while the config cannot be read. */
    public static boolean finishers() {
        try {
            return FINISHERS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether stealth is on; on while the config cannot be read. */
    public static boolean stealth() {
        try {
            return STEALTH.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether glory kill windows open; on while the config cannot be read. */
    public static boolean staggers() {
        try {
            return STAGGERS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** The stance damage scale; 1 while the config cannot be read. */
    public static float stanceDamage() {
        try {
            return STANCE_DAMAGE.get().floatValue();
        } catch (Exception e) {
            return 1f;
        }
    }

    /** Whether posture applies; on while the config cannot be read. */
    public static boolean posture() {
        try {
            return POSTURE.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether arrows score headshots; on while the config cannot be read. */
    public static boolean headshots() {
        try {
            return HEADSHOTS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether door barging is on; on while the config cannot be read. */
    public static boolean doorBarge() {
        try {
            return DOOR_BARGE.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether mobs burn by living fire; on while the config cannot be read. */
    public static boolean livingFire() {
        try {
            return LIVING_FIRE.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether burning mobs spread fire to blocks; on while the config cannot be read. */
    public static boolean mobsSpreadFire() {
        try {
            return MOBS_SPREAD_FIRE.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** The mob knockback mode; FULL while the config cannot be read. */
    public static MobKnockback mobKnockback() {
        try {
            return MOB_KNOCKBACK.get();
        } catch (Exception e) {
            return MobKnockback.FULL;
        }
    }

    /** Whether tagged mobs raise guards; on while the config cannot be read. */
    public static boolean mobGuards() {
        try {
            return MOB_GUARDS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether tagged mobs hop back; on while the config cannot be read. */
    public static boolean mobHops() {
        try {
            return MOB_HOPS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether tagged mobs make heavy attacks; on while the config cannot be read. */
    public static boolean mobHeavyAttacks() {
        try {
            return MOB_HEAVY_ATTACKS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether animals flee running players; on while the config cannot be read. */
    public static boolean skittishAnimals() {
        try {
            return SKITTISH_ANIMALS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /** Whether metal draws lightning in storms; on while the config cannot be read. */
    public static boolean metalLightning() {
        try {
            return METAL_LIGHTNING.get();
        } catch (Exception e) {
            return true;
        }
    }
}
