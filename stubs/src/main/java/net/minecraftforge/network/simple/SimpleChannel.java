// Stand-in for Forge's SimpleChannel: delivers in-process through a FriendlyByteBuf to the other side's handler on that side's next tick; not the real game.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " with " + byId.size() + " messages";
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** A message that may go either way. */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, null);
    }

    /** True where the other end of the link registered this channel (a peer without the mod has none). */
    public boolean isRemotePresent(Connection c) {
        // Checks the link's single mod flag and whether this side registered any message, unlike
        // Forge, which looks for this channel's name among the channels the peer listed.
        return c.remoteHasMod && !byId.isEmpty();
    }

    public void sendToServer(Object msg) {
        Connection c = Minecraft.m_91087_().m_91403_().m_104910_();
        // Encodes and decodes the message at once within this process, unlike Forge, which writes
        // the bytes to the network connection.
        Object copy = deliver(msg, NetworkDirection.PLAY_TO_SERVER);
        c.toServer.add(() -> handle(copy, NetworkDirection.PLAY_TO_SERVER, c.player));
    }

    public void send(PacketDistributor.PacketTarget target, Object msg) {
        for (ServerPlayer p : target.players()) {
            Connection c = p.f_8906_.f_9742_;
            if (!c.remoteHasMod) continue;
            Object copy = deliver(msg, NetworkDirection.PLAY_TO_CLIENT);
            c.pending.add(() -> handle(copy, NetworkDirection.PLAY_TO_CLIENT, null));
            c.toClient.add(copy);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> M deliver(Object msg, NetworkDirection dir) {
        Message<M> m = (Message<M>) byType.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on " + name);
        if (m.direction != null && m.direction != dir) throw new IllegalStateException(msg.getClass().getSimpleName() + " is " + m.direction + ", sent " + dir);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(m.id);
        m.encoder.accept((M) msg, buf);
        Message<M> read = (Message<M>) byId.get((int) buf.readByte());
        M decoded = read.decoder.apply(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + msg.getClass().getSimpleName());
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(M decoded, NetworkDirection dir, ServerPlayer sender) {
        Message<M> m = (Message<M>) byType.get(decoded.getClass());
        NetworkEvent.Context ctx = new NetworkEvent.Context(dir, sender);
        m.consumer.accept(decoded, () -> ctx);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /**
         * Stores the consumer as given, unlike Forge, which wraps it to run on the main thread and
         * mark the packet handled.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id)) throw new IllegalArgumentException("Duplicate message id " + id + " on " + channel.name);
            Message<M> m = new Message<>(id, direction, encoder, decoder, consumer);
            channel.byType.put(type, m);
            channel.byId.put(id, m);
        }
    }
}
