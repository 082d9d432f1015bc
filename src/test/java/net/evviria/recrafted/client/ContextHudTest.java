/*
 * Checks ContextHud, which slides the status bars off screen after a quiet spell and brings them
 * back when something happens. ContextHud.out() runs from 0 (shown) to 1 (gone), and
 * ContextHud.why names what brought the bars back. keepReason names what holds them up. The last
 * test sets a private sample by reflection to check that the first sample after a reset only
 * records.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

class ContextHudTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void tidy() {
        LockOnTest.tidy();
    }

    @Test
    void theBarsSlideAwayAfterAQuietSpellAndReturnOnDamage() {
        LockOnTest.fresh();
        ServerPlayer sp = Game.start().player;
        // HOLD is in seconds, so it is converted to ticks, and another 20 ticks allows for the
        // slide out.
        Game.ticks(Math.round(ContextHud.HOLD * 20) + 20);
        assertEquals(1f, ContextHud.out(), "hidden after the hold and the slide");
        // Near 1 at a partial tick of 1, which is what makes the bar overlays get skipped.
        assertTrue(ContextHud.hidden(1f) >= 0.999f, "so the bars' overlays are skipped");

        // Two points of generic damage on the server player.
        sp.m_6469_(sp.m_269291_().m_269264_(), 2f);
        Game.ticks(4);
        assertEquals(0f, ContextHud.out(), "back on screen four ticks after the hit");
        // Either the health change or the hurt event may be what gets reported.
        assertTrue(ContextHud.why.startsWith("health") || ContextHud.why.equals("hurt"), ContextHud.why);
    }

    @Test
    void anOpenScreenBringsThemBackAndTheLockKeepsThemUp() {
        LocalPlayer p = LockOnTest.fresh();
        Minecraft mc = Minecraft.m_91087_();
        Game.ticks(Math.round(ContextHud.HOLD * 20) + 20);
        assertEquals(1f, ContextHud.out());
        mc.m_91152_(new Screen(Component.m_237113_("menu")) {
            @Override public boolean m_7043_() { return false; }
        });
        Game.ticks(4);
        mc.m_91152_(null);
        // The bars stay at 0 after the screen closes, because its four ticks open already brought
        // them back.
        assertEquals(0f, ContextHud.out());
        assertTrue(ContextHud.why.startsWith("screen"), ContextHud.why);

        // Nothing is locked yet, so nothing keeps the bars up.
        assertNull(ContextHud.keepReason(p));
        LockOnTest.zombie(0.5, 5);
        LockOnTest.press();
        assertEquals("locked on", ContextHud.keepReason(p));
        LockOn.reset();
    }

    @Test
    void afterAResetTheFirstSampleReportsNoChange() throws Exception {
        Game.player();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Absorption was seen on the last sample before the HUD was switched off.
        java.lang.reflect.Field absorb = ContextHud.class.getDeclaredField("lastAbsorb");
        absorb.setAccessible(true);
        absorb.setFloat(null, 4f);
        // With the HUD switched off, the tick resets its samples; the finally turns the HUD back
        // on even if the tick throws.
        PlayerAnimConfig.CONTEXT_HUD.set(false);
        try {
            ContextHud.tick(Minecraft.m_91087_(), PlayerClient.ticks());
        } finally {
            PlayerAnimConfig.CONTEXT_HUD.set(true);
        }
        p.f_36079_ += 3;   // levels gained while it was off
        assertFalse(ContextHud.changed(p), "the first sample after a reset only records");
        // The levels are put back for later tests.
        p.f_36079_ -= 3;
    }
}
