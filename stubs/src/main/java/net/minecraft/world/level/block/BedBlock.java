// Stand-in for Minecraft's BedBlock: one half of a bed with its facing and part; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends Block {
    public static final DirectionProperty f_54117_ = DirectionProperty.m_156949_("facing");
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.m_61587_("part", BedPart.class);

    public BedBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_54117_, Direction.NORTH, f_49440_, BedPart.FOOT)));
    }
}
