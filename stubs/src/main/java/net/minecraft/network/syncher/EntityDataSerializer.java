// Stand-in for Minecraft's EntityDataSerializer: the kind of a synced entity value; not the real game.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
