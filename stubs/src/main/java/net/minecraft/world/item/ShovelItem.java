// Stand-in for Minecraft's ShovelItem: a shovel; not the real game.
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Item.Properties properties) {
        super(properties);
    }
}
