// Stand-in for Minecraft's ItemColors: the registered item tints; not the real game.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, Item... items) {
        for (Item item : items) colors.put(item, color);
    }

    /** The tint, or -1 (none) for an item without a colour handler. */
    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor c = colors.get(stack.m_41720_());
        return c == null ? -1 : c.getColor(stack, tintIndex);
    }
}
