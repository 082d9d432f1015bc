// Stand-in for Minecraft's PointedDripstoneBlock: a pointed dripstone; not the real game.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock extends Block {
    public PointedDripstoneBlock(Properties properties) {
        super(properties);
    }
}
