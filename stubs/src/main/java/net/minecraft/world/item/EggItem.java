// Stand-in for Minecraft's EggItem: an egg; not the real game.
package net.minecraft.world.item;

public class EggItem extends Item {
    public EggItem(Item.Properties properties) {
        super(properties);
    }
}
