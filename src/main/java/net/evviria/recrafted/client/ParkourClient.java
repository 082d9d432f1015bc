/*
 * Runs the local player's parkour once per client tick as a state machine held in static fields.
 * tick() counts down cooldowns, then advances exactly one active state in priority order:
 * climb-up, ledge hang, wall climb, wall run. On idle ticks it tries to start one. Only idle ticks
 * reach the dive helper and the aerial bow aim. input() saves the movement input first, and the
 * per-state methods read that copy, set velocity directly and charge stamina through spend(). Each
 * tick ends by storing the state byte in PlayerMotion and sending it only when it changed.
 * syncRemote() applies received bytes to other players, and reset() clears the states.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.glider.Gliders;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.MoveWorld;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;

/**
 * Client-side parkour: ledge hang and climb-up, wall-run with tic-tac and
 * shaft kicks, wall climb with corner wraps, and aerial bow aim.
 */
public final class ParkourClient {
    /**
     * Longest wall run in ticks. Past it tickWallRun stops with "too long", and the glide target
     * reaches its lowest value of -0.26 here.
     */
    private static final int WALL_RUN_MAX = 32;
    /**
     * Length of the climb-up onto a ledge. tickClimbUp rises only while more than 5 ticks remain,
     * then also closes the sideways gap over the last six.
     */
    private static final int CLIMB_TICKS = 10;
    /** Distance from the ledge top down to the hanging player's feet. */
    private static final double HANG_DROP = 1.95;
    /**
     * Ticks into the current wall run, starting at 1. Zero means no wall run, which is the test
     * wallRunning() makes.
     */
    private static int wallRunTicks;
    /**
     * Side code from MoveWorld.runSide. tick() sends state 1 when it is negative and state 2
     * otherwise.
     */
    private static int wallRunSide;
    /**
     * Outward normal of the wall being run along. Each run tick subtracts 0.04 of it from velocity
     * to keep the player pressed to the wall.
     */
    private static Vec3 wallN;
    /**
     * Run direction along the wall. A new look direction whose dot product with this falls under
     * 0.3 ends the run as "turned".
     */
    private static Vec3 runDir;
    /**
     * Vertical speed the run applies. It is carried between ticks so it can ease toward the glide
     * target.
     */
    private static double runVy;
    /** Wall runs started since last touching ground, water, a ladder or a vehicle. */
    private static int wallRunChain;
    /**
     * Longest chain allowed before landing. It is 3 normally, a shaft kick raises it to 5, and
     * touching ground, water, a ladder or a vehicle puts it back to 3.
     */
    private static int wallRunCap = 3;
    /**
     * Last tick on which a tic-tac jump is accepted. -1000 keeps the window closed, and ticTac
     * sets it back to -1000 when it uses the window.
     */
    private static int cornerUntil = -1000;
    /**
     * Wall normal for the tic-tac run. It is the reversed run direction, snapped to an axis, taken
     * when an inside corner blocks the run.
     */
    private static Vec3 cornerN;
    /**
     * Run direction for the tic-tac. It is the normal of the wall just left, so the new run leads
     * away from that wall.
     */
    private static Vec3 cornerDir;
    /**
     * Horizontal speed carried into the tic-tac run, never below 0.28.
     */
    private static double cornerSpeed;
    /** Ticks left of yaw assist toward the run direction after a tic-tac. */
    private static int turnAssist;
    /** Diagnostics: tick of the last tic-tac, shaft kick and corner window, and why the last wall run stopped. */
    static volatile int lastTicTac = -1000;
    static volatile int lastShaftKick = -1000;
    static volatile int lastCornerOpen = -1000;
    static volatile String stopWhy = "";
    /** Y where the wall-run chain started, and the highest rise reached by a kick. */
    static double chainStartY = Double.NaN;
    static volatile double chainRise;
    /**
     * Normal of the previous run in this chain. A new run on a wall whose normal has a dot product
     * of 0.5 or more with it is refused, so the same face cannot be chained twice in a row.
     */
    private static Vec3 lastWallN;
    /**
     * Ticks before a new wall run may start: 3 after a kick, 8 after any other stop.
     */
    private static int wallRunCooldown;

    // Ledge hang: grab a ledge while airborne facing a wall; strafe shimmies
    // along it, sneak or back drops, forward or jump facing the wall climbs
    // up, jump facing away vaults off. Cleared where the hang ends (release, or the end of its
    // climb-up), so a later wall climb does not face the old ledge.
    private static Vec3 hangNormal;
    /**
     * Feet height held while hanging. NaN means not hanging, which is the test hanging() makes.
     */
    private static double hangY = Double.NaN;
    /**
     * Ticks spent hanging. It paces the stamina cost, the ledge recheck and the long-held-forward
     * climb.
     */
    private static int hangTicks;
    /**
     * Ticks before a ledge may be grabbed again. tryStart requires it to be exactly 0.
     */
    private static int hangCooldown;
    /**
     * Becomes true once forward is let go during the hang. Forward still held from the approach
     * therefore does not climb at once; only a fresh press, or holding past 12 ticks, climbs.
     */
    private static boolean fwdFresh;
    /**
     * Ticks left of the climb-up. Both a hang and a wall climb set it to CLIMB_TICKS.
     */
    private static int climbUpTicks;
    /**
     * Spot just above the ledge top, 0.65 into the wall. The climb-up moves toward it and snaps
     * onto it at the end.
     */
    private static Vec3 climbTarget;
    /**
     * Jump key state on the previous tick, compared with the current one to detect a fresh press.
     */
    private static boolean jumpWas;
    /**
     * Tick of the last jump that parkour consumed. busy() stays true on that tick and the next.
     */
    private static int jumpUsedAt = -100;

    /**
     * Last state and shimmy sent to the server. sync() compares against them, and spend() repeats
     * them in its cost packet.
     */
    private static byte sentState;
    private static byte sentShimmy;
    /**
     * Ticks since the last wall-run step sound. A step and a puff of dust play every fifth tick.
     */
    private static int stepSound;
    // Input captured in the movement-input event.
    private static float inFwd, inStrafe;
    private static boolean inSneak;
    // Wall climb.
    private static Vec3 climbN;
    /**
     * Ticks spent climbing. It paces the stamina cost and the step sounds.
     */
    private static int climbTicks;
    /**
     * Ticks left of a rain slip, during which the climber slides down at -0.2 per tick.
     */
    private static int slipTicks;
    /**
     * Ticks left of a leap, set to 6. The first three ticks use the strong speeds and the last
     * three the weak ones.
     */
    private static int leapTicks;
    /**
     * Ticks before a wall climb may start again. Each kind of exit sets its own length.
     */
    private static int climbCooldown;
    /**
     * Ticks left of an outside-corner wrap. The first three move along the old face, the last
     * three move in onto the new one.
     */
    private static int wrapTicks;
    /**
     * Directions for the wrap: wrapAlong carries the player past the corner, and wrapIn then
     * points into the new face.
     */
    private static Vec3 wrapAlong;
    private static Vec3 wrapIn;
    /**
     * Ticks before corner() may re-seat or wrap again, so the player does not bounce between
     * faces.
     */
    private static int cornerCooldown;
    /**
     * Sideways direction of the current leap: 1 for right, -1 for left, 0 for straight up.
     */
    private static int leapSide;

    /**
     * Aerial bow aim: drawing a bow in the air slows the fall and the
     * horizontal drift, spending stamina. Once released it stays spent
     * until landing or entering water.
     */
    private static int aimTicks;
    /**
     * Set when an aim ends in the air or stamina runs out, and it blocks any new aim. Only
     * touching ground or water clears it.
     */
    private static boolean aimSpent;
    /** Ticks the bow has been held without drawing during an aim. */
    private static int aimGrace;
    private static float climbYaw; // smoothed grip facing

    /** Remote parkour state packets received. */
    static int echoes;
    /** Rise above the chain start beyond which no wall run or shaft kick starts. */
    static final double SHAFT_RISE_MAX = 7.5;

    private ParkourClient() {}

    /** Wall normal while wall climbing, or null. */
    public static Vec3 climbNormal() {
        return climbN;
    }

    /** True while wall climbing. */
    public static boolean wallClimbing() {
        return climbN != null;
    }

    /**
     * All four must agree: the client config, the server switch, the server having the mod, and
     * the other parkour mod not owning this player's movement.
     */
    public static boolean enabled(LocalPlayer p) {
        return PlayerAnimConfig.parkour()
                && MoveServer.enabled()
                && MovesNetwork.serverHasMod()
                && !AnimCompat.parcoolOwnsMovement(p);
    }

    /** True while gripping a ledge. */
    public static boolean hanging() {
        return !Double.isNaN(hangY);
    }

    /** True while running along a wall. */
    public static boolean wallRunning() {
        return wallRunTicks > 0;
    }

    /** True during the climb up onto a ledge. */
    public static boolean climbing() {
        return climbUpTicks > 0;
    }

    /** All of parkour's ledge states at once: hang, climb-up, wall climb. */
    public static boolean holdsLedge() {
        return hanging() || climbing() || wallClimbing();
    }

    /** Parkour owns the movement: a ledge state, a wall run, or within a tick of a parkour jump. */
    public static boolean busy(int now) {
        // now - jumpUsedAt <= 1 holds on the tick a parkour jump fires and on the tick after it.
        return holdsLedge() || wallRunning() || now - jumpUsedAt <= 1;
    }

    /** Captures movement input; blanks it while holding on, otherwise hands it to MoveClient. */
    public static void input(MovementInputUpdateEvent e) {
        // The raw values are saved before anything is blanked. The hang and climb logic therefore
        // still sees the player's intent while the input itself moves nothing.
        Input in = e.getInput();
        inFwd = in.f_108567_;
        inStrafe = in.f_108566_;
        inSneak = in.f_108573_;
        if (holdsLedge()) {
            // Holding on: drop all movement input.
            in.f_108567_ = 0.0F;
            in.f_108566_ = 0.0F;
            in.f_108568_ = false;
            in.f_108569_ = false;
            in.f_108570_ = false;
            in.f_108571_ = false;
            in.f_108572_ = false;
            in.f_108573_ = false;
        } else if (e.getEntity() instanceof LocalPlayer lp) {
            MoveClient.onMovementInput(lp, in);
        }
    }

    /**
     * Called once per client tick with the current tick count now. Only one state method runs per
     * tick. A fresh jump while idle goes to ticTac first; if ticTac declines, tryStart runs in the
     * same tick.
     */
    static void tick(Minecraft mc, LocalPlayer p, PlayerMotion m, int now) {
        // jumpPressed is true only on the first tick the key is down. Holding jump therefore never
        // repeats a kick, leap or vault.
        boolean jump = mc.f_91066_.f_92089_.m_90857_();
        boolean jumpPressed = jump && !jumpWas;
        jumpWas = jump;
            // Cooldowns count down before any start check. A value n set on one tick allows the
            // start again n ticks later.
            if (wallRunCooldown > 0) wallRunCooldown--;
            if (hangCooldown > 0) hangCooldown--;
            if (climbCooldown > 0) climbCooldown--;
            // Ends the wall-run chain. The count and cap return to their start values and the last
            // wall and start height are forgotten, so the next run may use any wall and measures
            // rise from its own height.
            if (p.m_20096_() || p.m_20069_() || p.m_6147_() || p.m_20159_()) {
                wallRunChain = 0;
                wallRunCap = 3;
                lastWallN = null;
                chainStartY = Double.NaN;
            }

            // can gathers every condition under which parkour must not act this tick, including
            // another MoveClient move (moveKind not -1), a glider, a stun and the other mod
            // yielding. Each active state below ends itself when can is false, except the
            // climb-up, which stops only when p.m_6084_() fails.
            boolean can = enabled(p) && p.m_6084_() && mc.f_91080_ == null
                    && !p.m_5833_() && !p.m_150110_().f_35935_
                    && !p.m_21255_() && !p.m_20159_() && !p.m_20069_()
                    && !p.m_5803_() && !p.m_6147_()
                    && !Gliders.isGliding(p) && m.moveKind == -1 && !MoveClient.stunned(p)
                    && !AnimCompat.parcoolYields(p);

            if (climbUpTicks > 0) {
                if (!p.m_6084_()) {
                    climbUpTicks = 0;
                    climbTarget = null;
                    hangNormal = null;
                } else {
                    tickClimbUp(p, m);
                }
            } else if (hanging()) {
                if (!can) {
                    // Losing permission mid-hang drops the player with a short 6-tick regrab
                    // cooldown.
                    releaseHang(m, 6);
                } else {
                    tickHang(p, m, jumpPressed, now);
                }
            } else if (wallClimbing()) {
                if (!can || !PlayerAnimConfig.wallClimb()) {
                    // A climb ended because parkour became disallowed, or wall climb was switched
                    // off, gets a 10-tick climb cooldown.
                    stopClimb(10);
                } else {
                    tickClimb(mc, p, m, jumpPressed, now);
                }
            } else if (wallRunTicks > 0) {
                if (!can) {
                    stopWallRun(false);
                } else {
                    tickWallRun(p, m, jumpPressed, now);
                }
            } else if (can && !(jumpPressed && ticTac(p, m, now))) {
                // Idle: a fresh jump in an open corner window tic-tacs
                // instead of starting a move.
                tryStart(p, m, jump, jumpPressed, now);
            }

            // Dive and aerial aim only run when no other parkour state is active.
            byte state = climbUpTicks > 0 ? (byte) 4
                    : hanging() ? (byte) 3
                    : wallClimbing() ? (byte) 5
                    : wallRunTicks > 0 ? (byte) (wallRunSide < 0 ? 1 : 2)
                    : (byte) 0;
            // DiveClient receives whether it may act, which requires the state to still be idle. A
            // true result marks the tick as a dive.
            if (DiveClient.tick(mc, p, now, state == 0
                    && enabled(p) && mc.f_91080_ == null
                    && m.moveKind == -1 && !Gliders.isGliding(p)
                    && !AnimCompat.parcoolYields(p))
                    && state == 0) {
                state = 6;
            }
            // The aim is tried only when nothing else, the dive included, holds this tick.
            if (state == 0 && aerialAim(p, can)) {
                state = 7;
            }
            // Shimmy only means something during a hang, so every other state sends 0.
            if (state != 3) m.parkourShimmy = 0;

            // Keep the body turned toward the wall while holding on.
            if (holdsLedge() && hangNormal != null) {
                // wallYaw is the ledge facing re-expressed near the current view yaw. The body is
                // set to it plus the view's offset limited to ±35 degrees, so looking around turns
                // the body only slightly.
                float wallYaw = p.m_146908_()
                        + Mth.m_14177_(hangYaw() - p.m_146908_());
                p.f_20883_ = wallYaw + Mth.m_14036_(
                        Mth.m_14177_(p.m_146908_() - wallYaw), -35.0F, 35.0F);
            } else if (wallClimbing()) {
                // climbYaw moves 40% of the remaining angle toward the wall facing each tick, so
                // re-seats and wraps turn the body smoothly. Example: 90 degrees off closes by 36,
                // then by 21.6. The head follows the view within 60 degrees of the body.
                float wallYaw = (float) (Mth.m_14136_(
                        climbN.f_82479_, -climbN.f_82481_) * (180.0 / Math.PI));
                float was = p.m_146908_() + Mth.m_14177_(climbYaw - p.m_146908_());
                climbYaw = was + Mth.m_14177_(wallYaw - was) * 0.4F;
                p.f_20884_ = was;
                p.f_20883_ = climbYaw;
                p.f_20885_ = climbYaw + Mth.m_14036_(
                        Mth.m_14177_(p.m_146908_() - climbYaw), -60.0F, 60.0F);
            } else if (wallRunning() && runDir != null) {
                // Turn the body along the run direction.
                float runYaw = (float) (Mth.m_14136_(
                        -runDir.f_82479_, runDir.f_82481_) * (180.0 / Math.PI));
                p.f_20883_ = p.m_146908_() + Mth.m_14177_(runYaw - p.m_146908_());
            }

            // State bytes: 0 idle, 1 and 2 wall run by side, 3 hang, 4 climb-up, 5 wall climb, 6
            // dive, 7 aerial aim. The same byte drives local animation and the packet sent by
            // sync.
            m.parkour = state;
            sync(p, state, m.parkourShimmy);
    }

    /** Steers the aerial bow aim; returns true while aiming. */
    private static boolean aerialAim(LocalPlayer p, boolean can) {
        boolean drawing = p.m_6117_()
                && p.m_21211_().m_41720_() instanceof BowItem;
        // Ground or water ends any aim, and this is the only place aimSpent is cleared.
        if (p.m_20096_() || p.m_20069_()) {
            aimSpent = false;
            aimTicks = 0;
            return false;
        }
        boolean holding = p.m_21205_().m_41720_() instanceof BowItem
                || p.m_21206_().m_41720_() instanceof BowItem;
        // Between draws the aim holds on for a short grace while a bow is in hand.
        boolean between = !drawing && aimTicks > 0 && holding && aimGrace < 12;
        // Any reason to stop ends the aim. An aim that had been running marks itself spent, so the
        // same airtime cannot start a second one.
        if (!(can && (drawing || between) && !aimSpent)
                || !PlayerAnimConfig.aerialAim()) {
            if (aimTicks > 0) aimSpent = true;
            aimTicks = 0;
            aimGrace = 0;
            return false;
        }
        // aimGrace counts the ticks without a draw. At 12 the between case fails, which ends the
        // aim and marks it spent.
        aimGrace = drawing ? 0 : aimGrace + 1;
        // Start only with at least 1.6 blocks of air below and not rising fast.
        if (aimTicks == 0) {
            AABB below = p.m_20191_().m_82363_(0.0, -1.6, 0.0);
            if (!p.m_9236_().m_45756_(p, below.m_82386_(0.0, -0.01, 0.0)
                    .m_165893_(p.m_20186_() - 0.01))
                    || p.m_20184_().f_82480_ > 0.25) return false;
        }
        // The same exemptions as spend() apply: no tiredness when p.m_7500_() holds or the server
        // has stamina off.
        boolean tired = !p.m_7500_() && MoveServer.stamina()
                && MoveClient.stamina <= 0.5F;
        if (tired) {
            aimSpent = true;
            aimTicks = 0;
            return false;
        }
        aimTicks++;

        Vec3 v = p.m_20184_();
        // Ease over four ticks: a fall is capped toward -0.05, a rise is
        // damped, and horizontal speed is slowed.
        double k = Math.min(1.0, aimTicks / 4.0);
        // Example fall at full k: -0.3 becomes max(-0.3, -0.05) = -0.05. At k = 0.5 it lands
        // halfway, at -0.175.
        double vy = v.f_82480_ < 0.0
                ? Mth.m_14139_(k, v.f_82480_, Math.max(v.f_82480_, -0.05))
                : v.f_82480_ * (1.0 - 0.25 * k);

        p.m_20334_(v.f_82479_ * (1.0 - 0.12 * k),
                vy,
                v.f_82481_ * (1.0 - 0.12 * k));
        p.f_19789_ = 0.0F;
        // The sound repeats every 16 ticks starting at tick 8. The stamina cost of 4 every 5 ticks
        // makes a 20-tick aim cost 16.
        if (aimTicks % 16 == 8) {
            p.m_6330_(SoundEvents.f_215762_, SoundSource.PLAYERS,
                    0.35F, 1.15F);
        }
        // Stamina drains while aiming.
        if (aimTicks % 5 == 0) spend(p, 4.0F);
        if (aimTicks == 1) {
            p.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS,
                    0.35F, 1.5F);
        }
        return true;
    }

    /**
     * Tries a ledge grab, then a wall climb, then a wall run. Each start returns, so at most one
     * begins per tick, and nothing starts on the ground.
     */
    private static void tryStart(LocalPlayer p, PlayerMotion m, boolean jump, boolean jumpPressed, int now) {
        if (p.m_20096_()) return;
        Vec3 v = p.m_20184_();
        Vec3 look = MoveWorld.horizontalLook(p);

        // Ledge grab: airborne, not rising much, pushing forward or jumping
        // at a wall with a ledge in reach.
        if (hangCooldown == 0 && v.f_82480_ < 0.05
                && !inSneak) {
            // The grab also needs a fall or a rise under 0.05 and no sneak. Either pushing forward
            // more than 0.1 or holding jump counts.
            if (inFwd > 0.1F || jump) {
                // n is the wall's outward normal: the look snapped to an axis and reversed. The
                // ledge search is given the opposite direction, into the wall.
                Vec3 n = MoveWorld.snapAxis(look).m_82490_(-1.0);
                // Height window handed to hangTop for the airborne grab. The hang itself later
                // uses 1.6 to 2.3 for shimmying and for the recheck.
                double lipFloor = 1.75;
                double lipCeil = 2.35;
                double top = MoveWorld.hangTop(p.m_9236_(), p,
                        lipFloor, lipCeil, n.m_82490_(-1.0));
                // A jump that can mantle the ledge mantles instead of hanging.
                boolean mantleable = jump
                        && !Double.isNaN(MoveWorld.ledgeTop(p.m_9236_(), p));
                // A ledge the jump could mantle is left to mantling. The grab needs more than 4
                // stamina unless stamina does not apply.
                if (!Double.isNaN(top) && !mantleable
                        && (MoveClient.stamina > 4.0F
                        || p.m_7500_() || !MoveServer.stamina())) {
                    startHang(p, top, n);
                    return;
                }
            }
        }

        // Wall climb: holding jump and forward at a climbable wall with no
        // ledge to mantle.
        if (climbCooldown == 0 && PlayerAnimConfig.wallClimb() && jump && !jumpPressed
                && v.f_82480_ < 0.3
                && mc().f_91066_.f_92085_.m_90857_()
                && !inSneak
                && (MoveClient.stamina > 6.0F
                        || p.m_7500_() || !MoveServer.stamina())) {
            // The climb requires jump held from an earlier tick rather than just pressed, forward
            // held, a rise under 0.3 and more than 6 stamina.
            Vec3 n = MoveWorld.snapAxis(look).m_82490_(-1.0);
            // The look must point into the wall within about 53 degrees (dot > 0.6). A mantleable
            // ledge top blocks the climb.
            if (look.m_82526_(n.m_82490_(-1.0)) > 0.6 && climbable(p, n)
                    && Double.isNaN(MoveWorld.ledgeTop(p.m_9236_(), p))) {
                // A locked climb gives a notice and abandons this tick's start entirely, so a wall
                // run is not tried either.
                if (!MoveProgression.isParkourUnlocked(p, (byte) 5)) {
                    MoveClient.notifyLockedTech(p, MoveProgression.TECH_WALL_PARKOUR, now);
                    return;
                }
                startClimb(p, n);
                return;
            }
        }

        // Wall run: sprinting forward with a jump next to a wall, within
        // the chain limits.
        if (wallRunCooldown > 0 || wallRunChain >= wallRunCap
                || (!Double.isNaN(chainStartY)
                    && p.m_20186_() - chainStartY >= SHAFT_RISE_MAX)
                || !(p.m_20142_() || m.sprint > 0.5F) || inFwd <= 0.5F
                || !(jumpPressed || (jump && (v.f_82480_ > 0.0
                    || (wallRunCap > 3 && wallRunChain > 0))))
                || !(MoveClient.stamina > 8.0F || p.m_7500_()
                        || !MoveServer.stamina())) return;
        // Reaching here means the wall run passed its gate: no cooldown, room in the chain, less
        // than 7.5 risen since the chain start, sprinting, forward over 0.5, and more than 8
        // stamina. Jump must be a fresh press, or held while rising, or held at all once a shaft
        // kick raised the cap mid-chain.
        int side = MoveWorld.wallSide(p.m_9236_(), p);
        if (side == 0) return;
        Vec3 n = MoveWorld.snapAxis(MoveWorld.sideNormal(p, side));
        Vec3 dir = MoveWorld.alongWall(look, n);
        double hs = v.m_165924_();
        double air = p.m_20186_() - MoveWorld.groundBelow(p.m_9236_(), p);
        // Further refusals: no along-wall direction for the look, the same face as the previous
        // run, horizontal speed of 0.16 or less outside a shaft chain, or 0.6 or less of air below
        // the feet.
        if (dir == null || (lastWallN != null && lastWallN.m_82526_(n) >= 0.5)
                || !(hs > 0.16
                        || (wallRunCap > 3 && wallRunChain > 0))
                || !(air > 0.6)) return;
        if (!MoveProgression.isParkourUnlocked(p, (byte) 1)) {
            MoveClient.notifyLockedTech(p, MoveProgression.TECH_WALL_PARKOUR, now);
            return;
        }

        wallN = n;
        runDir = dir;
        wallRunSide = MoveWorld.runSide(dir, n);
        wallRunTicks = 1;
        wallRunChain++;
        lastWallN = n;
                // The first run of a chain records its height. Later runs and shaft kicks measure
                // their rise from it.
                if (Double.isNaN(chainStartY)) chainStartY = p.m_20186_();
        // Later runs in a shaft chain keep the current rise, held between 0 and 0.12. Otherwise
        // the run starts at least 0.24 up. Example: -0.1 in a shaft becomes 0, and 0.1 outside one
        // becomes 0.24.
        runVy = wallRunCap > 3 && wallRunChain > 1
                ? Mth.m_14008_(v.f_82480_, 0.0, 0.12)
                : Math.max(v.f_82480_, 0.24);
        // Example: horizontal 0.3 gives 0.315. Horizontal 0.2 gives 0.21, raised to 0.28.
        // Horizontal 0.5 gives 0.525, lowered to 0.42.
        double speed = Mth.m_14008_(hs * 1.05, 0.28, 0.42);
        p.m_20334_(dir.f_82479_ * speed - n.f_82479_ * 0.04,
                runVy,
                dir.f_82481_ * speed - n.f_82481_ * 0.04);
        p.f_19789_ = 0.0F;
        // A run started by a held jump consumed no new press, so nothing is stamped.
        if (jumpPressed) jumpUsedAt = now;
        playStep(p, 1.1F);
    }

    /**
     * Advances a run by one tick. It follows the look along the wall unless turn assist holds it,
     * opens a corner window at an inside corner, stops on any lost condition, kicks on a fresh
     * jump, and otherwise glides.
     */
    private static void tickWallRun(LocalPlayer p, PlayerMotion m, boolean jumpPressed, int now) {
        wallRunTicks++;
        Vec3 n = wallN;
        // The direction comes from the current look each tick, so turning the view steers the run.
        // alongWall may return null.
        Vec3 dir = MoveWorld.alongWall(MoveWorld.horizontalLook(p), n);
        // After a tic-tac the view still faces the old wall. For 6 ticks the run keeps its
        // direction and the view turns at most 18 degrees a tick toward it.
        if (turnAssist > 0) {
            // Keep the run direction and turn the view toward it.
            turnAssist--;
            dir = runDir;
            float want = (float) (Mth.m_14136_(
                    -runDir.f_82479_, runDir.f_82481_) * (180.0 / Math.PI));
            p.m_146922_(p.m_146908_()
                    + Mth.m_14036_(Mth.m_14177_(want - p.m_146908_()), -18.0F, 18.0F));
        }
        // ahead is the body box shrunk a little and pushed 0.35 along the run. It is null only
        // when dir is null, and every use checks dir first.
        AABB ahead = dir == null ? null : p.m_20191_()
                .m_165897_(0.05, 0.1, 0.05)
                .m_82386_(dir.f_82479_ * 0.35, 0.0, dir.f_82481_ * 0.35);
        // An inside corner also fails the free-ahead check below, so the run then stops as
        // "blocked ahead". The window stays open for 6 ticks, and a fresh jump while idle takes it
        // through ticTac.
        if (dir != null && ahead != null
                && !p.m_9236_().m_45756_(p, ahead)
                && MoveWorld.wallAt(p.m_9236_(), p, n)
                && wallRunChain < wallRunCap) {
            // Inside corner: blocked ahead while the wall is still beside
            // us. Open a short tic-tac window onto the wall ahead.
            cornerUntil = now + 6;
            lastCornerOpen = now;
            cornerN = MoveWorld.snapAxis(runDir.m_82490_(-1.0));
            cornerDir = n;
            cornerSpeed = Math.max(0.28, p.m_20184_().m_165924_());
        }
        if (dir == null || dir.m_82526_(runDir) < 0.3
                || !MoveWorld.wallAt(p.m_9236_(), p, n)
                || !p.m_9236_().m_45756_(p, ahead)
                || p.m_20096_() || wallRunTicks > WALL_RUN_MAX || inFwd <= 0) {
            // The first matching reason is recorded, in the same order as the stop test above, for
            // diagnostics.
            stopWhy = dir == null ? "no direction"
                    : dir.m_82526_(runDir) < 0.3 ? "turned"
                    : !MoveWorld.wallAt(p.m_9236_(), p, n) ? "wall ended"
                    : !p.m_9236_().m_45756_(p, ahead) ? "blocked ahead"
                    : p.m_20096_() ? "ground" : wallRunTicks > WALL_RUN_MAX ? "too long" : "no forward";
            stopWallRun(false);
            return;
        }
        // runDir is updated only after the checks, so the "turned" test always compares against
        // the previous tick's direction.
        runDir = dir;

        // A kick needs the run past its third tick, so a quick second press just after starting
        // does not kick.
        if (jumpPressed && wallRunTicks > 3) {
            // Wall kick. With an opposite wall 1.5 to 4 blocks away (a
            // shaft) kick across toward it and raise the chain cap;
            // otherwise kick forward and off the wall.
            double across = facingWall(p, n);
            // facingWall probes outward from the wall being run. NaN, meaning nothing within 4.5,
            // fails both bounds and gives the plain kick. Example: an opposite wall 2.5 away,
            // risen 3 since the chain start, gives a shaft kick.
            if (across >= 1.5 && across <= 4.0
                    && (Double.isNaN(chainStartY)
                        || p.m_20186_() - chainStartY < SHAFT_RISE_MAX)) {
                wallRunCap = 5;
                lastShaftKick = now;
                // The shaft kick goes mostly across (0.42 outward, 0.12 forward). The plain kick
                // drives 0.42 forward and 0.38 out, at 0.5 up.
                p.m_20334_(dir.f_82479_ * 0.12 + n.f_82479_ * 0.42,
                        0.42,
                        dir.f_82481_ * 0.12 + n.f_82481_ * 0.42);
            } else {
                p.m_20334_(dir.f_82479_ * 0.42 + n.f_82479_ * 0.38,
                        0.5,
                        dir.f_82481_ * 0.42 + n.f_82481_ * 0.38);
            }
            // chainRise keeps the greatest height above the chain start reached at any kick.
            if (!Double.isNaN(chainStartY))
                chainRise = Math.max(chainRise, p.m_20186_() - chainStartY);
            spend(p, 6);
            jumpUsedAt = now;
            stopWallRun(true);
            // Grabs are held off for at least 6 ticks so the kick does not catch a ledge at once.
            hangCooldown = Math.max(hangCooldown, 6);
            p.m_6330_(MovesSounds.P_WALL_KICK.get(), SoundSource.PLAYERS,
                    0.5F, 1.1F + p.m_217043_().m_188501_() * 0.1F);
            return;
        }

        // Vertical speed eases from a short float into a descending glide
        // over the run.
        float u = wallRunTicks / (float) WALL_RUN_MAX;
        // Example at tick 16: u = 0.5 and u² = 0.25, so the target is 0.03 + 0.25 × (−0.29) ≈
        // −0.04. At tick 32 it reaches −0.26. runVy then closes a quarter of the gap each tick.
        double targetVy = Mth.m_14139_(u * u, 0.03, -0.26);
        runVy += (targetVy - runVy) * 0.25;
        Vec3 v = p.m_20184_();
        // Current horizontal speed is kept within 0.27 to 0.42, with the same 0.04 pull into the
        // wall used at the start.
        double speed = Mth.m_14008_(v.m_165924_(), 0.27, 0.42);
        p.m_20334_(dir.f_82479_ * speed - n.f_82479_ * 0.04,
                runVy,
                dir.f_82481_ * speed - n.f_82481_ * 0.04);
        p.f_19789_ = 0.0F;

        // The run costs 5 every 20 ticks, so a full 32-tick run pays once, at tick 20.
        if (wallRunTicks % 20 == 0) spend(p, 5);
        if (MoveClient.stamina <= 0.5F && !p.m_7500_() && MoveServer.stamina()) {
            stopWallRun(false);
            return;
        }
        // Dust appears 0.35 toward the wall and 0.4 up from the feet.
        if (++stepSound >= 5) {
            stepSound = 0;
            playStep(p, 1.0F + p.m_217043_().m_188501_() * 0.15F);
            MoveClient.dust(p.m_9236_(), p.m_20182_()
                    .m_82549_(n.m_82490_(-0.35)).m_82520_(0.0, 0.4, 0.0), 2, 0.02);
        }
    }

    /** True while a tic-tac corner window is open. */
    static boolean inCorner(int now) {
        // The window includes tick cornerUntil itself. cornerN stays null until the first corner
        // is met.
        return now <= cornerUntil && cornerN != null;
    }

    /**
     * Distance (1 to 4.5 in half-block steps) along n to the first spot
     * solid at both body and foot height, or NaN if none.
     */
    static double facingWall(LocalPlayer p, Vec3 n) {
        // Probes outward at 1, 1.5 and so on up to 4.5. A distance counts only when both heights
        // are solid, so a low step alone is not a wall.
        for (double d = 1.0; d <= 4.5; d += 0.5) {
            BlockPos at = BlockPos.m_274561_(p.m_20185_() + n.f_82479_ * d,
                    p.m_20186_() + 1.0, p.m_20189_() + n.f_82481_ * d);
            BlockPos low = BlockPos.m_274561_(p.m_20185_() + n.f_82479_ * d,
                    p.m_20186_() + 0.2, p.m_20189_() + n.f_82481_ * d);
            if (!p.m_9236_().m_8055_(at).m_60812_(p.m_9236_(), at).m_83281_()
                    && !p.m_9236_().m_8055_(low).m_60812_(p.m_9236_(), low).m_83281_()) {
                return d;
            }
        }
        return Double.NaN;
    }

    /** Jump during an open corner window: start a new wall run on the corner's wall. */
    private static boolean ticTac(LocalPlayer p, PlayerMotion m, int now) {
        // Refuses when the window is closed or never opened, on the ground, with the chain full,
        // or at 6 stamina or less.
        if (now > cornerUntil || cornerN == null || p.m_20096_()
                || wallRunChain >= wallRunCap
                || MoveClient.stamina <= 6.0F && !p.m_7500_() && MoveServer.stamina())
            return false;
        // The window is closed before the wall check, so a failed attempt still uses it up.
        cornerUntil = -1000;
        if (!MoveWorld.wallAt(p.m_9236_(), p, cornerN)) return false;

        wallN = cornerN;
        runDir = cornerDir;
        wallRunSide = MoveWorld.runSide(cornerDir, cornerN);
        wallRunTicks = 1;
        wallRunChain++;
        lastWallN = cornerN;
        // A tic-tac starts 0.42 up, more than a normal run's 0.24 minimum, and tickWallRun then
        // eases it down.
        runVy = 0.42;
        p.m_20334_(cornerDir.f_82479_ * cornerSpeed - cornerN.f_82479_ * 0.04,
                runVy,
                cornerDir.f_82481_ * cornerSpeed - cornerN.f_82481_ * 0.04);
        p.f_19789_ = 0.0F;
        spend(p, 6);
        jumpUsedAt = now;
        lastTicTac = now;
        turnAssist = 6;
        p.m_6330_(MovesSounds.P_WALL_KICK.get(), SoundSource.PLAYERS,
                0.5F, 1.25F + p.m_217043_().m_188501_() * 0.1F);
        MoveClient.dust(p.m_9236_(), p.m_20182_()
                .m_82549_(cornerN.m_82490_(-0.35)).m_82520_(0.0, 0.4, 0.0), 4, 0.03);
        return true;
    }

    /**
     * wallRunChain is not touched, so the chain continues through the air. A kick gets the shorter
     * cooldown.
     */
    private static void stopWallRun(boolean kicked) {
        wallRunTicks = 0;
        wallRunCooldown = kicked ? 3 : 8;
        stepSound = 0;
    }

    /**
     * Any wall run is cleared so the next tick sees only the hang.
     */
    private static void startHang(LocalPlayer p, double top, Vec3 n) {
        hangNormal = n;
        // Example: a ledge top at 66.0 puts the feet at 64.05.
        hangY = top - HANG_DROP;
        hangTicks = 0;
        fwdFresh = false;
        wallRunTicks = 0;
        // Horizontal motion stops and vertical closes half the gap. Feet at 64.45 give −0.2, then
        // −0.1 on the next tick.
        p.m_20334_(0.0, (hangY - p.m_20186_()) * 0.5, 0.0);
        p.f_19789_ = 0.0F;
        p.m_6330_(MovesSounds.P_MANTLE.get(), SoundSource.PLAYERS, 0.45F, 1.25F);
    }

    /**
     * Runs one hang tick in order: release, vault, climb, shimmy, hold, stamina, recheck. Each
     * exit returns, so only one action happens per tick.
     */
    private static void tickHang(LocalPlayer p, PlayerMotion m, boolean jumpPressed, int now) {
        hangTicks++;
        Vec3 n = hangNormal;                  // out of the wall, horizontal
        Vec3 into = n.m_82490_(-1.0);
        Vec3 right = MoveWorld.rightFacingWall(n);
        Vec3 look = MoveWorld.horizontalLook(p);
        // facingWall holds when the look is within about 78 degrees of straight into the wall (dot
        // > 0.2).
        boolean facingWall = look.m_82526_(into) > 0.2;

        p.f_19789_ = 0.0F;
        if (inFwd <= 0.1F) fwdFresh = true;

        // Release: sneak or back.
        if (inSneak || inFwd < -0.5F) {
            releaseHang(m, 8);
            return;
        }

        if (jumpPressed && !facingWall) {
            // Vault off along the look, up and away from the wall.
            p.m_20334_(look.f_82479_ * 0.45 + n.f_82479_ * 0.25, 0.48,
                    look.f_82481_ * 0.45 + n.f_82481_ * 0.25);
            // The vault costs 6 and blocks grabs for 10 ticks.
            spend(p, 6);
            jumpUsedAt = now;
            releaseHang(m, 10);
            p.m_6330_(MovesSounds.P_WALL_KICK.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
            return;
        }

        // Facing the wall, jump or a fresh (or long-held) forward climbs up
        // onto the ledge if there is room on top.
        if (facingWall && (jumpPressed
                || (inFwd > 0.5F && (fwdFresh || hangTicks > 12)))) {
            // The ledge top is recovered by adding HANG_DROP back to hangY.
            double top = hangY + HANG_DROP;
            Vec3 target = new Vec3(p.m_20185_() + into.f_82479_ * 0.65,
                    top + 0.02, p.m_20189_() + into.f_82481_ * 0.65);
            // The body box moved to the target and grown by 0.02 must be free. If it is not, the
            // climb is skipped and the hang goes on.
            if (p.m_9236_().m_45756_(p, p.m_20191_()
                    .m_82383_(target.m_82546_(p.m_20182_())).m_82406_(0.02))) {
                climbTarget = target;
                climbUpTicks = CLIMB_TICKS;
                // Clearing hangY ends the hang in the same tick the climb-up begins, so tick()
                // reports state 4 at once.
                hangY = Double.NaN;
                m.parkourShimmy = 0;
                if (jumpPressed) jumpUsedAt = now;
                spend(p, 5);
                p.m_6330_(MovesSounds.P_MANTLE.get(), SoundSource.PLAYERS,
                        0.55F, 1.0F);
                return;
            }
        }

        // Shimmy left/right along the ledge while it continues at the same
        // height and the way is free.
        byte shimmy = 0;
        Vec3 motion = Vec3.f_82478_;
        if (Math.abs(inStrafe) > 0.3F) {
            int dir = inStrafe > 0.0F ? -1 : 1; // +inStrafe = left = -right
            Vec3 step = right.m_82490_(dir);
            // The probe sits 0.4 to the side at hang height, and the ledge there must be within
            // 0.3 of the current top.
            Vec3 probe = new Vec3(p.m_20185_() + step.f_82479_ * 0.4,
                    hangY, p.m_20189_() + step.f_82481_ * 0.4);
            double top = MoveWorld.hangTopAt(p.m_9236_(), p, probe, 1.6, 2.3, into);
            // The body moved 0.2 sideways must be free.
            boolean free = p.m_9236_().m_45756_(p, p.m_20191_().m_82406_(0.02)
                    .m_82386_(step.f_82479_ * 0.2, 0.0, step.f_82481_ * 0.2));
            if (free && !Double.isNaN(top) && Math.abs(top - (hangY + HANG_DROP)) < 0.3) {
                // Shimmy moves 0.085 per tick.
                motion = step.m_82490_(0.085);
                shimmy = (byte) dir;
            }
        }
        m.parkourShimmy = shimmy;

        // Vertical halves the gap to hangY each tick. Subtracting 0.02 of the outward normal keeps
        // the player pressed to the wall.
        p.m_20334_(motion.f_82479_ - n.f_82479_ * 0.02,
                (hangY - p.m_20186_()) * 0.5, motion.f_82481_ - n.f_82481_ * 0.02);

        // The hang costs 2 every 20 ticks. At 0.5 stamina or less the grip fails with a 20-tick
        // cooldown.
        if (hangTicks % 20 == 0) spend(p, 2);
        if (!p.m_7500_() && MoveServer.stamina() && MoveClient.stamina <= 0.5F) {
            releaseHang(m, 20);
            return;
        }
        // Every five ticks check the ledge is still there.
        if (hangTicks % 5 == 0
                && Double.isNaN(MoveWorld.hangTopAt(p.m_9236_(), p,
                        new Vec3(p.m_20185_(), hangY, p.m_20189_()),
                        1.6, 2.3, into))) {
            // The recheck uses the shimmy window of 1.6 to 2.3. A ledge that is gone drops the
            // player with a 6-tick cooldown.
            releaseHang(m, 6);
        }
    }

    private static void tickClimbUp(LocalPlayer p, PlayerMotion m) {
        climbUpTicks--;
        Vec3 to = climbTarget;
        if (to == null) {
            climbUpTicks = 0;
            return;
        }
        // Rise straight up first, then ease horizontally onto the target.
        Vec3 d = to.m_82546_(p.m_20182_());
        // Rising is never negative, and the added 0.04 keeps lifting slightly even when level with
        // the target.
        double up = Math.max(0.0, d.f_82480_);
        // The count is decremented first. Ticks 9 to 6 rise only, and ticks 5 to 0 also close 45%
        // of the sideways gap.
        double k = climbUpTicks > 5 ? 0.0 : 0.45;
        p.m_20334_(d.f_82479_ * k, Math.min(0.42, up * 0.55 + 0.04), d.f_82481_ * k);
        p.f_19789_ = 0.0F;
        if (climbUpTicks == 0) {
            // Snap onto the target if still off it and the spot is free.
            if (p.m_20182_().m_82557_(to) > 0.04) {
                AABB at = p.m_20191_().m_82383_(to.m_82546_(p.m_20182_()));
                if (p.m_9236_().m_45756_(p, at))
                    p.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
            }
            // Motion is zeroed and grabs are blocked for 6 ticks, so the player does not regrab
            // the ledge just climbed.
            p.m_20256_(Vec3.f_82478_);
            climbTarget = null;
            hangNormal = null;
            hangCooldown = 6;
        }
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** The wall in front must be solid low, high and above the head, with the player's own box free. */
    static boolean climbable(LocalPlayer p, Vec3 n) {
        AABB b = p.m_20191_();
        // Each probe is the body box shifted 0.32 into the wall and narrowed by 0.02 per side. The
        // bands at 0.3–0.7, 1.3–1.7 and 2.1–2.4 above the feet must all be blocked.
        double ox = -n.f_82479_ * 0.32, oz = -n.f_82481_ * 0.32;
        AABB low = new AABB(b.f_82288_, b.f_82289_ + 0.3, b.f_82290_, b.f_82291_, b.f_82289_ + 0.7, b.f_82293_)
                .m_82386_(ox, 0, oz).m_165897_(0.02, 0, 0.02);
        AABB high = new AABB(b.f_82288_, b.f_82289_ + 1.3, b.f_82290_, b.f_82291_, b.f_82289_ + 1.7, b.f_82293_)
                .m_82386_(ox, 0, oz).m_165897_(0.02, 0, 0.02);
        AABB over = new AABB(b.f_82288_, b.f_82289_ + 2.1, b.f_82290_, b.f_82291_, b.f_82289_ + 2.4, b.f_82293_)
                .m_82386_(ox, 0, oz).m_165897_(0.02, 0, 0.02);
        return !p.m_9236_().m_45756_(p, low) && !p.m_9236_().m_45756_(p, high)
                && !p.m_9236_().m_45756_(p, over)
                && p.m_9236_().m_45756_(p, b.m_82406_(0.01));
    }

    /**
     * The climb starts from a standstill, with the grip yaw set straight to the wall facing and no
     * easing.
     */
    private static void startClimb(LocalPlayer p, Vec3 n) {
        climbN = n;
        climbTicks = 0;
        slipTicks = 0;
        leapTicks = 0;
        wrapTicks = 0;
        cornerCooldown = 0;
        climbYaw = (float) (Mth.m_14136_(n.f_82479_, -n.f_82481_) * (180.0 / Math.PI));
        wallRunTicks = 0;
        p.m_20334_(0.0, 0.0, 0.0);
        p.f_19789_ = 0.0F;
        p.m_6330_(MovesSounds.P_MANTLE.get(), SoundSource.PLAYERS, 0.4F, 1.35F);
    }

    private static void stopClimb(int cooldown) {
        climbN = null;
        climbCooldown = cooldown;
        slipTicks = 0;
        leapTicks = 0;
        wrapTicks = 0;
    }

    /** With the player at `at`, is the wall with normal n solid at hand height? */
    static boolean grip(LocalPlayer p, Vec3 at, Vec3 n) {
        // The hand band runs from 0.7 to 1.7 above the feet of the box moved to at, shifted 0.32
        // into the wall.
        AABB b = p.m_20191_().m_82383_(at.m_82546_(p.m_20182_()));
        AABB hands = new AABB(b.f_82288_, b.f_82289_ + 0.7, b.f_82290_, b.f_82291_, b.f_82289_ + 1.7, b.f_82293_)
                .m_82386_(-n.f_82479_ * 0.32, 0, -n.f_82481_ * 0.32).m_165897_(0.02, 0, 0.02);
        return !p.m_9236_().m_45756_(p, hands);
    }

    /**
     * Sideways movement lost the grip. Re-seat onto a wall blocking the
     * move (concave corner); otherwise step around the corner when both
     * sides are clear (convex corner). Returns true when it re-seated or
     * started a wrap.
     */
    private static boolean corner(LocalPlayer p, Vec3 n, Vec3 d) {
        // A re-seat blocks this for 8 ticks and a wrap for 12.
        if (cornerCooldown > 0) return false;
        AABB box = p.m_20191_().m_82406_(0.02);

        // The body moved 0.25 sideways is not free, so a wall blocks the move and its normal faces
        // back toward the player.
        if (!p.m_9236_().m_45756_(p, box.m_82386_(d.f_82479_ * 0.25, 0, d.f_82481_ * 0.25))) {
            // A wall blocks the sideways move: re-seat onto it if the hands
            // can hold it.
            Vec3 nn = d.m_82490_(-1.0);
            if (grip(p, p.m_20182_(), nn)) {
                climbN = nn;
                cornerCooldown = 8;
                spend(p, 1);
                playStep(p, 1.05F);
                return true;
            }
            return false;
        }
        // past lies beyond the end of the old face, and round lies behind its plane. Both must be
        // free, and at round the hands must hold the new face, whose normal is d.
        Vec3 past = d.m_82490_(0.42);
        Vec3 round = past.m_82549_(n.m_82490_(-0.62));     // corner of a 1-block post
        if (p.m_9236_().m_45756_(p, box.m_82383_(past)) && p.m_9236_().m_45756_(p, box.m_82383_(round))
                && grip(p, p.m_20182_().m_82549_(round), d)) {
            // Wrap around: move along past the outside corner, then in onto
            // the new wall face.
            climbN = d;
            wrapAlong = d;
            wrapIn = n.m_82490_(-1.0);
            // The six wrap ticks cover the same offsets checked above.
            wrapTicks = 6;
            cornerCooldown = 12;
            spend(p, 2);
            playStep(p, 1.1F);
            return true;
        }
        return false;
    }

    /**
     * Order: exits (sneak or f_92090_, back key on the ground, no stamina), wrap, mantle, grip
     * loss, jumps, then movement.
     */
    private static void tickClimb(Minecraft mc, LocalPlayer p, PlayerMotion m, boolean jumpPressed, int now) {
        climbTicks++;
        Vec3 n = climbN;
        Vec3 into = n.m_82490_(-1.0);
        Vec3 right = MoveWorld.rightFacingWall(n);
        boolean upKey = mc.f_91066_.f_92085_.m_90857_();
        boolean downKey = mc.f_91066_.f_92087_.m_90857_();
        int lat = (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0)
                - (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0); // + = right
        p.f_19789_ = 0.0F;
        // Sneak or the key f_92090_ ends the climb with a 12-tick cooldown.
        if (inSneak || mc.f_91066_.f_92090_.m_90857_()) {
            stopClimb(12);
            return;
        }
        if (downKey && p.m_20096_()) {
            stopClimb(8);
            return;
        }
        if (!p.m_7500_() && MoveServer.stamina() && MoveClient.stamina <= 0.5F) {
            stopClimb(30);
            // The peel pushes 0.08 away from the wall and 0.1 down, and the climb cooldown is 30.
            p.m_20334_(n.f_82479_ * 0.08, -0.1, n.f_82481_ * 0.08); // peel off the wall
            return;
        }
        // This cooldown only counts down while climbing.
        if (cornerCooldown > 0) cornerCooldown--;

        // Wrapping around an outside corner: scripted motion, no input.
        if (wrapTicks > 0) {
            wrapTicks--;
            // Three ticks at 0.14 travel 0.42, matching past. Three ticks at 0.207 travel about
            // 0.62, matching round, plus a 0.03 pull into the new face.
            Vec3 v = wrapTicks >= 3 ? wrapAlong.m_82490_(0.14)
                    : wrapIn.m_82490_(0.207).m_82549_(n.m_82490_(-0.03));
            p.m_20334_(v.f_82479_, 0.0, v.f_82481_);
            if (wrapTicks % 3 == 0) playStep(p, 0.95F + p.m_217043_().m_188501_() * 0.15F);
            return;
        }

        // Climbing up or leaping at a ledge within reach mantles onto it.
        if (upKey || leapTicks > 0) {
            // A climber already at the wall uses a lower window, 0.6 to 2.1, than the airborne
            // grab's 1.75 to 2.35.
            double top = MoveWorld.hangTop(p.m_9236_(), p, 0.6, 2.1, into);
            if (!Double.isNaN(top)) {
                Vec3 target = new Vec3(p.m_20185_() + into.f_82479_ * 0.65,
                        top + 0.02, p.m_20189_() + into.f_82481_ * 0.65);
                if (p.m_9236_().m_45756_(p, p.m_20191_()
                        .m_82383_(target.m_82546_(p.m_20182_())).m_82406_(0.02))) {
                    // The climb-up takes over on the next tick, at a cost of 4 stamina.
                    stopClimb(6);
                    climbTarget = target;
                    climbUpTicks = CLIMB_TICKS;
                    spend(p, 4);
                    p.m_6330_(MovesSounds.P_MANTLE.get(), SoundSource.PLAYERS,
                            0.55F, 1.0F);
                    return;
                }
            }
        }
        // The climb ends only when both the hand probe and wallAt fail.
        if (!grip(p, p.m_20182_(), n) && !MoveWorld.wallAt(p.m_9236_(), p, n)) {
            stopClimb(10);
            return;
        }

        // Jump: with back held kick off the wall; otherwise leap, except in rain.
        if (jumpPressed && leapTicks == 0 && downKey && !p.m_20096_()) {
            // A kick-off needs the back key, the player off the ground and no leap running. It
            // costs 8, pushes 0.42 out and 0.42 up, and blocks grabs for 14 ticks.
            stopClimb(14);
            hangCooldown = 14;
            jumpUsedAt = now;
            spend(p, 8);
            p.m_20334_(n.f_82479_ * 0.42, 0.42, n.f_82481_ * 0.42);
            p.m_6330_(MovesSounds.P_WALL_KICK.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
            return;
        }
        // Rain is tested at the player's block and at the one above it.
        boolean rain = p.m_9236_().m_46758_(p.m_20183_().m_7494_())
                || p.m_9236_().m_46758_(p.m_20183_());
        // A leap costs 10 and lasts 6 ticks. In rain a jump without the back key does nothing.
        if (jumpPressed && leapTicks == 0 && !rain) {
            leapTicks = 6; // jump + A/D leaps sideways, plain jump leaps up
            leapSide = lat;
            jumpUsedAt = now;
            spend(p, 10);
            p.m_6330_(MovesSounds.P_WALL_KICK.get(), SoundSource.PLAYERS, 0.4F,
                    lat != 0 ? 1.05F : 1.2F);
        }

        Vec3 side = Vec3.f_82478_;
        double vy;
        // A slip overrides a leap, and a leap overrides the movement keys.
        if (slipTicks > 0) {
            slipTicks--;
            vy = -0.2;
        } else if (leapTicks > 0) {
            leapTicks--;
            if (leapSide != 0) {
                // An unblocked sideways leap covers 3 × 0.30 + 3 × 0.12 = 1.26 blocks along the
                // wall.
                vy = leapTicks > 2 ? 0.16 : 0.05; // arc up around the side
                Vec3 step = right.m_82490_(leapSide);
                boolean free = p.m_9236_().m_45756_(p, p.m_20191_().m_82406_(0.02)
                        .m_82386_(step.f_82479_ * 0.35, 0.0, step.f_82481_ * 0.35));
                if (free && grip(p, p.m_20182_().m_82549_(step.m_82490_(0.45)), n)) {
                    side = step.m_82490_(leapTicks > 2 ? 0.30 : 0.12);
                } else {
                    leapTicks = 0; // blocked or no wall: stop the leap here
                }
            } else {
                // A straight leap rises 3 × 0.36 + 3 × 0.12 = 1.44 blocks.
                vy = leapTicks > 2 ? 0.36 : 0.12; // leap straight up the wall
            }
        } else {
            vy = upKey ? 0.1 : downKey ? -0.12 : 0.0;
            if (lat != 0) {
                Vec3 step = right.m_82490_(lat);
                boolean free = p.m_9236_().m_45756_(p, p.m_20191_().m_82406_(0.02)
                        .m_82386_(step.f_82479_ * 0.25, 0.0, step.f_82481_ * 0.25));
                // The move must leave the body free 0.25 aside and the hands gripping 0.35 aside.
                // Otherwise corner() decides.
                if (free && grip(p, p.m_20182_().m_82549_(step.m_82490_(0.35)), n)) {
                    side = step.m_82490_(0.095); // flow along the wall; corners go via corner()
                } else if (corner(p, n, step)) {
                    // Re-seated or started a wrap; the wrap ticks drive
                    // the motion from here.
                    if (wrapTicks == 0)
                        p.m_20334_(-climbN.f_82479_ * 0.03, vy, -climbN.f_82481_ * 0.03);
                    // After a re-seat climbN is already the new normal, so the small pull goes
                    // into the new face.
                    return;
                }
            }
            // Diagonal movement is cut on both axes. Example: 0.1 up and 0.095 aside become 0.075
            // and about 0.071.
            if (vy != 0 && side.m_82556_() > 0.0) {
                vy *= 0.75;
                side = side.m_82490_(0.75);
            }
            // Each tick of climbing up or sideways in rain has a 1-in-45 chance of an 8-tick slip,
            // losing 1.6 blocks.
            if (rain && (upKey || lat != 0) && p.m_217043_().m_188503_(45) == 0) {
                slipTicks = 8; // wet walls grip worse
                p.m_6330_(MovesSounds.P_WALL_SLIDE.get(), SoundSource.PLAYERS, 0.4F, 0.8F);
            }
        }

        // Move with a small pull into the wall so the hands stay on it.
        boolean moving = Math.abs(vy) > 0.01 || side.m_82556_() > 0.0;
        // Subtracting 0.03 of the outward normal keeps the hands on the wall.
        p.m_20334_(side.f_82479_ - n.f_82479_ * 0.03, vy, side.f_82481_ - n.f_82481_ * 0.03);

        // Standing still on the ground costs no stamina.
        boolean resting = !moving && p.m_20096_();
        // Moving costs 3.5 every 10 ticks and holding on costs 1.25. Standing still on the ground
        // costs nothing.
        if (climbTicks % 10 == 0 && !resting) spend(p, moving ? 3.5F : 1.25F);
        if (moving && climbTicks % 7 == 0) {
            playStep(p, 0.9F + p.m_217043_().m_188501_() * 0.2F);
        }
    }

    private static void releaseHang(PlayerMotion m, int cooldown) {
        hangY = Double.NaN;
        hangNormal = null;
        hangCooldown = cooldown;
        m.parkourShimmy = 0;
        // No sync here: tick() sends the changed state at its end.
    }

    /**
     * Nothing is charged when p.m_7500_() holds or the server has stamina off.
     */
    private static void spend(LocalPlayer p, float cost) {
        if (p.m_7500_() || !MoveServer.stamina()) return;
        MoveClient.stamina = Math.max(0.0F, MoveClient.stamina - cost);
        MoveClient.staminaVisible = 40;
        if (MovesNetwork.serverHasMod()) {
            // The cost, rounded and held within 0 to 100, travels with the last sent state and
            // shimmy, so the packet does not change the state the server already has.
            MovesNetwork.toServer(new MovePackets.ParkourState(
                    p.m_19879_(), sentState, sentShimmy, (byte) Mth.m_14045_(Math.round(cost), 0, 100)));
        }
    }

    private static void playStep(LocalPlayer p, float pitch) {
        p.m_6330_(MovesSounds.P_WALL_SLIDE.get(), SoundSource.PLAYERS, 0.28F, pitch);
    }

    private static void sync(LocalPlayer p, byte state, byte shimmy) {
        // Send only when the state or shimmy changed.
        if ((state != sentState || shimmy != sentShimmy) && MovesNetwork.serverHasMod()) {
            // Recording before sending means a repeat of the same state sends nothing. The
            // server-mod check means nothing is recorded without the mod.
            sentState = state;
            sentShimmy = shimmy;
            // A state-only packet carries a cost of 0.
            MovesNetwork.toServer(new MovePackets.ParkourState(p.m_19879_(), state, shimmy, (byte) 0));
        }
    }

    /** Applies another player's parkour state for animation. */
    public static void syncRemote(int id, byte state, byte shimmy) {
        // Every packet is counted, including our own and those for players not loaded, before
        // filtering.
        echoes++;
        Minecraft mc = Minecraft.m_91087_();
        // Ignore our own state: the local tick owns it.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || mc.f_91074_.m_19879_() == id) return;
        // Ids that are not loaded client players are ignored.
        if (mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer p) {
            PlayerMotion m = PlayerMotion.of(p);
            m.parkour = state;
            m.parkourShimmy = shimmy;
        }
    }

    /** Facing toward the held ledge; NaN when not holding one. */
    public static float hangYaw() {
        // NaN lets callers tell "no ledge" apart from a real angle.
        if (!holdsLedge() || hangNormal == null) return Float.NaN;
        return (float) (Mth.m_14136_(hangNormal.f_82479_, -hangNormal.f_82481_) * (180.0 / Math.PI));
    }

    /**
     * Clears the active states and saved input, so the next tick starts idle. Zeroing sentState
     * and sentShimmy makes the next non-idle state send again.
     */
    static void reset() {
        DiveClient.reset();
        turnAssist = 0;
        cornerUntil = -1000;
        wallRunTicks = 0;
        wallRunChain = 0;
        lastWallN = null;
        wallN = null;
        runDir = null;
        hangY = Double.NaN;
        hangNormal = null;
        climbUpTicks = 0;
        climbTarget = null;
        climbN = null;
        climbCooldown = 0;
        sentState = 0;
        sentShimmy = 0;
        inFwd = 0F;
        inStrafe = 0F;
        inSneak = false;
    }
}
