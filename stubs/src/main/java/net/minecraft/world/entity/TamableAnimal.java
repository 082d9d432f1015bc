// Stand-in for Minecraft's TamableAnimal: an animal with an owner; not the real game.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void m_21816_(UUID owner) { this.owner = owner; }
    public boolean m_21830_(LivingEntity e) { return owner != null && owner.equals(e.m_20148_()); }
    /** Tame once it has an owner. */
    public boolean m_21824_() { return owner != null; }
}
