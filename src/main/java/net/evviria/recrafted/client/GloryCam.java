/*
 * Runs a short scripted camera while a glory move plays. begin fixes a flat frame from player to
 * victim, picks a clear side and forces the back third-person view. tick runs every client tick to
 * update the bar and darkening fades and to stop the camera after end(). camera runs every frame
 * from the view-angle event: it maps elapsed seconds to a cut and a shot type, places and aims the
 * camera, then eases back to the gameplay view. All state is static and shared between these
 * calls, so begin must run first to set move, start, target and the frame; hud trims overlays and
 * BARS draws from the fades that tick maintains.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.moves.Glory;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

/**
 * Short cinematic third-person camera for glory moves. Each move is split into timed cuts, and each
 * cut picks a shot type framed in the moment-relative frame (toward the target, right, up), so the
 * framing holds whatever the approach angle. Cinema bars and, for silent moves, a darkening
 * vignette are drawn by {@link #BARS}; the HUD is reduced while the camera is active.
 */
final class GloryCam {
    private GloryCam() {}
    private static boolean on;
    private static byte move;
    /**
     * Tick value passed to begin; time() measures seconds from it using PlayerClient.ticks().
     */
    private static int start;
    /**
     * Entity id of the victim, looked up again each frame so the shot follows it; -1 until the
     * first begin.
     */
    private static int target = -1;
    /**
     * Camera type from before the move. It is captured only when the camera was off, so a begin
     * during a running move keeps the original; stop restores it and clears it.
     */
    private static CameraType was;
    /** +1 = viewer on the target's right, -1 = left; chosen at begin for a clear shoulder. */
    private static float side = 1;
    /**
     * Recomputed by begin as flat unit vectors with right = (-fwd.z, 0, fwd.x); the defaults obey
     * the same rule: (0,0,1) gives (-1,0,0).
     */
    private static Vec3 fwd = new Vec3(0, 0, 1), right = new Vec3(-1, 0, 0);
    /**
     * Null after begin, so a hand-back that starts before any shot is placed begins at the
     * gameplay position itself.
     */
    private static Vec3 lastPos;
    private static Vec3 cutFrom;        // where the hand-back to the gameplay camera starts
    private static float cutYaw, cutPitch; // last framed angles, eased from on hand-back

    static boolean active() { return on; }

    /**
     * victim must be non-null because its id is read unconditionally; nothing at all happens when
     * the setting is off or there is no level.
     */
    static void begin(LocalPlayer player, byte moveId, int now, net.minecraft.world.entity.Entity victim) {
        Minecraft mc = Minecraft.getInstance();
        if (!PlayerAnimConfig.gloryCamera() || mc.level == null) return;
        if (!on) was = mc.options.getCameraType();
        on = true; move = moveId; start = now; target = victim.getId(); lastShot = -1; lastPos = null; cutFrom = null; anchor = null; shots = 0; everInWall = false;
        // Frame around the moment: toward = player→victim, right = 2D perpendicular.
        // Axes are flat (no pitch) so a launch doesn't tilt the camera.
        double dx = victim.getX() - player.getX(), dz = victim.getZ() - player.getZ(), l = Math.sqrt(dx * dx + dz * dz);
        // When the two stand within 0.001 blocks horizontally, the player's yaw, flattened, is
        // used instead. Example: dx=3, dz=4 gives l=5, fwd=(0.6,0,0.8), right=(-0.8,0,0.6).
        fwd = l < 1e-3 ? Vec3.directionFromRotation(0, player.getYRot()).multiply(1, 0, 1).normalize() : new Vec3(dx / l, 0, dz / l);
        right = new Vec3(-fwd.z, 0, fwd.x);
        // Prefer the main arm's side; fall back to the other side if only that one is clear.
        float arm = player.getMainArm() == HumanoidArm.RIGHT ? 1f : -1f;
        // Test point is the feet midpoint raised 1.1; a ray 3.6 blocks each way checks which side
        // is open, and if neither is, the main-arm side stays.
        net.minecraft.world.phys.Vec3 mid = player.position().add(victim.position()).scale(0.5).add(0, 1.1, 0);
        side = clear(mid, mid.add(right.scale(3.6 * arm))) ? arm
             : clear(mid, mid.add(right.scale(-3.6 * arm))) ? -arm : arm;
        // Only switched when needed; stop puts back the type saved in was.
        if (was != CameraType.THIRD_PERSON_BACK) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * True when no visual block shape lies on the segment; fluids are ignored. Requires mc.level
     * to be non-null, which begin checks first.
     */
    private static boolean clear(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Seconds since start at 20 ticks per second, with the partial tick added. Example: 30 ticks
     * later with partial 0.5 gives 1.525.
     */
    private static float time(float partial) {
        return (PlayerClient.ticks() - start + partial) / 20f;
    }

    /** The beat milestones (seconds): the shot changes here. */
    private static float[] cuts() {
        // Returns cut start times that run parallel to types(): camera uses the cut index to pick
        // the shot type, so both lists must have the same length for every move. Beats are ticks,
        // and the last beat is the kill. Example, default branch with beats {10, 24}: kill = 1.2,
        // cuts = {0, 1.0}; with a single beat {24}, the cut is at 1.08.
        int[] at = Glory.beats(move);
        float kill = at[at.length - 1] / 20f;
        if (move == 17) return new float[]{ 0f, at[1] / 20f - 0.32f, kill - 0.10f };          // WIDE, HERO, EPIC
        if (move == 16) return new float[]{ 0f, kill - 0.28f };                                // WIDE, HERO
        if (move == 23) return new float[]{ 0f, kill + 0.40f };                                // DROP, CLOSE
        if (Glory.silent(move)) return new float[]{ 0f, Math.min(at[0] / 20f, kill - 0.30f) }; // SHADOW, CLOSE
        return new float[]{ 0f, kill - (at.length > 1 ? 0.20f : 0.12f) };                      // WIDE, KILL
    }
    /**
     * BACK is the hand-back state and never appears in types(); camera uses it once t reaches
     * backAt().
     */
    static final int WIDE = 0, KILL = 1, HERO = 2, EPIC = 3, SHADOW = 4, CLOSE = 5, DROP = 6, BACK = 9;
    /**
     * lastShot lets camera detect a cut change, and shots counts those changes; begin resets both.
     */
    static volatile int shots, lastShot = -1; // shot count + last shot drawn
    static volatile boolean everInWall;       // set when the camera ended up inside a block
    static volatile net.minecraft.world.phys.Vec3 seen; // last placed camera position
    static volatile int vignettes;            // number of vignette frames drawn

    /**
     * Order must match cuts() for the same move: entry i is the shot for cut i.
     */
    private static int[] types() {
        if (move == 17) return new int[]{ WIDE, HERO, EPIC };
        if (move == 23) return new int[]{ DROP, CLOSE };
        if (Glory.silent(move)) return new int[]{ SHADOW, CLOSE };
        if (move == 16) return new int[]{ WIDE, HERO };
        return new int[]{ WIDE, KILL };
    }
    /** When the camera starts handing back to the gameplay camera (after the blow lands). */
    private static float backAt() {
        // Example: a non-silent move other than 16 or 17, with its last beat at tick 24, starts
        // the hand-back at 1.2 + 0.5 = 1.7 s.
        int[] at = Glory.beats(move);
        float kill = at[at.length - 1] / 20f;
        if (Glory.silent(move)) return kill + (move == 23 ? 1.15f : 0.8f);
        return kill + (move == 17 ? 1.05f : move == 16 ? 0.6f : 0.5f);
    }
    /**
     * The hand-back lasts 0.35 s, so in that example the camera stops at 2.05 s.
     */
    private static float end() { Glory.beats(move); return backAt() + 0.35f; }

    /**
     * Set on the first frame of each framed shot. begin nulls it and resets lastShot to -1, so the
     * first framed frame always sets it before EPIC, CLOSE or KILL read it.
     */
    private static net.minecraft.world.phys.Vec3 anchor; // locked frame origin (player→target midpoint)
    private static double anchorBase; // lower feet height of the two when the shot was chosen — frozen

    /**
     * barsO and darkO keep the previous values so BARS can blend between ticks with the partial
     * tick.
     */
    static void tick(Minecraft mc) {
        barsO = bars;
        LocalPlayer p = mc.player;
        // Stops once the player is gone or dead, the level is gone, or the elapsed time passes
        // end().
        if (on && (p == null || !p.isAlive() || mc.level == null || time(0) > end())) stop(mc);
        float kill = on ? Glory.beats(move)[Glory.beats(move).length - 1] / 20f : 0;
        // Cinematic bars: ease in while the shot is framed, ease out on hand-back.
        boolean shown = on && time(0) < backAt() + 0.05f;
        // Exponential ease of 35% of the gap per tick going in and 25% going out. Example: from 0
        // it goes 0.35, then 0.5775. Bars stay shown until 0.05 s after backAt().
        bars += ((shown ? 1f : 0f) - bars) * (shown ? 0.35f : 0.25f);
        // Darken the screen for silent moves.
        darkO = dark;
        boolean ink = shown && Glory.silent(move);
        // Darkening uses the same bars window but only for silent moves, easing in more slowly at
        // 20% per tick.
        dark += ((ink ? 1f : 0f) - dark) * (ink ? 0.20f : 0.25f);
    }

    private static final net.minecraft.resources.ResourceLocation VIGNETTE =
            new net.minecraft.resources.ResourceLocation("textures/misc/vignette.png");

    /**
     * Does nothing when already off. The camera type is only set when it differs; clearing was
     * lets the next begin capture a fresh one.
     */
    static void stop(Minecraft mc) {
        if (!on) return;
        on = false;
        if (was != null && mc.options.getCameraType() != was) mc.options.setCameraType(was);
        if (mc.player != null) ThirdPersonCamera.lookWithBody(mc.player);
        was = null;
    }

    /** Positions and orients the shot. Returns false when inactive or when the camera can't be placed (which also stops it). */
    static boolean camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!on || p == null || mc.level == null) return false;
        Camera cam = event.getCamera();
        float pt = (float) event.getPartialTick();
        float t = time(pt);

        net.minecraft.world.entity.Entity tg = mc.level.getEntity(target);
        Vec3 pp = p.getPosition(pt);
        // If the victim no longer exists, a point 1.5 blocks ahead along fwd stands in, with a
        // height of 1.8.
        Vec3 tp = tg != null ? tg.getPosition(pt) : pp.add(fwd.scale(1.5));
        float th = tg != null ? tg.getBbHeight() : 1.8f;
        // Larger targets push the camera out proportionally.
        float scale = Math.max(1f, th / 1.9f);
        int[] at = Glory.beats(move);
        float back = backAt();
        int shot = BACK;
        float roll = 0, k = 0;
        int i = 0; float[] cuts = cuts(); int[] types = types();
        while (i + 1 < cuts.length && t >= cuts[i + 1]) i++;
        float t0 = cuts[i], t1 = i + 1 < cuts.length ? cuts[i + 1] : back;
        // k is progress through the cut from 0 to 1; the 0.05 s floor on the span keeps the
        // divisor above zero.
        k = PlayerAnim.clamp((t - t0) / Math.max(0.05f, t1 - t0), 0f, 1f);
        shot = t < back ? types[i] : BACK;
        // Lock the frame anchor the moment a framed shot starts, held for the whole cut.
        if (shot != lastShot && shot != BACK) {
            anchor = pp.add(tp).scale(0.5);
            anchorBase = Math.min(pp.y, tp.y);
        }

        Vec3 pos;
        Vec3 look; // focal point — used for the clearance ray and the aim
        // WIDE uses the live midpoint and heights rather than the locked anchor, so it follows
        // both bodies.
        if (shot == WIDE) {
            Vec3 mid = pp.add(tp).scale(0.5);
            double base = Math.min(pp.y, tp.y);
            if (Glory.leaps(move) || Glory.heart(move)) {
                // Low, wide, flat from the side.
                pos = new Vec3(mid.x, base + 0.35, mid.z).add(right.scale(side * 3.6 * scale))
                        .add(fwd.scale(-1.2 + 0.4 * k));
                look = pp.add(0, 1.2, 0).add(tp.add(0, th * 0.75, 0)).scale(0.5);
            } else {
                pos = new Vec3(mid.x, base + 1.55 + 0.25 * scale, mid.z).add(right.scale(side * (3.3 - 0.5 * k) * scale))
                        .add(fwd.scale(-0.9 + 0.5 * k));
                look = new Vec3(mid.x, base + 1.0 + th * 0.15, mid.z); // the target's torso
            }
        } else if (shot == HERO) {
            // Behind the target's flank, aiming between the heart and the player's chest.
            Vec3 heart = tg instanceof net.minecraft.world.entity.LivingEntity lv
                    ? Glory.heartOf(lv, p) : tp.add(0, th * 0.62, 0);
            // Start 2.5 behind and 2.3 to the side of the target, scaled, at a height from the
            // frozen base.
            Vec3 base = new Vec3(tp.x, anchorBase + 0.55, tp.z)
                    .add(fwd.scale(-2.5 * scale)).add(right.scale(side * 2.3 * scale));
            Vec3 chest = pp.add(0, 1.2, 0);
            look = heart.add(chest.subtract(heart).scale(0.45));
            // Push in toward the aim point over the cut.
            pos = base.add(look.subtract(base).normalize().scale(0.45 * PlayerAnim.smooth(k)));
            roll = 4f * side;
        } else if (shot == EPIC) {
            // Far, low shot from the opposite side, pulling back and tilting up over the cut.
            {
                // Distance grows from 5.2 to 6.2 over the cut (times scale), on the side opposite
                // the one chosen at begin.
                double depth = (5.2 + 1.0 * k) * scale;
                Vec3 mid = anchor.add(right.scale(-side * depth))
                        .add(fwd.scale(-0.8 * scale));
                pos = new Vec3(mid.x, anchorBase + 0.6, mid.z);
                look = new Vec3(tp.x, anchorBase + th * (0.55 + 0.35 * PlayerAnim.smooth(k)), tp.z)
                           .add(pp.subtract(tp).scale(0.25));
                roll = -3f * side;
            }
        } else if (shot == SHADOW) {
            // Over the player's shoulder on the free side, easing in toward the target.
            float mine = -side; double base = Math.min(pp.y, tp.y);
            pos = new Vec3(pp.x, base + 1.15 + 0.15 * scale, pp.z)
                    .add(fwd.scale(-1.75 + 0.45 * PlayerAnim.smooth(k))).add(right.scale(mine * 0.85));
            look = new Vec3(tp.x, tp.y + th * 0.72, tp.z)
                    .add(pp.subtract(tp).multiply(0.25, 0, 0.25));
            roll = 2.5f * mine;
        } else if (shot == DROP) {
            // Low beside the target, looking up toward the player.
            Vec3 mid = new Vec3(tp.x, anchorBase + 0.3, tp.z)
                    .add(right.scale(side * 2.7 * scale)).add(fwd.scale(-0.6));
            look = new Vec3(tp.x, tp.y + th * 0.6, tp.z)
                    .add(pp.add(0, 0.9, 0).subtract(tp.add(0, th * 0.6, 0)).scale(0.6));
            pos = mid;
            roll = 5f * side;
        } else if (shot == CLOSE) {
            // Close orbit around the anchor, swinging from the side toward the front over the cut.
            {
            float kill = at[at.length - 1] / 20f;
            // cos is even, so the sideways sign comes only from the side factor, and sin(|orbit|)
            // keeps the forward part positive. Example: k=0 gives about 0.80 sideways and 0.61
            // forward; k=1 gives about 0.97 and 0.25.
            double orbit = (0.65 - 0.4 * PlayerAnim.smooth(k)) * side; // 0.65→0.25 radians
            Vec3 dir = right.scale(side * Math.cos(orbit)).add(fwd.scale(Math.sin(Math.abs(orbit)) * 1.0));
            double dist = (move == 21 ? 3.0 : 2.6) * scale;
            Vec3 mid = anchor.add(dir.normalize().scale(dist));
            mid = new Vec3(mid.x, anchorBase + (move == 23 ? 0.55 : 0.85), mid.z);
            look = pp.add(0, 1.05, 0).add(tp.add(0, th * 0.72, 0)).scale(0.5);
            // The aim height is capped relative to the frozen base so the camera never tilts up
            // far.
            look = new Vec3(look.x, Math.min(look.y, anchorBase + 1.4 * scale), look.z); // capped so it never tilts up far
            // Impact punch: a quick push in right after the kill beat.
            float dk = t - kill;
            // Zero before the kill beat; after it, the punch starts at 1 and falls off with
            // smooth(dk / 0.35).
            float punch = dk < 0 ? 0 : 1f - PlayerAnim.smooth(dk / 0.35f);
            // Total push toward the look point is 0.25·smooth(k) plus 0.25 times the punch, itself
            // scaled by smooth(dk / 0.04).
            pos = mid.add(look.subtract(mid).normalize().scale(0.25 * PlayerAnim.smooth(k) + 0.25 * punch * PlayerAnim.smooth(dk / 0.04f)));
            roll = -3.5f * side;
            }
        } else if (shot == KILL) {
            // Opposite side of the anchor, pushing in, with a punch on the kill beat.
            look = pp.add(0, 1.0, 0).add(tp.add(0, th * 0.6, 0)).scale(0.5);
            double dist = (Glory.leaps(move) ? 3.4 : 2.7) * scale;
            // KILL sits opposite the chosen side, 3.4 blocks out for leaping moves and 2.7
            // otherwise, both times scale.
            Vec3 from = anchor.add(right.scale(-side * dist)).add(fwd.scale(-0.3 * scale));
            from = new Vec3(from.x, anchorBase + 0.75, from.z);
            look = new Vec3(look.x, Math.min(look.y, anchorBase + 1.5 * scale), look.z);
            float dk = t - at[at.length - 1] / 20f;
            float punch = dk < 0 ? 0 : 1f - PlayerAnim.smooth(dk / 0.3f);
            pos = from.add(look.subtract(from).normalize().scale(0.55 * PlayerAnim.smooth(k) + 0.4 * punch * PlayerAnim.smooth(dk / 0.04f)));
            roll = -5f * side;
        } else {
            // Hand-back: ease from the last shot to the regular camera position and angles.
            float m = PlayerAnim.smooth((t - back) / Math.max(0.1f, end() - back));
            Vec3 eye = p.getEyePosition(pt);
            // Target is the eye for first person; otherwise a point 3 blocks back along the view
            // direction and 0.3 up.
            Vec3 dest = was == CameraType.FIRST_PERSON ? eye
                    : eye.add(Vec3.directionFromRotation(p.getViewXRot(pt), p.getViewYRot(pt)).scale(-3.0)).add(0, 0.3, 0);
            // cutFrom is captured once, on entering BACK, from the last placed position, so the
            // blend keeps a fixed start.
            if (shot != lastShot || cutFrom == null) { cutFrom = lastPos != null ? lastPos : dest; }
            pos = cutFrom.add(dest.subtract(cutFrom).scale(m));
            // wrapDegrees makes the yaw blend take the short way round.
            float yaw = cutYaw + net.minecraft.util.Mth.wrapDegrees(p.getViewYRot(pt) - cutYaw) * m;
            float pitch = cutPitch + (p.getViewXRot(pt) - cutPitch) * m;
            // If placement fails, the camera stops and false lets the normal camera take over.
            if (!ThirdPersonCamera.place(cam, pos.x, pos.y, pos.z)) { stop(mc); return false; }
            lastPos = pos;
            // Roll goes to 0 so the tilt of the last shot does not carry into gameplay.
            event.setYaw(yaw); event.setPitch(pitch); event.setRoll(0);
            if (shot != lastShot) { lastShot = shot; shots++; }
            return true;
        }

        if (shot != lastShot) { lastShot = shot; shots++; }
        // Impact shake on each beat, stronger on the kill and weaker for silent moves.
        float jolt = 0;
        boolean quiet = Glory.silent(move);
        // Each beat adds a shake that fades linearly over 0.25 s, and the strongest one wins.
        // Example: a non-silent kill beat 0.1 s ago gives (1 - 0.4)·0.09 = 0.054.
        for (int b : at) {
            float dtb = t - b / 20f;
            if (dtb >= 0 && dtb < 0.25f)
                jolt = Math.max(jolt, (1f - dtb / 0.25f) * (b == at[at.length - 1] ? (quiet ? 0.06f : 0.09f) : (quiet ? 0.025f : 0.05f)));
        }
        // Small continuous shake between the pull and the kill for move 22.
        if (move == 22 && t > Glory.pull(move) / 20f && t < at[at.length - 1] / 20f)
            jolt = Math.max(jolt, 0.015f);
        // Shakes along fwd horizontally and vertically, at different frequencies so the motion
        // does not repeat in step.
        if (jolt > 0) pos = pos.add(fwd.x * jolt * Math.sin(t * 70.0) * 1.3, jolt * Math.cos(t * 55.0) * 0.8, fwd.z * jolt * Math.sin(t * 70.0) * 1.3);

        // Final clip guard: if a block is between the focus and the camera, move the camera in
        // to just before the hit.
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(look, pos,
                net.minecraft.world.level.ClipContext.Block.VISUAL, net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // The ray runs from the focus to the camera; on a hit the camera moves to 0.25 blocks
        // before the hit, toward the focus.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            Vec3 toCam = pos.subtract(look).normalize();
            pos = hit.getLocation().subtract(toCam.scale(0.25));
        }
        // everInWall is only recorded here; the position is not changed when its block has a
        // collision shape.
        if (!mc.level.getBlockState(BlockPos.containing(pos)).getCollisionShape(mc.level, BlockPos.containing(pos)).isEmpty()) everInWall = true;
        // yp[0] and yp[1] are used as the yaw and pitch toward the look point.
        float[] yp = ThirdCam.angles(look.x - pos.x, look.y - pos.y, look.z - pos.z);
        if (!ThirdPersonCamera.place(cam, pos.x, pos.y, pos.z)) { stop(mc); return false; }
        // The unclamped angles are kept as the start of any later hand-back.
        lastPos = pos; cutYaw = yp[0]; cutPitch = yp[1];
        seen = pos;
        float yaw = yp[0], pitch = yp[1];
        event.setYaw(yaw);
        event.setPitch(net.minecraft.util.Mth.clamp(pitch, -80f, 80f));
        event.setRoll(roll);
        return true;
    }

    /** While active, hides every HUD overlay except chat, the player fx layer and the glory bars. */
    static void hud(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre event) {
        // Cancels every overlay except the chat panel and the two overlays whose paths are checked
        // below.
        if (!on) return;
        net.minecraft.resources.ResourceLocation id = event.getOverlay().id();
        if (!id.equals(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CHAT_PANEL.id())
                && !id.getPath().equals("recrafted_player_fx")
                && !id.getPath().equals("recrafted_glory_bars")) event.setCanceled(true);
    }

    // ── Cinema bars: letterbox above/below the framed shot (smooth both ways) ─────
    private static float bars, barsO, dark, darkO; // bar and darkening fades

    /** Draws the darkening vignette (silent moves) and the letterbox bars. */
    static final net.minecraftforge.client.gui.overlay.IGuiOverlay BARS = (gui, graphics, partial, sw, sh) -> {
        // Blends the previous and current tick fades with the partial tick, so the fades move
        // smoothly at any frame rate.
        float v = barsO + (bars - barsO) * partial;
        float d = darkO + (dark - darkO) * partial;
        if (d > 0.01f) {
            // Multiply the screen by the inverted vignette, drawn twice for a deeper dark.
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            // With a source factor of ZERO and a destination factor of ONE_MINUS_SRC_COLOR, each
            // pixel becomes dst·(1 − src). The texture tinted by a therefore darkens the screen,
            // and two passes multiply the effect.
            com.mojang.blaze3d.systems.RenderSystem.blendFuncSeparate(
                    com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ZERO,
                    com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                    com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
            // Strength goes up to 0.85 times smooth(d).
            float a = 0.85f * PlayerAnim.smooth(d);
            for (int wash = 0; wash < 2; wash++) {
                graphics.setColor(a, a, a, 1f);
                graphics.blit(VIGNETTE, 0, 0, -90, 0, 0, sw, sh, sw, sh);
            }
            // Restores the colour, blend and depth state so later overlays draw normally.
            graphics.setColor(1f, 1f, 1f, 1f);
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            vignettes++;
        }
        if (v < 0.01f) return;
        // Height is sh·0.10·smooth(v), rounded, and the same value is used for the top and bottom
        // bars.
        int h = Math.round(sh * 0.10f * PlayerAnim.smooth(v)); // each bar up to 10% of the screen
        graphics.fill(0, 0, sw, h, 0xFF000000);
        graphics.fill(0, sh - h, sw, sh, 0xFF000000);
    };
}
