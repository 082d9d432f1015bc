/*
 * Checks two server behaviours: an animal runs from a sprinting player but not from a still one,
 * and metal gear in a thunderstorm draws a lightning strike after a warning sound. A strike must
 * not come without metal, without thunder or under a roof. Bolts are counted by a Forge listener
 * on entity joins, added once in start(), into the static bolts counter, and strikeWithin polls
 * that counter tick by tick. calm() resets the weather, the roof, every equipment slot and both
 * held keys after each test.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/** Skittish animals and lightning drawn by metal. */
class WildServerTest {
    /**
     * A block above the origin that only the roof test fills; calm() clears it again.
     */
    static final BlockPos ROOF = new BlockPos(0, 4, 0);
    /**
     * Four iron armour pieces, built once in start() and put on by armour().
     */
    static Item[] iron;
    /**
     * Counts the bolts that pass the listener's check over the whole class and is never reset, so
     * strikeWithin compares against the value it started from.
     */
    static int bolts;

    @BeforeAll
    static void start() {
        Game.start();
        // An animal never startled reads its last startle as tick 0, so a world's first 60 ticks count as just after one.
        while (Game.start().level.m_46467_() < 100) Game.ticks(1);
        // Each piece uses its vanilla iron id in the minecraft namespace and is taken from the
        // registry when that id is already there, so no id is registered twice.
        iron = new Item[] {
                item("iron_boots", () -> new ArmorItem(ArmorItem.Type.BOOTS, 2, new Item.Properties())),
                item("iron_leggings", () -> new ArmorItem(ArmorItem.Type.LEGGINGS, 5, new Item.Properties())),
                item("iron_chestplate", () -> new ArmorItem(ArmorItem.Type.CHESTPLATE, 6, new Item.Properties())),
                item("iron_helmet", () -> new ArmorItem(ArmorItem.Type.HELMET, 2, new Item.Properties()))};
        // Added once and kept for every test; a bolt whose level has f_46443_ set is left out of
        // the count.
        MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getEntity() instanceof LightningBolt && !e.getLevel().f_46443_) bolts++;
        });
    }

    static Item item(String name, Supplier<Item> make) {
        ResourceLocation key = new ResourceLocation("minecraft", name);
        return BuiltInRegistries.ITEM.containsKey(key) ? BuiltInRegistries.ITEM.get(key) : Registry.register(BuiltInRegistries.ITEM, key, make.get());
    }

    @AfterEach
    void calm() {
        ServerPlayer p = Game.start().player;
        // The movement keys are released here too, so a test that fails halfway does not leave the
        // player running into the next one.
        Game.start().level.m_8606_(0, 0, false, false);
        Game.start().level.m_7731_(ROOF, Blocks.f_50016_.m_49966_(), 3);
        for (EquipmentSlot s : EquipmentSlot.values()) p.m_8061_(s, ItemStack.f_41583_);
        Minecraft.m_91087_().f_91066_.f_92085_.setDown(false);
        Minecraft.m_91087_().f_91066_.f_92091_.setDown(false);
        p.m_7311_(0);
    }

    @Test
    void anAnimalFleesASprintingPlayerButNotAStillOne() {
        ServerPlayer p = Game.player();
        Pig pig = EntityType.f_20510_.m_20615_(Game.start().level);
        // The pig stands at z 4.5; the still check below expects it exactly there after ten ticks.
        pig.m_7678_(0.5, 1, 4.5, 0, 0);
        Game.start().level.m_7967_(pig);
        Game.ticks(10);
        assertTrue(pig.m_21573_().m_26571_(), "a player standing still startles nothing");
        assertEquals(4.5, pig.m_20189_(), 1e-6);

        var keys = Minecraft.m_91087_().f_91066_;
        // Pressing both keys for six ticks has to leave the player sprinting, as the next
        // assertion checks.
        keys.f_92085_.setDown(true);
        keys.f_92091_.setDown(true);
        Game.ticks(6);
        assertTrue(p.m_20142_());
        assertFalse(pig.m_21573_().m_26571_(), "running at it sends it off");
        // The keys are let go before the distance is taken, so any later gain in distance comes
        // from the pig's own running.
        keys.f_92085_.setDown(false);
        keys.f_92091_.setDown(false);
        double before = pig.m_20270_(p);
        Game.ticks(40);
        // Forty ticks later the pig must be more than one block farther away than at release.
        assertTrue(pig.m_20270_(p) > before + 1, "away from the player");
    }

    /** Ticks until a bolt comes or the limit passes; the warning sounds first. */
    static boolean strikeWithin(int ticks) {
        // Takes the count at the start; the loop stops at the first tick that raises it, so a
        // strike on tick 1 costs one tick and no strike costs the full limit.
        int start = bolts;
        for (int i = 0; i < ticks && bolts == start; i++) Game.ticks(1);
        return bolts > start;
    }

    static void armour(ServerPlayer p) {
        // Each iron piece goes into the slot its own ArmorItem names, and the registered test
        // sword fills the main hand.
        for (Item i : iron) p.m_8061_(((ArmorItem) i).m_40402_(), new ItemStack(i));
        p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Weapons.SWORD));
    }

    @Test
    void metalGearInAThunderstormDrawsLightningAfterAWarning() {
        ServerPlayer p = Game.player();
        armour(p);
        // Both flags set make a thunderstorm, going by the test messages below; the sounds list is
        // emptied first so the warning found later belongs to this wait.
        Game.start().level.m_8606_(0, 6000, true, true);
        Game.start().level.sounds.clear();
        assertTrue(strikeWithin(4000), "six metal: about one strike queued every 48 samples");
        assertTrue(Game.start().level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.f_12376_), "warned first");
        // Damage and fire are read one tick after the bolt joins, giving it that tick to act.
        Game.ticks(1);
        assertTrue(p.m_21223_() < p.m_21233_(), "the bolt hurts");
        assertTrue(p.m_6060_(), "and sets the player alight");
    }

    @Test
    void noStrikeWithoutMetalOutsideAStormOrUnderARoof() {
        ServerPlayer p = Game.player();
        Game.start().level.m_8606_(0, 6000, true, true);
        // Each negative case waits 600 ticks and must see no bolt; the first has a storm but no
        // metal.
        assertFalse(strikeWithin(600), "no metal");

        armour(p);
        // Metal on, but the last flag off: rain with no thunder.
        Game.start().level.m_8606_(0, 6000, true, false);
        assertFalse(strikeWithin(600), "rain without thunder");

        Game.start().level.m_8606_(0, 6000, true, true);
        // Storm and metal again, now with a block placed at ROOF.
        Game.start().level.m_7731_(ROOF, Blocks.f_50069_.m_49966_(), 3);
        assertFalse(strikeWithin(600), "under a roof");
    }
}
