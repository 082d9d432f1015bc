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

    /** A use on a block, done by the server twin: the block's use unless it sneaks holding something. */
    public net.minecraft.world.InteractionResult m_233732_(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.server.level.ServerPlayer sp = connection.m_104910_().player;
        if (sp.m_6144_() && (!sp.m_21205_().m_41619_() || !sp.m_21206_().m_41619_())) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.level.block.state.BlockState state = sp.m_9236_().m_8055_(hit.m_82425_());
        return state.m_60734_().m_6227_(state, sp.m_9236_(), hit.m_82425_(), sp, hand, hit);
    }

    public void m_105223_(Player player, Entity target) {
        if (!MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) player.m_36334_();
        connection.m_104910_().player.m_5706_(target);
    }
}
