// Stand-in for Minecraft's LivingEntityRenderer: turns and scales the pose stack like vanilla and poses the model; draws nothing; not the real game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M f_115290_;

    protected LivingEntityRenderer(M model) {
        this.f_115290_ = model;
    }

    public M m_7200_() { return f_115290_; }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {}

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int packedLight) {
        ps.m_85836_();
        float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = Mth.m_14177_(headRot - bodyRot);
        float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float age = entity.f_19797_ + partialTick;
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - bodyRot));
        ps.m_85841_(-1, -1, 1);
        m_7546_(entity, ps, partialTick);
        ps.m_252880_(0, -1.501f, 0);
        float limbSpeed = 0, limbPos = 0;
        if (!entity.m_20159_()) {
            limbSpeed = Math.min(1f, entity.f_267362_.m_267711_(partialTick));
            limbPos = entity.f_267362_.m_267590_(partialTick);
        }
        f_115290_.m_6839_(entity, limbPos, limbSpeed, partialTick);
        f_115290_.m_6973_(entity, limbPos, limbSpeed, age, netHeadYaw, headPitch);
        ps.m_85849_();
    }
}
