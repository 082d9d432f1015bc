// Stand-in for Minecraft's FenceGateBlock: a gate with an OPEN property and a facing; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class FenceGateBlock extends OpenableBlock {
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;

    public FenceGateBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(BlockStateProperties.f_61446_, false, f_54117_, Direction.NORTH)));
    }
}
