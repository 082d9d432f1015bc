// Stand-in for Minecraft's StonecutterBlock: only the type and its facing here; not the real game.
package net.minecraft.world.level.block;

public class StonecutterBlock extends HorizontalDirectionalBlock {
    public StonecutterBlock(Properties properties) {
        super(properties);
    }
}
