// Stand-in for Minecraft's ItemTransforms: display transforms by context; not the real game.
package net.minecraft.client.renderer.block.model;

import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;

public class ItemTransforms {
    private static final ItemTransform NONE = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    private final Map<ItemDisplayContext, ItemTransform> byContext;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> byContext) {
        this.byContext = byContext;
    }

    public ItemTransform m_269404_(ItemDisplayContext context) {
        return byContext.getOrDefault(context, NONE);
    }
}
