// Stand-in for Minecraft's ElytraLayer: draws the elytra worn in the chest slot, posed by its own model; not the real game.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

public class ElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/elytra.png");
    private final ElytraModel<T> f_116936_;

    public ElytraLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        f_116936_ = new ElytraModel<>(models.m_171103_(ModelLayers.f_171157_));
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!entity.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_)) return;
        ps.m_85836_();
        ps.m_252880_(0, 0, 0.125f);
        f_116936_.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Vanilla copies the parent model's pose, draws with an armour cutout type and the
        // player's own elytra texture when set, and adds glint if enchanted; none of that happens
        // here.
        f_116936_.m_7695_(ps, buffer.m_6299_(RenderType.m_110446_(TEXTURE)), packedLight, OverlayTexture.f_118083_, 1, 1, 1, 1);
        ps.m_85849_();
    }
}
