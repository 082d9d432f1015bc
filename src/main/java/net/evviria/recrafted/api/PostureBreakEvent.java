/*
 * Wraps a posture break as a fixed living-entity event: the broken entity goes to the base class
 * and the breaker, which may be null, is kept in a final field.
 */
package net.evviria.recrafted.api;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired on the Forge event bus when an entity's posture is broken.
 * {@link #getEntity()} is the entity whose posture broke; {@link #getBreaker()} is the
 * entity that broke it, or {@code null} if there is none. Cancellable.
 */
@Cancelable
public class PostureBreakEvent extends LivingEvent {
    /**
     * Any entity can be recorded here, not only a living one.
     */
    private final Entity breaker;

    public PostureBreakEvent(LivingEntity entity, @Nullable Entity breaker) {
        super(entity);
        this.breaker = breaker;
    }

    @Nullable
    public Entity getBreaker() {
        return breaker;
    }
}
