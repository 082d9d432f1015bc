// Stand-in for Minecraft's Tier: only what this mod calls; not the real game.
package net.minecraft.world.item;

/** The material a tool or weapon is made of. */
public interface Tier {
    /** The attack damage that weapons of this material add to their own. */
    float m_6631_();
}
