// Stand-in for Minecraft's BakedModel: only the display transforms of an item model; not the real game.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface BakedModel {
    ItemTransforms m_7442_();
}
