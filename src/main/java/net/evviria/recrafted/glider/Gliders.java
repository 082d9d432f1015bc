package net.evviria.recrafted.glider;

import net.evviria.recrafted.compat.ParagliderCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Answers which gliding system is active: Recrafted's own glider, or a foreign paraglider
 * consulted through {@code ParagliderCompat}.
 */
public final class Gliders {
    private Gliders() {
    }

    // ---- Own-glider model ----------------------------------------------------------------
    /** Fall distance at which a glider opens automatically. */
    public static final float AUTO_OPEN_FALL = 1.75F;
    /** Fall distance required to reopen a glider. */
    public static final float REOPEN_FALL = 2.0F;
    /** Blocks of upward push above a lit signal campfire. */
    public static final int SIGNAL_CAMPFIRE_LIFT = 22;
    /** Blocks of upward push above an ordinary lit campfire. */
    public static final int CAMPFIRE_LIFT = 14;
    /** Blocks of upward push above fire. */
    public static final int FIRE_LIFT = 9;
    /** Blocks of upward push above magma. */
    public static final int MAGMA_LIFT = 6;

    public static boolean isOwnGlider(ItemStack s) {
        return s != null && !s.m_41619_() && s.m_41720_() instanceof GliderItem;
    }

    /** Our glider or a foreign paraglider item. */
    public static boolean isGliderItem(ItemStack s) {
        return isOwnGlider(s) || ParagliderCompat.isParagliderItem(s);
    }

    /** The hand currently holding a usable Recrafted glider, if any. */
    public static InteractionHand findOwnGliderHand(Player p) {
        if (p == null) return null;
        // The main hand is checked first. A usable glider there wins even when the off hand also
        // holds one.
        ItemStack main = p.m_21205_();
        if (isOwnGlider(main) && GliderItem.usable(main)) return InteractionHand.MAIN_HAND;
        ItemStack off = p.m_21206_();
        if (isOwnGlider(off) && GliderItem.usable(off)) return InteractionHand.OFF_HAND;
        return null;
    }

    /** The held usable Recrafted glider's live stack, or EMPTY. */
    public static ItemStack getOwnGliderStack(Player p) {
        InteractionHand hand = findOwnGliderHand(p);
        // This returns the empty stack rather than null, so callers test it with m_41619_.
        return hand != null ? p.m_21120_(hand) : ItemStack.f_41583_;
    }

    /** True when the player is holding ANY glider (ours or a foreign paraglider) in either hand. */
    public static boolean hasAnyGliderInHands(Player p) {
        return p != null && (isGliderItem(p.m_21205_()) || isGliderItem(p.m_21206_()));
    }

    // ---- Glide lifecycle -----------------------------------------------------------------
    /** Whether the player is gliding with Recrafted's own glider. */
    public static boolean isOwnGliding(Player p) {
        if (p == null || p.m_20096_()) return false;
        // On the client there is no server glide state to read.
        if (p.m_9236_().f_46443_) {
            // The local player reads its own flag; other players are judged by an open glider in hand.
            if (p.m_7578_()) return localGliding;
            ItemStack m = p.m_21205_();
            if (isOwnGlider(m) && GliderItem.isOpen(m)) return true;
            ItemStack o = p.m_21206_();
            return isOwnGlider(o) && GliderItem.isOpen(o);
        }
        // The server answer comes from GliderServer's per-player state.
        return p instanceof ServerPlayer sp && net.evviria.recrafted.moves.GliderServer.isGliding(sp);
    }

    /** Ours OR a foreign paraglider — the public "is this player gliding" answer. */
    public static boolean isGliding(Player p) {
        return isOwnGliding(p) || ParagliderCompat.isParagliding(p);
    }

    /** Whether the glide is climbing an updraft (foreign: the mod's own ascend flag). */
    public static boolean isRising(Player p) {
        if (isOwnGliding(p)) {
            // The local player uses the flag stored by setLocal. Otherwise the column below is
            // sampled directly.
            return p.m_7578_() ? localRising : lift(p.m_9236_(), p) > 0f;
        }
        return ParagliderCompat.isAscending(p);
    }

    /** Whether this exact stack is the glider currently being glided with. */
    public static boolean isHandGliding(Player p, ItemStack s) {
        if (isOwnGlider(s)) {
            if (p == null || !isOwnGliding(p)) return false;
            InteractionHand h = findOwnGliderHand(p);
            if (h != null)
                return s == p.m_21120_(h);
            // No usable glider in hand: the main hand wins, the off hand only when the main
            // hand holds none of ours.
            return s == p.m_21205_() || (s == p.m_21206_() && !isOwnGlider(p.m_21205_()));
        }
        if (ParagliderCompat.isItemParagliding(s)) {
            // A foreign glider in the off hand yields to a paragliding one in the main hand.
            if (p != null && s == p.m_21206_() && ParagliderCompat.isItemParagliding(p.m_21205_()))
                return false;
            return true;
        }
        return false;
    }

    /** End any glide, ours or a foreign paraglider's. */
    public static void fold(Player p) {
        if (p == null) return;
        // Any foreign paraglider is always asked to fold first, whichever system is active.
        ParagliderCompat.foldParaglider(p);
        if (p.m_9236_().f_46443_) {
            // Only the local player's own glide is folded from the client. Other players seen on
            // the client are left as they are.
            if (p.m_7578_() && localGliding) {
                // Fold locally right away and leave a request to be picked up.
                localGliding = false;
                localRising = false;
                localFoldRequest = true;
            }
        } else if (p instanceof ServerPlayer sp) {
            net.evviria.recrafted.moves.GliderServer.stop(sp, false);
        }
    }

    // ---- Client-side flags for the local player's glide ------------------------------------
    static volatile boolean localGliding, localRising, localFoldRequest;

    /** Sets the local glide state; rising only counts while gliding. */
    public static void setLocal(boolean gliding, boolean rising) {
        localGliding = gliding;
        // Rising is forced to false whenever gliding is false.
        localRising = gliding && rising;
    }

    /** Returns and clears the pending fold request. */
    public static boolean takeFoldRequest() {
        // Each request is reported true once and then cleared.
        boolean r = localFoldRequest;
        localFoldRequest = false;
        return r;
    }

    /** Local-only gliding read. */
    public static boolean localGliding() {
        return localGliding;
    }

    // ---- Campfire / fire columns ----------------------------------------------------------
    /**
     * Upward push under the player from a lit campfire, fire, magma or lava column; the strongest
     * of the player's position and four nearby sample points.
     */
    public static float lift(Level level, Player p) {
        if (level == null || p == null) return 0f;
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        float best = lift(level, BlockPos.m_274561_(x, y, z));
        // Four extra points sit 0.42 blocks out along each horizontal axis. A column under a
        // neighbouring position can therefore lift the player when they stand near that edge.
        double r = 0.42;
        best = Math.max(best, lift(level, BlockPos.m_274561_(x + r, y, z)));
        best = Math.max(best, lift(level, BlockPos.m_274561_(x - r, y, z)));
        best = Math.max(best, lift(level, BlockPos.m_274561_(x, y, z + r)));
        best = Math.max(best, lift(level, BlockPos.m_274561_(x, y, z - r)));
        return best;
    }

    public static float lift(Level level, BlockPos btm) {
        BlockPos.MutableBlockPos pos = btm.m_122032_();
        // The scan goes downward from btm over at most 23 positions (d from 0 to 22). 22 is the
        // largest range, the signal campfire's.
        for (int d = 0; d <= SIGNAL_CAMPFIRE_LIFT; d++) {
            BlockState st = level.m_8055_(pos);
            if (st.m_60734_() instanceof CampfireBlock) {
                if (!CampfireBlock.m_51319_(st)) return 0f; // extinguished campfire gives no lift
                boolean signal = st.m_61138_(CampfireBlock.f_51228_) && st.m_61143_(CampfireBlock.f_51228_);
                int maxD = signal ? SIGNAL_CAMPFIRE_LIFT : CAMPFIRE_LIFT;
                if (d > maxD) return 0f;
                float top = signal ? 1.15f : 1.0f;
                // A plain campfire at d=7 gives 1.0*(1-0.45*7/14)=0.775. A signal campfire at d=22
                // gives 1.15*0.55=0.6325, and strength never falls below 55% of the peak inside
                // the range.
                return top * (1f - 0.45f * d / maxD);
            }
            if (st.m_60734_() instanceof BaseFireBlock || st.m_204336_(BlockTags.f_13076_)) {
                int maxD = FIRE_LIFT;
                // Fire falls off linearly, from 0.85 at d=0 to 0.45 at d=9.
                return d <= maxD ? 0.85f - 0.4f * d / maxD : 0f;
            }
            if (st.m_60713_(Blocks.f_50450_)) {
                int maxD = MAGMA_LIFT;
                // At the edge of the range, d=6, this gives 0.55*0.55=0.3025.
                return d <= maxD ? 0.55f * (1f - 0.45f * d / maxD) : 0f;
            }
            if (st.m_60819_().m_205070_(FluidTags.f_13132_)) {
                // This fluid column has range 9 and a peak of 0.75, tapering to 0.4125 at d=9.
                int maxD = 9;
                return d <= maxD ? 0.75f * (1f - 0.45f * d / maxD) : 0f;
            }
            // The first position with a non-empty shape, or with any fluid, ends the scan with no
            // lift. Solid blocks between the player and a source therefore block it.
            if (!st.m_60812_(level, pos).m_83281_() || !st.m_60819_().m_76178_()) return 0f;
            pos.m_122184_(0, -1, 0);
        }
        // No source was found within 23 positions.
        return 0f;
    }
}
