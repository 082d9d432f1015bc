// Stand-in for Minecraft's BaseFireBlock: fire and soul fire; not the real game.
package net.minecraft.world.level.block;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties) {
        super(properties);
    }

    /** The fire that would burn at the spot: plain fire here. */
    public static net.minecraft.world.level.block.state.BlockState m_49245_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return Blocks.f_50083_.m_49966_();
    }
}
