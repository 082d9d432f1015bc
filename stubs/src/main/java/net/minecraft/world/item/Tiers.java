// Stand-in for Minecraft's Tiers: only what this mod calls; not the real game.
package net.minecraft.world.item;

public enum Tiers implements Tier { IRON, GOLD, NETHERITE }
