// Stand-in for Minecraft's MinecraftServer: one overworld, the player list and the advancements; not the real game.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    private int tickCount;

    public ServerLevel m_129783_() { return overworld; }
    public int m_129921_() { return tickCount; }
    /** Host: the server's tick counter steps once per server tick. */
    public void standInTick() { tickCount++; }

    /** Host: a data-pack reload as at start and on /reload: Forge's reload listeners over the class path's packs, tags, then the sync to every player. */
    public void standInReload() {
        net.minecraftforge.event.AddReloadListenerEvent e = new net.minecraftforge.event.AddReloadListenerEvent();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
        net.minecraft.server.packs.resources.ResourceManager packs = net.minecraft.server.packs.resources.ResourceManager.standInClasspath();
        e.standInListeners().forEach(l -> l.standInReload(packs));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TagsUpdatedEvent());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(playerList, null));
    }
    public PlayerList m_6846_() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    /** Singleplayer when the start runs the client in the same process. */
    public boolean m_129792_() { return FMLEnvironment.dist == Dist.CLIENT; }
}
