/*
 * Wraps a posture gain as a living-entity event: the entity gaining posture goes to the base class,
 * the source, which may be null, is kept in a final field, and the amount stays writable so
 * listeners can rescale it.
 */
package net.evviria.recrafted.api;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired on the Forge event bus before an entity gains posture damage.
 * {@link #getEntity()} is the entity gaining it; {@link #getSource()} is the entity that dealt it,
 * or {@code null} if there is none. Cancellable; a listener may also change the amount.
 */
@Cancelable
public class PostureGainEvent extends LivingEvent {
    private final Entity source;
    private float amount;

    public PostureGainEvent(LivingEntity entity, @Nullable Entity source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    @Nullable
    public Entity getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
