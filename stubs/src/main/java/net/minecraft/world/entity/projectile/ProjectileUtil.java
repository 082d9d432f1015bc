// Stand-in for Minecraft's ProjectileUtil: the entity sweep along a projectile's step; not the real game.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The entity in the area whose box, grown by 0.3, the segment enters first; null when none. */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        Entity best = null;
        Vec3 at = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(shooter, area, filter)) {
            Vec3 hit = e.m_20191_().m_82400_(0.3).m_82371_(from, to).orElse(null);
            if (hit == null) continue;
            double d = from.m_82557_(hit);
            if (d < bestD) { bestD = d; best = e; at = hit; }
        }
        return best == null ? null : new EntityHitResult(best, at);
    }

    /** The nearest entity in the area (not the looker) whose box the segment enters, or that holds its start, within the squared distance; null when none. */
    public static EntityHitResult m_37287_(Entity looker, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSq) {
        Entity best = null;
        Vec3 at = null;
        double bestD = maxDistSq;
        for (Entity e : looker.m_9236_().m_6249_(looker, area, filter)) {
            AABB box = e.m_20191_();
            boolean inside = from.x >= box.minX && from.x <= box.maxX && from.y >= box.minY && from.y <= box.maxY
                    && from.z >= box.minZ && from.z <= box.maxZ;
            Vec3 hit = inside ? from : box.m_82371_(from, to).orElse(null);
            if (hit == null) continue;
            double d = from.m_82557_(hit);
            if (d <= bestD && (best == null || d < bestD)) { bestD = d; best = e; at = hit; }
        }
        return best == null ? null : new EntityHitResult(best, at);
    }
}
