// Stand-in for Minecraft's VineBlock: vines, told apart by class; not the real game.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock(Properties properties) {
        super(properties);
    }
}
