package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;

/** One rule each of the remaining pose layers and their helpers. */
class AnimLayersTest {
    @Test
    void theBodyDropsTowardALoneLowFootButNotWhenBothFeetAreLow() {
        PlayerAnim.In in = new PlayerAnim.In();
        in.bendLegs = true;
        in.groundW = 1f;
        float[] o = new float[PlayerAnim.N3], p = new float[PlayerAnim.NP], bends = new float[4];
        Arrays.fill(in.groundR, -0.2f);
        assertEquals(0.2f, BodyIK.legs(in, o, p, 0f, 1f, bends), 1e-4, "the right foot over a 0.2 dip");
        Arrays.fill(in.groundL, -0.3f);
        Arrays.fill(in.groundR, -0.3f);
        assertEquals(0f, BodyIK.legs(in, o, p, 0f, 1f, bends), "both feet low: no drop");
        in.bendLegs = false;
        bends[BodyIK.KNEE_R] = 1f;
        assertEquals(0f, BodyIK.legs(in, o, p, 0f, 1f, bends));
        assertEquals(0f, bends[BodyIK.KNEE_R], "bent limbs off: straight knees");
    }

    @Test
    void theGaitAnimatesOnlyWalkingLegsOnTheGround() {
        PlayerAnim.In in = new PlayerAnim.In();
        in.limbAmount = 1f;
        in.bendLegs = true;
        assertEquals(0f, GaitAnim.weight(in, 1f, 0f), "gait off");
        in.gait = true;
        assertEquals(1f, GaitAnim.weight(in, 1f, 0f), 1e-6);
        in.air = 1f;
        assertEquals(0f, GaitAnim.weight(in, 1f, 0f), "airborne");
        assertEquals(1.3f, GaitAnim.cadence(0.5f), 1e-6);
    }

    @Test
    void aBladeSwingStretchesAtContactAndOtherSwingsDoNot() {
        assertEquals(0.06f, CartoonAnim.swing(PlayerAnim.SW_SLASH, PlayerAnim.contactT(PlayerAnim.SW_SLASH), 1f), 1e-6);
        assertEquals(0.084f, CartoonAnim.swing(PlayerAnim.SW_CHOP, PlayerAnim.contactT(PlayerAnim.SW_CHOP), 1f), 1e-6);
        assertEquals(0f, CartoonAnim.swing(PlayerAnim.SW_DIG, PlayerAnim.contactT(PlayerAnim.SW_DIG), 1f));
    }

    @Test
    void eatingRaisesTheUsingArmUnlessAMovePlays() {
        PlayerAnim.In in = new PlayerAnim.In();
        in.use = 1;
        in.useT = 0.3f;
        float[] pose = new float[PlayerAnim.NP];
        TactileAnim.parts(in, pose);
        assertEquals(-1.75f, pose[PlayerAnim.P_RARM], 1e-4);
        assertEquals(0f, pose[PlayerAnim.P_LARM]);
        in.moveKind = 2;
        pose = new float[PlayerAnim.NP];
        TactileAnim.parts(in, pose);
        assertEquals(0f, pose[PlayerAnim.P_RARM]);
    }

    @Test
    void aCriticallyDampedSpringClosesOnItsTargetWithoutOvershoot() {
        float[] s = {1f, 0f};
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

    @Test
    void aFreshClickDecidesTheSwingsIntentOverTheCurrentAim() {
        assertEquals(SwingIntent.WORK, SwingIntent.local(false, 1, false, SwingIntent.T_BLOCK, false, false,
                SwingIntent.T_ENTITY, true), "clicked a block a tick ago");
        assertEquals(SwingIntent.COMBAT, SwingIntent.local(false, 3, false, SwingIntent.T_BLOCK, false, false,
                SwingIntent.T_ENTITY, true), "the click is stale: the mob under the crosshair decides");
        assertEquals(SwingIntent.WORK, SwingIntent.local(true, 1, false, SwingIntent.T_ENTITY, true, false,
                SwingIntent.T_ENTITY, true), "breaking a block is always work");
    }

    @Test
    void restoringTheRightArmPutsBackOnlyItsCapturedAnglesTurnedWithTheBody() {
        PlayerModel<?> model = new PlayerModel<>(new EntityModelSet().m_171103_(ModelLayers.f_171162_), false);
        model.f_102811_.f_104203_ = -1f;
        ExternalPose pose = new ExternalPose();
        pose.capture(model);
        model.f_102811_.f_104203_ = 0.4f;
        model.f_102812_.f_104203_ = 0.7f;
        pose.restoreArms(model, 4, 0.5f);
        assertEquals(-1f, model.f_102811_.f_104203_);
        assertEquals(0.5f, model.f_102811_.f_104204_, 1e-6, "the arm follows our body yaw");
        assertEquals(0.7f, model.f_102812_.f_104203_, "the left arm was not asked for");
    }
}
