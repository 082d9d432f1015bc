/*
 * Runs the death camera once per frame. camera() is called with each camera-angle event and starts
 * the camera on the first call that finds a local corpse with ragdolls enabled. It then eases a
 * stored position towards a target near the ragdoll's centre and turns yaw and pitch to face it.
 * All state is static and shared with hand(), hud() and FADE, which act only while the on flag is
 * set. The camera switches off when the corpse is gone, ragdolls are disabled or placement fails,
 * and the next call starts it afresh.
 */
package net.evviria.recrafted.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

/**
 * Camera used while the local player's ragdoll corpse exists: it leaves the
 * body, keeps a distance band around it and turns to watch it.
 */
final class DeathCam {

    private static boolean on;
    /** True when the camera started out in first person. */
    private static boolean fromFirst;
    /**
     * Current camera position, carried between frames and eased towards the target; it is set from
     * the start point only when the camera starts.
     */
    private static double px, py, pz;
    private static float yaw, pitch;
    /**
     * Negated horizontal parts of the view direction at start, fixed for the life of the camera
     * and used to put the camera behind the body.
     */
    private static double backX, backZ;   // horizontal, opposite the initial view
    /**
     * System.nanoTime of the previous frame, used to get dt.
     */
    private static long last;
    private static float age;             // seconds since this camera started
    /** Where the camera started and where it is now. */
    static Vec3 startPos;
    static Vec3 nowPos;

    private DeathCam() {}

    static boolean active() { return on; }

    /** Takes over the camera while the local player has a ragdoll corpse. */
    static boolean camera(ViewportEvent.ComputeCameraAngles e, Vec3 thirdWas) {
        Minecraft mc = Minecraft.m_91087_();
        Corpses.Corpse c = Corpses.local();
        if (c == null || mc.f_91074_ == null || !PlayerAnimConfig.ragdoll()) {
            on = false;
            return false;
        }
        Camera cam = e.getCamera();
        float pt = (float) e.getPartialTick();
        Ragdoll.Pose p = c.rag.pose(pt, new Ragdoll.Pose());
        Vec3 body = new Vec3(p.cx, p.cy, p.cz);
        long t = System.nanoTime();

        // Start-up runs once per camera life, so the start point and back direction are not
        // recomputed while the camera stays on.
        if (!on) {
            on = true;
            // From first person the camera starts at the eye; from third
            // person it starts where the third-person camera was.
            fromFirst = !cam.m_90594_();
            Vec3 start = fromFirst || thirdWas == null ? cam.m_90583_() : thirdWas;
            px = start.f_82479_; py = start.f_82480_; pz = start.f_82481_;
            yaw = e.getYaw(); pitch = e.getPitch(); last = t; age = 0;
            Vec3 look = Vec3.m_82498_(0, e.getYaw());
            backX = -look.f_82479_; backZ = -look.f_82481_;
            startPos = start;
        }
        // Frame time in seconds, capped at 0.1 so that a 0.5 s stall moves the camera only as far
        // as a 0.1 s frame would.
        float dt = Math.min(0.1f, (t - last) / 1e9f);
        last = t;
        age += dt;

        Vec3 at = new Vec3(px, py, pz);
        Vec3 want = at;
        if (fromFirst) {
            // Behind the body (against the initial view) and above it.
            want = body.m_82520_(backX * 2.6, 1.5, backZ * 2.6);
        }
        // Keep the camera between 2.3 and 9 blocks from the body.
        Vec3 d = want.m_82546_(body);
        double dl = d.m_82553_();
        // For example, dl 1.5 scales d by 2.3/1.5 so the target sits 2.3 away in the same
        // direction, and dl 12 scales d by 0.75 so it sits 9 away.
        if (dl < 2.3) {
            // No usable direction: fall back to behind the body, slightly raised.
            want = body.m_82549_(dl < 1e-3
                ? new Vec3(backX, 0.6, backZ).m_82541_().m_82490_(2.3)
                : d.m_82490_(2.3 / dl));
        } else if (dl > 9.0) {
            want = body.m_82549_(d.m_82490_(9.0 / dl));
        }
        // Rise slowly during the first three seconds.
        want = want.m_82520_(0, Math.min(age, 3.0f) * 0.12, 0);
        // Trace from just above the body so the camera stays out of blocks.
        Vec3 eye = body.m_82520_(0, 0.3, 0);
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, want,
            ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        // On a hit, the target is pulled back 0.25 blocks from the hit point towards the trace
        // start.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            Vec3 dir = want.m_82546_(eye).m_82541_();
            want = hit.m_82450_().m_82546_(dir.m_82490_(0.25));
        }

        // Ease towards the target, slower when starting from first person.
        float k = 1 - (float) Math.exp(-(fromFirst ? 2.6f : 4.0f) * dt);
        // At dt 0.05, k is about 0.18, or 0.12 from first person. The guard keeps k from going
        // negative if dt is not positive.
        if (dt <= 0) k = 0;
        px += (want.f_82479_ - px) * k;
        py += (want.f_82480_ - py) * k;
        pz += (want.f_82481_ - pz) * k;

        // Aims at a point 0.1 above the body centre. At dt 0.05, kl is about 0.26 per frame, and
        // the pitch target is held within -80..80.
        float[] a = ThirdCam.angles(p.cx - px, p.cy + 0.1 - py, p.cz - pz);
        float kl = 1 - (float) Math.exp(-6.0f * dt);
        yaw += Mth.m_14177_(a[0] - yaw) * kl;
        pitch += (Mth.m_14036_(a[1], -80, 80) - pitch) * kl;

        // Reached only after the position was updated, so a failed placement leaves px/py/pz moved
        // but not applied.
        if (!ThirdPersonCamera.place(cam, px, py, pz)) {
            // The camera can't be placed; give up.
            on = false;
            return false;
        }
        e.setYaw(yaw);
        e.setPitch(pitch);
        // Tilt the view while dying, easing in over the first 20 ticks.
        float f = Math.min(mc.f_91074_.f_20919_ + pt, 20.0f);
        // Roll starts at 0 when f is 0 and reaches about -3.6 degrees when f is 20, since 40 -
        // 8000/220 ≈ 3.64. Otherwise the roll is 0.
        e.setRoll(mc.f_91074_.m_21224_() ? -(40.0f - 8000.0f / (f + 200.0f)) : 0);
        // Updated only on frames the camera actually places.
        nowPos = new Vec3(px, py, pz);
        return true;
    }

    static void hand(RenderHandEvent e) {
        // Cancels hand rendering for every frame the camera is on.
        if (on) e.setCanceled(true);
    }

    // Hide the crosshair while the death camera is on.
    static void hud(RenderGuiOverlayEvent.Pre e) {
        if (on && e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            e.setCanceled(true);
        }
    }

    /** Dark red vignette that fades in as the corpse ages. */
    static final IGuiOverlay FADE = (gui, g, pt, w, h) -> {
        Corpses.Corpse c = Corpses.local();
        if (!on || c == null) return;
        // Starts fading in at age 6 and is full at age 52. At f 0.5 the edge alpha is 85 and the
        // middle alpha is 20; alpha sits in the top byte over a fixed dark red.
        float f = Mth.m_14036_((c.age + pt - 6.0f) / 46.0f, 0, 1);
        int edge = ((int) (f * 170) << 24) | 0x12_0000;
        int mid = ((int) (f * 40) << 24) | 0x12_0000;
        // Top and bottom thirds shade from edge to middle opacity, and the central third is filled
        // flat at middle opacity.
        int band = h / 3;
        g.m_280024_(0, 0, w, band, edge, mid);
        g.m_280024_(0, h - band, w, h, mid, edge);
        g.m_280509_(0, band, w, h - band, mid);
    };
}
