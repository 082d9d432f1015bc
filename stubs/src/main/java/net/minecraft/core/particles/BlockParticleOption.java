// Stand-in for Minecraft's BlockParticleOption: a particle showing a block state; not the real game.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
    }

    @Override public ParticleType<?> m_6012_() { return type; }
}
