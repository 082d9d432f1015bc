// Stand-in for Minecraft's PickaxeItem: a pickaxe; not the real game.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Item.Properties properties) {
        super(properties);
    }
}
