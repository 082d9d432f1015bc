// Stand-in for Minecraft's BushBlock: a plant that nothing collides with; not the real game.
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties);
    }
}
