package net.evviria.recrafted.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red del mod. OPCIONAL: acepta conexiones en las que el otro lado no lo tiene.
 * {@link #serverHasMod()} indica si el servidor realmente tiene el mod.
 */
public final class MovesNetwork {

    private MovesNetwork() {}

    private static final String VERSION = "1";

    /**
     * acceptMissingOr lets either side connect without the channel, so every send must first check
     * that the remote side has it.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("recrafted_moves", "main"),
            () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION),
            NetworkRegistry.acceptMissingOr(VERSION));

    public static void register() {
        // Ids come from registration order, so both sides must register the same packets in the
        // same order; inserting one in the middle shifts every later id.
        int id = 0;
        CHANNEL.messageBuilder(MovePackets.Intent.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.Intent::encode).decoder(MovePackets.Intent::decode)
                .consumerMainThread(MovePackets.Intent::handle).add();
        CHANNEL.messageBuilder(MovePackets.Sync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Sync::encode).decoder(MovePackets.Sync::decode)
                .consumerMainThread(MovePackets.Sync::handle).add();
        CHANNEL.messageBuilder(MovePackets.Hit.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Hit::encode).decoder(MovePackets.Hit::decode)
                .consumerMainThread(MovePackets.Hit::handle).add();
        CHANNEL.messageBuilder(MovePackets.Stamina.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Stamina::encode).decoder(MovePackets.Stamina::decode)
                .consumerMainThread(MovePackets.Stamina::handle).add();
    }

    public static void toTracking(Entity e, Object msg) {
        // Reaches every client tracking the entity and also the entity itself when it is a player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), msg);
    }

    /** Manda un mensaje al servidor si el servidor tiene el mod. */
    public static void toServer(Object msg) {
        ClientPacketListener c = Minecraft.m_91087_().m_91403_();
        // With no connection, or a server without the channel, the message is silently dropped.
        if (c != null && CHANNEL.isRemotePresent(c.m_104910_())) CHANNEL.sendToServer(msg);
    }

    /** True si el servidor al que estamos conectados tiene el mod instalado. */
    public static boolean serverHasMod() {
        ClientPacketListener c = Minecraft.m_91087_().m_91403_();
        return c != null && CHANNEL.isRemotePresent(c.m_104910_());
    }

    public static void toPlayer(ServerPlayer p, Object msg) {
        // Skips players whose client lacks the channel, since the channel accepts connections
        // where it is missing.
        if (CHANNEL.isRemotePresent(p.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        }
    }
}
