// Stand-in for Minecraft's Fluids: no fluid, water and lava; not the real game.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    public static final Fluid f_76191_ = Registry.register(BuiltInRegistries.FLUID, new ResourceLocation("empty"), new Fluid());
    public static final Fluid f_76193_ = Registry.register(BuiltInRegistries.FLUID, new ResourceLocation("water"), new Fluid());
    public static final Fluid f_76195_ = Registry.register(BuiltInRegistries.FLUID, new ResourceLocation("lava"), new Fluid());
}
