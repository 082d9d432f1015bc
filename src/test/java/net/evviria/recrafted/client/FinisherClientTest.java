/*
 * Checks the client side of finishers and glory kills. An attack click on a downed mob asks for
 * the execution through FinisherClient and starts the lunge locally, and the server then lands the
 * blow after the style's windup. A running execution cuts the forward input. Glory cues open and
 * close kill windows, and a start cue runs GloryCam in third person and then restores the camera
 * it found. The run state and any open screen are cleared before each test.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.Finishers;
import net.evviria.recrafted.moves.Glory;
import net.evviria.recrafted.moves.MoveServer;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

class FinisherClientTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @BeforeEach
    void noRunOrScreenLeftOver() {
        FinisherClient.reset();
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void attackClickOnADownedMobAsksForTheExecutionAndLungesAtOnce() {
        ServerPlayer p = Game.barehanded();
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity z = Game.zombieAhead(2);
        // Knocks the zombie down on the server, so it can be executed.
        MoveServer.knockdown(z, 60, p, 100);
        Game.ticks(3);
        mc.f_91074_.f_36093_ = 100;
        p.f_36093_ = 100;
        KeyMapping.click(mc.f_91066_.f_92096_.getKey());
        Game.ticks(1);
        // The client asked the server about this zombie's id.
        assertEquals(z.m_19879_(), FinisherClient.lastAsked);
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        assertEquals(Finishers.STYLE_FIST, m.execStyle, "the lunge started locally");
        assertTrue(m.executing(PlayerClient.ticks()));
        // After the fist style's windup in ticks, the server has dealt the blow.
        Game.ticks(Finishers.WINDUP[Finishers.STYLE_FIST]);
        assertEquals(z.m_19879_(), Finishers.lastImpact, "the server dealt the blow");
        // The fist finisher takes exactly 4 health.
        assertEquals(z.m_21233_() - 4f, z.m_21223_(), 1e-4);
    }

    @Test
    void aRunningExecutionHoldsTheMovementInput() {
        Game.player();
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        // A blade execution is started on the client player with no target, given as -1.
        PlayerMotion.of(lp).startExec(lp, Finishers.STYLE_BLADE, PlayerClient.ticks(), -1);
        KeyMapping forward = Minecraft.m_91087_().f_91066_.f_92085_;
        KeyMapping.set(forward.getKey(), true);
        try {
            Game.ticks(1);
            // With forward held, the input's forward value reads 0.2 instead of 1.
            assertEquals(0.2f, lp.f_108618_.f_108567_, 1e-4, "cut to a fifth during the hold");
            // HOLD is in seconds, so it is converted to ticks.
            Game.ticks(Math.round(FinisherAnim.HOLD[Finishers.STYLE_BLADE] * 20));
            assertEquals(1f, lp.f_108618_.f_108567_, 1e-4, "free again after it");
        } finally {
            // The key is released even if an assert fails, so later tests do not walk.
            KeyMapping.set(forward.getKey(), false);
        }
    }

    @Test
    void gloryCuesOpenAndCloseWindowsAndAStartRunsTheCameraWithBars() {
        Game.player();
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity z = Game.zombieAhead(2);
        assertTrue(mc.f_91065_.order().contains(new ResourceLocation("recrafted_moves", "recrafted_glory_bars")));

        // Cue kind 0 with the kill window length opens a window on the zombie, and cue kind 1
        // closes it.
        GloryClient.cue((byte) 0, -1, z.m_19879_(), Glory.KILL, (byte) Glory.KILL_WINDOW);
        assertTrue(GloryClient.open(z.m_19879_()));
        GloryClient.cue((byte) 1, -1, z.m_19879_(), Glory.KILL, (byte) 0);
        assertFalse(GloryClient.open(z.m_19879_()));

        CameraType before = mc.f_91066_.m_92176_();
        // Cue kind 2 starts the glory move, with this player as the actor.
        GloryClient.cue((byte) 2, mc.f_91074_.m_19879_(), z.m_19879_(), Glory.M_BLADE, Glory.KILL);
        assertEquals(Glory.M_BLADE, PlayerMotion.of(mc.f_91074_).gloryMove, "the glory pose starts");
        assertTrue(GloryCam.active());
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.f_91066_.m_92176_());
        Game.ticks(3);
        assertTrue(GloryCam.shots > 0, "scripted shots are placed");
        assertNotNull(GloryCam.seen);
        // Sixty more ticks is past the scripted camera run.
        Game.ticks(60);
        assertFalse(GloryCam.active(), "the camera hands back");
        assertEquals(before, mc.f_91066_.m_92176_());
    }
}
