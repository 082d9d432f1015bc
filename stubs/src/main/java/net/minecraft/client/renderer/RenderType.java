// Stand-in for Minecraft's RenderType: a named draw mode with its texture; nothing is drawn; not the real game.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /**
     * A new object on each call, with no equals, so two calls with one texture never match;
     * vanilla memoizes these factories, giving one instance per texture.
     */
    public static RenderType m_110446_(ResourceLocation texture) { return new RenderType("entity_solid", texture); }

    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    public static RenderType m_110458_(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }

    public static RenderType m_110488_(ResourceLocation texture) { return new RenderType("entity_translucent_emissive", texture); }

    public static RenderType m_110497_(ResourceLocation texture) { return new RenderType("eyes", texture); }

    public static RenderType m_110502_() { return new RenderType("lightning", null); }

    @Override
    public String toString() { return name + (texture == null ? "" : "[" + texture + "]"); }
}
