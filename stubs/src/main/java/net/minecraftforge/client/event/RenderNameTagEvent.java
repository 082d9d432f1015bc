// Stand-in for Forge's RenderNameTagEvent: asks whether an entity's name tag is drawn (DENY hides it); not the real game.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final com.mojang.blaze3d.vertex.PoseStack poseStack;
    private final float partialTick;

    public RenderNameTagEvent(Entity entity) {
        this(entity, new com.mojang.blaze3d.vertex.PoseStack(), 0f);
    }

    public RenderNameTagEvent(Entity entity, com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick) {
        this.entity = entity;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public Entity getEntity() { return entity; }
    /** The pose the tag is drawn in (the entity's own, as its renderer left it). */
    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return poseStack; }
    public float getPartialTick() { return partialTick; }
}
