/*
 * Tests the move-progression system end to end: awarding XP and quest counts, unlocking techniques
 * by level or quest, the client's mirrored copy, fallback or refusal of locked moves, the
 * endurance stamina discount, commands-only mode, carrying progress over login and respawn, and
 * the client's mode toggle. Each test builds its player with MovesCommandsTest.fresh and lets the
 * AfterEach put config and progress back, so tests do not leak state into each other. Game.ticks
 * advances both sides, so client snapshots and received packets are read only after ticking.
 */
package net.evviria.recrafted.moves;

import static net.evviria.recrafted.moves.MoveProgression.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.client.MoveClient;
import net.evviria.recrafted.client.PlayerMotion;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class MoveProgressionTest {
    /**
     * JUnit makes a new instance for each test, so this stays null in cleanUp unless the test
     * assigned it.
     */
    private ServerPlayer p;

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void cleanUp() {
        // restore also switches UNLOCK_BY_COMMANDS and PROGRESSION_MODE back off. Without it, the
        // commands mode set in classicModeOpensEverything... would hold for the later tests.
        if (p != null) MovesCommandsTest.restore(p);
    }

    @Test
    void awardedXpUnlocksByLevelAndTheClientMirrorFollows() {
        // fresh clears progression and empties the player's received packets, so get(0) below is
        // the sync this award caused.
        p = MovesCommandsTest.fresh(true);
        // The arguments are attribute, XP, quest and count. Elsewhere -1 in either slot awards
        // nothing for that side.
        award(p, ATTR_MARTIAL, 30, Q_KICKS, 1);
        // One tick lets the ProgressionSync reach the client, which the client*Snapshot calls
        // read.
        Game.ticks(1);

        assertEquals(30, p.getPersistentData().m_128469_(TAG_ROOT).m_128451_("xp_" + ATTR_MARTIAL), "kept in persistent data");
        assertTrue(isTechUnlocked(p, TECH_SWEEP), "martial level 2");
        MovePackets.ProgressionSync sync = Game.received(p, MovePackets.ProgressionSync.class).get(0);
        // A new unlock is reported as 100 plus the technique index. A plain resync uses -1, as
        // checked after login below.
        assertEquals(100 + TECH_SWEEP, sync.event());
        assertTrue(sync.progressionMode());
        assertEquals(30, clientXpSnapshot()[ATTR_MARTIAL]);
        assertEquals(1, clientQuestsSnapshot()[Q_KICKS]);
        // 0b11 is basics plus sweep, the two techniques open at martial level 2.
        assertEquals(0b11, clientUnlockedMaskSnapshot());
        assertEquals(100 + TECH_SWEEP, lastToastEvent());
    }

    @Test
    void questsUnlockAlongsideLevelsAndUnlocksStick() {
        p = MovesCommandsTest.fresh(true);
        // Five dodges leave roll locked; the sixth reaches the threshold.
        award(p, -1, 0, Q_DODGES, 5);
        assertFalse(isTechUnlocked(p, TECH_ROLL), "roll needs 6 dodges");
        award(p, -1, 0, Q_DODGES, 1);
        assertTrue(isTechUnlocked(p, TECH_ROLL));

        // Zeroing the stored counter by hand shows the unlock is stored on its own rather than
        // recomputed from the counter.
        p.getPersistentData().m_128469_(TAG_ROOT).m_128405_("q_" + Q_DODGES, 0);
        assertTrue(isTechUnlocked(p, TECH_ROLL), "an unlock survives a counter that drops");

        // 5000 XP is far past the top level, and getXp returning maxXp() shows XP is clamped at
        // the level-10 total.
        award(p, ATTR_AGILITY, 5000, -1, 0);
        assertEquals(maxXp(), getXp(p, ATTR_AGILITY), "capped at level 10");
    }

    @Test
    void aLockedSweepFallsBackToAKickAndALockedLandRollIsRefusedWithTheCue() {
        p = MovesCommandsTest.fresh(true);
        Minecraft mc = Minecraft.m_91087_();
        // Holds the key that the check below proves has crouched the player. The finally releases
        // it even if a tick throws, so later tests do not run crouched.
        KeyMapping.set(mc.f_91066_.f_92090_.getKey(), true);
        try {
            Game.ticks(2);
            KeyMapping.click(MoveClient.KICK.getKey());
            Game.ticks(3);
        } finally {
            KeyMapping.set(mc.f_91066_.f_92090_.getKey(), false);
        }
        assertTrue(p.m_6047_(), "crouched");
        // With only basics open, the crouching kick that would resolve to a sweep becomes a plain
        // kick, and the server syncs only KICK.
        assertEquals(List.of(Moves.KICK), Game.received(p, MovePackets.Sync.class).stream().map(MovePackets.Sync::move).toList());
        assertEquals(Moves.KICK, PlayerMotion.of(mc.f_91074_).moveKind, "the client predicts the kick too");

        // Past the kick and the cue's once-in-40-ticks limit, high in the air.
        Game.ticks(40);
        // In the air a dodge is a landing roll. Roll is locked, so the server answers with the
        // chat cue instead, and breakfall stays unarmed.
        p.m_7678_(0.5, 12, 0.5, 0, 0);
        Game.ticks(2);
        // Clears earlier chat so only messages caused by this dodge are searched.
        mc.f_91074_.messages.clear();
        KeyMapping.click(MoveClient.DODGE.getKey());
        Game.ticks(2);
        assertTrue(mc.f_91074_.messages.stream().anyMatch(c -> c.getString().startsWith("Roll is still locked")), mc.f_91074_.messages.toString());
        assertTrue(MoveServer.state(p).breakfallUntil < 0, "no breakfall armed");
    }

    @Test
    void aKickAtHighEnduranceCostsLess() {
        p = MovesCommandsTest.fresh(true);
        // Full endurance cuts the kick's cost to 68.5%. The kick costs 20 (it leaves 80 in
        // MoveServerTest), so the expected stamina is 100 - 13.7 = 86.3.
        award(p, ATTR_ENDURANCE, maxXp(), -1, 0);
        // The intent is sent directly, not through a key, as kind, direction and the client's
        // predicted move.
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        Game.ticks(2);
        assertEquals(100 - Moves.STAMINA[Moves.KICK] * 0.685f, MoveServer.state(p).stamina, 1e-3);
    }

    @Test
    void aLandedKickCountsTowardKicksAndGivesMartialXp() {
        p = MovesCommandsTest.fresh(true);
        Game.zombieAhead(1.5);
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        // Eight ticks cover the kick's impact on the zombie 1.5 ahead. One landed kick is worth
        // one kick count and 5 martial XP.
        Game.ticks(8);
        assertEquals(1, getQuest(p, Q_KICKS));
        assertEquals(5, getXp(p, ATTR_MARTIAL));
        assertEquals(1, clientQuestsSnapshot()[Q_KICKS], "sent to the client");
    }

    @Test
    void classicModeOpensEverythingAndCommandModeOnlyGrants() {
        p = MovesCommandsTest.fresh(false);
        // Classic mode sets all twelve technique bits, 0x0FFF.
        assertEquals(0x0FFF, getUnlockedMask(p));
        assertTrue(isTechUnlocked(p, TECH_FINISHER));

        // Commands mode overrides the player's own mode: XP stops opening anything, even basics,
        // and only grant opens techniques.
        MovesConfig.UNLOCK_BY_COMMANDS.set(true);
        assertTrue(isProgressionMode(p), "command mode always counts as progression");
        award(p, ATTR_MARTIAL, 1000, -1, 0);
        assertFalse(isTechUnlocked(p, TECH_SWEEP), "XP opens nothing");
        assertFalse(isTechUnlocked(p, TECH_BASICS), "not even basics");
        grant(p, 1 << TECH_SWEEP, true);
        assertTrue(isTechUnlocked(p, TECH_SWEEP));

        // Empties the outgoing packets, so get(0) below is the sync sent when the toggle is
        // refused.
        p.f_8906_.f_9742_.toClient.clear();
        setProgressionMode(p, false);
        assertTrue(isProgressionMode(p), "the toggle is refused");
        assertTrue(Game.received(p, MovePackets.ProgressionSync.class).get(0).commandMode(), "and the client put back");
    }

    @Test
    void progressIsSentOnLoginAndCarriedToTheRespawnedPlayer() {
        p = MovesCommandsTest.fresh(true);
        award(p, ATTR_DEFENSE, 70, -1, 0);
        p.f_8906_.f_9742_.toClient.clear();

        // Posting the login event directly must send a full sync with the stored XP and event -1,
        // since nothing was newly unlocked.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        MovePackets.ProgressionSync sync = Game.received(p, MovePackets.ProgressionSync.class).get(0);
        assertEquals(70, sync.xp()[ATTR_DEFENSE]);
        assertEquals(-1, sync.event());

        ServerPlayer respawned = new ServerPlayer(Game.start().server, Game.start().level, new GameProfile(p.m_20148_(), "Dev"));
        // The Clone event with the death flag copies XP, unlocks and the player's own mode to the
        // new player object. 70 defense XP is level 3, which opens parry_riposte.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, p, true));
        assertEquals(70, getXp(respawned, ATTR_DEFENSE));
        assertTrue(isTechUnlocked(respawned, TECH_PARRY_RIPOSTE), "defense level 3");
        assertTrue(isProgressionMode(respawned), "the player's own mode comes along");
    }

    @Test
    void theClientsToggleSetsTheModeAndItsResetKeepsGrants() {
        p = MovesCommandsTest.fresh(true);
        MovesNetwork.toServer(new MovePackets.ProgressionModeToggle(false));
        Game.ticks(1);
        assertFalse(isProgressionMode(p));
        // After one tick the server's answering sync has already updated the client's mode flag.
        assertFalse(isClientProgressionMode(), "the server's sync reached the client");

        MovesNetwork.toServer(new MovePackets.ProgressionModeToggle(true));
        award(p, ATTR_BOXING, 200, Q_PUNCHES, 4);
        grant(p, 1 << TECH_STOMP, true);
        // The two-argument toggle with a second true is a reset. XP and quests go to zero and so
        // do the unlocks they earned, while granted techniques and the mode stay.
        MovesNetwork.toServer(new MovePackets.ProgressionModeToggle(true, true));
        Game.ticks(1);
        assertEquals(0, getXp(p, ATTR_BOXING));
        assertEquals(0, getQuest(p, Q_PUNCHES));
        assertFalse(isTechUnlocked(p, TECH_BOXING_COMBO));
        assertTrue(isTechUnlocked(p, TECH_STOMP), "granted techniques stay");
        assertTrue(isProgressionMode(p), "a reset keeps the mode");
        // The client's XP mirror has five attributes, all back to zero.
        assertEquals(List.of(0, 0, 0, 0, 0), java.util.Arrays.stream(clientXpSnapshot()).boxed().toList());
    }
}
