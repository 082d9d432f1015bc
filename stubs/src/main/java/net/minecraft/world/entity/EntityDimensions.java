// Stand-in for Minecraft's EntityDimensions: an entity's width and height; not the real game.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {
}
