// Stand-in for Minecraft's LoomBlock: only the type and its facing here; not the real game.
package net.minecraft.world.level.block;

public class LoomBlock extends HorizontalDirectionalBlock {
    public LoomBlock(Properties properties) {
        super(properties);
    }
}
