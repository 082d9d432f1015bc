// Stand-in for Minecraft's CrossbowItem: charged state kept in the stack's tag; not the real game.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean m_40932_(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("Charged");
    }

    public static void m_40884_(ItemStack stack, boolean charged) { stack.m_41784_().m_128379_("Charged", charged); }

    public static int m_40939_(ItemStack stack) { return 25; }

    // A crossbow here is only ever charged with an arrow.
    public static boolean m_40871_(ItemStack stack, Item projectile) { return false; }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
    @Override public int m_8105_(ItemStack stack) { return m_40939_(stack) + 3; }
}
