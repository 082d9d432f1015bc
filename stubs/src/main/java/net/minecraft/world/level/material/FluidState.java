// Stand-in for Minecraft's FluidState: the fluid in a block; not the real game.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() { return fluid == Fluids.f_76191_; }
    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(BuiltInRegistries.FLUID.getKey(fluid)); }
    /** Height of the fluid surface inside its block: a still source fills eight ninths of it. */
    public float m_76155_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return m_76178_() ? 0 : 8f / 9f; }
}
