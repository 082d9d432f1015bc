// Stand-in for Minecraft's VoxelShape: one box inside a block (or none); not the real game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() { return box == null; }
    public boolean m_83281_() { return isEmpty(); }

    public double max(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; };
    }

    /** The box in block-local coordinates, or null when empty. */
    public AABB m_83215_() { return box; }
    public AABB bounds() { return m_83215_(); }

    public double m_83297_(Direction.Axis axis) { return max(axis); }
    public java.util.List<AABB> m_83299_() { return box == null ? java.util.List.of() : java.util.List.of(box); }
}
