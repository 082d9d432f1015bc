// Stand-in for Minecraft's MinecraftServer: one overworld, the player list and the advancements; not the real game.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public ServerLevel m_129783_() { return overworld; }
    public PlayerList m_6846_() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
}
