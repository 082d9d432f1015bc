/*
 * Checks the player's voice sounds by recording VoiceClient.TIMELINE for each test and searching
 * it for a sound id. The tests hurt the server player with chosen damage sources, tick twice so
 * the client can play the cry, and look for the matching line. One test plays vanilla sounds
 * straight into the SoundManager. Another builds a closed room of blocks around the origin to
 * check VoiceFx's reverb measurement and its switch-off.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.block.Blocks;

class VoiceTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @BeforeEach
    void record() {
        // Clearing before recording is turned on keeps lines from earlier tests out of said().
        VoiceClient.TIMELINE.clear();
        VoiceClient.record = true;
    }

    @AfterEach
    void stop() {
        LockOnTest.tidy();
        VoiceClient.record = false;
    }

    static boolean said(String sound) {
        // The spaces on both sides make the match exact: searching for voice.pain does not hit a
        // line holding recrafted_moves:voice.pain_fall.
        return VoiceClient.TIMELINE.stream().anyMatch(l -> l.contains(" recrafted_moves:" + sound + " "));
    }

    static ServerPlayer quiet() {
        ServerPlayer sp = Game.player();
        Game.ticks(25);   // past any earlier cry and the hurt cooldown
        return sp;
    }

    @Test
    void aFallCriesOutDifferentlyFromBurning() {
        ServerPlayer sp = quiet();
        sp.m_6469_(sp.m_269291_().m_268989_(), 2f);
        Game.ticks(2);
        assertTrue(said("voice.pain_fall"), VoiceClient.TIMELINE.toString());
        assertFalse(said("voice.pain_burn"));

        // The same wait as quiet(), so the hurt cooldown has passed before the second hit lands.
        Game.ticks(25);
        // Built by hand from an on_fire type, with no direct or causing entity.
        sp.m_6469_(new DamageSource(new DamageType(new ResourceLocation("on_fire")), null, null), 2f);
        Game.ticks(2);
        assertTrue(said("voice.pain_burn"), VoiceClient.TIMELINE.toString());
    }

    @Test
    void theVanillaPlayerHurtSoundIsDroppedButDrowningKeepsIt() {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        SimpleSoundInstance hurt = sound("entity.player.hurt"), drown = sound("entity.player.hurt_drown");
        sounds.m_120367_(hurt);
        sounds.m_120367_(drown);
        assertFalse(sounds.m_120403_(hurt));
        assertTrue(sounds.m_120403_(drown));
    }

    static SimpleSoundInstance sound(String id) {
        return new SimpleSoundInstance(SoundEvent.m_262824_(new ResourceLocation(id)), SoundSource.PLAYERS, 1, 1,
                RandomSource.m_216335_(1), 0, 0, 0);
    }

    @Test
    void inAClosedRoomTheReverbFindsNoOpenAlDeviceAndSwitchesItselfOffWhileTheVoicePlays() {
        ServerPlayer sp = quiet();
        var level = Game.start().level;
        // Walls where |x| or |z| is 2 and a roof at y 4 enclose an open 3 by 3 by 3 space: x and z
        // from -1 to 1, y from 1 to 3.
        for (int x = -2; x <= 2; x++) for (int y = 1; y <= 4; y++) for (int z = -2; z <= 2; z++)
            if (Math.abs(x) == 2 || Math.abs(z) == 2 || y == 4) level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 3);
        try {
            assertTrue(VoiceFx.measure(level, Minecraft.m_91087_().f_91074_).send() > 0.02f, "the room gives a reverb send");
            sp.m_6469_(sp.m_269291_().m_269264_(), 2f);
            Game.ticks(2);
            assertTrue(said("voice.pain"), VoiceClient.TIMELINE.toString());
            assertFalse(VoiceFx.enabled(), "no EFX device here: the effect is off for good");
            assertEquals(0, VoiceFx.applied);
        } finally {
            // Runs even when an assertion fails. It sets every position of the 5 by 4 by 5 box,
            // inside included, to the other block so later tests find no room.
            for (int x = -2; x <= 2; x++) for (int y = 1; y <= 4; y++) for (int z = -2; z <= 2; z++)
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
