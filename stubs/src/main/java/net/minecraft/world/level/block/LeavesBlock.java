// Stand-in for Minecraft's LeavesBlock: leaves, told apart by class; not the real game.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
    }
}
