// Stand-in for Minecraft's ModelBakery: only the two fire materials, as sprites in the block atlas; not the real game.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class ModelBakery {
    public static final Material f_119219_ = new Material(new TextureAtlasSprite(0, 0, 1 / 64f, 1 / 64f));
    public static final Material f_119220_ = new Material(new TextureAtlasSprite(1 / 64f, 0, 2 / 64f, 1 / 64f));
}
