// Stand-in for Forge's EntityEvent: an event about one entity; not the real game.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    /** Posted when an entity's size is worked out; listeners may change it. */
    public static class Size extends EntityEvent {
        private net.minecraft.world.entity.EntityDimensions newSize;
        private float newEyeHeight;

        public Size(Entity entity, net.minecraft.world.entity.EntityDimensions newSize) {
            super(entity);
            this.newSize = newSize;
            this.newEyeHeight = newSize.f_20378_ * 0.85f;
        }

        public net.minecraft.world.entity.EntityDimensions getNewSize() { return newSize; }
        public void setNewSize(net.minecraft.world.entity.EntityDimensions size, boolean updateEyeHeight) {
            newSize = size;
            if (updateEyeHeight) newEyeHeight = size.f_20378_ * 0.85f;
        }
        public void setNewEyeHeight(float h) { newEyeHeight = h; }
    }
}
