// Stand-in for Minecraft's FurnaceBlockEntity: input, fuel and result slots opened as a furnace menu; not the real game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends BaseContainerBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new FurnaceMenu(id, inventory, this);
    }
}
