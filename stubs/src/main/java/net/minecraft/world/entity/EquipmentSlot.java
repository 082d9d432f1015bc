// Stand-in for Minecraft's EquipmentSlot: the hands and the four armour slots; not the real game.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    /** The index within its group: hands 0 and 1, armour feet 0 to head 3. */
    public int m_20749_() { return this == MAINHAND || this == OFFHAND ? ordinal() : ordinal() - 2; }
}
