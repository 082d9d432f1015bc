/*
 * Defines move ids 0 to 16 and parallel per-move tables indexed by id, with COUNT (17) as the
 * bound that every table's length matches. resolve turns an input intent and the player's state
 * into a move id. canChain decides whether a new move may interrupt the current one at time t. The
 * other helpers classify ids, and len, impact and hits check the bounds before they read a table.
 */
package net.evviria.recrafted.moves;

public final class Moves {
    private Moves() {}

    /**
     * Each id is an index into the tables below, and NONE falls outside 0..COUNT-1. Adding a move
     * means giving it an entry in every table and raising COUNT.
     */
    public static final byte NONE = -1, KICK = 0, FLY_KICK = 1, SWEEP = 2, STOMP = 3, STOMP_LAND = 4, FINISHER = 5, SHOVE = 6,
            DODGE = 7, ROLL = 8, PARRY = 9, RIPOSTE = 10, WALL_KICK = 11, MANTLE = 12, LAND_ROLL = 13, SHIELD_BASH = 14,
            ROUNDHOUSE = 15, JUMP_KICK = 16, COUNT = 17;

    /**
     * Move durations, in the same time units as t in canChain; a move whose t passes its length
     * can always be followed.
     */
    public static final float[] LEN = {
            0.62F, 0.82F, 0.72F, 2.40F, 0.55F, 1.05F, 0.50F, 0.40F, 0.64F, 0.45F, 0.52F, 0.46F, 0.62F, 0.70F, 0.46F, 0.80F, 0.60F };
    /**
     * The time into the move at which contact lands. canChain uses it to gate chaining, so KICK
     * (0.22) can chain into ROUNDHOUSE from t = 0.22.
     */
    public static final float[] IMPACT = {
            0.22F, 0.30F, 0.30F, 0.00F, 0.02F, 0.58F, 0.16F, 0.00F, 0.00F, 0.00F, 0.18F, 0.10F, 0.00F, 0.00F, 0.14F, 0.42F, 0.22F };
    public static final int[] STAMINA = { 20, 32, 22, 24, 0, 28, 16, 18, 24, 12, 0, 14, 8, 0, 18, 24, 22 };
    public static final int[] COOLDOWN = { 8, 16, 12, 14, 0, 20, 8, 6, 10, 14, 0, 4, 6, 0, 12, 10, 10 };
    public static final int[] IFRAMES = { 0, 0, 0, 0, 0, 6, 0, 7, 10, 0, 6, 0, 0, 10, 0, 0, 0 };
    /**
     * A reach of zero marks a move that never hits, which is how hits decides.
     */
    public static final float[] REACH = { 2.8F, 3.4F, 2.7F, 0, 3.2F, 3.0F, 2.5F, 0, 0, 0, 2.8F, 0, 0, 0, 2.5F, 2.7F, 3.0F };
    public static final float[] CONE = {
            0.55F, 0.45F, 0.25F, 0, -1F, 0.55F, 0.45F, 0, 0, 0, 0.35F, 0, 0, 0, 0.55F, -1F, 0.45F };
    public static final float[] DAMAGE = { 4, 6, 3, 0, 3, 9, 1, 0, 0, 0, 5, 0, 0, 0, 3, 5, 5 };
    public static final float[] KNOCK = { 1.15F, 1.80F, 0.25F, 0, 1.0F, 0.60F, 1.70F, 0, 0, 0, 0.90F, 0, 0, 0, 1.10F, 1.35F, 1.35F };
    public static final float[] LIFT = { 0.30F, 0.45F, 0.55F, 0, 0.55F, -0.20F, 0.25F, 0, 0, 0, 0.30F, 0, 0, 0, 0.25F, 0.35F, 0.35F };
    public static final int[] STUN = { 12, 22, 40, 0, 18, 30, 8, 0, 0, 0, 40, 0, 0, 0, 20, 16, 16 };

    public static final float PARRY_WINDOW = 0.32F, STAMINA_MAX = 100F, STAMINA_REGEN = 1.25F;
    public static final int STAMINA_DELAY = 14, CHAIN_WINDOW = 14;

    public static final byte DIR_FWD = 0, DIR_BACK = 1, DIR_LEFT = 2, DIR_RIGHT = 3;

    public static final byte I_KICK = 0, I_DODGE = 1, I_SHOVE = 2, I_PARRY = 3, I_AIR_JUMP = 4;

    /**
     * True for every id except RIPOSTE, STOMP_LAND and LAND_ROLL, including NONE and out-of-range
     * ids.
     */
    public static boolean predicted(byte move) {
        return move != RIPOSTE && move != STOMP_LAND && move != LAND_ROLL;
    }

    public static boolean planted(byte move) {
        return move == KICK || move == ROUNDHOUSE || move == FINISHER || move == SWEEP || move == SHOVE
                || move == SHIELD_BASH || move == PARRY || move == RIPOSTE || move == STOMP_LAND;
    }

    /**
     * For a kick, being airborne chooses by pitch: 50 gives STOMP and 30 gives JUMP_KICK. On the
     * ground the first true test wins in this order: downed, sprinting, crouching, chaining, so a
     * sprinting, crouching player gets FLY_KICK.
     */
    public static byte resolve(byte intent, boolean onGround, boolean sprinting, boolean crouching, float pitch,
            boolean chaining, boolean downed, boolean blocking, boolean ledgeReady, boolean wallReady, byte dir) {
        return switch (intent) {
            case I_KICK -> {
                if (!onGround) yield pitch > 40 ? STOMP : JUMP_KICK;
                yield downed ? FINISHER : sprinting ? FLY_KICK : crouching ? SWEEP : chaining ? ROUNDHOUSE : KICK;
            }
            // Dodging in the air yields NONE. ROLL needs both sprinting and a forward direction;
            // any other ground dodge is DODGE.
            case I_DODGE -> !onGround ? NONE : sprinting && dir == DIR_FWD ? ROLL : DODGE;
            case I_SHOVE -> blocking ? SHIELD_BASH : SHOVE;
            case I_PARRY -> PARRY;
            case I_AIR_JUMP -> onGround ? NONE : ledgeReady ? MANTLE : wallReady ? WALL_KICK : NONE;
            default -> NONE;
        };
    }

    /**
     * Any input is accepted when nothing valid is playing or t is past the move's length;
     * otherwise only the listed exceptions allow chaining. Example: a dodge out of KICK is allowed
     * once t reaches 0.22 + 0.1 = 0.32, but never out of a non-hitting move such as MANTLE before
     * it ends.
     */
    public static boolean canChain(byte current, float t, byte input) {
        if (current == NONE || !valid(current)) return true;
        if (t > LEN[current]) return true;
        if (current == PARRY) return input != PARRY && t > PARRY_WINDOW;
        if (current == KICK && input == ROUNDHOUSE) return t >= IMPACT[KICK];
        if (input == DODGE || input == ROLL) return hits(current) && t >= IMPACT[current] + 0.1F;
        if (input == WALL_KICK || input == MANTLE) return (current == WALL_KICK || current == JUMP_KICK) && t > 0.2F;
        if (current == STOMP) return false;
        return false;
    }

    /**
     * Guards table indexing: NONE (-1) and COUNT (17) both fail.
     */
    public static boolean valid(byte move) {
        return move >= 0 && move < COUNT;
    }

    public static float len(byte move) {
        return valid(move) ? LEN[move] : 0;
    }

    public static float impact(byte move) {
        return valid(move) ? IMPACT[move] : 0;
    }

    public static boolean isKick(byte move) {
        return move == KICK || move == FLY_KICK || move == SWEEP || move == FINISHER || move == ROUNDHOUSE
                || move == JUMP_KICK || move == STOMP_LAND;
    }

    /**
     * Punch ids 20 and 21 of the move list MoveToggles ("punches") and MoveProgression use; this
     * table has no punch moves yet, so no valid id here is a punch.
     */
    public static boolean isPunch(byte move) {
        return move == 20 || move == 21;
    }

    public static boolean hits(byte move) {
        return valid(move) && REACH[move] > 0;
    }

    /**
     * Every valid move except PARRY counts as full-body; invalid ids and NONE do not.
     */
    public static boolean fullBody(byte move) {
        return valid(move) && move != PARRY;
    }
}
