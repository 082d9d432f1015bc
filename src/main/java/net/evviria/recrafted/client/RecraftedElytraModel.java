/*
 * Computes each frame's elytra wing rotations and pivots for a client player. A ground pose is
 * built from walk, sprint, sneak, air, ride and move inputs, and a flight pose from air speed,
 * pitch, turning and strafing; the smoothed glide level G blends the two. Inputs and body and leg
 * angles come from PlayerMotion.of(entity), which also keeps the eased wing angles between frames.
 * calcMinClearX sets a floor on the wing X angle so the wings clear the hips, legs and torso. The
 * result goes onto the wing parts and is copied back onto the entity.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.moves.Moves;
import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Elytra model whose wings follow the animated body and legs on the ground
 * and spread, tilt and roll while gliding.
 */
public class RecraftedElytraModel extends ElytraModel<AbstractClientPlayer> {

    /**
     * Both wing parts are found by name in the constructor, and m_6973_ overwrites their fields on
     * each call that passes the early return.
     */
    private final ModelPart leftWing;
    private final ModelPart rightWing;

    public RecraftedElytraModel(ModelPart root) {
        super(root);
        this.leftWing = root.m_171324_("left_wing");
        this.rightWing = root.m_171324_("right_wing");
    }

    // ========== GEOMETRY CALCULATION ==========

    // Minimum wing X angle that keeps the wing clear of the hip, the swung leg
    // and the tilted torso.
    private static float calcMinClearX(float xLeg, float zHip, float xTorso) {
        // Negative leg swing or hip offset is clipped to 0, so a leg swung the other way never
        // lowers the floor below what a straight leg needs.
        float xl = Math.max(0, xLeg);
        float zh = Math.max(0, zHip);

        float sinXL = (float) Math.sin(xl), cosXL = (float) Math.cos(xl);

        // How far back the hip, the leg and the torso reach
        float zBackOfHip    = zh + 2.45f * cosXL;
        float zBackOfLeg    = zh + 9.2f  * sinXL + 2.45f * cosXL;
        float zBackOfTorso  = 11.5f * (float) Math.sin(xTorso) + 2.45f * (float) Math.cos(xTorso);

        // Sine of the X angle needed to clear each of them
        float sinNeeded1 = (zBackOfHip   - 0.4f) / 10.2f;
        float sinNeeded2 = (zBackOfLeg   - 0.4f) / 18.2f;
        // xTorso is not clipped, so a torso tilted the other way lowers this term. At xTorso = 0.5
        // the reach is about 7.66, the sine is 0.6155 and the result is about 0.663 rad.
        float sinNeeded3 = (zBackOfTorso - 0.4f) / 11.8f;

        // Use the highest, within absolute limits (0.258819 ≈ sin15°, 0.72 ≈ sin46°)
        float arg = PlayerAnim.clamp(Math.max(sinNeeded3, Math.max(sinNeeded1, sinNeeded2)), 0.258819f, 0.72f);
        // The clamp keeps the asin argument inside [-1, 1], so the result is never NaN.
        return (float) Math.asin(arg);
    }

    @Override
    public void m_6973_(AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                      float ageInTicks, float netHeadYaw, float headPitch) {
        // The base pose is set first; if the early return fires, that pose is what renders.
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (!PlayerAnimConfig.enabled() || entity.m_5803_() || entity.m_5833_()) return;
        PlayerMotion m = PlayerMotion.of(entity);
        PlayerAnim.In in = m.in;

        // Intensity and glide levels
        final float k = in.intensity;
        final float G  = PlayerAnim.smooth(in.glide);

        // Walk-state scalars
        final float la = Math.min(1f, in.limbAmount);
        // gr is zero whenever ride is nonzero, and otherwise falls as any of water, swim, crawl,
        // glide, paraglide or climb rises, which fades out every walk-state term.
        final float gr = (1f - in.water) * (1f - in.swim) * (1f - in.crawl) * (1f - G)
                       * (1f - in.paraglide) * (1f - in.climb) * (in.ride == 0 ? 1f : 0f);
        // Sneaking intensity
        final float sne = PlayerAnim.smooth(in.sneakW) * gr;
        final float sp = in.sprint * gr;
        // For example, la = 0.4 gives walk 0.58 with no sprint or sneak, while sneak moves that
        // weight into snkW.
        final float walk = PlayerAnim.clamp(la * 1.45f, 0f, 1f) * (1f - sp) * (1f - sne) * gr;
        final float snkW = PlayerAnim.clamp(la * 2.85f, 0f, 1f) * (1f - sp) * sne;

        // p is the stride phase. s and c follow one stride, while s2 and c2 run at double rate, so
        // |c2| peaks twice per stride.
        final float p = in.limbSwing * 0.6662f;  // rad
        final float s = (float) Math.sin(p), c = (float) Math.cos(p);
        final float s2 = (float) Math.sin(p*2), c2 = (float) Math.cos(p*2);

        // Body twist and forward tilt, faded out while gliding
        final float by = m.modelBodyYRot * (1f - G);
        final float bx = Math.max(0f, m.modelBodyXRot) * (1f - G);

        // Leg swings (clipped to 0 for clearance calc)
        final float rx  = Math.max(0f, Math.max(m.modelRLegXRot, c * la * gr));
        final float lx  = Math.max(0f, Math.max(m.modelLLegXRot, -c * la * gr));
        final float ab = Math.max(rx, lx);

        // Air/fall amounts, excluding paraglide, glide and climb
        final float air = in.air * (1f - in.paraglide) * (1f - G) * (1f - in.climb);
        // A vertical speed of -0.25 gives fall 0.55 and jump 0; rising at 0.25 gives jump 0.5.
        final float fall = PlayerAnim.clamp(-in.vy * 2.2f, 0f, 1f);
        final float jump = PlayerAnim.clamp(in.vy * 2.0f, 0f, 1f);
        final float land = in.land;
        final float ss = in.sprintStop;

        // Breeze body sway
        final float br = (float) Math.sin(in.age * 0.07f);
        final float mgb = (float) Math.sin(in.age * 0.15f + 0.8f); // faster breeze

        // ── GROUND PROFILE ─────────
        float gdX     = 0.2617994f + (0.2f * walk + 0.34f * sp * la + 0.38f * sne + 0.08f * snkW) * k
                         + (0.14f * ab + 0.035f * Math.abs(c2) * (walk + sp * la)) * k
                         + (0.44f * fall * air - 0.05f * jump * air + 0.32f * land + 0.34f * ss) * k
                         + 0.02f * br * k - 0.08f * (in.swim + in.crawl);

        // Keep the wings above the X angle needed to clear legs and torso
        float minClr = Math.max(calcMinClearX(m.modelLLegXRot, m.modelLLegZ, bx),
                calcMinClearX(m.modelRLegXRot, m.modelRLegZ, bx));
        // Riding raises the floor. For ride 1 the extra amount pulses with ridePhase, scaled by
        // rideSpeed.
        if (in.ride == 1) {
            minClr = Math.max(minClr, 0.46f + 0.08f * Math.abs((float) Math.sin(in.ridePhase)) * in.rideSpeed);
        } else if (in.ride == 2 || in.ride == 3) {
            minClr = Math.max(minClr, 0.28f);
        }
        if (in.swim > 0.01f || in.crawl > 0.01f) {
            // When swim + crawl reaches 1 or more, the floor is scaled by 0.55.
            minClr *= 1f - 0.45f * Math.min(1f, in.swim + in.crawl);
        }
        // With lx = 0.5, rx = 0 and k = 1, the left wing gains 0.0225 and the right loses 0.0225
        // before each is raised to minClr.
        float gdL = Math.max(gdX + 0.045f * (lx - rx) * k, minClr);
        float gdR = Math.max(gdX + 0.045f * (rx - lx) * k, minClr);

        // Z spread outward
        float gxbase  = 0.2617994f + (0.12f * walk + 0.22f * sp * la + 0.28f * sne + 0.07f * snkW) * k
                         + (0.06f * ab + 0.035f * Math.abs(s) * (walk + sp * la)) * k
                         + (0.38f * fall * air + 0.24f * land + 0.22f * ss) * k
                         + 0.016f * br * k - 0.06f * (in.swim + in.crawl);
        // brac is limited to ±0.12, reached at turnYaw ±12.
        float brac    = Mth.m_14036_(in.turnYaw * 0.010f, -0.12f, 0.12f);
        // Left Z is negative and right Z is positive. The Math.max terms only ever add outward
        // spread, so with by = 0.3 and brac = 0 the left wing opens by 0.066 more and the right
        // gets nothing.
        float gdLZ    = -(gxbase + (0.06f * lx + 0.03f * s2 * (walk + sp * la) + 0.04f * mgb * fall * air) * k
                            + Math.max(0f, by * 0.22f + brac));  // clamp: only spread outward
        float gdRZ    = gxbase + (0.06f * rx - 0.03f * s2 * (walk + sp * la) - 0.04f * mgb * fall * air) * k
                            + Math.max(0f, -by * 0.22f - brac);

        // Y angles, scaled by intensity
        float gdLY    = (0.08726646f * sne + 0.06f * lx - 0.04f * s * (walk + sp * la) + by * 0.18f) * k;
        float gdRY    = (-0.08726646f * sne - 0.06f * rx - 0.04f * s * (walk + sp * la) + by * 0.18f) * k;

        // Per-move overrides
        if (in.moveKind >= 0 && in.moveT >= 0) {
            float len = Moves.len(in.moveKind);
            // When len is 0 or less, t and arc are 0. Otherwise arc rises from 0 to 1 at mid-move
            // and back to 0.
            float t = len > 0 ? Mth.m_14036_(in.moveT / len, 0f, 1f) : 0f;
            float arc = (float) Math.sin(t * Math.PI);
            // A positive weight stored in o3[MV_W] replaces the arc curve.
            float w = m.o3[PlayerAnim.MV_W] > 0 ? m.o3[PlayerAnim.MV_W] : arc;
            if (in.moveKind == 17) {
                mL_placeholder:
                {
                }
                minClr  = PlayerAnim.mix(minClr, 0.16f, w);
                gdL     = PlayerAnim.mix(gdL, 0.16f, w);
                gdR     = PlayerAnim.mix(gdR, 0.16f, w);
                gdLZ    = PlayerAnim.mix(gdLZ, -0.52f, w);
                gdRZ    = PlayerAnim.mix(gdRZ, +0.52f, w);
            } else if (in.moveKind == 8 || in.moveKind == 13) {
                // pull the wings in close
                minClr  = PlayerAnim.mix(minClr, 0.14f, w);
                gdL     = PlayerAnim.mix(gdL, 0.14f, w);
                gdR     = PlayerAnim.mix(gdR, 0.14f, w);
                gdLZ    = PlayerAnim.mix(gdLZ, -0.16f, w);
                gdRZ    = PlayerAnim.mix(gdRZ, +0.16f, w);
            } else if (in.moveKind == 11 || in.moveKind == 12 || in.moveKind == 18) {
                // At mid-move with k = 1, b is 0.22, which raises both X angles and spreads both Z
                // angles outward.
                float b = 0.22f * arc * k;
                gdL += b;  gdR += b;  gdLZ -= b;  gdRZ += b;
            }
        }

        // ── FLIGHT PROFILE ──────
        float spd = PlayerAnim.clamp((in.airSpeed - 0.30f) / 1.10f, 0f, 1f);
        float P   = PlayerAnim.clamp((in.pitch   - 14f)   / 42f, 0f, 1f);
        // P rises from pitch 14 to 56, and Q from pitch -6 to -44.
        float Q   = PlayerAnim.clamp((-in.pitch   - 6f) / 38f, 0f, 1f);
        float sup = PlayerAnim.clamp(-in.turnPitch * 0.11f, 0f, 0.90f);
        float sdn = PlayerAnim.clamp( in.turnPitch * 0.11f, 0f, 0.80f);
        float Hpos = PlayerAnim.clamp(Q * 0.78f + sup * 0.88f + in.back * 0.78f + (in.sneak ? 0.68f : 0f), 0f, 1f);
        // A full Hpos of 1 scales the sweep SW by 0.22, so the held-out pose wins over the swept
        // one.
        float SW  = PlayerAnim.clamp(Math.max(P, in.glideBoost * 0.88f + sdn * 0.45f) * (1f - Hpos * 0.78f), 0f, 1f);
        // During move 19 strafing adds no roll; the aileron terms below provide roll instead.
        float rollCurve = in.moveKind == 19 ? 0.0f : (-in.strafe);
        // For example, turnYaw 10 with no strafe gives den = 0.45, within the ±0.82 limit.
        float den = PlayerAnim.clamp(in.turnYaw * 0.045f + rollCurve * 0.52f, -0.82f, 0.82f);
        float ut  = (float) Math.sin(in.age * 0.28f);
        float uts = (float) Math.cos(in.age * 0.22f);
        float fb = (float) Math.sin(in.age * 0.72f) * (0.032f * Hpos + 0.024f * Math.abs(den));
        float utw = (float) Math.sin(in.age * 1.85f) * (0.022f * spd + 0.032f * SW + 0.028f * in.glideBoost);
        float utw2  = (float) Math.cos(in.age * 1.95f + 0.7f) * (0.022f * spd + 0.032f * SW + 0.028f * in.glideBoost);

        // With SW = 1 and nothing else, flyZ is about 0.34 plus a small sway, so a full sweep
        // folds the wings close.
        float flyZ     = 1.38f + 0.10f * ut * (1f - SW * 0.65f) + 0.34f * Hpos + 0.12f * sup - 1.04f * SW;
        float flyX     = 0.38f + 0.055f * uts * (1f - SW * 0.55f) + 0.42f * Hpos + 0.14f * sup - 0.04f * SW - 0.04f * sdn;

        // Move 19: directions 0 and 1 spread the wings wider, 2 and 3 roll them
        float aileronLR=0,aileronY=0;
        if (in.moveKind == 19) {
            final float ph19 = Mth.m_14036_(in.moveT / Moves.LEN[19], 0f, 1f);
            float arc19 = (float) Math.sin(ph19 * Math.PI);
            // Directions 0 and 1 give sign 0, direction 2 gives -1, and any other direction gives
            // +1.
            float v19sign = in.moveDir == 0 || in.moveDir == 1
                ? 0.0f : (in.moveDir == 2 ? -1.0f : 1.0f);
            flyX = in.moveDir == 0 || in.moveDir == 1
                ? Math.max(flyX, 0.54f + 0.22f * arc19) : flyX;
            flyZ = in.moveDir == 0 || in.moveDir == 1
                ? Math.max(flyZ, 1.56f + 0.18f * arc19) : Math.max(1.18f, flyZ - 0.14f * arc19);
            aileronLR = v19sign * 0.26f * arc19;
            aileronY  = v19sign * 0.14f * arc19;
        }

        // Z angles: wing spread
        float flyL    = - PlayerAnim.clamp(flyZ - den * 0.36f - aileronLR + fb + utw, 0.28f, 1.78f);
        float flyR    =   PlayerAnim.clamp(flyZ + den * 0.36f + aileronLR + fb + utw2, 0.28f, 1.78f);

        // X angles
        float flyXL    = PlayerAnim.clamp(flyX + den * 0.16f + aileronY + utw * 0.55f, 0.32f, 0.96f);
        float flyXR    = PlayerAnim.clamp(flyX - den * 0.16f - aileronY + utw2 * 0.55f, 0.32f, 0.96f);

        // Y angles
        float flyYL    = PlayerAnim.clamp(0.14f + 0.22f * Hpos - 0.06f * SW + den * 0.12f + ut * 0.04f, 0.05f, 0.52f);
        float flyYR    = PlayerAnim.clamp(-0.14f - 0.22f * Hpos + 0.06f * SW + den * 0.12f - ut * 0.04f, -0.52f, -0.05f);

        // G = 0 gives the pure ground pose and G = 1 the pure flight pose.
        final float lX = PlayerAnim.mix(gdL, flyXL, G);
        final float lY = PlayerAnim.mix(gdLY, flyYL, G);
        final float lZ  = PlayerAnim.mix(gdLZ, flyL, G);
        final float xR = PlayerAnim.mix(gdR, flyXR, G);
        final float rY = PlayerAnim.mix(gdRY, flyYR, G);
        final float rZ = PlayerAnim.mix(gdRZ, flyR, G);

        // Smooth toward the target pose once per frame
        final float bl = G > 0.10f ? 0.72f : 0.52f;
        // Minimum X while blending between ground and flight
        final float flightMinClearX = Math.max(minClr * (1f - G), 0.30f * G);
        final long   gf = PlayerClient.frame();
        // Easing advances only on the first call for a given PlayerClient.frame() value, so repeat
        // calls in that frame do not ease twice. Later calls in the frame only reapply the X
        // floor.
        if (m.elytraFrame != gf) {
            m.elytraFrame = gf;
            m.elytraLX = Math.max(PlayerAnim.mix(m.elytraLX, lX, bl), flightMinClearX);
            m.elytraLY = PlayerAnim.mix(m.elytraLY, lY, bl);
            m.elytraLZ = PlayerAnim.mix(m.elytraLZ, lZ,  bl);
            m.elytraRX = Math.max(PlayerAnim.mix(m.elytraRX, xR, bl), flightMinClearX);
            m.elytraRY = PlayerAnim.mix(m.elytraRY, rY, bl);
            m.elytraRZ = PlayerAnim.mix(m.elytraRZ, rZ,  bl);
        } else {
            m.elytraLX = Math.max(m.elytraLX, flightMinClearX);
            m.elytraRX = Math.max(m.elytraRX, flightMinClearX);
        }

        // ── ANCHOR: wings stay attached to back as body rotates ───────
        // On the ground the wing pivots follow the body twist;
        // while gliding they are pushed back along the spine.

        float w = k * (1f - G);
        float sinByRot = (float) Math.sin(by), cosByRot = (float) Math.cos(by);
        // When fully gliding with a body X rotation of 0 or less, both wings get the fixed 1.65
        // offset.
        float Av = (1.65f + 2.4f * Math.max(0f, m.modelBodyXRot)) * G;
        // With by = 0.5 and w = 1, this field moves from ±5 to about ±4.39.
        leftWing.f_104200_  = PlayerAnim.mix(5f, 5f * cosByRot, w);
        rightWing.f_104200_ = PlayerAnim.mix(-5f, -5f * cosByRot, w);
        leftWing.f_104201_  = m.modelBodyY * (1f - G);
        rightWing.f_104201_ = m.modelBodyY * (1f - G);
        // The opposite signs move one wing forward and the other back as the body twists; with by
        // = 0.5, w = 1 and G = 0, the values are about -1.82 and +1.82.
        leftWing.f_104202_  = -3.8f * sinByRot * w + Av;
        rightWing.f_104202_ = 3.8f * sinByRot * w + Av;

        // The parts take the eased values stored on m, not the raw targets computed above.
        leftWing.f_104203_ = m.elytraLX; leftWing.f_104204_ = m.elytraLY; leftWing.f_104205_ = m.elytraLZ;
        rightWing.f_104203_ = m.elytraRX; rightWing.f_104204_ = m.elytraRY; rightWing.f_104205_ = m.elytraRZ;

        // Store the wing rotation on the player
        entity.f_108542_  = (m.elytraLX + m.elytraRX) * 0.5f;
        entity.f_108543_  = m.elytraLY;
        entity.f_108544_  = m.elytraLZ;
    }

}
