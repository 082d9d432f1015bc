// Stand-in for Minecraft's DamageSource: a damage type with the entities behind it; not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final DamageType type;
    private final Entity direct, causing;

    public DamageSource(DamageType type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public Entity m_7639_() { return causing; }
    public Entity m_7640_() { return direct; }
    /**
     * Only the direct entity's position; unlike the game, no fixed source position can be carried.
     */
    public Vec3 m_7270_() { return direct != null ? direct.m_20182_() : null; }
    public boolean m_276093_(net.minecraft.resources.ResourceKey<DamageType> key) { return type.id().equals(key.location()); }
    public boolean m_269533_(TagKey<DamageType> tag) { return tag.contains(type.id()); }

    @Override public String toString() { return "DamageSource (" + type.id() + ")"; }
}
