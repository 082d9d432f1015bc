// Stand-in for Minecraft's DoorBlock: a one-block door that opens and closes, with a facing and a hinge side; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends OpenableBlock {
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;
    public static final DirectionProperty f_52726_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoorHingeSide> f_52728_ = EnumProperty.m_61587_("hinge", DoorHingeSide.class);

    private final BlockSetType type;

    public DoorBlock(Properties properties, BlockSetType type) {
        super(properties);
        this.type = type;
        m_49959_(new BlockState(this, Map.of(f_52727_, false, f_52726_, Direction.NORTH, f_52728_, DoorHingeSide.LEFT)));
    }

    public BlockSetType m_278711_() { return type; }

    public void m_153165_(Entity by, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60734_().equals(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        // This stub plays one fixed sound for both opening and closing and sends no game event,
        // while the game's door takes its open or close sound from its block set type.
        level.m_5594_(null, pos, SoundEvents.f_12001_, SoundSource.BLOCKS, 1f, 1f);
    }
}
