// Stand-in for Minecraft's BlockBehaviour: a block's properties (collision, hardness, replaceable, fluid); not the real game.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected VoxelShape collisionShape(BlockState state) {
        return properties.collision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public float m_155943_() { return properties.destroyTime; }

    /** The outline shape; the collision shape unless a block has its own. */
    protected VoxelShape shape(BlockState state) { return collisionShape(state); }

    protected net.minecraft.world.level.block.RenderShape renderShape(BlockState state) {
        return properties.air ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    /** A player's use of the block (right click); nothing happens unless a block answers it. */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Whether the block may stay where it is; most blocks stay anywhere. */
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return true; }

    public static class Properties {
        boolean collision = true, replaceable, air, flammable;
        float destroyTime;
        Fluid fluid = Fluids.f_76191_;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_60910_() { collision = false; return this; }
        public Properties m_60978_(float hardness) { destroyTime = hardness; return this; }
        public Properties m_280170_() { replaceable = true; return this; }
        public Properties m_60996_() { air = true; collision = false; replaceable = true; return this; }
        public Properties liquid(Fluid f) { fluid = f; collision = false; replaceable = true; return this; }
        /** Fire may catch on the block. */
        public Properties flammable() { flammable = true; return this; }
    }
}
