/*
 * Computes the hand, body and prop animation that plays while a player works at an open station.
 * The kind is a byte from 4 to 11, read from PlayerAnim.In or from the RummageState opening. The
 * pose methods (workSpot, idle, steady, work, body) write into arrays the caller supplies, and
 * their curves run either on an idle clock or on a work time. The effects method fires particles
 * and sounds when that work time passes fixed instants, which it tests with crossed.
 * renderSurface, renderHandTool and renderFpTool draw slot items and block-built tools through a
 * PoseStack, pairing each push with a pop so the caller's pose is left as it was. Kind 4 has its
 * own cases only in body, renderSurface and effects; the hand methods give it their default
 * branch.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Animation for workstation openings (kinds 5-11, plus the kind 4 surface): hand targets, body
 * posture, items shown on the block, hand-held tools and work effects.
 */
final class Stations {

    /**
     * Float constant used as PI * weight, so a weight from 0 to 1 becomes an angle from 0 to PI.
     */
    private static final float PI = 3.1415927f;
    /**
     * Degrees-to-radians factor, equal to PI / 180. renderSurface multiplies bodyDeg by it and
     * divides an orbit angle by it to get back to degrees.
     */
    private static final float DEG = 0.017453292f;
    private Stations() {}

    /**
     * Kinds 5 to 11 inclusive count as stations. Kind 4 is not included, so callers that also draw
     * the kind 4 surface test for it separately, as renderSurface does.
     */
    static boolean is(byte k) {
        return k >= 5 && k <= 11;
    }

    /** Where the working hands meet on the station, as a local point on the opening. */
    static void workSpot(PlayerAnim.In in, float[] out) {
        // Each kind passes a fixed (u, v, depth) offset to RummageAnim.openingPoint, which fills
        // out. Kinds 7 and 11, and any kind not listed, share the default offset.
        switch (in.rumKind) {
            case 5 -> RummageAnim.openingPoint(in, 0.00f, -0.10f, -1.25f, out);
            case 6 -> RummageAnim.openingPoint(in, 0.00f, -0.25f, -0.60f, out);
            case 8 -> RummageAnim.openingPoint(in, 0.00f, -0.35f, 0.20f, out);
            case 9 -> RummageAnim.openingPoint(in, 0.25f, 1.15f, -0.90f, out);
            case 10 -> RummageAnim.openingPoint(in, 0.00f, -0.55f, -0.50f, out);
            default -> RummageAnim.openingPoint(in, 0.00f, -0.45f, -0.50f, out);
        }
    }

    /**
     * Idle hand target while a station is open: out = {u, v, depth, lift}. Each kind runs its own
     * cycle of {@link IdleActs#bell} windows; afterwards the hand may be pulled toward the focus.
     */
    static void idle(PlayerAnim.In in, float idle, boolean left, float solo, float[] out) {
        float s = left ? -1f : 1f;
        // Phase driver per hand: the right hand runs at 2.3 per unit of idle, the left at 1.9 with
        // a 1.7 offset, so the two hands drift out of step instead of mirroring each other.
        float w = idle * (left ? 1.9f : 2.3f) + (left ? 1.7f : 0f);
        float u, v, d, g;
        switch (in.rumKind) {
            case 5 -> {
                float sc = idle % 5.6f;
                // Only the left hand gets the stroke weight; the right hand keeps st = 0 and only
                // sways on w.
                float st = left ? IdleActs.bell(sc, 0.20f, 0.55f, 1.15f, 1.65f) : 0f;
                u = s * (0.30f - 0.06f * Mth.m_14031_(w * 0.7f)) + 0.09f * Mth.m_14089_(w) + 0.42f * st;
                v = -0.08f + 0.08f * Mth.m_14031_(w * 2f) + 0.12f * Mth.m_14031_(PI * st);
                d = -1.25f + 0.16f * Mth.m_14031_(w * 0.5f + s) + 0.22f * st - 0.18f * Mth.m_14031_(PI * st);
                g = 0.45f + 0.45f * Mth.m_14031_(w * 0.5f) + 0.50f * st;
            }
            case 6 -> {
                // Kind 6 runs on a 4.2 cycle. The left hand's flip window (2.4 to 3.5) and the
                // right hand's tap window (0.65 to 1.80) do not overlap, so the hands act at
                // different moments of the same cycle.
                float sc = idle % 4.2f;
                float flip = left ? IdleActs.bell(sc, 2.4f, 2.7f, 3.1f, 3.5f) : 0f;
                if (left) {
                    u = -0.36f + 0.18f * flip + 0.02f * Mth.m_14031_(w);
                    v = -0.06f * flip;
                    d = -0.35f - 0.46f * Mth.m_14031_(PI * flip);
                    g = flip * 0.90f;
                } else {
                    float tap = IdleActs.bell(sc, 0.65f, 0.90f, 1.50f, 1.80f);
                    float strike = tap * Math.abs(Mth.m_14031_(sc * 8.5f)); // bounce during the tap
                    u = 0.86f - 0.92f * tap + 0.04f * Mth.m_14031_(w);
                    v = -0.72f + 0.74f * tap;
                    // d blends by tap between a rest depth (tap = 0) and a strike depth (tap = 1),
                    // where the strike depth is -0.22 - 0.38 * strike.
                    d = (-1.38f + 0.16f * Mth.m_14031_(w * 0.7f)) * (1f - tap) + (-0.22f - 0.38f * strike) * tap;
                    g = tap * 0.85f;
                }
            }
            case 7 -> {
                // The two hands run the same cycle, offset in phase.
                float sc = (idle + (left ? 1.8f : 0f)) % 3.8f;
                // The same window weight a is used by both branches. Example idle = 2.0: the right
                // hand's sc is 2.0, inside its 0.50 to 2.30 window, while the left hand's sc is
                // 3.8 % 3.8 = 0.0, at the start of its cycle.
                float a = IdleActs.bell(sc, 0.50f, 0.90f, 1.80f, 2.30f);
                if (left) {
                    u = -0.45f + 0.24f * a + 0.04f * Mth.m_14031_(w);
                    v = -0.68f + 0.55f * a;
                    d = -0.26f - 0.32f * Mth.m_14031_(PI * a);
                    g = a * 0.60f;
                } else {
                    // The 1.4 terms are multiplied by a, so the right hand's stirring sway appears
                    // only while the window weight is non-zero.
                    u = 0.48f - 0.44f * a + 0.14f * Mth.m_14031_(w * 1.4f) * a;
                    v = -0.72f + 0.68f * a + 0.10f * Mth.m_14089_(w * 1.4f) * a;
                    d = -0.28f - 0.45f * Mth.m_14031_(PI * a);
                    g = a * 0.85f;
                }
            }
            case 8 -> {
                if (left) {
                    // The left hand stays at a rest point except during a 2.60 to 3.85 window of a
                    // 4.4 cycle, when it shifts by up to -0.34 in u and +0.16 in v.
                    float ins = IdleActs.bell(idle % 4.4f, 2.60f, 2.95f, 3.45f, 3.85f);
                    u = -0.16f - 0.34f * ins;
                    v = 0.05f + 0.16f * ins;
                    d = -0.36f + 0.22f * ins + 0.05f * Mth.m_14031_(w);
                    g = ins * 0.65f;
                } else {
                    // Three 1.5 s segments moving between the points in us/vs.
                    float ph = idle % 4.5f / 1.5f;
                    // % and / bind left to right, so ph = (idle % 4.5) / 1.5. idle is expected to
                    // be non-negative here, which keeps seg within 0..2 and seg + 1 at most 3.
                    // Example idle = 5.25: 5.25 % 4.5 = 0.75, ph = 0.5, seg = 0, t = 0.5.
                    int seg = (int) ph;
                    float t = ph - seg, q = PlayerAnim.smooth(t);
                    // The fourth point repeats the first, so the segment from index 2 to 3 returns
                    // to the start and the loop closes without a jump at the cycle boundary.
                    float[] us = {-0.32f, 0.02f, 0.48f, -0.32f}, vs = {-0.42f, -0.58f, -0.42f, -0.42f};
                    u = Mth.m_14179_(q, us[seg], us[seg + 1]) + 0.05f * Mth.m_14031_(t * PI * 2f);
                    v = Mth.m_14179_(q, vs[seg], vs[seg + 1]) + 0.04f * Mth.m_14089_(t * PI * 2f);
                    // d depends only on t within a segment, so each of the three moves repeats the
                    // same depth profile.
                    d = 0.65f - 0.18f * Mth.m_14031_(PI * t);
                    g = 0.75f;
                }
            }
            case 9 -> {
                if (left) {
                    // On kind 9 the left hand sits high, with v near 1.28, and drifts on w only,
                    // with no window.
                    u = -0.24f + 0.16f * Mth.m_14031_(w * 0.85f);
                    v = 1.28f + 0.06f * Mth.m_14089_(w * 0.85f);
                    d = 0.56f - 0.12f * Mth.m_14031_(w * 0.45f);
                    g = 0.70f;
                } else {
                    float sc = idle % 3.4f;
                    float cup = IdleActs.bell(sc, 0.90f, 1.30f, 1.85f, 2.30f);
                    // a is the cup weight scaled by 1.15 plus a small w term. It drives v and d,
                    // while u stays pinned at 1.05.
                    float a = cup * 1.15f + 0.14f * Mth.m_14031_(w);
                    u = 1.05f;
                    v = 0.20f + 0.34f * Mth.m_14031_(a);
                    d = -0.60f + 0.92f * (1f - Mth.m_14089_(a));
                    g = cup * 0.75f;
                }
            }
            case 11 -> {
                float sc = idle % 3.6f;
                // The stroke window runs from 0.30 to 2.80 of a 3.6 cycle and moves only the right
                // hand. On kind 11 the left hand ignores it and sways with a fixed g of 0.25.
                float stroke = IdleActs.bell(sc, 0.30f, 0.75f, 2.25f, 2.80f);
                if (left) {
                    u = -0.54f + 0.10f * Mth.m_14031_(w * 0.7f);
                    v = -0.38f + 0.26f * Mth.m_14089_(w * 0.5f);
                    d = -0.22f - 0.08f * Mth.m_14031_(w);
                    g = 0.25f;
                } else {
                    float sweep = Mth.m_14031_(sc * 1.8f);
                    // u and v blend between a rest value (stroke = 0) and a sweep position (stroke
                    // = 1). For example, at stroke = 1, u = 0.12 + 0.52 * sweep.
                    u = 0.45f * (1f - stroke) + (0.12f + 0.52f * sweep) * stroke;
                    v = -0.65f * (1f - stroke) + (-0.12f + 0.22f * Mth.m_14089_(w)) * stroke;
                    d = -0.32f + 0.08f * stroke - 0.16f * Mth.m_14031_(PI * stroke);
                    g = stroke * 0.85f;
                }
            }
            default -> {
                // The default branch serves kinds 4 and 10 and any unlisted kind. slide is added
                // to both hands' v, so the two hands shift together.
                float slide = 0.12f * Mth.m_14031_(idle * 1.5f);
                if (left) {
                    u = -0.48f + 0.04f * Mth.m_14031_(w);
                    v = -0.78f + slide;
                    d = -0.58f;
                    g = 0.30f;
                } else {
                    // Only the right hand brushes, in a 1.40 to 2.75 window of a 3.8 cycle; the
                    // brush also raises g from 0.35 toward 0.90.
                    float brush = IdleActs.bell(idle % 3.8f, 1.40f, 1.75f, 2.35f, 2.75f);
                    u = 0.48f - 0.44f * Mth.m_14031_(PI * brush) + 0.04f * Mth.m_14089_(w);
                    v = -0.78f + slide + 0.30f * brush;
                    d = -0.58f - 0.18f * Mth.m_14031_(PI * brush);
                    g = 0.35f + 0.55f * brush;
                }
            }
        }
        // The results are written after the switch, so every branch must assign all four of u, v,
        // d and g. Java's definite-assignment rule enforces this at compile time.
        out[0] = u;
        out[1] = v;
        out[2] = d;
        out[3] = g;
        // Pull toward the focus point when this hand follows it.
        float lw = RummageAnim.follows(s, in.focusU, in.focusW, solo);
        // Each channel moves lw of the way to its target. With lw = 0.5, out[0] = 0.3 and focusU =
        // 0.7, out[0] becomes 0.5. The depth target is focusD shifted by -0.80.
        if (lw > 0f) {
            out[0] += (in.focusU - out[0]) * lw;
            out[1] += (in.focusV - out[1]) * lw;
            out[2] += (-0.80f + in.focusD - out[2]) * lw;
        }
    }

    /** Both hands resting on the station. */
    static void steady(PlayerAnim.In in, boolean left, float[] out) {
        // s mirrors the sideways offset: for kind 5 the right hand rests at u = +0.80 and the left
        // hand at -0.80.
        float s = left ? -1f : 1f;
        // Kinds 7, 10 and 11, and any unlisted kind, share the default resting point.
        switch (in.rumKind) {
            case 5 -> RummageAnim.openingPoint(in, 0.80f * s, -0.85f, -0.20f, out);
            case 6 -> RummageAnim.openingPoint(in, 0.38f * s, 0.00f, -0.35f, out);
            case 8 -> RummageAnim.openingPoint(in, 0.15f * s, 0.05f, -0.35f, out);
            case 9 -> RummageAnim.openingPoint(in, 0.30f * s, 1.35f, 0.60f, out);
            default -> RummageAnim.openingPoint(in, 0.60f * s, -0.90f, -0.20f, out);
        }
    }

    /** Hand target during the work grip, driven by the work time {@code t}. */
    static void work(PlayerAnim.In in, boolean left, float psi, float t, float[] out) {
        float s = left ? -1f : 1f;
        switch (in.rumKind) {
            case 5 -> {
                // Kind 5 chains its targets: from the start point toward a deeper point over 0.00
                // to 0.35, then out to depth -3.2 between 0.38 and 1.55, then back toward tB in a
                // bell from 1.15 to 1.72.
                RummageAnim.openingPoint(in, 0.30f * s, -0.08f, -1.25f, out);
                RummageAnim.openingPoint(in, 0.12f * s, 0.00f, -1.5f, tA);
                lerp(out, tA, IdleActs.ramp(t, 0.00f, 0.35f));
                RummageAnim.openingPoint(in, 0.95f * s, -0.25f, -3.2f, tA);
                // The weight multiplies an entry ramp (0.38 to 0.62) by one minus an exit ramp
                // (1.05 to 1.55), so one target gives both the reach out and the withdrawal.
                lerp(out, tA, IdleActs.ramp(t, 0.38f, 0.62f) * (1f - IdleActs.ramp(t, 1.05f, 1.55f)));
                RummageAnim.openingPoint(in, 0.18f * s, 0.02f, -0.75f, tB);
                lerp(out, tB, IdleActs.bell(t, 1.15f, 1.32f, 1.48f, 1.72f));
                float h = IdleActs.bell(t, 0.40f, 0.55f, 0.90f, 1.15f); // tremble while reaching out
                // The tremble has amplitude 0.014 scaled by h, and the + s term offsets the phases
                // of the left and right hands. Only u and v shake.
                out[0] += 0.014f * Mth.m_14031_(t * 61f + s) * h;
                out[1] += 0.014f * Mth.m_14031_(t * 53f) * h;
            }
            case 6 -> { // three 0.5 s blows
                // Example t = 0.8: p = 1.6, blow s2 = 1, phase w2 = 0.6. The 2.999 cap keeps s2 at
                // most 2 once t reaches 1.5, which holds the last blow's end phase instead of
                // starting a fourth.
                float p = Math.min(t / 0.5f, 2.999f);
                int s2 = (int) p;
                float w2 = p - s2;
                if (left) {
                    float turn = IdleActs.bell(w2, 0.08f, 0.22f, 0.34f, 0.48f);
                    float grab = IdleActs.bell(w2, 0.68f, 0.75f, 0.82f, 0.95f);
                    // The left hand shifts 0.06 per blow, since s2 - 1 gives -1, 0 and +1, so each
                    // blow lands at a different spot.
                    float u = -0.38f + 0.06f * (s2 - 1) + 0.12f * turn;
                    float v = 0.02f - 0.05f * turn;
                    float d = -0.32f - 0.24f * turn + 0.10f * grab;
                    RummageAnim.openingPoint(in, u, v, d, out);
                } else {
                    // This branch runs only for the right hand, so its points are not mirrored by
                    // s.
                    RummageAnim.openingPoint(in, -0.12f, 0.02f, -0.15f, out);
                    RummageAnim.openingPoint(in, 0.25f, -0.35f, -2.9f, tA);
                    // The swing weight is an entry ramp over the first half of the blow, cut by an
                    // exit ramp from 0.62 to 0.76. While it is non-zero the arm pulls back toward
                    // depth -2.9.
                    float swing = IdleActs.ramp(w2, 0.00f, 0.50f) * (1f - IdleActs.ramp(w2, 0.62f, 0.76f));
                    lerp(out, tA, swing);
                    // A small 0.05 lift follows the swing, in a 0.76 to 1.00 window of the blow
                    // phase.
                    out[1] += 0.05f * IdleActs.bell(w2, 0.76f, 0.82f, 0.86f, 1.00f);
                    // After the third blow (t > 1.5) the hand blends toward a rest point over 0.1
                    // of work time, which overrides the held final phase.
                    if (t > 1.5f) {
                        RummageAnim.openingPoint(in, 0.90f, -0.75f, -1.4f, tA);
                        lerp(out, tA, IdleActs.ramp(t, 1.5f, 1.6f));
                    }
                }
            }
            case 7 -> {
                // Both hands are mirrored by s. They move to a deeper point over 0.00 to 0.22,
                // then two press windows (0.24 to 0.44 and 0.46 to 0.68) lower v by up to 0.18.
                // The windows do not overlap.
                RummageAnim.openingPoint(in, 0.56f * s, 0.18f, -0.32f, out);
                RummageAnim.openingPoint(in, 0.15f * s, 0.08f, -0.92f, tA);
                lerp(out, tA, IdleActs.ramp(t, 0.00f, 0.22f));
                float press = IdleActs.bell(t, 0.24f, 0.32f, 0.36f, 0.44f)
                        + IdleActs.bell(t, 0.46f, 0.54f, 0.58f, 0.68f);
                out[1] -= 0.18f * press;
            }
            case 8 -> {
                // 9.424778 is 3π per unit of t. The left hand circles at half that rate at a fixed
                // depth of 0.55, and the right hand circles around the centre.
                float w2 = 9.424778f * t;
                if (left) {
                    RummageAnim.openingPoint(in, -0.32f + 0.12f * Mth.m_14089_(w2 * 0.5f),
                            -0.44f + 0.10f * Mth.m_14031_(w2 * 0.5f), 0.55f, out);
                } else {
                    float rad = 0.32f * IdleActs.ramp(t, 0.00f, 0.20f); // circle radius grows in
                    RummageAnim.openingPoint(in, rad * Mth.m_14089_(w2), rad * Mth.m_14031_(w2),
                            -0.90f + 0.12f * Mth.m_14031_(w2 * 2f), out);
                }
            }
            case 9 -> {
                if (left) {
                    // The left hand slides sideways at a rate of 6.5 per unit of t, with a fast
                    // 58-rate tremble of 0.015 added.
                    float slide = 0.24f * Mth.m_14031_(t * 6.5f) + 0.015f * Mth.m_14031_(t * 58f);
                    RummageAnim.openingPoint(in, -0.20f + slide, 1.32f + 0.05f * Mth.m_14089_(t * 6.5f), 0.62f, out);
                } else {
                    // 10.681416 is 3.4π, the same rate body uses for kind 9.
                    float w2 = 10.681416f * t;
                    RummageAnim.openingPoint(in, 1.05f, 0.20f + 0.45f * Mth.m_14031_(w2),
                            -0.60f + 1.40f * Mth.m_14089_(w2), out);
                }
            }
            case 10 -> {
                // The two push windows (0.05 to 0.55 and 0.55 to 1.05) meet at 0.55, and the turn
                // window (0.44 to 0.62) spans the changeover. vib is multiplied by push, so the
                // hand shakes only while a push weight is non-zero.
                float push = IdleActs.bell(t, 0.05f, 0.35f, 0.42f, 0.55f)
                        + IdleActs.bell(t, 0.55f, 0.85f, 0.92f, 1.05f);
                float turn = IdleActs.bell(t, 0.44f, 0.50f, 0.55f, 0.62f);
                float vib = 0.012f * Mth.m_14031_(t * 62f) * push;
                RummageAnim.openingPoint(in, 0.48f * s + 0.06f * turn + vib, -0.76f + 0.68f * push,
                        -0.62f - 0.12f * turn, out);
            }
            case 11 -> {
                // Kind 11 goes from a close base point, out sideways to 0.72 * s in a bell from
                // 0.05 to 0.52, then toward a deep point over 0.48 to 0.62. A final press then
                // lowers v by up to 0.17.
                RummageAnim.openingPoint(in, 0.14f * s, -0.05f, -0.35f, out);
                RummageAnim.openingPoint(in, 0.72f * s, 0.08f, -0.25f, tA);
                lerp(out, tA, IdleActs.bell(t, 0.05f, 0.22f, 0.38f, 0.52f));
                RummageAnim.openingPoint(in, 0.18f * s, 0.05f, -0.85f, tB);
                lerp(out, tB, IdleActs.ramp(t, 0.48f, 0.62f));
                float press = IdleActs.bell(t, 0.58f, 0.66f, 0.72f, 0.82f);
                out[1] -= 0.17f * press;
            }
            // Kind 4 and any unlisted kind get a single centred point, the same for both hands.
            default -> RummageAnim.openingPoint(in, 0, 0, -0.50f, out);
        }
    }

    /**
     * Body posture offsets per station, five channels: driven by the work time while the work grip
     * runs, otherwise an idle sway on {@code t}.
     */
    static void body(PlayerAnim.In in, float t, float[] out) {
        out[4] = 0f;
        out[3] = 0f;
        out[2] = 0f;
        out[1] = 0f;
        out[0] = 0f;
        // The work branch returns at its end, so the idle switch below never mixes in.
        if (in.grab == 10 && in.grabT >= 0) {
            float k = in.grabT;
            switch (in.rumKind) {
                case 5 -> {
                    float prep = IdleActs.bell(k, 0.0f, 0.15f, 0.25f, 0.38f);
                    float drive = IdleActs.bell(k, 0.38f, 0.58f, 0.95f, 1.35f);
                    float settle = IdleActs.bell(k, 1.15f, 1.32f, 1.48f, 1.72f);
                    // Channel 0 goes +4.5 during prep, -8.5 during drive and +5.5 during settle.
                    // The settle window uses the same numbers as the tB bell in work for kind 5.
                    out[0] = 4.5f * prep - 8.5f * drive + 5.5f * settle;
                    out[1] = 2.0f * Mth.m_14031_(k * 5f) * drive;
                    out[3] = -0.015f * prep + 0.025f * drive - 0.018f * settle;
                    out[4] = 0.10f * Mth.m_14031_(k * 6f) * drive;
                }
                case 6 -> {
                    // The blow split is the same as in work for kind 6. Example k = 1.2: p = 2.4,
                    // w2 = 0.4, which lies inside the chamber window of 0.05 to 0.58.
                    float p = Math.min(k / 0.5f, 2.999f);
                    float w2 = p - (int) p;
                    float chamber = IdleActs.bell(w2, 0.05f, 0.36f, 0.46f, 0.58f);
                    float strike = IdleActs.bell(w2, 0.58f, 0.68f, 0.76f, 0.92f);
                    out[0] = -5.5f * chamber + 7.5f * strike;
                    out[1] = -3.5f * chamber + 4.2f * strike;
                    out[2] = -0.22f * chamber + 0.18f * strike;
                    out[3] = 0.018f * chamber - 0.032f * strike;
                    out[4] = -0.10f * chamber + 0.13f * strike;
                }
                case 7 -> {
                    // These are the same two press windows that work uses for kind 7, so the lean
                    // and the hand press share their timing.
                    float press = IdleActs.bell(k, 0.24f, 0.32f, 0.36f, 0.44f) + IdleActs.bell(k, 0.46f, 0.54f, 0.58f, 0.68f);
                    out[0] = 5.5f * press;
                    out[2] = 0.08f * Mth.m_14031_(k * 14f);
                    out[3] = -0.022f * press;
                    out[4] = 0.08f * press;
                }
                case 8 -> {
                    // The 3π rate matches work for kind 8, so the body sway keeps the period of
                    // the hand circle.
                    float w2 = k * 9.424778f;
                    out[0] = 2.4f * Mth.m_14031_(w2);
                    out[1] = 3.0f * Mth.m_14089_(w2);
                    out[2] = 0.10f * Mth.m_14089_(w2);
                    out[4] = 0.11f * Mth.m_14031_(w2 * 0.5f);
                }
                case 9 -> {
                    // The 3.4π rate matches the right hand's motion in work for kind 9.
                    float w2 = k * 10.681416f;
                    out[0] = 3.5f * Mth.m_14031_(w2);
                    out[1] = 2.6f * Mth.m_14089_(w2);
                    out[2] = -0.10f + 0.10f * Mth.m_14031_(w2);
                    out[3] = -0.015f * Mth.m_14031_(w2);
                    out[4] = -0.12f + 0.06f * Mth.m_14089_(w2);
                }
                case 10 -> {
                    // These are the same two push windows that work uses for kind 10.
                    float prep = IdleActs.bell(k, 0.05f, 0.35f, 0.42f, 0.55f) + IdleActs.bell(k, 0.55f, 0.85f, 0.92f, 1.05f);
                    out[0] = 5.8f * prep;
                    out[3] = -0.020f * prep;
                    out[4] = 0.14f * prep;
                }
                case 11 -> {
                    // The prep and press windows match work for kind 11.
                    float prep = IdleActs.bell(k, 0.05f, 0.22f, 0.38f, 0.52f);
                    float press = IdleActs.bell(k, 0.58f, 0.66f, 0.72f, 0.82f);
                    out[0] = 2.0f * prep + 5.2f * press;
                    out[1] = 4.0f * Mth.m_14031_(k * 9f) * prep;
                    out[2] = 0.14f * Mth.m_14031_(k * 9f) * prep;
                    out[3] = -0.020f * press;
                    out[4] = 0.09f * prep;
                }
            }
            return;
        }
        switch (in.rumKind) {
            case 4 -> {
                // Sway blends between two motions by how lit the station is.
                float l = PlayerAnim.clamp(in.rumLit, 0f, 1f);
                out[0] = 1.8f * Mth.m_14089_(t * 0.90f) * l + 1.5f * Mth.m_14031_(t * 1.3f) * (1f - l);
                out[1] = 2.2f * Mth.m_14031_(t * 1.15f) * l;
                out[2] = 0.07f * Mth.m_14031_(t * 1.15f);
                out[4] = 0.09f * Mth.m_14031_(t * 0.95f) * l - 0.08f * Mth.m_14031_(t * 1.3f) * (1f - l);
            }
            case 5 -> {
                out[0] = 2.0f * Mth.m_14031_(t * 0.95f);
                out[1] = 2.4f * Mth.m_14089_(t * 0.75f);
                out[2] = 0.08f * Mth.m_14089_(t * 0.75f);
                out[4] = 0.11f * Mth.m_14031_(t * 1.10f);
            }
            case 6 -> { // follows the idle tap cycle of the hands
                // This reuses the 4.2 cycle and the 0.65 to 1.80 tap window of the right hand's
                // idle for kind 6.
                float k = t % 4.2f;
                float w2 = IdleActs.bell(k, 0.65f, 0.90f, 1.50f, 1.80f);
                out[0] = 2.5f * w2;
                out[2] = -0.08f + 0.10f * w2;
                out[4] = 0.12f * Mth.m_14031_(t * 1.5f);
            }
            case 7 -> {
                out[1] = 2.4f * Mth.m_14031_(t * 1.35f);
                out[2] = 0.10f * Mth.m_14089_(t * 1.10f);
                out[4] = 0.09f * Mth.m_14031_(t * 1.35f);
            }
            case 8 -> {
                out[0] = 2.0f * Mth.m_14089_(t * 1.35f);
                out[1] = 2.6f * Mth.m_14031_(t * 1.35f);
                out[4] = 0.13f * Mth.m_14031_(t * 1.35f);
            }
            case 9 -> {
                // Kind 9 holds constant offsets: -0.10 on channel 2, and about -0.13 on channel 4
                // with a small sway.
                out[2] = -0.10f;
                out[4] = -0.13f + 0.06f * Mth.m_14031_(t * 1.80f);
            }
            case 10 -> {
                out[0] = 2.2f + 1.4f * Mth.m_14031_(t * 1.5f);
                out[4] = 0.14f * Mth.m_14089_(t * 1.2f);
            }
            case 11 -> {
                out[1] = 3.0f * Mth.m_14031_(t * 1.20f);
                out[2] = 0.14f * Mth.m_14031_(t * 1.20f);
                out[4] = 0.10f * Mth.m_14089_(t * 1.20f);
            }
            default -> {}
        }
    }

    // ================================================================================ props

    /** Items from the station's slots, drawn on the block while it is open. */
    static void renderSurface(AbstractClientPlayer p, RummageState st, PoseStack ps, MultiBufferSource buf,
            int light, float pt) {
        // Nothing is drawn unless the state is open, has an opening, and the player has a level.
        if (!st.isOpen() || st.opening() == null || p.m_9236_() == null) return;
        byte k = st.opening().kind();
        // Only station kinds and kind 4 draw surface items.
        if (!is(k) && k != 4) return;
        AABB box = st.opening().box();
        Vec3 pe = p.m_20318_(pt);
        // cx, cy and cz are the box centre and yMesh the box top, each made relative to pe. Items
        // are placed at these offsets in the pose stack.
        double cx = (box.f_82288_ + box.f_82291_) * 0.5 - pe.f_82479_;
        double cy = (box.f_82289_ + box.f_82292_) * 0.5 - pe.f_82480_;
        double yMesh = box.f_82292_ - pe.f_82480_;
        double cz = (box.f_82290_ + box.f_82293_) * 0.5 - pe.f_82481_;
        // bodyDeg comes from the two body fields blended by pt. Most surface items are turned by
        // 180 - bodyDeg so they follow the body.
        float bodyDeg = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        float bodyRad = bodyDeg * DEG;
        // Horizontal axes from the body yaw: (rx, rz) sideways, (fx, fz) forward.
        float rx = -Mth.m_14089_(bodyRad), rz = -Mth.m_14031_(bodyRad);
        float fx = -Mth.m_14031_(bodyRad), fz = Mth.m_14089_(bodyRad);
        // bt is the tick counter plus pt, a continuous time in ticks that drives spins, bobbing
        // and idle tilts.
        float bt = p.f_19797_ + pt;
        // wk is the work time while grab kind 10 runs and -1 otherwise. Every case tests wk >= 0
        // to choose between working and idle motion.
        float wk = st.grabKind() == 10 ? st.grabTime(pt) : -1f;
        ItemRenderer ir = Minecraft.m_91087_().m_91291_();
        // seed comes from the player's m_19879_ value. Items add small offsets to it (seed + 1,
        // seed + 10 + i), so each drawn item gets its own seed.
        int seed = p.m_19879_();
        switch (k) {
            case 4 -> { // items placed against the opening's face
                Direction face = st.opening().face();
                // (rx2, rz2) is the face's step along x and z, and (rx3, rz3) = (rz2, -rx2) is
                // perpendicular to it, so items can be spaced along the face. Example: a step of
                // (0, 1) gives a perpendicular of (1, 0).
                float rx2 = face.m_122429_(), rz2 = face.m_122431_();
                float rx3 = rz2, rz3 = -rx2;
                float ryaw = 180f - face.m_122435_();
                // The station counts as lit when rumLit exceeds 0.5. The fuel item then uses the
                // fixed light 0xF000F0 instead of the world light.
                boolean lit = PlayerMotion.of(p).in.rumLit > 0.5f;
                ItemStack inst = st.surfaceItem(p, 0);
                // Slot 0 sits 0.49 out along the face step and 0.04 back along the perpendicular,
                // 0.17 above the centre, tilted 18°.
                if (!inst.m_41619_()) uprightItem(ps, buf, light, p, inst,
                        cx + rx2 * 0.49 - rx3 * 0.04, cy + 0.17,
                        cz + rz2 * 0.49 - rz3 * 0.04, ryaw, 18f, 0.24f, seed);
                ItemStack fuel = st.surfaceItem(p, 1);
                if (!fuel.m_41619_()) uprightItem(ps, buf, lit ? 0xF000F0 : light, p, fuel,
                        cx + rx2 * 0.49, cy - 0.22, cz + rz2 * 0.49, ryaw + 10f, 24f, 0.24f, seed + 1);
                ItemStack dst = st.surfaceItem(p, 2);
                if (!dst.m_41619_()) surfaceItem3D(ps, buf, light, p, dst,
                        cx + rx2 * 0.52 + rx3 * 0.20, cy + 0.10,
                        cz + rz2 * 0.52 + rz3 * 0.20, ryaw - 20f, 0.25f, seed + 2);
            }
            case 5 -> {
                ItemStack melt = st.surfaceItem(p, 0);
                // absorb stays 0 while idle, which leaves the floating item at its resting height,
                // spin and tilt.
                float absorb = wk >= 0f ? IdleActs.bell(wk, 0.35f, 0.60f, 1.05f, 1.50f) : 0f;
                if (!melt.m_41619_()) { // floating, spinning item over the block
                    ps.m_85836_();
                    // The item bobs by 0.03 and rises a further 0.24 at full absorb.
                    ps.m_85837_(cx, yMesh + 0.27 + 0.03 * Mth.m_14031_(bt * 0.14f) + 0.24 * absorb, cz);
                    // The spin runs at 3.5 degrees per tick plus up to 160 extra at absorb = 1.
                    // The tilt halves, from 35 to 17.5, at full absorb.
                    ps.m_252781_(Axis.f_252436_.m_252977_(bt * 3.5f + absorb * 160f));
                    ps.m_252781_(Axis.f_252403_.m_252977_(35f * (1f - 0.5f * absorb)));
                    ps.m_85841_(0.40f, 0.40f, 0.40f);
                    ir.m_269491_(p, melt, ItemDisplayContext.FIXED, false, ps, buf, p.m_9236_(), light,
                            OverlayTexture.f_118083_, seed);
                    ps.m_85849_();
                }
                ItemStack lap = st.surfaceItem(p, 1);
                if (!lap.m_41619_()) surfaceItem3D(ps, buf, light, p, lap,
                        cx + rx * 0.24 - fx * 0.22, yMesh,
                        cz + rz * 0.24 - fz * 0.22, 180f - bodyDeg + 20f, 0.25f, seed + 1);
                // Three copies of the second item (or lapis while working) orbit the floating item.
                if (!melt.m_41619_() && (!lap.m_41619_() || wk >= 0f)) {
                    // When slot 1 is empty, the orbit shows a new Items.f_42534_ stack, built on
                    // every call.
                    ItemStack mark = lap.m_41619_() ? new ItemStack(Items.f_42534_) : lap;
                    // The orbit radius is 0.21 and shrinks to 0.21 * 0.55 = 0.1155 at absorb = 1.
                    float r = 0.21f * (1f - 0.45f * absorb);
                    for (int i = 0; i < 3; i++) {
                        // 2.0943952 is 2π/3, so the three copies sit 120° apart. They turn at 0.28
                        // radians per tick while working and 0.10 while idle.
                        float a = bt * (wk >= 0f ? 0.28f : 0.10f) + i * 2.0943952f;
                        double x = cx + Mth.m_14089_(a) * r,
                                y = yMesh + 0.25 + 0.025 * Mth.m_14031_(bt * 0.18f + i) + 0.24 * absorb,
                                z = cz + Mth.m_14031_(a) * r;
                        // a / DEG turns the radian angle back into degrees, and the +90 turns each
                        // copy relative to its orbit angle. The orbiting copies use the fixed
                        // light 0xF000F0.
                        uprightItem(ps, buf, 0xF000F0, p, mark, x, y, z, a / DEG + 90f, 25f, 0.14f, seed + 10 + i);
                    }
                }
            }
            case 6 -> {
                // When slot 0 is empty, the item falls back to slot 2.
                ItemStack workpiece = st.surfaceItem(p, 0);
                if (workpiece.m_41619_()) workpiece = st.surfaceItem(p, 2);
                if (!workpiece.m_41619_()) {
                    // mk is the phase within each 0.5 blow. For example, wk = 0.85 gives 1.7 % 1 =
                    // 0.7, inside the 0.65 to 0.92 strike window.
                    float mk = wk >= 0f ? wk / 0.5f % 1f : 0f;
                    float strike = wk >= 0f ? IdleActs.bell(mk, 0.65f, 0.74f, 0.80f, 0.92f) : 0f;
                    // A strike sinks the item by 0.01 and turns it a further 8°.
                    surfaceItem3D(ps, buf, light, p, workpiece, cx - rx * 0.06, yMesh - 0.01 * strike,
                            cz - rz * 0.06, 180f - bodyDeg - 15f + 8f * strike, 0.42f, seed);
                }
                ItemStack mat = st.surfaceItem(p, 1);
                if (!mat.m_41619_()) surfaceItem3D(ps, buf, light, p, mat, cx + rx * 0.22, yMesh,
                        cz + rz * 0.22, 180f - bodyDeg + 30f, 0.28f, seed + 1);
            }
            case 7 -> { // 3x3 grid of slots 1-9, drawn closer together while working
                float beat = wk >= 0f ? IdleActs.bell(wk, 0.05f, 0.25f, 0.55f, 0.75f) : 0f;
                for (int i = 1; i <= 9; i++) {
                    ItemStack is = st.surfaceItem(p, i);
                    if (is.m_41619_()) continue;
                    // Example i = 5: row 1, col 1, so rl = rb = 0 and the item sits at the centre.
                    // i = 1 gives row 0, col 0, which is 0.21 along -r and 0.21 along f.
                    int row = (i - 1) / 3, col = (i - 1) % 3;
                    // The beat shrinks the spacing to 45%, so 0.21 becomes 0.0945 at beat = 1.
                    float rl = (col - 1) * 0.21f * (1f - 0.55f * beat);
                    float rb = (1 - row) * 0.21f * (1f - 0.55f * beat);
                    surfaceItem3D(ps, buf, light, p, is, cx + rx * rl + fx * rb,
                            yMesh, cz + rz * rl + fz * rb, 180f - bodyDeg, 0.25f, seed + i);
                }
                // Slot 0 sits outside the grid, 0.32 along r and 0.26 against f, slightly raised.
                ItemStack pot = st.surfaceItem(p, 0);
                if (!pot.m_41619_()) surfaceItem3D(ps, buf, light, p, pot, cx + rx * 0.32 - fx * 0.26,
                        yMesh + 0.01, cz + rz * 0.32 - fz * 0.26, 180f - bodyDeg - 20f, 0.28f, seed);
            }
            case 8 -> {
                // This is the block at st.pos(), or the default state of Blocks.f_50016_ when
                // there is no position. In the latter case the BrewingStandBlock test below is
                // false for every slot.
                BlockState hs = st.pos() != null ? p.m_9236_().m_8055_(st.pos()) : Blocks.f_50016_.m_49966_();
                // off holds the sideways offsets and fb the forward ones. The middle bottle is set
                // 0.26 back while the outer two sit 0.12 forward.
                float[] off = {-0.26f, 0f, 0.26f}, fb = {0.12f, -0.26f, 0.12f};
                for (int i = 0; i < 3; i++) {
                    // Skip slots the block model already shows as a bottle.
                    boolean hasModelBottle = hs.m_60734_() instanceof BrewingStandBlock
                            && hs.m_61143_(BrewingStandBlock.f_50905_[i]);
                    ItemStack bot = st.surfaceItem(p, i);
                    // Empty slots are skipped, and so are slots whose block property f_50905_[i]
                    // is true.
                    if (bot.m_41619_() || hasModelBottle) continue;
                    // The tilt swings ±12° on wk while working and ±5° slowly on bt while idle;
                    // adding i gives each slot its own phase.
                    float tl = wk >= 0f ? 12f * Mth.m_14031_(wk * 8f + i) : 5f * Mth.m_14031_(bt * 0.12f + i * 2.1f);
                    uprightItem(ps, buf, light, p, bot, cx + rx * off[i] + fx * fb[i],
                            yMesh - 0.58, cz + rz * off[i] + fz * fb[i], 180f - bodyDeg + (i - 1) * 35f, tl, 0.26f, seed + i);
                }
                ItemStack ing = st.surfaceItem(p, 3);
                if (!ing.m_41619_()) {
                    ps.m_85836_();
                    // Slot 3 hovers 0.1 above the top with a 0.02 bob. While working it spins at
                    // 18 degrees per tick; otherwise it faces the body.
                    ps.m_85837_(cx, yMesh + 0.1 + 0.02 * Mth.m_14031_(bt * 0.15f), cz);
                    ps.m_252781_(Axis.f_252436_.m_252977_(wk >= 0f ? bt * 18f : 180f - bodyDeg));
                    ps.m_85841_(0.24f, 0.24f, 0.24f);
                    ir.m_269491_(p, ing, ItemDisplayContext.FIXED, false, ps, buf, p.m_9236_(), light,
                            OverlayTexture.f_118083_, seed + 3);
                    ps.m_85849_();
                }
                ItemStack per = st.surfaceItem(p, 4);
                // Slot 4 is drawn with the fixed light 0xF000F0, 0.72 below the top.
                if (!per.m_41619_()) surfaceItem3D(ps, buf, 0xF000F0, p, per, cx - rx * 0.22 + fx * 0.18,
                        yMesh - 0.72, cz - rz * 0.22 + fz * 0.18, 180f - bodyDeg, 0.20f, seed + 4);
            }
            case 9 -> { // first non-empty of slots 0-2, tilted on the block
                ItemStack cut = st.surfaceItem(p, 0);
                if (cut.m_41619_()) cut = st.surfaceItem(p, 1);
                if (cut.m_41619_()) cut = st.surfaceItem(p, 2);
                if (!cut.m_41619_()) {
                    // sw is a sideways sway of 0.06 on wk while working, or 0.03 on bt while idle.
                    float sw = wk >= 0f ? 0.06f * Mth.m_14031_(wk * 6.5f) : 0.03f * Mth.m_14031_(bt * 0.09f);
                    ps.m_85836_();
                    ps.m_85837_(cx + rx * (-0.04f + sw) - fx * 0.12f, yMesh + 0.07,
                            cz + rz * (-0.04f + sw) - fz * 0.12f);
                    // The item is turned by the body angle first, then tilted 38° and -22° about
                    // the other two axes. The order of the rotations sets the final pose.
                    ps.m_252781_(Axis.f_252436_.m_252977_(180f - bodyDeg));
                    ps.m_252781_(Axis.f_252529_.m_252977_(38f));
                    ps.m_252781_(Axis.f_252403_.m_252977_(-22f));
                    ps.m_85841_(0.42f, 0.42f, 0.42f);
                    ir.m_269491_(p, cut, ItemDisplayContext.FIXED, false, ps, buf, p.m_9236_(), light,
                            OverlayTexture.f_118083_, seed);
                    ps.m_85849_();
                }
            }
            case 10 -> {
                ItemStack loose = st.surfaceItem(p, 0);
                if (!loose.m_41619_()) {
                    // Slides forward with each push of the work stroke.
                    float strike = wk >= 0f ? IdleActs.bell(wk, 0.05f, 0.35f, 0.42f, 0.55f) + IdleActs.bell(wk, 0.55f, 0.85f, 0.92f, 1.05f) : 0f;
                    // yy moves the item along f, from -0.18 at rest to 0.06 at strike = 1.
                    float yy = -0.18f + 0.24f * strike;
                    surfaceItem3D(ps, buf, light, p, loose, cx + fx * yy, yMesh + 0.01, cz + fz * yy,
                            180f - bodyDeg, 0.45f, seed);
                }
                ItemStack edge = st.surfaceItem(p, 1);
                if (!edge.m_41619_()) surfaceItem3D(ps, buf, light, p, edge, cx + fx * 0.22f,
                        yMesh + 0.01, cz + fz * 0.22f, 180f - bodyDeg + 15f, 0.38f, seed + 1);
            }
            case 11 -> { // slots 0-3 in a staggered row
                for (int i = 0; i < 4; i++) {
                    ItemStack is = st.surfaceItem(p, i);
                    if (is.m_41619_()) continue;
                    // Example for i = 0..3: rl = -0.24, -0.07, 0.10, 0.27, and rb alternates -0.06
                    // and 0.06, so the row zigzags. Each item is turned 12° more than the one
                    // before.
                    float rl = -0.24f + i * 0.17f, rb = (i & 1) == 0 ? -0.06f : 0.06f;
                    surfaceItem3D(ps, buf, light, p, is, cx + rx * rl + fx * rb, yMesh, cz + rz * rl + fz * rb,
                            180f - bodyDeg + (i - 1) * 12f, 0.28f, seed + i);
                }
            }
        }
    }

    /** Draws an item on a surface: block models stand on it, flat items lie down. */
    private static void surfaceItem3D(PoseStack ps, MultiBufferSource buf, int light, AbstractClientPlayer p,
            ItemStack is, double x, double y, double z, float bodyDeg, float s, int seed) {
        ItemRenderer ir = Minecraft.m_91087_().m_91291_();
        boolean model3d = ir.m_174264_(is, p.m_9236_(), p, seed).m_7539_();
        ps.m_85836_();
        ps.m_85837_(x, y + (model3d ? s * 0.25f : 0.025f), z);
        ps.m_252781_(Axis.f_252436_.m_252977_(bodyDeg));
        if (!model3d) ps.m_252781_(Axis.f_252529_.m_252977_(90f));
        ps.m_85841_(s, s, s);
        ir.m_269491_(p, is, ItemDisplayContext.FIXED, false, ps, buf, p.m_9236_(), light,
                OverlayTexture.f_118083_, seed);
        ps.m_85849_();
    }

    /** Draws an upright item, turned by {@code bodyDeg} and tilted by {@code tiltDeg}. */
    private static void uprightItem(PoseStack ps, MultiBufferSource buf, int light, AbstractClientPlayer p,
            ItemStack is, double x, double y, double z, float bodyDeg, float tiltDeg, float s, int seed) {
        ps.m_85836_();
        ps.m_85837_(x, y, z);
        ps.m_252781_(Axis.f_252436_.m_252977_(bodyDeg));
        ps.m_252781_(Axis.f_252529_.m_252977_(tiltDeg));
        ps.m_85841_(s, s, s);
        Minecraft.m_91087_().m_91291_().m_269491_(p, is, ItemDisplayContext.FIXED, false, ps, buf, p.m_9236_(),
                light, OverlayTexture.f_118083_, seed);
        ps.m_85849_();
    }

    /**
     * Third-person tools in an empty hand: a hammer in the right hand (kind 6, or kind 11 at a
     * smithing table) and tongs in the left hand at kind 6 while slot 0 or 2 holds an item.
     */
    static void renderHandTool(PoseStack ps, MultiBufferSource buf, int light, AbstractClientPlayer p, RummageState st,
            PlayerModel<AbstractClientPlayer> model, boolean left) {
        if (!st.isOpen() || st.opening() == null || p.m_9236_() == null) return;
        boolean mainLeft = p.m_5737_() == HumanoidArm.LEFT;
        if (!p.m_21120_(left == mainLeft ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).m_41619_()) return;
        byte k = st.opening().kind();
        // anvilHammer needs kind 11, a non-null position, and a SmithingTableBlock at that
        // position.
        boolean anvilHammer = k == 11 && st.pos() != null
                && p.m_9236_().m_8055_(st.pos()).m_60734_() instanceof SmithingTableBlock;
        if (!left && (k == 6 || anvilHammer)) {
            ps.m_85836_();
            model.m_6002_(HumanoidArm.RIGHT, ps);
            ps.m_252781_(Axis.f_252529_.m_252977_(-90f));
            ps.m_252781_(Axis.f_252436_.m_252977_(180f));
            ps.m_252880_(0.0625f, 0.125f, -0.625f);
            drawHammer(ps, buf, light);
            ps.m_85849_();
        } else if (left && k == 6 && (!st.surfaceItem(p, 0).m_41619_() || !st.surfaceItem(p, 2).m_41619_())) {
            ps.m_85836_();
            model.m_6002_(HumanoidArm.LEFT, ps);
            ps.m_252781_(Axis.f_252529_.m_252977_(-90f));
            ps.m_252781_(Axis.f_252436_.m_252977_(180f));
            ps.m_252880_(-0.0625f, 0.125f, -0.625f);
            drawTongs(ps, buf, light);
            ps.m_85849_();
        }
    }

    /** First-person versions of the hammer and tongs, placed at the given fist position. */
    static void renderFpTool(AbstractClientPlayer p, PlayerAnim.In in, boolean left, float[] fist,
            PoseStack ps, MultiBufferSource buf, int light) {
        RummageState st = PlayerMotion.of(p).rm;
        if (!st.isOpen() || st.opening() == null || p.m_9236_() == null) return;
        byte k = in.rumKind;
        boolean anvilHammer = k == 11 && st.pos() != null
                && p.m_9236_().m_8055_(st.pos()).m_60734_() instanceof SmithingTableBlock;
        if (!left && (k == 6 || anvilHammer)) {
            // The strike phase is (grabT / 0.5) % 1 within each 0.5 blow. For example, grabT =
            // 0.85 gives 0.7, inside the 0.55 to 0.95 window, which turns the hammer back by up to
            // 18°. It is 0 when not working.
            float strike = in.grab == 10 && in.grabT >= 0f
                    ? IdleActs.bell((in.grabT / 0.5f) % 1f, 0.55f, 0.72f, 0.80f, 0.95f) : 0f;
            ps.m_85836_();
            ps.m_252880_(fist[0] - 0.08f, fist[1] - 0.03f, fist[2] + 0.10f);
            ps.m_252781_(Axis.f_252403_.m_252977_(82f - 18f * strike));
            ps.m_252781_(Axis.f_252529_.m_252977_(18f));
            ps.m_85841_(0.74f, 0.74f, 0.74f);
            drawHammer(ps, buf, light);
            ps.m_85849_();
        } else if (left && k == 6 && (in.grab == 0 || in.grab == 10) && (!st.surfaceItem(p, 0).m_41619_()
                || !st.surfaceItem(p, 2).m_41619_())) {
            ps.m_85836_();
            ps.m_252880_(fist[0] + 0.06f, fist[1] - 0.04f, fist[2] + 0.09f);
            ps.m_252781_(Axis.f_252403_.m_252977_(-78f));
            ps.m_252781_(Axis.f_252529_.m_252977_(16f));
            ps.m_85841_(0.74f, 0.74f, 0.74f);
            drawTongs(ps, buf, light);
            ps.m_85849_();
        }
    }

    /** Hammer built from scaled block models. */
    private static void drawHammer(PoseStack ps, MultiBufferSource buf, int light) {
        voxel(ps, buf, light, Blocks.f_50745_.m_49966_(), 0.00f, -0.070f, 0.000f, 0.065f, 0.045f, 0.065f);
        voxel(ps, buf, light, Blocks.f_50045_.m_49966_(), 0.00f,  0.100f, 0.000f, 0.050f, 0.320f, 0.050f);
        voxel(ps, buf, light, Blocks.f_50075_.m_49966_(), 0.00f,  0.230f, 0.000f, 0.068f, 0.035f, 0.068f);
        voxel(ps, buf, light, Blocks.f_50721_.m_49966_(), 0.00f,  0.280f, 0.000f, 0.105f, 0.105f, 0.200f);
        voxel(ps, buf, light, Blocks.f_50075_.m_49966_(), 0.00f,  0.280f, 0.000f, 0.082f, 0.082f, 0.235f);
    }

    /** Tongs built from scaled block models, tilted back. */
    private static void drawTongs(PoseStack ps, MultiBufferSource buf, int light) {
        ps.m_85836_();
        ps.m_252781_(Axis.f_252529_.m_252977_(-28f));
        voxel(ps, buf, light, Blocks.f_50721_.m_49966_(), -0.016f, 0.100f, 0.000f, 0.028f, 0.260f, 0.028f);
        voxel(ps, buf, light, Blocks.f_50721_.m_49966_(), 0.016f, 0.100f, 0.000f, 0.028f, 0.260f, 0.028f);
        voxel(ps, buf, light, Blocks.f_50075_.m_49966_(), 0.000f, 0.180f, 0.000f, 0.052f, 0.032f, 0.042f);
        voxel(ps, buf, light, Blocks.f_50721_.m_49966_(), 0.000f, 0.250f, -0.022f, 0.032f, 0.110f, 0.022f);
        voxel(ps, buf, light, Blocks.f_50721_.m_49966_(), 0.000f, 0.250f, 0.022f, 0.032f, 0.110f, 0.022f);
        ps.m_85849_();
    }

    /**
     * Draws one block model as a box of size (sx, sy, sz) centred on (cx, cy, cz); the translate
     * moves the model's corner back by half the size, and the scale applies after it. Example cy =
     * 0.10, sy = 0.32 gives a span from -0.06 to 0.26 in y, since a block model fills the unit
     * cube.
     */
    private static void voxel(PoseStack ps, MultiBufferSource buf, int light, BlockState bs,
            float cx, float cy, float cz, float sx, float sy, float sz) {
        ps.m_85836_();
        ps.m_252880_(cx - sx * 0.5f, cy - sy * 0.5f, cz - sz * 0.5f);
        ps.m_85841_(sx, sy, sz);
        Minecraft.m_91087_().m_91289_().renderSingleBlock(bs, ps, buf, light,
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
        ps.m_85849_();
    }

    // ================================================================================ effects

    /**
     * Particles and sounds for the station work. {@code k}/{@code ko} are the work time now and
     * before (negative when not working); {@code hands} holds both hand positions, three values each.
     * Sounds play at reduced volume for other players.
     */
    static void effects(AbstractClientPlayer p, byte kind, AABB box, float t, float k, float ko,
            double[] hands, boolean self, boolean audible) {
        Level lv = p.m_9236_();
        RandomSource r = p.m_217043_();
        // These are absolute world coordinates of the box centre and top, unlike the relative
        // offsets in renderSurface.
        double cx = (box.f_82288_ + box.f_82291_) * 0.5, cz = (box.f_82290_ + box.f_82293_) * 0.5;
        double y = box.f_82292_;
        // vol is 1 for the local player and 0.7 otherwise, and each sound multiplies its base
        // volume by it.
        float vol = self ? 1f : 0.7f, to = t - 0.05f;
        switch (kind) {
            case 4 -> {
                // Kind 4 emits only while flinchWeight is above 0.5, and only on even ticks.
                if (RummageAnim.flinchWeight(PlayerMotion.of(p).in) > 0.5f && p.f_19797_ % 2 == 0) {
                    lv.m_7106_(ParticleTypes.f_123744_, hands[0], hands[1], hands[2], (r.m_188500_() - 0.5) * 0.05, 0.04, (r.m_188500_() - 0.5) * 0.05);
                    lv.m_7106_(ParticleTypes.f_123762_, hands[0], hands[1], hands[2], 0, 0.05, 0);
                }
            }
            case 5 -> {
                if (p.f_19797_ % 2 == 0) {
                    // From a random hand toward a point above the block.
                    int e = r.m_188503_(2) * 3;
                    double ex = cx + (r.m_188500_() - 0.5) * 0.3, ey = y + 0.35 + r.m_188500_() * 0.2,
                            ez = cz + (r.m_188500_() - 0.5) * 0.3;
                    lv.m_7106_(ParticleTypes.f_123809_, hands[e], hands[e + 1], hands[e + 2], ex - hands[e], ey - hands[e + 1], ez - hands[e + 2]);
                }
                if (k >= 0) {
                    // This fires once at 0.42: a ring of 36 particles with radial speed 1.1 to
                    // 1.7, six particles at each hand, and a sound.
                    if (crossed(k, ko, 0.42f)) {
                        for (int i = 0; i < 36; i++) {
                            double ang = r.m_188500_() * Math.PI * 2, rad = 1.1 + r.m_188500_() * 0.6;
                            lv.m_7106_(ParticleTypes.f_123809_, cx, y + 0.45, cz, Math.cos(ang) * rad, r.m_188500_() * 1.2 - 0.3, Math.sin(ang) * rad);
                        }
                        for (int e = 0; e < 2; e++) {
                            for (int i = 0; i < 6; i++) {
                                lv.m_7106_(ParticleTypes.f_123810_, hands[e * 3], hands[e * 3 + 1], hands[e * 3 + 2],
                                        (r.m_188500_() - 0.5) * 0.04, 0.03 + r.m_188500_() * 0.05, (r.m_188500_() - 0.5) * 0.04);
                            }
                        }
                        if (audible) lv.m_7785_(cx, y, cz, SoundEvents.f_276532_, SoundSource.BLOCKS, 0.6f * vol, 1.2f, false);
                    }
                    // Between 0.42 and 1.15 each hand emits a downward particle on every call.
                    if (k > 0.42f && k < 1.15f) {
                        for (int e = 0; e < 2; e++) {
                            lv.m_7106_(ParticleTypes.f_123809_, hands[e * 3], hands[e * 3 + 1] + 0.1, hands[e * 3 + 2],
                                    (r.m_188500_() - 0.5) * 0.8, -0.6, (r.m_188500_() - 0.5) * 0.8);
                        }
                    }
                    // At 1.32, which falls inside the settle window, the effect adds sparks and a
                    // sound.
                    if (crossed(k, ko, 1.32f)) {
                        sparks(lv, r, cx, y + 0.35, cz, 10, ParticleTypes.f_123808_);
                        if (audible) lv.m_7785_(cx, y, cz, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.55f * vol, 1.35f, false);
                    }
                }
            }
            case 6 -> {
                // The idle tap fires when t % 4.2 passes 1.15, for example t = 1.17 with to =
                // 1.12. At the wrap, t = 4.22 gives 0.02 while to gives 4.17, so crossed is false
                // and no extra beat fires.
                if (k < 0 && crossed(t % 4.2f, to % 4.2f, 1.15f)) { // idle tap
                    // Only the first hand's triple is used for the tap.
                    sparks(lv, r, hands[0], y + 0.04, hands[2], 3, ParticleTypes.f_175830_);
                    if (audible) lv.m_7785_(cx, y, cz, SoundEvents.f_11670_, SoundSource.BLOCKS, 0.25f * vol, 1.6f + r.m_188501_() * 0.2f, false);
                }
                for (int i = 0; i < 3; i++) { // one burst per blow
                    // The blow instants are 0.36, 0.86 and 1.36, one burst each, on the same 0.5
                    // spacing as the blows in work.
                    if (k < 0 || !crossed(k, ko, 0.36f + i * 0.5f)) continue;
                    double hx = hands[0], hz = hands[2];
                    sparks(lv, r, hx, y + 0.05, hz, 12, ParticleTypes.f_175830_);
                    sparks(lv, r, hx, y + 0.05, hz, 6, ParticleTypes.f_123797_);
                    sparks(lv, r, hx, y + 0.05, hz, 2, ParticleTypes.f_123756_);
                    lv.m_7106_(ParticleTypes.f_123762_, hx, y + 0.08, hz, 0, 0.04, 0);
                    if (audible) lv.m_7785_(hx, y, hz, SoundEvents.f_11667_, SoundSource.BLOCKS, 0.55f * vol, 1.35f + r.m_188501_() * 0.25f, false);
                }
            }
            case 7 -> {
                // The two press instants are 0.33 and 0.55, each inside one of the press windows
                // of work for kind 7.
                if (k >= 0 && (crossed(k, ko, 0.33f) || crossed(k, ko, 0.55f))) {
                    sparks(lv, r, cx, y + 0.05, cz, 5, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()));
                    if (audible) lv.m_7785_(cx, y, cz, SoundEvents.f_12634_, SoundSource.BLOCKS, 0.45f * vol, 1.1f + r.m_188501_() * 0.2f, false);
                }
            }
            case 8 -> {
                // While idle, kind 8 emits one particle at the first hand every 12 ticks.
                if (k < 0 && p.f_19797_ % 12 == 0) {
                    lv.m_7106_(ParticleTypes.f_123771_, hands[0], hands[1], hands[2], 0, 0.02, 0);
                }
                if (k >= 0) {
                    // While working, a particle appears at the first hand on every call and at the
                    // block on every other tick. The sound plays once, as the work time passes
                    // 0.05.
                    lv.m_7106_(ParticleTypes.f_123806_, hands[0], hands[1] - 0.1, hands[2], 0, 0.03, 0);
                    if (p.f_19797_ % 2 == 0) {
                        lv.m_7106_(ParticleTypes.f_123771_, cx + (r.m_188500_() - 0.5) * 0.3, y - 0.1, cz + (r.m_188500_() - 0.5) * 0.3, 0, 0.04, 0);
                    }
                    if (crossed(k, ko, 0.05f) && audible) {
                        lv.m_7785_(cx, y, cz, SoundEvents.f_11772_, SoundSource.BLOCKS, 0.35f * vol, 1.3f, false);
                    }
                }
            }
            case 9 -> {
                // While idle, kind 9 beats at 1.40 in a 3.4 cycle. While working, it emits only
                // before 1.40, on every third tick, with sparks from the second hand
                // (hands[3..5]).
                if (k < 0 && crossed(t % 3.4f, to % 3.4f, 1.40f)) {
                    sparks(lv, r, cx, box.f_82292_ - 0.05, cz, 3, ParticleTypes.f_175830_);
                }
                if (k >= 0 && k < 1.40f) {
                    if (p.f_19797_ % 3 == 0) {
                        sparks(lv, r, cx, box.f_82292_ - 0.02, cz, 2, ParticleTypes.f_175830_);
                        sparks(lv, r, hands[3], hands[4], hands[5], 1, ParticleTypes.f_123797_);
                    }
                    if (crossed(k, ko, 0.05f) && audible) {
                        lv.m_7785_(cx, y, cz, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.5f * vol, 1.0f, false);
                    }
                }
            }
            case 10 -> {
                // Particles run only inside the windows 0.22 to 0.46 and 0.72 to 0.96, with the
                // sound on every third tick.
                if (k >= 0 && ((k > 0.22f && k < 0.46f) || (k > 0.72f && k < 0.96f))) {
                    sparks(lv, r, cx, y + 0.10, cz, 3, ParticleTypes.f_123797_);
                    sparks(lv, r, cx, y + 0.06, cz, 4, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()));
                    if (p.f_19797_ % 3 == 0 && audible) {
                        lv.m_7785_(cx, y, cz, SoundEvents.f_12446_, SoundSource.BLOCKS, 0.4f * vol, 1.4f + r.m_188501_() * 0.2f, false);
                    }
                }
            }
            case 11 -> { // sounds and sparks depend on whether the block is a smithing table
                if (k >= 0) {
                    // The block is read at the position built from centre x, box bottom and centre
                    // z. It chooses both the sounds and the spark count (10 against 5).
                    boolean anvil = lv.m_8055_(BlockPos.m_274561_(cx, box.f_82289_, cz)).m_60734_()
                            instanceof SmithingTableBlock;
                    if (crossed(k, ko, 0.25f) && audible) {
                        lv.m_7785_(cx, y, cz, anvil ? SoundEvents.f_11679_ : SoundEvents.f_11713_, SoundSource.BLOCKS,
                                0.45f * vol, 1f + r.m_188501_() * 0.2f, false);
                    }
                    if (crossed(k, ko, 0.66f)) {
                        sparks(lv, r, cx, y + 0.05, cz, anvil ? 10 : 5, anvil ? ParticleTypes.f_175830_ : ParticleTypes.f_123797_);
                        if (audible) lv.m_7785_(cx, y, cz, anvil ? SoundEvents.f_12471_ : SoundEvents.f_12635_, SoundSource.BLOCKS,
                                0.45f * vol, 1.2f + r.m_188501_() * 0.15f, false);
                    }
                }
            }
        }
    }

    /** True when {@code at} lies in (t0, t]. */
    private static boolean crossed(float t, float t0, float at) {
        // Example: ko = 0.40, k = 0.45, at = 0.42 gives true; on the next call ko = 0.45 gives
        // false, so an event fires once per pass. A start exactly at the mark (t0 == at) gives
        // false.
        return t0 < at && t >= at;
    }

    /**
     * Spawns n particles at one point with a random horizontal speed of ±0.175 and an upward speed
     * of 0.08 to 0.28. n = 0 spawns none.
     */
    private static void sparks(Level lv, RandomSource r, double x, double y, double z, int n, ParticleOptions type) {
        for (int i = 0; i < n; i++) {
            lv.m_7106_(type, x, y, z, (r.m_188500_() - 0.5) * 0.35, 0.08 + r.m_188500_() * 0.2, (r.m_188500_() - 0.5) * 0.35);
        }
    }

    /**
     * These are scratch targets shared by work. Each use writes them before reading, so nothing
     * carries over between calls, but out must not be either array.
     */
    private static final float[] tA = new float[3], tB = new float[3];

    /**
     * Moves out a fraction t of the way toward b on three channels: t = 0 keeps out, and t = 1
     * copies b. For example, t = 0.25 from 0 toward 0.8 gives 0.2.
     */
    private static void lerp(float[] out, float[] b, float t) {
        out[0] += (b[0] - out[0]) * t;
        out[1] += (b[1] - out[1]) * t;
        out[2] += (b[2] - out[2]) * t;
    }
}
