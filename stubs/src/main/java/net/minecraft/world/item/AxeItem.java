// Stand-in for Minecraft's AxeItem: an axe; not the real game.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
