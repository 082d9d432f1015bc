// Stand-in for Minecraft's CartographyTableBlock: only the type here; not the real game.
package net.minecraft.world.level.block;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(Properties properties) {
        super(properties);
    }
}
