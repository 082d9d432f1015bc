// Stand-in for Minecraft's AbstractContainerMenu: a numbered menu of slots and the stack on the cursor; not the real game.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    /** The readable name a few of the mod's files use; the same list as f_38839_. */
    public final List<Slot> slots = f_38839_;
    public final int f_38840_;
    /** The readable name a few of the mod's files use; always equal to f_38840_. */
    public final int containerId;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(int id) {
        this.f_38840_ = id;
        this.containerId = id;
    }

    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** The container's slots in rows of nine, then the player's 27 inventory slots and 9 hotbar slots. */
    protected void addSlots(Container container, int rows, Inventory inventory) {
        for (int i = 0; i < container.m_6643_(); i++) m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        int y = 18 + rows * 18 + 13;
        for (int i = 0; i < 27; i++) m_38897_(new Slot(inventory, 9 + i, 8 + i % 9 * 18, y + i / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, y + 58));
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    public ItemStack m_142621_() { return carried; }
    public ItemStack getCarried() { return m_142621_(); }
    public void m_142503_(ItemStack stack) { carried = stack; }
}
