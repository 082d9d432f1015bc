/*
 * Checks what the client does with hits on mobs. The Impact packet jolts MobReact's body, logs the
 * hit in BurnClient.HITS and lays a wound in LimbClient. Limbs packets set eased limb levels, and
 * a burning mob's flames replace its vanilla fire. Drawing a frame records each part's pose in
 * LimbClient.POSES, which drawnUp turns back into world directions. The poses show severed arms
 * collapsed and a legless zombie pitched forward. Blocks placed for a test are removed in finally
 * blocks.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.Impact;
import net.evviria.recrafted.moves.Limbs;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The client side of hits on mobs: the Impact, Limbs and Burn packets and the listeners the client start joins. */
class HitsOnMobsClientTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    /** A zombie two blocks ahead facing the player, watched for a couple of ticks. */
    private static LivingEntity zombie() {
        LivingEntity z = Game.zombieAhead(2);
        // Both rotation fields are set to 180 so that the zombie faces the player.
        z.f_20883_ = z.f_20885_ = 180;
        Game.ticks(2);
        return z;
    }

    @Test
    void anImpactJoltsTheBodyLogsTheHitAndLaysAWoundOfItsKind() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = zombie();
        int made = LimbClient.woundsMade;
        ((Mob) z).m_6710_(p);
        // A player attack of 4 damage.
        z.m_6469_(p.m_269291_().m_269075_(p), 4);
        Game.ticks(1);
        MobReact.Body b = MobReact.of(z);
        assertEquals(PlayerClient.ticks() - 1, b.impactTick, "read before the tick's count");
        // An angle of pi either way means the push is straight against its facing.
        assertEquals(Math.PI, Math.abs(b.angle), 1e-6, "pushed against its facing");
        assertEquals(Impact.lastHeight, b.height, 0.01f);
        float[] hit = BurnClient.HITS.get(z.m_19879_());
        assertEquals(Impact.lastHeight, hit[0], 0.01f);
        assertEquals(1, hit[2], 0.01f, "on its front");
        assertEquals(made + 1, LimbClient.woundsMade);
        assertEquals(-1, LimbClient.nextKind, "the wound took the kind");
        List<LimbClient.Wound> ws = LimbClient.WOUNDS.get(z.m_19879_());
        assertEquals(LimbClient.T_BRUISE, ws.get(ws.size() - 1).tile, "a fist bruises");
    }

    @Test
    void limbLevelsReachTheClientAndEaseIn() {
        Game.player();
        LivingEntity z = zombie();
        // The levels are sent as bytes out of 100, so 40 becomes 0.4 in lv[3].
        MovesNetwork.toTracking(z, new MovePackets.Limbs(z.m_19879_(), (byte) 100, (byte) 100, (byte) 0, (byte) 40, (byte) 0, Limbs.ROT));
        Game.ticks(1);
        LimbClient.St st = LimbClient.STATE.get(z.m_19879_());
        // Fourth level: 40 / 100.
        assertEquals(0.4f, st.lv[3], 1e-6f);
        assertTrue(LimbClient.lying(z));
        // After one tick the shown level has climbed a single step of 0.12 toward 1.
        assertEquals(0.12f, st.shown[0], 1e-6f, "the shown level climbs a step a tick");
        assertTrue(st.crawl > 0);
    }

    @Test
    void aBurningMobsStateReachesTheClientAndItsVanillaFireIsHidden() {
        Game.player();
        LivingEntity z = zombie();
        BlockPos at = z.m_20183_();
        // The block placed at its feet sets it burning; the finally puts air back.
        Game.start().level.m_7731_(at, Blocks.f_50083_.m_49966_(), 3);
        try {
            // Thirty ticks for the burn state to reach the client and its flame to ease in.
            Game.ticks(30);
            BurnClient.St s = BurnClient.STATE.get(z.m_19879_());
            assertNotNull(s);
            assertTrue(s.flame[0] > 0.3f && s.flameEase[0] > 0, "the legs burn and the drawn flame follows");
            int hidden = BurnClient.hidden;
            // Draws one frame at a partial tick of 0.5.
            Minecraft.m_91087_().standInFrame(0.5f);
            assertTrue(BurnClient.hidden > hidden, "the vanilla fire is hidden");
        } finally {
            Game.start().level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aZombieWoundedInTheLegsAndBurningIsDrawnWithItsWoundsAndFlamesOnItsParts() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = zombie();
        BlockPos at = z.m_20183_();
        Game.start().level.m_7731_(at, Blocks.f_50083_.m_49966_(), 3);
        try {
            Game.ticks(30);
            // Looking down 40 degrees puts the hit low on the body.
            p.m_146926_(40);
            z.m_6469_(p.m_269291_().m_269075_(p), 2);
            assertTrue(Impact.lastHeight < 0.4f, "struck in the legs");
            Game.ticks(2);
            int wounds = LimbClient.woundsDrawn, flames = BurnClient.flamesDrawn;
            Minecraft.m_91087_().standInFrame(0.5f);
            int[] posed = LimbClient.POSED.get(z.m_19879_());
            // Every part carries the same frame stamp, so none was left over from an older frame.
            for (int i = 0; i < Rig.forEntity(z).n; i++) assertEquals(posed[0], posed[i], "every part is recorded in the same frame");
            assertTrue(LimbClient.woundsDrawn > wounds, "its wound marks are drawn");
            assertTrue(BurnClient.flamesDrawn > flames, "and its flames");
        } finally {
            Game.start().level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Which way the model's up points in the world, as part i of the entity was last drawn. */
    private static Vector3f drawnUp(LivingEntity le, int i) {
        // Model space points down along +y, so up is -y; the part's pose carries that into view
        // space.
        Vector3f up = new Matrix4f(LimbClient.POSES.get(le.m_19879_())[i]).transformDirection(new Vector3f(0, -1, 0));
        // The transpose of the view rotation undoes it, which brings the direction back to world
        // axes.
        return new Matrix3f(BurnClient.VIEW).transpose().transform(up).normalize();
    }

    @Test
    void aSeveredArmIsLeftOffTheDrawnBodyWhileItsPieceIsDrawn() {
        Game.player();
        LivingEntity z = zombie();
        int made = LimbClient.piecesMade;
        // The right arm's level is 1 and its bit is set in the severed mask.
        Limbs.debugSet((Mob) z, new float[] { 0, 0, 0, 1 }, (byte) (1 << Limbs.R_ARM));
        Game.ticks(1);
        assertEquals(made + 1, LimbClient.piecesMade, "the arm is thrown");
        int hidden = LimbClient.armsHidden, drawn = LimbClient.piecesDrawn;
        Minecraft.m_91087_().standInFrame(0.5f);
        // anatomy maps body roles to part indices; 2 and 3 are the two arms here.
        int[] a = LimbClient.anatomy(Rig.forEntity(z).skel(z));
        Matrix4f[] poses = LimbClient.POSES.get(z.m_19879_());
        // A zero determinant means the part was scaled to nothing.
        assertEquals(0, poses[a[3]].determinant(), 1e-9, "the severed arm collapses on the body");
        assertNotEquals(0, poses[a[2]].determinant(), 1e-9, "the other arm is drawn");
        assertTrue(LimbClient.armsHidden > hidden);
        assertTrue(LimbClient.piecesDrawn > drawn, "while its piece is drawn");
    }

    @Test
    void aZombieWithBothLegsOutIsDrawnPitchedForwardAndOneWithoutLimbStateUpright() {
        Game.player();
        LivingEntity z = zombie(), still = Game.zombieAhead(-2);
        // Both leg levels are full and nothing is severed; the other zombie gets all-zero levels.
        Limbs.debugSet((Mob) z, new float[] { 1, 1, 0, 0 }, (byte) 0);
        Limbs.debugSet((Mob) still, new float[4], (byte) 0);
        // Fourteen ticks lets the crawl pitch ease in fully.
        Game.ticks(14);
        Minecraft.m_91087_().standInFrame(1f);
        float[] w = LimbClient.whole(z, 1f);
        assertEquals(-84, w[0], 0.5f, "fully crawling");
        float yaw = (float) Math.toRadians(z.f_20883_);
        // The body's forward direction in world space at its yaw.
        Vector3f front = new Vector3f((float) -Math.sin(yaw), 0, (float) Math.cos(yaw));
        // For a pitch of -84, the body's up leans toward the front by sin(84 degrees), about
        // 0.995.
        assertEquals(Math.sin(Math.toRadians(-w[0])), drawnUp(z, Rig.forEntity(z).skel(z).core).dot(front), 0.05,
                "the body leans by the whole pitch toward its front");
        // Without limb state, whole returns null.
        assertNull(LimbClient.whole(still, 1f));
        // Its up stays straight up the world's y axis.
        assertEquals(1, drawnUp(still, Rig.forEntity(still).skel(still).core).y, 0.01, "drawn as before");
    }
}
