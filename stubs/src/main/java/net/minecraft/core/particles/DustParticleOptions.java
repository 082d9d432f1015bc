// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle (colour and size are not drawn); not the real game.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public DustParticleOptions(Vector3f color, float scale) {
    }

    @Override public ParticleType<?> m_6012_() { return ParticleTypes.f_123811_; }
}
