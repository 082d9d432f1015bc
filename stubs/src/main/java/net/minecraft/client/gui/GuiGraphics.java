// Stand-in for Minecraft's GuiGraphics: a pose stack and drawing calls that draw nothing; not the real game.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; }

    /**
     * Only runs the draws; the game's version also flushes batched drawing before and after.
     */
    public void m_286007_(Runnable draws) { draws.run(); }

    /**
     * Every drawing method in this stub draws nothing, the text ones only returning an end x; the
     * game's versions fill, outline, texture or write onto the screen.
     */
    public void m_280509_(int x0, int y0, int x1, int y1, int color) {}
    public void fill(int x0, int y0, int x1, int y1, int color) { m_280509_(x0, y0, x1, y1, color); }

    public void m_280637_(int x, int y, int width, int height, int color) {}

    public void m_280024_(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {}

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92895_(text.getString());
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280488_(font, text, x, y, color);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void m_280246_(float r, float g, float b, float a) {}
    public void setColor(float r, float g, float b, float a) { m_280246_(r, g, b, a); }
    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) {}

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {}

    public void m_280588_(int x0, int y0, int x1, int y1) {}

    public void m_280618_() {}

    /** Draws what is batched, which does nothing here. */
    public void m_280262_() {}

    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();

    public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_280091_() { return buffers; }
}
