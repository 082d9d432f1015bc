/*
 * Drives stance combat from a client key click through to the server. holding() arms the server
 * player and the client player alike. A click on the key mapping plus one tick lets both sides
 * act, and the tests then read the client's PlayerMotion and StanceServer's last recorded node,
 * input and lunge target. The last test calls StanceClient.blow directly and reads the pose it
 * leaves on the client player.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.ComboGraph;
import net.evviria.recrafted.moves.StanceServer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

class StanceClientTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    static ServerPlayer holding(Item item) {
        ServerPlayer p = Game.player();
        StanceServer.reset(p);
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        // Both sides get the same hand items and the same field value, so the client's choice of
        // input and the server's check see one loadout; the off hand is emptied so nothing from an
        // earlier test stays there.
        for (var pl : new net.minecraft.world.entity.player.Player[] {p, lp}) {
            pl.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
            pl.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            pl.f_36093_ = 100;
        }
        return p;
    }

    static void attackClick() {
        KeyMapping.click(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
        // One tick lets the client handle the click before the caller reads the result.
        Game.ticks(1);
    }

    @Test
    void anAttackClickOnAFoeQueuesTheComboInputForTheServerAndStrikes() {
        ServerPlayer p = holding(new SwordItem(new Item.Properties()));
        LivingEntity z = Game.zombieAhead(2);
        z.f_20883_ = 180;
        Game.ticks(1);
        PlayerMotion m = PlayerMotion.of(Minecraft.m_91087_().f_91074_);
        attackClick();
        assertEquals(ComboGraph.IN_LIGHT, m.pendingInput);
        // A delta of 1 accepts the current tick or the one before, since the click was handled
        // during the tick that has just run.
        assertEquals(PlayerClient.ticks() - 1, m.pendingTick, 1);
        assertEquals("slash", StanceServer.lastNode, "vanilla's attack went ahead into the stance");
        assertEquals(ComboGraph.IN_LIGHT, StanceServer.lastInput);
    }

    @Test
    void aSprintingClickWithNoTargetUnderTheCrosshairLungesAtAFoeInReach() {
        ServerPlayer p = holding(new TridentItem(new Item.Properties()));
        LivingEntity z = Game.zombieAhead(4); // past the polearm's reach of 3.5, within its lunge
        z.f_20883_ = 180;
        Game.ticks(1);
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        lp.f_36093_ = 100;
        p.f_36093_ = 100;
        lp.m_6858_(true);
        p.m_6858_(true);
        KeyMapping.click(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
        Game.ticks(1);
        PlayerMotion m = PlayerMotion.of(lp);
        assertEquals(PlayerClient.ticks() - 1, m.lungeTick, 1);
        assertEquals(ComboGraph.IN_SPRINT, m.pendingInput);
        // A second tick lets the server act on what the client sent before its record is checked.
        Game.ticks(1);
        assertEquals(z.m_19879_(), StanceServer.lastLungeTarget, "the server struck the lunge");
        assertEquals("lunge", StanceServer.lastNode);
        assertTrue(lp.m_20184_().f_82481_ > 0.1, "pushed along the gaze");
    }

    @Test
    void anotherPlayersStanceBlowPlaysItsNodePose() {
        Game.player();
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        // The arguments are the client player's id, two bytes, the sweep variant and the finisher
        // flag; the asserts tie swingKind to the 9 and hitPow to 1 under that flag.
        StanceClient.blow(lp.m_19879_(), (byte) 2, (byte) 9, ComboGraph.V_SWEEP, (byte) ComboGraph.F_FINISHER);
        PlayerMotion m = PlayerMotion.of(lp);
        assertEquals(9, m.swingKind);
        assertEquals(ComboGraph.V_SWEEP, m.swingVariant);
        assertEquals(PlayerClient.ticks(), m.swingTick);
        assertEquals(1f, m.hitPow);
        // No entity has id -5, so this call must leave the earlier pose untouched.
        StanceClient.blow(-5, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
        assertEquals(9, m.swingKind, "an unknown entity is ignored");
    }
}
