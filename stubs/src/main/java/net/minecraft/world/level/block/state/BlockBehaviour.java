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

    public static class Properties {
        boolean collision = true, replaceable, air;
        float destroyTime;
        Fluid fluid = Fluids.f_76191_;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_60910_() { collision = false; return this; }
        public Properties m_60978_(float hardness) { destroyTime = hardness; return this; }
        public Properties m_280170_() { replaceable = true; return this; }
        public Properties m_60996_() { air = true; collision = false; replaceable = true; return this; }
        public Properties liquid(Fluid f) { fluid = f; collision = false; replaceable = true; return this; }
    }
}
