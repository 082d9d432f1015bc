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

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return MODEL;
    }
}
