// Stand-in for Minecraft's PathNavigation: no path-finding, a mob walks straight at its goal point until it arrives or bumps into something; not the real game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private double speed;

    public PathNavigation() {
        this(null);
    }

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public void m_26573_() {
        goal = null;
    }

    /** A walk to the point at the speed modifier; false when there is no mob to walk. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        if (mob == null) return false;
        this.goal = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean m_26571_() { return goal == null; }

    /** One step: face the point and set the horizontal motion toward it (movement speed × modifier × 0.15 blocks a tick). */
    public void m_7638_() {
        if (goal == null || mob == null) return;
        double dx = goal.f_82479_ - mob.m_20185_(), dz = goal.f_82481_ - mob.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.5 || mob.horizontalCollision) {
            goal = null;
            return;
        }
        double step = Math.min(d, mob.m_21133_(Attributes.f_22279_) * speed * 0.15);
        float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
        mob.m_146922_(yaw);
        mob.f_20883_ = yaw;
        mob.m_20334_(dx / d * step, mob.m_20184_().f_82480_, dz / d * step);
    }
}
