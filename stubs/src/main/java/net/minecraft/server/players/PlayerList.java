// Stand-in for Minecraft's PlayerList: the players on the server, joining (with the data-pack sync) and leaving with Forge's login events; not the real game.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Connects the player, puts it in its level and posts PlayerLoggedInEvent. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        player.f_8906_ = new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent and takes the player out of its level. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_146870_();
        players.remove(player);
    }
}
