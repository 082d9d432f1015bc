// Stand-in for Minecraft's BlockHitResult: a ray's hit on a block face, or its miss; not the real game.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    /**
     * The inside flag is dropped here, whereas the game keeps it for isInside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this(location, direction, pos, false, inside);
    }

    private BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean miss, boolean inside) {
        super(location);
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, true, false);
    }

    public BlockPos m_82425_() { return pos; }
    public Direction m_82434_() { return direction; }
    @Override public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
