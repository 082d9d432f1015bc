/*
 * Drives the door barge end to end: the client holds two movement keys to run south into a door at
 * DOOR, and the server's Barge records what it opened or staggered. A bus listener cancels block
 * right-clicks while veto is set, letting one test check a refused barge. After each test, clear
 * releases the keys, removes placed blocks and resets the player.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.Barge;
import net.evviria.recrafted.moves.MoveServer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** The door barge as the start joins it: the client sprints into a door, the server bursts it open. */
class BargeTest {
    private static final BlockPos DOOR = new BlockPos(0, 1, 3);
    /**
     * Static so the single listener added once in start sees each test's setting.
     */
    private static volatile boolean veto;
    private final List<BlockPos> placed = new ArrayList<>();

    @BeforeAll
    static void start() {
        Game.start();
        // A protection mod's stand-in: it refuses the right-click while veto is set.
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (veto) e.setCanceled(true);
        });
    }

    @AfterEach
    void clear() {
        veto = false;
        var o = Minecraft.m_91087_().f_91066_;
        o.f_92085_.setDown(false);
        o.f_92091_.setDown(false);
        for (BlockPos pos : placed) Game.start().level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        placed.clear();
        Game.player();
        Game.ticks(12);
    }

    /** A door two blocks high at DOOR, facing the player's run. */
    private void door(Block door) {
        // Sets both halves of the two-high door, recording each in placed so clear can undo them.
        for (BlockPos pos : new BlockPos[] {DOOR, DOOR.m_7494_()}) {
            Game.start().level.m_7731_(pos, door.m_49966_(), 3);
            placed.add(pos);
        }
    }

    private static boolean open(BlockPos pos) {
        return Game.start().level.m_8055_(pos).m_61143_(DoorBlock.f_52727_);
    }

    /**
     * Ticks one at a time up to n times and returns as soon as the condition holds; false means it
     * never held.
     */
    private static boolean tickUntil(BooleanSupplier c, int n) {
        for (int i = 0; i < n; i++) {
            Game.ticks(1);
            if (c.getAsBoolean()) return true;
        }
        return false;
    }

    /** The player sprints south from a few blocks back toward the door. */
    private static ServerPlayer sprint() {
        ServerPlayer p = Game.player();
        // At z -5.5 with the door at z 3, the run has about 8.5 blocks to build speed.
        p.m_7678_(0.5, 1, -5.5, 0, 0);
        Game.ticks(1);
        var o = Minecraft.m_91087_().f_91066_;
        o.f_92085_.setDown(true);
        o.f_92091_.setDown(true);
        return p;
    }

    @Test
    void sprintingIntoADoorBurstsItOpenAndStaggersWhoeverIsBehind() {
        door(Blocks.f_50154_);
        sprint();
        LivingEntity z = Game.zombieAhead(4);
        // Up to 40 ticks are allowed for the door to open; BargeClient.debug in the message shows
        // the client's state on failure.
        assertTrue(tickUntil(() -> open(DOOR), 40), "the door burst open: " + BargeClient.debug);
        assertEquals(DOOR.m_121878_(), Barge.lastOpened);
        assertEquals(z.m_19879_(), Barge.lastStumbled);
        // The zombie stands 4 blocks ahead at z 4.5, beyond the door at z 3, so a positive z speed
        // means it was pushed away from the player.
        assertTrue(z.m_20184_().f_82481_ > 0.1, "pushed away from the door (and moved once since): " + z.m_20184_());
        assertTrue(MoveServer.stunned(z));
    }

    @Test
    void anIronDoorBouncesThePlayerBack() {
        door(Blocks.f_50166_);
        // The client's barge counter is read first, so a change shows a barge happened during this
        // sprint.
        int before = BargeClient.lastBarge;
        sprint();
        assertTrue(tickUntil(() -> BargeClient.lastBarge != before, 40), "ran into it: " + BargeClient.debug);
        assertTrue(Minecraft.m_91087_().f_91074_.m_20184_().f_82481_ < 0, "knocked back");
        assertFalse(open(DOOR));
    }

    @Test
    void aVetoedBargeChangesNothingAndStartsNoCooldown() {
        door(Blocks.f_50154_);
        ServerPlayer p = Game.player();
        // Standing at z 1.5, just in front of the door, so the first barge call counts as a walk
        // and leaves it shut.
        p.m_7678_(0.5, 1, 1.5, 0, 0);
        long opened = Barge.lastOpened;
        Barge.barge(p, DOOR);
        assertFalse(open(DOOR), "a walk into a door is no barge");
        p.m_6858_(true);
        veto = true;
        Barge.barge(p, DOOR);
        assertTrue(Barge.lastRefused);
        assertFalse(open(DOOR));
        assertEquals(opened, Barge.lastOpened);

        veto = false;
        Barge.barge(p, DOOR);
        assertTrue(open(DOOR), "the refusal left no cooldown");
        Level level = Game.start().level;
        // The door is reset to its default state so the next call shows whether the successful
        // barge started a cooldown.
        level.m_7731_(DOOR, Blocks.f_50154_.m_49966_(), 3);
        Barge.barge(p, DOOR);
        assertFalse(open(DOOR), "a second barge right after is too soon");
    }
}
