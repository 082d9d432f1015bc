// Stand-in for Minecraft's ShearsItem: shears; not the real game.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
