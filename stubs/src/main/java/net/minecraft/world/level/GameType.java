// Stand-in for Minecraft's GameType: the game modes; not the real game.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
