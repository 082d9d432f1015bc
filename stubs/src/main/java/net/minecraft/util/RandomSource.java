// Stand-in for Minecraft's RandomSource: a java.util.Random underneath; not the real game.
package net.minecraft.util;

import java.util.Random;

/**
 * A class here with a public constructor, whereas Minecraft's RandomSource is an interface.
 */
public class RandomSource {
    private final Random random;

    public RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource m_216335_(long seed) { return new RandomSource(seed); }

    public float m_188501_() { return random.nextFloat(); }
    public double m_188500_() { return random.nextDouble(); }
    public double m_188583_() { return random.nextGaussian(); }
    public int m_188503_(int bound) { return random.nextInt(bound); }
    public boolean m_188499_() { return random.nextBoolean(); }
    public long m_188505_() { return random.nextLong(); }
}
