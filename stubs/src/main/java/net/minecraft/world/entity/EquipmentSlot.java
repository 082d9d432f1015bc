// Stand-in for Minecraft's EquipmentSlot: the hands and the four armour slots; not the real game.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
