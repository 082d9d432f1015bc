// Stand-in for Minecraft's EnderEyeItem: an eye of ender; not the real game.
package net.minecraft.world.item;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Item.Properties properties) {
        super(properties);
    }
}
