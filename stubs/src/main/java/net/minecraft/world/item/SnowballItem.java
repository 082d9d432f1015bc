// Stand-in for Minecraft's SnowballItem: a snowball; not the real game.
package net.minecraft.world.item;

public class SnowballItem extends Item {
    public SnowballItem(Item.Properties properties) {
        super(properties);
    }
}
