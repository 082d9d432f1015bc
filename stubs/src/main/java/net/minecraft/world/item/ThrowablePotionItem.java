// Stand-in for Minecraft's ThrowablePotionItem: a splash or lingering potion; not the real game.
package net.minecraft.world.item;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Item.Properties properties) {
        super(properties);
    }
}
