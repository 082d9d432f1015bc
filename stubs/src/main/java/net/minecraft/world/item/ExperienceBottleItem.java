// Stand-in for Minecraft's ExperienceBottleItem: a bottle o' enchanting; not the real game.
package net.minecraft.world.item;

public class ExperienceBottleItem extends Item {
    public ExperienceBottleItem(Item.Properties properties) {
        super(properties);
    }
}
