// Stand-in for Minecraft's SwordItem: a sword; not the real game.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Item.Properties properties) {
        super(properties);
    }
}
