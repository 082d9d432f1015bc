// Stand-in for Minecraft's EntityModel: the pose hooks and the draw call a renderer makes each frame; not the real game.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public boolean f_102610_;

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float netHeadYaw, float headPitch);

    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}

    public abstract void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a);
}
