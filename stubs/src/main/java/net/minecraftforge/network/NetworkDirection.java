// Stand-in for Forge's NetworkDirection: only what this mod calls; not the real game.
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
