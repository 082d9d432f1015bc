package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;

/** A client's parkour state at the server: kept, charged and relayed to the players tracking it. */
class ParkourStateTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void theStateIsKeptItsCostChargedAndItIsRelayedWithoutCost() {
        ServerPlayer sp = Game.player();
        MoveServer.S s = MoveServer.state(sp);
        s.stamina = 100;
        // The id the client claims is not trusted: the relay names the sender.
        MovesNetwork.toServer(new MovePackets.ParkourState(-5, (byte) 3, (byte) 1, (byte) 6));
        Game.ticks(1);
        assertEquals(3, s.parkour);
        assertEquals(94, s.stamina, 0.001);
        List<MovePackets.ParkourState> relayed = Game.received(sp, MovePackets.ParkourState.class);
        assertEquals(List.of(new MovePackets.ParkourState(sp.m_19879_(), (byte) 3, (byte) 1, (byte) 0)), relayed);

        // A state-only packet charges nothing; with stamina off neither does a cost.
        MovesNetwork.toServer(new MovePackets.ParkourState(sp.m_19879_(), (byte) 0, (byte) 0, (byte) 0));
        Game.ticks(1);
        assertEquals(0, s.parkour);
        assertEquals(94, s.stamina, 0.001);
        MovesConfig.STAMINA.set(false);
        try {
            MovesNetwork.toServer(new MovePackets.ParkourState(sp.m_19879_(), (byte) 1, (byte) 0, (byte) 10));
            Game.ticks(1);
            assertEquals(94, s.stamina, 0.001);
            assertEquals(1, s.parkour);
        } finally {
            MovesConfig.STAMINA.set(true);
        }
        assertEquals(3, Game.received(sp, MovePackets.ParkourState.class).size(), "every state is relayed");
    }
}
