/*
 * Tests how the server handles a move intent from the client. A kick that lands hurts and throws
 * the target, costs stamina, and sends Sync and Hit packets. A MoveEvent.Start listener can cancel
 * it, and a move on cooldown or without enough stamina is refused with a correcting Sync. The
 * tests also cover stamina regeneration after its delay and the diminishing returns of stuns. Each
 * test reads MoveServer.state for the player and the packets it received after Game.ticks.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.api.MoveEvent;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

class MoveServerTest {
    /**
     * Read by the listener registered once in start. The listener stays on the bus for the whole
     * class, so each test that sets the flag must clear it in a finally.
     */
    private static boolean veto;

    @BeforeAll
    static void start() {
        Game.start();
        MinecraftForge.EVENT_BUS.addListener((MoveEvent.Start e) -> { if (veto) e.setCanceled(true); });
    }

    private static void kick() {
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
    }

    private static void dodge() {
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_DODGE, Moves.DIR_LEFT, Moves.DODGE));
    }

    /**
     * The move byte of every Sync the player received, in order.
     */
    private static List<Byte> syncedMoves(ServerPlayer p) {
        return Game.received(p, MovePackets.Sync.class).stream().map(MovePackets.Sync::move).toList();
    }

    @Test
    void kickIntentFromTheClientHitsKnocksBackAndCostsStamina() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(1.5);
        kick();
        Game.ticks(6);
        assertTrue(z.m_21223_() < z.m_21233_(), "the kick hurts the zombie");
        assertTrue(z.m_20184_().f_82481_ > 0.1, "and throws it away from the player");
        // The cost is taken once from full stamina.
        assertEquals(100 - Moves.STAMINA[Moves.KICK], MoveServer.state(p).stamina);
        assertEquals(List.of(Moves.KICK), syncedMoves(p));
        assertTrue(Game.received(p, MovePackets.Hit.class).stream().anyMatch(h -> h.move() == Moves.KICK && h.target() == z.m_19879_()));
    }

    @Test
    void cancelledStartEventStopsTheMove() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(1.5);
        veto = true;
        try {
            kick();
            Game.ticks(6);
        } finally {
            veto = false;
        }
        assertEquals(z.m_21233_(), z.m_21223_());
        assertEquals(100, MoveServer.state(p).stamina);
        // The client predicted the kick, so a Sync naming NONE tells it to drop the kick.
        assertEquals(List.of(Moves.NONE), syncedMoves(p), "the predicting client is corrected");
    }

    @Test
    void moveOnCooldownOrWithoutStaminaIsRefusedWithACorrectingSync() {
        ServerPlayer p = Game.player();
        dodge();
        // LEN is in seconds, so this waits the dodge's length in ticks plus one. The dodge has
        // ended, but its cooldown has not, so the second dodge is refused.
        Game.ticks((int) (Moves.LEN[Moves.DODGE] * 20) + 1);
        dodge();
        Game.ticks(1);
        assertEquals(List.of(Moves.DODGE, Moves.NONE), syncedMoves(p), "the dodge is over but still cooling down");
        // The refusing Sync carries current stamina, which is still one dodge's cost below 100.
        assertEquals(100 - Moves.STAMINA[Moves.DODGE], Game.received(p, MovePackets.Sync.class).get(1).stamina());

        p = Game.player();
        // Half the kick's cost is too little, so the kick is refused with NONE.
        MoveServer.state(p).stamina = Moves.STAMINA[Moves.KICK] * 0.5f;
        kick();
        Game.ticks(1);
        assertEquals(List.of(Moves.NONE), syncedMoves(p));
    }

    @Test
    void staminaRegeneratesAfterTheDelayAndIsSentInSteps() {
        ServerPlayer p = Game.player();
        kick();
        // The kick leaves 80 and nothing comes back during STAMINA_DELAY.
        Game.ticks(Moves.STAMINA_DELAY - 1);
        assertEquals(80, MoveServer.state(p).stamina, "no regen within the delay");
        Game.ticks(4);
        assertEquals(85, MoveServer.state(p).stamina, 0.01);
        // Only one Stamina packet, at 85, shows stamina is sent in steps rather than every tick.
        assertEquals(List.of(85f), Game.received(p, MovePackets.Stamina.class).stream().map(MovePackets.Stamina::value).toList());
        Game.ticks(20);
        // Twenty more ticks refill it and it stops at 100.
        assertEquals(100, MoveServer.state(p).stamina);
    }

    @Test
    void stunHasDiminishingReturns() {
        Game.player();
        LivingEntity z = Game.zombieAhead(3);
        // stun returns the ticks it added. A second 20-tick stun while the first still has 20 to
        // run adds 0.
        assertEquals(20, MoveServer.stun(z, 20));
        assertTrue(MoveServer.stunned(z));
        assertEquals(0, MoveServer.stun(z, 20), "a re-stun adds nothing while the first has as long to run");
        Game.ticks(21);
        assertFalse(MoveServer.stunned(z));
        // Right after recovery a 20-tick stun gives 7, that is 35% of 20.
        assertEquals(7, MoveServer.stun(z, 20), "right after recovery a stun is cut to 35%");

        LivingEntity w = Game.zombieAhead(5);
        MoveServer.stun(w, 20);
        Game.ticks(10);
        // Ten ticks in, 10 remain; the re-stun adds 7, moving the end from tick 20 to 27, so the
        // player is still stunned at tick 25.
        assertEquals(7, MoveServer.stun(w, 20), "a re-stun halfway through adds 35%");
        Game.ticks(15);
        assertTrue(MoveServer.stunned(w), "the added ticks run on from the first stun's end");
    }
}
