// Stand-in for Minecraft's ProjectileWeaponItem: bows and crossbows; not the real game.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
