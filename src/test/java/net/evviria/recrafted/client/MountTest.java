/*
 * Puts the local player on a camel spawned beside it and checks the client's mount handling: the
 * mount counter and first-person camera sway when getting on, and the vault on sneaking off, which
 * takes the mount's speed. ride() spawns the camel, seats the player and pushes the camel along +z
 * for a set number of ticks. off() runs after each test: it releases sneak, gets the player down,
 * stops any sprint, zeroes motion and waits for the landing. Every camel comes from the one
 * EntityType built in this class.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

class MountTest {
    static final EntityType<Camel> CAMEL = EntityType.Builder.m_20704_(Camel::new, MobCategory.CREATURE).m_20699_(1.7f, 2.375f).m_20712_("camel");

    @BeforeAll
    static void start() {
        Game.start();
    }

    /** A camel beside the player that the player gets on, then trots along +z at the given speed. */
    static Camel ride(LocalPlayer p, double speed, int ticks) {
        Camel c = CAMEL.m_20615_(Game.start().level);
        c.m_7678_(1.5, 1, 0.5, 0, 0);
        Game.start().level.m_7967_(c);
        p.m_20329_(c);
        for (int i = 0; i < ticks; i++) {
            // Set again on every tick, not once, so each tick starts with the camel at exactly the
            // given +z speed.
            c.m_20334_(0, 0, speed);
            Game.ticks(1);
        }
        return c;
    }

    @AfterEach
    void off() {
        LockOnTest.tidy();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        sneak(false);
        p.m_8127_();
        p.m_6858_(false);   // the vault sprints, and nothing here ends a sprint by itself
        p.m_20256_(Vec3.f_82478_);
        Game.ticks(40);   // down from the seat and landed
        LockOnTest.home();
    }

    static void sneak(boolean down) {
        KeyMapping.set(Minecraft.m_91087_().f_91066_.f_92090_.getKey(), down);
    }

    @Test
    void gettingOnACamelPlaysTheMountAndSwaysTheFirstPersonCamera() {
        LocalPlayer p = LockOnTest.fresh();
        Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Game.ticks(45);   // past any vault cooldown
        int before = MountAnim.mounts;
        // Speed 0 for one tick is only the getting-on, so the counter must rise by exactly one.
        Camel c = ride(p, 0, 1);
        assertEquals(before + 1, MountAnim.mounts);
        assertTrue(MountAnim.active(p));
        // One tick from ride() plus these eight puts the mount nine ticks into its eighteen.
        Game.ticks(8);   // about halfway through
        // All four angles start at zero, so any roll or pitch in the event afterwards came from
        // MountAnim.camera.
        ViewportEvent.ComputeCameraAngles e = new ViewportEvent.ComputeCameraAngles(
                Minecraft.m_91087_().f_91063_.m_109153_(), 0, 0, 0, 0);
        MountAnim.camera(e);
        assertTrue(Math.abs(e.getRoll()) > 1f && e.getPitch() > 1f, "roll " + e.getRoll() + ", pitch " + e.getPitch());
        // 9 + 12 = 21 ticks in, past the eighteen.
        Game.ticks(12);
        assertFalse(MountAnim.active(p), "over after its eighteen ticks");
        p.m_8127_();
        c.m_146870_();
    }

    @Test
    void sneakingOffAFastCamelVaultsWithItsSpeedButNotOffASlowOne() {
        LocalPlayer p = LockOnTest.fresh();
        Game.ticks(45);
        // Three ticks at 0.6 along +z before the sneak goes down.
        Camel c = ride(p, 0.6, 3);
        sneak(true);
        // Set once more in the sneaking tick, so the vault reads 0.6.
        c.m_20334_(0, 0, 0.6);
        Game.ticks(1);
        // Read before getting down; the counter has to change on the following tick for the vault
        // to count.
        int vaults = MountClient.lastVault;
        p.m_8127_();
        Game.ticks(1);
        sneak(false);
        assertNotEquals(vaults, MountClient.lastVault, "vaulted");
        // The recorded speed is the camel's own 0.6, while the player's horizontal velocity is
        // held to 0.462.
        assertEquals(0.6, MountClient.lastVaultSpeed, 1e-6);
        Vec3 v = p.m_20184_();
        assertEquals(MountClient.HOP, v.f_82480_, 1e-6, "the hop");
        assertEquals(0.462, v.m_165924_(), 1e-6, "the mount's speed, capped");
        c.m_146870_();

        // The cooldown wait again, so the slow case is not refused for the first vault.
        Game.ticks(45);
        c = ride(p, 0.1, 3);
        sneak(true);
        c.m_20334_(0, 0, 0.1);
        Game.ticks(1);
        vaults = MountClient.lastVault;
        p.m_8127_();
        Game.ticks(1);
        sneak(false);
        assertEquals(vaults, MountClient.lastVault, "too slow to vault");
        c.m_146870_();
    }
}
