// Stand-in for Minecraft's BottleItem: a glass bottle; not the real game.
package net.minecraft.world.item;

public class BottleItem extends Item {
    public BottleItem(Item.Properties properties) {
        super(properties);
    }
}
