// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, game mode, messages and advancements; not the real game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private GameType gameMode = GameType.SURVIVAL;
    /** Every system message and action-bar text this player was sent, oldest first. */
    public final List<Component> messages = new ArrayList<>();

    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
    }

    @Override public MinecraftServer getServer() { return f_8924_; }
    /** The operator level this player was given: the start makes the host of a singleplayer world one; others have none. */
    public int standInPermissionLevel;

    @Override public boolean m_20310_(int level) { return standInPermissionLevel >= level; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35936_ = m_150110_().f_35934_;
        m_150110_().f_35935_ &= m_150110_().f_35936_;
        return true;
    }

    @Override public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    public void m_213846_(Component message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    @Override public void m_5661_(Component message, boolean actionBar) { m_213846_(message); }

    /** A teleport, which the client follows. */
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }

    /** Off any vehicle, then a teleport. */
    public void m_142098_(double x, double y, double z) {
        m_8127_();
        m_6021_(x, y, z);
    }

    private int containerCounter;

    /** Opens the provider's menu under the next id (1 to 100), and on this player's own client too. */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        standInMenu(menu);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        if (f_8906_ != null && f_8906_.f_9742_.local) net.minecraft.client.Minecraft.m_91087_().standInOpenMenu(provider, containerCounter);
        return java.util.OptionalInt.of(containerCounter);
    }

    /** Closes the open menu: Forge's close event, then back to the inventory menu. */
    @Override
    public void m_6915_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, f_36096_));
        super.m_6915_();
    }
}
