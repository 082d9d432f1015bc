// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls; not the real game.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;
    // Ticks spent floating, which the game kicks for; the stand-in kicks nobody but keeps the count the mod resets.
    private int f_9737_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** Whether the connection still takes messages: always, while the stand-in's player is joined. */
    public boolean m_6198_() { return true; }
}
