/*
 * Turns move ids into on/off switches: each id maps through GROUP to a key in KEYS, and a set of
 * keys becomes a bitmask with one bit per key index. The ServerPlayer overload of allowed checks a
 * move against the OR of the config, per-player and API masks. The file also holds the hotbar-slot
 * and item-id checks used to decide where moves may fire. Every method except that overload
 * depends only on its arguments.
 */
package net.evviria.recrafted.moves;

import java.util.Collection;
import java.util.Locale;

import net.evviria.recrafted.MovesConfig;
import net.minecraft.server.level.ServerPlayer;

/**
 * The disabled-moves vocabulary, matchers, and the pure policy predicates.
 */
public final class MoveToggles {
    private MoveToggles() {}

    /**
     * Each key's position is its bit in every mask, so reordering KEYS changes what an existing
     * mask disables.
     */
    public static final String[] KEYS = {"kick", "flyingKick", "sweep", "groundPound", "finisher",
            "shove", "shieldBash", "dodge", "roll", "slide", "vault", "breakfall", "parry",
            "wallKick", "mantle", "roundhouse", "jumpKick", "aerialManeuver", "punches"};

    /** Move id (0..21) -> index into {@link #KEYS}. */
    private static final byte[] GROUP = new byte[22];
    static {
        // Several ids share one group, so a single key switches them together; every id from 0 to
        // 21 is assigned.
        GROUP[0] = 0;   GROUP[1] = 1;   GROUP[2] = 2;
        GROUP[3] = 3;   GROUP[4] = 3;   GROUP[5] = 4;
        GROUP[6] = 5;   GROUP[14] = 6;  GROUP[7] = 7;
        GROUP[8] = 8;   GROUP[17] = 9;  GROUP[18] = 10;
        GROUP[13] = 11; GROUP[9] = 12;  GROUP[10] = 12;
        GROUP[11] = 13; GROUP[12] = 14; GROUP[15] = 15;
        GROUP[16] = 16; GROUP[19] = 17;
        GROUP[20] = 18; GROUP[21] = 18;
    }

    public static String key(byte move) {
        int g = group(move);
        // An invalid move falls back to "move" plus the id, e.g. "move-1".
        return g >= 0 && g < KEYS.length ? KEYS[g] : "move" + move;
    }

    /** Which KEYS entry gates this move, or -1 for an invalid move. */
    public static int group(byte move) {
        // The validity check comes first, so an out-of-range id never indexes GROUP.
        return Moves.valid(move) ? GROUP[move] : -1;
    }

    /** True unless the move's group bit is set in {@code offMask}; ungrouped moves are always allowed. */
    public static boolean allowed(int offMask, byte move) {
        int g = group(move);
        // Example: mask 5 (bits 0 and 2) blocks moves in groups 0 and 2 and allows all others.
        return g < 0 || (offMask & (1 << g)) == 0;
    }

    /** Keys -> bitmask, case-insensitive; unknown keys are ignored. */
    public static int mask(Collection<? extends String> keys) {
        int m = 0;
        for (String k : keys) {
            for (int i = 0; i < KEYS.length; i++)
                if (KEYS[i].toLowerCase(Locale.ROOT).equals(k.trim().toLowerCase(Locale.ROOT))) m |= 1 << i;
        }
        return m;
    }

    /**
     * Live gate for any code path about to start {@code move}: combines the server config, the
     * per-player setting and the API-disabled moves.
     */
    public static boolean allowed(ServerPlayer sp, byte move) {
        // A group is disabled if any of the three sources sets its bit.
        return allowed(MovesConfig.disabledMoves() | MoveServer.disabledMoves(sp) | MoveServer.apiDisabledMoves(sp), move);
    }

    /**
     * True when {@code selectedSlot} may fire combat moves under the hotbar policy.
     * {@code hotbarMask} bit i set = moves run on hotbar slot i. Non-hotbar slots (-1, 9+) are
     * always allowed; the gate only engages on the nine hotbar slots.
     */
    public static boolean isHotbarSlotAllowed(int selectedSlot, int hotbarMask) {
        // Example: slot 3 is allowed with mask 0b1000 and refused with mask 0.
        return selectedSlot < 0 || selectedSlot > 8 || (hotbarMask >> selectedSlot & 1) != 0;
    }

    /**
     * True when {@code itemId} ({@code "ns:path"}) matches a raw config {@code disabledItems} pattern.
     * A bare name matches a whole namespace or a {@code minecraft:} item; {@code *} is a wildcard;
     * patterns starting with {@code #} never match here.
     */
    public static boolean matchesDisabledPattern(String itemId, String rawPattern) {
        if (itemId == null || rawPattern == null) return false;
        String pat = rawPattern.trim().toLowerCase(Locale.ROOT);
        if (pat.isEmpty() || pat.startsWith("#")) return false;
        String id = itemId.toLowerCase(Locale.ROOT);
        // With neither a colon nor a star, "foo" matches any "foo:..." id and also
        // "minecraft:foo".
        if (!pat.contains(":") && !pat.contains("*")) return id.startsWith(pat + ":") || id.equals("minecraft:" + pat);
        if (!pat.contains("*")) return id.equals(pat);
        // Limit -1 keeps trailing empty parts; each non-empty part must then appear in order after
        // the end of the previous match.
        String[] parts = pat.split("\\*", -1);
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) continue;
            int idx = id.indexOf(part, pos);
            if (idx < 0) return false;
            // Without a leading *, the first part must sit at the very start of the id.
            if (i == 0 && !pat.startsWith("*") && idx != 0) return false;
            pos = idx + part.length();
        }
        // Without a trailing *, the id must also end with the last part: "minecraft:*_sword"
        // matches "minecraft:diamond_sword", and a bare "*" matches every id.
        return pat.endsWith("*") || id.endsWith(parts[parts.length - 1]);
    }

    /**
     * True when {@code (namespace, path)} names a magic or casting item from a known mod, or an
     * item whose path looks like a spellbook, wand, staff or scepter. {@code minecraft} and this
     * mod's own items never count.
     */
    public static boolean isMagicOrSpecialModItem(String namespace, String path) {
        if (namespace == null || path == null) return false;
        // Namespaces are compared exactly and with case, and any namespace not listed falls
        // through to the path checks.
        switch (namespace) {
            case "minecraft":
            case "recrafted_moves":
                return false;
            case "irons_spellbooks":
            case "slashblade":
            case "psi":
            case "hexcasting":
            case "mahoutsukai":
            case "ebwizardry":
            case "wizards_reborn": return true;
            case "ars_nouveau":
                return path.contains("spell") || path.contains("wand") || path.contains("caster")
                        || path.contains("enchanter") || path.contains("tome");
            default:
                return path.contains("spellbook") || path.contains("spell_book") || path.contains("spell_scroll")
                        || path.contains("grimoire") || path.contains("slashblade") || path.contains("caster_tome")
                        || path.contains("casting_")
                        || path.endsWith("_wand") || path.startsWith("wand_")
                        || path.endsWith("_staff") || path.startsWith("staff_")
                        || path.endsWith("_scepter") || path.endsWith("_sceptre");
        }
    }
}
