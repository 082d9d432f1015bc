/*
 * Drives the /recraftedmoves command as the console through Game.start().command and checks its
 * chat replies, the resulting progression and the syncs sent. It covers unlock, lock, xp, reset
 * and list, argument errors, the permission check and tab suggestions. Its static fresh and
 * restore helpers also set up and undo the player for MoveProgressionTest.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.brigadier.suggestion.Suggestion;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /recraftedmoves typed at the start's console, as an operator (level 4). */
class MovesCommandsTest {
    /**
     * Null in cleanUp unless the test assigned it; techniqueAndAttributeArgumentsSuggestTheirNames
     * never does.
     */
    private ServerPlayer p;

    @BeforeAll
    static void start() {
        Game.start();
    }

    /** The player with no progression yet, in progression mode, nothing received. */
    static ServerPlayer fresh(boolean progression) {
        ServerPlayer p = Game.player();
        // Removing the whole root tag wipes XP, quests and grants together. Clearing toClient
        // afterwards means a test sees only packets it caused.
        p.getPersistentData().m_128473_(MoveProgression.TAG_ROOT);
        MoveProgression.setProgressionMode(p, progression);
        p.f_8906_.f_9742_.toClient.clear();
        return p;
    }

    /** Back to the shipped defaults: classic mode, no progression, the client told so. */
    static void restore(ServerPlayer p) {
        MovesConfig.PROGRESSION_MODE.set(false);
        MovesConfig.UNLOCK_BY_COMMANDS.set(false);
        p.getPersistentData().m_128473_(MoveProgression.TAG_ROOT);
        // Event -1 sends a plain sync so the client's mirror also returns to defaults.
        MoveProgression.sync(p, -1);
    }

    @AfterEach
    void cleanUp() {
        if (p != null) restore(p);
    }

    private static List<String> run(String line) {
        // Returns the lines the command sent back, in order.
        return Game.start().command(line);
    }

    @Test
    void unlockGrantsTheTechniqueAndSyncsIt() {
        p = fresh(true);
        // The command is accepted with or without the leading slash; later tests omit it.
        assertEquals(List.of("Unlocked sweep for 1 player(s)"), run("/recraftedmoves unlock Dev sweep"));
        assertTrue(MoveProgression.isTechUnlocked(p, MoveProgression.TECH_SWEEP));
        assertFalse(MoveProgression.isTechUnlocked(p, MoveProgression.TECH_ROLL));
        MovePackets.ProgressionSync sync = Game.received(p, MovePackets.ProgressionSync.class).get(0);
        assertEquals(100 + MoveProgression.TECH_SWEEP, sync.event());
        // 0b11 is basics plus the granted sweep; roll stays shut.
        assertEquals(0b11, sync.mask());
    }

    @Test
    void lockAllTakesBackEveryGrantButBasics() {
        p = fresh(true);
        run("recraftedmoves unlock @a all");
        assertEquals(0x0FFF, MoveProgression.getUnlockedMask(p));
        // lock all leaves mask 1, only basics, which grants cannot take away here.
        assertEquals(List.of("Locked all for 1 player(s)"), run("recraftedmoves lock @p all"));
        assertEquals(1, MoveProgression.getUnlockedMask(p));
    }

    @Test
    void unknownTechniqueGivesTheCommandsErrorAndChangesNobody() {
        p = fresh(true);
        List<String> said = run("recraftedmoves unlock Dev kungfu");
        assertTrue(said.get(0).startsWith("Unknown technique: kungfu (one of: all, basics, sweep, roll"), said.get(0));
        // After a bad technique name, nothing is granted and no sync goes out.
        assertEquals(0, MoveProgression.granted(p));
        assertTrue(Game.received(p, MovePackets.ProgressionSync.class).isEmpty());
    }

    @Test
    void xpRaisesTheAttributeAndItsLevelUnlocks() {
        p = fresh(true);
        // 130 martial XP is level 4, enough for fly_kick but not roundhouse; 30 XP was only level
        // 2.
        assertEquals(List.of("Gave 130 martial experience to 1 player(s)"), run("recraftedmoves xp Dev martial 130"));
        assertEquals(130, MoveProgression.getXp(p, MoveProgression.ATTR_MARTIAL));
        assertEquals(4, MoveProgression.getLevel(p, MoveProgression.ATTR_MARTIAL));
        assertTrue(MoveProgression.isTechUnlocked(p, MoveProgression.TECH_FLY_KICK), "martial level 4");
        assertFalse(MoveProgression.isTechUnlocked(p, MoveProgression.TECH_ROUNDHOUSE), "needs martial level 5");
    }

    @Test
    void xpRefusesUnknownAttributesAndAmountsOutsideOneToOneHundredThousand() {
        p = fresh(true);
        assertEquals("Unknown attribute: magic (one of: endurance, boxing, martial, defense, agility)",
                run("recraftedmoves xp Dev magic 5").get(0));
        // Brigadier rejects amounts outside 1 to 100000 before the command runs, and none of these
        // changes XP.
        assertEquals("Integer must not be less than 1, found 0", run("recraftedmoves xp Dev martial 0").get(0));
        assertEquals("Integer must not be more than 100000, found 100001", run("recraftedmoves xp Dev martial 100001").get(0));
        assertEquals(0, MoveProgression.getXp(p, MoveProgression.ATTR_MARTIAL));
    }

    @Test
    void resetClearsXpQuestsAndGrants() {
        p = fresh(true);
        run("recraftedmoves xp Dev agility 300");
        run("recraftedmoves unlock Dev finisher");
        // Quest progress is added directly, because no command awards it.
        MoveProgression.award(p, -1, 0, MoveProgression.Q_KICKS, 3);
        assertEquals(List.of("Reset the progress of 1 player(s)"), run("recraftedmoves reset Dev"));
        assertEquals(0, MoveProgression.getXp(p, MoveProgression.ATTR_AGILITY));
        assertEquals(0, MoveProgression.getQuest(p, MoveProgression.Q_KICKS));
        assertEquals(0, MoveProgression.granted(p));
        // After reset only the basics bit is left.
        assertEquals(1, MoveProgression.getUnlockedMask(p));
    }

    @Test
    void listNamesTheModeAndTheOpenAndShutTechniques() {
        p = fresh(true);
        run("recraftedmoves unlock Dev sweep");
        assertEquals(List.of("Dev (progression mode): unlocked [basics, sweep], locked [roll, air_wall, boxing_combo, slide, "
                + "parry_riposte, fly_kick, roundhouse, wall_parkour, stomp, finisher]"), run("recraftedmoves list Dev"));

        // The list label follows the mode: progression, full, or commands, and commands mode lists
        // even basics as locked.
        MoveProgression.setProgressionMode(p, false);
        assertTrue(run("recraftedmoves list Dev").get(0).startsWith("Dev (full mode): unlocked [basics, sweep, roll"));

        MovesConfig.UNLOCK_BY_COMMANDS.set(true);
        assertEquals(List.of("Dev (commands mode): unlocked [sweep], locked [basics, roll, air_wall, boxing_combo, slide, "
                + "parry_riposte, fly_kick, roundhouse, wall_parkour, stomp, finisher]"), run("recraftedmoves list Dev"));

        // list takes a single-player selector, so @a fails in Brigadier's own parsing.
        assertEquals("Only one player is allowed, but the provided selector allows more than one",
                run("recraftedmoves list @a").get(0), "list takes a single player");
    }

    @Test
    void onlyOperatorsOfLevelTwoMayUseIt() {
        p = fresh(true);
        StringBuilder said = new StringBuilder();
        // A source at permission level 0 for the player; its chat is collected into said.
        CommandSourceStack player = new CommandSourceStack((Component c) -> said.append(c.getString()).append('\n'), 0,
                Game.start().server, p);
        Game.start().commands.m_230957_(player, "recraftedmoves unlock @s all");
        // The command is hidden below the required level, so it reads as unknown and grants
        // nothing.
        assertTrue(said.toString().startsWith("Unknown or incomplete command"), said.toString());
        assertEquals(0, MoveProgression.granted(p));
    }

    @Test
    void techniqueAndAttributeArgumentsSuggestTheirNames() {
        // Console source at level 4 with no entity.
        CommandSourceStack console = new CommandSourceStack(c -> {}, 4, Game.start().server, null);
        var dispatcher = Game.start().commands.m_82094_();
        List<String> techs = dispatcher.getCompletionSuggestions(dispatcher.parse("recraftedmoves unlock Dev ", console)).join()
                .getList().stream().map(Suggestion::getText).toList();
        // 13 names: the twelve techniques plus all. The prefix ma narrows attributes to martial
        // alone.
        assertEquals(13, techs.size());
        assertTrue(techs.containsAll(List.of("all", "basics", "wall_parkour", "finisher")), techs.toString());
        List<String> attrs = dispatcher.getCompletionSuggestions(dispatcher.parse("recraftedmoves xp Dev ma", console)).join()
                .getList().stream().map(Suggestion::getText).toList();
        assertEquals(List.of("martial"), attrs);
    }
}
