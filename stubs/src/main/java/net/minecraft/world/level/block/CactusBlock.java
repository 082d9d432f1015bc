// Stand-in for Minecraft's CactusBlock: a cactus; not the real game.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) {
        super(properties);
    }
}
