// Stand-in for Minecraft's FurnaceBlock: a furnace that opens its three slots; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class FurnaceBlock extends AbstractFurnaceBlock implements EntityBlock {
    public FurnaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof MenuProvider menu) player.m_5893_(menu);
        // The game's furnace gives CONSUME on the server and awards a stat, while this stub gives
        // SUCCESS on both sides.
        return InteractionResult.SUCCESS;
    }
}
