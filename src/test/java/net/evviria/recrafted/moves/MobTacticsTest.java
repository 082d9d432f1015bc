/*
 * Tests the combat behaviour MobTactics and HeavyAttackGoal give to mobs listed in the mod's tags:
 * guards that raise a block after a flurry of hits, tactical mobs that hop back after a tell, and
 * heavy attackers that telegraph a sweep or a crush. mob() builds zombies registered under the
 * vanilla ids the tags name, so each has zombie stats. Results come from the MobGuard and
 * MobTelegraph packets sent to the player and from the static fields of MobTactics and
 * HeavyAttackGoal; HeavyAttackGoal.forceKind picks which heavy attack runs.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

/** Guards, hops and heavy attacks of the mobs the mod's tags list. */
class MobTacticsTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    /**
     * A zombie-built mob under a vanilla id from the mod's tags (piglin: guards, skeleton: tactical, ravager: heavy
     * attackers), standing {@code dist} ahead of the player and facing it.
     */
    @SuppressWarnings("unchecked")
    static Zombie mob(String name, double dist) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        // The id is registered only once per process, and later calls reuse the type.
        EntityType<Zombie> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<Zombie>) BuiltInRegistries.ENTITY_TYPE.get(id)
                : Registry.register(BuiltInRegistries.ENTITY_TYPE, id, EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20712_(name));
        Zombie z = type.m_20615_(Game.start().level);
        // Placed dist blocks along +z from the player's z of 0.5, with body and head at yaw 180,
        // facing back toward the player.
        z.m_7678_(0.5, 1, 0.5 + dist, 180, 0);
        z.f_20883_ = z.f_20885_ = 180;
        Game.start().level.m_7967_(z);
        return z;
    }

    /** A fresh melee hit (no hurt cooldown left); returns the health it took. */
    static float hit(LivingEntity t, LivingEntity by, float amount) {
        t.f_19802_ = 0;
        float before = t.m_21223_();
        // A player attacker gets a player damage source and any other a mob source, so the guard
        // sees which kind of blow it is.
        t.m_6469_(by instanceof ServerPlayer sp ? t.m_269291_().m_269075_(sp) : t.m_269291_().m_269333_(by), amount);
        return before - t.m_21223_();
    }

    static List<Byte> tells(ServerPlayer p, Mob m) {
        return Game.received(p, MovePackets.MobGuard.class).stream().filter(g -> g.entity() == m.m_19879_()).map(MovePackets.MobGuard::tell).toList();
    }

    static boolean heavyRunning(Mob m) {
        // Scans the goals currently running for a HeavyAttackGoal.
        return m.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof HeavyAttackGoal);
    }

    @Test
    void aFlurryRaisesTheGuardWhichHalvesFrontHitsHoldsItsMeleeAndBreaksToAKick() {
        ServerPlayer p = Game.barehanded();
        Zombie g = mob("piglin", 1.5);
        Game.ticks(2);
        // FLURRY_HITS one-point hits a tick apart, with the guard checked as still down before
        // each.
        for (int i = 0; i < MobTactics.FLURRY_HITS; i++) {
            assertFalse(MobTactics.guarding(g));
            hit(g, p, 1);
            Game.ticks(1);
        }
        assertTrue(MobTactics.guarding(g), "three hits within 40 ticks raise the guard");
        assertEquals(List.of(MobTactics.TELL_GUARD), tells(p, g));
        // 0.35 is half the zombie build's 0.7 movement speed, which returns once the guard breaks.
        assertEquals(0.35, g.m_21133_(Attributes.f_22279_), 1e-9, "slowed to half speed");

        // A zombie's blows: halved from the front, full from behind.
        g.m_7678_(0.5, 1, 2.5, 180, 0);
        g.f_20883_ = g.f_20885_ = 180;
        LivingEntity z = Game.zombieAhead(1);
        float front = hit(g, z, 4);
        z.m_7678_(0.5, 1, 3.5, 180, 0);
        float back = hit(g, z, 4);
        assertEquals(back / 2, front, 1e-4);
        assertEquals(g.m_19879_(), MobTactics.lastBlocked);
        // The zombie is removed before checking the guard's own melee against the player.
        z.m_146870_();
        // The guard's hit on the player returns false: its melee is held while guarding.
        assertFalse(p.m_6469_(p.m_269291_().m_269333_(g), 3), "its own melee is held while guarding");

        g.m_7678_(0.5, 1, 2, 180, 0);
        g.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        Game.ticks(6);
        assertFalse(MobTactics.guarding(g), "a kick breaks the guard");
        assertEquals(g.m_19879_(), MobTactics.lastGuardBreak);
        assertTrue(MoveServer.stunned(g));
        // Posture is filled to at least GUARD_BREAK_SHARE of its maximum, allowing for rounding.
        assertTrue(Posture.current(g) >= Posture.max(g) * MobTactics.GUARD_BREAK_SHARE - 1e-4);
        assertEquals(0.7, g.m_21133_(Attributes.f_22279_), 1e-9, "the slow is gone");
        // Tells in order: guard raised, a blocked hit, then 0 when the guard drops.
        assertEquals(List.of(MobTactics.TELL_GUARD, MobTactics.TELL_BLOCKED, (byte) 0), tells(p, g));
    }

    @Test
    void slowHitsOrAnUntaggedMobRaiseNoGuard() {
        ServerPlayer p = Game.barehanded();
        Zombie g = mob("piglin", 2);
        for (int i = 0; i < MobTactics.FLURRY_HITS; i++) {
            hit(g, p, 1);
            // Hits spaced FLURRY/2 + 1 ticks apart put the third past the window; with FLURRY at
            // 40 that is 21 ticks, so the third comes 42 ticks after the first.
            Game.ticks(MobTactics.FLURRY / 2 + 1);
        }
        assertFalse(MobTactics.guarding(g), "the third hit falls past the 40-tick window");

        LivingEntity z = Game.zombieAhead(3);
        for (int i = 0; i < MobTactics.FLURRY_HITS + 1; i++) hit(z, p, 1);
        assertFalse(MobTactics.guarding(z), "zombies are not in the guards tag");
    }

    @Test
    void aTacticalMobHopsBackAfterATellAtMostTwiceAndTakesMorePostureInTheAir() {
        ServerPlayer p = Game.player();
        Zombie s = mob("skeleton", 2);
        Game.ticks(3);
        // Targeting the player starts the hop, which begins with its tell.
        s.m_6710_(p);
        Game.ticks(1);
        assertEquals(List.of(MobTactics.TELL_HOP), tells(p, s), "the tell comes first");
        // The mob stays at z 2.5, where it was placed, throughout the tell.
        assertEquals(2.5, s.m_20189_(), 1e-9, "no leap during the tell");
        Game.ticks(MobTactics.HOP_TELL);
        assertEquals(s.m_19879_(), MobTactics.lastHop);
        Game.ticks(1);
        assertFalse(s.m_20096_());
        assertTrue(s.m_20189_() > 2.6, "away from the player");
        // add returns false as long as posture does not break; 4 points taken in the air count as
        // 4 * HOP_POSTURE.
        assertFalse(Posture.add(s, 4, p));
        assertEquals(4 * MobTactics.HOP_POSTURE, Posture.current(s), 1e-4, "airborne posture counts 1.5x");

        // Brought back close every time it lands: one more hop after the cooldown, then no third.
        for (int i = 0; i < 260; i++) {
            // The mob is reset only once it has landed past 2.6, so each cooldown's end finds it
            // close again; over 260 ticks the number of hop tells still stops at HOPS.
            if (s.m_20096_() && s.m_20189_() > 2.6) {
                s.m_7678_(0.5, 1, 2.5, 180, 0);
                s.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            }
            Game.ticks(1);
        }
        assertEquals(MobTactics.HOPS, tells(p, s).stream().filter(t -> t == MobTactics.TELL_HOP).count());
    }

    @Test
    void aHeavyAttackerWindsUpAndItsSweepHitsForHalfAgainItsDamage() {
        ServerPlayer p = Game.player();
        Zombie r = mob("ravager", 2);
        assertTrue(r.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof HeavyAttackGoal), "the goal comes on joining");
        Game.ticks(1);
        // Forcing the sweep makes the telegraph and the damage predictable.
        HeavyAttackGoal.forceKind = HeavyAttackGoal.SWEEP;
        r.m_6710_(p);
        Game.ticks(1);
        // A single telegraph packet naming the mob, the sweep and its windup.
        assertEquals(List.of(new MovePackets.MobTelegraph(r.m_19879_(), HeavyAttackGoal.SWEEP, HeavyAttackGoal.WINDUP)),
                Game.received(p, MovePackets.MobTelegraph.class));
        float hp = p.m_21223_();
        // WINDUP - 2 ticks after the tick that sent the telegraph leaves the blow one tick away.
        Game.ticks(HeavyAttackGoal.WINDUP - 2);
        assertEquals(hp, p.m_21223_(), "nothing lands during the wind-up");
        Game.ticks(1);
        // lastOutcome 1 marks a hit; the crush test below reads 0 for a dodge.
        assertEquals(1, HeavyAttackGoal.lastOutcome);
        assertEquals(hp - 3 * HeavyAttackGoal.DAMAGE, p.m_21223_(), 1e-4, "1.5x the zombie build's 3 attack damage");
        Game.ticks(1);
        assertFalse(heavyRunning(r), "a hit needs no recovery");
    }

    @Test
    void aDodgedCrushCostsPostureAndLeavesTheMobRecovering() {
        ServerPlayer p = Game.player();
        Zombie r = mob("ravager", 2);
        Game.ticks(1);
        HeavyAttackGoal.forceKind = HeavyAttackGoal.CRUSH;
        r.m_6710_(p);
        Game.ticks(HeavyAttackGoal.WINDUP - 4);
        // The line is locked for the last six ticks: a step aside clears it.
        p.m_7678_(2.5, 1, 0.5, 0, 0);
        Game.ticks(4);
        assertEquals(0, HeavyAttackGoal.lastOutcome);
        assertEquals(p.m_21233_(), p.m_21223_());
        // The dodged crush left 6 posture on the ravager.
        assertEquals(6f, Posture.current(r), 1e-4);
        // RECOVER - 2 ticks in, the goal is still running; three more ticks end it.
        Game.ticks(HeavyAttackGoal.RECOVER - 2);
        assertTrue(heavyRunning(r), "standing through the recovery");
        Game.ticks(3);
        assertFalse(heavyRunning(r));
    }
}
