/*
 * Overwrites arm and torso values in the pose array after the base pose is built. Index 0 is the
 * torso, and each arm is three values starting at 12 or 18, with 18 used for a left-handed arm.
 * parts picks the layers: item use, when active, returns early and blocks the rest. Otherwise,
 * with no swing, the map and glance layers apply in that order, so the glance writes over the main
 * arm's map pose.
 */
package net.evviria.recrafted.client;

import static net.evviria.recrafted.client.PlayerAnim.clamp;
import static net.evviria.recrafted.client.PlayerAnim.k;
import static net.evviria.recrafted.client.PlayerAnim.mix;
import static net.evviria.recrafted.client.PlayerAnim.smooth;

/**
 * Hand poses layered onto the base pose: item use, holding a map and the glance. Uses
 * PlayerAnim's primitives and writes into the pose parts.
 */
final class TactileAnim {
    private static final float TAU = (float) (Math.PI * 2);

    private TactileAnim() {}

    /** Applies only when not riding and no move is playing. */
    static void parts(PlayerAnim.In in, float[] pose) {
        if (in.ride != 0 || in.moveKind >= 0) return;
        if (in.use == 1 || in.use == 2) {
            use(in, pose);
            return;
        }
        if (in.swingKind == -1 && in.use == 0) {
            if (in.mapHold > 0.001f) map(in, pose, in.mapHold);
            if (in.glance > 0.001f) glance(in, pose, in.glance);
        }
    }

    /**
     * The using arm is raised toward the face, blended in over the first 0.2s of use. Use kind 1
     * adds a rhythmic bob; otherwise the arm goes higher, the torso leans back and, when free,
     * the other hand makes a brief gesture of its own.
     */
    private static void use(PlayerAnim.In in, float[] pose) {
        var L = in.useLeft;
        int D = L ? 18 : 12, OTHER = L ? 12 : 18; // using arm and the other arm
        float o = L ? 1 : -1;
        // open rises from 0 to 1 over the first 0.2 s of use and blends each arm value toward its
        // target.
        float open = smooth(clamp(in.useT / 0.2f, 0, 1));
        if (in.use == 1) {
            pose[D] = mix(pose[D], -1.75f, open);
            pose[D + 1] = mix(pose[D + 1], o * 0.5f, open);
            pose[D + 2] = mix(pose[D + 2], 0, open);
            // Clamping at 0 keeps only the positive half of the sine, so in each 0.2 s period the
            // arm rises for 0.1 s and rests for 0.1 s.
            float rel = Math.max(0, (float) Math.sin(in.useT * TAU * 5)); // 5 bobs per second
            pose[0] += 0.17f * rel * open;
            pose[D] += 0.08f * rel * open;
            return;
        }
        pose[D] = mix(pose[D], -2.25f, open);
        pose[D + 1] = mix(pose[D + 1], o * 0.45f, open);
        pose[D + 2] = mix(pose[D + 2], 0, open);
        pose[0] -= 0.45f * open;

        if (in.offFreeForCork) {
            // the other hand rises and falls back once, keyed over the first half second
            float cork = k(in.useT, 0.05f, 0, 0.2f, 1, 0.32f, 1, 0.5f, 0);
            pose[OTHER] = mix(pose[OTHER], -1.95f, cork);
            // -o mirrors the other arm's outward angle against the using arm's.
            pose[OTHER + 1] = mix(pose[OTHER + 1], -o * 0.55f, cork);
            pose[OTHER + 2] = mix(pose[OTHER + 2], 0, cork);
        }
    }

    private static void map(PlayerAnim.In in, float[] pose, float a) {
        // both arms raised forward, mirrored, holding the map
        pose[12] = mix(pose[12], -0.95f, a);
        pose[13] = mix(pose[13], -0.38f, a);
        pose[14] = mix(pose[14], 0, a);
        pose[18] = mix(pose[18], -0.95f, a);
        pose[19] = mix(pose[19], 0.38f, a);
        pose[20] = mix(pose[20], 0, a);
        // torso: lean at least this far
        pose[0] = mix(pose[0], Math.max(pose[0], 0.45f), a);
    }

    private static void glance(PlayerAnim.In in, float[] pose, float a) { // the main arm raised,
        int D = in.mainLeft ? 18 : 12;   // hand toward the eyes,
        float o = in.mainLeft ? 1 : -1; // angled outward by handedness
        pose[D] = mix(pose[D], -0.90f, a);
        pose[D + 1] = mix(pose[D + 1], o * 0.30f, a);
        pose[D + 2] = mix(pose[D + 2], 0, a);
        pose[0] = mix(pose[0], Math.max(pose[0], 0.40f), a);
    }
}
