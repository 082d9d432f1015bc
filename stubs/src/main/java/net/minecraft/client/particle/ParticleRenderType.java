// Stand-in for Minecraft's ParticleRenderType: the draw groups particles are kept under; not the real game.
package net.minecraft.client.particle;

public class ParticleRenderType {
}
