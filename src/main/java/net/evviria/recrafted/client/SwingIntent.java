/*
 * Maps a swing's context to one of three intent bytes, using byte target codes and held-item
 * codes. local uses the click when it is at most 2 ticks old, and otherwise the current aim and
 * use key.
 */
package net.evviria.recrafted.client;

/**
 * What a swing means: combat, work or use. Decided for the local player from its click and aim,
 * and inferred for other players from their target and held item.
 */
public final class SwingIntent {
    private SwingIntent() {}

    public static final byte COMBAT = 0, WORK = 1, USE = 2;
    public static final byte T_MISS = 0, T_BLOCK = 1, T_ENTITY = 2;

    /** The local player's swing, with no offhand weapon. {@code destroying} always means work;
     * a click within the last 2 ticks decides over the current aim. */
    public static byte local(boolean destroying, int sinceClick, boolean clickUse, byte clickTarget,
            boolean clickCombat, boolean useDown, byte aimTarget, boolean aimCombat) {
        return local(destroying, sinceClick, clickUse, clickTarget, clickCombat,
                useDown, aimTarget, aimCombat, false);
    }

    /** As above; with an offhand weapon, a miss or a combat target always reads as combat. */
    public static byte local(boolean destroying, int sinceClick, boolean clickUse, byte clickTarget,
            boolean clickCombat, boolean useDown, byte aimTarget, boolean aimCombat,
            boolean offhandWeapon) {
        if (destroying) return WORK;
        if (offhandWeapon) {
            // A negative sinceClick means there was no click; 0, 1 and 2 count as recent.
            boolean recent = sinceClick >= 0 && sinceClick <= 2;
            byte t = recent ? clickTarget : aimTarget;
            boolean c = recent ? clickCombat : aimCombat;
            // Example: a recent click that missed returns COMBAT even when clickUse is set,
            // because this check comes first.
            if (t == T_MISS || (t == T_ENTITY && c)) return COMBAT;
        }
        // Example: sinceClick 1, no use click and a block target give WORK. sinceClick 3 falls
        // through to the use key and the aim.
        if (sinceClick >= 0 && sinceClick <= 2) return clickUse ? USE : target(clickTarget, clickCombat);
        return useDown ? USE : target(aimTarget, aimCombat);
    }

    private static byte target(byte target, boolean combat) {
        if (target == T_BLOCK) return WORK;
        if (target == T_ENTITY && !combat) return WORK;
        return COMBAT; // a miss and a combat target read the same
    }

    /** Another player's swing, inferred from its target and held-item code. On a combat target
     * it is combat when the target was just hurt or a weapon is held, otherwise use. */
    public static byte remote(byte target, boolean combat, boolean justHurt, byte held) {
        // These held codes return USE before the target is looked at.
        if (held == 14 || held == 15) return USE;
        if (target == T_ENTITY) {
            if (!combat) return WORK;
            return (justHurt || weapon(held)) ? COMBAT : USE;
        }
        // A miss falls through to COMBAT.
        if (target == T_BLOCK) return (held == 9 || held == 10) ? USE : WORK;
        return COMBAT;
    }

    public static boolean weapon(byte held) { // held-item codes that count as weapons
        return held == 1 || held == 2 || held == 8;
    }

    /** The swing kind from the click source, the held-item code and whether a block was hit. */
    public static byte kind(byte src, byte held, boolean onBlock) {
        // The checks run in order, so a source of 1 wins over every held code.
        if (src == 1) return 6;
        if (held == 15) return 7;
        if (held == 14) return 8;
        if (onBlock && (held == 2 || held == 4 || held == 5)) return 6;
        return 10;
    }
}
