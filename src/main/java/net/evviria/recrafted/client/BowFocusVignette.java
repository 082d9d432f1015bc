package net.evviria.recrafted.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The bow-draw vignette: a 4×4 sheet of full-screen overlay frames, stepped through by draw
 * progress and faded in by intensity.
 */
final class BowFocusVignette {
    /** 4×4 grid of 256px frames, row-major. */
    static final int FRAMES = 16;
    static final int COLUMNS = 4;
    static final int TILE = 256;
    static final int SIZE = 1024;

    private BowFocusVignette() {
    }

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("recrafted_moves", "textures/gui/bow_focus.png");

    static void draw(final GuiGraphics graphics, final int w, final int h,
                     final float draw, final float intensity) {
        // Nothing is drawn for an empty screen, an undrawn bow or zero intensity, so the shader
        // color is left untouched.
        if (w <= 0 || h <= 0 || draw <= 0f || intensity <= 0f) return;

        final float d = PlayerAnim.clamp(draw, 0f, 1f);
        // Draw 0..1 maps to frames 0..15, e.g. d = 0.5 gives round(7.5) = 8.
        final int frame = Math.round(d * (FRAMES - 1));

        // Centered crop of the frame tile, sized from the screen's aspect via its diagonal.
        final double diagonal = Math.hypot(w, h);
        // Crop width and height are never below 1 pixel; on a 1920×1080 screen the diagonal is
        // about 2203, giving sw ≈ 134 and sh ≈ 105.
        final int sw = Math.max(1, (int) Math.round(230.4 * w / (1.5 * diagonal)));
        final int sh = Math.max(1, (int) Math.round(320.0 * h / (1.5 * diagonal)));
        // Offset into the tile so the crop stays centered; frame 8 is column 0, row 2, so u = (256
        // − sw)/2 and v = 512 + (256 − sh)/2.
        final float u = (frame % COLUMNS) * TILE + (TILE - sw) * 0.5f;
        final float v = (frame / COLUMNS) * TILE + (TILE - sh) * 0.5f;

        // Alpha goes up to 0.42 at full draw and full intensity.
        graphics.m_280246_(1f, 1f, 1f, PlayerAnim.clamp(0.42f * intensity * d, 0f, 1f));
        try {
            graphics.m_280411_(TEXTURE, 0, 0, w, h, u, v, sw, sh, SIZE, SIZE);
        } finally {
            graphics.m_280246_(1f, 1f, 1f, 1f);
        }
    }
}
