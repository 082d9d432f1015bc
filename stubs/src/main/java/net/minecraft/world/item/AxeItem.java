// Stand-in for Minecraft's AxeItem: an axe; not the real game.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }

    /** An iron axe's damage and speed (the game's axes differ a little by tier). */
    @Override
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot slot) {
        return weapon(slot, 6, -3.1f);
    }
}
