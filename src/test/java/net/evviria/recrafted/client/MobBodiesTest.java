/*
 * Checks how mobs and the player are drawn once knocked down, killed or struck. A Downed packet
 * from the server marks a mob as fallen in MobFall and, when falls are on, starts a MobDown body
 * that falls, lies and rises. A death leaves a MobCorpses body that ages away, and the player's
 * own death leaves a Corpses ragdoll that DeathCam watches until the death screen opens. The Rig
 * tests read skeletons from humanoid and four-legged models, and the last test checks that a
 * reaction-turned leg is drawn where MobReact puts it while the model's fields return to their own
 * pose. Frames are drawn through standInFrame so render listeners can inspect the pose stack.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.Moves;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

class MobBodiesTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void reset() {
        // Both switches are turned back on and the screen plus the two f_20919_ values cleared,
        // since the death tests change them and every test shares one world.
        PlayerAnimConfig.MOB_FALLS.set(true);
        PlayerAnimConfig.MOB_RAGDOLL.set(true);
        Minecraft.m_91087_().m_91152_(null);
        Game.player().f_20919_ = 0;
        Minecraft.m_91087_().f_91074_.f_20919_ = 0;
    }

    private static Pig pigAhead(double dist) {
        Pig p = EntityType.f_20510_.m_20615_(Game.start().level);
        p.m_7678_(0.5, 1, 0.5 + dist, 180, 0);
        Game.start().level.m_7967_(p);
        return p;
    }

    /** The server's knockdown news, read by the client on its next tick. */
    private static void downed(LivingEntity le, int ticks) {
        // Sent to every client tracking the mob: its id, the hold length in ticks and two zero
        // bytes; the client acts on it during the tick that follows.
        MovesNetwork.toTracking(le, new MovePackets.Downed(le.m_19879_(), ticks, (byte) 0, (byte) 0));
        Game.ticks(1);
    }

    private static void frame() {
        Minecraft.m_91087_().standInFrame(0.5f);
    }

    @Test
    void aDownedZombieFallsLiesAndGetsUp() {
        Game.player();
        // The zombie is spawned only after five ticks, and five more let the client track it
        // before the Downed packet is sent.
        Game.ticks(5);
        LivingEntity z = Game.zombieAhead(3);
        Game.ticks(5);
        downed(z, 50);
        assertTrue(MobFall.fallen(z));
        assertEquals(MobFall.TOPPLE, MobFall.lastStyle, "a zombie is tagged humanoid and topples");
        assertTrue(MobDown.has(z), "its rig is thrown down as a body");

        // The frame's pose stack carries the lying body while it renders.
        List<Float> ups = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderLivingEvent.Post<?, ?> e) -> {
            // Records the world-space y of the model's up axis each frame: 1 is upright, and under
            // 0.5 means tipped more than 60° since cos 60° = 0.5.
            if (e.getEntity() == z) ups.add(e.getPoseStack().m_85850_().m_252922_().transformDirection(new Vector3f(0, 1, 0)).normalize().y);
        });
        List<Integer> phases = new ArrayList<>();
        float lowest = 1;
        // Up to 80 ticks, stopping as soon as the body is released, recording the phase after each
        // tick.
        for (int i = 0; i < 80 && MobDown.has(z); i++) {
            Game.ticks(1);
            phases.add(MobDown.phase(z));
            // Frames are only drawn while the body exists, so the listener's last entry always
            // belongs to this tick.
            if (MobDown.has(z)) {
                frame();
                lowest = Math.min(lowest, ups.get(ups.size() - 1));
            }
        }
        assertTrue(phases.contains(1) && phases.contains(2) && phases.contains(3), "falls, lies and rises: " + phases);
        assertTrue(phases.indexOf(2) < phases.indexOf(3));
        assertTrue(lowest < 0.5f, "drawn lying over, up was " + lowest);
        assertFalse(MobDown.has(z), "let go once up");
        assertFalse(MobFall.fallen(z));
        frame();
        // An up-axis y above 0.99 means within about 8° of vertical.
        assertTrue(Math.abs(ups.get(ups.size() - 1)) > 0.99f, "drawn upright again");
    }

    @Test
    void fallsFollowTheBodyAndTheSwitch() {
        Game.player();
        Pig pig = pigAhead(3);
        Game.ticks(2);
        downed(pig, 30);
        assertEquals(MobFall.SIDE, MobFall.lastStyle, "an animal falls onto its side");
        assertTrue(MobDown.has(pig), "the pig's rig lies down too");

        // Falls are switched off before the zombie is downed, so only the server's hold is
        // recorded.
        PlayerAnimConfig.MOB_FALLS.set(false);
        LivingEntity z = Game.zombieAhead(3);
        Game.ticks(2);
        downed(z, 30);
        assertTrue(MobFall.fallen(z), "the server's hold is still known");
        assertFalse(MobDown.has(z), "but no body is thrown with falls off");
        assertFalse(MobFall.active(z), "nor any fall drawn");
    }

    @Test
    void aDyingMobLeavesACorpseThatPuffsAway() {
        Game.player();
        LivingEntity z = Game.zombieAhead(3);
        Pig pig = pigAhead(-3);
        Game.ticks(3);
        // A fall kills without a push, so neither body is thrown.
        z.m_6469_(z.m_269291_().m_268989_(), 100);
        pig.m_6469_(pig.m_269291_().m_268989_(), 100);
        Game.ticks(3);
        assertEquals("RAGDOLL", MobCorpses.bodyOf(z.m_19879_()), "a humanoid falls as a ragdoll");
        assertEquals("TOPPLE", MobCorpses.bodyOf(pig.m_19879_()), "a four-legged mob topples as a puppet");
        frame();
        assertTrue(z.m_20145_(), "the dying mob is hidden behind its corpse");

        // Running two ticks past MAX_AGE makes sure both corpses have expired; an empty string
        // means no corpse is held.
        for (int i = 0; i < MobCorpses.MAX_AGE + 2; i++) Game.ticks(1);
        assertEquals("", MobCorpses.bodyOf(z.m_19879_()));
        assertEquals("", MobCorpses.bodyOf(pig.m_19879_()), "both are gone after their time");
    }

    @Test
    void aMobDyingWhileDownTumblesFromItsFall() {
        Game.player();
        LivingEntity z = Game.zombieAhead(3);
        Game.ticks(3);
        downed(z, 60);
        // Twelve ticks into a 60-tick hold the zombie is still lying when it dies.
        Game.ticks(12);
        z.m_6469_(z.m_269291_().m_269333_(z), 100);
        Game.ticks(3);
        assertEquals("TUMBLE", MobCorpses.bodyOf(z.m_19879_()), "the fall's body carries on as the corpse");
        assertFalse(MobDown.has(z));
    }

    @Test
    void aDeadPlayerLeavesARagdollTheCameraWatches() {
        var sp = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        Game.ticks(5);
        // 1000 points of damage kills the player at once.
        sp.m_6469_(sp.m_269291_().m_268989_(), 1000);
        Game.ticks(2);
        Corpses.Corpse c = Corpses.local();
        assertNotNull(c, "the local player's corpse is made");
        assertNull(mc.f_91080_, "the death screen waits for the body");
        assertTrue(Corpses.holdingScreen());

        // The camera eases out from the eye over real frame time.
        for (int i = 0; i < 15; i++) {
            frame();
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(DeathCam.active());
        Ragdoll.Pose p = c.rag.pose(0.5f, new Ragdoll.Pose());
        // Straight-line distance from the camera to the ragdoll's pose center at partial tick 0.5.
        double d = Math.sqrt(Math.pow(DeathCam.nowPos.x - p.cx, 2) + Math.pow(DeathCam.nowPos.y - p.cy, 2)
                + Math.pow(DeathCam.nowPos.z - p.cz, 2));
        assertTrue(d > 1.5 && d < 9.5, "the camera has left the body but stays near it: " + d);

        // Ticks until the death screen opens, capped at SCREEN_MAX + 2 so a missing screen fails
        // instead of looping.
        for (int i = 0; i < Corpses.SCREEN_MAX + 2 && !(mc.f_91080_ instanceof DeathScreen); i++) Game.ticks(1);
        assertTrue(mc.f_91080_ instanceof DeathScreen, "the death screen opens once the body rests");
        // The screen must not open before the corpse reaches SCREEN_MIN ticks of age.
        assertTrue(c.age >= Corpses.SCREEN_MIN);
    }

    @Test
    void rigsReadAHumanoidAndAFourLeggedModel() {
        Game.player();
        LivingEntity z = Game.zombieAhead(3);
        Pig pig = pigAhead(-3);

        // Parts read from model fields carry the fields' runtime names: f_102808_ is the head,
        // f_102809_ the hat, f_102810_ the body and f_102813_ the right leg.
        Rig zr = Rig.forEntity(z);
        // The zombie stands on two supports, with the ground at 24 and a height of 32 in model
        // units.
        Rig.Skel s = zr.skel(z);
        assertEquals(index(zr, "f_102810_"), s.core);
        assertEquals(2, s.supports);
        assertEquals(24f, s.ground, 1e-3);
        assertEquals(32f, s.height, 1e-3);
        // The counted kinds are 3 for arms and 2 for heads, and kind 6 below marks a shell that
        // follows its master part.
        assertEquals(2, count(s, 3), "two arms");
        assertEquals(1, count(s, 2), "one head");
        int hat = index(zr, "f_102809_");
        assertEquals(6, s.kind[hat], "the hat is a shell");
        assertEquals(index(zr, "f_102808_"), s.master[hat]);
        assertEquals(2, s.kind[index(zr, "f_102808_")]);
        // The joint order starts at the core, and every other joint hangs directly off it.
        assertEquals(s.core, s.jorder[0]);
        for (int j : s.jorder) if (j != s.core) assertEquals(s.core, s.jp[j], "limbs hang off the body");
        // With the ground at 24, the right leg's knee sits at 18.
        assertEquals(18f, s.kneeY[index(zr, "f_102813_")], 1e-3, "the knee halves the leg");
        assertTrue(MobRig.rigged(z));
        assertTrue(Rig.walks(z));

        Rig pr = Rig.forEntity(pig);
        Rig.Skel ps = pr.skel(pig);
        // The quadruped's head is f_103492_ and its body f_103493_.
        assertEquals(4, ps.supports);
        assertEquals(index(pr, "f_103493_"), ps.core);
        assertEquals(2, ps.kind[index(pr, "f_103492_")]);
        // Each part's box takes six values; offsets 2 and 5 of the core's entry hold -8 and 8, a
        // 16-unit span along z.
        assertEquals(-8f, ps.box[ps.core * 6 + 2], 1e-3, "the turned body lies along z");
        assertEquals(8f, ps.box[ps.core * 6 + 5], 1e-3);
        assertFalse(MobRig.rigged(pig), "no arms: not humanoid");

        // The model stands on the entity's feet, facing along its yaw.
        z.f_20883_ = 180;
        Matrix4f m = zr.modelToWorld(z, null, new Matrix4f());
        // The model point (0, 24, 0) must land at world y 0 within 0.01, so the model stands on
        // the entity's feet.
        Vector3f feet = m.transformPosition(new Vector3f(0, 24, 0));
        assertEquals(0, feet.y, 0.01);
        // At yaw 180 the model's -z direction maps to world -z.
        Vector3f front = m.transformDirection(new Vector3f(0, 0, -1));
        assertTrue(front.z < 0, "zombie at yaw 180 faces north");
    }

    @Test
    void aKickedZombiesLegIsDrawnTurnedByItsReactionAndTheModelKeepsItsOwnPose() {
        Game.barehanded();
        LivingEntity z = Game.zombieAhead(1.5);
        // Turned to face the player, so the forward kick lands.
        z.f_20883_ = z.f_20885_ = 180;
        Game.ticks(2);
        // A forward kick intent is sent as the client would send it, and the loop waits up to 20
        // ticks for the stagger.
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        for (int i = 0; i < 20 && !MobDown.has(z); i++) Game.ticks(1);
        assertTrue(MobDown.has(z), "the kick staggers it");
        Game.ticks(3);
        Rig rig = Rig.forEntity(z);
        int leg = index(rig, "f_102813_");
        MobReact.Body b = MobReact.of(z);
        // Three rotation values per part; the leg's first one must exceed 0.1 rad.
        assertTrue(Math.abs(b.th[leg * 3]) > 0.1f, "the leg reacts");

        List<Matrix4f> at = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderLivingEvent.Post<?, ?> e) -> {
            // The matrix is copied because the pose stack's entry changes after the event returns.
            if (e.getEntity() == z) at.add(new Matrix4f(e.getPoseStack().m_85850_().m_252922_()));
        });
        Minecraft.m_91087_().standInFrame(1f);
        // After drawing, the model fields must equal the snapshot, so the reaction never stays
        // written into the model.
        assertArrayEquals(rig.snap(z).f, rig.fieldsNow(), "the parts are back in the model's own pose");
        // Drawn where that pose puts it, turned by its th about its pivot in its parent's frame.
        ModelPart p = rig.parts[leg];
        Vector3f th = new Vector3f(b.th[leg * 3], b.th[leg * 3 + 1], b.th[leg * 3 + 2]);
        // Expected leg matrix: the render pose, then model-to-world, then the part's pivot, then
        // th as an axis-angle turn of length |th| about its normalized axis, then the part's own
        // Z-Y-X rotation, scaled by 16.
        Matrix4f want = at.get(0).mul(rig.modelToWorld(z, null, new Matrix4f())).translate(p.f_104200_, p.f_104201_, p.f_104202_)
                .rotate(th.length(), new Vector3f(th).normalize()).rotateZYX(p.f_104205_, p.f_104204_, p.f_104203_).scale(16);
        // Matrices are compared within 1e-4 per element.
        assertTrue(want.equals(LimbClient.POSES.get(z.m_19879_())[leg], 1e-4f), "drawn " + LimbClient.POSES.get(z.m_19879_())[leg]);
    }

    private static int count(Rig.Skel s, int kind) {
        int c = 0;
        // Counts the parts whose kind matches, over the first s.n entries.
        for (int i = 0; i < s.n; i++) if (s.kind[i] == kind) c++;
        return c;
    }

    private static int index(Rig r, String name) {
        for (int i = 0; i < r.n; i++) if (r.names[i].equals(name)) return i;
        // fail throws, so the -1 after it is only there to satisfy the compiler's need for a
        // return.
        fail("no part " + name);
        return -1;
    }
}
