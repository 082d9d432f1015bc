// Stand-in for Minecraft's EntityDataAccessor: the id of one synced entity value, with its default; not the real game.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, T fallback) {}
