/*
 * Builds stone walls, ledges and pools beside the spawn and drives the local player with its
 * movement keys to check ParkourClient: the ledge hang and climb-up, letting go, wall runs on
 * either side, the locked-move message, a wall climb after a hang, water dives and the slowed fall
 * while drawing a bow in the air. Every block goes through block(), which records it so clear()
 * can put it back; clear() also releases all seven keys, empties the main hand and turns
 * progression mode off. fresh() refills stamina before each test, so costs read from 100. Tests
 * poll with tickUntil instead of fixed waits.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Parkour on the client as the start joins it: the local player driven by its keys beside built walls. */
class ParkourTest {
    /**
     * Every position block() wrote; clear() resets each one and empties the list.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    private ServerPlayer sp;

    @BeforeAll
    static void start() {
        Game.start();
    }

    @BeforeEach
    void fresh() {
        sp = Game.player();
        ParkourClient.reset();
        // Full stamina, so the climb-up reads as 100 going to 95.
        MoveClient.stamina = 100;
    }

    @AfterEach
    void clear() {
        // Any key a test presses must be in keys(), or it stays down into the next test.
        for (KeyMapping k : keys()) k.setDown(false);
        for (BlockPos pos : placed) Game.start().level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        placed.clear();
        sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        MoveProgression.setProgressionMode(sp, false);
        ParkourClient.reset();
        Game.player();
        // On the ground long enough for every parkour cooldown to run out.
        Game.ticks(20);
    }

    /**
     * The seven key mappings clear() releases.
     */
    private static List<KeyMapping> keys() {
        var o = Minecraft.m_91087_().f_91066_;
        return List.of(o.f_92085_, o.f_92087_, o.f_92086_, o.f_92088_, o.f_92089_, o.f_92090_, o.f_92091_);
    }

    private static LocalPlayer lp() {
        return Minecraft.m_91087_().f_91074_;
    }

    /**
     * All test blocks go through here so clear() can find them again.
     */
    private void block(int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        Game.start().level.m_7731_(pos, state, 3);
        placed.add(pos);
    }

    /** Stone from y0 to y1 at (x, z). */
    private void column(int x, int z, int y0, int y1) {
        // Inclusive at both ends: column(x, z, 1, 3) sets three blocks whose top face is at y 4.
        for (int y = y0; y <= y1; y++) block(x, y, z, Blocks.f_50069_.m_49966_());
    }

    /**
     * Velocity is zeroed as well, so no motion from before the move carries over.
     */
    private void place(double x, double y, double z, float yaw, float pitch) {
        sp.m_7678_(x, y, z, yaw, pitch);
        sp.m_20256_(Vec3.f_82478_);
    }

    /** Ticks until the condition holds, at most n ticks; true if it did. */
    private static boolean tickUntil(BooleanSupplier c, int n) {
        // The condition is checked only after each tick, never before the first; with n of 0
        // nothing ticks and the result is false.
        for (int i = 0; i < n; i++) {
            Game.ticks(1);
            if (c.getAsBoolean()) return true;
        }
        return false;
    }

    /** A stone ledge before the spawn, its top at y 4, and the player in the air before it pushing forward. */
    private void grabLedge() {
        // Three stone blocks at x 0, z 1, straight south of the player about to be placed at x
        // 0.5, z 0.5.
        column(0, 1, 1, 3);
        // Yaw 0 faces south into the column; y 2 is one block above where the other tests stand,
        // so the player starts in the air.
        place(0.5, 2.0, 0.5, 0, 0);
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(true);
        // At most five ticks: the grab has to come during the short fall.
        assertTrue(tickUntil(ParkourClient::hanging, 5), "grabbed the ledge");
    }

    @Test
    void aHangIsFoundAtALedgeAndClimbsUpOntoIt() {
        grabLedge();
        PlayerMotion m = PlayerMotion.of(lp());
        // The test expects state 3 while hanging, 4 during the climb-up and 0 once standing.
        assertEquals(3, m.parkour);
        assertEquals(0f, ParkourClient.hangYaw(), 0.01f, "facing the ledge, south");
        Game.ticks(8);
        // 4 - 1.95 = 2.05, the player's feet 1.95 under the ledge top.
        assertEquals(4 - 1.95, lp().m_20186_(), 0.05, "held below the ledge top");
        assertTrue(Game.received(sp, MovePackets.ParkourState.class).stream().anyMatch(s -> s.state() == 3),
                "the hang went to the server and back");
        // The hang pose: both arms reach up to the edge.
        PlayerAnim.In in = m.input(lp(), 0, PlayerClient.ticks(), 0, 0);
        float[] o = new float[PlayerAnim.N3], parts = new float[PlayerAnim.NP];
        PlayerAnim.third(in, o);
        PlayerAnim.apply(in, o, parts);
        // Both arm parts must be raised past -2.3 and the hang weight be nearly full.
        assertTrue(in.hang > 0.9f && parts[PlayerAnim.P_RARM] < -2.3f && parts[PlayerAnim.P_LARM] < -2.3f,
                "arms " + parts[PlayerAnim.P_RARM] + ", " + parts[PlayerAnim.P_LARM]);

        // Forward held from the approach climbs only after a fresh press.
        float before = MoveClient.stamina;
        // One tick with forward up, then down again, makes the fresh press.
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(false);
        Game.ticks(1);
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(true);
        Game.ticks(1);
        assertTrue(ParkourClient.climbing());
        assertEquals(4, m.parkour);
        assertEquals(before - 5, MoveClient.stamina, 0.01f, "the climb-up costs 5");
        // Up to twelve ticks for the climb to let go of the ledge, then three to settle on top.
        assertTrue(tickUntil(() -> !ParkourClient.holdsLedge(), 12));
        Game.ticks(3);
        assertEquals(4.0, lp().m_20186_(), 0.05, "standing on the ledge");
        // Beyond z 1, so the player is on the column and not back where it started.
        assertTrue(lp().m_20189_() > 1.0);
        assertEquals(0, m.parkour);
    }

    @Test
    void sneakOrBackLetsGoOfTheLedge() {
        grabLedge();
        // Forward is let up while the other key goes down; one tick is enough to let go.
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(false);
        Minecraft.m_91087_().f_91066_.f_92087_.setDown(true);
        Game.ticks(1);
        assertFalse(ParkourClient.hanging());
        // NaN is what hangYaw gives with no ledge held.
        assertTrue(Float.isNaN(ParkourClient.hangYaw()));
        assertTrue(tickUntil(() -> lp().m_20096_(), 20), "dropped to the ground");
    }

    /** Sprints south along a wall on that side (1 right, -1 left) and jumps; true once a wall run has begun. */
    private boolean runAlong(int side) {
        // Facing south, the right hand is to the west: side 1 builds the wall at x -1, side -1 at
        // x 1.
        int wx = side > 0 ? -1 : 1;
        // Sixteen blocks long, z -1 to 14, and three high, running beside the whole southward
        // path.
        for (int z = -1; z <= 14; z++) column(wx, z, 1, 3);
        place(0.5, 1, 0.5, 0, 0);
        var o = Minecraft.m_91087_().f_91066_;
        o.f_92085_.setDown(true);
        o.f_92091_.setDown(true);
        // Six ticks of forward and sprint to gain speed before the jump key goes down.
        Game.ticks(6);
        o.f_92089_.setDown(true);
        return tickUntil(ParkourClient::wallRunning, 5);
    }

    @Test
    void aWallRunFollowsTheWallOnItsSide() {
        for (int side : new int[] {1, -1}) {
            assertTrue(runAlong(side), "run started, side " + side);
            PlayerMotion m = PlayerMotion.of(lp());
            // A right-side wall expects state 2, a left-side one state 1.
            assertEquals(side > 0 ? 2 : 1, m.parkour, "state names the wall's side");
            double z0 = lp().m_20189_(), y0 = lp().m_20186_();
            Game.ticks(8);
            assertTrue(ParkourClient.wallRunning());
            // More than two blocks south in eight ticks.
            assertTrue(lp().m_20189_() - z0 > 2.0, "carried along the wall");
            assertTrue(lp().m_20186_() > y0 - 0.5, "held up while running");
            assertTrue(side > 0 ? m.input(lp(), 0, PlayerClient.ticks(), 0, 0).wallRunSide > 0
                    : m.input(lp(), 0, PlayerClient.ticks(), 0, 0).wallRunSide < 0, "the pose leans to the wall");
            // Both sides run inside one test method, so the clean-up and set-up JUnit runs around
            // each test are called here by hand between them.
            clear();
            fresh();
        }
    }

    @Test
    void aLockedWallRunGivesTheLockedCue() {
        // No progress and progression on, so wall parkour starts locked.
        MoveProgression.resetAll(sp);
        MoveProgression.setProgressionMode(sp, true);
        // Emptied first, so only messages from this attempt are searched.
        lp().messages.clear();
        assertFalse(runAlong(1), "wall parkour is still locked");
        assertTrue(lp().messages.stream().anyMatch(c -> c.getString().contains("Wall Parkour is still locked")),
                lp().messages.toString());
    }

    @Test
    void aWallClimbAfterAHangFacesTheNewWall() {
        grabLedge();
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(false);
        Minecraft.m_91087_().f_91066_.f_92087_.setDown(true);
        // Back on the ground after letting go, before the new wall is built.
        assertTrue(tickUntil(() -> lp().m_20096_(), 20));
        Minecraft.m_91087_().f_91066_.f_92087_.setDown(false);

        // A tall wall to the east, faced; jump held and forward climb it.
        column(2, -1, 1, 6);
        // At x 1.5, next to the column at x 2; yaw -90 faces east at it.
        place(1.5, 1, -0.5, -90, 0);
        Game.ticks(2);
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(true);
        Minecraft.m_91087_().f_91066_.f_92089_.setDown(true);
        assertTrue(tickUntil(ParkourClient::wallClimbing, 6), "climbing");
        // The face pointing back west, toward the player.
        assertEquals(new Vec3(-1, 0, 0), ParkourClient.climbNormal());
        assertTrue(Float.isNaN(ParkourClient.hangYaw()), "no ledge held any more");
        assertEquals(-90f, lp().f_20883_, 1f, "the body faces the wall climbed, not the old ledge");
        // State 5 is the wall climb.
        assertEquals(5, PlayerMotion.of(lp()).parkour);
        double y0 = lp().m_20186_();
        Game.ticks(5);
        // More than 0.3 higher after five ticks.
        assertTrue(lp().m_20186_() > y0 + 0.3, "forward climbs up");
    }

    /** A pool two blocks deep (or one) east of the spawn, the player falling into it looking down. */
    private void fallInto(int depth) {
        // A 3 by 3 pool, x and z from 4 to 6, filled from y 1 up to depth.
        for (int x = 4; x <= 6; x++)
            for (int z = 4; z <= 6; z++)
                for (int y = 1; y <= depth; y++) block(x, y, z, Blocks.f_49990_.m_49966_());
        // Yaw 0 faces south and pitch 60 looks steeply down, so a dive carries the player along
        // +z.
        place(5.5, 10, 5.5, 0, 60);
    }

    @Test
    void fallingLookingDownAtDeepWaterDivesIn() {
        int entry = DiveClient.lastEntry;
        fallInto(2);
        PlayerMotion m = PlayerMotion.of(lp());
        // State 6 is the dive.
        assertTrue(tickUntil(() -> m.parkour == 6, 20), "diving");
        assertTrue(tickUntil(() -> DiveClient.lastEntry != entry, 20), "entered the water");
        Vec3 v = lp().m_20184_();
        assertTrue(v.f_82481_ > 0.1, "carried along the look: " + v);
        // The glide must be above 0.3 and no more than MAX_GLIDE.
        assertTrue(DiveClient.lastGlide > 0.3 && DiveClient.lastGlide <= DiveClient.MAX_GLIDE);
    }

    @Test
    void shallowWaterIsNoDive() {
        fallInto(1);
        PlayerMotion m = PlayerMotion.of(lp());
        // The same fall into one block of water; state 6 must not appear within fourteen ticks.
        assertFalse(tickUntil(() -> m.parkour == 6, 14));
    }

    @Test
    void drawingABowInMidAirSlowsTheFall() {
        // An unregistered bow item built on the spot, put in the server player's main hand.
        sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new BowItem(new Item.Properties())));
        place(0.5, 12, 0.5, 0, 0);
        // Two ticks so the player is already falling when the draw begins.
        Game.ticks(2);
        lp().m_6672_(InteractionHand.MAIN_HAND);
        PlayerMotion m = PlayerMotion.of(lp());
        assertTrue(tickUntil(() -> m.parkour == 7, 3), "aiming in the air");
        float before = MoveClient.stamina;
        Game.ticks(10);
        // Vertical speed still above -0.1 after ten ticks of aiming.
        assertTrue(lp().m_20184_().f_82480_ > -0.1, "the fall is held back: " + lp().m_20184_());
        assertTrue(MoveClient.stamina < before, "aiming costs stamina");
        lp().m_5810_();
    }
}
