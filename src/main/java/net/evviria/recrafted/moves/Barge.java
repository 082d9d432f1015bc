/*
 * Handles a sprint into a closed door or gate. barge() passes a chain of guards: config, player
 * state, a per-player cooldown kept in LAST, reach, block type, closed state and a recent sprint.
 * It then fires a synthetic right-click so that other code can veto the action before any block
 * changes. Only after that does it stamp the cooldown, open the door (and its mate) or gate, and
 * play effects. Last, it pushes living entities in a box one block past the doorway; non-players
 * are also hit to posture and stunned. The public volatile fields hold the outcome of the latest
 * call.
 */
package net.evviria.recrafted.moves;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMovesApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Door-barge: sprint into a closed hand-openable door or gate to burst it open, and knock back
 * anyone standing on the other side.
 */
public final class Barge {

    /** Reach to the door block (blocks). */
    static final double REACH = 2.5;

    /** Per-player re-barge cooldown (ticks). */
    static final int COOLDOWN = 10;

    /** Posture fraction dealt to an entity caught in the swing. */
    static final float POSTURE = 0.4f;

    /**
     * Maps a player's UUID to the game time of their last successful barge. Refused or guarded-out
     * attempts never write to it, so they do not start the cooldown.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** Results of the last barge. */
    public static volatile long lastOpened = Long.MIN_VALUE;
    /**
     * Holds the id of the last staggered entity, or -1. It is not reset on each call, so it may
     * still refer to an earlier barge.
     */
    public static volatile int lastStumbled = -1;
    /** True when the last attempt was refused by an interaction veto. */
    public static volatile boolean lastRefused;

    private Barge() {}

    /** Barge the door/gate the player is facing. */
    public static void barge(ServerPlayer sp, BlockPos pos) {
        if (!MovesConfig.doorBarge() || !sp.m_6084_() || sp.m_5833_() || sp.m_20159_()) return;
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;
        long now = sl.m_46467_();
        Long last = LAST.get(sp.m_20148_());
        // Example: last 95, now 100 gives 5 < 10, so the attempt is rejected; at 105 or later it
        // is allowed.
        if (last != null && now - last < COOLDOWN) return;
        // Distance is measured from one block above the player's position to the block's centre
        // and must not exceed 2.5.
        if (sp.m_20182_().m_82520_(0, 1, 0).m_82554_(Vec3.m_82512_(pos)) > REACH) return;
        if (!sl.m_46749_(pos)) return;
        BlockState st = sl.m_8055_(pos);
        // A door counts only when its type flag is set (hand-openable, per the class doc). Any
        // fence gate counts.
        boolean door = st.m_60734_() instanceof DoorBlock db && db.m_278711_().f_278463_();
        boolean gate = st.m_60734_() instanceof FenceGateBlock;
        if (!door && !gate) return;
        // Already open → nothing to barge; just walk through.
        if (st.m_61143_(BlockStateProperties.f_61446_)) return;
        if (!StanceServer.sprintedRecently(sp, 4)) return; // needs a recent sprint

        // Build the interaction from the player's own side so protection mods evaluate it as a
        // real right-click (their veto is checked before any state change).
        Vec3 dir = MoveWorld.horizontalLook(sp);
        // The look is snapped to its nearest horizontal direction. The synthetic hit lands on the
        // opposite face, which is the side facing the player.
        Direction face = Direction.m_122366_(dir.f_82479_, 0, dir.f_82481_);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face.m_122424_(), pos, false);
        PlayerInteractEvent.RightClickBlock ev =
                ForgeHooks.onRightClickBlock(sp, InteractionHand.MAIN_HAND, pos, hit);
        // Any of three refusals stops the barge before the world changes: the level's permission
        // check, a cancelled event, or a DENY use-block result.
        if (!sl.m_7966_(sp, pos) || ev.isCanceled() || ev.getUseBlock() == Event.Result.DENY) {
            lastRefused = true;
            return;
        }
        lastRefused = false;

        // The cooldown is stamped only after the veto passes.
        LAST.put(sp.m_20148_(), now);

        if (door) {
            DoorBlock db = (DoorBlock) st.m_60734_();
            db.m_153165_(sp, sl, st, pos, true);
            openMate(sp, sl, st, pos); // a closed paired door swings open with it
        } else {
            BlockState open = st.m_61124_(BlockStateProperties.f_61446_, true);
            // A gate whose facing equals the hit face (toward the player) is turned to the look
            // direction. Example: looking north, a gate facing south becomes north-facing as it
            // opens.
            if (st.m_61143_(FenceGateBlock.f_54117_) == face.m_122424_()) {
                open = open.m_61124_(FenceGateBlock.f_54117_, face);
            }
            sl.m_7731_(pos, open, 10);
            sl.m_5594_(null, pos, SoundEvents.f_11873_, SoundSource.BLOCKS, 1.0f, 0.75f);
            sl.m_142346_(sp, GameEvent.f_157796_, pos);
        }
        lastOpened = pos.m_121878_();
        // Impact sound and debris off the block.
        sl.m_5594_(null, pos, SoundEvents.f_12599_, SoundSource.PLAYERS, 0.6f,
                1.1f + sl.f_46441_.m_188501_() * 0.1f);
        sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, 10, 0.3, 0.5, 0.3, 0.1);
        sp.m_36399_(0.2f);

        // Push living entities just past the door; non-players are also staggered.
        Vec3 c = Vec3.m_82539_(pos).m_82549_(dir.m_82490_(1.0));
        AABB behind = new AABB(c.f_82479_ - 0.6, c.f_82480_, c.f_82481_ - 0.6,
                c.f_82479_ + 0.6, c.f_82480_ + 2.0, c.f_82481_ + 0.6);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, behind,
                other -> other != sp && other.m_6084_())) {
            // An attribute value of 0.4 scales the push to 0.6, and any value of 1 or more cancels
            // it entirely.
            double res = 1.0 - Math.min(1.0, e.m_21133_(Attributes.f_22278_));
            double k = (e instanceof Player) ? 0.3 : 0.5;
            // For a mob with full scale looking along +X, this adds +0.5 to x and +0.15 to y. A
            // player would get +0.3 on x instead.
            MobKnock.set(e, e.m_20184_().m_82520_(dir.f_82479_ * k * res, 0.15 * res, dir.f_82481_ * k * res));
            e.f_19864_ = true;
            // Entity types in the NO_PIN tag are still pushed but skip the posture damage and
            // stun.
            if (!(e instanceof Player) && !e.m_6095_().m_204039_(RecraftedMovesApi.NO_PIN)) {
                // 40% of the entity's maximum posture is credited to the barging player, then a
                // stun of 12 is applied.
                Posture.add(e, Posture.max(e) * POSTURE, sp);
                MoveServer.stun(e, 12);
                lastStumbled = e.m_19879_();
            }
        }
    }

    /** Opens the closed neighbouring door that faces the same way with the opposite hinge. */
    private static void openMate(ServerPlayer sp, ServerLevel sl, BlockState st, BlockPos pos) {
        Direction facing = st.m_61143_(DoorBlock.f_52726_);
        DoorHingeSide hinge = st.m_61143_(DoorBlock.f_52728_);
        // Which neighbour is checked depends on the hinge side; it is the block beside this door
        // in the matching direction.
        Direction side = hinge == DoorHingeSide.LEFT ? facing.m_122427_() : facing.m_122428_();
        BlockPos mp = pos.m_121945_(side);
        BlockState ms = sl.m_8055_(mp);
        // The mate must pass the same type flag, face the same way, hang on the opposite hinge and
        // be closed; otherwise it is left alone.
        if (ms.m_60734_() instanceof DoorBlock mdb && mdb.m_278711_().f_278463_()
                && ms.m_61143_(DoorBlock.f_52726_) == facing
                && ms.m_61143_(DoorBlock.f_52728_) != hinge
                && !ms.m_61143_(DoorBlock.f_52727_)) {
            mdb.m_153165_(sp, sl, ms, mp, true);
        }
    }
}
