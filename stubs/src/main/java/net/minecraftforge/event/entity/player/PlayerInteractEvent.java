// Stand-in for Forge's PlayerInteractEvent: a player's use of a hand at a block; not the real game.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return getEntity().m_9236_(); }
    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    /** Posted on both sides when a player right-clicks a block; cancelling stops the use. */
    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private Result useBlock = Result.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            this(player, hand, pos, null);
        }

        /** Forge's form with the hit; nothing here reads the hit. */
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
            super(player, hand, pos);
        }

        public Result getUseBlock() { return useBlock; }

        /** As in Forge, a cancelled click also denies the block's use. */
        @Override
        public void setCanceled(boolean cancel) {
            super.setCanceled(cancel);
            if (cancel) useBlock = Result.DENY;
        }
    }
}
