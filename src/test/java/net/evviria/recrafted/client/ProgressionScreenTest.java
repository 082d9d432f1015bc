/*
 * Opens the progression sheet through the inventory screen's icon and checks it against the
 * server's per-player state: closing goes back to the inventory, the mode button toggles
 * progression mode, reset needs two clicks, a technique card opens the move guide, and the guide's
 * preview doll restarts its loop for each move. fresh() starts a test in progression mode with no
 * progress and gives the client a tick to hear of it. cleanUp() always clears the screen, and it
 * resets the server's config, saved progress and client sync only when the test set p.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.moves.MoveProgression;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;

class ProgressionScreenTest {
    private ServerPlayer p;

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void cleanUp() {
        Minecraft.m_91087_().m_91152_(null);
        // JUnit makes a new instance for each test, so p stays null in the doll test, which
        // touches no server state.
        if (p == null) return;
        MovesConfig.PROGRESSION_MODE.set(false);
        p.getPersistentData().m_128473_(MoveProgression.TAG_ROOT);
        MoveProgression.sync(p, -1);
    }

    /** The player in progression mode with no progress, the client told so. */
    private static ServerPlayer fresh() {
        ServerPlayer p = Game.player();
        // The whole progression tag goes, so every attribute starts at no XP.
        p.getPersistentData().m_128473_(MoveProgression.TAG_ROOT);
        MoveProgression.setProgressionMode(p, true);
        // One tick lets the mode change reach the client before any screen opens.
        Game.ticks(1);
        return p;
    }

    private static ProgressionScreen openFromInventory() {
        Minecraft mc = Minecraft.m_91087_();
        InventoryScreen inv = new InventoryScreen(mc.f_91074_);
        mc.m_91152_(inv);
        // Drawn once before the click, which lands 6 px inside offset (61, 9) from the inventory's
        // corner.
        inv.m_88315_(new GuiGraphics(), 0, 0, 0f);
        assertTrue(inv.m_6375_(inv.getGuiLeft() + 61 + 6, inv.getGuiTop() + 9 + 6, 0), "the progression icon sits on the inventory");
        // Fails unless the click replaced the inventory with the sheet.
        return assertInstanceOf(ProgressionScreen.class, mc.f_91080_);
    }

    @Test
    void theInventoryIconOpensTheSheetAndClosingReturnsToTheInventory() {
        p = fresh();
        ProgressionScreen sheet = openFromInventory();
        sheet.m_88315_(new GuiGraphics(), 0, 0, 0f);
        sheet.m_7379_();
        // Closing the sheet goes back to the inventory and not to no screen.
        assertInstanceOf(InventoryScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void theModeButtonSwitchesTheServersModeForThePlayer() {
        p = fresh();
        ProgressionScreen sheet = openFromInventory();
        // The test relies on widget order: the mode button is first and reset is fourth.
        Button mode = (Button) sheet.m_6702_().get(0);
        mode.m_5691_();
        // The switch goes to the server; a tick lets it apply there before the check.
        Game.ticks(1);
        assertFalse(MoveProgression.isProgressionMode(p));
        assertEquals("Mode: Full", mode.m_6035_().getString());
        mode.m_5691_();
        Game.ticks(1);
        assertTrue(MoveProgression.isProgressionMode(p));
    }

    @Test
    void resetNeedsASecondClickAndThenClearsTheServersProgress() {
        p = fresh();
        // 300 martial XP on the server, so the reset has something to clear.
        MoveProgression.award(p, MoveProgression.ATTR_MARTIAL, 300, -1, 0);
        ProgressionScreen sheet = openFromInventory();
        Button reset = (Button) sheet.m_6702_().get(3);
        reset.m_5691_();
        assertEquals(300, MoveProgression.getXp(p, MoveProgression.ATTR_MARTIAL), "the first click only asks");
        assertEquals("Click again to confirm", reset.m_6035_().getString());
        reset.m_5691_();
        Game.ticks(1);
        assertEquals(0, MoveProgression.getXp(p, MoveProgression.ATTR_MARTIAL));
        // Reset clears progress but leaves the mode on.
        assertTrue(MoveProgression.isProgressionMode(p));
    }

    @Test
    void clickingATechniqueOpensTheGuideOnItsPreview() {
        p = fresh();
        ProgressionScreen sheet = openFromInventory();
        GuiGraphics g = new GuiGraphics();
        sheet.m_88315_(g, 0, 0, 0f);
        // The basics card, first under the tier header of the ledger: the doll previews it.
        sheet.m_88315_(g, 250, 70, 0f);
        // Clicked at the same point the last draw used.
        assertTrue(sheet.m_6375_(250, 70, 0));
        MoveGuideScreen guide = assertInstanceOf(MoveGuideScreen.class, Minecraft.m_91087_().f_91080_);
        guide.m_88315_(g, 0, 0, 0f);
    }

    @Test
    void thePreviewDollRestartsItsLoopForEachMove() throws InterruptedException {
        var local = Minecraft.m_91087_().f_91074_;
        // Starts the loop on move 21; this return value is not checked.
        MoveGuideScreen.renderMovePreviewDoll(new GuiGraphics(), 0, 0, 18, 21, local);
        // A different move starts its loop at phase 0.
        assertEquals(0f, MoveGuideScreen.renderMovePreviewDoll(new GuiGraphics(), 0, 0, 18, 2, local));
        // The phase runs on wall-clock time, so a 60 ms sleep moves it without ticking the game.
        Thread.sleep(60);
        float later = MoveGuideScreen.renderMovePreviewDoll(new GuiGraphics(), 0, 0, 18, 2, local);
        assertTrue(later > 0f && later <= 1f, "" + later);
        assertEquals(0f, MoveGuideScreen.renderMovePreviewDoll(new GuiGraphics(), 0, 0, 18, 21, local), "another move starts over");
    }
}
