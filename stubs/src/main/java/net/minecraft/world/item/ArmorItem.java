// Stand-in for Minecraft's ArmorItem: a piece of armour with its slot and defense points; not the real game.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot m_266308_() { return slot; }
    }

    private final Type type;
    private final int defense;

    public ArmorItem(Type type, int defense, Item.Properties properties) {
        super(properties);
        this.type = type;
        this.defense = defense;
    }

    public EquipmentSlot m_40402_() { return type.m_266308_(); }
    public int m_40404_() { return defense; }
}
