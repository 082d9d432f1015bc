// Stand-in for Minecraft's ChestBlock: a chest (single, or one half of a double) that opens unless a solid block sits on it; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_51478_ = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);
    /** The readable name a few of the mod's files use; the same property as f_51479_. */
    public static final EnumProperty<ChestType> TYPE = f_51479_;

    public ChestBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_51478_, Direction.NORTH, f_51479_, ChestType.SINGLE)));
    }

    /** Toward the other half: a left half's partner lies clockwise of its facing, a right half's the other way. */
    public static Direction m_51584_(BlockState state) {
        Direction f = state.m_61143_(f_51478_);
        Direction cw = switch (f) { case NORTH -> Direction.EAST; case EAST -> Direction.SOUTH; case SOUTH -> Direction.WEST; default -> Direction.NORTH; };
        return state.m_61143_(f_51479_) == ChestType.LEFT ? cw : cw.m_122424_();
    }
    public static Direction getConnectedDirection(BlockState state) { return m_51584_(state); }

    /** A chest does not open under a solid block. */
    public static boolean m_51508_(BlockGetter level, BlockPos pos) {
        BlockPos above = pos.m_7494_();
        return level.m_8055_(above).m_60796_(level, above);
    }

    @Override
    protected VoxelShape shape(BlockState state) { return Shapes.m_83064_(new AABB(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375)); }

    @Override
    protected RenderShape renderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && !m_51508_(level, pos) && level.m_7702_(pos) instanceof MenuProvider menu) player.m_5893_(menu);
        return InteractionResult.SUCCESS;
    }
}
