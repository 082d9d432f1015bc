// Stand-in for Forge's LivingKnockBackEvent: posted when a living entity is knocked back; the strength can be changed; not the real game.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;
    private final double ratioX, ratioZ;

    public LivingKnockBackEvent(LivingEntity entity, float strength) {
        this(entity, strength, 0, 0);
    }

    /** The ratios point from the victim toward where the push comes from. */
    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        super(entity);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public double getRatioX() { return ratioX; }
    public double getRatioZ() { return ratioZ; }

    public float getStrength() { return strength; }
    public void setStrength(float strength) { this.strength = strength; }
}
