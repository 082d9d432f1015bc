// Stand-in for Minecraft's StairBlock: a stair with its facing, half and shape; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = DirectionProperty.m_156949_("facing");
    public static final EnumProperty<Half> f_56842_ = EnumProperty.m_61587_("half", Half.class);
    public static final EnumProperty<StairsShape> f_56843_ = EnumProperty.m_61587_("shape", StairsShape.class);

    public StairBlock(Properties properties) {
        super(properties);
        // Unlike the game's stair, this default state carries no waterlogged property.
        m_49959_(new BlockState(this, Map.of(f_56841_, Direction.NORTH, f_56842_, Half.BOTTOM, f_56843_, StairsShape.STRAIGHT)));
    }
}
