// Stand-in for Minecraft's ServerLevel: the server's level, ticking time and every entity; not the real game.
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

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** One tick: game time advances, every entity ticks, removed ones leave. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        advanceTime();
        for (Entity e : allEntities()) if (!e.m_213877_()) e.m_8119_();
        removeRemoved();
    }
}
