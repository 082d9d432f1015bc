// Stand-in for Minecraft's Tiers: only what this mod calls; not the real game.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    IRON(2), GOLD(0), NETHERITE(4);

    private final float damage;

    Tiers(float damage) { this.damage = damage; }

    @Override public float m_6631_() { return damage; }
}
