// Stand-in for Minecraft's Pose: only the poses this mod sets or reads; not the real game.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SWIMMING, CROUCHING, ROARING
}
