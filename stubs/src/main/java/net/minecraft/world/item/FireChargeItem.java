// Stand-in for Minecraft's FireChargeItem: a fire charge; not the real game.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }
}
