// Stand-in for Minecraft's Shulker: only what this mod calls; not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Shulker extends AbstractGolem {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    /** The slab a lid sweeps past the unit cell's face toward {@code dir}, between two openings (0..1). */
    public static net.minecraft.world.phys.AABB m_149793_(net.minecraft.core.Direction dir, float from, float to) {
        double lo = Math.min(from, to), hi = Math.max(from, to);
        double[] min = {0, 0, 0}, max = {1, 1, 1};
        int axis = dir.getAxis().ordinal();
        int step = dir.getStepX() + dir.getStepY() + dir.getStepZ();
        min[axis] = step > 0 ? 1 + lo : -hi;
        max[axis] = step > 0 ? 1 + hi : -lo;
        return new net.minecraft.world.phys.AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
