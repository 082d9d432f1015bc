// Stand-in for Minecraft's DamageSources: makes the damage sources this mod and the stand-in use; not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static DamageSource of(String type, LivingEntity by) {
        return new DamageSource(new DamageType(new ResourceLocation(type)), by, by);
    }

    public DamageSource m_269075_(Player player) { return of("player_attack", player); }
    public DamageSource m_269333_(LivingEntity mob) { return of("mob_attack", mob); }
    public DamageSource m_269515_() { return of("fly_into_wall", null); }
    public DamageSource m_268989_() { return of("fall", null); }
    public DamageSource m_269390_(Entity projectile, Entity thrower) { return new DamageSource(new DamageType(new ResourceLocation("thrown")), projectile, thrower); }
    public DamageSource m_269264_() { return of("generic", null); }
    public DamageSource m_269549_() { return of("on_fire", null); }
    /** A source of a plain vanilla type by name (in_fire, lava), for the stand-in's own fire. */
    public DamageSource standIn(String type) { return of(type, null); }
}
