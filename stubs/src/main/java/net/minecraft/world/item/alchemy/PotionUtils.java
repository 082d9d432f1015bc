// Stand-in for Minecraft's PotionUtils: a stack's potion (tag "Potion") and its effects and colour; not the real game.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    public static Potion m_43579_(ItemStack stack) {
        String name = stack.m_41783_() == null || !stack.m_41783_().m_128441_("Potion") ? "empty" : stack.m_41783_().m_128461_("Potion");
        return Potions.BY_NAME.getOrDefault(name.startsWith("minecraft:") ? name.substring(10) : name, Potions.f_43598_);
    }

    public static List<MobEffectInstance> m_43547_(ItemStack stack) { return m_43579_(stack).m_43488_(); }

    public static int m_43575_(ItemStack stack) { return m_43559_(m_43579_(stack)); }

    /** Water blue for a potion without effects; the stand-in's effects have no colours of their own. */
    public static int m_43559_(Potion potion) { return potion.m_43488_().isEmpty() ? 3694022 : 0x8024C0; }
}
