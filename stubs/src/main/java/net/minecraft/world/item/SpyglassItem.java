// Stand-in for Minecraft's SpyglassItem: a spyglass; not the real game.
package net.minecraft.world.item;

public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) {
        super(properties);
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPYGLASS; }
    @Override public int m_8105_(ItemStack stack) { return 1200; }
}
