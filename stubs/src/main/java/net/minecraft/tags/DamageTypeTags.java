// Stand-in for Minecraft's DamageTypeTags: only the tags this mod reads; not the real game.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability");
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion");
    public static final TagKey<DamageType> f_268745_ = tag("is_fire");
    public static final TagKey<DamageType> f_268549_ = tag("is_fall");
    public static final TagKey<DamageType> f_268524_ = tag("is_projectile");
    public static final TagKey<DamageType> f_268581_ = tag("is_drowning");
    public static final TagKey<DamageType> f_268419_ = tag("is_freezing");
    public static final TagKey<DamageType> f_268725_ = tag("is_lightning");

    /**
     * Membership comes only from tag JSON on the class path, so without it every check is false.
     */
    private static TagKey<DamageType> tag(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
