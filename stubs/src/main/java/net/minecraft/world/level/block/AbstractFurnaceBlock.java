// Stand-in for Minecraft's AbstractFurnaceBlock: a furnace-like block that may be lit; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Unlike the game's furnace block, this one is no EntityBlock, so placing it brings no block
 * entity.
 */
public abstract class AbstractFurnaceBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_48683_ = BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_48684_ = BlockStateProperties.f_61443_;

    protected AbstractFurnaceBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_48683_, net.minecraft.core.Direction.NORTH, f_48684_, false)));
    }
}
