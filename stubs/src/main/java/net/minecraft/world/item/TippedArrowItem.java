// Stand-in for Minecraft's TippedArrowItem: an arrow with a potion's effects; not the real game.
package net.minecraft.world.item;

public class TippedArrowItem extends ArrowItem {
    public TippedArrowItem(Properties properties) {
        super(properties);
    }
}
