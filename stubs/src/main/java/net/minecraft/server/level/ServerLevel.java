// Stand-in for Minecraft's ServerLevel: the server's level, ticking time and every entity, and which entities each player tracks; not the real game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public MinecraftServer getServer() { return server; }

    public BlockPos m_220360_() { return spawnPos; }
    public float m_220361_() { return spawnAngle; }
    public void m_8733_(BlockPos pos, float angle) {
        spawnPos = pos;
        spawnAngle = angle;
    }

    /** Clear, rain and thunder times, then whether it rains and thunders. */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setWeather(raining, thundering);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Particles sent to the players in the level; the stand-in draws none. Returns how many players it reached. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    /** One tick: game time advances, every entity ticks, removed ones leave. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        advanceTime();
        for (Entity e : allEntities()) if (!e.m_213877_()) e.m_8119_();
        removeRemoved();
        track();
    }

    // Entity ids each player tracks (by player id).
    private final java.util.Map<Integer, java.util.Set<Integer>> tracked = new java.util.HashMap<>();

    // A player starts tracking an entity that comes within the tracking range (Forge's StartTracking) and stops once it leaves.
    private void track() {
        double range = net.minecraftforge.network.PacketDistributor.TRACKING_RANGE;
        List<Entity> all = allEntities();
        for (ServerPlayer p : m_6907_()) {
            java.util.Set<Integer> seen = tracked.computeIfAbsent(p.m_19879_(), id -> new java.util.HashSet<>());
            for (Entity e : all) {
                if (e == p) continue;
                if (p.m_20280_(e) > range * range) seen.remove(e.m_19879_());
                else if (seen.add(e.m_19879_()))
                    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(p, e));
            }
            seen.retainAll(all.stream().map(Entity::m_19879_).toList());
        }
    }
}
