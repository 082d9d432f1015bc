// Stand-in for Minecraft's EnderChestBlockEntity: a lid over the opening player's own ender chest slots; not the real game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity implements LidBlockEntity {
    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
