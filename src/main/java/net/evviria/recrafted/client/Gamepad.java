/*
 * Polls the first connected GLFW gamepad, or the test arrays, once per client tick into the shared
 * AX and BTN arrays. tick then either steers an open screen with a pointer or maps buttons and
 * triggers onto key mappings, the hotbar and the camera for the local player. input and frame read
 * the same AX values later, to override movement each input update and to turn the camera each
 * render frame. PREV keeps the previous tick's buttons for edge detection. When support is off or
 * no pad answers, release undoes only what the pad held.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Controller → player input map. glfwGetGamepadState reports every supported
 * pad in the Xbox button layout, so one binding set covers them all.
 *
 * In play the pad drives movement, camera, hotbar and key mappings; while a
 * screen is open the left stick moves a pointer instead.
 */
public final class Gamepad {
    // glfwGetGamepadState button order.
    static final int A = 0, B = 1, X = 2, Y = 3, LB = 4, RB = 5, BACK = 6,
            START = 7, L3 = 9, R3 = 10, UP = 11, RIGHT = 12, DOWN = 13, LEFT = 14;
    private static final int BUTTONS = 15;

    private static GLFWGamepadState state;
    /**
     * jid is the GLFW joystick id in use, -1 for none; scanIn counts ticks to the next scan, and
     * since it starts at 0 the first missed poll scans at once.
     */
    private static int jid = -1, scanIn;
    /**
     * Reset when a scan finds no pad, so a reconnected pad is announced again.
     */
    private static boolean announced;
    /**
     * Axis layout [LX,LY,RX,RY,LT,RT], the same as fakeAxes.
     */
    private static final float[] AX = new float[6];
    private static final boolean[] BTN = new boolean[BUTTONS], PREV = new boolean[BUTTONS];

    /**
     * sprintSet, attackHeld and useHeld record what was last written to each key, so a key is
     * written only when the wanted state changes.
     */
    private static boolean sprinting, sprintSet, attackHeld, useHeld;
    /**
     * Zero means no frame yet, so the first frame gets dt 0 and does not turn.
     */
    private static long frameAt;        // System.nanoTime() of the last frame
    // -1 = no pad cursor yet; the next menu starts it at the mouse position.
    private static double cursorX = -1, cursorY = -1;
    // The in-menu cursor's window-pixel position; −1 = no pad cursor.
    static double pointerX() { return cursorX; }

    // Test seam: when fakeAxes is set the pad reads from these instead of
    // GLFW. Layout: [LX,LY,RX,RY,LT,RT]; buttons indexed like BTN.
    static float[] fakeAxes;
    /**
     * May be null or shorter than BUTTONS; missing entries read as released.
     */
    static boolean[] fakeButtons;

    private Gamepad() {}

    /** True when gamepad support is enabled and a pad (or fake input) is present. */
    public static boolean active() {
        return PlayerAnimConfig.gamepad()
                && (fakeAxes != null || jid >= 0);
    }

    /** Re-probes every 40 ticks when the old id no longer answers. */
    private static boolean poll() {
        if (fakeAxes != null) {
            // fakeAxes needs at least six entries or the copy throws.
            System.arraycopy(fakeAxes, 0, AX, 0, 6);
            for (int i = 0; i < BUTTONS; i++) {
                BTN[i] = fakeButtons != null && i < fakeButtons.length && fakeButtons[i];
            }
            return true;
        }
        if (jid < 0 || !GLFW.glfwJoystickPresent(jid) || !GLFW.glfwJoystickIsGamepad(jid)) {
            jid = -1;
            // With scanIn at 40, the next 39 failing polls return here and the 40th scans again,
            // so a missing pad is probed every 40 ticks.
            if (--scanIn > 0) return false;
            scanIn = 40;
            for (int j = GLFW.GLFW_JOYSTICK_1; j <= GLFW.GLFW_JOYSTICK_LAST; j++) {
                if (GLFW.glfwJoystickPresent(j) && GLFW.glfwJoystickIsGamepad(j)) { jid = j; break; }
            }
            if (jid < 0) { announced = false; return false; }
        }
        // Created once and reused on every poll.
        if (state == null) state = GLFWGamepadState.create();
        // A failed read leaves AX and BTN untouched and reports false, so tick releases pad-held
        // keys.
        if (!GLFW.glfwGetGamepadState(jid, state)) return false;
        FloatBuffer axes = state.axes();
        ByteBuffer buttons = state.buttons();
        for (int i = 0; i < 6; i++) AX[i] = axes.get(i);
        for (int i = 0; i < BUTTONS; i++) BTN[i] = buttons.get(i) == GLFW.GLFW_PRESS;
        return true;
    }

    /** Press edge — the pad analogue of a mouse-click or KeyMapping tick. */
    private static boolean pressed(int b) { return BTN[b] && !PREV[b]; }

    static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // A missed poll skips the PREV copy below; release clears both arrays instead.
        if (!PlayerAnimConfig.gamepad() || !poll()) { release(mc); return; }
        LocalPlayer p = mc.f_91074_;
        // Announced once per connection, only for a real pad, and held back until a player exists
        // to show it.
        if (!announced && p != null && fakeAxes == null) {
            announced = true;
            p.m_5661_(Component.m_237110_("message.recrafted_moves.gamepad",
                new Object[] { GLFW.glfwGetGamepadName(jid) }), true);
        }
        if (mc.f_91080_ != null) {
            menu(mc);
        } else if (p != null) {
            play(mc, p);
        }
        // Must run last, so every pressed() call in menu or play compares this tick against the
        // previous one.
        System.arraycopy(BTN, 0, PREV, 0, BUTTONS);
    }

    private static void play(Minecraft mc, LocalPlayer p) {
        // Forgets the menu cursor, so the next screen starts where the mouse is.
        cursorX = -1; // next menu picks up the mouse pointer's position
        // Buttons A and B drive their mappings through hold, so each mapped key stays down for as
        // long as its button does.
        hold(mc.f_91066_.f_92089_, A);
        hold(mc.f_91066_.f_92090_, B);
        // L3 toggles sprint on its press edge only.
        if (pressed(L3)) sprinting = !sprinting;
        float[] ls = PadMath.stick(AX[0], AX[1]);
        // Letting the stick return to neutral cancels sprint; the key is only
        // touched when the state actually changes.
        if (ls[0] * ls[0] + ls[1] * ls[1] < 0.01f) sprinting = false;
        // Writes the sprint key only on a change, so a keyboard sprint is not overridden every
        // tick.
        if (sprinting != sprintSet) {
            mc.f_91066_.f_92091_.m_7249_(sprinting);
            sprintSet = sprinting;
        }

        // Triggers past half travel hold attack (RT) and use (LT).
        boolean rt = PadMath.trigger(AX[5]) > 0.5f, lt = PadMath.trigger(AX[4]) > 0.5f;
        if (rt != attackHeld) {
            mc.f_91066_.f_92096_.m_7249_(rt);
            // On the rising edge a click is also queued, so the action fires even if the trigger
            // is released before the key is read; the falling edge only releases.
            if (rt) KeyMapping.m_90835_(mc.f_91066_.f_92096_.getKey());
            attackHeld = rt;
        }
        if (lt != useHeld) {
            mc.f_91066_.f_92095_.m_7249_(lt);
            if (lt) KeyMapping.m_90835_(mc.f_91066_.f_92095_.getKey());
            useHeld = lt;
        }
        if (pressed(LB) || pressed(RB)) {
            // Both bumpers on the same tick count as RB. Slot 8 plus RB gives 9, and floorMod
            // wraps it to 0; slot 0 plus LB gives -1, which wraps to 8.
            int s = p.m_150109_().f_35977_ + (pressed(RB) ? 1 : -1);
            p.m_150109_().f_35977_ = Math.floorMod(s, 9);
        }

        taps();

        // R3 toggles between first person and third person back.
        if (pressed(R3)) {
            // Any view other than first person returns to first person.
            CameraType next = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
                ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON;
            mc.f_91066_.m_92157_(next);
        }
        // BACK queues one click of its mapping per press.
        if (pressed(BACK)) KeyMapping.m_90835_(mc.f_91066_.f_92092_.getKey());
        if (pressed(START)) mc.m_91358_(false); // open the pause menu
    }

    /**
     * Touches the key only on an edge; a press also queues a click, so a one-tick press still
     * registers.
     */
    private static void hold(KeyMapping k, int b) {
        if (BTN[b] != PREV[b]) {
            k.m_7249_(BTN[b]);
            if (BTN[b]) KeyMapping.m_90835_(k.getKey());
        }
    }

    /** Each of these mappings fires once per button press through tap. */
    private static void taps() {
        tap(MoveClient.DODGE, X);
        tap(LockOn.KEY, Y);
        tap(MoveClient.PARRY, UP);
        tap(MoveClient.KICK, LEFT);
        tap(MoveClient.SHOVE, RIGHT);
        tap(EmoteClient.INSPECT, DOWN);
    }

    /**
     * Unlike hold, only the press and release edges act; while the button stays down the key is
     * left as it is.
     */
    private static void tap(KeyMapping k, int b) {
        if (pressed(b)) {
            KeyMapping.m_90835_(k.getKey());
            k.m_7249_(true);
        } else if (!BTN[b] && PREV[b]) k.m_7249_(false);
    }

    /** Drive GUI screens with the left stick as a pointer: A clicks,
     *  B or START sends Escape to the open screen. */
    private static void menu(Minecraft mc) {
        // Drops trigger and sprint state, so attack, use or sprint cannot stay held behind a
        // screen.
        releaseKeys(mc);
        Window win = mc.m_91268_();
        // A negative cursor means none yet; it is seeded from the mouse position.
        if (cursorX < 0) {
            cursorX = mc.f_91067_.m_91589_();
            cursorY = mc.f_91067_.m_91594_();
        }
        float[] ls = PadMath.stick(AX[0], AX[1]);
        if (ls[0] != 0 || ls[1] != 0) {
            // Window pixels per tick at full tilt: 14 at 854 px wide, scaled
            // with the window width.
            double speed = 14.0 * win.m_85443_() / 854.0;
            // Clamped to 0 through width − 1 and height − 1, so the pointer never leaves the
            // window.
            cursorX = Math.max(0, Math.min(win.m_85443_() - 1, cursorX + ls[0] * speed));
            cursorY = Math.max(0, Math.min(win.m_85444_() - 1, cursorY + ls[1] * speed));
            // Keep the OS pointer over the pad cursor.
            GLFW.glfwSetCursorPos(win.m_85439_(), cursorX, cursorY);
        }
        // Converts the pixel cursor into the screen's coordinate space by the ratio of the two
        // widths and heights; for example, a 1920-pixel width against 480 maps x 960 to 240.
        double gx = cursorX * win.m_85445_() / win.m_85443_();
        double gy = cursorY * win.m_85446_() / win.m_85444_();
        // The A press edge sends a button-0 press at the pointer, and the release edge sends a
        // release, so dragging works while A is held.
        if (pressed(A)) mc.f_91080_.m_6375_(gx, gy, 0);
        else if (!BTN[A] && PREV[A]) mc.f_91080_.m_6348_(gx, gy, 0);
        if ((pressed(B) || pressed(START)) && mc.f_91080_ != null) {
            mc.f_91080_.m_7933_(256, 0, 0); // Escape
        }
    }

    /**
     * Writes false only to keys this class set, then clears their flags.
     */
    private static void releaseKeys(Minecraft mc) {
        if (attackHeld) { mc.f_91066_.f_92096_.m_7249_(false); attackHeld = false; }
        if (useHeld) { mc.f_91066_.f_92095_.m_7249_(false); useHeld = false; }
        if (sprinting || sprintSet) { mc.f_91066_.f_92091_.m_7249_(false); sprinting = false; sprintSet = false; }
    }

    private static void release(Minecraft mc) {
        // Only undo what the pad did: never release a key the user holds.
        if (PREV[A] || PREV[B] || attackHeld || useHeld || sprinting || sprintSet) {
            if (PREV[A]) mc.f_91066_.f_92089_.m_7249_(false);
            if (PREV[B]) mc.f_91066_.f_92090_.m_7249_(false);
            releaseKeys(mc);
        }
        // With every button up, tap lets up each tapped key whose button was down. Clearing both
        // arrays means a button still down when the pad returns reads as a new press.
        Arrays.fill(BTN, false);
        taps();
        Arrays.fill(PREV, false);
    }

    /** Overrides movement input from the left stick while no screen is open. */
    static void input(MovementInputUpdateEvent e) {
        if (!active() || !(e.getEntity() instanceof LocalPlayer p)
                || Minecraft.m_91087_().f_91080_ != null) return;
        float[] ls = PadMath.stick(AX[0], AX[1]);
        // A neutral stick leaves keyboard movement untouched.
        if (ls[0] == 0 && ls[1] == 0) return;
        Input in = e.getInput();
        float slow = p.m_108635_() ? 0.3f : 1f; // slowed while moving slowly (sneaking)
        // Stick up is negative Y, hence the negation: stick (0, −1) gives forward impulse 1 and
        // sets the forward flag.
        in.f_108567_ = -ls[1] * slow;
        in.f_108566_ = -ls[0] * slow;
        // The direction flags switch on past 0.3 of travel, beyond the analogue dead area.
        in.f_108568_ = ls[1] < -.3f;
        in.f_108569_ = ls[1] > .3f;
        in.f_108570_ = ls[0] < -.3f;
        in.f_108571_ = ls[0] > .3f;
    }

    /** Turns the camera with the right stick each render frame, scaled by
     *  frame time. */
    static void frame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        long now = System.nanoTime();
        // The frame gap is capped at 0.1 s, so a stall does not jerk the camera; at 60 fps dt is
        // about 0.0167.
        float dt = frameAt == 0 ? 0 : Math.min(0.1f, (now - frameAt) / 1e9f);
        // Updated before the early returns, so time spent in menus or paused is not counted on the
        // next turning frame.
        frameAt = now;
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || mc.f_91074_ == null || mc.f_91080_ != null
                || mc.m_91104_() || dt <= 0) return;
        float[] rs = PadMath.look(AX[2], AX[3]);
        if (rs[0] == 0 && rs[1] == 0) return;
        // The option value is read as a Double, offset by 0.5 so the lowest setting still turns.
        float sens = 0.5f + mc.f_91066_.m_231964_().m_231551_().floatValue();
        float dyaw = PadMath.turn(rs[0], sens, dt);
        // Pitch turns at three quarters of the yaw rate, and the boolean option flips its sign.
        float dpitch = PadMath.turn(rs[1], sens * 0.75f, dt)
            * (mc.f_91066_.m_231820_().m_231551_() ? -1 : 1);
        // The entity turn scales its input by 0.15, so divide that back out.
        mc.f_91074_.m_19884_(dyaw / 0.15f, dpitch / 0.15f);
    }
}
