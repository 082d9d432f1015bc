// Stand-in for Minecraft's ShulkerBoxBlock: a shulker box that opens unless its lid is obstructed; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ShulkerBoxBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_56183_ = BlockStateProperties.FACING;

    public ShulkerBoxBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_56183_, Direction.UP)));
    }

    @Override
    protected RenderShape renderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ShulkerBoxBlockEntity(pos, state); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The game runs this space check only while the lid is fully closed, but this stub checks
        // it on every use.
        boolean free = level.m_45772_(Shulker.m_149793_(state.m_61143_(f_56183_), 0f, 0.5f).m_82338_(pos).deflate(1e-6));
        if (!level.f_46443_ && free && level.m_7702_(pos) instanceof MenuProvider menu) player.m_5893_(menu);
        // The game returns CONSUME on the server and awards a stat, while this stub returns
        // SUCCESS.
        return InteractionResult.SUCCESS;
    }
}
