// Stand-in for Minecraft's BlockSetType: whether doors of a wood or metal set open by hand; not the real game.
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
    public static final BlockSetType OAK = new BlockSetType(true);
    public static final BlockSetType IRON = new BlockSetType(false);

    private final boolean canOpenByHand;

    public BlockSetType(boolean canOpenByHand) {
        this.canOpenByHand = canOpenByHand;
    }

    public boolean f_278463_() { return canOpenByHand; }
}
