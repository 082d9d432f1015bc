// Stand-in for Minecraft's BakedModel: only the display transforms of an item model; not the real game.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface BakedModel {
    ItemTransforms m_7442_();

    /** Drawn as a 3D model in the hand (the trident's entity model) rather than a flat item. */
    default boolean m_7521_() { return false; }

    /** Drawn as a 3D model (blocks) rather than a flat item. */
    default boolean m_7539_() { return false; }

    /** Forge: applies this model's display transform for the context to the pose (mirrored for the left hand) and returns the model to draw. */
    default BakedModel applyTransform(net.minecraft.world.item.ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack poseStack, boolean leftHand) {
        net.minecraft.client.renderer.block.model.ItemTransform t = m_7442_().m_269404_(context);
        float side = leftHand ? -1 : 1;
        poseStack.m_252880_(side * t.f_111756_.x(), t.f_111756_.y(), t.f_111756_.z());
        poseStack.m_252781_(new org.joml.Quaternionf().rotationXYZ((float) Math.toRadians(t.f_111755_.x()),
                (float) Math.toRadians(side * t.f_111755_.y()), (float) Math.toRadians(side * t.f_111755_.z())));
        poseStack.m_85841_(t.f_111757_.x(), t.f_111757_.y(), t.f_111757_.z());
        return this;
    }
}
