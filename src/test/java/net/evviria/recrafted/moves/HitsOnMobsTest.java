/*
 * Covers what happens when a blow lands on a mob: Impact records where on the body it hit and how
 * hard, Limbs tracks wounds per limb that slow, fell or disarm the mob, Burn models heat, flame
 * and char from fire, and MobKnock applies the configured knockback mode. Tests set a zombie in
 * front of the shared player, aim the player's gaze at a chosen side and height with aim, deal a
 * direct hit with hit, then read the systems' static last* fields and the packets sent to the
 * player. Tests that change MovesConfig.MOB_KNOCKBACK restore FULL in a finally block.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Hits on mobs: where they land (Impact), limb wounds, living fire, thrown bodies and the knockback policy. */
class HitsOnMobsTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    /** A player's blow on a mob that has seen it coming (no sneak-attack bonus), its hurt cooldown cleared first. */
    private static void hit(ServerPlayer p, LivingEntity t, float amount) {
        ((Mob) t).m_6710_(p);
        // Clearing the hurt cooldown lets hits in quick succession each count.
        t.f_19802_ = 0;
        t.m_6469_(p.m_269291_().m_269075_(p), amount);
    }

    /** A zombie {@code dist} blocks ahead of the player, its body turned to {@code yaw}. */
    private static LivingEntity zombie(double dist, float yaw) {
        LivingEntity z = Game.zombieAhead(dist);
        z.f_20883_ = z.f_20885_ = yaw;
        return z;
    }

    /** Stands the player at x and aims its gaze at the front of the mob, {@code up} blocks above its feet. */
    private static void aim(ServerPlayer p, double x, LivingEntity t, double up) {
        // First placed at pitch 0 so the eye height can be read, then placed again with a pitch
        // aimed at the mob's front face, 0.1 inside its box and up blocks above its feet; the
        // angle is positive, looking down, when the target is below the eye.
        p.m_7678_(x, 1, 0.5, 0, 0);
        double eye = p.m_146892_().f_82480_, front = t.m_20191_().f_82290_ - 0.1;
        p.m_7678_(x, 1, 0.5, 0, (float) Math.toDegrees(Math.atan2(eye - (t.m_20186_() + up), front - 0.5)));
    }

    // ---- Impact

    @Test
    void aHitFromTheFrontLandsAtTheGazeAndPushesItBack() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = zombie(2, 180);
        hit(p, z, 6);
        assertEquals(z.m_19879_(), Impact.lastId);
        // lastHeight is the hit height as a share of the mob's height, here the player's eye
        // height over the zombie's height.
        assertEquals((p.m_146892_().f_82480_ - z.m_20186_()) / z.m_20206_(), Impact.lastHeight, 1e-3, "at eye height");
        assertEquals(0, Impact.lastSide, 1e-3);
        assertEquals(1, Impact.lastDepth, 1e-3, "on its front");
        assertEquals(0, Impact.lastPitch, 1e-3);
        // Power is 0.15 plus damage over 12: 0.15 + 6/12 = 0.65, which travels as a byte rounded
        // from 0.65 * 255 - 128 = 37.75, so 38.
        assertEquals(0.15f + 6 / 12f, Impact.lastPower, 1e-4);
        assertEquals(0, Impact.lastFlags);
        MovePackets.Impact m = Game.received(p, MovePackets.Impact.class).get(0);
        // The angle byte -128 is a half turn from the mob's facing, a push straight back against
        // where it looks.
        assertEquals(-128, m.angle(), "pushed straight against its facing");
        assertEquals(Limbs.BLUNT, m.kind(), "a bare hand is blunt");
        assertEquals(Math.round(0.65f * 255 - 128), m.power());
    }

    @Test
    void aHitFromTheSideLandsOnTheFlankAndPushesItSideways() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = zombie(2, -90);
        hit(p, z, 20);
        assertEquals(-1, Impact.lastSide, 1e-3, "its left flank faces the player");
        assertEquals(0, Impact.lastDepth, 1e-3);
        assertEquals(Impact.LETHAL, Impact.lastFlags, "the blow takes all its health");
        // Zombie turned to yaw -90 and hit for 20, its whole health: LETHAL is flagged, and the
        // angle 64, a quarter turn, pushes it to its right.
        assertEquals(64, Game.received(p, MovePackets.Impact.class).get(0).angle(), "pushed to its right");
    }

    @Test
    void aMobTaggedOnlyAsTheModsBossIsSpared() {
        ResourceLocation id = new ResourceLocation("minecraft", "elder_guardian");
        @SuppressWarnings("unchecked")
        EntityType<Zombie> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<Zombie>) BuiltInRegistries.ENTITY_TYPE.get(id)
                : Registry.register(BuiltInRegistries.ENTITY_TYPE, id, EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20712_("elder_guardian"));
        ServerPlayer p = Game.barehanded();
        Zombie boss = type.m_20615_(Game.start().level);
        boss.m_7678_(0.5, 1, 2.5, 180, 0);
        Game.start().level.m_7967_(boss);
        // Reset to -1 so an unchanged value after the hit shows Impact never handled this mob.
        Impact.lastId = -1;
        hit(p, boss, 6);
        assertEquals(-1, Impact.lastId);
        assertTrue(Game.received(p, MovePackets.Impact.class).isEmpty());
    }

    // ---- Limbs

    @Test
    void aLegWoundSlowsTheMobAndBothLegsOutMakeItCrawl() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = zombie(1.5, 180);
        double speed = z.m_21133_(Attributes.f_22279_), tall = z.m_20206_();
        // x 0.65 lies to the right of the mob's centre at 0.5, and 0.3 blocks above its feet is
        // leg height.
        aim(p, 0.65, z, 0.3);
        hit(p, z, 6);
        assertEquals(Limbs.R_LEG, Limbs.lastLimb, "low on its right");
        double slowed = z.m_21133_(Attributes.f_22279_);
        assertTrue(slowed < speed, "a hurt leg slows it");
        assertFalse(Limbs.lying((Mob) z));

        // Healing before each heavier hit keeps the zombie alive so the wounds build up on the
        // limbs; this first 12-point blow hits the right leg again, then the aim moves to the left
        // leg.
        z.m_21153_(z.m_21233_());
        hit(p, z, 12);
        z.m_21153_(z.m_21233_());
        aim(p, 0.35, z, 0.3);
        hit(p, z, 12);
        assertEquals(Limbs.L_LEG, Limbs.lastLimb);
        assertTrue(Limbs.lying(z), "both legs are out");
        assertTrue(z.m_20206_() < tall / 2, "it crawls in a low box");
        // Lying halves the movement speed exactly, measured against the speed before any wound.
        assertEquals(speed / 2, z.m_21133_(Attributes.f_22279_), 1e-6, "at half speed");
        List<MovePackets.Limbs> sent = Game.received(p, MovePackets.Limbs.class);
        MovePackets.Limbs last = sent.get(sent.size() - 1);
        // Each leg reads 100 in the last Limbs packet, both fully wounded.
        assertEquals(100, last.ll());
        assertEquals(100, last.rl());
        // One tick for the limb state to reach the client.
        Game.ticks(1);
        assertTrue(Limbs.clientDown.test(z), "the client knows it is down");
    }

    @Test
    void aFullArmChoppedAgainIsSeveredAndItsWeaponGoesToTheOtherHand() {
        ServerPlayer p = Game.barehanded();
        p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Weapons.AXE));
        Mob z = (Mob) zombie(1.5, 180);
        z.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Weapons.SWORD));
        // Arm height, far enough out on its right.
        aim(p, 0.8, z, 1.1);
        // Two 12-point chops on the same arm, each from full health, sever it.
        for (int i = 0; i < 2; i++) {
            z.m_21153_(z.m_21233_());
            hit(p, z, 12);
        }
        assertEquals(Limbs.R_ARM, Limbs.lastLimb);
        // read fills the array and returns a bitmask of severed limbs; only the right arm's bit is
        // set.
        assertEquals(1 << Limbs.R_ARM, Limbs.read(z, new float[4]), "the right arm is off");
        assertTrue(z.m_21526_() && z.m_21205_().m_150930_(Weapons.SWORD), "the left arm takes the sword");
        // Attack damage falls from the zombie build's 3 to 3 * 0.75.
        assertEquals(3 * 0.75, z.m_21133_(Attributes.f_22281_), 1e-6, "it hits weaker");
    }

    @Test
    void theClientReportsAZombiesBuildAndTheServerReadsItUnsigned() {
        Game.player();
        zombie(3, 180);
        // Two ticks let the client measure the zombie's model and report its anatomy.
        Game.ticks(2);
        Limbs.Anat a = Limbs.ANAT.get(EntityType.f_20501_);
        assertNotNull(a, "measured from its model on the client");
        // armHigh can exceed 0.5 only if the server reads the byte unsigned; a signed read would
        // turn it negative.
        assertTrue(a.armHigh() > 0.5f && a.armHigh() > a.armLow(), "heights above half travel as bytes above 127");
    }

    // ---- Burn

    @Test
    void aMobStandingInFireHeatsCatchesAndBurnsItsCover() {
        ServerPlayer p = Game.player();
        LivingEntity z = zombie(3, 180);
        BlockPos at = z.m_20183_();
        // Fire is placed in the zombie's own block; the finally block puts air back.
        Game.start().level.m_7731_(at, Blocks.f_50083_.m_49966_(), 3);
        try {
            Game.ticks(40);
            float[] b = Burn.probe(z);
            assertNotNull(b, "fire gave it a burn state");
            assertTrue(b[3] > 1, "its legs are hot");
            assertTrue(b[0] > 0.5f, "and aflame");
            assertTrue(b[9] < Burn.C0[Burn.CLOTH] - 0.05f, "its clothes burn away");
            assertTrue(z.m_21223_() < z.m_21233_(), "it is hurt");
            assertFalse(Game.received(p, MovePackets.Burn.class).isEmpty(), "watchers see it burn");
        } finally {
            Game.start().level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aCharredMobDropsNoHide() {
        Game.player();
        // Two runs: an unburnt zombie three blocks out and one charred to 0.7 six blocks out, far
        // enough that their drops do not mix.
        for (float charred : new float[] {0f, 0.7f}) {
            Mob z = (Mob) zombie(charred == 0 ? 3 : 6, 180);
            z.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42454_));
            z.m_21166_(EquipmentSlot.MAINHAND);
            if (charred > 0) Burn.debugChar(z, charred);
            // 100 damage kills outright; leather counts as this body's drop when its squared
            // distance to the body is under 1.
            z.m_6469_(z.m_269291_().m_269264_(), 100);
            boolean leather = Game.start().level.allEntities().stream()
                    .anyMatch(e -> e instanceof ItemEntity i && i.m_32055_().m_150930_(Items.f_42454_) && i.m_20280_(z) < 1);
            assertEquals(charred == 0, leather, "char " + charred);
        }
    }

    // ---- MobKnock

    @Test
    void eachKnockbackModeGovernsHitsAndMovePushes() {
        try {
            for (MovesConfig.MobKnockback mode : MovesConfig.MobKnockback.values()) {
                MovesConfig.MOB_KNOCKBACK.set(mode);
                ServerPlayer p = Game.barehanded();
                LivingEntity z = zombie(2, 180);
                Game.ticks(5);
                hit(p, z, 1);
                Vec3 v = z.m_20184_();
                switch (mode) {
                    case FULL -> assertTrue(v.f_82480_ > 0 && v.f_82481_ > 0, "vanilla knockback lifts and pushes");
                    case NO_LAUNCH -> assertTrue(v.f_82480_ <= 0 && v.f_82481_ > 0, "pushed, never lifted");
                    case NONE -> assertEquals(0, v.f_82481_, 1e-9, "no push");
                }
                z.m_20256_(Vec3.f_82478_);
                // With x 0.5 and y 0.4: NONE drops the horizontal push, NO_LAUNCH keeps it but
                // drops the lift, FULL keeps both, and a player gets the push unfiltered.
                MobKnock.set(z, 0.5, 0.4, 0);
                assertEquals(mode == MovesConfig.MobKnockback.NONE ? 0 : 0.5, z.m_20184_().f_82479_, 1e-9);
                assertEquals(mode == MovesConfig.MobKnockback.FULL ? 0.4 : 0, z.m_20184_().f_82480_, 1e-9);
                MobKnock.set(p, 0.5, 0.4, 0);
                assertEquals(0.4, p.m_20184_().f_82480_, 1e-9, "players keep the push they are given");
            }
        } finally {
            MovesConfig.MOB_KNOCKBACK.set(MovesConfig.MobKnockback.FULL);
        }
    }

    @Test
    void aKickUnderNoneLeavesTheMobsVelocity() {
        // Set to NONE before the try, and the finally restores FULL even if setup fails.
        MovesConfig.MOB_KNOCKBACK.set(MovesConfig.MobKnockback.NONE);
        try {
            Game.player();
            LivingEntity z = zombie(1.5, 180);
            net.evviria.recrafted.network.MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
            Game.ticks(8);
            assertTrue(z.m_21223_() < z.m_21233_(), "the kick lands");
            assertEquals(0, z.m_20184_().f_82481_, 1e-9, "but pushes nothing");
        } finally {
            MovesConfig.MOB_KNOCKBACK.set(MovesConfig.MobKnockback.FULL);
        }
    }

    @Test
    void aKickedZombieCarriesTheMoveInItsImpactAndPinsTheOneBehindIt() {
        ServerPlayer p = Game.barehanded();
        LivingEntity kicked = zombie(1.5, 180), behind = zombie(3, 180);
        net.evviria.recrafted.network.MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        // Eight ticks give the kick time to land after the intent is handled.
        Game.ticks(8);
        assertTrue(Game.received(p, MovePackets.Impact.class).stream()
                .anyMatch(i -> i.entity() == kicked.m_19879_() && (i.flags() & Impact.MOVE) != 0), "the impact is the kick's");
        assertEquals(behind.m_19879_(), Launch.lastPinTarget);
        // The kicked zombie was driven into the one behind it, which was pinned once.
        assertEquals(1, Launch.lastPins);
    }
}
