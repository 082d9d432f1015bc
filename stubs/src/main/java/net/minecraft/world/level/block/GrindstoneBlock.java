// Stand-in for Minecraft's GrindstoneBlock: only the type and its facing here; not the real game.
package net.minecraft.world.level.block;

public class GrindstoneBlock extends HorizontalDirectionalBlock {
    public GrindstoneBlock(Properties properties) {
        super(properties);
    }
}
