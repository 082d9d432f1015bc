// Stand-in for Minecraft's DoorBlock: a one-block door that opens and closes; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DoorBlock extends OpenableBlock {
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;

    private final BlockSetType type;

    public DoorBlock(Properties properties, BlockSetType type) {
        super(properties);
        this.type = type;
    }

    public BlockSetType m_278711_() { return type; }

    public void m_153165_(Entity by, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60734_().equals(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        level.m_5594_(null, pos, SoundEvents.f_12001_, SoundSource.BLOCKS, 1f, 1f);
    }
}
