// Stand-in for Minecraft's BlockGetter: anything that answers block states by position; not the real game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    default net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos pos) { return null; }

    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    default net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }
}
