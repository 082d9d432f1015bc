// Stand-in for Minecraft's DyeableLeatherItem: an item coloured by tag display.color; not the real game.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/**
 * This stub cannot set a colour, unlike the game's interface, which can.
 */
public interface DyeableLeatherItem {
    default boolean m_41113_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        return display != null && display.m_128425_("color", 99);
    }

    default int m_41121_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        return display != null && display.m_128425_("color", 99) ? display.m_128451_("color") : 10511680;
    }

    default void m_41123_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        if (display != null && display.m_128441_("color")) display.m_128473_("color");
    }
}
