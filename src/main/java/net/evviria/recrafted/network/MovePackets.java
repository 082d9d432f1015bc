package net.evviria.recrafted.network;

import java.util.function.Supplier;

import net.evviria.recrafted.client.MoveClient;
import net.evviria.recrafted.moves.MoveServer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tipos de paquete. {@code record} + handler estatico. */
public final class MovePackets {

    private MovePackets() {}

    /** Cliente -> servidor: intent del jugador. */
    public record Intent(byte intent, byte dir, byte predicted) {
        public static void encode(Intent p, FriendlyByteBuf b) { b.writeByte(p.intent); b.writeByte(p.dir); b.writeByte(p.predicted); }
        /**
         * Fields are read in exactly the order encode writes them; changing either side alone
         * breaks every Intent on the channel.
         */
        public static Intent decode(FriendlyByteBuf b)          { return new Intent(b.readByte(), b.readByte(), b.readByte()); }

        public static void handle(Intent p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            // Marked handled before the sender check, so a packet with no sending player is
            // consumed and dropped rather than passed on.
            ctx.get().setPacketHandled(true);
            if (sp != null) MoveServer.intent(sp, p.intent, p.dir, p.predicted);
        }
    }

    /** Servidor -> clientes: estado de un jugador. */
    public record Sync(int entity, byte move, byte dir, float stamina) {
        public static void encode(Sync p, FriendlyByteBuf b) {
            // Field order here must match decode below, since the buffer carries no field names.
            b.m_130130_(p.entity); b.writeByte(p.move); b.writeByte(p.dir); b.writeFloat(p.stamina);
        }
        public static Sync decode(FriendlyByteBuf b) {
            return new Sync(b.m_130242_(), b.readByte(), b.readByte(), b.readFloat());
        }

        public static void handle(Sync p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            // The double lambda keeps MoveClient from loading on a dedicated server; on that side
            // the packet is only marked handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    MoveClient.sync(p.entity, p.move, p.dir, p.stamina));
        }
    }

    /** Servidor -> clientes: evento de impacto. */
    public record Hit(int attacker, int target, byte move, double x, double y, double z, byte flags, int stun) {
        /**
         * Bit flags meant to be OR-ed into one byte, e.g. SHIELD | PARRIED = 10; a new flag must
         * take the next free bit, 32.
         */
        public static final byte WALL = 1, SHIELD = 2, EXECUTE = 4, PARRIED = 8, PERFECT_DODGE = 16;
        public static void encode(Hit p, FriendlyByteBuf b) {
            b.m_130130_(p.attacker); b.m_130130_(p.target); b.writeByte(p.move);
            b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z); b.writeByte(p.flags); b.m_130130_(p.stun);
        }
        public static Hit decode(FriendlyByteBuf b) {
            // The three doubles are read as x, y, z, matching the write order in encode.
            return new Hit(b.m_130242_(), b.m_130242_(), b.readByte(), b.readDouble(),
                    b.readDouble(), b.readDouble(), b.readByte(), b.m_130242_());
        }

        public static void handle(Hit p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    MoveClient.hit(p.attacker, p.target, p.move,
                            p.x, p.y, p.z, p.flags, p.stun));
        }
    }

    /** Servidor -> jugador propio: su stamina. */
    public record Stamina(float value) {
        public static void encode(Stamina p, FriendlyByteBuf b) { b.writeFloat(p.value); }
        public static Stamina decode(FriendlyByteBuf b)          { return new Stamina(b.readFloat()); }

        public static void handle(Stamina p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    MoveClient.stamina(p.value));
        }
    }
}
