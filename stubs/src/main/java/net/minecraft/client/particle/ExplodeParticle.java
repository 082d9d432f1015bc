// Stand-in for Minecraft's ExplodeParticle: the poof of a death or explosion; not the real game.
package net.minecraft.client.particle;

public class ExplodeParticle extends Particle {
    public ExplodeParticle(double x, double y, double z) {
        super(x, y, z);
    }
}
