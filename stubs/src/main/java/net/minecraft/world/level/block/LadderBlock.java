// Stand-in for Minecraft's LadderBlock: a climbable block; not the real game.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
    public LadderBlock(Properties properties) {
        super(properties);
    }
}
