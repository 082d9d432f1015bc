/*
 * Turns each player's per-tick movement, health, footing, weather and block clicks into smoothed
 * animation weights and one-shot clip timers for that player's pose. The tick method runs once per
 * game tick and derives everything from the player's own entity state, so local and remote players
 * follow the same rules. The fill method reads that state every frame and interpolates between the
 * previous and current tick. Local use-clicks start an interaction through click, which also sends
 * a packet to the server, and remote calls start the same clip from received packets. Each field
 * pair ending in O holds last tick's value for that interpolation.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.moves.Rummage;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;

/**
 * Per-player client state for immersion: reactions to movement and surrounds.
 *
 * <p>Every player, local or remote, runs the same rules off position deltas for locomotion, health for limping and a
 * downward terrain probe for footing. Block interactions are the one cue sent over the network.
 */
final class ImmersionState {

    // Interaction kinds and clip lengths.
    static final byte I_DOOR = 1, I_LEVER = 2, I_BUTTON = 3, I_CHEST = 4, I_BELL = 5;
    /**
     * Indexed directly by interaction kind, so it must have a slot for every kind from 1 to 5;
     * slot 0 is never used.
     */
    static final float[] I_LEN = ImmersionAnim.I_LEN;

    // ---- Durations in seconds. ----
    private static final float SKID_LEN = 0.45F;
    /**
     * Fill compares these against seconds since the trigger, so the skid shows for 9 ticks and the
     * shake for 22.
     */
    private static final float SHAKE_LEN = 1.1F;

    /** Interaction packets this client received over the wire. */
    static int echoes;

    // ---- Position history. ----
    private double px = Double.NaN, py, pz;
    /**
     * NaN here and in px marks that no tick has run yet, so the first delta reads as zero.
     */
    private float bodyPrev = Float.NaN;            // previous body yaw, for turn speed
    private final float[] heading = new float[5];  // recent horizontal headings, deg; NaN = standing
    private final float[] speed = new float[5];
    /**
     * Slot in heading and speed that the next tick writes.
     */
    private int hIdx;

    // ---- Smoothed/one-shot channels + the interaction record. ----
    private float turnW, turnWO, turnPh, turnPhO, turnDir = 1;
    /**
     * Starting 1000 ticks back keeps every cooldown open and every clip window closed until the
     * first real trigger.
     */
    private int skidTick = -1000;
    private float skidSide;
    private float limp, limpO;
    private float sink, sinkO, liftR, liftRO, liftL, liftLO;
    private float climbW, climbWO, climbPh, climbPhO, climbSide;
    float wet;
    private float wetO;
    private int leftWaterTick = -1000, stillTicks;
    private int shakeTick = -1000;
    private byte interact = -1;
    private int interactTick = -1000;
    private Vec3 interactAt;
    private float iYaw, iPitch;
    private boolean iLeft;
    float hs;                                      // horizontal speed this tick, in blocks per tick

    /** Advances every channel by one tick. */
    void tick(AbstractClientPlayer p, PlayerMotion m, int now) {
        // Previous values must be copied before any channel moves, or fill would interpolate from
        // an already updated value.
        turnWO = turnW; turnPhO = turnPh; limpO = limp; sinkO = sink; liftRO = liftR; liftLO = liftL;
        climbWO = climbW; climbPhO = climbPh; wetO = wet;

        // Movement deltas. First tick: establish position, read nothing; a jump of more than 4 blocks is a
        // teleport, not a move.
        boolean first = Double.isNaN(px);
        double dx = first ? 0 : p.m_20185_() - px, dy = first ? 0 : p.m_20186_() - py, dz = first ? 0 : p.m_20189_() - pz;
        // A squared length above 16 means a jump of more than 4 blocks, for example deltas of 3, 3
        // and 0 give 18, so the move is discarded.
        if (dx * dx + dy * dy + dz * dz > 16) dx = dy = dz = 0;
        px = p.m_20185_(); py = p.m_20186_(); pz = p.m_20189_();
        hs = (float) Math.sqrt(dx * dx + dz * dz);

        boolean ground = p.m_20096_();
        boolean inFluid = p.m_20069_() || p.isInFluidType();
        boolean free = !p.m_20159_() && !p.m_21255_() && !p.m_6069_() && !p.m_5803_()
                && !p.m_5833_() && m.moveKind == -1 && m.parkour == 0 && m.emote < 0 && p.m_6084_();

        // (a) Turn in place, measured from wrapped per-tick body yaw deltas.
        float body = p.f_20883_;
        // The delta is wrapped, so a turn across the 180/-180 seam reads as a small step, not a
        // near-full circle.
        float dBody = Float.isNaN(bodyPrev) ? 0 : Mth.m_14177_(body - bodyPrev);
        bodyPrev = body;
        boolean standing = ground && free && !inFluid && hs < 0.03F && !p.m_6047_();
        // One degree per tick is ignored and the weight saturates at 6: a 3.5 degree step gives
        // (3.5 - 1) / 5 = 0.5.
        float turnTgt = standing ? Mth.m_14036_((Math.abs(dBody) - 1) / 5, 0, 1) : 0;
        // Rises at 0.45 per tick and falls at 0.18, so a turn starts quickly and fades gently.
        turnW += (turnTgt - turnW) * (turnTgt > turnW ? 0.45F : 0.18F);
        if (turnW < 0.001F) turnW = 0;
        if (standing && Math.abs(dBody) > 0.5F) {                   // per-tick turn counts up to 30 deg
            // A 30 degree tick advances the phase by 30/38 of PI, about 2.48 rad, and larger turns
            // are capped at that.
            turnPh += Math.min(Math.abs(dBody), 30) / 38 * (float) Math.PI;
            turnDir = Math.signum(dBody);
        } else if (turnW > 0) {
            // Settle to the END of the arc (a multiple of PI) so the pose stays continuous as turnW -> 0.
            float rest = (float) (Math.ceil(turnPh / Math.PI) * Math.PI);
            // For example a phase of 4.0 rests at 2 PI, about 6.28, approached by 0.35 per tick.
            turnPh = Math.min(rest, turnPh + 0.35F);
        }

        // Heading ring: a reversal of more than 105 deg against the heading four ticks back is a skid,
        // at most once every 14 ticks.
        float headNow = hs > 0.02F ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : Float.NaN;
        // The next slot still holds the value written four ticks ago, because the ring has five
        // slots and is read before it is overwritten.
        int old = (hIdx + 1) % heading.length;
        // NaN in the old heading, from standing still or from an unfilled slot at start, blocks a
        // skid below.
        float headThen = heading[old], speedThen = speed[old];
        heading[hIdx] = headNow; speed[hIdx] = hs; hIdx = old;
        if (ground && free && !inFluid && !Float.isNaN(headNow) && !Float.isNaN(headThen)
                && speedThen > 0.2F && now - skidTick > 14) {
            // For example an old heading of 170 and a new one of -40 wrap to 150, which passes the
            // 105 limit.
            float turn = Mth.m_14177_(headNow - headThen);
            if (Math.abs(turn) > 105) {
                skidTick = now;
                skidSide = Math.signum(turn);
                if (PlayerAnimConfig.worldFx()) WorldFx.skid(p, headThen);
            }
        }

        // (b) Limp at or below 30% health.
        boolean hurt = p.m_21223_() <= p.m_21233_() * 0.3F && !p.m_7500_() && !p.m_5833_();
        // Limping also needs the player to be moving faster than 0.02 blocks per tick, so a hurt
        // player standing still does not limp.
        float limpTgt = hurt && ground && free && !inFluid && hs > 0.02F ? 1 : 0;
        // Approaches the target by 12% of the gap per tick, so it never reaches zero on its own;
        // the cutoff below snaps it.
        limp += (limpTgt - limp) * 0.12F;
        if (limp < 0.001F) limp = 0;

        // (c) Terrain: two side probes under the feet. A step under one side sinks the body and bends the
        // knee of the foot that stays on the higher block.
        float sinkTgt = 0, liftRTgt = 0, liftLTgt = 0;
        // Probes run only when nearly motionless, so the pose is not set from terrain passed while
        // walking.
        if (ground && free && !inFluid && hs < 0.01F && !p.m_6047_() && p.m_9236_() != null) {
            float b = body * 0.017453292F;
            // The side axis is taken from body yaw, and each probe sits 0.12 blocks along it on
            // either side of the player's position.
            double rx = -Mth.m_14089_(b), rz = -Mth.m_14031_(b);
            float dropR = drop(p, p.m_20185_() + rx * 0.12, p.m_20189_() + rz * 0.12);
            float dropL = drop(p, p.m_20185_() - rx * 0.12, p.m_20189_() - rz * 0.12);
            float hi = Math.max(dropR, dropL), lo = Math.min(dropR, dropL);
            // One foot must be on support level with the player's position while the other hangs
            // over a step of 0.06 to 0.7 blocks; a miss returns 1, so a gap deeper than the probe
            // never qualifies.
            if (lo < 0.03F && hi > 0.06F && hi <= 0.7F) {
                sinkTgt = Math.min(hi, 0.22F);
                // The bend is the angle whose cosine is the remaining leg ratio: a sink of 0.22
                // gives acos(0.53 / 0.75), about 0.79 rad.
                float bend = (float) Math.acos(Mth.m_14036_((0.75F - sinkTgt) / 0.75F, 0, 1));
                // A larger right drop means the right side is lower, so the left foot is the one
                // on the higher block and bends.
                if (dropR > dropL) liftLTgt = bend; else liftRTgt = bend;
            }
        }
        // With no qualifying step the targets are zero, so these also ease the pose back out.
        sink += (sinkTgt - sink) * 0.25F;
        liftR += (liftRTgt - liftR) * 0.25F;
        liftL += (liftLTgt - liftL) * 0.25F;

        // (e) Wall-climb posture: progress and side are derived from position deltas.
        boolean climbing = m.parkour == 5;
        climbW += ((climbing ? 1 : 0) - climbW) * 0.35F;
        if (climbW < 0.001F) climbW = 0;
        if (climbing) {
            // The climb phase counts path length in any direction, so it advances whether climbing
            // straight up or sideways.
            float along = (float) (Math.abs(dy) + Math.sqrt(dx * dx + dz * dz));
            climbPh += along * 4.6F;
            float b = body * 0.017453292F;
            // The tick's movement is projected onto the same side axis as the foot probes; 0.05
            // blocks sideways times 12 gives a side of 0.6.
            float side = (float) (dx * -Mth.m_14089_(b) + dz * -Mth.m_14031_(b));
            // Unlike the other weights, the side value has no cutoff and only shrinks by 30% per
            // tick once climbing stops.
            climbSide += (Mth.m_14036_(side * 12, -1, 1) - climbSide) * 0.3F;
        } else climbSide *= 0.7F;

        // (d) Wet: full in water, builds up to 0.85 in rain, dries faster when hot or burning.
        if (p.m_20069_()) { wet = 1; leftWaterTick = now; }
        else if (p.m_20070_()) { wet = Math.min(0.85F, wet + 0.02F); leftWaterTick = now; }
        else {
            boolean hot = p.m_9236_().m_6042_().f_63857_() || p.m_6060_();
            // Drying takes about 250 ticks from fully wet, or about 34 when hot.
            wet = Math.max(0, wet - (hot ? 0.03F : 0.004F));
        }

        // (f) Shake: over 45% wet, 8 still ticks, within 120 ticks of getting wet, 160 tick cooldown.
        stillTicks = ground && hs < 0.01F && free ? stillTicks + 1 : 0;
        if (wet > 0.45F && !p.m_20070_() && stillTicks == 8 && now - leftWaterTick < 120 && now - shakeTick > 160) {
            shakeTick = now;
            // A wetness of 0.9 drops to 0.405, which is already below the 0.45 limit for another
            // shake.
            wet *= 0.45F;                                              // spray carries most of it off
            if (PlayerAnimConfig.worldFx()) WorldFx.shake(p);
        }

        // (interaction) aim the pose at the block until the clip ends.
        if (interact >= 0) {
            // Elapsed time is in seconds and is compared with clip lengths stored in seconds.
            float t = (now - interactTick) / 20.0F;
            if (t > I_LEN[interact] || interactAt == null) interact = -1;
            else {
                // The aim starts from a point 1.4 blocks above the player's position, or 1.1 when
                // the m_6047_ check holds.
                Vec3 sh = p.m_20182_().m_82520_(0, p.m_6047_() ? 1.1 : 1.4, 0);
                Vec3 d = interactAt.m_82546_(sh);
                float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
                // The yaw is relative to the body and clamped to 70 degrees either side before
                // conversion to radians, so the pose never twists past that.
                iYaw = Mth.m_14036_(Mth.m_14177_(yaw - body), -70, 70) * 0.017453292F;
                iPitch = (float) Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_));
            }
        }
    }

    /** Down-probe distance under (x,z), 1 when nothing is hit. Fluids don't count as footing. */
    private static float drop(AbstractClientPlayer p, double x, double z) {
        // Starting 0.05 above the player's position lets the ray hit the block the player stands
        // on.
        var from = new Vec3(x, p.m_20186_() + 0.05, z);
        var to = new Vec3(x, p.m_20186_() - 1, z);
        var r = p.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // The result is how far the hit surface lies below the player's position, never negative;
        // a hit at half a block down returns 0.5.
        return r.m_6662_() == HitResult.Type.MISS ? 1
                : (float) Math.max(0, p.m_20186_() - r.m_82450_().f_82480_);
    }

    /** Starts an interaction clip aimed at a point. */
    void startInteract(byte kind, Vec3 at, boolean left, int now) {
        // A new call replaces any running clip and restarts its timer.
        interact = kind; interactTick = now; interactAt = at; iLeft = left;
    }

    /** Writes the channel fields, lerped to the frame's partial tick. */
    void fill(PlayerAnim.In in, float pt, int now) {
        float t = now + pt;
        in.turnStep = Mth.m_14179_(pt, turnWO, turnW);
        in.turnPhase = Mth.m_14179_(pt, turnPhO, turnPh);
        in.turnDir = turnDir;
        float st = (t - skidTick) / 20;
        // Seconds since the skid are passed only inside its window; outside it the value is -1 so
        // the skid clip is not played.
        in.skidT = st >= 0 && st < SKID_LEN ? st : -1;
        in.skidSide = skidSide;
        in.limp = Mth.m_14179_(pt, limpO, limp);
        in.footSink = Mth.m_14179_(pt, sinkO, sink);
        in.footLiftR = Mth.m_14179_(pt, liftRO, liftR);
        in.footLiftL = Mth.m_14179_(pt, liftLO, liftL);
        in.wallClimb = Mth.m_14179_(pt, climbWO, climbW);
        in.wallClimbPhase = Mth.m_14179_(pt, climbPhO, climbPh);
        in.wallClimbSide = climbSide;
        in.wet = Mth.m_14179_(pt, wetO, wet);
        float sh = (t - shakeTick) / 20;
        in.shakeT = sh >= 0 && sh < SHAKE_LEN ? sh : -1;
        if (interact >= 0) {
            in.interact = interact;
            // The elapsed time uses the partial tick, so it runs smoothly between the ticks that
            // end the clip.
            in.interactT = (t - interactTick) / 20;
            in.interactYaw = iYaw;
            in.interactPitch = iPitch;
            in.interactLeft = iLeft;
        } else {
            in.interact = -1;
            in.interactT = -1;
        }
        // Climbing, shaking or interacting occupies the arms.
        if (in.wallClimb > 0.05F || in.shakeT >= 0 || in.interact >= 0) in.busyArms = true;
    }

    // ---- Interactable blocks -> interaction kinds. Doors, trapdoors and fence gates share one kind.

    static byte kindOf(Block b) {
        // Returns -1 for any block not matched here; click then gives Rummage a chance to treat it
        // as a container.
        if (b instanceof DoorBlock
                || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock) return I_DOOR;
        if (b instanceof LeverBlock) return I_LEVER;
        if (b instanceof ButtonBlock) return I_BUTTON;
        if (b instanceof ChestBlock
                || b instanceof BarrelBlock
                || b instanceof ShulkerBoxBlock
                || b instanceof EnderChestBlock) return I_CHEST;
        if (b instanceof BellBlock) return I_BELL;
        return -1;
    }

    /** Local use-click on an interactable block: start the clip and send it to the server. */
    static void click(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // A cancelled event, anything but a use click, a missing player or level, or the movement
        // setting turned off skips the clip entirely.
        if (e.isCanceled() || !e.isUseItem() || p == null || mc.f_91073_ == null
                || !PlayerAnimConfig.movement()) return;
        if (!(mc.f_91077_ instanceof BlockHitResult bh)
                || bh.m_6662_() != HitResult.Type.BLOCK) return;
        // Secondary use with an item in either hand goes to the item, not to the block.
        if (p.m_36341_() && (!p.m_21205_().m_41619_() || !p.m_21206_().m_41619_())) return;
        BlockPos pos = bh.m_82425_();

        byte kind = kindOf(mc.f_91073_.m_8055_(pos).m_60734_());
        if (kind < 0) {
            // Containers recognized by Rummage count as chests.
            if (Rummage.opening(mc.f_91073_, pos) != null) kind = I_CHEST;
            else return;
        }

        Vec3 at = bh.m_82450_();
        boolean left = p.m_5737_() == HumanoidArm.LEFT;
        // The clip starts locally at once instead of waiting for the server echo, which remote
        // ignores.
        PlayerMotion.of(p).im.startInteract(kind, at, left, PlayerClient.ticks());
        // Only the entity id, the kind and the hit point as floats are sent; receivers take
        // handedness from their own copy of the player.
        MovesNetwork.toServer(new MovePackets.Interact(p.m_19879_(), kind, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_));
    }

    /** A remote player's interaction; our own echo from the server is ignored. */
    static void remote(int id, byte kind, float x, float y, float z) {
        // Counted before any filtering, so the total includes our own echo and packets that are
        // then dropped.
        echoes++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91074_.m_19879_() == id) return;
        if (!(mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer p)) return;
        // Kinds outside 1 up to the table length are rejected before they can index I_LEN.
        if (kind <= 0 || kind >= I_LEN.length) return;
        boolean left = p.m_5737_() == HumanoidArm.LEFT;
        PlayerMotion.of(p).im.startInteract(kind, new Vec3(x, y, z), left, PlayerClient.ticks());
    }

    // ---- accessors ----

    float turnWeight() { return turnW; }
    /**
     * True for the 9 ticks after a skid starts.
     */
    boolean skidding(int now) { return now - skidTick < SKID_LEN * 20; }
    float limpWeight() { return limp; }
    float footSink() { return sink; }
    /**
     * Only one foot is lifted at a time, so the larger value is the active foot's bend.
     */
    float footLift() { return Math.max(liftR, liftL); }
    int shakeTick() { return shakeTick; }
    byte interactKind() { return interact; }
    float climbWeight() { return climbW; }
}
