// Stand-in for Minecraft's ChainBlock: only what this mod calls; not the real game.
package net.minecraft.world.level.block;

public class ChainBlock extends Block {
    public ChainBlock(Properties properties) {
        super(properties);
    }
}
