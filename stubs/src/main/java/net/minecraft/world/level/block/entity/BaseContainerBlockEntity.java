// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding item slots that opens a menu; not the real game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final NonNullList<ItemStack> items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return items.size(); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }
}
