// Stand-in for Minecraft's LivingEntityRenderer: turns and scales the pose stack like vanilla, poses and draws the model and runs its layers, inside Forge's render and name-tag events; not the real game.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.f_115290_ = model;
    }

    public M m_7200_() { return f_115290_; }

    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {}

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int packedLight) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, ps, buffer, packedLight))) return;
        ps.m_85836_();
        float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = Mth.m_14177_(headRot - bodyRot);
        float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float age = entity.f_19797_ + partialTick;
        // Only the body turn of vanilla's rotation setup; its death tilt, sleeping and upside-down
        // turns are left out.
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
        // An invisible entity is skipped outright; vanilla may still draw it translucent for a
        // viewer who can see it.
        if (!entity.m_20145_())
            f_115290_.m_7695_(ps, buffer.m_6299_(RenderType.m_110458_(m_5478_(entity))), packedLight, m_115338_(entity, 0), 1, 1, 1, 1);
        if (!entity.m_5833_())
            for (RenderLayer<T, M> layer : f_115291_)
                layer.m_6494_(ps, buffer, packedLight, entity, limbPos, limbSpeed, partialTick, age, netHeadYaw, headPitch);
        ps.m_85849_();
        // Only posts the event: no name tag is ever drawn afterwards, unlike vanilla.
        MinecraftForge.EVENT_BUS.post(new RenderNameTagEvent(entity, ps, partialTick));
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, ps, buffer, packedLight));
    }

    /** The packed overlay: the white flash's strength, and the red tint while hurt or dying. */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        int u = (int) (Math.max(0f, Math.min(1f, whiteOverlay)) * 15f);
        int v = entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10;
        return u | v << 16;
    }
}
