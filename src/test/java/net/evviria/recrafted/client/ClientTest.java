/*
 * Smoke-tests the client start: the mod's key mappings are in the options' key list, its overlays
 * are registered with the player effects first, and the guide and settings screens open and build
 * their widgets. The settings test presses the master button twice so that
 * PlayerAnimConfig.ENABLED ends as it began.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;

class ClientTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void keyMappingsAndOverlaysAreRegisteredOnTheClient() {
        Minecraft mc = Minecraft.m_91087_();
        // A list is built so contains can compare each mapping against the whole array.
        List<?> keys = List.of(mc.f_91066_.f_92059_);
        for (Object k : List.of(PlayerClient.TOGGLE, ThirdPersonCamera.SWAP, MoveClient.KICK, MoveClient.DODGE, MoveClient.SHOVE, MoveClient.PARRY))
            assertTrue(keys.contains(k), k.toString());
        for (String id : List.of("recrafted_player_fx", "recrafted_stamina", "recrafted_hints", "recrafted_third_crosshair"))
            assertTrue(mc.f_91065_.order().contains(new ResourceLocation("recrafted_moves", id)), id);
        // The player effects overlay must come first in the overlay order.
        assertEquals(new ResourceLocation("recrafted_moves", "recrafted_player_fx"), mc.f_91065_.order().get(0));
    }

    @Test
    void guideAndSettingsScreensOpenAndInit() {
        Minecraft mc = Minecraft.m_91087_();
        // A null parent is accepted, since the screen is opened directly.
        mc.m_91152_(new MoveGuideScreen(null));
        assertFalse(mc.f_91080_.m_6702_().isEmpty(), "the guide has its done button");

        PlayerAnimScreen settings = new PlayerAnimScreen(null);
        mc.m_91152_(settings);
        // The first widget is the master on/off button.
        Button master = (Button) settings.m_6702_().get(0);
        master.m_5691_();
        assertFalse(PlayerAnimConfig.ENABLED.get(), "the master button switches the animations off");
        // The second press puts the setting back for the tests that follow.
        master.m_5691_();
        assertTrue(PlayerAnimConfig.ENABLED.get());
        // Closing the screen leaves the client as later tests expect it.
        mc.m_91152_(null);
    }
}
