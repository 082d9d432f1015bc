// Stand-in for Minecraft's HopperBlock: only the type here; not the real game.
package net.minecraft.world.level.block;

public class HopperBlock extends Block {
    public HopperBlock(Properties properties) {
        super(properties);
    }
}
