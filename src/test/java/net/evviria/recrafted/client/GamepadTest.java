/*
 * Checks Gamepad input through the fakeAxes and fakeButtons arrays, which the tests fill in place
 * of reading GLFW; null means no pad. The left stick drives the movement input outside its
 * deadzone. Face buttons tap mod keys, and Start opens the pause menu, where the stick moves a
 * pointer and B sends Escape. Keys the pad holds are let up when the pad goes away. unplug clears
 * the fakes and ticks once so that release happens, then closes any screen and resets the player.
 * The last test checks PadMath's curves on their own.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;

class GamepadTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void unplug() {
        LockOnTest.tidy();
        Gamepad.fakeAxes = null;
        Gamepad.fakeButtons = null;
        // The tick lets the pad notice it is gone and let up its keys before the next test.
        Game.ticks(1);
        Minecraft.m_91087_().m_91152_(null);
        LockOnTest.home();
    }

    static boolean[] buttons(int... down) {
        // Fifteen slots, addressed by Gamepad's button constants.
        boolean[] b = new boolean[15];
        for (int i : down) b[i] = true;
        return b;
    }

    @Test
    void withNoPadPluggedInGlfwIsAskedAndNothingHappens() {
        LocalPlayer p = LockOnTest.fresh();
        Game.ticks(41);   // past a joystick scan
        assertFalse(Gamepad.active());
        // With no pad, the forward input stays at 0.
        assertEquals(0f, p.f_108618_.f_108567_, "no pad, no movement");
    }

    @Test
    void theLeftStickMovesThePlayerOutsideItsDeadzone() {
        LocalPlayer p = LockOnTest.fresh();
        // Six axes: the left stick, the right stick, then the two triggers, where -1 is released.
        Gamepad.fakeAxes = new float[] {0, -1, 0, 0, -1, -1};   // stick fully up, triggers released
        double z = p.m_20189_();
        Game.ticks(3);
        assertTrue(Gamepad.active());
        assertEquals(1f, p.f_108618_.f_108567_, 1e-6f, "full forward impulse");
        assertTrue(p.f_108618_.f_108568_);
        assertTrue(p.m_20189_() > z + 0.1, "walked forward (+z)");

        Gamepad.fakeAxes = new float[] {0.1f, -0.1f, 0, 0, -1, -1};   // inside the deadzone
        Game.ticks(1);
        // Inside the deadzone the pad gives way to the keyboard's input.
        assertEquals(0f, p.f_108618_.f_108567_, "the keyboard's (idle) input stands");
    }

    @Test
    void yLocksOnAndStartOpensTheMenuWhichTheStickPointsAtAndBCloses() {
        LockOnTest.fresh();
        LockOnTest.zombie(0.5, 6);
        Gamepad.fakeAxes = new float[] {0, 0, 0, 0, -1, -1};
        Gamepad.fakeButtons = buttons(Gamepad.Y);
        Game.ticks(1);
        assertNotNull(LockOn.target(), "Y taps the lock-on key");
        // The lock is cleared so it does not affect the menu steps.
        LockOn.reset();

        Gamepad.fakeButtons = buttons(Gamepad.START);
        Game.ticks(1);
        Minecraft mc = Minecraft.m_91087_();
        assertInstanceOf(PauseScreen.class, mc.f_91080_);
        // Start is let go and the stick is pushed right for two ticks.
        Gamepad.fakeButtons = buttons();
        Gamepad.fakeAxes = new float[] {1, 0, 0, 0, -1, -1};
        Game.ticks(2);
        double x = Gamepad.pointerX();
        assertTrue(x > 0, "the stick drives the pointer right: " + x);
        Gamepad.fakeAxes = new float[] {0, 0, 0, 0, -1, -1};
        Gamepad.fakeButtons = buttons(Gamepad.B);
        Game.ticks(1);
        assertNull(mc.f_91080_, "B sends Escape");
    }

    @Test
    void aTappedKeyHeldAsThePadGoesIsLetUp() {
        LockOnTest.fresh();
        Gamepad.fakeAxes = new float[] {0, 0, 0, 0, -1, -1};
        Gamepad.fakeButtons = buttons(Gamepad.X);
        Game.ticks(1);
        assertTrue(MoveClient.DODGE.m_90857_(), "X holds the dodge key");
        Gamepad.fakeAxes = null;
        Game.ticks(1);
        assertFalse(MoveClient.DODGE.m_90857_(), "the pad's key is let up when the pad goes");
    }

    @Test
    void deadzoneRescalesAndTheCameraCurveKeepsFullTilt() {
        // The point (0.1, 0.1) is about 0.14 from the centre, inside the deadzone, so it reads
        // zero.
        assertArrayEquals(new float[] {0, 0}, PadMath.stick(0.1f, 0.1f));
        // Rescaling 0.58 to 0.5 gives a deadzone of 0.16: (0.58 - 0.16) / (1 - 0.16) = 0.5.
        assertEquals(0.5f, PadMath.stick(0.58f, 0)[0], 1e-5f);
        assertEquals(1f, PadMath.look(1, 0)[0], 1e-5f);
        assertTrue(PadMath.look(0.58f, 0)[0] < 0.5f, "the camera curve is gentler in the middle");
        // A trigger runs from -1 when released, so the raw value 0 reads as half pressed.
        assertEquals(0.5f, PadMath.trigger(0), 1e-6f);
    }
}
