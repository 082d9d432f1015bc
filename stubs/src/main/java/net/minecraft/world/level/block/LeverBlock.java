// Stand-in for Minecraft's LeverBlock: only what this mod calls; not the real game.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
    public LeverBlock(Properties properties) {
        super(properties);
    }
}
