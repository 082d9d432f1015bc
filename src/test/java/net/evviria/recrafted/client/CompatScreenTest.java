/*
 * Drives CompatScreen's buttons. A click cycles a feature's mode, saves it to PlayerAnimConfig,
 * and the reload passes it to AnimCompat.clientMode. Labels report "(not installed)" for the
 * first-person hands, because the mod named on the label is not loaded in the test game. The
 * finally block restores both settings and saves them, so the config file and later tests see the
 * defaults again.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.compat.CompatMode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;

class CompatScreenTest {
    @Test
    void cyclesSavesAndFeedsAMode() {
        Game.start();
        Minecraft mc = Minecraft.m_91087_();
        PlayerAnimScreen parent = new PlayerAnimScreen(null);
        CompatScreen screen = new CompatScreen(parent);
        mc.m_91152_(screen);
        try {
            Button hands = (Button) screen.m_6702_().get(0);
            // The hands button starts on the other mod's mode, which its label names.
            assertEquals("First-person hands: Punchy (not installed)", hands.m_6035_().getString());
            hands.m_5691_();
            // OTHER_MOD wraps round to RECRAFTED; the save reloads the config into AnimCompat.
            assertEquals(CompatMode.RECRAFTED, PlayerAnimConfig.COMPAT_FP_HANDS.get());
            assertEquals(CompatMode.RECRAFTED, AnimCompat.clientMode(AnimCompat.F_FP_HANDS));
            assertEquals("First-person hands: Recrafted (not installed)", hands.m_6035_().getString());
            // One more click moves RECRAFTED on to MIXED.
            hands.m_5691_();
            assertEquals(CompatMode.MIXED, AnimCompat.clientMode(AnimCompat.F_FP_HANDS));

            // Widget 4 is the IK combat toggle and widget 5 is done; the test depends on that
            // order.
            Button ik = (Button) screen.m_6702_().get(4);
            ik.m_5691_();
            assertFalse(PlayerAnimConfig.IK_COMBAT.get());
            assertEquals("IK combat: OFF", ik.m_6035_().getString());
            Game.ticks(1);
            ((Button) screen.m_6702_().get(5)).m_5691_();
            assertSame(parent, mc.f_91080_, "done goes back to the parent");
        } finally {
            PlayerAnimConfig.COMPAT_FP_HANDS.set(PlayerAnimConfig.COMPAT_FP_HANDS.getDefault());
            PlayerAnimConfig.IK_COMBAT.set(true);
            PlayerAnimConfig.SPEC.save();
            mc.m_91152_(null);
        }
    }
}
