// Stand-in for Minecraft's AnvilBlock: opens an anvil menu (two inputs and a result); not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class AnvilBlock extends HorizontalDirectionalBlock {
    public AnvilBlock(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_) player.m_5893_((id, inventory, p) -> new AnvilMenu(id, inventory));
        // Gives SUCCESS on both sides; the game's anvil returns CONSUME on the server and awards a
        // statistic.
        return InteractionResult.SUCCESS;
    }
}
