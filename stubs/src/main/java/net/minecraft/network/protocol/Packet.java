// Stand-in for Minecraft's Packet: a network packet for a kind of listener; not the real game.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
