// Stand-in for Forge's BakedModelWrapper: a baked model handing everything to the model it wraps; not the real game.
package net.minecraftforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }

    /**
     * Only these and applyTransform are forwarded here; Forge's BakedModelWrapper forwards every
     * BakedModel method to the wrapped model.
     */
    @Override public ItemTransforms m_7442_() { return originalModel.m_7442_(); }
    @Override public boolean m_7521_() { return originalModel.m_7521_(); }
    @Override public boolean m_7539_() { return originalModel.m_7539_(); }

    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        return originalModel.applyTransform(context, poseStack, leftHand);
    }
}
