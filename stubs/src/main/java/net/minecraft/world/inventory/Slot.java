// Stand-in for Minecraft's Slot: one slot of a menu over a container; only what this mod calls; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container f_40218_;
    /** The readable name a few of the mod's files use; the same container as f_40218_. */
    public final Container container;
    private final int slot;
    public int f_40220_, f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.container = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }
    public ItemStack getItem() { return m_7993_(); }
    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(slot, stack); }
}
