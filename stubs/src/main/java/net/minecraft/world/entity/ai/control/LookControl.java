// Stand-in for Minecraft's LookControl: turns the mob's head toward a point at once; not the real game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24950_(double x, double y, double z, float maxYaw, float maxPitch) {
        double dx = x - mob.m_20185_(), dz = z - mob.m_20189_();
        mob.f_20885_ = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
    }

    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10f, 40f); }

    public void m_24960_(net.minecraft.world.entity.Entity e, float maxYaw, float maxPitch) {
        m_24950_(e.m_20185_(), e.m_20188_(), e.m_20189_(), maxYaw, maxPitch);
    }
}
