// Stand-in for Minecraft's RecordItem: a music disc; not the real game.
package net.minecraft.world.item;

public class RecordItem extends Item {
    public RecordItem(Properties properties) {
        super(properties);
    }
}
