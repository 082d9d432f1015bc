/*
 * Draws animated first-person fists for the rummage action and steers the first-person camera
 * toward them. worldHand runs on each hand pass and draws both fists on the main-hand pass until
 * the box GUI is visible; after that, gui draws them over the screen background with its own
 * projection. drawHand projects each arm's body-local target into camera space and blends it with
 * a fixed per-arm rest pose by the arrive weight. It then passes fist and shoulder points to the
 * arm rig and draws the shown item or station tool. guiOut keeps static blend state that drawHand
 * and camera both advance, and the static scratch arrays are reused on every call, so calls must
 * not overlap.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;

/** First-person rummage: animated fists drawn in the world hand pass and once over the open box GUI,
 *  with the hand targets projected into camera space. Also eases the first-person camera toward the
 *  hands while rummaging. */
final class RummageFp {
    private RummageFp() {}

    private static final float DEG = 0.017453292F;
    static int guiDrawn; // GUI-layer hand draws (verification)

    private static final float[] B = new float[3];  // per-arm scratch (world eye-relative)
    private static final float[] T = new float[3];
    private static final float[] F = new float[3];
    /**
     * Camera basis vectors, copied fresh in each drawHand call; camera() reuses B and T to hold
     * the two hand targets.
     */
    private static final float[] LOOK = new float[3], UP = new float[3], LEFT = new float[3];

    /**
     * guiK is the linear GUI blend progress in 0..1 and guiNanos the time of the last guiOut call;
     * every caller shares both.
     */
    private static float guiK;
    private static long guiNanos;
    /**
     * Because dt is measured between successive guiOut calls, the ramp takes 0.30 s of real time
     * however many times per frame guiOut runs.
     */
    static final float GUI_SETTLE = 0.30f;

    /** Blend-out factor for the world hand once the box GUI is open (0 = full world hand). Real time
     *  so it settles outside game ticks. */
    static float guiOut(Minecraft mc, PlayerAnim.In in) {
        long t = System.nanoTime();
        // dt is clamped to 0.1 s, so a long stall advances guiK by at most a third of the ramp;
        // the very first call uses 0.
        float dt = guiNanos == 0 ? 0 : Mth.m_14036_((t - guiNanos) / 1e9f, 0, 0.1f);
        guiNanos = t;
        // Leaving rummage or entering the pre-GUI lead-in drops the blend to 0 at once; if neither
        // applies and the GUI is not yet visible, guiK keeps its current value.
        if (!on(in) || RummageClient.isPreGuiLeadIn(mc)) guiK = 0;
        else if (RummageClient.isBoxGuiVisible(mc)) guiK = Math.min(1, guiK + dt / GUI_SETTLE);
        return PlayerAnim.smooth(guiK);
    }

    static boolean on(PlayerAnim.In in) {
        // Active only above a small rummage weight, with both first-person flags set and the
        // camera type reporting first person.
        return in.rummage > 0.01f && in.rumFp && PlayerAnimConfig.rummageFirstPerson()
                && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
    }

    private static boolean empty(LocalPlayer p, boolean left) {
        boolean mainLeft = p.m_5737_() == HumanoidArm.LEFT;
        return p.m_21120_(left == mainLeft ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).m_41619_();
    }

    /** One fist: resting in the guard, reaching while a grab is in flight for THIS arm, eased back to
     *  the guard on retreat, projected from the current camera. */
    static void drawHand(LocalPlayer p, PlayerAnim.In in, boolean left, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        float w = PlayerAnim.smooth(Mth.m_14036_(in.rummage, 0, 1)); // overall arrive weight
        float side = left ? -1f : 1f;

        // This arm's grab weight (plus the hold override) and the GUI blend-out.
        float act0 = Mth.m_14036_(RummageAnim.grabWeight(in, left) + (in.holdLeft == left ? in.holdW : 0), 0, 1);
        // act0 adds the hold weight only when the held arm is this side, then clamps to 0..1. With
        // the GUI fully open (out = 1), an idle arm ends at w = 0 and returns early, while a
        // reaching arm keeps smooth(act0) of its weight.
        float out = guiOut(mc, in); // 0 world-hand → 1 gui-hand (recedes once the box opens)
        w *= Math.max(1f - out, PlayerAnim.smooth(act0)); // never fade below the actively-reaching arm
        if (w <= 0.001f) return;

        RummageAnim.fpHandTarget(in, left, B); // where this arm performs its action (body-local)
        Vec3 c = cam.m_90583_();

        // Project the body-local target into camera-relative space.
        LOOK[0] = cam.m_253058_().x();   LOOK[1] = cam.m_253058_().y();   LOOK[2] = cam.m_253058_().z();
        UP[0]   = cam.m_253028_().x();   UP[1]   = cam.m_253028_().y();   UP[2]   = cam.m_253028_().z();
        LEFT[0] = cam.m_252775_().x();   LEFT[1] = cam.m_252775_().y();   LEFT[2] = cam.m_252775_().z();
        // Perspective scale relative to the default 70° FOV.
        float fovK = (float) (Math.tan(0.6108652334660292)
                / Math.tan(Mth.m_14036_(ThirdPersonCamera.fovNow(), 20f, 150f) * 0.5f * DEG));
        // fovK is 1 at 70° and shrinks as the FOV widens, e.g. tan(35°)/tan(45°) ≈ 0.70 at 90°;
        // the FOV is clamped to 20..150 so tan stays finite. The player position is lerped by
        // partial tick, and the camera-space result lands in T.
        RummageAnim.toCamera(B, in.rumYaw, Mth.m_14139_(pt, p.f_19854_, p.m_20185_()), Mth.m_14139_(pt, p.f_19855_, p.m_20186_()),
                Mth.m_14139_(pt, p.f_19856_, p.m_20189_()), c.f_82479_, c.f_82480_, c.f_82481_, LOOK, UP, LEFT, fovK, T);

        // Rest leg in the same camera frame with screen offsets per mode.
        RummageAnim.fpFist(T, left, F);
        // fpFist turns T into the fist point F; the branches below then reshape F per mode.
        boolean boxGui = RummageClient.isBoxGuiVisible(mc);
        if (boxGui) {
            F[2] = -0.76f;
            // act is the same sum as act0. idleX and idleY give the guard and actX and actY the
            // reach, blended by act. Example for the right arm with F[0] = 0.2: idleX = 0.49 +
            // 0.05·0.2 = 0.50 and actX = 0.45 + 0.016 = 0.466, so at act = 0.5 the fist sits at x
            // ≈ 0.483.
            float act = Mth.m_14036_(RummageAnim.grabWeight(in, left) + (in.holdLeft == left ? in.holdW : 0), 0, 1);
            float idleX = side * (0.49f + 0.05f * Mth.m_14036_(F[0] * side, -0.5f, 1f));
            float actX = side * 0.45f + Mth.m_14036_(F[0] * 0.08f, -0.04f, 0.04f);
            // Keep the resting guard below the inventory eye-line but out of the lower slots.
            float idleY = left ? Mth.m_14036_(F[1] * 0.20f - 0.25f, -0.32f, -0.18f)
                               : Mth.m_14036_(F[1] * 0.22f - 0.18f, -0.26f, -0.08f);
            float actY = left ? -0.16f : -0.08f;
            F[0] = Mth.m_14179_(act, idleX, actX);
            F[1] = Mth.m_14179_(act, idleY, actY);
        } else {
            // Without the GUI, depth is kept in -0.88..-0.68 and h scales the vertical band with
            // depth. For F[2] = -0.8, h = max(0.48, 0.56) = 0.56, so F[1] is clamped to about
            // -0.246..-0.056. The x value is scaled and nudged 0.08 toward the arm's side.
            F[2] = Mth.m_14036_(F[2], -0.88f, -0.68f);
            float h = Math.max(0.48f, -F[2] * 0.7002f);
            F[0] = Mth.m_14036_(F[0] * 0.75f + side * 0.08f, -0.4f, 0.4f);
            F[1] = Mth.m_14036_(F[1], -0.44f * h, -0.10f * h);
        }

        // Rest fist: fixed screen anchor per arm; the off hand rests lower.
        boolean main = left == (p.m_5737_() == HumanoidArm.LEFT);
        // main is true when this side is the player's main arm.
        float rx = side * (main ? 0.35f : 0.40f);
        float ry = main ? -0.42f : -0.58f;
        float rz = main ? -0.58f : -0.52f;
        // The fist lerps from the rest anchor to F by w, so w = 0 pins the rest pose and w = 1
        // uses F unchanged.
        float[] fist = { rx + (F[0] - rx) * w, ry + (F[1] - ry) * w, rz + (F[2] - rz) * w };

        // Shoulder: eased from the guard toward the reach position with the arrive weight.
        float shX = boxGui ? 0.62f : 0.44f, shY = boxGui ? -0.62f : -0.64f;
        // The shoulder uses the same w, so the fist and shoulder arrive together. The angle passed
        // to armOps is side·(−12 − 18w), e.g. −30 for the right arm at w = 1 and +30 for the left.
        float[] sh = { FpRig.SH_GUARD[0] + (shX - FpRig.SH_GUARD[0]) * w,
                       FpRig.SH_GUARD[1] + (shY - FpRig.SH_GUARD[1]) * w,
                       FpRig.SH_GUARD[2] + (-0.38f - FpRig.SH_GUARD[2]) * w };
        FpRig.Ops ops = FpRig.armOps(fist, left, PlayerClient.slim(p), new float[3], side * (-12f - 18f * w), sh);
        PlayerClient.drawArm(p, ops, left, ps, buf, light);

        // Shown item at the fist, or the station tool when the fist is empty.
        ItemStack it = PlayerMotion.of(p).rm.shownItem(pt, left);
        // The item transform is pushed and popped so its offset, tilt and 0.35 scale don't leak
        // into the second hand drawn with the same PoseStack.
        if (!it.m_41619_()) {
            ps.m_85836_();
            ps.m_252880_(fist[0] - side * 0.07f, fist[1] + 0.015f, fist[2] + 0.09f);
            ps.m_252781_(Axis.f_252529_.m_252977_(-15f));
            ps.m_252781_(Axis.f_252436_.m_252977_(180f + side * 25f));
            ps.m_85841_(0.35f, 0.35f, 0.35f);
            mc.m_91290_().m_234586_().m_269530_(p, it, ItemDisplayContext.FIXED, left, ps, buf, light);
            ps.m_85849_();
        } else {
            Stations.renderFpTool(p, in, left, fist, ps, buf, light); // empty fist → station tool
        }
    }

    /** Hides the real world hands while rummaging; draws both animated fists on the main-hand pass
     *  until the box GUI is visible. */
    static boolean worldHand(LocalPlayer p, PlayerAnim.In in, boolean mainHandPass, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // Returns true on both passes whenever rummaging is on, even on the off-hand pass or after
        // the GUI opens, when nothing is drawn here.
        if (!on(in)) return false;
        // Both fists go on the main-hand pass only, so they are drawn once per frame.
        if (mainHandPass && !RummageClient.isBoxGuiVisible(Minecraft.m_91087_())) { // the box GUI takes over once open
            drawHand(p, in, false, pt, ps, buf, light);
            drawHand(p, in, true, pt, ps, buf, light);
        }
        return true;
    }

    /** Hand-in-GUI layer: a fresh identity modelview renders the fists over the screen background,
     *  then the modelview and projection are restored and the depth buffer cleared. */
    static void gui(ScreenEvent.BackgroundRendered e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Runs only for the box screen while its GUI is visible, which is exactly when worldHand
        // stops drawing.
        if (p == null || mc.f_91073_ == null || !RummageClient.isBoxScreen(e.getScreen()) || !RummageClient.isBoxGuiVisible(mc)) return;
        PlayerAnim.In in = PlayerMotion.of(p).in;
        if (!on(in)) return;
        float pt = mc.m_91296_();
        e.getGuiGraphics().m_280262_();
        RenderSystem.backupProjectionMatrix();
        // A 70° perspective projection replaces the GUI's, so drawHand's camera-space points land
        // where they would in the world pass.
        RenderSystem.setProjectionMatrix(mc.f_91063_.m_253088_(70.0), VertexSorting.f_276450_);
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        // An identity modelview lets the fist coordinates go straight to the projection.
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.clear(256, Minecraft.f_91002_); // depth buffer
        Lighting.m_84931_();
        try {
            MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
            int light = mc.m_91290_().m_114394_(p, pt);
            PoseStack ps = new PoseStack();
            drawHand(p, in, false, pt, ps, buf, light);
            drawHand(p, in, true, pt, ps, buf, light);
            // The batch is flushed inside the try, so it draws while the temporary matrices are
            // still active.
            buf.m_109911_();
            guiDrawn++;
        } finally {
            // Restoring in the finally block keeps the modelview stack balanced and puts the GUI
            // projection back even if drawing throws; the second depth clear stops the fists'
            // depth from hiding later GUI layers.
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
    }

    /** First-person camera follow while rummaging: lowers the eye a little and turns the render camera
     *  toward the hands. Only the render camera angles change. */
    static void camera(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // The render camera must be following the local player, the rummage-camera option must be
        // on, and the view must be first person.
        if (p == null || mc.f_91073_ == null || e.getCamera().m_90592_() != p
                || !PlayerAnimConfig.rummageCamera() || !mc.f_91066_.m_92176_().m_90612_()) return;
        PlayerAnim.In in = PlayerMotion.of(p).in;
        if (!on(in)) return;
        float pt = (float) e.getPartialTick();
        // Weight is eased rummage × clamped intensity, fading out as the GUI blend rises.
        float w = PlayerAnim.smooth(Mth.m_14036_(in.rummage, 0, 1)) * Mth.m_14036_(PlayerAnimConfig.intensity(), 0, 1)
                * (1f - guiOut(mc, in)); // recedes once the box opens
        if (w <= 0.001f) return;

        // Glide the camera down a little, unless that lands in a solid block or cannot be placed.
        float drop = Math.min(0.60f, RummageAnim.eyeDrop(in) * 0.70f);
        // drop is 70% of eyeDrop capped at 0.6 blocks, then scaled by w, e.g. eyeDrop 0.5 gives
        // 0.35. c and s rotate body-local vectors by rumYaw.
        float c = Mth.m_14089_(in.rumYaw), s = Mth.m_14031_(in.rumYaw);
        Vec3 eye = e.getCamera().m_90583_();
        Vec3 to = eye.m_82520_(0, -drop * w, 0);
        // The solid test runs first, so place is not called for a point inside a collision shape;
        // on either failure the original eye is kept.
        if (solid(mc, to) || !ThirdPersonCamera.place(e.getCamera(), to.f_82479_, to.f_82480_, to.f_82481_)) to = eye;

        // Aim at the midpoint of both hand targets (body-local vectors)
        RummageAnim.fpHandTarget(in, false, B);
        RummageAnim.fpHandTarget(in, true, T);
        // Both arms' targets are averaged into B, so the camera aims between the hands.
        B[0] = (B[0] + T[0]) * 0.5f; B[1] = (B[1] + T[1]) * 0.5f; B[2] = (B[2] + T[2]) * 0.5f;
        // ox, oy and oz are the world offset from the chosen eye to that midpoint, with the
        // body-local x and z turned by rumYaw.
        double ox = Mth.m_14139_(pt, p.f_19854_, p.m_20185_()) - c * B[0] - s * B[2] - to.f_82479_;
        double oy = Mth.m_14139_(pt, p.f_19855_, p.m_20186_()) + B[1] - to.f_82480_;
        double oz = Mth.m_14139_(pt, p.f_19856_, p.m_20189_()) - s * B[0] + c * B[2] - to.f_82481_;
        // atan2(-ox, oz) gives yaw with 0 facing +z; a target straight along +x gives -90°.
        float yawTo = (float) Math.toDegrees(Math.atan2(-ox, oz));
        // FOV-compensated look-down offset so the target sits below the screen center.
        float guiShift = RummageClient.isBoxGuiVisible(mc) ? 0.45f : 0.14f;
        // below is the pitch that puts the target guiShift of the half-height under the centre: at
        // 70° with 0.14, atan(0.14·0.70) ≈ 5.6°, and with the GUI at 0.45 it is ≈ 17.5°.
        float below = (float) Math.toDegrees(Math.atan(guiShift
                * Math.tan(Mth.m_14036_(ThirdPersonCamera.fovNow(), 20f, 150f) * 0.5f * DEG)));
        // The pitch toward the target, lowered by that offset, is clamped to -15..55 degrees.
        float pitchTo = Mth.m_14036_((float) Math.toDegrees(Math.atan2(-oy, Math.sqrt(ox * ox + oz * oz)))
                - below, -15f, 55f);
        // The yaw difference is wrapped to -180..180 so the turn takes the short way. At full
        // weight, yaw moves 65% and pitch 85% of the way each frame.
        e.setYaw(e.getYaw() + Mth.m_14177_(yawTo - e.getYaw()) * 0.65f * w);
        e.setPitch(e.getPitch() + (pitchTo - e.getPitch()) * 0.85f * w);
    }

    private static boolean solid(Minecraft mc, Vec3 v) {
        BlockPos bp = BlockPos.m_274446_(v);
        // A point counts as solid when the block there has a non-empty collision shape.
        return !mc.f_91073_.m_8055_(bp).m_60812_(mc.f_91073_, bp).m_83281_();
    }
}
