// Stand-in for Forge's EntityStruckByLightningEvent: only what this mod calls; not the real game.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityStruckByLightningEvent extends EntityEvent {
    public EntityStruckByLightningEvent(Entity entity) {
        super(entity);
    }
}
