// Stand-in for Minecraft's RenderSystem: GL state calls that do nothing; not the real game.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

public final class RenderSystem {
    private RenderSystem() {}

    /**
     * These GL calls do nothing here, unlike the game's, which change the render state that later
     * draws use.
     */
    public static void enableBlend() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean write) {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}

    private static final com.mojang.blaze3d.vertex.PoseStack MODEL_VIEW = new com.mojang.blaze3d.vertex.PoseStack();

    public static com.mojang.blaze3d.vertex.PoseStack getModelViewStack() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() {}

    public static void backupProjectionMatrix() {}

    public static void restoreProjectionMatrix() {}

    public static void setProjectionMatrix(org.joml.Matrix4f projection, com.mojang.blaze3d.vertex.VertexSorting sorting) {}

    public static void clear(int mask, boolean checkError) {}

    /** Runs the draws with fancy graphics; graphics settings change nothing here. */
    public static void runAsFancy(Runnable draws) { draws.run(); }
}
