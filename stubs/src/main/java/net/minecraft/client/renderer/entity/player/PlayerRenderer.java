// Stand-in for Minecraft's PlayerRenderer: the player model with skin-layer visibility and its armour and elytra layers, wrapped in Forge's RenderPlayerEvent; not the real game.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityModelSet models, boolean slim) {
        super(new PlayerModel<>(models.m_171103_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim));
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(models.m_171103_(slim ? ModelLayers.f_171167_ : ModelLayers.f_171164_)),
                new HumanoidArmorModel<>(models.m_171103_(slim ? ModelLayers.f_171168_ : ModelLayers.f_171165_))));
        // Only the armour and elytra layers; vanilla also adds held-item, arrow, cape,
        // custom-head, parrot, spin-attack and bee-stinger layers, among others.
        m_115326_(new ElytraLayer<>(this, models));
    }

    @Override
    protected void m_7546_(AbstractClientPlayer entity, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(0.9375f, 0.9375f, 0.9375f);
    }

    @Override
    public void m_7392_(AbstractClientPlayer p, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int packedLight) {
        setModelProperties(p);
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p, this, partialTick, ps, buffer, packedLight))) return;
        super.m_7392_(p, entityYaw, partialTick, ps, buffer, packedLight);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, this, partialTick, ps, buffer, packedLight));
    }

    /**
     * Sets part visibility only; vanilla also sets the crouching flag and each arm's pose from the
     * held items.
     */
    private void setModelProperties(AbstractClientPlayer p) {
        PlayerModel<AbstractClientPlayer> m = m_7200_();
        boolean shown = !p.m_5833_();
        for (ModelPart part : new ModelPart[]{m.f_102808_, m.f_102809_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_,
                m.f_102814_, m.f_103374_, m.f_103375_, m.f_103376_, m.f_103377_, m.f_103378_}) part.f_104207_ = shown;
        m.f_102808_.f_104207_ = true;
        m.f_102809_.f_104207_ = !shown || p.m_36170_(PlayerModelPart.HAT);
        if (!shown) return;
        m.f_103378_.f_104207_ = p.m_36170_(PlayerModelPart.JACKET);
        m.f_103374_.f_104207_ = p.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        m.f_103375_.f_104207_ = p.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        m.f_103376_.f_104207_ = p.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        m.f_103377_.f_104207_ = p.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
    }
}
