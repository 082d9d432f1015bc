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
    /** The material, named by the start of the item's id (leather_boots: leather, golden_helmet: gold). */
    public ArmorMaterial m_40401_() {
        String id = String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this));
        String name = id.substring(id.indexOf(':') + 1).split("_")[0];
        for (ArmorMaterials m : ArmorMaterials.values())
            if (m.m_6082_().equals(name) || m == ArmorMaterials.GOLD && name.equals("golden")) return m;
        return () -> name;
    }
    public float m_40405_() { return 0f; }
    public net.minecraft.sounds.SoundEvent m_150681_() { return net.minecraft.sounds.SoundEvents.f_11675_; }
}
