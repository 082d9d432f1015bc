package net.evviria.recrafted.client;

/**
 * Crossbow animation: loading, aiming, the shot kick and the settle after loading.
 */
public final class CrossbowAnim {
    private CrossbowAnim() {
    }

    /* ===== [ Third person ] ===== */

    /**
     * Third-person body offsets: lean while loading, a slight turn while aiming, the shot
     * kick and the settle after loading.
     */
    static void third(final PlayerAnim.In in, final float[] out) {
        final float load = PlayerAnim.smooth(in.xbLoad);
        final float aim = PlayerAnim.smooth(in.xbAim);

        // Side sign: mirrored when the crossbow is in the left hand.
        final float s = in.xbLeft ? -1f : 1f;

        // Loading: lean and turn with the pull strength.
        if (load > 0f) {
            final float p = PlayerAnim.clamp(in.pull, 0f, 1f);
            final float tug = PlayerAnim.tug(p);
            out[14] += (2.5f + 1.5f * tug) * load;
            out[3] += (-0.16f - 0.06f * tug) * s * load;
            out[10] += -0.06f * load;
            out[12] += 0.05f * load;
        }
        if (aim > 0f) {
            out[3] += -0.12f * s * aim;
        }
        // Shot kick.
        final float k = kick(in.xbShotT);
        if (k > 0f) {
            out[14] -= 3.5f * k;
            out[3] += 0.06f * s * k;
            out[16] += 0.01f * k;
        }
        // Settle after loading.
        final float c = in.loadedT >= 0f ? PlayerAnim.snapBack(in.loadedT) : 0f;
        if (c != 0f) {
            out[14] -= 1.5f * c;
        }
    }

    /* ===== [ Arm base pose ] ===== */

    /**
     * Rebuilds the arm rest pose when a vanilla crossbow pose is active: walk swing, lowered
     * arms for held items, riding and sneaking offsets, and an idle sway.
     */
    public static void restBase(final PlayerAnim.In in, final float[] pose) {
        // Only replaces the arm pose while a vanilla crossbow pose is active; otherwise the
        // existing pose stays as it is.
        if (in.xbVanilla == 0) return;
        final float ph = in.limbSwing * 0.6662f;
        final float la = Math.min(1f, in.limbAmount);
        // The right arm is half a cycle out of phase with the left, matching the walk swing.
        final float r = (float) Math.cos(ph + Math.PI) * la;
        final float l = (float) Math.cos(ph) * la;
        final boolean rItem = (in.mainLeft ? in.offHeld : in.held) != 0;
        final boolean lItem = (in.mainLeft ? in.held : in.offHeld) != 0;
        // With an item in hand the swing is halved and lowered by π/10.
        pose[12] = rItem ? r * 0.5f - 0.31415927f : r;
        pose[18] = lItem ? l * 0.5f - 0.31415927f : l;
        pose[19] = 0f;
        pose[13] = 0f;
        pose[20] = 0f;
        pose[14] = 0f;
        if (in.ride != 0) {
            // Both arms drop by π/5 while riding.
            pose[12] -= 0.62831855f;
            pose[18] -= 0.62831855f;
        }
        if (in.sneak) {
            pose[12] += 0.4f;
            pose[18] += 0.4f;
        }
        // Idle sway; bz stays within 0..0.1, so the arms only ever sway outward on z.
        final float bz = (float) Math.cos(in.age * 0.09f) * 0.05f + 0.05f;
        final float bx = (float) Math.sin(in.age * 0.067f) * 0.05f;
        pose[14] += bz;
        pose[12] += bx;
        pose[20] -= bz;
        pose[18] -= bx;
    }

    /* ===== [ Arm overlay ] ===== */

    /**
     * Blends both arms toward the loading and aiming poses, weighted by how much of each is
     * active. {@code hx / hy} offset the aiming pose only.
     */
    static void apply(final PlayerAnim.In in, final float[] out, final float[] pose,
                      final float hx, final float hy) {
        final float load = PlayerAnim.smooth(in.xbLoad);
        final float aim = PlayerAnim.smooth(in.xbAim);
        // The share out[17] already claimed by another layer is taken away from both crossbow
        // weights.
        final float free = 1f - out[17];
        final float xbLoad = load * free;
        final float xbAim = aim * free;
        final float total = xbLoad + xbAim;
        // Bails out when both weights together are near zero, which also keeps the division by
        // total below from blowing up.
        if (total < 0.001f) return;

        final float s = in.xbLeft ? -1f : 1f;
        // Pose indices of the crossbow hand and the support hand.
        final int hand = in.xbLeft ? 18 : 12;
        final int support = in.xbLeft ? 12 : 18;

        final float tx = in.age * 0.07f;
        final float br = (float) Math.sin(tx) * 0.012f;
        final float step = (Math.abs((float) Math.cos(in.limbSwing * 0.6662f)) - 0.5f)
                * 0.05f * Math.min(1f, in.limbAmount);

        final float k = kick(in.xbShotT);
        final float c = in.loadedT >= 0f ? PlayerAnim.snapBack(in.loadedT) : 0f;

        final float aimYaw = -1.5707964f + hx + 0.1f + br + step - 0.42f * k;
        final float aimPitch = -0.3f * s + hy;
        final float supportYaw = -1.5f + hx + br * 1.3f + step - 0.36f * k;
        final float supportPitch = 0.6f * s + hy;
        final float pl = PlayerAnim.clamp(in.pull, 0f, 1f);
        final float tug = PlayerAnim.tug(pl);
        final float drawn = heaves(pl);
        final float loadedYaw = -0.97f + 0.08f * tug - 0.22f * c;
        final float loadedPitch = -0.8f * s;
        final float loadedRoll = 0f;
        final float supportLoadedYaw = PlayerAnim.mix(-0.97f, -1.5708f, drawn)
                - 0.10f * tug - 0.25f * c;
        final float supportLoadedPitch = PlayerAnim.mix(0.40f, 0.85f, drawn) * s + 0.06f * tug * s;
        final float supportLoadedRoll = -0.05f * tug * s;

        // wl and wa always add up to 1, so the target is a weighted mix of the load and aim poses,
        // and w caps the overall blend at full.
        final float wl = xbLoad / total;
        final float wa = xbAim / total;
        final float w = Math.min(1f, total);

        // Compensate the body lean (degrees in out[14]) on the aiming poses.
        final float lean = out[14] * 3.1415927f / 180f;
        final float aimYawDraw = aimYaw - lean;
        final float supportYawDraw = supportYaw - lean;
        set(pose, hand, wl * loadedYaw + wa * aimYawDraw, wl * loadedPitch + wa * aimPitch,
                wl * loadedRoll, w);
        set(pose, support, wl * supportLoadedYaw + wa * supportYawDraw,
                wl * supportLoadedPitch + wa * supportPitch, wl * supportLoadedRoll, w);
        // Loading lifts pose[0] to at least 0.35 by up to 60%, and the shot kick then dips it
        // while aiming.
        pose[0] = PlayerAnim.mix(pose[0], Math.max(pose[0], 0.35f), 0.6f * xbLoad)
                - 0.1f * k * xbAim;
    }

    /** Blends one arm's three rotations toward the target by the shared weight. */
    private static void set(final float[] pose, final int index, final float x,
                            final float y, final float z, final float w) {
        pose[index] = PlayerAnim.mix(pose[index], x, w);
        pose[index + 1] = PlayerAnim.mix(pose[index + 1], y, w);
        pose[index + 2] = PlayerAnim.mix(pose[index + 2], z, w);
    }

    /* ===== [ First person ] ===== */

    /**
     * First-person offsets: steadies while aiming, strains with a tremor while loading, and
     * applies the settle after loading and the shot kick.
     */
    static void first(final PlayerAnim.In in, final float[] out) {
        final float load = PlayerAnim.smooth(in.xbLoad);
        final float aim = PlayerAnim.smooth(in.xbAim);
        // Skips all work when neither loading nor aiming is active and no shot kick is running.
        if (load + aim < 0.001f && in.xbShotT < 0f) return;

        final float steady = 1f - 0.7f * aim;
        // Aiming damps the first six offsets by up to 70%, e.g. at full aim each is multiplied by
        // 0.3.
        for (int i = 0; i <= 5; i++) out[i] *= steady;

        if (load > 0f) {
            final float p = PlayerAnim.clamp(in.pull, 0f, 1f);
            final float tug = PlayerAnim.tug(p);
            final float breatheTurn = p * ((float) Math.sin(in.age * 3.9f) * 0.0025f
                    + (float) Math.sin(in.age * 6.3f) * 0.0015f);
            out[1] += -0.018f * tug * load + breatheTurn;
            out[2] += 0.012f * tug * load;
            out[0] += breatheTurn * 0.6f;
        }

        if (load > 0f) {
            final float p = PlayerAnim.clamp(in.pull, 0f, 1f);
            final float tug = PlayerAnim.tug(p);
            out[3] += 5f * tug * load;
            out[5] += -3f * tug * load;
            out[6] += 0.3f * tug * load;
        }
        final float c = in.loadedT >= 0f ? PlayerAnim.snapBack(in.loadedT) : 0f;
        if (c != 0f) {
            out[3] -= 9f * c;
            out[1] += 0.02f * c;
            out[6] -= 0.5f * c;
        }
        final float k = kick(in.xbShotT);
        if (k > 0f) {
            out[2] += 0.04f * k;
            out[1] += 0.03f * k;
            out[3] -= 9f * k;
            out[6] -= 2.8f * k;
        }
    }

    /* ===== [ Shared helpers ] ===== */

    /**
     * Maps pull progress onto three eased steps (1/3, 2/3, 1), each eased over the first 45%
     * of its third.
     */
    public static float heaves(float p) {
        p = PlayerAnim.clamp(p, 0f, 1f);
        if (p >= 1f) return 1f;
        // For p = 0.5 this gives n = 1 and q = 0.5, so the step is already eased to full and the
        // result is 2/3.
        final float n = (float) Math.floor(p * 3f);
        final float q = p * 3f - n;
        return (n + PlayerAnim.smooth(Math.min(1f, q / 0.45f))) / 3f;
    }

    /**
     * Shot kick envelope: 0 for negative time, a quick rise to 1 over 0.04, then exponential
     * decay.
     */
    public static float kick(final float t) {
        if (t < 0f) return 0f;
        return t < 0.04f
                ? PlayerAnim.smooth(t / 0.04f)
                : (float) Math.exp(-(t - 0.04f) * 11f);
    }
}
