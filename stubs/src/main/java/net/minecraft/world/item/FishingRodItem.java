// Stand-in for Minecraft's FishingRodItem: a fishing rod; not the real game.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
