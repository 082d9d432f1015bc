// Stand-in for Minecraft's LiquidBlock: a fluid source block; not the real game.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        super(properties);
    }
}
