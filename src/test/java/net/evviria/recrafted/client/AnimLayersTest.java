/*
 * Unit checks, each on one rule of the pose helpers: BodyIK's body drop and knee bends, the spring
 * step and clamp, the two-bone knee solve, and IdleActs' bell curve.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** One rule each of the remaining pose layers and their helpers. */
class AnimLayersTest {
    @Test
    void theBodyDropsTowardALoneLowFootButNotWhenBothFeetAreLow() {
        PlayerAnim.In in = new PlayerAnim.In();
        in.bendLegs = true;
        in.groundW = 1f;
        float[] o = new float[PlayerAnim.N3], p = new float[PlayerAnim.NP], bends = new float[4];
        // With only the right foot over a -0.2 dip and full ground weight, legs returns a 0.2
        // drop.
        Arrays.fill(in.groundR, -0.2f);
        assertEquals(0.2f, BodyIK.legs(in, o, p, 0f, 1f, bends), 1e-4, "the right foot over a 0.2 dip");
        Arrays.fill(in.groundL, -0.3f);
        Arrays.fill(in.groundR, -0.3f);
        assertEquals(0f, BodyIK.legs(in, o, p, 0f, 1f, bends), "both feet low: no drop");
        in.bendLegs = false;
        // A leftover bend is seeded so the test shows that legs resets it to zero when bendLegs is
        // off.
        bends[BodyIK.KNEE_R] = 1f;
        assertEquals(0f, BodyIK.legs(in, o, p, 0f, 1f, bends));
        assertEquals(0f, bends[BodyIK.KNEE_R], "bent limbs off: straight knees");
    }

    @Test
    void aCriticallyDampedSpringClosesOnItsTargetWithoutOvershoot() {
        float[] s = {1f, 0f};
        // From position 1 at rest, one 0.05 step toward target 0 reaches about 0.982 with speed
        // about -0.655, still short of the target.
        SpringDamper.step(s, 0, 0f, 4f, 1f, 0.05f);
        assertEquals(0.982f, s[0], 1e-3);
        assertEquals(-0.655f, s[1], 1e-3);
        s[0] = 0.5f;
        s[1] = 3f;
        SpringDamper.limit(s, 0, -0.3f, 0.3f);
        assertArrayEquals(new float[] {0.3f, 0f}, s, "held at the edge, outward speed gone");
    }

    @Test
    void aKneeSolveLandsTheFootOnAReachableTargetAndOnlyAimsAtOneOutOfReach() {
        float[] rot = new float[3], out = new float[4], end = new float[3];
        assertTrue(TwoBoneIK.solve(rot, 0, 6f, 6f, 0f, 2f, 9f, -1f, TwoBoneIK.KNEE, TwoBoneIK.MAX_BEND, out, 0));
        TwoBoneIK.end(out[0], out[1], out[2], 6f, 6f, out[3], end, 0);
        assertArrayEquals(new float[] {2f, 9f, -1f}, end, 1e-3f);
        // A target at distance 20 is beyond the combined bone length of 6 + 6, so solve reports
        // false and leaves the bend at zero.
        assertFalse(TwoBoneIK.solve(rot, 0, 6f, 6f, 0f, 0f, 20f, 0f, TwoBoneIK.KNEE, TwoBoneIK.MAX_BEND, out, 0));
        assertEquals(0f, out[3], 1e-4, "stretched straight toward it");
    }

    @Test
    void anIdleActsBellRisesToItsPlateauAndFallsBackToRest() {
        assertEquals(0f, IdleActs.bell(0.1f, 0.2f, 0.5f, 1f, 1.5f));
        assertEquals(1f, IdleActs.bell(0.7f, 0.2f, 0.5f, 1f, 1.5f));
        assertEquals(0.5f, IdleActs.bell(0.3f, 0f, 0.6f, 3f, 4f), 1e-6);
        assertEquals(0f, IdleActs.bell(1.6f, 0.2f, 0.5f, 1f, 1.5f));
    }
}
