// Stand-in for Minecraft's EnchantmentHelper: levels read from the stack's "Enchantments" compound (id -> level); not the real game.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** The extra damage of the item's enchantments against the mob type: none here. */
    public static float m_44833_(ItemStack stack, MobType type) {
        return 0f;
    }

    /** The item's Riptide level. */
    public static int m_44932_(ItemStack stack) {
        return level(stack, "minecraft:riptide");
    }

    /** The item's Loyalty level. */
    public static int m_44928_(ItemStack stack) {
        return level(stack, "minecraft:loyalty");
    }

    /** The Fire Aspect level of the entity's main-hand item. */
    public static int m_44914_(net.minecraft.world.entity.LivingEntity entity) {
        return m_44843_(Enchantments.f_44981_, entity.m_21205_());
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return level(stack, enchantment.id().toString());
    }

    private static int level(ItemStack stack, String id) {
        return stack.m_41783_() == null ? 0 : stack.m_41783_().m_128469_("Enchantments").m_128451_(id);
    }
}
