// Stand-in for Minecraft's MagmaBlock: a magma block; not the real game.
package net.minecraft.world.level.block;

public class MagmaBlock extends Block {
    public MagmaBlock(Properties properties) {
        super(properties);
    }
}
