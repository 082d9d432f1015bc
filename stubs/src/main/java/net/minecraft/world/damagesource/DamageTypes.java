// Stand-in for Minecraft's DamageTypes: only the damage type keys this mod names; not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A class here, whereas Minecraft declares DamageTypes as an interface holding these keys as
 * constants.
 */
public class DamageTypes {
    public static final ResourceKey<DamageType> f_268576_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("fly_into_wall"));
    public static final ResourceKey<DamageType> f_268631_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("in_fire"));
    public static final ResourceKey<DamageType> f_268468_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("on_fire"));
    public static final ResourceKey<DamageType> f_268546_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("lava"));
    public static final ResourceKey<DamageType> f_268434_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("hot_floor"));
}
