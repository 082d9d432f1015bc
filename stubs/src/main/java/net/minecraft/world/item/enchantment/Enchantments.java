// Stand-in for Minecraft's Enchantments: only the enchantments this mod names; not the real game.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final Enchantment f_44980_ = new Enchantment("knockback");
    public static final Enchantment f_44981_ = new Enchantment("fire_aspect");
    public static final Enchantment f_44966_ = new Enchantment("fire_protection");
}
