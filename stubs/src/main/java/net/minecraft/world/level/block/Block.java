// Stand-in for Minecraft's Block: a block type with its default state; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private BlockState defaultState = new BlockState(this, Map.of());

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected final void m_49959_(BlockState state) { defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }

    /**
     * Only the bounding box is tested, so a hollow shape spanning the cube counts as full; the
     * game tests the whole shape.
     */
    public static boolean m_49916_(net.minecraft.world.phys.shapes.VoxelShape shape) {
        net.minecraft.world.phys.AABB b = shape.m_83215_();
        return b != null && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
