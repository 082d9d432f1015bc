package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;

import net.evviria.recrafted.RecraftedMoves;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Over-the-shoulder camera: an eased arm off the player, raycast-collided, with
 * a swap-shoulder key and a crosshair projected onto whatever the player is aiming at.
 */
public final class ThirdPersonCamera {
    private ThirdPersonCamera() {}

    /** Swaps the camera to the other shoulder; defaults to O. */
    public static final KeyMapping SWAP = new KeyMapping("key.recrafted_moves.swap_shoulder",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM.m_84895_(79), "key.categories.recrafted_moves");

    private static final ThirdCam.In IN = new ThirdCam.In();
    private static float side = ThirdCam.SIDE;
    private static float up = ThirdCam.UP;
    private static float dist = ThirdCam.DIST;
    private static float free = ThirdCam.DIST;
    private static float shoulderTgt = 1f;
    private static final double[] PIV = { Double.NaN, 0, 0 };
    private static long last;
    private static boolean was;
    /** Active camera pose for the crosshair overlay. */
    private static final double[] CAM = new double[3];
    private static float camYaw, camPitch;
    /** Vertical FOV last rendered, degrees. */
    private static float lastFov = 70f;
    /** Whether the third-person redirect is running this frame. */
    private static boolean active;
    private static Vec3 aimPoint;
    private static Method setPos;
    private static boolean failed;

    public static boolean enabled() {
        return PlayerAnimConfig.thirdCam() && !failed;
    }

    /** True while the third-person redirect is running. */
    public static boolean active() {
        return active;
    }

    /** True while the camera looks apart from the player's view; this camera always follows it. */
    public static boolean freeLook() {
        return false;
    }

    /** Pitch of the camera pose last placed, degrees. */
    public static float camPitch() {
        return camPitch;
    }

    /** Yaw of the camera pose last placed, degrees. */
    public static float camYaw() {
        return camYaw;
    }

    /** Vertical FOV last rendered, degrees. */
    public static float fovNow() {
        return lastFov;
    }

    /** Point the crosshair last aimed at (game hit, else the 48-block look ray); null before any. */
    public static Vec3 aimPoint() {
        return aimPoint;
    }

    /** Records the vertical FOV for the crosshair projection. */
    static void fov(final float f) {
        lastFov = f;
    }

    static void tick(final Minecraft mc) {
        // Drains every queued press; each press flips the target, so two presses in one tick
        // cancel out.
        while (SWAP.m_90859_()) {
            if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) shoulderTgt = -shoulderTgt;
        }
    }

    // ── camera arm ──────────────────────────────────────────────────

    static void camera(final ViewportEvent.ComputeCameraAngles e) {
        final Minecraft mc = Minecraft.m_91087_();
        final Camera cam = e.getCamera();
        // Cleared first so the crosshair overlay stops drawing on any early return.
        active = false;
        if (!enabled() || mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK || !cam.m_90594_()
                || cam.m_90592_() != mc.f_91074_) {
            // Clearing this forces a snap and dt of 0 on the next entry.
            was = false;
            return;
        }

        final LocalPlayer p = mc.f_91074_;
        final float pt = (float) e.getPartialTick();
        final long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall does not jump the easing; on entry it is zero.
        final float dt = was ? Math.min(0.1f, (now - last) / 1e9f) : 0f;
        last = now;

        final Vec3 eye = p.m_20299_(pt);

        // Snap on a fresh entry (pivot to the player, offsets to their defaults)
        if (!was) { PIV[0] = Double.NaN; IN.shoulder = shoulderTgt; side = ThirdCam.SIDE * shoulderTgt; up = ThirdCam.UP; dist = free = ThirdCam.DIST; }
        was = true;

        final UseAnim ua = p.m_6117_() ? p.m_21211_().m_41780_() : UseAnim.NONE;
        final boolean aiming = ua == UseAnim.BOW || ua == UseAnim.CROSSBOW || ua == UseAnim.SPEAR
                || PlayerMotion.of(p).xbAim > 0.5f;
        IN.aim = ThirdCam.ease(IN.aim, aiming ? 1f : 0f, aiming ? 7f : 4f, dt);
        IN.sprint = ThirdCam.ease(IN.sprint, p.m_20142_() ? 1f : 0f, 3f, dt);
        IN.glide = ThirdCam.ease(IN.glide, p.m_21255_() ? 1f : 0f, 3f, dt);
        IN.swim = ThirdCam.ease(IN.swim, p.m_6067_() ? 1f : 0f, 3f, dt);
        IN.ride = ThirdCam.ease(IN.ride, p.m_20159_() ? 1f : 0f, 3f, dt);
        IN.sneak = ThirdCam.ease(IN.sneak, p.m_6047_() ? 1f : 0f, 8f, dt);
        IN.shoulder = ThirdCam.ease(IN.shoulder, shoulderTgt, 6f, dt);
        // Pitch 15° maps to 0 and 60° to 1, clamped.
        IN.lookDown = Math.max(0, Math.min(1, (e.getPitch() - 15f) / 45f));

        final float[] t = ThirdCam.target(IN);
        side = ThirdCam.ease(side, t[0], 9f, dt);
        up   = ThirdCam.ease(up, t[1], 9f, dt);
        dist = ThirdCam.ease(dist, t[2], 6f, dt);

        // Smoothed pivot that trails the eye position.
        ThirdCam.follow(PIV, eye.f_82479_, eye.f_82480_, eye.f_82481_, dt);

        final float yaw = e.getYaw(), pitch = e.getPitch();
        final float[][] b = ThirdCam.basis(yaw, pitch);
        final Vec3 piv = new Vec3(PIV[0], PIV[1], PIV[2]);
        // Both the shoulder offset and the back arm are collision-checked with corner rays.
        final Vec3 off  = new Vec3(b[1][0] * side + b[2][0] * up, b[1][1] * side + b[2][1] * up, b[1][2] * side + b[2][2] * up);
        final double ol = off.m_82553_();
        // The shoulder offset is shortened to the reachable length first, so the back arm is cast
        // from a point that is already clear.
        final Vec3 sh   = ol < 1e-4 ? piv : piv.m_82549_(off.m_82490_(reach(mc, p, piv, piv.m_82549_(off), ol) / ol));
        final Vec3 back = new Vec3(-b[0][0], -b[0][1], -b[0][2]);
        // Free distance jumps in when blocked but eases back out through clip.
        free = ThirdCam.clip(free, (float) reach(mc, p, sh, sh.m_82549_(back.m_82490_(dist)), dist), dt);
        // Never farther than the eased target distance, even when free exceeds it.
        final Vec3 pos  = sh.m_82549_(back.m_82490_(Math.min(free, dist)));

        if (!place(cam, pos.f_82479_, pos.f_82480_, pos.f_82481_)) return;
        // Stored so the overlay projects with exactly the pose used this frame.
        CAM[0] = pos.f_82479_; CAM[1] = pos.f_82480_; CAM[2] = pos.f_82481_;
        camYaw = yaw; camPitch = pitch;
        active = true;
    }

    /** Moves the camera to a point through its protected setter; false once that has failed. */
    public static boolean place(final Camera cam, final double x, final double y, final double z) {
        try {
            // The setter is looked up once and cached; any failure latches failed, which turns
            // enabled() false for the rest of the session.
            if (setPos == null) setPos = ObfuscationReflectionHelper.findMethod(Camera.class, "m_90584_",
                    double.class, double.class, double.class);
            setPos.invoke(cam, x, y, z);
            return true;
        } catch (final Throwable ex) {
            failed = true;
            RecraftedMoves.LOGGER.warn("Recrafted third-person camera disabled: {}", ex.toString());
            return false;
        }
    }

    /** Hands the view back to the player's own look: the arm snaps to the player on the next frame. */
    public static void lookWithBody(final LocalPlayer p) {
        was = false;
        camYaw = p.m_146908_();
        camPitch = p.m_146909_();
    }

    /** Shortest unobstructed distance along eight offset corner rays, less a small margin. */
    private static double reach(final Minecraft mc, final Entity p, final Vec3 a, final Vec3 b, final double max) {
        double best = max;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick ±0.1 on x, y and z, covering all eight corners of a 0.2
            // cube.
            final double ox = ((i & 1) * 2 - 1) * 0.1, oy = (((i >> 1) & 1) * 2 - 1) * 0.1, oz = (((i >> 2) & 1) * 2 - 1) * 0.1;
            final Vec3 s = a.m_82520_(ox, oy, oz), f = b.m_82520_(ox, oy, oz);
            final BlockHitResult r = mc.f_91073_.m_45547_(
                    new ClipContext(s, f, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
            // Keeps 0.12 clear of the hit; the result is clamped at zero below.
            if (r.m_6662_() != HitResult.Type.MISS) best = Math.min(best, r.m_82450_().m_82554_(s) - 0.12);
        }
        return Math.max(0, best);
    }

    // ── crosshair

    /** Vanilla crosshair sprite, drawn with an inverting blend so it stays legible on any background. */
    private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");

    public static final IGuiOverlay CROSSHAIR = (gui, g, pt, w, h) -> {
        final Minecraft mc = Minecraft.m_91087_();
        if (!active || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
                || mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK || mc.f_91080_ != null) return;

        final LocalPlayer p = mc.f_91074_;
        final Vec3 eye  = p.m_20299_(pt);
        final Vec3 look = p.m_20252_(pt);
        final HitResult hr = mc.f_91077_;
        final Vec3 aim;
        // Uses the game's own hit first; otherwise a 48-block ray along the look direction, or its
        // end point when nothing is hit.
        if (hr != null && hr.m_6662_() != HitResult.Type.MISS) {
            aim = hr.m_82450_();
        } else {
            final BlockHitResult far = mc.f_91073_.m_45547_(
                    new ClipContext(eye, eye.m_82549_(look.m_82490_(48)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
            aim = far.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(48)) : far.m_82450_();
        }
        aimPoint = aim;

        final float[] s = ThirdCam.project(CAM, ThirdCam.basis(camYaw, camPitch), aim.f_82479_, aim.f_82480_, aim.f_82481_, lastFov, w, h);
        if (s == null) return;

        // 7.5 centres the 15 × 15 sprite on the projected point.
        final int x = Math.round(s[0] - 7.5f), y = Math.round(s[1] - 7.5f);
        RenderSystem.enableBlend();
        // Inverting colour blend; it is restored to the default right after drawing so later GUI
        // draws are unaffected.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        g.m_280218_(ICONS, x, y, 0, 0, 15, 15);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    };

}
