/*
 * Detects a sprinting player running into a closed door or fence gate, asks the server to open it,
 * then carries the player through. tick runs each client tick: it measures horizontal speed from
 * the position change, tests the barge conditions against the previous tick's speed, sprint and
 * heading, and finishes a pending carry once the door reads open. barge probes blocks ahead and
 * either bounces the player or sends a DoorBarge packet and arms the carry. Nothing runs when the
 * server lacks the mod.
 */
package net.evviria.recrafted.client;

import java.util.Locale;

import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/** The door barge: sprinting into a closed door or gate pushes it open. */
public final class BargeClient {

    static final double MIN_SPEED = 0.2;       // blocks per tick of horizontal movement; below it it was a walk
    static final double HEAD_ON = Math.cos(Math.toRadians(30)); // |motion·facing| >= this = hit it head-on
    static final int COOLDOWN = 10;

    /**
     * Previous-tick values: the checks use these because the colliding tick's own movement is
     * already stopped by the block.
     */
    private static double lastSpeed;
    private static boolean lastSprint;
    private static Vec3 lastDir = Vec3.f_82478_;
    private static int cooldownUntil;
    private static BlockPos through; // latched until the door reads open or the carry window ends
    private static double carry;
    private static int carryUntil;
    public static volatile int lastBarge = -1000; // tick of the last barge
    public static volatile String debug = ""; // state at the last horizontal collision

    private BargeClient() {
    }

    static void tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || mc.m_91104_() || p.m_5833_() || p.m_20159_() || !MovesNetwork.serverHasMod())
            return;
        int now = PlayerClient.ticks();
        Vec3 v = p.m_20184_();
        double mx = p.m_20185_() - p.f_19854_;
        double mz = p.m_20189_() - p.f_19856_;
        // Example: moving 0.2 on x and 0.15 on z gives 0.25, above MIN_SPEED.
        double speed = Math.sqrt(mx * mx + mz * mz); // position delta, not velocity

        // once the barged door reads open, carry the player through it
        if (through != null) {
            BlockState s = mc.f_91073_.m_8055_(through);
            // The latch also clears once the window passes or the block has no open property any
            // more, such as after the door is broken.
            if (now <= carryUntil && s.m_61138_(BlockStateProperties.f_61446_)) {
                // Boosts only when the player is slower than the carry speed, keeping the current
                // vertical velocity.
                if (s.m_61143_(BlockStateProperties.f_61446_) && speed < carry) {
                    p.m_20334_(lastDir.f_82479_ * carry, v.f_82480_, lastDir.f_82481_ * carry);
                    through = null;
                }
            } else through = null;
        }

        if (p.f_19862_)
            debug = String.format(Locale.ROOT, "hit at speed %.2f, sprint %b, ground %b, cooldown %b, movement %b", lastSpeed, lastSprint, p.m_20096_(), now < cooldownUntil, PlayerAnimConfig.movement());
        if (p.f_19862_ && lastSprint && lastSpeed >= MIN_SPEED && now >= cooldownUntil && p.m_20096_() && PlayerAnimConfig.movement())
            barge(mc, p, now);

        lastSpeed = speed;
        lastSprint = p.m_20142_();
        // The heading updates only while moving, so standing still keeps the last one and avoids
        // dividing by almost zero.
        if (speed > 0.001) lastDir = new Vec3(mx / speed, 0, mz / speed);
    }

    private static void barge(Minecraft mc, LocalPlayer p, int now) {
        Vec3 d = lastDir;
        // two body heights, at the player and a little ahead
        for (double ahead : new double[]{0.0, 0.35, 0.7})
            for (double h : new double[]{0.2, 1.2}) {
                BlockPos pos = BlockPos.m_274561_(p.m_20185_() + d.f_82479_ * ahead, p.m_20186_() + h, p.m_20189_() + d.f_82481_ * ahead);
                BlockState s = mc.f_91073_.m_8055_(pos);
                boolean door = s.m_60734_() instanceof DoorBlock;
                boolean gate = s.m_60734_() instanceof FenceGateBlock;
                // the first closed door or gate found decides it
                if (!door && !gate || s.m_61143_(BlockStateProperties.f_61446_))
                    continue;
                // only a head-on hit along the door's facing counts
                Direction f = s.m_61143_(BlockStateProperties.f_61374_);
                // Example: moving straight along the facing gives 1; 45 degrees off gives about
                // 0.71, under cos 30 ≈ 0.87, so the barge is dropped with no cooldown and no
                // further probes.
                if (Math.abs(d.f_82479_ * f.m_122429_() + d.f_82481_ * f.m_122431_()) < HEAD_ON) return;
                cooldownUntil = now + COOLDOWN;
                lastBarge = now;
                // doors that can't be opened by hand bounce the player back
                if (door && !((DoorBlock) s.m_60734_()).m_278711_().f_278463_()) {
                    // Knocked back at 0.3 of the heading with a small hop; no packet is sent.
                    p.m_20334_(-d.f_82479_ * 0.3, 0.12, -d.f_82481_ * 0.3);
                    mc.f_91073_.m_245747_(pos, SoundEvents.f_12600_, SoundSource.PLAYERS, 0.45f, 1.2f, false); // soft rattle: it didn't move
                    return;
                }
                MovesNetwork.toServer(new MovePackets.DoorBarge(pos));
                through = pos;
                carry = lastSpeed * 0.7; // keep only part of the sprint speed through the door
                // Example: a barge at 0.28 per tick carries at 0.196 if the door reads open within
                // six ticks.
                carryUntil = now + 6;
                return;
            }
    }

}
