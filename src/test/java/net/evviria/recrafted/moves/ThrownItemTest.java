/*
 * Drives ThrownItemEntity through a running game. Each test spawns one with toss, advances the
 * world with Game.ticks, then checks the entity's state, its target and the packets its owner
 * received. The tests cover an item that flies, spins, hurts a mob and bounces off; a blade that
 * sticks in the block at WALL and is picked up when its owner walks to it; a loyal blade that
 * comes back by itself; an item that keeps its state through save and load; and a snowball that
 * slows a mob and is used up. clear() runs after every test, so a wall or caught item from one
 * test does not reach the next.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesEntities;
import net.evviria.recrafted.client.ThrownItemRenderer;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.level.block.Blocks;

class ThrownItemTest {
    /**
     * Three blocks along z from the origin; the item strikes its north (low-z) face, as the stick
     * tests expect.
     */
    private static final BlockPos WALL = new BlockPos(0, 2, 3);

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void clear() {
        // Runs after every test, failed ones included, and puts back at WALL the same state the
        // wall-removal step uses.
        Game.start().level.m_7731_(WALL, Blocks.f_50016_.m_49966_(), 3);
        Game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Passes strength 1f and leaves the last two flags false. The entity has to be added to the
     * owner's level before Game.ticks will move it, and the returned handle is the test's only way
     * to watch it.
     */
    private static ThrownItemEntity toss(ServerPlayer p, ItemStack stack, boolean max) {
        ThrownItemEntity e = new ThrownItemEntity(p.m_9236_(), p, stack, 1f, max, false, false);
        p.m_9236_().m_7967_(e);
        return e;
    }

    /** A blade the stick rules let stick in a block. */
    private static ItemStack blade() {
        return new ItemStack(Items.f_42484_);
    }

    @Test
    void thrownItemFliesSpinsHitsAMobAndBouncesOff() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(4);
        ThrownItemEntity e = toss(p, new ItemStack(Items.f_42398_), false);
        assertSame(MovesEntities.THROWN_ITEM.get(), e.m_6095_());
        assertInstanceOf(ThrownItemRenderer.class, Minecraft.m_91087_().m_91290_().m_114382_(e), "drawn by its renderer");
        // One tick is enough for spinDeg to leave zero; the hit is checked only after three more.
        Game.ticks(1);
        assertTrue(e.spinDeg > 0, "spins in flight");
        // Four ticks in all have to carry the item the four blocks to the zombie.
        Game.ticks(3);
        assertTrue(z.m_21223_() < z.m_21233_(), "the mob is hurt");
        assertEquals(ThrownItemEntity.STATE_BOUNCING, e.getState(), "and the item bounces off");
        // Exactly one Hit packet: the bounce after the hit must not report a second one.
        assertEquals(1, Game.received(p, MovePackets.Hit.class).size());
    }

    @Test
    void bladeSticksInAWallAndItsOwnerPicksItUp() {
        ServerPlayer p = Game.player();
        Game.start().level.m_7731_(WALL, Blocks.f_50069_.m_49966_(), 3);
        ThrownItemEntity e = toss(p, blade(), false);
        // Three ticks carry the blade the three blocks to the wall; the ten after show it does not
        // drop while the block is there.
        Game.ticks(3);
        assertEquals(ThrownItemEntity.STATE_STUCK, e.getState());
        assertEquals(Direction.NORTH, e.getStuckFace());
        Game.ticks(10);
        assertEquals(ThrownItemEntity.STATE_STUCK, e.getState(), "stays stuck while the wall stands");

        // Putting the owner at (0.5, 1, 2), a block short of the wall, lets the next tick pick the
        // stuck blade up.
        p.m_7678_(0.5, 1, 2, 0, 0);
        Game.ticks(1);
        assertTrue(e.m_213877_(), "picked up");
        assertSame(Items.f_42484_, p.m_21205_().m_41720_(), "back in the hand it was thrown from");
        assertEquals(1, Game.received(p, MovePackets.CatchItem.class).size());
    }

    @Test
    void loyaltyBringsTheItemBackToItsOwner() {
        ServerPlayer p = Game.player();
        Game.start().level.m_7731_(WALL, Blocks.f_50069_.m_49966_(), 3);
        ItemStack loyal = blade();
        // Loyalty level 3 goes in as a compound under the stack's "Enchantments" key, keyed by the
        // enchantment id.
        CompoundTag ench = new CompoundTag();
        ench.m_128405_("minecraft:loyalty", 3);
        loyal.m_41784_().m_128365_("Enchantments", ench);
        ThrownItemEntity e = toss(p, loyal, false);
        Game.ticks(3);
        assertEquals(ThrownItemEntity.STATE_STUCK, e.getState());
        // Forty ticks give the stuck blade time to come free, fly back and be caught without the
        // owner moving.
        Game.ticks(40);
        assertTrue(e.m_213877_(), "flew back and was caught");
        // The loyalty flag on the first CatchItem packet tells a loyal return apart from a
        // walk-over pickup.
        assertTrue(Game.received(p, MovePackets.CatchItem.class).get(0).loyalty());
        assertSame(Items.f_42484_, p.m_21205_().m_41720_());
    }

    @Test
    void savedAndLoadedItemKeepsItsStateAndWaitsItsDelaysAfterwards() {
        ServerPlayer p = Game.player();
        Game.start().level.m_7731_(WALL, Blocks.f_50069_.m_49966_(), 3);
        // Thrown at max power so isMaxPower can be checked after loading; twenty ticks leave it
        // stuck with an age past 20.
        ThrownItemEntity e = toss(p, blade(), true);
        Game.ticks(20);
        CompoundTag saved = e.m_20240_(new CompoundTag());
        e.m_146870_();

        ServerLevel level = Game.start().level;
        // The copy starts from just the entity type and level, and everything checked below has to
        // come from the saved tag.
        ThrownItemEntity copy = new ThrownItemEntity(MovesEntities.THROWN_ITEM.get(), level);
        copy.m_20258_(saved);
        assertSame(Items.f_42484_, copy.getItem().m_41720_());
        assertEquals(ThrownItemEntity.STATE_STUCK, copy.getState());
        assertEquals(Direction.NORTH, copy.getStuckFace());
        assertTrue(copy.isMaxPower());
        // The owner must come back as the very same player object, not merely an equal id.
        assertSame(p, copy.m_19749_(), "the owner is found again");
        assertEquals(e.m_20182_(), copy.m_20182_());

        // The wall goes: the loaded item drops, and its hit tick is its own age, not the fresh tick counter.
        level.m_7967_(copy);
        level.m_7731_(WALL, Blocks.f_50016_.m_49966_(), 3);
        Game.ticks(1);
        assertEquals(ThrownItemEntity.STATE_BOUNCING, copy.getState());
        assertTrue(copy.getHitTick() > 20, "stamped with the age: " + copy.getHitTick());
    }

    @Test
    void snowballAtMaxPowerSlowsTheMobAndIsUsedUp() {
        ServerPlayer p = Game.player();
        LivingEntity z = Game.zombieAhead(4);
        // The snowball item is made here rather than taken from the registry, so it has no
        // registered id.
        ThrownItemEntity e = toss(p, new ItemStack(new SnowballItem(new Item.Properties())), true);
        Game.ticks(4);
        assertTrue(z.m_21023_(MobEffects.f_19597_), "slowed");
        assertTrue(e.m_213877_(), "a snowball does not come back");
    }
}
