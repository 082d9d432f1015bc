// Stand-in for Minecraft's Item: a kind of item with its use animation and duration; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    public Item(Properties properties) {
    }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    public int m_8105_(ItemStack stack) { return 0; }
    public boolean m_41472_() { return false; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
    }
}
