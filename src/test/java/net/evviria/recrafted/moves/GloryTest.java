/*
 * Tests the glory kill chain: a mob worn below a health share opens a kill window (Glory.reeling),
 * an Execute packet starts a chain of timed beats, and only the chain's last beat kills. A silent
 * Execute starts a takedown when the player crouches behind a mob facing away, and is refused when
 * the mob can see the player. Outcomes are read from Glory's static fields and from the GloryCue
 * phases sent to the player.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.client.GloryClient;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;

class GloryTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    private static List<Byte> cues(ServerPlayer p) {
        return Game.received(p, MovePackets.GloryCue.class).stream().map(MovePackets.GloryCue::phase).toList();
    }

    /**
     * Runs the started chain up to just before its last beat, checks the mark still stands, then
     * lands it and lets the move (and the client's camera) play out.
     */
    private static void killOnLastBeat(LivingEntity z) {
        // Tick offsets of each beat of the move just started; the last entry is when the kill
        // lands.
        int[] at = Glory.beats(Glory.lastMove);
        // The execute was handled at the start of the tick after it was sent.
        Game.ticks(at[at.length - 1] - 2);
        assertTrue(z.m_6084_(), "earlier beats never kill");
        Game.ticks(1);
        assertFalse(z.m_6084_(), "the last beat kills");
        // The move's full length plus 30 ticks lets the move and the client's camera play out
        // before the caller checks results.
        Game.ticks(Glory.length(Glory.lastMove) + 30);
    }

    @Test
    void wearingAMobDownOpensAWindowAndTheChainKillsOnItsLastBeat() {
        ServerPlayer p = Game.barehanded();
        p.f_36093_ = 100;
        LivingEntity z = Game.zombieAhead(2);
        // At 8 health a 3-point hit leaves 5 of the zombie's 20, below the 30% that opens the
        // window.
        z.m_21153_(8);
        z.m_6469_(p.m_269291_().m_269075_(p), 3);
        Game.ticks(1);
        assertEquals(Glory.KILL, Glory.reeling(z), "below 30% health the kill window opens");
        assertTrue(MoveServer.stunned(z), "and the mob reels");
        assertEquals(z.m_19879_(), GloryClient.lastOpen, "the client marks the window");

        // Stamina 50 with regeneration pushed to never, so reaching 75 can only come from the
        // kill's refund of 25.
        MoveServer.state(p).stamina = 50;
        MoveServer.state(p).regenAt = Long.MAX_VALUE;
        MovesNetwork.toServer(new MovePackets.Execute(z.m_19879_()));
        Game.ticks(1);
        assertEquals(z.m_19879_(), Glory.lastStart);
        assertTrue(Glory.running(p));
        assertEquals(Glory.NONE, Glory.reeling(z), "the window is spent");
        killOnLastBeat(z);
        assertEquals(Glory.beats(Glory.lastMove).length, Glory.beats);
        assertEquals(75, MoveServer.state(p).stamina, "the kill gives stamina back");
        assertFalse(z.m_9236_().m_45976_(ExperienceOrb.class, z.m_20191_().m_82400_(2)).isEmpty(), "and experience");
        List<Byte> phases = cues(p);
        // Phase 0 marks the window opening and 2 the start; one phase 3 follows for each beat.
        assertEquals(List.of((byte) 0, (byte) 2), phases.subList(0, 2), "open, then start");
        assertEquals(Glory.beats(Glory.lastMove).length, phases.stream().filter(b -> b == 3).count(), "a cue per beat");
    }

    @Test
    void noWindowNoGloryAndAHealthyMobOpensNone() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(2);
        // The same hit at full health stays above the threshold, so no window opens and request
        // refuses.
        z.m_6469_(p.m_269291_().m_269075_(p), 3);
        assertEquals(Glory.NONE, Glory.reeling(z));
        assertFalse(Glory.request(p, z.m_19879_()));
        assertFalse(Glory.running(p));
    }

    @Test
    void silentTakedownFromACrouchBehindAnUnawareMob() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = Game.zombieAhead(1.5);
        // The zombie faces away from the player (+z), who crouches behind it.
        z.f_20883_ = z.f_20885_ = 0;
        p.m_20260_(true);
        try {
            // The extra true asks for the silent takedown.
            MovesNetwork.toServer(new MovePackets.Execute(z.m_19879_(), true));
            Game.ticks(1);
            assertEquals("", Glory.lastRefusal);
            assertTrue(Glory.silent(Glory.lastMove));
            killOnLastBeat(z);
        } finally {
            // The crouch is released even if an assertion fails, since the player is shared with
            // later tests.
            p.m_20260_(false);
        }
        assertFalse(cues(p).contains((byte) 4), "no refusal");
    }

    @Test
    void silentTakedownOnAnAwareMobIsRefused() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(1.5);
        MovesNetwork.toServer(new MovePackets.Execute(z.m_19879_(), true));
        Game.ticks(1);
        assertEquals("noticed", Glory.lastRefusal, "standing in front of it");
        assertFalse(Glory.running(p));
        // Phase 4 is the refusal cue, sent once.
        assertEquals(List.of((byte) 4), cues(p));
    }
}
