/*
 * Drives the finisher flow through the test harness: a mob is knocked down with
 * MoveServer.knockdown, the client sends an Execute packet, and one tick later Finishers either
 * starts a windup or records why it refused in lastRefusal. The static veto flag is read by an
 * event-bus listener that start registers once, so a test that sets it must clear it before the
 * next test runs. Assertions read the static last* fields and the packets Game.received captured
 * for the player.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.api.FinisherEvent;
import net.evviria.recrafted.client.FinisherClient;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

class FinishersTest {
    /**
     * Read on every FinisherEvent by the listener below; while true it records the event's style
     * and cancels it, as another mod's listener could.
     */
    private static boolean veto;
    private static String vetoedStyle;

    @BeforeAll
    static void start() {
        Game.start();
        // Registered once for the whole class, so this listener stays on the bus across tests and
        // only veto decides whether it acts.
        MinecraftForge.EVENT_BUS.addListener((FinisherEvent e) -> {
            if (veto) {
                vetoedStyle = e.getStyle();
                e.setCanceled(true);
            }
        });
    }

    /** A player with a full attack charge and a zombie knocked down two blocks ahead. */
    private static LivingEntity downedZombie(ServerPlayer p) {
        // Full charge first, then a fresh zombie, which takes the requested 40-tick fall in full.
        p.f_36093_ = 100;
        LivingEntity z = Game.zombieAhead(2);
        // knockdown returns the ticks actually applied, so 40 means the fall took effect
        // unshortened.
        assertEquals(40, MoveServer.knockdown(z, 40, p, 100));
        return z;
    }

    @Test
    void knockdownHoldsTheMobDownThenLeavesItImmune() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(2);
        // World time at the fall; downUntil must be exactly 40 ticks past it.
        long now = z.m_9236_().m_46467_();
        assertEquals(40, MoveServer.knockdown(z, 40, p, 100));
        assertTrue(MoveServer.isDown(z) && MoveServer.stunned(z));
        assertEquals(now + 40, MoveServer.downUntil(z));
        assertEquals(z.m_19879_(), Finishers.lastFell, "the fall is stored");
        assertEquals(List.of(40), Game.received(p, MovePackets.Downed.class).stream().map(MovePackets.Downed::ticks).toList(),
                "tracking clients are told");
        // While the mob is down a second knockdown returns 0 instead of extending the fall.
        assertEquals(0, MoveServer.knockdown(z, 40, p, 100), "already down");

        // 41 ticks carry the mob past its 40-tick fall: it is up again but immune.
        Game.ticks(41);
        assertFalse(MoveServer.isDown(z));
        assertTrue(MoveServer.downImmune(z));
        assertEquals(0, MoveServer.knockdown(z, 40, p, 100), "immune after getting up");
        // 100 more ticks outlast the immunity, so a shorter 20-tick knockdown then goes through in
        // full.
        Game.ticks(100);
        assertEquals(20, MoveServer.knockdown(z, 20, p, 100), "the immunity runs out");
        // Victim and attacker swapped: with the player as victim the result is 0.
        assertEquals(0, MoveServer.knockdown(p, 20, z, 100), "players are never knocked down");
    }

    @Test
    void chargedExecuteOnADownedMobRunsTheFinisher() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = downedZombie(p);
        // The Execute packet is handled on the next server tick, hence the single tick before
        // checking.
        MovesNetwork.toServer(new MovePackets.Execute(z.m_19879_()));
        Game.ticks(1);
        // An empty lastRefusal means the execute was accepted.
        assertEquals("", Finishers.lastRefusal);
        assertTrue(Finishers.pending(p));
        assertFalse(Finishers.finishable(z), "one execution per fall");
        assertEquals(List.of((byte) 0), cues(p), "the windup cue");

        // Advancing by the fist style's windup length lands the blow exactly on its impact tick.
        Game.ticks(Finishers.WINDUP[Finishers.STYLE_FIST]);
        assertFalse(Finishers.pending(p));
        assertEquals(z.m_19879_(), Finishers.lastImpact);
        // Bare fists: the +50% boost, raised to the fist floor of 4.
        assertEquals(z.m_21233_() - 4f, z.m_21223_(), 1e-4);
        assertEquals(List.of((byte) 0, (byte) 1), cues(p), "and the impact cue");
        assertTrue(MoveServer.isDown(z), "the victim stays down after the blow");
        // The same cues reached the client's handler.
        assertEquals(z.m_19879_(), FinisherClient.lastCue);
        assertEquals(z.m_19879_(), FinisherClient.lastCueImpact);
    }

    private static List<Byte> cues(ServerPlayer p) {
        return Game.received(p, MovePackets.FinisherCue.class).stream().map(MovePackets.FinisherCue::phase).toList();
    }

    @Test
    void unchargedOrOutOfReachExecuteIsRefused() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = downedZombie(p);
        // Charge dropped to zero after the knockdown, so the charge check is the only difference
        // from the accepted case.
        p.f_36093_ = 0;
        MovesNetwork.toServer(new MovePackets.Execute(z.m_19879_()));
        Game.ticks(1);
        assertEquals("plain", Finishers.lastRefusal, "in reach it falls back to a plain attack");
        assertEquals(z.m_19879_(), Finishers.lastFallback);
        assertFalse(Finishers.pending(p));
        assertTrue(z.m_21223_() < z.m_21233_());
        assertTrue(Finishers.finishable(z), "the fall is still there to execute");

        // A new zombie six blocks away: the player is charged but the mob is too far for an
        // execute.
        p = Game.player();
        p.f_36093_ = 100;
        LivingEntity far = Game.zombieAhead(6);
        MoveServer.knockdown(far, 40, p, 100);
        MovesNetwork.toServer(new MovePackets.Execute(far.m_19879_()));
        Game.ticks(1);
        assertEquals("out of reach", Finishers.lastRefusal);
        // Out of reach even the plain-attack fallback does nothing: health stays full and no cue
        // is sent.
        assertEquals(far.m_21233_(), far.m_21223_());
        assertTrue(cues(p).isEmpty());
    }

    @Test
    void anotherModCancellingTheFinisherEventLeavesAPlainAttack() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = downedZombie(p);
        // The finally clears veto even if ticking throws, so the shared listener cannot cancel
        // finishers in later tests.
        veto = true;
        try {
            MovesNetwork.toServer(new MovePackets.Execute(z.m_19879_()));
            Game.ticks(1);
        } finally {
            veto = false;
        }
        // The listener saw the fist style before cancelling; the cancelled finisher becomes a
        // plain attack, and the fall stays finishable.
        assertEquals("fist", vetoedStyle);
        assertEquals("plain", Finishers.lastRefusal);
        assertFalse(Finishers.pending(p));
        assertTrue(Finishers.finishable(z));
    }
}
