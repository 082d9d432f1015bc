/*
 * Describes one weapon profile and builds it from JSON, and holds the tuning schema the resolver
 * uses. parse checks names through WeaponArchetype and stores each tuning key as a float, leaving
 * unset slots NaN. merge later layers that sparse array over the archetype's default profile and
 * then over the built-in numbers from defaults. A built profile does not change: its item and tag
 * lists are wrapped read-only.
 */
package net.evviria.recrafted.moves;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A weapon profile: which items it applies to, which archetype they play as, how they are held, their tuning
 * values and, optionally, their combo graph.
 */
public final class WeaponProfile {

    // ---- tuning schema ----

    public static final int T_DAMAGE = 0;
    public static final int T_LUNGE_REACH = 1;
    public static final int T_LUNGE_PUSH = 2;
    public static final int T_PIERCE_PER_ARMOR = 3;
    public static final int T_PIERCE_MAX = 4;
    public static final int T_BACKSTAB = 5;
    public static final int T_BRACE = 6;
    public static final int T_SHIELD_BREAK_TICKS = 7;
    public static final int T_KNOCKDOWN_TICKS = 8;
    public static final int T_SWEEP_RADIUS = 9;
    public static final int T_SWEEP_TARGETS = 10;
    public static final int T_WEIGHT = 11;
    public static final int T_REACH_BONUS = 12;    // extra entity reach in blocks, 0 = none
    public static final int T_FLANK = 13;

    /** Tuning keys as written in a profile's {@code "tuning"} object, indexed by the T_ constants. */
    public static final String[] TUNING = {
            "damage", "lunge_reach", "lunge_push", "pierce_per_armor", "pierce_max",
            "backstab", "brace", "shield_break_ticks", "knockdown_ticks", "sweep_radius", "sweep_targets",
            "weight", "reach_bonus", "flank_dodge",
    };

    /** Upper bound each numeric tuning value is clamped to when parsed. */
    static final float[] MAX = {
            2.0f, 5.0f, 0.8f, 0.1f, 0.5f, 1.0f, 3.0f, 400.0f, 100.0f, 4.0f, 8.0f, 1.0f, 1.5f, 1.0f,
    };

    /** Built-in tuning per weapon archetype. */
    public static float[] defaults(byte archetype) {
        // The array starts all zero, so any field an archetype's case does not set has no effect;
        // each call builds a fresh array, so callers may overwrite it.
        float[] t = new float[TUNING.length];
        t[T_DAMAGE] = 1.0f;                 // multiplier: baseline is 1, never 0
        // NONE and unknown codes take the empty default branch, which leaves only the damage
        // multiplier of 1.
        switch (archetype) {
            case WeaponArchetype.FIST -> t[T_KNOCKDOWN_TICKS] = 30.0f;
            case WeaponArchetype.BLADE -> {
                t[T_PIERCE_PER_ARMOR] = 0.02f;
                t[T_PIERCE_MAX] = 0.2f;
                t[T_WEIGHT] = 0.3f;
            }
            case WeaponArchetype.POLEARM -> {
                t[T_LUNGE_REACH] = 4.2f;
                t[T_LUNGE_PUSH] = 0.45f;
                t[T_BRACE] = 1.5f;
                t[T_SWEEP_RADIUS] = 3.0f;
                t[T_SWEEP_TARGETS] = 4.0f;
                t[T_KNOCKDOWN_TICKS] = 15f;
                t[T_REACH_BONUS] = 0.5f;     // polearms out-reach fists and blades
                t[T_WEIGHT] = 0.5f;
            }
            case WeaponArchetype.HEAVY -> {
                t[T_SHIELD_BREAK_TICKS] = 100.0f;
                t[T_KNOCKDOWN_TICKS] = 30.0f;
                t[T_WEIGHT] = 1.0f;
            }
            case WeaponArchetype.DAGGER -> {
                t[T_BACKSTAB] = 0.5f;
                t[T_FLANK] = 1.0f;
                t[T_WEIGHT] = 0.1f;
            }
            default -> { }
        }
        return t;
    }

    /** The item's own profile beats the archetype's default profile beats the built-in default; NaN means unset. */
    public static float[] merge(WeaponProfile own, WeaponProfile def, byte archetype) {
        // Works field by field: the own value when set, else the default profile's, else this
        // built-in value. Example: own damage NaN, default profile damage 1.2 and built-in 1.0
        // give 1.2; with both profiles NaN it stays 1.0. Either profile may be null.
        float[] out = defaults(archetype);
        for (int i = 0; i < out.length; i++) {
            float o = own == null ? Float.NaN : own.tune(i);
            float d = def == null ? Float.NaN : def.tune(i);
            if (!Float.isNaN(o)) out[i] = o;
            else if (!Float.isNaN(d)) out[i] = d;
        }
        return out;
    }

    // ---- the model ----

    public final String id;
    /** Plays as this archetype; -1 when neither "archetype" nor "default_for" is given. */
    public final byte archetype;
    /** The archetype this profile is the default for, or -1. */
    public final byte defaultFor;
    /** How it is held; -1 = inherit (default profile, else the archetype's natural grip). */
    public final byte grip;
    /** Precedence among profiles matching the same item: higher wins. */
    public final int priority;
    /** Item ids this profile applies to (lowercase namespace:path). */
    public final List<String> items;
    /** Item tag names (without the leading #) this profile applies to. */
    public final List<String> tags;
    /** The weapon's combo graph; null when the profile has none. */
    public final ComboGraph graph;

    /** Sparse tuning, indexed by the T_ constants; {@link Float#NaN} = unset. */
    final float[] tuning;

    /**
     * Stores the arguments as given; parse passes read-only lists and a freshly filled tuning
     * array.
     */
    WeaponProfile(String id, byte archetype, byte defaultFor, byte grip, int priority,
                  List<String> items, List<String> tags, ComboGraph graph, float[] tuning) {
        this.id = id;
        this.archetype = archetype;
        this.defaultFor = defaultFor;
        this.grip = grip;
        this.priority = priority;
        this.items = items;
        this.tags = tags;
        this.graph = graph;
        this.tuning = tuning;
    }

    /**
     * An out-of-range field reads as NaN, the same as an unset one, so merge skips it.
     */
    public float tune(int field) {
        return field < 0 || field >= tuning.length ? Float.NaN : tuning[field];
    }

    // ---- parsing ----

    /** Parse one profile; any malformed part throws, so the profile is skipped whole. */
    public static WeaponProfile parse(String id, JsonObject j) {
        // Read before "archetype" because the archetype defaults to it: a profile with only
        // "default_for": "polearm" plays as POLEARM.
        byte defaultFor = -1;
        if (j.has("default_for")) {
            defaultFor = WeaponArchetype.byName(j.get("default_for").getAsString());
            if (defaultFor == WeaponArchetype.NONE)
                throw new IllegalArgumentException("unknown default_for \"" + j.get("default_for").getAsString()
                        + "\" (archetypes: " + String.join(", ", WeaponArchetype.NAMES) + ")");
        }
        // A present "archetype" overrides, so default_for "blade" with archetype "dagger" is the
        // blade default but plays as DAGGER; with neither key arch stays -1.
        byte arch = defaultFor;
        if (j.has("archetype")) {
            arch = WeaponArchetype.byName(j.get("archetype").getAsString());
            if (arch == WeaponArchetype.NONE)
                throw new IllegalArgumentException("unknown archetype \"" + j.get("archetype").getAsString()
                        + "\" (archetypes: " + String.join(", ", WeaponArchetype.NAMES) + ")");
        }
        // -1 means the grip is inherited; an explicit grip must name a known grip or the whole
        // profile is rejected.
        byte grip = -1;
        if (j.has("grip")) {
            grip = WeaponArchetype.gripByName(j.get("grip").getAsString());
            if (grip < 0)
                throw new IllegalArgumentException("unknown grip \"" + j.get("grip").getAsString()
                        + "\" (grips: " + String.join(", ", WeaponArchetype.GRIPS) + ")");
        }
        List<String> items = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        // Entries are lowercased, and a leading # moves the rest into tags, so "#Minecraft:Swords"
        // becomes tag "minecraft:swords"; blank entries are dropped. A value of the wrong JSON
        // type throws, which rejects the profile.
        if (j.has("items")) for (JsonElement e : j.getAsJsonArray("items")) {
            String v = e.getAsString().trim().toLowerCase(Locale.ROOT);
            if (v.startsWith("#")) tags.add(v.substring(1));         // item-tag binding
            else if (!v.isEmpty()) items.add(v);
        }
        // A profile that is neither a default nor bound to any item or tag could never be chosen,
        // so it is rejected instead of being kept.
        if (defaultFor == WeaponArchetype.NONE && items.isEmpty() && tags.isEmpty())
            throw new IllegalArgumentException("neither \"items\" nor \"default_for\": the profile would apply to nothing");
        float[] t = new float[TUNING.length];
        // NaN marks keys the JSON left out, so merge can tell them apart from an explicit 0.
        Arrays.fill(t, Float.NaN);
        // Numeric values are clamped to 0..MAX[k], so "pierce_max": 3 is stored as 0.5 and a
        // negative weight as 0; booleans skip the clamp.
        if (j.has("tuning")) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("tuning").entrySet()) {
            // A negative index means the key is not in TUNING; an unknown key rejects the whole
            // profile instead of being ignored.
            int k = ComboGraph.indexOf(TUNING, e.getKey());
            if (k < 0) throw new IllegalArgumentException("unknown tuning \"" + e.getKey()
                    + "\" (tuning: " + String.join(", ", TUNING) + ")");
            // boolean values are stored as 1/0
            t[k] = e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isBoolean()
                    ? (e.getValue().getAsBoolean() ? 1f : 0f)
                    : ComboGraph.clampF(e.getValue().getAsFloat(), 0f, MAX[k]);
        }
        // The combo object goes to ComboGraph.parse; if that throws, the profile is skipped like
        // any other malformed part.
        ComboGraph g = j.has("combo") ? ComboGraph.parse(j.getAsJsonObject("combo")) : null;
        // A missing priority counts as 0; ties between equal priorities are settled by load order
        // in the resolver.
        int priority = j.has("priority") ? j.get("priority").getAsInt() : 0;
        return new WeaponProfile(id, arch, defaultFor, grip, priority,
                Collections.unmodifiableList(items), Collections.unmodifiableList(tags), g, t);
    }
}
