/*
 * Draws a held trident in first person with its own arm pose. wants decides whether to take over
 * from normal rendering. frame turns use time into a 4x4 item matrix that blends a carry pose, a
 * raised pose and a drawn pose. draw renders the item through that matrix, then draws the gripping
 * arm at fist, and optionally a second guide arm on the other side. All tuning values are mutable
 * statics read at call time.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.evviria.recrafted.compat.AnimCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix4f;

final class TridentFp {
    private TridentFp() {}

    /**
     * Returns false for non-tridents, when AnimCompat reports it draws the hands, when the baked
     * model's m_7521_ flag is false, or when the lookup throws. Each of these leaves normal
     * rendering in charge.
     */
    static boolean wants(Minecraft mc, AbstractClientPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof TridentItem)
                || AnimCompat.holdMyItemsDrawsHands()) {
            return false;
        }
        try {
            BakedModel model = mc.m_91291_().m_174264_(stack, player.m_9236_(), player, 0);
            return model.m_7521_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adding the partial tick pt keeps the pose smooth between whole ticks.
     */
    static float useTicks(AbstractClientPlayer p, float pt) {
        return (float) p.m_21252_() + pt;
    }

    /**
     * View-space positions; frame mirrors x for the left hand. The ELEV values are degrees of
     * barrel tilt.
     */
    static float[] CARRY = {0.50f, -0.58f, -0.74f};
    static float[] RAISED = {0.36f, -0.10f, -0.80f};
    static float[] DRAWN = {0.42f, -0.05f, -0.64f};
    static float ELEV_CARRY = 62f;
    static float ELEV_RAISED = 4f;
    static float ELEV_DRAWN = 8f;
    static float ROLL = 0f;
    static float TOE = 3f;
    static float GRIP = -0.80f;

    /**
     * The raise ends at tick 4, while the draw runs from tick 2 to tick 10, so the two overlap.
     */
    static final float RAISE_TICKS = 4.0f;
    static final float FULL_TICKS = 10.0f;

    /**
     * When up and drawP are both 0, c equals CARRY and the barrel tilts by 62°. When both are 1, c
     * equals DRAWN and the tilt is 8°.
     */
    static float[] frame(float[] offset, boolean left, float equip, float useT) {
        float side = left ? -1f : +1f;
        float up = PlayerAnim.smooth(FpRig.clamp(useT / RAISE_TICKS, 0f, 1f));
        float drawP = PlayerAnim.smooth(FpRig.clamp((useT - 2.0f) / (FULL_TICKS - 2f), 0f, 1f));
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            float base = CARRY[i] + (RAISED[i] - CARRY[i]) * up;
            c[i] = base + (DRAWN[i] - RAISED[i]) * drawP;
        }
        c[0] *= side;
        // Tremor only starts after FULL_TICKS and builds over 8 ticks; it shakes both the position
        // and the elevation, at 40° per unit of jit.
        float tremor = FpRig.clamp((useT - FULL_TICKS) / 8f, 0f, 1f);
        float wob = (float) Math.sin(useT * 1.3f) * 0.006f * drawP;
        float jit = ((float) Math.sin(useT * 3.7f) * 0.6f
                + (float) Math.sin(useT * 5.9f + 1.0f) * 0.4f) * 0.0045f * tremor;
        c[0] += offset[0] + jit * side;
        c[1] += offset[1] + equip * -0.6f + wob + jit;
        c[2] += offset[2];
        float elev = ELEV_CARRY + (ELEV_RAISED - ELEV_CARRY) * up
                + (ELEV_DRAWN - ELEV_RAISED) * drawP + jit * 40f;
        float toe = side * TOE * up;
        float ce = 0.017453292f;
        float ex = elev * ce, tx = toe * ce;
        // The barrel is a unit vector that points along -z at zero elevation and zero toe, tilts
        // upward by elev and turns sideways by toe.
        float[] barrel = {(float) (Math.sin(tx) * Math.cos(ex)),
                (float) Math.sin(ex), (float) (-Math.cos(tx) * Math.cos(ex))};
        float[] wUp = {0f, 1f, 0f};
        // Removes the barrel part from world up to get an axis at right angles to it. When the
        // barrel is almost vertical this collapses, so the side axis is used instead.
        float d = wUp[1] * barrel[1];
        float[] x = FpRig.nrm(new float[]{-barrel[0] * d,
                wUp[1] - barrel[1] * d, -barrel[2] * d});
        if (Math.abs(barrel[1]) > 0.98f) x = FpRig.nrm(new float[]{side, 0f, 0f});
        float[] y = cross(barrel, x);
        float rl = side * ROLL * ce;
        float cr = (float) Math.cos(rl), sr = (float) Math.sin(rl);
        // Rotates x toward y around the barrel by ROLL; with ROLL=0 it is unchanged.
        x = new float[]{x[0] * cr + y[0] * sr, x[1] * cr + y[1] * sr, x[2] * cr + y[2] * sr};
        float[] z = cross(x, barrel);
        // Columns are x, barrel and z, with the translation in slots 12–14.
        float[] m = FpRig.id();
        m[0] = x[0]; m[1] = x[1]; m[2] = x[2];
        m[4] = barrel[0]; m[5] = barrel[1]; m[6] = barrel[2];
        m[8] = z[0]; m[9] = z[1]; m[10] = z[2];
        // The translation is set so that the local point (0, GRIP, 0) lands exactly on c.
        m[12] = c[0] - barrel[0] * GRIP;
        m[13] = c[1] - barrel[1] * GRIP;
        m[14] = c[2] - barrel[2] * GRIP;
        return m;
    }

    static float[] fist(float[] frame) {
        return FpRig.pt(frame, 0f, GRIP, 0f);
    }

    /**
     * Returns false only when item rendering throws; the pose is popped on both paths.
     */
    static boolean draw(Minecraft mc, AbstractClientPlayer p, ItemStack stack, float[] offset,
                boolean left, float equip, float pt, boolean guide,
                PoseStack pose, MultiBufferSource buf, int light) {
        float useT = useTicks(p, pt);
        float[] fr = frame(offset, left, equip, useT);
        try {
            pose.m_85836_();
            pose.m_252931_(new Matrix4f().set(FpRig.tr(fr, 0.5f, 0.5f, 0.5f)));
            mc.m_91291_().m_269491_(p, stack, ItemDisplayContext.NONE, left, pose, buf,
                    p.m_9236_(), light, OverlayTexture.f_118083_,
                    p.m_19879_() + ItemDisplayContext.FIRST_PERSON_RIGHT_HAND.ordinal());
            pose.m_85849_();
        } catch (Throwable t) {
            pose.m_85849_();
            return false;
        }
        float side = left ? -1f : +1f;
        boolean slim = PlayerClient.slim(p);
        float up = PlayerAnim.smooth(FpRig.clamp(useT / RAISE_TICKS, 0f, 1f));
        // Arm twist blends from 12° to TWIST as up rises, mirrored by side: -20° for the right
        // hand at full raise.
        float rot = side * (12f + (TWIST - 12f) * up);
        float[] sh = new float[3];
        for (int i = 0; i < 3; i++) sh[i] = FpRig.SH[i] + (SH_THROW[i] - FpRig.SH[i]) * up;
        PlayerClient.drawArm(p, FpRig.armOps(fist(fr), left, slim,
                new float[]{offset[0] * 0.35f, offset[1] * 0.45f, offset[2] * 0.30f}, rot, sh),
                left, pose, buf, light);
        if (guide && up > 0.02f) {
            float[] g = new float[3];
            // The guide hand blends from AIM_LOW to AIM, and -side puts it opposite the trident
            // hand.
            for (int i = 0; i < 3; i++) g[i] = AIM_LOW[i] + (AIM[i] - AIM_LOW[i]) * up;
            g[0] *= -side;
            g[0] += offset[0] * 0.5f;
            g[1] += offset[1] * 0.5f;
            PlayerClient.drawArm(p, FpRig.armOps(g, !left, slim,
                    new float[]{0f, 0f, 0f}, -side * AIM_TWIST, SH_AIM),
                    !left, pose, buf, light);
        }
        return true;
    }

    static float[] AIM = {0.30f, -0.34f, -0.74f};
    static float[] AIM_LOW = {0.40f, -0.98f, -0.60f};
    static float AIM_TWIST = 20f;

    static float[] SH_THROW = {1.00f, -1.25f, 0f};
    static float TWIST = -20f;
    static float[] SH_AIM = {0.45f, -1.15f, -0.10f};

    /**
     * Right-handed cross product; frame uses it so that x, barrel and z form a consistent basis.
     */
    static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }
}
