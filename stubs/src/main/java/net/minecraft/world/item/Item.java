// Stand-in for Minecraft's Item: a kind of item with its use animation and duration, stack size, durability and hooks; not the real game.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Item {
    private final int maxStackSize, maxDamage;
    private final Rarity rarity;

    public Item(Properties properties) {
        maxStackSize = properties.maxStackSize;
        maxDamage = properties.maxDamage;
        rarity = properties.rarity;
    }

    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41465_() { return maxDamage > 0; }
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }
    public int m_6473_() { return 0; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }

    /** The attribute modifiers the item gives in a slot: none, but for weapons. */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot slot) {
        return com.google.common.collect.ImmutableMultimap.of();
    }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    public int m_8105_(ItemStack stack) { return 0; }
    /**
     * This is always false in this stub, which has no food properties; the game's item is edible
     * when its properties give food.
     */
    public boolean m_41472_() { return false; }

    /**
     * This gives the full id with its namespace, unlike the game, which gives only the path.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        Rarity rarity = Rarity.COMMON;

        public Properties m_41487_(int max) { maxStackSize = max; return this; }
        public Properties m_41503_(int durability) { maxDamage = durability; maxStackSize = 1; return this; }
        public Properties m_41497_(Rarity r) { rarity = r; return this; }
    }
}
