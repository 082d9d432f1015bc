// Stand-in for Minecraft's FoodOnAStickItem: a carrot or fungus on a stick; not the real game.
package net.minecraft.world.item;

public class FoodOnAStickItem extends Item {
    public FoodOnAStickItem(Item.Properties properties) {
        super(properties);
    }
}
