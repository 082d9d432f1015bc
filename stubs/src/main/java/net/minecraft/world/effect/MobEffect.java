// Stand-in for Minecraft's MobEffect: a kind of status effect; not the real game.
package net.minecraft.world.effect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final String id;

    public MobEffect(String id) {
        this.id = id;
    }

    /** Whether the effect acts at once instead of over time; none of the stand-in's effects do. */
    public boolean m_8093_() { return false; }

    /** An instant effect's action; the stand-in has no instant effects. */
    public void m_19461_(Entity source, Entity indirect, LivingEntity target, int amplifier, double scale) {}

    @Override public String toString() { return id; }
}
