// Stand-in for Minecraft's EnderChestBlock: opens the player's own ender chest slots unless a solid block sits on it; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EnderChestBlock extends Block implements EntityBlock {
    public EnderChestBlock(Properties properties) {
        super(properties);
        // Unlike the game's ender chest, this default state has no waterlogged property.
        m_49959_(new BlockState(this, Map.of(HorizontalDirectionalBlock.FACING, Direction.NORTH)));
    }

    @Override
    protected VoxelShape shape(BlockState state) { return Shapes.m_83064_(new AABB(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375)); }

    @Override
    protected RenderShape renderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new EnderChestBlockEntity(pos, state); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos above = pos.m_7494_();
        if (!level.f_46443_ && !level.m_8055_(above).m_60796_(level, above))
            player.m_5893_((id, inventory, p) -> new ChestMenu(id, inventory, p.m_36327_(), 3));
        return InteractionResult.SUCCESS;
    }
}
