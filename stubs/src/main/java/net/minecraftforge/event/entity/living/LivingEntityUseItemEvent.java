// Stand-in for Forge's LivingEntityUseItemEvent: posted as a living entity uses an item; cancelling Start keeps the use from starting; not the real game.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

public class LivingEntityUseItemEvent extends LivingEvent {
    protected LivingEntityUseItemEvent(LivingEntity entity) {
        super(entity);
    }

    @Cancelable
    public static class Start extends LivingEntityUseItemEvent {
        public Start(LivingEntity entity) {
            super(entity);
        }
    }
}
