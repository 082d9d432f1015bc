// Stand-in for Minecraft's HoeItem: a hoe; not the real game.
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Item.Properties properties) {
        super(properties);
    }
}
