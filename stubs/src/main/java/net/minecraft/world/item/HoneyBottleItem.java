// Stand-in for Minecraft's HoneyBottleItem: a honey bottle; not the real game.
package net.minecraft.world.item;

public class HoneyBottleItem extends Item {
    public HoneyBottleItem(Item.Properties properties) {
        super(properties);
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }
    @Override public int m_8105_(ItemStack stack) { return 40; }
}
