/*
 * Checks the sense pulse end to end in a running game. Four entities are spawned at set distances,
 * a key mapping is held down, and the test ticks until SenseClient.pulses moves, then reads
 * SenseClient.shown for each entity. It then releases the key and waits SenseClient.LET_GO + 1
 * ticks to check that the outlines are dropped again.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** The sense pulse as the start joins it: crouched and still, the moving enemies about light up. */
class SenseTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void clear() {
        // Releases the held key after every test, a failed one included, so later tests do not
        // start with it down.
        Minecraft.m_91087_().f_91066_.f_92090_.setDown(false);
        Game.player();
    }

    private static Entity spawn(EntityType<?> type, double x, double z) {
        Entity e = type.m_20615_(Game.start().level);
        e.m_7678_(x, 1, z, 0, 0);
        Game.start().level.m_7967_(e);
        return e;
    }

    @Test
    void aPulseOutlinesTheMovingEnemiesAndTheCloseOnesUntilThePlayerMovesOn() {
        Game.player();
        Entity walker = spawn(EntityType.f_20501_, 8.5, 0.5);
        Entity idleFar = spawn(EntityType.f_20501_, -10.5, 0.5);
        // The two still ones sit 10.5 and 5.5 blocks out from the origin, on either side of the
        // distance within which the assertions below expect a still entity to be sensed.
        Entity idleNear = spawn(EntityType.f_20501_, 0.5, 5.5);
        Entity pig = spawn(EntityType.f_20510_, 0.5, -8.5);
        Minecraft.m_91087_().f_91066_.f_92090_.setDown(true);
        int pulses = SenseClient.pulses;
        // Stops at the first tick the pulse counter changes, or after 120 ticks. The velocity is
        // set again each tick so the walker and the pig keep moving throughout.
        for (int i = 0; i < 120 && SenseClient.pulses == pulses; i++) {
            walker.m_20256_(new Vec3(0.1, 0, 0));
            pig.m_20256_(new Vec3(0, 0, -0.1));
            Game.ticks(1);
        }
        assertEquals(pulses + 1, SenseClient.pulses, "crouched and still: a pulse");
        assertTrue(SenseClient.shown(walker) && walker.m_142038_(), "the walking zombie glows");
        assertTrue(SenseClient.shown(idleNear), "a still one close by is sensed too");
        assertFalse(SenseClient.shown(idleFar), "a still one farther off is not");
        assertFalse(SenseClient.shown(pig), "animals are no enemies");

        Minecraft.m_91087_().f_91066_.f_92090_.setDown(false);
        Game.ticks(SenseClient.LET_GO + 1);
        assertFalse(SenseClient.shown(walker) || walker.m_142038_(), "standing up lets the outlines go");
    }
}
