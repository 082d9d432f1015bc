package net.evviria.recrafted.network;

import java.util.function.Supplier;

import net.evviria.recrafted.client.EmoteClient;
import net.evviria.recrafted.client.GliderClient;
import net.evviria.recrafted.client.MoveClient;
import net.evviria.recrafted.client.ParkourClient;
import net.evviria.recrafted.moves.GliderServer;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.moves.MoveServer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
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
    public record Stamina(float value, boolean exhausted) {
        /** Plain stamina, not from an exhausted glide. */
        public Stamina(float value) { this(value, false); }

        public static void encode(Stamina p, FriendlyByteBuf b) { b.writeFloat(p.value); b.writeBoolean(p.exhausted); }
        public static Stamina decode(FriendlyByteBuf b)          { return new Stamina(b.readFloat(), b.readBoolean()); }

        public static void handle(Stamina p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    MoveClient.stamina(p.value, p.exhausted));
        }
    }

    /** Servidor -> jugador propio: su progresión completa (modo, XP, misiones, técnicas). */
    public record ProgressionSync(boolean progressionMode, int[] xp, int[] quests, int mask, int event, boolean commandMode) {
        public static void encode(ProgressionSync p, FriendlyByteBuf b) {
            b.writeBoolean(p.progressionMode); b.m_130089_(p.xp); b.m_130089_(p.quests);
            b.writeInt(p.mask); b.writeInt(p.event); b.writeBoolean(p.commandMode);
        }
        public static ProgressionSync decode(FriendlyByteBuf b) {
            return new ProgressionSync(b.readBoolean(), b.m_130100_(), b.m_130100_(), b.readInt(), b.readInt(), b.readBoolean());
        }

        public static void handle(ProgressionSync p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    MoveProgression.applyClientSync(p.progressionMode, p.xp, p.quests, p.mask, p.event, p.commandMode));
        }
    }

    /** Cliente -> servidor: cambia el modo de progresión, o con reset borra el progreso. */
    public record ProgressionModeToggle(boolean progression, boolean reset) {
        public ProgressionModeToggle(boolean progression) { this(progression, false); }

        public static void encode(ProgressionModeToggle p, FriendlyByteBuf b) { b.writeBoolean(p.progression); b.writeBoolean(p.reset); }
        public static ProgressionModeToggle decode(FriendlyByteBuf b)          { return new ProgressionModeToggle(b.readBoolean(), b.readBoolean()); }

        public static void handle(ProgressionModeToggle p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (sp == null) return;
            // A reset keeps the mode (the screen sends its current one) and the granted techniques.
            if (p.reset) MoveProgression.resetProgression(sp);
            else MoveProgression.setProgressionMode(sp, p.progression);
        }
    }

    /** Both ways: the client opens (true) or folds (false) its glider; the server folds it (false). */
    public record Glide(boolean on) {
        public static void encode(Glide p, FriendlyByteBuf b) { b.writeBoolean(p.on); }
        public static Glide decode(FriendlyByteBuf b)          { return new Glide(b.readBoolean()); }

        public static void handle(Glide p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer sp = ctx.get().getSender();
                if (sp != null) GliderServer.request(sp, p.on);
            } else if (!p.on) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GliderClient.serverFold());
            }
        }
    }

    /** Servidor -> clientes: un mob derribado (ticks en el suelo, hacia dónde cae, bits 1 rodilla, 2 sacudida, 8 ya cayendo). */
    public record Downed(int entity, int ticks, byte yaw, byte flags) {
        public static void encode(Downed p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.m_130130_(p.ticks); b.writeByte(p.yaw); b.writeByte(p.flags);
        }
        public static Downed decode(FriendlyByteBuf b) {
            return new Downed(b.m_130242_(), b.m_130242_(), b.readByte(), b.readByte());
        }

        public static void handle(Downed p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.client.MobFall.downed(p.entity, p.ticks, p.yaw, p.flags));
        }
    }

    /** Servidor -> clientes: daño de cada extremidad en porcentaje, las cortadas y el material del cuerpo. */
    public record Limbs(int entity, byte ll, byte rl, byte la, byte ra, byte lost, byte mat) {
        public static void encode(Limbs p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeByte(p.ll); b.writeByte(p.rl); b.writeByte(p.la); b.writeByte(p.ra);
            b.writeByte(p.lost); b.writeByte(p.mat);
        }
        public static Limbs decode(FriendlyByteBuf b) {
            return new Limbs(b.m_130242_(), b.readByte(), b.readByte(), b.readByte(), b.readByte(), b.readByte(), b.readByte());
        }

        public static void handle(Limbs p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.client.LimbClient.state(p.entity, p.ll, p.rl, p.la, p.ra, p.lost, p.mat));
        }
    }

    /** Cliente -> servidor: la anatomía medida de un tipo de mob (alturas en 0..255, lado en centésimas). */
    public record Anatomy(String type, byte legTop, byte armLow, byte armHigh, byte side) {
        public static void encode(Anatomy p, FriendlyByteBuf b) {
            b.m_130070_(p.type); b.writeByte(p.legTop); b.writeByte(p.armLow); b.writeByte(p.armHigh); b.writeByte(p.side);
        }
        public static Anatomy decode(FriendlyByteBuf b) {
            return new Anatomy(b.m_130277_(), b.readByte(), b.readByte(), b.readByte(), b.readByte());
        }

        public static void handle(Anatomy p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            if (ctx.get().getSender() == null) return;
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.m_135820_(p.type);
            // The bytes carry unsigned fractions, so they are read back through & 0xFF.
            if (key != null) net.evviria.recrafted.moves.Limbs.report(
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(key), (p.legTop & 0xFF) / 255f,
                    (p.armLow & 0xFF) / 255f, (p.armHigh & 0xFF) / 255f, (p.side & 0xFF) / 100f);
        }
    }

    /** Servidor -> jugador: los perfiles de arma del datapack, como texto sin leer. */
    public record WeaponProfileSync(java.util.Map<String, String> raw) {
        public static void encode(WeaponProfileSync p, FriendlyByteBuf b) {
            b.m_130130_(p.raw.size());
            p.raw.forEach((k, v) -> { b.m_130070_(k); b.m_130070_(v); });
        }
        public static WeaponProfileSync decode(FriendlyByteBuf b) {
            java.util.Map<String, String> raw = new java.util.LinkedHashMap<>();
            for (int i = b.m_130242_(); i > 0; i--) raw.put(b.m_130277_(), b.m_130277_());
            return new WeaponProfileSync(raw);
        }

        public static void handle(WeaponProfileSync p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.moves.WeaponProfiles.receive(p.raw));
        }
    }

    /**
     * Cliente -> servidor -> clientes: estado de parkour de un jugador, con el coste de stamina
     * que acaba de gastar (0 = solo estado). El servidor lo reenvía sin coste a quienes lo ven.
     */
    public record ParkourState(int entity, byte state, byte shimmy, byte cost) {
        public static void encode(ParkourState p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeByte(p.state); b.writeByte(p.shimmy); b.writeByte(p.cost);
        }
        public static ParkourState decode(FriendlyByteBuf b) {
            return new ParkourState(b.m_130242_(), b.readByte(), b.readByte(), b.readByte());
        }

        public static void handle(ParkourState p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // With a sender it arrived at the server; without one it is the relay at a client.
            if (sp != null) MoveServer.parkour(sp, p.state, p.shimmy, p.cost);
            else DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    ParkourClient.syncRemote(p.entity, p.state, p.shimmy));
        }
    }

    /** Cliente -> servidor: ejecutar al objetivo (remate, glory kill o, con silent, derribo sigiloso). */
    public record Execute(int target, boolean silent) {
        public Execute(int target) { this(target, false); }

        public static void encode(Execute p, FriendlyByteBuf b) { b.m_130130_(p.target); b.writeBoolean(p.silent); }
        public static Execute decode(FriendlyByteBuf b)          { return new Execute(b.m_130242_(), b.readBoolean()); }

        public static void handle(Execute p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (sp == null) return;
            // An open glory window takes the request first; without one it is a finisher request.
            if (p.silent) net.evviria.recrafted.moves.Glory.silentRequest(sp, p.target);
            else if (!net.evviria.recrafted.moves.Glory.request(sp, p.target))
                net.evviria.recrafted.moves.Finishers.request(sp, p.target);
        }
    }

    /** Servidor -> clientes: un remate empieza (fase 0) o golpea (fase 1), con su estilo. */
    public record FinisherCue(int attacker, int target, byte style, byte phase) {
        public static void encode(FinisherCue p, FriendlyByteBuf b) {
            b.m_130130_(p.attacker); b.m_130130_(p.target); b.writeByte(p.style); b.writeByte(p.phase);
        }
        public static FinisherCue decode(FriendlyByteBuf b) {
            return new FinisherCue(b.m_130242_(), b.m_130242_(), b.readByte(), b.readByte());
        }

        public static void handle(FinisherCue p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.client.FinisherClient.cue(p.attacker, p.target, p.style, p.phase));
        }
    }

    /** Servidor -> clientes: glory (0 abre ventana, 1 la cierra, 2 empieza, 3 golpe, 4 rechazo). */
    public record GloryCue(byte phase, int attacker, int target, byte move, byte step) {
        public static void encode(GloryCue p, FriendlyByteBuf b) {
            b.writeByte(p.phase); b.m_130130_(p.attacker); b.m_130130_(p.target); b.writeByte(p.move); b.writeByte(p.step);
        }
        public static GloryCue decode(FriendlyByteBuf b) {
            return new GloryCue(b.readByte(), b.m_130242_(), b.m_130242_(), b.readByte(), b.readByte());
        }

        public static void handle(GloryCue p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.client.GloryClient.cue(p.phase, p.attacker, p.target, p.move, p.step));
        }
    }

    /** Servidor -> clientes: sigilo de un jugador (tumbado, % de sigilo, % de sospecha, puñalada a mano). */
    public record StealthState(int entity, boolean prone, byte stealth, byte suspicion, boolean backstab) {
        public static void encode(StealthState p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeBoolean(p.prone); b.writeByte(p.stealth); b.writeByte(p.suspicion); b.writeBoolean(p.backstab);
        }
        public static StealthState decode(FriendlyByteBuf b) {
            return new StealthState(b.m_130242_(), b.readBoolean(), b.readByte(), b.readByte(), b.readBoolean());
        }

        public static void handle(StealthState p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MoveClient.stealth(p.entity, p.prone, p.backstab));
        }
    }

    /** Servidor -> clientes: a player caught a thrown item (from the off hand; flown back by loyalty). */
    public record CatchItem(int entity, boolean offhand, boolean loyalty) {
        public static void encode(CatchItem p, FriendlyByteBuf b) { b.m_130130_(p.entity); b.writeBoolean(p.offhand); b.writeBoolean(p.loyalty); }
        public static CatchItem decode(FriendlyByteBuf b)          { return new CatchItem(b.m_130242_(), b.readBoolean(), b.readBoolean()); }

        public static void handle(CatchItem p, Supplier<NetworkEvent.Context> ctx) {
            // No client code reacts to a catch yet; the message is only consumed.
            ctx.get().setPacketHandled(true);
        }
    }

    /** Servidor -> clientes: la postura de un mob cambia de banda (0 libre, 1 tocado, 2 tambaleante) y cuánto dura. */
    public record PostureCue(int entity, byte band, int duration) {
        public static void encode(PostureCue p, FriendlyByteBuf b) { b.m_130130_(p.entity); b.writeByte(p.band); b.m_130130_(p.duration); }
        public static PostureCue decode(FriendlyByteBuf b)          { return new PostureCue(b.m_130242_(), b.readByte(), b.m_130242_()); }

        public static void handle(PostureCue p, Supplier<NetworkEvent.Context> ctx) {
            // No client code reacts to a posture cue yet; the message is only consumed.
            ctx.get().setPacketHandled(true);
        }
    }

    /** Servidor -> clientes: el nodo de combo que golpeó un jugador, con su pose (kind, variant) y flags. */
    public record StanceBlow(int entity, byte node, byte kind, byte variant, byte flags) {
        public static void encode(StanceBlow p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeByte(p.node); b.writeByte(p.kind); b.writeByte(p.variant); b.writeByte(p.flags);
        }
        public static StanceBlow decode(FriendlyByteBuf b) {
            return new StanceBlow(b.m_130242_(), b.readByte(), b.readByte(), b.readByte(), b.readByte());
        }

        public static void handle(StanceBlow p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.client.StanceClient.blow(p.entity, p.node, p.kind, p.variant, p.flags));
        }
    }

    /** Cliente -> servidor: la entrada de combo (ComboGraph.INPUTS) pedida para el próximo golpe. */
    public record StanceInput(byte input) {
        public static void encode(StanceInput p, FriendlyByteBuf b) { b.writeByte(p.input); }
        public static StanceInput decode(FriendlyByteBuf b)          { return new StanceInput(b.readByte()); }

        public static void handle(StanceInput p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (sp != null) net.evviria.recrafted.moves.StanceServer.claimInput(sp, p.input);
        }
    }

    /** Cliente -> servidor: estocada en carrera hacia el objetivo. */
    public record Lunge(int target) {
        public static void encode(Lunge p, FriendlyByteBuf b) { b.m_130130_(p.target); }
        public static Lunge decode(FriendlyByteBuf b)          { return new Lunge(b.m_130242_()); }

        public static void handle(Lunge p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (sp != null) net.evviria.recrafted.moves.StanceServer.lunge(sp, p.target);
        }
    }

    /** Cliente -> servidor -> quienes lo siguen: emote de un jugador (-1 = parar, 16 + pose = sentarse). */
    public record Emote(int entity, byte emote) {
        public static void encode(Emote p, FriendlyByteBuf b) { b.m_130130_(p.entity); b.writeByte(p.emote); }
        public static Emote decode(FriendlyByteBuf b)          { return new Emote(b.m_130242_(), b.readByte()); }

        public static void handle(Emote p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer sp = ctx.get().getSender();
                // Relayed under the sender's own id; clients ignore their own.
                if (sp != null) MovesNetwork.toTracking(sp, new Emote(sp.m_19879_(), p.emote));
            } else {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EmoteClient.syncRemote(p.entity, p.emote));
            }
        }
    }

    /**
     * Rummaging, both ways. Client -> server: action 0 opens a box at pos (size -1: a backpack, with its item),
     * 9 reports the focused slot. Server -> trackers: RummageServer's open, close, item moves, held stack,
     * focus and station work, played by RummageClient.remote.
     */
    public record Rummage(int entity, byte action, net.minecraft.core.BlockPos pos, int slot, int size, net.minecraft.world.item.ItemStack item) {
        public static void encode(Rummage p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeByte(p.action); b.m_130064_(p.pos);
            b.writeInt(p.slot); b.writeInt(p.size); b.m_130055_(p.item);
        }
        public static Rummage decode(FriendlyByteBuf b) {
            return new Rummage(b.m_130242_(), b.readByte(), b.m_130135_(), b.readInt(), b.readInt(), b.m_130267_());
        }

        public static void handle(Rummage p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                if (p.action == net.evviria.recrafted.moves.Rummage.A_OPEN) {
                    if (p.size == net.evviria.recrafted.moves.Rummage.PACK) net.evviria.recrafted.moves.RummageServer.openPack(sp, p.pos, p.item);
                    else net.evviria.recrafted.moves.RummageServer.open(sp, p.pos);
                } else if (p.action == net.evviria.recrafted.moves.Rummage.A_FOCUS) {
                    net.evviria.recrafted.moves.RummageServer.focus(sp, p.slot);
                }
            } else {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        net.evviria.recrafted.client.RummageClient.remote(p.entity, p.action, p.pos, p.slot, p.size, p.item));
            }
        }
    }

    /** Cliente -> servidor: embestida contra la puerta o valla cerrada en pos. */
    public record DoorBarge(net.minecraft.core.BlockPos pos) {
        public static void encode(DoorBarge p, FriendlyByteBuf b) { b.m_130064_(p.pos); }
        public static DoorBarge decode(FriendlyByteBuf b)          { return new DoorBarge(b.m_130135_()); }

        public static void handle(DoorBarge p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (sp != null) net.evviria.recrafted.moves.Barge.barge(sp, p.pos);
        }
    }

    /**
     * Servidor -> clientes: dónde cayó un daño sobre un mob. Altura y fuerza van de -128 a 127 por 0..1; lado, fondo e
     * inclinación en ±127; el ángulo del empuje en 256 pasos por vuelta; luego los bits de Impact y el tipo de Limbs.
     */
    public record Impact(int entity, byte height, byte side, byte depth, byte angle, byte pitch, byte power, byte flags, byte kind) {
        public static void encode(Impact p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeByte(p.height); b.writeByte(p.side); b.writeByte(p.depth); b.writeByte(p.angle);
            b.writeByte(p.pitch); b.writeByte(p.power); b.writeByte(p.flags); b.writeByte(p.kind);
        }
        public static Impact decode(FriendlyByteBuf b) {
            return new Impact(b.m_130242_(), b.readByte(), b.readByte(), b.readByte(), b.readByte(),
                    b.readByte(), b.readByte(), b.readByte(), b.readByte());
        }

        public static void handle(Impact p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                float h = (p.height + 128) / 255f, side = p.side / 127f, depth = p.depth / 127f;
                // The kind is set first: the reaction lays the wound on the struck part, which takes it.
                net.evviria.recrafted.client.LimbClient.nextKind = p.kind;
                net.evviria.recrafted.client.BurnClient.hit(p.entity, h, side, depth);
                net.evviria.recrafted.client.MobReact.impact(p.entity, h, side, depth, p.angle * (float) (Math.PI * 2 / 256),
                        p.pitch / 127f, (p.power + 128) / 255f, p.flags);
            });
        }
    }

    /** Servidor -> clientes: el fuego de un mob en 17 bytes (llama, calor, carbón y cubierta por franja, humedad, material, cubierta, eventos, bits). */
    public record Burn(int entity, byte[] data) {
        public static void encode(Burn p, FriendlyByteBuf b) { b.m_130130_(p.entity); b.m_130087_(p.data); }
        public static Burn decode(FriendlyByteBuf b)          { return new Burn(b.m_130242_(), b.m_130052_()); }

        public static void handle(Burn p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    net.evviria.recrafted.client.BurnClient.state(p.entity, p.data));
        }
    }

    /** Servidor -> clientes: aviso de guardia de un mob (0 nada, 1 guardia, 2 salto, 3 bloqueado) y cuántos ticks dura. */
    public record MobGuard(int entity, byte tell, int ticks) {
        public static void encode(MobGuard p, FriendlyByteBuf b) { b.m_130130_(p.entity); b.writeByte(p.tell); b.m_130130_(p.ticks); }
        public static MobGuard decode(FriendlyByteBuf b)          { return new MobGuard(b.m_130242_(), b.readByte(), b.m_130242_()); }

        public static void handle(MobGuard p, Supplier<NetworkEvent.Context> ctx) {
            // No client code reacts to a guard tell yet; the message is only consumed.
            ctx.get().setPacketHandled(true);
        }
    }

    /** Servidor -> clientes: un mob prepara un golpe pesado (1 barrido, 2 aplastamiento; 0 lo anula) y su carga en ticks. */
    public record MobTelegraph(int entity, byte kind, int windup) {
        public static void encode(MobTelegraph p, FriendlyByteBuf b) { b.m_130130_(p.entity); b.writeByte(p.kind); b.m_130130_(p.windup); }
        public static MobTelegraph decode(FriendlyByteBuf b)          { return new MobTelegraph(b.m_130242_(), b.readByte(), b.m_130242_()); }

        public static void handle(MobTelegraph p, Supplier<NetworkEvent.Context> ctx) {
            // No client code reacts to a heavy-attack telegraph yet; the message is only consumed.
            ctx.get().setPacketHandled(true);
        }
    }

    /** Cliente -> servidor -> quienes lo siguen: el jugador usa una puerta, palanca, botón, cofre o campana (tipo y punto). */
    public record Interact(int entity, byte kind, float x, float y, float z) {
        public static void encode(Interact p, FriendlyByteBuf b) {
            b.m_130130_(p.entity); b.writeByte(p.kind); b.writeFloat(p.x); b.writeFloat(p.y); b.writeFloat(p.z);
        }
        public static Interact decode(FriendlyByteBuf b) {
            return new Interact(b.m_130242_(), b.readByte(), b.readFloat(), b.readFloat(), b.readFloat());
        }

        public static void handle(Interact p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer sp = ctx.get().getSender();
                // Relayed under the sender's own id; clients ignore their own.
                if (sp != null) MovesNetwork.toTracking(sp, new Interact(sp.m_19879_(), p.kind, p.x, p.y, p.z));
            } else {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        net.evviria.recrafted.client.ImmersionHooks.interact(p.entity, p.kind, p.x, p.y, p.z));
            }
        }
    }
}
