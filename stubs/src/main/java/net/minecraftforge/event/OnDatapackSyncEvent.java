// Stand-in for Forge's OnDatapackSyncEvent: data packs are sent to one joining player, or to all after a reload; not the real game.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList players;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList players, ServerPlayer player) {
        this.players = players;
        this.player = player;
    }

    public PlayerList getPlayerList() { return players; }

    /** The joining player, or null when every player is synced. */
    public ServerPlayer getPlayer() { return player; }
}
