// Stand-in for Minecraft's SlabBlock: a slab with its type (bottom, top or double); not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.m_61587_("type", SlabType.class);

    public SlabBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_56353_, SlabType.BOTTOM)));
    }

    /** A bottom slab fills the lower half of its block, a top slab the upper, a double slab all of it. */
    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape collisionShape(BlockState state) {
        SlabType type = state.m_61143_(f_56353_);
        if (type == SlabType.DOUBLE) return super.collisionShape(state);
        double lo = type == SlabType.TOP ? 0.5 : 0, hi = lo + 0.5;
        return net.minecraft.world.phys.shapes.Shapes.m_83064_(new net.minecraft.world.phys.AABB(0, lo, 0, 1, hi, 1));
    }
}
