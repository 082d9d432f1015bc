// Stand-in for Forge's EventPriority: only what this mod calls; not the real game.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
