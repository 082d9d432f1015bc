// Stand-in for Minecraft's ItemRenderer: every item gets the vanilla flat/handheld item display; nothing is drawn; not the real game.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class ItemRenderer {
    private static ItemTransform firstPerson(float yRot, float zRot) {
        return new ItemTransform(new Vector3f(0, yRot, zRot), new Vector3f(1.13f, 3.2f, 1.13f).mul(0.0625f),
                new Vector3f(0.68f, 0.68f, 0.68f));
    }

    private static final ItemTransforms ITEM = new ItemTransforms(Map.of(
            ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, firstPerson(-90, 25),
            ItemDisplayContext.FIRST_PERSON_LEFT_HAND, firstPerson(90, -25)));

    private static final BakedModel MODEL = () -> ITEM;

    // The trident's in-hand model is its 3D entity model.
    private static final BakedModel TRIDENT = new BakedModel() {
        @Override public ItemTransforms m_7442_() { return ITEM; }
        @Override public boolean m_7521_() { return true; }
    };

    /**
     * Only the item's class picks the model; vanilla's item model lookup and overrides are not
     * used, and level, entity and seed are ignored.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return stack.m_41720_() instanceof net.minecraft.world.item.TridentItem ? TRIDENT : MODEL;
    }

    /**
     * Empty body: nothing is drawn, whereas vanilla transforms and renders the stack.
     */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                          com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, Level level, int seed) {}

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                          Level level, int light, int overlay, int seed) {}
}
