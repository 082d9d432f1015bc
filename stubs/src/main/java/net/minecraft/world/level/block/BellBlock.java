// Stand-in for Minecraft's BellBlock: ringing plays the bell sound; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BellBlock extends Block {
    public BellBlock(Properties properties) {
        super(properties);
    }

    public boolean m_152188_(Entity by, Level level, BlockPos pos, Direction side) {
        level.m_5594_(null, pos, SoundEvents.f_11699_, SoundSource.BLOCKS, 2f, 1f);
        return true;
    }
}
