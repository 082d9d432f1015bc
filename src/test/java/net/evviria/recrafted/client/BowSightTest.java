/*
 * Checks the bow sight: its overlay is registered, its arc shows only while a bow is drawn, and
 * its predicted landing point agrees with Ballistics.heightAt. The other tests check the Shot that
 * BowSight.shot reports for a crossbow and a trident, and Ballistics.solvePitch on its own.
 * holding builds a fresh client player through LockOnTest and puts the stack in the main hand, and
 * LockOnTest.tidy clears up after each test.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

class BowSightTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void tidy() {
        LockOnTest.tidy();
    }

    static LocalPlayer holding(ItemStack stack) {
        LocalPlayer p = LockOnTest.fresh();
        // The stack goes on Game's player, not on p directly; the tests then read it back through
        // p.
        Game.start().player.m_8061_(EquipmentSlot.MAINHAND, stack);
        return p;
    }

    @Test
    void aDrawnBowShowsItsArcAndThePredictionLandsWhereBallisticsSays() {
        LocalPlayer p = holding(new ItemStack(new BowItem(new Item.Properties())));
        assertTrue(Minecraft.m_91087_().f_91065_.order().contains(new ResourceLocation("recrafted_moves", "recrafted_bow_sight")));
        p.m_146926_(20f);   // looking down at the floor ahead
        p.f_19860_ = 20f;
        p.m_6672_(InteractionHand.MAIN_HAND);
        // Twenty ticks draws the bow fully, so bowPower below is at its top value.
        Game.ticks(20);
        assertTrue(BowSight.showing(), "the world pass draws the arc");
        assertTrue(BowSight.pathPoints() > 2);

        Vec3 hit = BowSight.predictTick(Minecraft.m_91087_(), p);
        assertNotNull(hit);
        // The shot comes down on the floor's top face at y = 1.
        assertEquals(1.0, hit.f_82480_, 1e-6, "lands on the floor's top");
        Vec3 from = BowSight.lastLaunch;
        double dist = Math.hypot(hit.f_82479_ - from.f_82479_, hit.f_82481_ - from.f_82481_);
        double speed = Ballistics.bowPower(p.m_21252_()) * Ballistics.BOW_SPEED;
        // The drop from the launch point to the hit must equal the height that heightAt gives at
        // the same horizontal distance, for the same speed, pitch, gravity and drag.
        assertEquals(hit.f_82480_ - from.f_82480_,
                Ballistics.heightAt(speed, 20f, Ballistics.ARROW_GRAVITY, Ballistics.AIR_DRAG, dist), 1e-3);

        p.m_5810_();
        // One tick after release is enough for the arc to be taken away.
        Game.ticks(1);
        assertFalse(BowSight.showing(), "gone once the bow is let down");
    }

    @Test
    void eachWeaponGivesItsShot() {
        ItemStack xb = new ItemStack(new CrossbowItem(new Item.Properties()));
        LocalPlayer p = holding(xb);
        // Before it is charged, shot returns null.
        assertNull(BowSight.shot(p, 0), "an empty crossbow has no shot");
        // After this call, the crossbow gives a full shot at a fixed speed of 3.15.
        CrossbowItem.m_40884_(xb, true);
        BowSight.Shot s = BowSight.shot(p, 0);
        assertEquals(BowSight.CROSSBOW, s.kind());
        assertEquals(3.15f, s.speed());
        assertTrue(s.full());

        p = holding(new ItemStack(new TridentItem(new Item.Properties())));
        p.m_6672_(InteractionHand.MAIN_HAND);
        // Five of the trident's ten charge ticks gives a power of 0.5.
        Game.ticks(5);
        s = BowSight.shot(p, 0);
        assertEquals(BowSight.TRIDENT, s.kind());
        assertEquals(0.5f, s.power(), 1e-6f, "a trident charges over ten ticks");
        p.m_5810_();
    }

    @Test
    void solvedPitchArrivesAtTheTargetAndOutOfReachHasNone() {
        // Arguments: speed 3, gravity 0.05, drag 0.99, a target 40 blocks away and 2 below; the
        // solved pitch is then fed back into heightAt as a round trip.
        float pitch = Ballistics.solvePitch(3.0, 0.05, 0.99, 40, -2);
        assertFalse(Float.isNaN(pitch));
        assertEquals(-2, Ballistics.heightAt(3.0, pitch, 0.05, 0.99, 40), 1e-3);
        // NaN marks no solution: a speed of 0.3 cannot carry 80 blocks.
        assertTrue(Float.isNaN(Ballistics.solvePitch(0.3, 0.05, 0.99, 80, 0)), "too weak a shot to get there");
    }
}
