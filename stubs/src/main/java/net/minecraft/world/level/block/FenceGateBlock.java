// Stand-in for Minecraft's FenceGateBlock: a gate with an OPEN property; not the real game.
package net.minecraft.world.level.block;

public class FenceGateBlock extends OpenableBlock {
    public FenceGateBlock(Properties properties) {
        super(properties);
    }
}
