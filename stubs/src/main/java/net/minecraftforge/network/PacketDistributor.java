// Stand-in for Forge's PacketDistributor: picks the server players a message goes to; not the real game.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    /** Tracking range of the stand-in: players within this many blocks see an entity. */
    public static final double TRACKING_RANGE = 64;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((p, self) -> List.of(p));
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((e, self) -> trackers(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((e, self) -> trackers(e, true));

    private final BiFunction<T, Boolean, List<ServerPlayer>> targets;

    private PacketDistributor(BiFunction<T, Boolean, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(targets.apply(input.get(), true));
    }

    /**
     * Picks players within a fixed 64 blocks, unlike Forge, which asks the level's chunk tracker
     * and so follows each entity type's own tracking range.
     */
    private static List<ServerPlayer> trackers(Entity e, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(e.m_9236_() instanceof ServerLevel level)) return out;
        for (ServerPlayer p : level.m_6907_()) {
            if (p == e ? self : p.m_20280_(e) <= TRACKING_RANGE * TRACKING_RANGE) out.add(p);
        }
        return out;
    }

    public record PacketTarget(List<ServerPlayer> players) {}
}
