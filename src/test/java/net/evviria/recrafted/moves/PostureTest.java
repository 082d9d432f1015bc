/*
 * Drives the posture meter on a running game started by Game.start(). Stance hits and direct
 * Posture.add calls fill a mob's pool, and a full pool posts a PostureBreakEvent. The result is
 * read back through MoveServer: a knockdown for ordinary mobs, or a long stun with immunity for
 * bosses. The two listeners registered in start() share static fields with the tests: setting
 * cancelGain, cancelBreak or doubleGain to an entity cancels or doubles that entity's next event.
 * Each test clears its field in a finally block, so a failed assertion cannot leak the effect into
 * later tests.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.api.PostureBreakEvent;
import net.evviria.recrafted.api.PostureGainEvent;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

class PostureTest {
    /** A zombie-built mob under a boss id (the bosses tag lists minecraft:wither). */
    static EntityType<Zombie> boss;
    /** The entity whose next gain or break the listeners below cancel or rescale. */
    static LivingEntity cancelGain, cancelBreak, doubleGain;
    /**
     * Counts every PostureBreakEvent posted since start(). Cancelled breaks are counted too,
     * because the increment runs before the cancel check. Tests compare it with a value read just
     * before the call, never with an absolute number.
     */
    static int breaks;

    @BeforeAll
    static void start() {
        Game.start();
        ResourceLocation id = new ResourceLocation("minecraft", "wither");
        @SuppressWarnings("unchecked")
        EntityType<Zombie> b = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<Zombie>) BuiltInRegistries.ENTITY_TYPE.get(id)
                : Registry.register(BuiltInRegistries.ENTITY_TYPE, id, EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.9f, 3.5f).m_20712_("wither"));
        boss = b;
        // Both checks compare by identity, so only the exact entity held in the field is touched.
        // While the fields are null, every gain passes through unchanged. Cancel and doubling are
        // separate ifs, so setting both fields to one entity would apply both.
        MinecraftForge.EVENT_BUS.addListener((PostureGainEvent e) -> {
            if (e.getEntity() == cancelGain) e.setCanceled(true);
            if (e.getEntity() == doubleGain) e.setAmount(e.getAmount() * 2);
        });
        MinecraftForge.EVENT_BUS.addListener((PostureBreakEvent e) -> {
            breaks++;
            if (e.getEntity() == cancelBreak) e.setCanceled(true);
        });
    }

    @Test
    void aStanceHitFillsTheMobsPostureAndAFullPoolKnocksItDown() {
        ServerPlayer p = Game.player();
        Weapons.hold(p, Weapons.SWORD);
        LivingEntity z = Game.zombieAhead(2);
        z.f_20883_ = 180;
        Game.ticks(1);
        p.m_5706_(z);
        // The expected gain is rebuilt from the zone the server recorded for this very hit, so the
        // test holds whichever zone the blow landed in: 3 times that zone's ZONE_POSTURE factor.
        float gain = 3f * net.evviria.recrafted.moves.StanceMath.ZONE_POSTURE[StanceServer.lastZone];
        assertEquals(gain, Posture.current(z), 1e-5, "a plain blade node at full charge");
        assertEquals(16f, Posture.max(z), 1e-5, "8 + 0.4 x 20 health");
        int before = breaks;
        // Adds exactly the rest of the pool, max minus what the hit left, so the meter reaches max
        // on this call. A true return is how add reports a break.
        assertTrue(Posture.add(z, Posture.max(z) - gain, p));
        assertEquals(before + 1, breaks);
        assertTrue(MoveServer.isDown(z), "a break knocks an ordinary mob down");
        assertEquals(0f, Posture.current(z), 1e-6, "and empties the meter");
        // Posture.lastBreak holds the entity id of the last broken target, compared here with z's
        // m_19879_().
        assertEquals(z.m_19879_(), Posture.lastBreak);
    }

    @Test
    void aBossBreakIsALongStunWithImmunityThatHoldsBelowTheNextBreak() {
        ServerPlayer p = Game.player();
        Zombie b = boss.m_20615_(Game.start().level);
        b.m_7678_(0.5, 1, 3, 180, 0);
        Game.start().level.m_7967_(b);
        float max = Posture.max(b);
        // The expected pool is twice what PostureMath.max gives for the boss's own values, with
        // the last flag false.
        assertEquals(2 * PostureMath.max(b.m_21233_(), b.m_21230_(), 0, b.m_20206_(), false), max, 1e-5, "bosses get twice the pool");
        // Adding the whole pool to an empty meter breaks it in one call.
        assertTrue(Posture.add(b, max, p));
        assertFalse(MoveServer.isDown(b), "bosses are not knocked down");
        assertTrue(MoveServer.stunned(b));
        assertTrue(MoveServer.downImmune(b));
        // While downImmune holds, even ten times the pool is refused, and the meter is clamped to
        // max × IMMUNE_CAP instead of breaking again.
        assertFalse(Posture.add(b, max * 10, p), "an immune boss cannot break again");
        assertEquals(max * PostureMath.IMMUNE_CAP, Posture.current(b), 1e-4);
    }

    @Test
    void cancelledGainsAndBreaksAreHeldAndListenersRescaleTheGain() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(2);
        cancelGain = z;
        try {
            // With the gain cancelled, add returns false and nothing is stored.
            assertFalse(Posture.add(z, 5, p));
            assertEquals(0f, Posture.current(z));
        } finally {
            cancelGain = null;
        }
        doubleGain = z;
        try {
            // The listener turns the 2 into 4 before it is applied, so the meter reads 4 rather
            // than 2.
            Posture.add(z, 2, p);
            assertEquals(4f, Posture.current(z), 1e-6);
        } finally {
            doubleGain = null;
        }
        cancelBreak = z;
        try {
            // A cancelled break does not empty the meter or knock z down. It leaves the meter at
            // 0.99 of max, as the next assertion checks.
            assertFalse(Posture.add(z, 100, p));
            assertFalse(MoveServer.isDown(z));
            assertEquals(Posture.max(z) * 0.99f, Posture.current(z), 1e-4, "held just below the break");
        } finally {
            cancelBreak = null;
        }
        assertFalse(Posture.add(z, 0, p), "no gain, no event");
    }

    @Test
    void crossingABandSendsACueAndIdlePostureDrains() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(2);
        Game.ticks(1);
        Posture.add(z, 9, p);   // 9 of 16: band 1
        var cues = Game.received(p, MovePackets.PostureCue.class);
        assertEquals(1, cues.size());
        assertEquals(z.m_19879_(), cues.get(0).entity());
        assertEquals(1, cues.get(0).band());
        // The cue lasts 40 ticks plus the ticks that regeneration needs to bring 9/16 down to
        // half. For example, ceil((0.5625 − 0.5) / REGEN_PER_TICK) more ticks are added.
        assertEquals(40 + (int) Math.ceil((9f / 16f - 0.5f) / PostureMath.REGEN_PER_TICK), cues.get(0).duration());
        Posture.add(z, 1, p);   // still band 1: no new cue
        assertEquals(1, Game.received(p, MovePackets.PostureCue.class).size());
        Game.ticks(PostureMath.REGEN_DELAY + 20);
        // After REGEN_DELAY idle ticks, each of the next 20 ticks drains REGEN_PER_TICK of the
        // 16-point pool from the 10 added so far. The 0.1 tolerance absorbs a tick either way.
        assertEquals(10f - 20 * PostureMath.REGEN_PER_TICK * 16f, Posture.current(z), 0.1f, "drains after the idle delay");
        // Any charge below MIN_CHARGE yields zero gain.
        assertEquals(0f, PostureMath.gain(6, PostureMath.MIN_CHARGE - 0.01f, 1, false), "a weak swing deals none");
        assertEquals(1.875f, PostureMath.gain(6, 0.5f, 1, true), 1e-6);
        // A pool from large inputs is clamped to 60.
        assertEquals(60f, PostureMath.max(1000, 30, 1, 4, false), 1e-6, "capped at 60");
    }

    @Test
    void legHitsSlowAndHeadHitsDazeAndADazedMobCannotUseItems() {
        ServerPlayer p = Game.player();
        Mob z = (Mob) Game.zombieAhead(2);
        // A legs hit returns 1 and applies MobEffects.f_19597_ even on a mob standing still.
        assertEquals(1f, Posture.zoneEffect(z, StanceMath.ZONE_LEGS, true, p));
        assertTrue(z.m_21023_(MobEffects.f_19597_), "legs slow");
        assertFalse(MoveServer.isDown(z), "a still mob keeps its feet");
        // With m_20334_(0.3, 0, 0) applied, the same legs hit now downs the mob.
        z.m_20334_(0.3, 0, 0);
        Posture.zoneEffect(z, StanceMath.ZONE_LEGS, true, p);
        assertTrue(MoveServer.isDown(z), "a running one is tripped");

        Mob h = (Mob) Game.zombieAhead(3);
        Posture.zoneEffect(h, StanceMath.ZONE_HEAD, false, p);
        // The false argument is the partial hit, which leaves no daze.
        assertFalse(Posture.dazed(h), "only full hits daze");
        Posture.zoneEffect(h, StanceMath.ZONE_HEAD, true, p);
        assertTrue(Posture.dazed(h));
        h.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Weapons.SHIELD));
        h.m_6672_(InteractionHand.MAIN_HAND);
        assertFalse(h.m_6117_(), "a dazed mob cannot raise its shield");
        // 31 ticks is enough for the daze to end, so the shield can be used again.
        Game.ticks(31);
        h.m_6672_(InteractionHand.MAIN_HAND);
        assertTrue(h.m_6117_(), "once the daze is over it can");
    }

    @Test
    void aKickAddsPostureAndBreaksANearlyFullPool() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = Game.zombieAhead(1.5);
        // Fills the pool to one short of max, so any posture the kick adds breaks it.
        Posture.add(z, Posture.max(z) - 1, p);
        int before = breaks;
        // The kick goes in as an Intent packet, and the 8 ticks give the server time to play it
        // out and land it.
        net.evviria.recrafted.network.MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        Game.ticks(8);
        assertEquals(before + 1, breaks);
        assertTrue(MoveServer.isDown(z), "the break knocks it down");
    }
}
