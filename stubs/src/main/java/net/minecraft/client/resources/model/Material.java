// Stand-in for Minecraft's Material: a texture in an atlas, looked up as a sprite; not the real game.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class Material {
    private final TextureAtlasSprite sprite;

    public Material(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public TextureAtlasSprite m_119204_() { return sprite; }
}
