// Stand-in for Minecraft's MapItem: a map; not the real game.
package net.minecraft.world.item;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }
}
