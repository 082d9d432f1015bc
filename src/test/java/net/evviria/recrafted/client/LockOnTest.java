/*
 * Tests LockOn on the client: pressing its key picks the nearest living target in a forward cone,
 * draws its marker and eases the view toward it. A lock holds past the search range up to a
 * further limit and drops when the target dies. With a drawn bow, BowSight lifts the pitch so the
 * arc lands on the target. Each test starts from fresh() and ends in tidy(), since the player, the
 * client level and LockOn's lock carry over between tests, and zombies are spawned into the client
 * level so the client-side checks count them.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Tests rely on frames() sleeping between ticks, so time-eased view turns really advance.
 */
class LockOnTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    /** The player at the spawn, looking straight ahead (+z), with no lock. */
    static LocalPlayer fresh() {
        // The main hand is emptied on the server player so a bow from an earlier test cannot
        // change aiming.
        ServerPlayer sp = Game.player();
        sp.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        p.m_5810_();
        p.m_146922_(0); p.m_146926_(0);
        // These four zeroed values leave the view along +z with nothing carried over from a
        // previous test.
        p.f_19859_ = 0; p.f_19860_ = 0;
        LockOn.reset();
        return p;
    }

    /** Empty hands and no lock, as the next test expects. */
    @AfterEach
    void clear() {
        tidy();
    }

    static void tidy() {
        Game.start().player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        Minecraft.m_91087_().f_91074_.m_5810_();
        LockOn.reset();
    }

    /** Back at the spawn and standing, so a later test's player starts on the ground. */
    static void home() {
        Game.start().player.m_7678_(0.5, 1, 0.5, 0, 0);
        Game.ticks(3);
    }

    /**
     * A zombie as the client sees it, {@code dist} blocks in front of the player. (The stand-in's
     * server mobs keep their server level, which a client-side check never counts as the player's.)
     */
    static LivingEntity zombie(double x, double dist) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        LivingEntity z = EntityType.f_20501_.m_20615_(level);
        // Facing yaw 180 turns the zombie toward the player; the x argument moves it sideways off
        // the straight line.
        z.m_7678_(x, 1, 0.5 + dist, 180, 0);
        level.m_7967_(z);
        return z;
    }

    /**
     * The press is only acted on during the tick that follows the click.
     */
    static void press() {
        KeyMapping.click(LockOn.KEY.getKey());
        Game.ticks(1);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Sleeping 20 ms before each tick lets real time pass, so anything eased over elapsed
            // time moves as it would in play.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            Game.ticks(1);
        }
    }

    @Test
    void zLocksTheNearerTargetInTheConeDrawsItsMarkerAndTurnsTheView() {
        LocalPlayer p = fresh();
        assertTrue(List.of(Minecraft.m_91087_().f_91066_.f_92059_).contains(LockOn.KEY));
        assertTrue(Minecraft.m_91087_().f_91065_.order().contains(new ResourceLocation("recrafted_moves", "recrafted_lock_on")));
        LivingEntity behind = zombie(0.5, -3);
        LivingEntity far = zombie(0.5, 14);
        // One block to the side at six ahead gives atan(1/6), about 9.5°.
        LivingEntity near = zombie(1.5, 6);   // about 10° off straight ahead
        press();
        assertSame(near, LockOn.target(), "the nearer one in front wins over the farther one and the one behind");
        // The projection is taken for a 427 × 240 screen; null would mean the marker is off
        // screen.
        assertNotNull(LockOn.screen(near, 1f, 427, 240), "the marker projects above the target");
        frames(5);
        // The target lies toward +x, which needs a negative yaw of about -9.5°, so below -3 shows
        // the view has turned part of the way.
        assertTrue(p.m_146908_() < -3f, "the view eases toward the target: " + p.m_146908_());
        press();
        assertNull(LockOn.target(), "a second press lets go");
        behind.m_146870_(); far.m_146870_();
    }

    @Test
    void theLockLetsGoPastItsRangeAndWhenTheTargetDies() {
        fresh();
        LivingEntity z = zombie(0.5, 6);
        press();
        assertSame(z, LockOn.target());
        z.m_6034_(0.5, 1, 0.5 + 25);   // past the 20-block search range but within the 26 it holds to
        Game.ticks(1);
        assertSame(z, LockOn.target());
        z.m_6034_(0.5, 1, 0.5 + 27);
        Game.ticks(1);
        assertNull(LockOn.target(), "past 26 blocks");

        // The zombie comes back in range before the second press, so this lock starts fresh.
        z.m_6034_(0.5, 1, 6.5);
        press();
        assertSame(z, LockOn.target());
        z.m_146870_();
        Game.ticks(1);
        assertNull(LockOn.target(), "no other enemy close by to move on to");
    }

    @Test
    void noTargetInFrontLocksNothing() {
        LocalPlayer p = fresh();
        zombie(0.5, -6);
        // Counting messages before and after proves exactly one notice was sent for the failed
        // lock.
        int before = p.messages.size();
        press();
        assertNull(LockOn.target());
        assertEquals(before + 1, p.messages.size(), "the player is told there is nothing to lock on to");
    }

    @Test
    void withABowDrawnTheAssistLiftsTheAimSoTheArcLandsOnTheLockedTarget() {
        LocalPlayer p = fresh();
        LivingEntity z = zombie(0.5, 14);
        press();
        assertSame(z, LockOn.target());
        // The bow is given on the server player and then drawn with the main hand, so BowSight
        // takes over the aim.
        Game.start().player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(new BowItem(new Item.Properties())));
        p.m_6672_(InteractionHand.MAIN_HAND);
        try {
            // Twenty eased frames, over 400 ms, give the pitch time to reach the lifted aim.
            frames(20);
            float lifted = BowSight.liftedPitch(p, LockOn.aimAt(z, 1f));
            assertFalse(Float.isNaN(lifted));
            // The settled pitch must match BowSight's lifted value within half a degree.
            assertEquals(lifted, p.m_146909_(), 0.5f);
            // Pitch of the straight line from the launch point to the aim point, 14 blocks ahead,
            // with element 1 of the returned angles as pitch.
            float straight = ThirdCam.angles(0, LockOn.aimAt(z, 1f).f_82480_ - BowSight.launch(p).f_82480_, 14)[1];
            // Lower pitch points higher, so the arc's aim must sit at least a degree above the
            // straight line.
            assertTrue(p.m_146909_() < straight - 1f, "aimed above the straight line: " + p.m_146909_() + " vs " + straight);
        } finally {
            tidy();
        }
    }
}
