/*
 * Drives the client and the embedded server through Game to check the immersion reactions end to
 * end. A use click near an interactable block starts a reach on the local PlayerMotion, and the
 * server relays a MovePackets.Interact to trackers and the sender. A relayed reach from another
 * player plays on the viewer's copy of that player. The remaining tests call ImmersionState and
 * ImmersionAnim directly for limping, skidding, footprints and arm poses. Every test shares one
 * world, so tests that place blocks put them back in a finally block, and single ticks are counted
 * so each packet hop is checked at the step it lands.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Immersion reactions as the start joins them: the use click, the Interact relay, and the rules under them. */
class ImmersionTest {
    @BeforeAll
    static void start() {
        // Runs once before any test, so every test finds the world already running.
        Game.start();
    }

    @Test
    void aUseClickOnADoorReachesForItAndTheServerRelaysTheReach() {
        ServerPlayer sp = Game.barehanded();
        // The spawn sits at z 0.5, so a block at z 1 is the next one ahead.
        BlockPos door = new BlockPos(0, 2, 1); // at eye height, straight ahead
        Game.start().level.m_7731_(door, Blocks.f_50154_.m_49966_(), 3);
        try {
            // One tick lets the client see the placed block before the click aims at it.
            Game.ticks(1);
            Minecraft mc = Minecraft.m_91087_();
            KeyMapping.click(mc.f_91066_.f_92095_.getKey());
            // A single tick is enough for the click to be handled and the reach to start locally,
            // before any reply arrives.
            Game.ticks(1);
            assertEquals(ImmersionState.I_DOOR, PlayerMotion.of(mc.f_91074_).im.interactKind(), "the reach starts at once");
            // A further tick lets the relayed packet come back, so exactly one Interact is
            // expected here and not a duplicate.
            Game.ticks(1);
            List<MovePackets.Interact> got = Game.received(sp, MovePackets.Interact.class);
            assertEquals(1, got.size(), "the server relays it to the trackers (and back to the sender)");
            assertEquals(sp.m_19879_(), got.get(0).entity());
            assertEquals(ImmersionState.I_DOOR, got.get(0).kind());
            // The block spans z 1 to 2, so its face toward a player at z 0.5 lies at z 1.
            assertEquals(1f, got.get(0).z(), 1e-4, "aimed at the door's face");
        } finally {
            // Runs even when an assertion fails, so later tests never find this block in their
            // path.
            Game.start().level.m_7731_(door, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void anotherPlayersDoorReachPlaysOnTheTrackersView() {
        ServerPlayer me = Game.player();
        // The profile's UUID is derived from the name's bytes, so the same name always gives the
        // same id.
        ServerPlayer other = new ServerPlayer(Game.start().server, Game.start().level,
                new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex"));
        other.m_7678_(3.5, 1, 3.5, 0, 0);
        // The finally block undoes this registration, so later tests see only their own player.
        Game.start().server.m_6846_().m_11261_(new Connection(other), other);
        try {
            // The context names the other player as the sender, so handle treats the packet as
            // coming from that client.
            NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, other);
            // Calling handle directly skips the client send and tests only the server's relay.
            MovePackets.Interact.handle(new MovePackets.Interact(other.m_19879_(), ImmersionState.I_DOOR, 3.5f, 2.4f, 5f), () -> ctx);
            Game.ticks(1);
            // Equality with a fresh record shows the relay forwards every field unchanged to the
            // watching client.
            assertEquals(List.of(new MovePackets.Interact(other.m_19879_(), ImmersionState.I_DOOR, 3.5f, 2.4f, 5f)),
                    Game.received(me, MovePackets.Interact.class));
            PlayerMotion seen = PlayerMotion.of(other);
            assertEquals(ImmersionState.I_DOOR, seen.im.interactKind());
            Game.ticks(2);
            // Two more ticks give the pose time to pick the reach up from the motion state.
            assertEquals(ImmersionState.I_DOOR, seen.in.interact, "the drawn pose reaches for the door");
            assertTrue(seen.in.interactT > 0f);
            // Target (3.5, 2.4, 5) against the body at (3.5, 1, 3.5) differs only in z, so with
            // yaw 0 it lies dead ahead and the reach yaw stays near 0.
            assertEquals(0f, seen.in.interactYaw, 0.05f, "straight ahead of the body");
            // Twelve more ticks, fifteen in all since the relay, outlast the door clip.
            Game.ticks(12);
            assertEquals(-1, seen.im.interactKind(), "over once the door clip has played");
        } finally {
            Game.start().server.m_6846_().m_11286_(other);
        }
    }

    @Test
    void ourOwnEchoIsIgnoredAndOnlyInteractableBlocksAreReachedFor() {
        ServerPlayer me = Game.player();
        // The id is our own player's, which the hook must treat as an echo of our own reach and
        // skip.
        ImmersionHooks.interact(me.m_19879_(), ImmersionState.I_BELL, 0f, 2f, 2f);
        assertEquals(-1, PlayerMotion.of(Minecraft.m_91087_().f_91074_).im.interactKind(), "our own echo");
        assertEquals(-1, ImmersionState.kindOf(Blocks.f_50069_), "stone is nothing to reach for");
        assertEquals(ImmersionState.I_BELL, ImmersionState.kindOf(Blocks.f_50680_));
    }

    @Test
    void aHurtPlayerLimpsOnlyWhileMoving() {
        Game.player();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        PlayerMotion m = PlayerMotion.of(p);
        ImmersionState s = new ImmersionState();
        // Health is set to 30% of the maximum, low enough to limp.
        p.m_21153_(p.m_21233_() * 0.3f);
        // Eight ticks in place: a limp needs movement, so the weight must stay 0.
        for (int i = 0; i < 8; i++) s.tick(p, m, i);
        assertEquals(0f, s.limpWeight(), "standing still");
        for (int i = 8; i < 20; i++) {
            // Each tick moves 0.1 along z, from z 0.6 at i = 8 to 1.7 at i = 19, twelve steps of
            // walking.
            p.m_6034_(0.5, 1, 0.5 + (i - 7) * 0.1);
            s.tick(p, m, i);
        }
        assertTrue(s.limpWeight() > 0.7f, "walking at 30% health: " + s.limpWeight());
        p.m_21153_(p.m_21233_());
        // Two ticks at full health must pull the weight back under 0.7.
        s.tick(p, m, 20);
        s.tick(p, m, 21);
        assertTrue(s.limpWeight() < 0.7f, "healed: the limp fades");
    }

    @Test
    void aSharpReversalAtSpeedSkidsAndKicksUpTheGround() {
        Game.player();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        PlayerMotion m = PlayerMotion.of(p);
        ImmersionState s = new ImmersionState();
        // The counter keeps counting across tests, so only the change from this snapshot is
        // checked.
        int skids = WorldFx.skids;
        double z = 0.5;
        for (int i = 0; i < 6; i++) {
            // Six steps of 0.3 per tick take z from 0.8 to 2.3, a steady run toward +z.
            p.m_6034_(0.5, 1, z += 0.3);
            s.tick(p, m, i);
        }
        assertFalse(s.skidding(5));
        // Velocity flips from +0.3 to -0.3 per tick in one step, the sharp reversal the skid rule
        // looks for.
        p.m_6034_(0.5, 1, z -= 0.3);
        s.tick(p, m, 6);
        assertTrue(s.skidding(6), "running south, then a step north");
        // Exactly one skid effect is spawned for the one reversal.
        assertEquals(skids + 1, WorldFx.skids, "the ground kicks up");
    }

    @Test
    void walkingOverMudLeavesFootprints() {
        Game.player();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Lays the test's mud along z 0 to 5 under the walk, and the finally block refills that
        // row.
        for (int z = 0; z < 6; z++) Game.start().level.m_7731_(new BlockPos(0, 0, z), Blocks.f_220864_.m_49966_(), 3);
        try {
            int prints = WorldFx.prints;
            for (int i = 1; i <= 20; i++) {
                // Each tick steps 0.2, from z 0.7 to 4.5, so the walk stays over the laid row.
                p.m_6034_(0.5, 1, 0.5 + i * 0.2);
                Game.ticks(1);
            }
            // Twenty ticks covering 3.8 blocks must leave at least three prints.
            assertTrue(WorldFx.prints >= prints + 3, "a print every stride: " + (WorldFx.prints - prints));
        } finally {
            for (int z = 0; z < 6; z++) Game.start().level.m_7731_(new BlockPos(0, 0, z), Blocks.f_50069_.m_49966_(), 3);
        }
    }

    @Test
    void aDoorReachRaisesTheInteractingArmTowardTheBlockAndLeavesTheOther() {
        PlayerAnim.In in = new PlayerAnim.In();
        in.interact = ImmersionAnim.I_DOOR;
        in.interactT = 0.2f;
        // parts writes into the given array indexed by PlayerAnim part, so a fresh one is used for
        // each reading.
        float[] q = new float[PlayerAnim.NP];
        ImmersionAnim.parts(in, q);
        // At interactT 0.2 the right arm is raised by about a quarter turn, within 0.15 rad of
        // -π/2.
        assertEquals(-(float) Math.PI / 2, q[PlayerAnim.P_RARM], 0.15f, "the right arm points at the block ahead");
        assertEquals(0f, q[PlayerAnim.P_LARM]);
        in.interactT = 0.6f;
        // A new zeroed array keeps the first pose from leaking into the second reading.
        q = new float[PlayerAnim.NP];
        ImmersionAnim.parts(in, q);
        // By interactT 0.6 the clip has ended and the arm is back at rest.
        assertEquals(0f, q[PlayerAnim.P_RARM], 1e-4, "the clip has let go");
    }
}
