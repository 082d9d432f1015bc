/*
 * Checks stealth through the hooks the running game fires: a LivingVisibilityEvent posted by hand,
 * mob targeting, VanillaGameEvent steps, damage from behind, and the StealthState packets sent to
 * the player. Prone is set through StealthServer.setProne and shows as the SWIMMING pose. clear()
 * releases the sneak key, resets ROOF, calls m_20260_(false), turns prone off, sets STANDING and
 * runs two ticks, so each test starts upright with clear headroom.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.client.MoveClient;
import net.evviria.recrafted.client.PlayerMotion;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Stealth as the start joins it: visibility, targeting, muted steps, the stealth hit and the state sent to the player. */
class StealthTest {
    /**
     * Filled with f_50069_ it leaves no room to stand, so it is how the tests keep a crawl in
     * place.
     */
    private static final BlockPos ROOF = new BlockPos(0, 2, 0);

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void clear() {
        Minecraft.m_91087_().f_91066_.f_92090_.setDown(false);
        Game.start().level.m_7731_(ROOF, Blocks.f_50016_.m_49966_(), 3);
        ServerPlayer p = Game.start().player;
        p.m_20260_(false);
        StealthServer.setProne(p, false);
        p.m_20124_(Pose.STANDING);
        Game.ticks(2);
    }

    /** A zombie d blocks ahead of the player, its head turned by yaw (0 looks away from the player, 180 at it). */
    private static Mob zombie(double d, float yaw) {
        Mob z = (Mob) Game.zombieAhead(d);
        z.f_20885_ = yaw;
        return z;
    }

    /**
     * Posts with a base of 1.0 and returns the modifier all listeners leave, so the result is the
     * combined stealth factor.
     */
    private static double visibility(ServerPlayer p, LivingEntity looker) {
        var e = new LivingEvent.LivingVisibilityEvent(p, looker, 1.0);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getVisibilityModifier();
    }

    @Test
    void theStealthStateReachesThePlayerEveryFewTicks() {
        ServerPlayer p = Game.barehanded();
        zombie(2, 0);
        Minecraft.m_91087_().f_91066_.f_92090_.setDown(true);
        // Six ticks let at least one StealthState go out; only the last is checked.
        Game.ticks(6);
        List<MovePackets.StealthState> got = Game.received(p, MovePackets.StealthState.class);
        assertFalse(got.isEmpty());
        MovePackets.StealthState last = got.get(got.size() - 1);
        assertTrue(last.stealth() > 0, "sneaking hides: " + last);
        assertTrue(last.backstab(), "an unaware zombie in reach");
        assertTrue(MoveClient.backstabReady());
        assertFalse(StealthServer.isApexLoaded(), "without the AI mod its bridge stays off");

        StealthServer.setProne(p, true);
        Game.ticks(1);
        // Prone shows on the server as the SWIMMING pose.
        assertEquals(Pose.SWIMMING, p.m_20089_());
        assertTrue(PlayerMotion.of(Minecraft.m_91087_().f_91074_).remoteProne, "the client keeps the prone flag");
    }

    @Test
    void aProneCrawlerIsSeenOnlyCloseAndStaysDownUnderALowCeiling() {
        ServerPlayer p = Game.player();
        LivingEntity z = zombie(10, 180);
        double range = 16;
        assertEquals(1.0, visibility(p, z), 1e-6, "standing still in daylight changes nothing");
        assertTrue(10 < range * visibility(p, z));
        StealthServer.setProne(p, true);
        double prone = visibility(p, z);
        // The factors multiply: 0.36 × 0.88 = 0.3168.
        assertEquals(0.36 * 0.88, prone, 1e-6, "still, prone and without armour");
        // Worked: 16 × 0.3168 ≈ 5.07 blocks, short of the zombie 10 away.
        assertTrue(10 > range * prone, "unseen beyond the reduced range");

        Game.start().level.m_7731_(ROOF, Blocks.f_50069_.m_49966_(), 3);
        StealthServer.setProne(p, false);
        // Under the filled ROOF, setProne(false) leaves the crawl in place.
        assertEquals(Pose.SWIMMING, p.m_20089_(), "no room to stand: the crawl stays");
        assertTrue(StealthServer.isProne(p));
        Game.start().level.m_7731_(ROOF, Blocks.f_50016_.m_49966_(), 3);
        // With the roof cleared, turning prone on and off restores STANDING.
        StealthServer.setProne(p, true);
        StealthServer.setProne(p, false);
        assertEquals(Pose.STANDING, p.m_20089_());
    }

    @Test
    void mobsDropAProneTargetBehindThemAndStunnedMobsTakeNone() {
        ServerPlayer p = Game.player();
        Mob away = zombie(5, 0);
        away.m_6710_(p);
        assertSame(p, away.m_5448_(), "a standing player is taken");
        StealthServer.setProne(p, true);
        away.m_6710_(p);
        // Taking a target is refused once the player is prone behind the mob and out of reach.
        assertNull(away.m_5448_(), "prone behind it and out of reach: dropped");
        Mob facing = zombie(5, 180);
        facing.m_6710_(p);
        assertSame(p, facing.m_5448_(), "a mob looking at the crawler still sees it");

        StealthServer.setProne(p, false);
        Mob dazed = zombie(3, 180);
        // A mob stunned for 40 ticks takes no target, even while facing the player.
        MoveServer.stun(dazed, 40);
        dazed.m_6710_(p);
        assertNull(dazed.m_5448_());
    }

    @Test
    void sneakingStepsRaiseNoVibration() {
        ServerPlayer p = Game.player();
        VanillaGameEvent step = new VanillaGameEvent(GameEvent.f_157785_, p);
        // post returns whether the event was cancelled, so true means the step was muted.
        assertFalse(MinecraftForge.EVENT_BUS.post(step), "walking steps are heard");
        p.m_20260_(true);
        assertTrue(MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.f_157785_, p)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.f_157796_, p)), "only steps and landings are muted");
    }

    @Test
    void aSneakHitFromBehindMultipliesAndStuns() {
        ServerPlayer p = Game.barehanded();
        LivingEntity front = zombie(2, 180);
        front.m_6469_(p.m_269291_().m_269075_(p), 4);
        // Worked: 20 − 4 = 16, the plain damage.
        assertEquals(16, front.m_21223_(), 1e-4, "seen coming: no bonus");
        front.m_146870_();

        LivingEntity back = zombie(2, 0);
        p.m_20260_(true);
        back.m_6469_(p.m_269291_().m_269075_(p), 4);
        // Worked: 4 × 2.25 = 9, leaving 11 of 20 health.
        assertEquals(20 - 4 * 2.25f, back.m_21223_(), 1e-4, "from behind with no blade: x2.25");
        assertTrue(MoveServer.stunned(back));
    }
}
