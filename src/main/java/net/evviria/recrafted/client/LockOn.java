/*
 * Keeps one lock-on target for the local player in static fields shared by the tick, render-frame
 * and overlay paths. tick drains key presses, locks or releases, drops the target when its checks
 * fail, and eases a 0..1 blend toward the locked state. frame turns the player toward the target
 * every render frame and hands any extra turning it sees to mouse, which can switch targets with a
 * quick flick. find picks a first target or the next one to the side. OVERLAY and screen draw a
 * marker above the target.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;

/**
 * <b>Z</b> — lock onto the best target in front; press again to let go. While locked,
 * flick the mouse to jump to the next target left/right.
 * <ul>
 *   <li>the player's yaw <i>and</i> pitch are eased toward the target each frame,
 *       blended in and out;</li>
 *   <li>a little marker sits over the target;</li>
 *   <li>the lock lets go if the target runs off or stays out of sight, or if you die;
 *       if the target dies, it moves on to a nearby enemy when there is one.</li>
 * </ul>
 */
public final class LockOn {
    /** Lock-on key, Z by default. */
    public static final KeyMapping KEY = new KeyMapping("key.recrafted_moves.lock_on",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM.m_84895_(90), "key.categories.recrafted_moves");

    /**
     * Search radius in blocks; find checks a box of this size and then squared distance, so a
     * candidate must be within 20 blocks (400 squared).
     */
    static final double RANGE = 20.0;
    /**
     * The lock holds to 26 blocks, 6 more than the search radius, so a target near the edge of
     * RANGE is not dropped as soon as it is locked.
     */
    private static final double KEEP = RANGE + 6.0;
    /**
     * Cone angle handed to ThirdCam.lockScore when choosing a first target.
     */
    private static final float CONE = 65.0F;
    /**
     * Degrees of summed mouse yaw needed within one flick window to switch targets.
     */
    private static final float FLICK = 10.0F;
    /**
     * A pause longer than this between mouse movements starts a new flick from zero.
     */
    private static final long FLICK_MS = 250L;

    /**
     * The single current target; null means unlocked, and only lock, release, reset and the
     * null-player path in tick change it.
     */
    private static LivingEntity target;
    /**
     * Ticks in a row that the target failed the sight check; above 40 the lock lets go.
     */
    private static int unseen;
    /**
     * Tick of the last lock, used by the marker's pop-in animation; -1000 makes it fully grown
     * before any lock.
     */
    private static int lockedAt = -1000;
    /**
     * Running sum of mouse yaw for the current flick.
     */
    private static float flick;
    /**
     * Wall-clock milliseconds of the last mouse input, used for the 250 ms flick window.
     */
    private static long flickAt;
    /**
     * Wall-clock milliseconds of the last switch attempt, used for the 300 ms gap between
     * switches.
     */
    private static long switchedAt;
    /** 0..1 — how strongly the lock is blended in. */
    private static float blend;
    /**
     * The blend value of the previous tick, so weight can interpolate within a tick.
     */
    private static float blendPrev;
    /**
     * Nanosecond time of the previous render frame, 0 before the first one.
     */
    private static long frameAt;
    /** Yaw we last wrote into the player, to tell our own turning from the mouse's. */
    private static float setYaw = Float.NaN;

    private LockOn() {}

    public static LivingEntity target() { return target; }
    public static boolean locked() { return target != null; }

    /** True while the lock should turn the player: locked, and not gliding, riding, sleeping or swimming. */
    static boolean steering(LocalPlayer p) {
        // Even while locked, these four player states keep frame from turning the player.
        return target != null && !p.m_21255_() && !p.m_20159_() && !p.m_5803_() && !p.m_6069_();
    }

    /** How strongly the lock is steering right now, 0..1 (smoothed across frames). */
    static float weight(float pt) {
        // Interpolates from the previous tick's blend to the current one by the partial tick, so a
        // renderer sees a smooth ramp between 20 Hz updates.
        return Mth.m_14179_(pt, blendPrev, blend);
    }

    /**
     * Runs once per client tick: it handles the key first, then checks whether the target is still
     * valid, then moves the blend.
     */
    static void tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        // The loop drains every queued press; when there is no player or the feature is off,
        // presses are still consumed and thrown away. Two presses in one tick lock and then
        // release.
        while (KEY.m_90859_()) {
            if (p == null || !PlayerAnimConfig.enabled()) {
                continue;
            }
            if (target != null) {
                release(p, true);
            } else {
                LivingEntity t = find(mc, p, null, 0);
                if (t != null) {
                    lock(p, t);
                } else {
                    p.m_5661_(Component.m_237115_("message.recrafted_moves.lock.none"), true);
                }
            }
        }

        // Saved before the target can change, so weight interpolates from what the last tick
        // showed.
        blendPrev = blend;
        if (p == null) { target = null; }
        else if (target != null) {
            // Conditions on the player's side, or the two entities returning different values from
            // m_9236_, release at once without a sound.
            if (!p.m_6084_() || p.m_5833_() || target.m_9236_() != p.m_9236_()) {
                release(p, false);
            } else if (!target.m_6084_() || target.m_213877_()) {
                // When the target fails its own checks, a new first-target search runs; only an
                // Enemy that scores under 10 on m_20270_ against the player takes over, and
                // anything else ends the lock.
                LivingEntity next = find(mc, p, null, 0);
                if (next != null && next instanceof Enemy && next.m_20270_(p) < 10) lock(p, next); else release(p, false);
            } else if (target.m_20280_(p) > KEEP * KEEP) {
                release(p, false);
            } else {
                // The counter resets on any tick the target passes the sight check, so it must
                // fail more than 40 ticks in a row (over 2 seconds at 20 ticks per second) to
                // release.
                unseen = p.m_142582_(target) ? 0 : unseen + 1;
                if (unseen > 40) release(p, false);
            }
        }
        // Moves 30% of the remaining way each tick. Locking from 0 gives 0.3, 0.51, 0.657 and so
        // on; releasing from 1 gives 0.7, 0.49 and so on.
        blend += ((target != null ? 1f : 0f) - blend) * 0.3f;
        // Snaps the tail to exactly 0 so the decay doesn't run forever.
        if (blend < 0.001f) blend = 0f;
    }

    private static void lock(LocalPlayer p, LivingEntity t) {
        // Tells a fresh lock from a switch, which plays a quieter, higher sound.
        boolean first = target == null;
        target = t;
        unseen = 0;
        lockedAt = PlayerClient.ticks();
        // Clears the flick sum so turning toward the new target isn't counted as another flick.
        flick = 0;
        p.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, first ? 0.55f : 0.4f, first ? 1.45f : 1.7f);
    }

    static void release(LocalPlayer p, boolean byKey) {
        // Does nothing when unlocked, so repeat calls play no sound.
        if (target == null) return;
        target = null;
        // Clearing this keeps the next frame from counting the turn since the last written yaw as
        // a flick.
        setYaw = Float.NaN;
        if (byKey && p != null) p.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.3f, 0.85f);
    }

    // --------------------------------------------------------------- targeting

    /** {yaw, pitch} — the camera's while free look is active, the body's otherwise. */
    private static float[] viewAngles(LocalPlayer p) {
        // With free look on and the third-person camera active, the camera's angles define "in
        // front" rather than the body's.
        if (ThirdPersonCamera.freeLook() && ThirdPersonCamera.active()) {
            return new float[] { ThirdPersonCamera.camYaw(), ThirdPersonCamera.camPitch() };
        }
        return new float[] { p.m_146908_(), p.m_146909_() };
    }

    static Vec3 aimAt(LivingEntity t, float pt) {
        // Works from the interpolated position at partial tick pt, and the point is raised by 0.62
        // times the value of m_20206_.
        Vec3 p = t.m_20318_(pt);
        /* Aim a little above the middle of the body. */
        return p.m_82520_(0, t.m_20206_() * 0.62, 0);
    }

    /** The best target in view, or in cycling mode the nearest in the chosen direction. */
    static LivingEntity find(Minecraft mc, LocalPlayer p, LivingEntity from, int side) {
        // No level means nothing to search.
        if (mc.f_91073_ == null) return null;
        Vec3 eye = p.m_146892_();
        float[] v = viewAngles(p);
        float viewYaw = v[0];

        // In cycling mode, directions are measured from the direction to the current target, not
        // from where the player faces.
        if (from != null) {
            Vec3 d = aimAt(from, 1f).m_82546_(eye);
            viewYaw = ThirdCam.angles(d.f_82479_, d.f_82480_, d.f_82481_)[0];
        }

        LivingEntity best = null;
        float bestScore = Float.MAX_VALUE;
        // A box query grows the player's box by RANGE and applies candidate; the steps below then
        // add a true sphere, a self/current-target skip and a sight check.
        for (LivingEntity le : mc.f_91073_.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(RANGE),
                LockOn::candidate)) {
            if (le == p || le == from) continue;
            if (le.m_20280_(p) > RANGE * RANGE) continue;
            if (!p.m_142582_(le)) continue;
            Vec3 d = aimAt(le, 1f).m_82546_(eye);
            float[] a = ThirdCam.angles(d.f_82479_, d.f_82480_, d.f_82481_);
            float dist = (float) d.m_82553_();

            // First-target mode: ThirdCam.lockScore weighs how far off-centre a candidate is
            // against its distance, and a NaN score rules it out.
            if (from == null) {
                /* Pitch is weighted less than yaw when judging how far off-centre a target is. */
                float off = (float) Math.hypot(ThirdCam.wrap(a[0] - v[0]), (a[1] - v[1]) * 0.6f);
                float score = ThirdCam.lockScore(off, dist, le instanceof Enemy, CONE);
                if (!Float.isNaN(score) && score < bestScore) { bestScore = score; best = le; }
            } else {
                // Cycling mode: a candidate must sit more than 2 degrees toward the chosen side
                // and less than 150 degrees away either way.
                float dy = ThirdCam.wrap(a[0] - viewYaw);
                if (dy * side <= 2f || Math.abs(dy) >= 150f) continue;
                // Lower wins: 30 degrees away at 10 blocks scores 38, so a target 15 degrees away
                // at 25 blocks (35) is chosen instead.
                float score = Math.abs(dy) + dist * 0.8f;
                if (score < bestScore) { bestScore = score; best = le; }
            }
        }
        return best;
    }

    private static boolean candidate(LivingEntity le) {
        return le.m_6084_() && !le.m_5833_() && !le.m_20145_() && le.m_6087_()
                && !(le instanceof ArmorStand) && le.m_20206_() > 0.2f;
    }

    // ----------------------------------------------------------------- cycling

    /**
     * Adds up quick horizontal mouse movement; a fast enough flick jumps to the next
     * target on that side.
     */
    static void mouse(LocalPlayer p, float dYaw) {
        long now = System.currentTimeMillis();
        // A gap of over 250 ms starts a new flick; three frames of 4 degrees each within the
        // window sum to 12, which passes the threshold of 10.
        if (now - flickAt > FLICK_MS) flick = 0;
        flickAt = now;
        flick += dYaw;

        // At least 300 ms must pass between switches, which stops one long swipe from skipping
        // several targets.
        if (Math.abs(flick) > FLICK && now - switchedAt > 300 && target != null) {
            int side = flick > 0 ? 1 : -1;
            Minecraft mc = Minecraft.m_91087_();
            LivingEntity next = find(mc, p, target, side);
            if (next != null) lock(p, next);
            // Set even when find returns nothing, so a flick toward an empty side still waits 300
            // ms before another try.
            switchedAt = now;
            flick = 0;
        }
    }

    // --------------------------------------------------------------- the blend

    /** The angles the camera should hold on the target from eye position {@code eye}. */
    static float[] viewTo(Vec3 eye, float pt) {
        // Needs a non-null target, like bodyTo, since aimAt reads it directly.
        Vec3 t = aimAt(target, pt);
        Vec3 d = t.m_82546_(eye);
        float[] a = ThirdCam.angles(d.f_82479_, d.f_82480_, d.f_82481_);
        /* Adjust the pitch for the distance to the target. */
        a[1] = ThirdCam.lockPitch(a[1], (float) d.m_82553_());
        // Pitch from ThirdCam.lockPitch, given the raw angle and the distance to the target.
        return a;
    }

    /** The body yaw/pitch that faces the target, pitch clamped to ±90. */
    static float[] bodyTo(LocalPlayer p) {
        Vec3 eye = p.m_146892_();
        Vec3 d = aimAt(target, 1f).m_82546_(eye);
        float[] a = ThirdCam.angles(d.f_82479_, d.f_82480_, d.f_82481_);
        // Expressed as the current yaw plus a wrapped difference rather than the raw angle, so the
        // result stays next to the player's running yaw value.
        a[0] = p.m_146908_() + ThirdCam.wrap(a[0] - p.m_146908_());
        a[1] = Mth.m_14036_(a[1], -90f, 90f);
        return a;
    }

    /** Turns the player toward the target each render frame (smooth, even at 20 Hz ticks). */
    static void frame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        long now = System.nanoTime();
        // The frame time is capped at 0.1 s so a stall doesn't snap the view; the first frame gets
        // 0 and doesn't turn.
        float dt = frameAt == 0 ? 0f : Math.min(0.1f, (now - frameAt) / 1e9f);
        frameAt = now;

        // Any case where frame doesn't steer also clears setYaw, so mouse turning in that frame
        // isn't read as a flick later.
        if (p == null || target == null || mc.m_91104_()
                || ThirdPersonCamera.freeLook() && ThirdPersonCamera.active() || !steering(p)) {
            setYaw = Float.NaN;
            return;
        }

        /* Mouse turning since the last frame counts towards a flick to switch targets. */
        if (!Float.isNaN(setYaw)) {
            // Any gap between the current yaw and the yaw last written must come from input since
            // then.
            float mYaw = ThirdCam.wrap(p.m_146908_() - setYaw);
            if (Math.abs(mYaw) > 0.01f) mouse(p, mYaw);
        }

        Vec3 d = aimAt(target, e.renderTickTime).m_82546_(p.m_20299_(e.renderTickTime));
        float[] a = ThirdCam.angles(d.f_82479_, d.f_82480_, d.f_82481_);
        // Exponential easing that doesn't depend on frame rate: at 60 fps (dt about 0.0167) k is
        // about 0.21 per frame, and at the 0.1 s cap it is about 0.75.
        float k = 1f - (float) Math.exp(-14f * dt); // ~snappy but eased
        float ny = p.m_146908_() + ThirdCam.wrap(a[0] - p.m_146908_()) * k;
        // Pitch is held within ±80 here, tighter than the ±90 in bodyTo.
        float np = p.m_146909_() + (Mth.m_14036_(a[1], -80f, 80f) - p.m_146909_()) * k;
        p.m_146922_(ny);
        p.f_19859_ = ny;
        p.m_146926_(np);
        p.f_19860_ = np;
        // Remembered so the next frame can tell mouse turning from this frame's turn.
        setYaw = ny;
    }

    // ----------------------------------------------------------------- overlay

    /** A downward-pointing marker above the locked target, shrinking in on lock and bobbing gently. */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        // No marker without a target or player, when the field f_92062_ is true, or while f_91080_
        // is set.
        if (target == null || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        float[] s = screen(target, pt, width, height);
        if (s == null) return;

        // Rises from 0 to 1 over 5 ticks after a lock.
        float pop = Mth.m_14036_((PlayerClient.ticks() + pt - lockedAt) / 5f, 0f, 1f);
        // The marker's half-width goes from 9 toward 5 as pop goes from 0 to 1, shaped by
        // ThirdCam.ss.
        int size = Math.round(Mth.m_14179_(ThirdCam.ss(pop), 9f, 5f));
        // Bobs by ±1.5 pixels, one cycle about every 25 ticks (2π / 0.25).
        float bob = (float) Math.sin((PlayerClient.ticks() + pt) * 0.25f) * 1.5f;
        int x = Math.round(s[0]);
        int y = Math.round(s[1] - 4f - size + bob);
        int fill = target instanceof Enemy ? 0xFFFF6A3D : 0xFFFFC84A;
        int ring = 0xC0201008;

        // The dark outline is drawn first, one pixel wider on each side and one row taller than
        // the fill, so it shows as a rim.
        for (int i = 0; i <= size; i++) {
            int w = size - i;
            g.m_280509_(x - w - 1, y + i - 1, x + w + 2, y + i + 1, ring);
        }
        // Each row shrinks by one pixel per side, so row 0 is 2*size - 1 wide and the last row is
        // 1 pixel: a triangle pointing down.
        for (int i = 0; i < size; i++) {
            int w = size - i - 1;
            g.m_280509_(x - w, y + i, x + w + 1, y + i + 1, fill);
        }
    };

    static float[] screen(LivingEntity t, float pt, int w, int h) {
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 c = cam.m_90583_();
        // Projects a point 0.35 above the target's m_20206_ height from the current camera; a null
        // result means the overlay draws nothing.
        Vec3 head = t.m_20318_(pt).m_82520_(0, t.m_20206_() + 0.35, 0);
        return ThirdCam.project(new double[] { c.f_82479_, c.f_82480_, c.f_82481_ },
                ThirdCam.basis(cam.m_90590_(), cam.m_90589_()), head.f_82479_, head.f_82480_, head.f_82481_,
                ThirdPersonCamera.fovNow(), w, h);
    }

    /**
     * Clears the target and blend without a sound; the flick, unseen and lockedAt fields are left
     * as they are.
     */
    static void reset() {
        target = null;
        blend = 0;
        blendPrev = 0;
        setYaw = Float.NaN;
    }

}
