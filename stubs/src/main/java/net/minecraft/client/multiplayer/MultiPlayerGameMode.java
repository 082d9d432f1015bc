// Stand-in for Minecraft's MultiPlayerGameMode: the client's attacks (sent on to the server twin) and block-digging state; not the real game.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private boolean isDestroying;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean m_105296_() { return isDestroying; }

    public boolean m_105283_(BlockPos pos, Direction face) {
        isDestroying = true;
        return true;
    }

    public void m_105276_() { isDestroying = false; }

    public void m_105223_(Player player, Entity target) {
        if (!MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) player.m_36334_();
        connection.m_104910_().player.m_5706_(target);
    }
}
