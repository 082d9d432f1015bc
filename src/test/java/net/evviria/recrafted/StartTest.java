/*
 * Boots the mod once through Game.start. It checks the construction and channel log lines, that
 * the kick-hit sound resolves by its registry key, that both config specs are registered, and that
 * a joining player gets a reply over the network channel.
 */
package net.evviria.recrafted;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.evviria.recrafted.client.PlayerAnimConfig;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.StandInStart;
import net.minecraftforge.registries.ForgeRegistries;

class StartTest {
    @Test
    void modStartsAndRegistersItsSoundsConfigsChannelAndHandlers() {
        StandInStart s = Game.start();
        // Matched against the captured boot output, so the exact log wording must stay as written.
        assertTrue(s.output.contains("Constructed mod recrafted_moves (net.evviria.recrafted.RecraftedMoves)"));
        assertEquals(MovesSounds.P_KICK_HIT.get(), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("recrafted_moves", "player.kick_hit")));
        assertTrue(ModLoadingContext.get().configs.stream().anyMatch(c -> c.getSpec() == MovesConfig.SPEC));
        assertTrue(ModLoadingContext.get().configs.stream().anyMatch(c -> c.getSpec() == PlayerAnimConfig.SPEC));
        assertTrue(s.output.contains("Registered channel " + MovesNetwork.CHANNEL));
        // MoveServer's login handler answers a joining player over the channel.
        ServerPlayer p = Game.player();
        // Posted by hand after Game.player, which clears the received list, so the first Stamina
        // message found must be the login reply with a value of 100.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(100f, Game.received(p, MovePackets.Stamina.class).get(0).value());
    }
}
