// Stand-in for Minecraft's FireBlock: fire that stands on solid ground or beside something flammable; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        if (level.m_8055_(pos.m_7495_()).m_60796_(level, pos.m_7495_())) return true;
        for (Direction d : Direction.values())
            if (level.m_8055_(pos.m_121945_(d)).isFlammable(level, pos.m_121945_(d), d.m_122424_())) return true;
        return false;
    }
}
