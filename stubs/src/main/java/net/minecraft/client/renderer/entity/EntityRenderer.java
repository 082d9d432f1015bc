// Stand-in for Minecraft's EntityRenderer: the per-frame render call of one entity type; draws nothing; not the real game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float f_114477_, f_114478_;

    protected EntityRenderer() {}

    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {}

    /** The texture the entity is drawn with: textures/entity/<type>.png. */
    public ResourceLocation m_5478_(T entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.m_6095_());
        return new ResourceLocation(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
    }
}
