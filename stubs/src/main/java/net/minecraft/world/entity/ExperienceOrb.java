// Stand-in for Minecraft's ExperienceOrb: an orb of experience lying in the level; not the real game.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /** Drops one orb worth {@code amount} at the position. */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        ExperienceOrb orb = EntityType.f_20570_.m_20615_(level);
        orb.value = amount;
        orb.m_6034_(pos.x, pos.y, pos.z);
        level.m_7967_(orb);
    }
}
