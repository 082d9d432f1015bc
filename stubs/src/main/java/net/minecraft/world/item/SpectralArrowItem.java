// Stand-in for Minecraft's SpectralArrowItem: an arrow that makes its target glow; not the real game.
package net.minecraft.world.item;

public class SpectralArrowItem extends ArrowItem {
    public SpectralArrowItem(Properties properties) {
        super(properties);
    }
}
