// Stand-in for Minecraft's EnderpearlItem: an ender pearl; not the real game.
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }
}
