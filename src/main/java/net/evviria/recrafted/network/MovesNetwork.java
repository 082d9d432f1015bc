/*
 * Builds the mod's single Forge SimpleChannel, binds every MovePackets record to a numeric id with
 * its encoder, decoder and handler, and offers send helpers for the client and server sides.
 * Because the channel accepts peers that lack it, the targeted helpers toServer and toPlayer first
 * ask whether the other end has the channel and drop the message if not. register must have run on
 * both sides before any of these messages can be encoded or decoded.
 */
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

    /**
     * Only static members; the class is never instantiated.
     */
    private MovesNetwork() {}

    /**
     * Reported to the peer during the handshake; acceptMissingOr lets a peer pass only if it lacks
     * the channel or reports this same string, so changing it makes older and newer copies of the
     * mod refuse each other.
     */
    private static final String VERSION = "1";

    /**
     * The first lambda supplies the local version; the two predicates judge what a server and a
     * client report, and both tolerate a missing channel, so a modded client can join a vanilla
     * server and the reverse.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("recrafted_moves", "main"),
            () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION),
            NetworkRegistry.acceptMissingOr(VERSION));

    /**
     * Must run on both client and server with the same registrations in the same order, because
     * ids are positional and a message is decoded by the id it was sent under.
     */
    public static void register() {
        // Ids are handed out by post-increment: Intent gets 0, Sync 1, and so on up to Interact at
        // 28. Inserting or reordering a line shifts every later id, so new messages go at the end.
        int id = 0;
        // A direction restricts the message to that way of travel. consumerMainThread runs the
        // handler on the game thread, so handlers can touch players and world state directly.
        CHANNEL.messageBuilder(MovePackets.Intent.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.Intent::encode).decoder(MovePackets.Intent::decode)
                .consumerMainThread(MovePackets.Intent::handle).add();
        // Sync, Hit, Stamina and ProgressionSync are server-to-client only; their handlers reach
        // client classes through DistExecutor, so a dedicated server never loads them.
        CHANNEL.messageBuilder(MovePackets.Sync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Sync::encode).decoder(MovePackets.Sync::decode)
                .consumerMainThread(MovePackets.Sync::handle).add();
        CHANNEL.messageBuilder(MovePackets.Hit.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Hit::encode).decoder(MovePackets.Hit::decode)
                .consumerMainThread(MovePackets.Hit::handle).add();
        CHANNEL.messageBuilder(MovePackets.Stamina.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Stamina::encode).decoder(MovePackets.Stamina::decode)
                .consumerMainThread(MovePackets.Stamina::handle).add();
        CHANNEL.messageBuilder(MovePackets.ProgressionSync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.ProgressionSync::encode).decoder(MovePackets.ProgressionSync::decode)
                .consumerMainThread(MovePackets.ProgressionSync::handle).add();
        // Client-to-server; the handler takes the player from the context sender, so a client
        // cannot act for another player.
        CHANNEL.messageBuilder(MovePackets.ProgressionModeToggle.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.ProgressionModeToggle::encode).decoder(MovePackets.ProgressionModeToggle::decode)
                .consumerMainThread(MovePackets.ProgressionModeToggle::handle).add();
        // Glide goes both ways, so it is registered without a direction.
        CHANNEL.messageBuilder(MovePackets.Glide.class, id++)
                .encoder(MovePackets.Glide::encode).decoder(MovePackets.Glide::decode)
                .consumerMainThread(MovePackets.Glide::handle).add();
        // Downed, Limbs and the later cue messages are one-way state pushes; each handler hands
        // the decoded fields to a client class.
        CHANNEL.messageBuilder(MovePackets.Downed.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Downed::encode).decoder(MovePackets.Downed::decode)
                .consumerMainThread(MovePackets.Downed::handle).add();
        CHANNEL.messageBuilder(MovePackets.Limbs.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Limbs::encode).decoder(MovePackets.Limbs::decode)
                .consumerMainThread(MovePackets.Limbs::handle).add();
        // Client-to-server; the handler maps the type string through the entity registry and
        // rescales the bytes before passing them on.
        CHANNEL.messageBuilder(MovePackets.Anatomy.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.Anatomy::encode).decoder(MovePackets.Anatomy::decode)
                .consumerMainThread(MovePackets.Anatomy::handle).add();
        CHANNEL.messageBuilder(MovePackets.WeaponProfileSync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.WeaponProfileSync::encode).decoder(MovePackets.WeaponProfileSync::decode)
                .consumerMainThread(MovePackets.WeaponProfileSync::handle).add();
        // ParkourState goes both ways (client state in, relay out), so it has no direction.
        CHANNEL.messageBuilder(MovePackets.ParkourState.class, id++)
                .encoder(MovePackets.ParkourState::encode).decoder(MovePackets.ParkourState::decode)
                .consumerMainThread(MovePackets.ParkourState::handle).add();
        // Client-to-server; the handler tries a glory request, falls back to a finisher, or takes
        // the silent path.
        CHANNEL.messageBuilder(MovePackets.Execute.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.Execute::encode).decoder(MovePackets.Execute::decode)
                .consumerMainThread(MovePackets.Execute::handle).add();
        CHANNEL.messageBuilder(MovePackets.FinisherCue.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.FinisherCue::encode).decoder(MovePackets.FinisherCue::decode)
                .consumerMainThread(MovePackets.FinisherCue::handle).add();
        CHANNEL.messageBuilder(MovePackets.GloryCue.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.GloryCue::encode).decoder(MovePackets.GloryCue::decode)
                .consumerMainThread(MovePackets.GloryCue::handle).add();
        CHANNEL.messageBuilder(MovePackets.StealthState.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.StealthState::encode).decoder(MovePackets.StealthState::decode)
                .consumerMainThread(MovePackets.StealthState::handle).add();
        // CatchItem, PostureCue, MobGuard and MobTelegraph are registered so their ids stay fixed
        // even though their handlers only mark them handled.
        CHANNEL.messageBuilder(MovePackets.CatchItem.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.CatchItem::encode).decoder(MovePackets.CatchItem::decode)
                .consumerMainThread(MovePackets.CatchItem::handle).add();
        CHANNEL.messageBuilder(MovePackets.PostureCue.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.PostureCue::encode).decoder(MovePackets.PostureCue::decode)
                .consumerMainThread(MovePackets.PostureCue::handle).add();
        CHANNEL.messageBuilder(MovePackets.StanceBlow.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.StanceBlow::encode).decoder(MovePackets.StanceBlow::decode)
                .consumerMainThread(MovePackets.StanceBlow::handle).add();
        CHANNEL.messageBuilder(MovePackets.StanceInput.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.StanceInput::encode).decoder(MovePackets.StanceInput::decode)
                .consumerMainThread(MovePackets.StanceInput::handle).add();
        CHANNEL.messageBuilder(MovePackets.Lunge.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.Lunge::encode).decoder(MovePackets.Lunge::decode)
                .consumerMainThread(MovePackets.Lunge::handle).add();
        // Both ways: client -> server, then relayed to the trackers.
        CHANNEL.messageBuilder(MovePackets.Emote.class, id++)
                .encoder(MovePackets.Emote::encode).decoder(MovePackets.Emote::decode)
                .consumerMainThread(MovePackets.Emote::handle).add();
        // Registered with no direction because Rummage travels both ways; the handler branches on
        // the context's direction, opening or focusing on the server and replaying on the client.
        CHANNEL.messageBuilder(MovePackets.Rummage.class, id++)
                .encoder(MovePackets.Rummage::encode).decoder(MovePackets.Rummage::decode)
                .consumerMainThread(MovePackets.Rummage::handle).add();
        CHANNEL.messageBuilder(MovePackets.DoorBarge.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovePackets.DoorBarge::encode).decoder(MovePackets.DoorBarge::decode)
                .consumerMainThread(MovePackets.DoorBarge::handle).add();
        // Impact packs its floats into signed bytes; the client handler converts them back, e.g.
        // height byte -128 gives 0 and 127 gives 1.
        CHANNEL.messageBuilder(MovePackets.Impact.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Impact::encode).decoder(MovePackets.Impact::decode)
                .consumerMainThread(MovePackets.Impact::handle).add();
        CHANNEL.messageBuilder(MovePackets.Burn.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.Burn::encode).decoder(MovePackets.Burn::decode)
                .consumerMainThread(MovePackets.Burn::handle).add();
        CHANNEL.messageBuilder(MovePackets.MobGuard.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.MobGuard::encode).decoder(MovePackets.MobGuard::decode)
                .consumerMainThread(MovePackets.MobGuard::handle).add();
        CHANNEL.messageBuilder(MovePackets.MobTelegraph.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovePackets.MobTelegraph::encode).decoder(MovePackets.MobTelegraph::decode)
                .consumerMainThread(MovePackets.MobTelegraph::handle).add();
        // Both ways: client -> server, then relayed to the trackers.
        CHANNEL.messageBuilder(MovePackets.Interact.class, id++)
                .encoder(MovePackets.Interact::encode).decoder(MovePackets.Interact::decode)
                .consumerMainThread(MovePackets.Interact::handle).add();
    }

    /**
     * Sends to every player tracking the entity and, when the entity is a player, to that player
     * too, which is why the Emote and Interact relays are echoed back to their sender and ignored
     * there.
     */
    public static void toTracking(Entity e, Object msg) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), msg);
    }

    /** Manda un mensaje al servidor si el servidor tiene el mod. */
    public static void toServer(Object msg) {
        // The packet listener is null when the client is not connected to any server, and the
        // message is then dropped.
        ClientPacketListener c = Minecraft.m_91087_().m_91403_();
        // Sending only when the server's connection reports the channel avoids pushing mod packets
        // at a server that lacks the mod.
        if (c != null && CHANNEL.isRemotePresent(c.m_104910_())) CHANNEL.sendToServer(msg);
    }

    /** True si el servidor al que estamos conectados tiene el mod instalado. */
    public static boolean serverHasMod() {
        // Same test as toServer without sending, for client code that must choose between modded
        // behavior and vanilla fallback.
        ClientPacketListener c = Minecraft.m_91087_().m_91403_();
        return c != null && CHANNEL.isRemotePresent(c.m_104910_());
    }

    /**
     * Server side counterpart of toServer: delivers to one player only.
     */
    public static void toPlayer(ServerPlayer p, Object msg) {
        // Checks that player's own connection, so players on clients without the mod are skipped
        // rather than sent packets they cannot decode.
        if (CHANNEL.isRemotePresent(p.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        }
    }
}
