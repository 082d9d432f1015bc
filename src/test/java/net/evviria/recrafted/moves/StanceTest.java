/*
 * Covers the stance combat chain. A ComboGraph picks a node for each swing from the input (light,
 * crouch, sprint, air), the ticks since the last node and the swing's charge. StanceServer applies
 * that node to the target and records the outcome in static last* fields, which the tests read
 * back. StanceMath holds the multiplier, pierce, zone and brace formulas, tested directly at the
 * end. The listener registered once in start() records each ComboNodeEvent in NODES and cancels it
 * while cancelNodes is set. For that reason armed() resets the chain and clears NODES before each
 * test. Input claims and lunges reach the server as packets through MovesNetwork.toServer.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.api.ComboNodeEvent;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

class StanceTest {
    /**
     * Events in the order they fire, including cancelled ones.
     */
    static final List<ComboNodeEvent> NODES = new ArrayList<>();
    /**
     * Set only inside try/finally blocks, so a failure cannot leave later swings cancelled.
     */
    static boolean cancelNodes;

    @BeforeAll
    static void start() {
        Game.start();
        MinecraftForge.EVENT_BUS.addListener((ComboNodeEvent e) -> {
            NODES.add(e);
            if (cancelNodes) e.setCanceled(true);
        });
    }

    /** The player with the item in hand, its chain reset, and a zombie ahead facing it. */
    static ServerPlayer armed(net.minecraft.world.item.Item item) {
        ServerPlayer p = Game.player();
        StanceServer.reset(p);
        Weapons.hold(p, item);
        // Cleared after the weapon is in hand, so only the test's own swings are counted.
        NODES.clear();
        return p;
    }

    /** Holds or lets go of the client's sneak key (the server player crouches as the client does). */
    static void sneak(boolean down) {
        net.minecraft.client.KeyMapping.set(net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92090_.getKey(), down);
    }

    static LivingEntity facing(double dist) {
        LivingEntity z = Game.zombieAhead(dist);
        z.f_20883_ = z.f_20884_ = 180; // as last tick too, so a stun's freeze keeps it
        return z;
    }

    @Test
    void aWeaponSwingPicksAComboNodeSendsTheBlowAndLandedBlowsWalkTheChain() {
        ServerPlayer p = armed(Weapons.SWORD);
        LivingEntity z = facing(2);
        Game.ticks(1);
        // From an empty chain the blade profile opens with slash, and both the node event and the
        // StanceBlow packet name this player.
        p.m_5706_(z);
        assertEquals("slash", StanceServer.lastNode);
        assertEquals(1, NODES.size());
        assertEquals("recrafted_moves:blade", NODES.get(0).getProfile());
        assertSame(z, NODES.get(0).getTarget());
        var blows = Game.received(p, MovePackets.StanceBlow.class);
        assertEquals(1, blows.size());
        assertEquals(p.m_19879_(), blows.get(0).entity());
        assertEquals(0, blows.get(0).kind(), "slash poses as kind 0");
        Game.ticks(2);
        // f_36093_ and f_19802_ are set before each follow-up swing. The chain only advances from
        // a blow that landed, as the Chain checks below show.
        p.f_36093_ = 100;
        z.f_19802_ = 0;
        p.m_5706_(z);
        assertEquals("backhand", StanceServer.lastNode, "the landed slash chains on");
        assertEquals(1.1f, StanceServer.lastMultiplier, 1e-5, "backhand's damage 1.1");
        p.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        // After the main hand is set to ItemStack.f_41583_, nodeOf(p) returns the empty string.
        p.m_5706_(z);
        assertEquals("", StanceServer.nodeOf(p), "a swing with no weapon breaks the chain");
    }

    @Test
    void aSpearThrustPiercesArmour() {
        ServerPlayer p = armed(Weapons.TRIDENT);
        LivingEntity z = facing(2);
        z.m_8061_(EquipmentSlot.CHEST, new ItemStack(new net.minecraft.world.item.ArmorItem(
                net.minecraft.world.item.ArmorItem.Type.CHESTPLATE, 6, new net.minecraft.world.item.Item.Properties())));
        p.m_5706_(z);
        assertEquals("thrust", StanceServer.lastNode);
        assertEquals(z.m_19879_(), StanceServer.lastPierceTarget);
        // Worked: 6 armour × 0.02 = 0.12, so the multiplier is 1.12.
        assertEquals(1.12f, StanceServer.lastMultiplier, 1e-5, "6 armour at the blade's 0.02 each");
    }

    @Test
    void aCancelledNodeSendsNoBlow() {
        ServerPlayer p = armed(Weapons.SWORD);
        LivingEntity z = facing(2);
        cancelNodes = true;
        try {
            p.m_5706_(z);
        } finally {
            cancelNodes = false;
        }
        // The event still reaches the listener, but the cancel leaves lastNode empty and sends no
        // blow.
        assertEquals(1, NODES.size());
        assertEquals("", StanceServer.lastNode);
        assertTrue(Game.received(p, MovePackets.StanceBlow.class).isEmpty());
    }

    @Test
    void aLandedBlowScalesDamageByBackstabAndTheDownedBonus() {
        ServerPlayer p = armed(Weapons.WAR_PICK);
        LivingEntity z = Game.zombieAhead(2);
        z.f_20883_ = 0; // its back to the player
        p.m_5706_(z);
        assertEquals(z.m_19879_(), StanceServer.lastBackstabTarget);
        assertEquals(1.5f, StanceServer.lastMultiplier, 1e-5, "dagger backstab +0.5, the PvE cap");
        LivingEntity d = facing(2.5);
        // d is knocked down for 60 ticks before the swing, so the +25% bonus for a downed target
        // applies.
        MoveServer.knockdown(d, 60, p, 100);
        Game.ticks(1);
        p.f_36093_ = 100;
        p.m_5706_(d);
        assertEquals(1.25f, StanceServer.lastMultiplier, 1e-5, "a downed target takes +25%");
    }

    @Test
    void aFullHeavyBlowBreaksARaisedShieldAndKeepsItDown() {
        ServerPlayer p = armed(Weapons.AXE);
        LivingEntity z = facing(2);
        z.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Weapons.SHIELD));
        z.m_6672_(InteractionHand.MAIN_HAND);
        // Six ticks give the raised shield time to count as blocking.
        Game.ticks(6);
        assertTrue(z.m_21254_(), "blocking");
        p.f_36093_ = 100;
        p.m_5706_(z);
        assertEquals("heavy_side", StanceServer.lastNode);
        assertEquals(z.m_19879_(), StanceServer.lastShieldBreakTarget);
        // The break lowers the shield, and a fresh attempt on the next tick still fails.
        assertFalse(z.m_6117_());
        z.m_6672_(InteractionHand.MAIN_HAND);
        Game.ticks(1);
        assertFalse(z.m_6117_(), "kept from raising it again");
    }

    @Test
    void aCrouchedPolearmSweepTripsTheTargetAndStrikesTheOthersNear() {
        ServerPlayer p = armed(Weapons.TRIDENT);
        LivingEntity a = facing(2), b = Game.zombieAhead(2);
        // b is moved close beside a so the sweep reaches it.
        b.m_6034_(1.5, 1, 2.3);
        // The key is released in finally, so a failed swing never leaves later tests crouching.
        sneak(true);
        try {
            Game.ticks(2);
            p.f_36093_ = 100;
            p.m_5706_(a);
        } finally {
            sneak(false);
        }
        assertEquals("low_sweep", StanceServer.lastNode);
        // The count is 1 because it covers only the others struck, b here, not the target a.
        assertEquals(1, StanceServer.lastSweepCount);
        assertTrue(b.m_21223_() < b.m_21233_());
        assertTrue(MoveServer.isDown(a) && MoveServer.isDown(b), "both tripped");
    }

    @Test
    void inputClaimsCountOnlyForAStateJustSeenAndLungesStrikeFromASprint() {
        ServerPlayer p = armed(Weapons.SWORD);
        LivingEntity z = facing(2);
        sneak(true);
        Game.ticks(2);
        sneak(false);
        // The crouch claim is sent after the key is released. It still counts because the server
        // saw a crouch within the last tick.
        MovesNetwork.toServer(new MovePackets.StanceInput(ComboGraph.IN_CROUCH));
        Game.ticks(1);
        p.f_36093_ = 100;
        p.m_5706_(z);
        assertEquals(ComboGraph.IN_CROUCH, StanceServer.lastInput, "crouched a tick ago");
        assertEquals("low_sweep", StanceServer.lastNode);
        Game.ticks(1);
        // An air claim is refused because the server never saw the player airborne, so the light
        // input is used.
        MovesNetwork.toServer(new MovePackets.StanceInput(ComboGraph.IN_AIR));
        Game.ticks(1);
        p.f_36093_ = 100;
        p.m_5706_(z);
        assertEquals(ComboGraph.IN_LIGHT, StanceServer.lastInput, "never airborne: the claim is refused");

        p = armed(Weapons.TRIDENT);
        LivingEntity t = facing(3.5);
        MovesNetwork.toServer(new MovePackets.Lunge(t.m_19879_()));
        Game.ticks(1);
        // Without sprinting the lunge packet is ignored, so lastLungeTarget does not become t.
        assertNotEquals(t.m_19879_(), StanceServer.lastLungeTarget, "no lunge without a sprint");
        // Sprinting is switched on only around the second lunge packet.
        p.m_6858_(true);
        MovesNetwork.toServer(new MovePackets.Lunge(t.m_19879_()));
        Game.ticks(1);
        p.m_6858_(false);
        assertEquals(t.m_19879_(), StanceServer.lastLungeTarget);
        assertEquals("lunge", StanceServer.lastNode);
        assertTrue(t.m_21223_() < t.m_21233_());
    }

    @Test
    void aStillCrouchedBraceStrikesACharger() {
        ServerPlayer p = armed(Weapons.TRIDENT);
        sneak(true);
        try {
            // Thirteen ticks of still crouching are enough to reach the braced state.
            Game.ticks(13);
            assertTrue(StanceServer.braced(p));
            LivingEntity z = facing(2.2);
            // z is pushed with m_20334_(0, 0, -0.4) on each tick until the brace fires, for at
            // most two ticks.
            for (int i = 0; i < 2 && StanceServer.lastBraceTarget != z.m_19879_(); i++) {
                z.m_20334_(0, 0, -0.4);
                Game.ticks(1);
            }
            assertEquals(z.m_19879_(), StanceServer.lastBraceTarget);
            assertTrue(MoveServer.stunned(z));
            // One brace strikes once and is then used up.
            assertFalse(StanceServer.braced(p), "spent");
        } finally {
            sneak(false);
        }
    }

    @Test
    void aParsedGraphWalksItsEdgesWithinTheWindowAndRestartsOutsideIt() {
        ComboGraph g = ComboGraph.parse(JsonParser.parseString("""
                {"grace": 4, "min_charge": 0.5, "start": {"light": "a", "sprint": "run"},
                 "nodes": {"a": {"move": "slash", "next": {"light": "b", "crouch": "c"}},
                           "b": {"move": "backhand", "grace": 0},
                           "c": {"move": "sweep", "flags": ["sweep", "knockdown"]},
                           "run": {"move": "lunge", "flags": ["lunge"], "next": {"light": "a"}}}}
                """).getAsJsonObject());
        int a = g.find("a"), b = g.find("b"), c = g.find("c"), run = g.find("run");
        assertEquals(a, g.step(-1, 0, 5, ComboGraph.IN_LIGHT, 1f));
        assertEquals(run, g.step(-1, 0, 5, ComboGraph.IN_SPRINT, 1f));
        assertEquals(a, g.step(-1, 0, 5, ComboGraph.IN_AIR, 1f), "no air opener: the light one");
        // Worked: 5 ticks of delay plus the graph's grace of 4 gives 9, so a step at 9 follows the
        // edge and one at 10 restarts.
        assertEquals(b, g.step(a, 9, 5, ComboGraph.IN_LIGHT, 1f), "inside delay + grace");
        assertEquals(a, g.step(a, 10, 5, ComboGraph.IN_LIGHT, 1f), "past it: restart");
        assertEquals(c, g.step(a, 3, 5, ComboGraph.IN_CROUCH, 1f));
        assertEquals(b, g.step(a, 3, 5, ComboGraph.IN_SPRINT, 1f), "no sprint edge: the light edge");
        // 0.4 is below the graph's min_charge of 0.5, so the chain restarts at the opener.
        assertEquals(a, g.step(a, 3, 5, ComboGraph.IN_LIGHT, 0.4f), "a weak swing restarts");
        // Node b has no next, so any step from it goes back to the light opener.
        assertEquals(a, g.step(b, 3, 5, ComboGraph.IN_LIGHT, 1f), "a terminal node loops to the opener");
        assertEquals(run, g.lungeNode());
        assertEquals(ComboGraph.F_SWEEP | ComboGraph.F_KNOCKDOWN, g.node(c).flags);
        assertEquals(ComboGraph.V_SWEEP, g.node(c).variant, "sweep is low_sweep's pose");

        ComboGraph.Chain chain = new ComboGraph.Chain();
        // The chain is driven by absolute ticks: 100, then 102 and 104, well inside the window.
        assertEquals(a, chain.hit(g, 100, 5, ComboGraph.IN_LIGHT, 1f));
        chain.connected = false;
        assertEquals(a, chain.hit(g, 102, 5, ComboGraph.IN_LIGHT, 1f), "a blow that never landed starts over");
        // The test expects connected to hold again after a hit, since 104 moves on to b without
        // the field being set.
        assertEquals(b, chain.hit(g, 104, 5, ComboGraph.IN_LIGHT, 1f));
        // A next edge that names an unknown node is rejected while parsing.
        assertThrows(IllegalArgumentException.class, () -> ComboGraph.parse(JsonParser.parseString(
                "{\"nodes\": {\"a\": {\"move\": \"slash\", \"next\": {\"light\": \"missing\"}}}}").getAsJsonObject()));
        // A node whose move is unknown is rejected too.
        assertThrows(IllegalArgumentException.class, () -> ComboGraph.parse(JsonParser.parseString(
                "{\"nodes\": {\"a\": {\"move\": \"cartwheel\"}}}").getAsJsonObject()));
    }

    @Test
    void stanceMathCapsFloorsAndJudgesFromBehind() {
        // The expected 1.5 equals 1.2 + 0.1 + 0.2 when nothing is capped or floored.
        assertEquals(1.5f, StanceMath.multiplier(1.2f, 0.1f, 0.2f, false, 1f, false), 1e-6);
        assertEquals(1.25f, StanceMath.multiplier(1.2f, 0.1f, 0.2f, false, 1f, true), 1e-6, "PvP cap");
        assertEquals(0.5f, StanceMath.multiplier(0.3f, 0, 0, false, 1f, false), 1e-6, "floor");
        assertEquals(1f, StanceMath.multiplier(2f, 0, 0, true, 0f, false), 1e-6, "scale 0 turns the bonuses off");
        // Worked: 20 × 0.01 = 0.2 is capped to 0.15.
        assertEquals(0.15f, StanceMath.pierce(20, 0.01f, 0.15f), 1e-6);
        assertTrue(StanceMath.behind(0, -2, 0, 0, 0));
        assertFalse(StanceMath.behind(0, 2, 0, 0, 0));
        // The same ray hits the head from -3 away, but from -9 it is past the reach argument and
        // falls back to body.
        assertEquals(StanceMath.ZONE_HEAD, StanceMath.zone(0, 1.7, -3, 0, 0, 1, -0.3, 0, -0.3, 0.3, 2, 0.3, 5));
        assertEquals(StanceMath.ZONE_BODY, StanceMath.zone(0, 1.7, -9, 0, 0, 1, -0.3, 0, -0.3, 0.3, 2, 0.3, 5), "out of reach");
        // A 0.1 value gives no brace damage, while 0.4 gives the full 8.
        assertEquals(0f, StanceMath.brace(8, 0.1f, 1f));
        assertEquals(8f, StanceMath.brace(8, 0.4f, 1f), 1e-6);
    }
}
