// Stand-in for Minecraft's FogType: what the camera sits in; not the real game.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
