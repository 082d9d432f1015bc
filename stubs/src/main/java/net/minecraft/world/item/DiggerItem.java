// Stand-in for Minecraft's DiggerItem: a digging tool; not the real game.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Item.Properties properties) {
        super(properties);
    }
}
