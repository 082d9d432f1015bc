// Stand-in for Minecraft's ParticleEngine: the live particles by render type (the stand-in spawns none); not the real game.
package net.minecraft.client.particle;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;

public class ParticleEngine {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
}
