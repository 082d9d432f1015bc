// Stand-in for Minecraft's GlStateManager: only the blend factors this mod names; not the real game.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor { ZERO, ONE, ONE_MINUS_DST_COLOR }

    public enum DestFactor { ZERO, ONE_MINUS_SRC_COLOR }
}
