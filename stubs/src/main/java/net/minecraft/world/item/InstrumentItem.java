// Stand-in for Minecraft's InstrumentItem: a goat horn; not the real game.
package net.minecraft.world.item;

public class InstrumentItem extends Item {
    public InstrumentItem(Item.Properties properties) {
        super(properties);
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.TOOT_HORN; }
    @Override public int m_8105_(ItemStack stack) { return 140; }
}
