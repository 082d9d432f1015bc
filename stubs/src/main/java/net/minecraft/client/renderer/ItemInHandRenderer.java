// Stand-in for Minecraft's ItemInHandRenderer: posts Forge's RenderHandEvent for each first-person hand; draws nothing; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Unlike the game, this always posts for both hands with equip progress 0 and without its arm-bob
 * turns, and it draws nothing when the event is not cancelled.
 */
public class ItemInHandRenderer {
    public void m_109314_(float partialTick, PoseStack ps, MultiBufferSource.BufferSource buffer, LocalPlayer player, int light) {
        float swing = player.m_21324_(partialTick);
        InteractionHand swingHand = player.f_20912_ != null ? player.f_20912_ : InteractionHand.MAIN_HAND;
        float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        for (InteractionHand hand : InteractionHand.values()) {
            float handSwing = hand == swingHand ? swing : 0;
            ItemStack stack = player.m_21120_(hand);
            if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, ps, buffer, light, partialTick, pitch, handSwing, 0f, stack)))
                m_109371_(player, partialTick, pitch, hand, handSwing, stack, 0f, ps, buffer, light);
        }
    }

    private void m_109371_(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing,
                           ItemStack stack, float equip, PoseStack ps, MultiBufferSource buffer, int light) {}

    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack ps, MultiBufferSource buffer, int light) {}
}
