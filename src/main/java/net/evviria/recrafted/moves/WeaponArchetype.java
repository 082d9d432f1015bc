/*
 * Defines the byte codes for weapon archetypes and grips, and turns names or attack stats into
 * those codes. Names from profiles go through byName and gripByName, which accept the canonical
 * names plus aliases and return -1 for anything else. fromStats and defaultGrip supply values when
 * no profile gives them, and effectiveGrip limits a grip to what the hands allow.
 */
package net.evviria.recrafted.moves;

import java.util.Locale;

/**
 * Weapon archetypes and grips: the closed vocabulary that weapon profiles refer to by name.
 */
public final class WeaponArchetype {

    private WeaponArchetype() {}

    /** Not a weapon. */
    public static final byte NONE = -1;
    /** Bare hands / fist weapons. */
    public static final byte FIST = 0;
    /** Swords, katanas, sabres. */
    public static final byte BLADE = 1;
    /** Spears, tridents, halberds, pikes. */
    public static final byte POLEARM = 2;
    /** Axes, hammers, maces. */
    public static final byte HEAVY = 3;
    /** Knives and short blades. */
    public static final byte DAGGER = 4;

    /**
     * Number of real archetypes: codes 0 to COUNT-1 index NAMES and the per-archetype arrays, so
     * NONE (-1) must never be used as an index.
     */
    public static final byte COUNT = 5;

    /** Archetype names, as used by a profile's {@code "default_for"} and {@code "archetype"}. */
    public static final String[] NAMES = {"fist", "blade", "polearm", "heavy", "dagger"};

    public static boolean valid(byte archetype) {
        return archetype >= 0 && archetype < COUNT;
    }

    public static String name(byte archetype) {
        return valid(archetype) ? NAMES[archetype] : "none";
    }

    /**
     * Trims and lowercases before matching, so " Sword " becomes "sword", misses NAMES and maps to
     * BLADE through the aliases; null, blank or unknown text gives NONE.
     */
    public static byte byName(String name) {
        if (name == null) return NONE;
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (byte i = 0; i < COUNT; i++) if (NAMES[i].equals(key)) return i;
        return switch (key) {
            case "unarmed", "cqc", "fists" -> FIST;
            case "sword", "katana", "sabre", "saber" -> BLADE;
            case "spear", "trident", "halberd", "pike", "glaive" -> POLEARM;
            case "axe", "hammer", "mace", "club" -> HEAVY;
            case "knife", "short_blade", "sai" -> DAGGER;
            default -> NONE;
        };
    }

    // ---- grip ----

    public static final byte GRIP_ONE = 0;
    public static final byte GRIP_TWO = 1;
    public static final byte GRIP_REVERSE = 2;

    /**
     * Indexed by the GRIP_ codes, so the loop position in gripByName is the grip code itself.
     */
    public static final String[] GRIPS = {"one_hand", "two_hand", "reverse"};

    /**
     * Works like byName: "Two_Hand" normalizes to "two_hand" and returns GRIP_TWO from index 1;
     * null or unknown text returns -1, which profiles read as an unset grip.
     */
    public static byte gripByName(String name) {
        if (name == null) return -1;
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (byte i = 0; i < GRIPS.length; i++) if (GRIPS[i].equals(key)) return i;
        return switch (key) {
            case "one", "single", "one_handed" -> GRIP_ONE;
            case "two", "both", "two_handed" -> GRIP_TWO;
            case "reversed", "ice_pick" -> GRIP_REVERSE;
            default -> -1;
        };
    }

    /** The grip a weapon of this archetype is held in when no profile says otherwise. */
    public static byte defaultGrip(byte archetype) {
        return switch (archetype) {
            case POLEARM, HEAVY -> GRIP_TWO;
            case DAGGER -> GRIP_REVERSE;
            default -> GRIP_ONE;
        };
    }

    /**
     * What a weapon is, derived from its held attack attributes: {@code speed} is attack speed (base 4 plus
     * modifiers), {@code damage} is attack damage (base 1 plus modifiers).
     */
    public static byte fromStats(float speed, float damage) {
        // Written in negated form so that a NaN speed or damage also fails; speed 4 with damage 1
        // (no modifiers added) is not a weapon.
        if (!(damage > 1.0f && speed > 0.0f)) return NONE;  // no real attack: not a weapon
        // Checked before the heavy rule, so speed 2.0 with damage 9 is a DAGGER; speed 0.9 with
        // damage 9 is HEAVY, and speed 1.6 with damage 7 falls through to BLADE. This method never
        // returns FIST or POLEARM.
        if (speed >= 2.0f) return DAGGER;                     // fast weapons
        if (speed <= 1.0f && damage >= 7.0f) return HEAVY;    // slow and hard-hitting
        return BLADE;
    }

    /**
     * The grip actually played: two-handed without a free offhand degrades to one-handed.
     */
    public static byte effectiveGrip(byte grip, boolean offhandFree) {
        // Only GRIP_TWO changes; a reverse or one-handed grip is returned as given whatever the
        // offhand holds.
        return grip == GRIP_TWO && !offhandFree ? GRIP_ONE : grip;
    }
}
