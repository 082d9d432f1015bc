// Stand-in for Minecraft's Particle: a live particle with its box; not the real game.
package net.minecraft.client.particle;

import net.minecraft.world.phys.AABB;

public abstract class Particle {
    private final AABB box;
    private boolean removed;

    protected Particle(double x, double y, double z) {
        box = new AABB(x - 0.1, y - 0.1, z - 0.1, x + 0.1, y + 0.1, z + 0.1);
    }

    public AABB m_107277_() { return box; }
    public void m_107274_() { removed = true; }
}
