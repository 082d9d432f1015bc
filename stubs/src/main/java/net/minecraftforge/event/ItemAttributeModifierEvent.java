// Stand-in for Forge's ItemAttributeModifierEvent: the attribute modifiers a stack gives in a slot; listeners may add; not the real game.
package net.minecraftforge.event;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final EquipmentSlot slot;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slot, Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slot = slot;
        this.modifiers = modifiers;
    }

    public ItemStack getItemStack() { return stack; }
    public EquipmentSlot getSlotType() { return slot; }
    /**
     * Writes straight into the map passed in; Forge keeps the original modifiers untouched and
     * edits a copy.
     */
    public boolean addModifier(Attribute attribute, AttributeModifier modifier) { return modifiers.put(attribute, modifier); }
}
