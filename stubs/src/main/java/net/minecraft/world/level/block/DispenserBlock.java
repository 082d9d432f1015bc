// Stand-in for Minecraft's DispenserBlock: only the type and its facing here; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DispenserBlock extends Block {
    public DispenserBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(BlockStateProperties.FACING, Direction.NORTH)));
    }
}
