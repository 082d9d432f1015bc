// Stand-in for Minecraft's ShulkerBoxBlockEntity: 27 slots opened as a shulker box menu; not the real game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new ShulkerBoxMenu(id, inventory, this);
    }
}
