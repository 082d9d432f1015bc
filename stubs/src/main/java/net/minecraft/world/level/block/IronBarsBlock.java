// Stand-in for Minecraft's IronBarsBlock: only what this mod calls; not the real game.
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
    public IronBarsBlock(Properties properties) {
        super(properties);
    }
}
