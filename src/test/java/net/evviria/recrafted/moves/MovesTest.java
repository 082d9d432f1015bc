/*
 * Tests the pure rules in Moves without starting a game. resolve picks a move from an intent and
 * the stance flags, and canChain decides whether a new move may interrupt one already running,
 * given its elapsed seconds.
 */
package net.evviria.recrafted.moves;

import static net.evviria.recrafted.moves.Moves.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MovesTest {
    private static byte kick(boolean ground, boolean sprint, boolean crouch, float pitch, boolean chain, boolean downed) {
        // Fixes the three later flags false and the direction forward so only kick-relevant inputs
        // vary.
        return resolve(I_KICK, ground, sprint, crouch, pitch, chain, downed, false, false, false, DIR_FWD);
    }

    @Test
    void kickIntentResolvesByPriority() {
        // Each case drops one flag, walking down the priority. Downed wins with finisher, then
        // sprint gives fly kick, crouch gives sweep, chain gives roundhouse, and otherwise a plain
        // kick.
        assertEquals(FINISHER, kick(true, true, true, 0, true, true));
        assertEquals(FLY_KICK, kick(true, true, true, 0, true, false));
        assertEquals(SWEEP, kick(true, false, true, 0, true, false));
        assertEquals(ROUNDHOUSE, kick(true, false, false, 0, true, false));
        assertEquals(KICK, kick(true, false, false, 0, false, false));
        // In the air the pitch splits stomp from jump kick between 40 and 41 degrees.
        assertEquals(STOMP, kick(false, false, false, 41, false, true));
        assertEquals(JUMP_KICK, kick(false, false, false, 40, false, true));
    }

    @Test
    void otherIntentsResolveByStance() {
        // A sprinting forward dodge on the ground is a roll, sideways it is a dodge, and in the
        // air with no stance it resolves to nothing.
        assertEquals(ROLL, resolve(I_DODGE, true, true, false, 0, false, false, false, false, false, DIR_FWD));
        assertEquals(DODGE, resolve(I_DODGE, true, true, false, 0, false, false, false, false, false, DIR_LEFT));
        assertEquals(NONE, resolve(I_DODGE, false, false, false, 0, false, false, false, false, false, DIR_FWD));
        // The eighth argument turns a shove into a shield bash. For an air jump, ninth and tenth
        // both true give a mantle, only the tenth gives a wall kick, and on the ground an air jump
        // is nothing.
        assertEquals(SHIELD_BASH, resolve(I_SHOVE, true, false, false, 0, false, false, true, false, false, DIR_FWD));
        assertEquals(MANTLE, resolve(I_AIR_JUMP, false, false, false, 0, false, false, false, true, true, DIR_FWD));
        assertEquals(WALL_KICK, resolve(I_AIR_JUMP, false, false, false, 0, false, false, false, false, true, DIR_FWD));
        assertEquals(NONE, resolve(I_AIR_JUMP, true, false, false, 0, false, false, false, true, true, DIR_FWD));
    }

    @Test
    void parryLocksInputUntilItsWindowPasses() {
        // Until PARRY_WINDOW has passed nothing chains from a parry. Just after it a dodge may,
        // but a new parry waits for the whole LEN.
        assertFalse(canChain(PARRY, PARRY_WINDOW, DODGE));
        assertTrue(canChain(PARRY, PARRY_WINDOW + 0.01f, DODGE));
        assertFalse(canChain(PARRY, PARRY_WINDOW + 0.01f, PARRY));
        assertTrue(canChain(PARRY, LEN[PARRY] + 0.01f, PARRY));
    }

    @Test
    void dodgesCancelOnlyHittingMovesAfterTheirImpact() {
        // A dodge may cut a kick only once 0.1 s past impact; 0.09 is too early. A stomp still
        // refuses a dodge at 1 s, while a roundhouse may follow a kick right at impact.
        assertFalse(canChain(KICK, IMPACT[KICK] + 0.09f, DODGE));
        assertTrue(canChain(KICK, IMPACT[KICK] + 0.1f, ROLL));
        assertFalse(canChain(STOMP, 1f, DODGE));
        assertTrue(canChain(KICK, IMPACT[KICK], ROUNDHOUSE));
    }
}
