// Stand-in for Minecraft's NeutralMob: only what this mod calls; not the real game.
package net.minecraft.world.entity;

/** A mob that turns hostile only when provoked. */
public interface NeutralMob {
}
