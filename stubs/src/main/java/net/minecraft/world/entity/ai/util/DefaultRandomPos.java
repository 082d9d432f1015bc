// Stand-in for Minecraft's DefaultRandomPos: only what this mod calls; not the real game.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private DefaultRandomPos() {}

    /**
     * A random spot up to {@code horizontal} blocks from the mob, on the side away from {@code avoid} (within 90° of
     * straight away), at the mob's height give or take {@code vertical}, where the mob's box fits; null after ten misses.
     */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 from = mob.m_20182_();
        double away = Math.atan2(from.z - avoid.z, from.x - avoid.x);
        for (int i = 0; i < 10; i++) {
            double a = away + (mob.m_217043_().m_188500_() - 0.5) * Math.PI;
            double d = horizontal * (0.5 + 0.5 * mob.m_217043_().m_188500_());
            int dy = vertical == 0 ? 0 : mob.m_217043_().m_188503_(2 * vertical + 1) - vertical;
            BlockPos pos = BlockPos.containing(from.x + Math.cos(a) * d, from.y + dy, from.z + Math.sin(a) * d);
            Vec3 at = Vec3.m_82539_(pos);
            if (mob.m_9236_().noCollision(mob, mob.m_20191_().move(at.x - from.x, at.y - from.y, at.z - from.z))) return at;
        }
        return null;
    }
}
