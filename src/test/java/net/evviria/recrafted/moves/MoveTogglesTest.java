/*
 * Checks that a kick is refused when it is switched off by any of three sources: the config list,
 * or a bitmask in the player's persistent data under either of two keys. The loop sets one source
 * at a time by putting the kick's group bit into the mask. It then checks for a single refusing
 * Sync with move -1 and that dodge, in another group, stays allowed. The finally clears both the
 * config list and the tag, so each pass sees only its own source.
 */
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

class MoveTogglesTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void aKickSwitchedOffByTheConfigThePlayerOrAnotherModIsRefused() {
        // The three masks: the config list, the player's own and the API one (kept in the player's data).
        for (String source : List.of("config", "recrafted_moves_disabled", "recrafted_moves_api_disabled")) {
            ServerPlayer p = Game.player();
            if (source.equals("config")) MovesConfig.DISABLED_MOVES.set(List.of("Kick"));
            else p.getPersistentData().m_128405_(source, 1 << MoveToggles.group(Moves.KICK));
            try {
                MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
                Game.ticks(1);
                List<MovePackets.Sync> syncs = Game.received(p, MovePackets.Sync.class);
                assertEquals(List.of((byte) -1), syncs.stream().map(MovePackets.Sync::move).toList(), source);
                assertTrue(MoveToggles.allowed(p, Moves.DODGE), source + " leaves the other moves on");
            } finally {
                MovesConfig.DISABLED_MOVES.set(List.of());
                p.getPersistentData().m_128473_(source);
            }
        }
    }
}
