/*
 * Drives the emote system from key input to server relay and back. Holding EmoteClient.EMOTE opens
 * EmoteWheelScreen, and releasing it picks a slot. A short tap replays the last emote, or stops it
 * if that emote is still running. The sit key sits in place or cycles poses, and the inspect key
 * ends an emote. The tests read the result from PlayerMotion's emote, emoteEndTick, sitBlock and
 * sitPose, where -1 means none. They also check the MovePackets.Emote relay to tracking players,
 * the stair seat and the AFK sit. standUp resets the keys, the motion state, the screen, the
 * camera and the AFK time after each test, so no state leaks between tests.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

class EmoteTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void standUp() {
        Minecraft mc = Minecraft.m_91087_();
        KeyMapping.releaseAll();
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        // -1 means no emote is playing and no end is scheduled.
        m.emote = -1;
        m.emoteEndTick = -1;
        EmoteClient.reset();
        mc.m_91152_(null);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // The idle test lowers the AFK time to 5 seconds; this puts it back to 30.
        PlayerAnimConfig.AFK_SIT_SECONDS.set(30);
    }

    private static void hold(KeyMapping key, boolean down) {
        // Presses or releases the mapping through its bound key, the same way a physical key
        // would.
        KeyMapping.set(key.getKey(), down);
    }

    @Test
    void holdingTheEmoteKeyOpensTheWheelAndPickingPlaysAndSendsTheEmote() {
        ServerPlayer sp = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        hold(EmoteClient.EMOTE, true);
        // Five ticks of holding is enough to open the wheel; a two-tick hold below counts as a
        // tap.
        Game.ticks(5);
        EmoteWheelScreen wheel = assertInstanceOf(EmoteWheelScreen.class, mc.f_91080_, "held 5 ticks: the wheel opens");
        Game.ticks(3);
        assertSame(wheel, mc.f_91080_, "the wheel stays while the key is held");

        // The pointer rests straight above the centre: slot 0, the wave.
        wheel.m_88315_(new GuiGraphics(), wheel.f_96543_ / 2, wheel.f_96544_ / 2 - 60, 0f);
        hold(EmoteClient.EMOTE, false);
        mc.standInTick();
        assertNull(mc.f_91080_, "releasing the key chooses and closes");
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        assertEquals(EmoteAnim.WAVE, m.emote);
        // One more tick lets the server relay the packet back.
        Game.ticks(1);
        assertEquals(List.of(new MovePackets.Emote(sp.m_19879_(), (byte) EmoteAnim.WAVE)), Game.received(sp, MovePackets.Emote.class),
                "the server relays the emote to the players tracking the sender");
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.f_91066_.m_92176_(), "the emote camera shows the body");

        // Played for a second: the raised arm shows on the player model.
        Game.ticks(20);
        PlayerModel<?> model = ((PlayerRenderer) mc.m_91290_().m_114382_(mc.f_91074_)).m_7200_();
        // The right arm's rotation is above 1.5 radians, about 86 degrees, which shows the arm
        // raised to the side.
        assertTrue(model.f_102811_.f_104205_ > 1.5f, "right arm raised sideways: " + model.f_102811_.f_104205_);

        // A one-shot ends by itself and gives the first-person view back.
        Game.ticks(40);
        assertEquals(-1, m.emote);
        assertEquals(CameraType.FIRST_PERSON, mc.f_91066_.m_92176_());
    }

    @Test
    void aTapReplaysTheLastEmoteAndTheRunningOneTogglesOff() {
        Game.player();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        PlayerMotion m = PlayerMotion.of(p);
        EmoteClient.pick(EmoteAnim.CLAP);
        // The second pick of the same emote schedules its end instead of restarting it.
        EmoteClient.pick(EmoteAnim.CLAP);
        assertTrue(m.emoteEndTick >= 0, "picking the running emote again stops it");
        // The emote clears once its fade has run out.
        Game.ticks(EmoteAnim.FADE_TICKS + 1);
        assertEquals(-1, m.emote);
        hold(EmoteClient.EMOTE, true);
        Game.ticks(2);
        hold(EmoteClient.EMOTE, false);
        Game.ticks(1);
        assertEquals(EmoteAnim.CLAP, m.emote, "a short tap replays the last emote");
        // A negative end tick means the emote is playing with no end scheduled.
        assertTrue(m.emoteEndTick < 0);
        hold(EmoteClient.EMOTE, true);
        Game.ticks(2);
        hold(EmoteClient.EMOTE, false);
        Game.ticks(1);
        assertTrue(m.emoteEndTick >= 0, "the same emote again toggles it off");
    }

    @Test
    void theSitKeySitsInPlaceAndTheFirstPersonCameraFollowsTheSeatedBody() {
        Game.player();
        Minecraft mc = Minecraft.m_91087_();
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        hold(EmoteClient.SIT, true);
        Game.ticks(1);
        hold(EmoteClient.SIT, false);
        assertEquals(EmoteAnim.SIT, m.emote, "a press sits in place");
        // A null sitBlock means a sit on the ground, with no seat block.
        assertNull(m.sitBlock);
        // Fifteen ticks lets the body settle into the sit before the view is changed.
        Game.ticks(15);
        // Back to first person while seated: the view drops with the body.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Game.ticks(1);
        double eye = mc.f_91074_.m_146892_().y;
        // The camera must be at least 0.3 below the standing eye height.
        assertTrue(mc.f_91063_.m_109153_().m_90583_().y < eye - 0.3, "camera " + mc.f_91063_.m_109153_().m_90583_().y + " below the eye " + eye);
        assertEquals(EmoteAnim.SIT, m.emote, "changing the view keeps the sit");
    }

    @Test
    void theInspectKeyEndsTheEmoteAndInspectsTheHeldItem() {
        Game.barehanded();
        PlayerMotion m = PlayerMotion.of(Minecraft.m_91087_().f_91074_);
        EmoteClient.pick(EmoteAnim.THINK);
        KeyMapping.click(EmoteClient.INSPECT.getKey());
        Game.ticks(1);
        assertTrue(m.emoteEndTick >= 0, "the running emote stops");
        assertEquals(IdleAnim.FIST_KNUCKLES, m.inspectScene, "empty hands: the first fist scene");
        // The scene length is in seconds; it is converted to ticks, plus one tick for the scene to
        // clear.
        Game.ticks((int) (IdleAnim.len(IdleAnim.FIST_KNUCKLES) * 20) + 1);
        assertEquals(-1, m.inspectScene, "over once its scene has played");
    }

    @Test
    void aRemoteEmoteReachesTheTrackersView() {
        ServerPlayer me = Game.player();
        // A second player is joined to the server's player list with its own connection, so that
        // this client tracks it; the finally removes it again.
        ServerPlayer other = new ServerPlayer(Game.start().server, Game.start().level,
                new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex"));
        other.m_7678_(3.5, 1, 3.5, 0, 0);
        Game.start().server.m_6846_().m_11261_(new Connection(other), other);
        try {
            send(other, (byte) EmoteAnim.CHEER);
            assertEquals(List.of(new MovePackets.Emote(other.m_19879_(), (byte) EmoteAnim.CHEER)), Game.received(me, MovePackets.Emote.class));
            PlayerMotion seen = PlayerMotion.of(other);
            assertEquals(EmoteAnim.CHEER, seen.emote, "the tracker's client plays it on the remote player");

            // A value of PACKET_BASE or more carries a sit pose rather than an emote index.
            send(other, (byte) (SitAnim.PACKET_BASE + SitAnim.P_GROUND_KNEEL));
            assertEquals(EmoteAnim.SIT, seen.emote, "16 + pose is a sit in that pose");
            assertEquals(SitAnim.P_GROUND_KNEEL, seen.sitPose);

            // -1 asks for the running emote to end.
            send(other, (byte) -1);
            assertTrue(seen.emoteEndTick >= 0, "-1 fades it out");
        } finally {
            Game.start().server.m_6846_().m_11286_(other);
        }
    }

    // The other player's client sends its emote; the server handles it as the channel would, and the relay reaches this client on its tick.
    private static void send(ServerPlayer from, byte emote) {
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, from);
        MovePackets.Emote.handle(new MovePackets.Emote(from.m_19879_(), emote), () -> ctx);
        Game.ticks(1);
    }

    @Test
    void rightClickingAStairSitsFacingOutTapCyclesThePoseAndHoldStandsUp() {
        ServerPlayer sp = Game.barehanded();
        // The stair goes under the player's feet at (0, 1, 1.5); a pitch of 90 looks straight down
        // at it.
        BlockPos stair = new BlockPos(0, 0, 1);
        Game.start().level.m_7731_(stair, Blocks.f_50086_.m_49966_(), 3);
        sp.m_7678_(0.5, 1, 1.5, 90, 90);
        Game.ticks(1);
        Minecraft mc = Minecraft.m_91087_();
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        try {
            // A click of the use key, with empty hands, aimed at the stair.
            KeyMapping.click(mc.f_91066_.f_92095_.getKey());
            Game.ticks(1);
            assertEquals(EmoteAnim.SIT, m.emote, "right-click on a stair with empty hands sits");
            assertEquals(stair, m.sitBlock);
            assertEquals(SitAnim.P_CHAIR_RELAXED, m.sitPose, "a stair offers the chair poses first");
            // A seat yaw of 0 faces south, away from a stair that faces north.
            assertEquals(0f, m.sitYaw, "the seat faces out of a north-facing stair, to the south");
            Game.ticks(10);
            assertEquals(EmoteAnim.SIT, m.emote, "settled on the seat");
            assertEquals(0f, mc.f_91074_.f_20883_, "the body turns to the seat");

            hold(EmoteClient.SIT, true);
            Game.ticks(1);
            hold(EmoteClient.SIT, false);
            Game.ticks(1);
            assertEquals(SitAnim.P_CHAIR_CROSSED, m.sitPose, "a tap switches to the next pose");
            assertEquals(SitAnim.P_CHAIR_RELAXED, m.sitPosePrev);

            hold(EmoteClient.SIT, true);
            // Seven ticks counts as a hold, not a tap, so the player stands up.
            Game.ticks(7);
            assertTrue(m.emoteEndTick >= 0, "holding the sit key stands up");
            hold(EmoteClient.SIT, false);
            Game.ticks(EmoteAnim.FADE_TICKS + 1);
            assertEquals(-1, m.emote);
        } finally {
            // The block is put back whether or not the asserts pass.
            Game.start().level.m_7731_(stair, Blocks.f_50069_.m_49966_(), 3);
        }
    }

    @Test
    void anIdlePlayerSitsDownAfterTheConfiguredTimeUnlessAMobIsNear() {
        Game.barehanded();
        PlayerAnimConfig.AFK_SIT_SECONDS.set(5);
        PlayerMotion m = PlayerMotion.of(Minecraft.m_91087_().f_91074_);
        Game.zombieAhead(6);
        // 105 ticks is past the five seconds, and the player is still not seated.
        Game.ticks(5 * 20 + 5);
        assertEquals(-1, m.emote, "a hostile mob close by keeps the player up");

        Game.barehanded();
        // The motion state is read again from the client player after the second barehanded call.
        m = PlayerMotion.of(Minecraft.m_91087_().f_91074_);
        // 95 ticks, five short of the five seconds; the next 10 ticks cross it.
        Game.ticks(5 * 20 - 5);
        assertEquals(-1, m.emote, "not yet");
        Game.ticks(10);
        assertEquals(EmoteAnim.SIT, m.emote, "idle for five seconds: sits in place");
        assertEquals(SitAnim.P_GROUND_CROSS, m.sitPose, "plain ground, empty hands: cross-legged");
    }
}
