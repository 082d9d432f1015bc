/*
 * Exercises the glider item and its server and client behaviour: registration, dyeing and washing,
 * opening from a jump press or a long fall, the slow sink with stamina and durability drain, lift
 * over a campfire, folding on empty stamina or a worn-out item, and creative mode. Each test puts
 * a glider in the shared player's main hand through aloft and runs ticks, then reads server state
 * (GliderServer, MoveServer.state) and client state (GliderClient, the jump key) in the same
 * process. Because the player, the block at FIRE and the jump key carry over between tests, land
 * resets all of them after each one.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesItems;
import net.evviria.recrafted.client.GliderClient;
import net.evviria.recrafted.glider.GliderItem;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.GameType;
import net.minecraftforge.registries.ForgeRegistries;

class GliderTest {
    /**
     * The block under the drop point: campfireBelowLiftsTheGlide puts a campfire there and land
     * sets it back to air.
     */
    private static final BlockPos FIRE = new BlockPos(0, 1, 0);

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void land() {
        ServerPlayer p = Game.player();
        // Empty hand, survival mode, air at FIRE and jump released: any test may have changed one
        // of these on the shared player and world.
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        p.m_143403_(GameType.SURVIVAL);
        Game.start().level.m_7731_(FIRE, Blocks.f_50016_.m_49966_(), 3);
        Minecraft.m_91087_().f_91066_.f_92089_.setDown(false);
        // The client's stamina full again (which lifts an exhaustion lock) and past the reopen delay.
        MovesNetwork.toPlayer(p, new MovePackets.Stamina(100));
        Game.ticks(20);
    }

    private static ItemStack glider() {
        return new ItemStack(MovesItems.GLIDER.get());
    }

    /** The player {@code y} blocks up, glider in hand, after {@code ticks} ticks of falling. */
    private static ServerPlayer aloft(ItemStack glider, double y, int ticks) {
        ServerPlayer p = Game.player();
        p.m_21008_(InteractionHand.MAIN_HAND, glider);
        // Placed over the block centre at x and z 0.5, then left falling for the given ticks so
        // the glider can decide on its own whether to open.
        p.m_7678_(0.5, y, 0.5, 0, 0);
        Game.ticks(ticks);
        return p;
    }

    @Test
    void gliderIsRegisteredInItsTabDyeableWashableWithTooltipAndClientHooks() {
        ServerPlayer p = Game.player();
        ResourceLocation id = new ResourceLocation("recrafted_moves", "glider");
        assertSame(MovesItems.GLIDER.get(), ForgeRegistries.ITEMS.getValue(id));
        assertEquals(id, BuiltInRegistries.ITEM.getKey(MovesItems.GLIDER.get()));
        assertTrue(CreativeModeTabs.tabs().get(CreativeModeTabs.f_256869_).getDisplayItems().stream()
                .anyMatch(s -> s.m_41720_() == MovesItems.GLIDER.get()));

        ItemStack g = glider();
        // An undyed stack reports DEFAULT_COLOR for tint layer 0.
        assertEquals(GliderItem.DEFAULT_COLOR, Minecraft.m_91087_().getItemColors().getColor(g, 0));
        // The dye lives as an int color inside the display compound of the stack's tag, which the
        // color handler reads back.
        g.m_41784_().m_128365_("display", new net.minecraft.nbt.CompoundTag());
        g.m_41737_("display").m_128405_("color", 0x3366CC);
        assertEquals(0x3366CC, Minecraft.m_91087_().getItemColors().getColor(g, 0), "dyed");
        assertEquals(-1, Minecraft.m_91087_().getItemColors().getColor(g, 1), "only layer 0 is tinted");
        // Runs the cauldron interaction registered for the glider, with a null block state, and
        // expects it to strip the color.
        CauldronInteraction.f_175607_.get(MovesItems.GLIDER.get()).m_175710_(null, p.m_9236_(), BlockPos.f_121853_, p, InteractionHand.MAIN_HAND, g);
        assertEquals(GliderItem.DEFAULT_COLOR, Minecraft.m_91087_().getItemColors().getColor(g, 0), "washed in a water cauldron");

        List<Component> tip = new ArrayList<>();
        g.m_41720_().m_7373_(g, p.m_9236_(), tip, null);
        // Four tooltip lines, the first describing opening in mid-air.
        assertEquals(4, tip.size());
        assertTrue(tip.get(0).getString().contains("mid-air: open"), tip.get(0).getString());
        assertNotNull(ItemProperties.getProperty(MovesItems.GLIDER.get(), GliderClient.OPEN), "the open-canopy model predicate");
    }

    @Test
    void jumpPressInTheAirOpensTheGlider() {
        // Two ticks of falling from y 12 are too short for the glider to open by itself, so the
        // jump press below is what opens it.
        ServerPlayer p = aloft(glider(), 12, 2);
        assertFalse(GliderServer.isGliding(p));
        Minecraft.m_91087_().f_91066_.f_92089_.setDown(true);
        Game.ticks(2);
        assertTrue(GliderServer.isGliding(p));
        assertTrue(GliderClient.active());
        assertTrue(GliderItem.isOpen(p.m_21205_()));
    }

    @Test
    void longFallOpensTheGliderThatSinksSlowlyAndWearsStaminaAndDurability() {
        // Twelve ticks of falling from y 20 cover more than the 1.75 blocks after which the glider
        // opens on its own.
        ServerPlayer p = aloft(glider(), 20, 12);
        assertTrue(GliderServer.isGliding(p), "opened on its own after falling 1.75 blocks");
        // 25 ticks aloft pass one second, so exactly one durability point is spent, and drain
        // stamina below 95.
        Game.ticks(25);
        assertTrue(p.m_20184_().f_82480_ > -0.2, "sinks like a parachute: " + p.m_20184_());
        assertEquals(0, p.f_19789_, "no fall distance builds up");
        assertTrue(MoveServer.state(p).stamina < 95, "stamina drains: " + MoveServer.state(p).stamina);
        assertFalse(Game.received(p, MovePackets.Stamina.class).isEmpty(), "and the client is told");
        assertEquals(1, p.m_21205_().m_41773_(), "one durability point per second aloft");
    }

    @Test
    void campfireBelowLiftsTheGlide() {
        // A campfire at FIRE, directly under the drop point of aloft.
        Game.start().level.m_7731_(FIRE, Blocks.f_50683_.m_49966_(), 3);
        ServerPlayer p = aloft(glider(), 10, 10);
        assertTrue(GliderServer.isGliding(p));
        double y = p.m_20186_();
        Game.ticks(10);
        // More than one block of rise in 10 ticks, with at least 8 of those ticks counted as
        // updraft.
        assertTrue(p.m_20186_() > y + 1, "rises on the hot air: " + y + " -> " + p.m_20186_());
        assertTrue(MoveServer.state(p).updraftTicks >= 8);
    }

    @Test
    void runningOutOfStaminaFoldsAndLocksTheGlider() {
        ServerPlayer p = aloft(glider(), 20, 12);
        assertTrue(GliderServer.isGliding(p));
        // A sliver of stamina that one tick of gliding uses up, so the next tick exhausts the
        // player.
        MoveServer.state(p).stamina = 0.2f;
        Game.ticks(1);
        assertFalse(GliderServer.isGliding(p));
        assertFalse(GliderItem.isOpen(p.m_21205_()));
        assertTrue(MoveServer.state(p).glideLock);
        // Exactly one Glide(false) packet tells the client to fold, alongside a Stamina packet
        // flagged exhausted.
        assertEquals(List.of(new MovePackets.Glide(false)), Game.received(p, MovePackets.Glide.class));
        assertTrue(Game.received(p, MovePackets.Stamina.class).stream().anyMatch(MovePackets.Stamina::exhausted));
        assertFalse(GliderClient.active(), "the client folded too");

        // A partial refill does not lift the lock set on exhaustion; land later sends Stamina(100)
        // to clear it.
        MoveServer.state(p).stamina = 50;
        MovesNetwork.toServer(new MovePackets.Glide(true));
        Game.ticks(1);
        assertFalse(GliderServer.isGliding(p), "locked until stamina refills");
    }

    @Test
    void wornOutGliderFoldsAndABrokenOneIsRefused() {
        ItemStack g = glider();
        // Damage two short of DURABILITY; with one point spent per second aloft, 21 ticks spend
        // the last usable point and the glider folds.
        g.m_41784_().m_128405_("Damage", GliderItem.DURABILITY - 2);
        ServerPlayer p = aloft(g, 20, 12);
        assertTrue(GliderServer.isGliding(p));
        Game.ticks(21);
        assertFalse(GliderServer.isGliding(p), "folds when the last usable point is spent");
        assertFalse(GliderItem.usable(g));

        MovesNetwork.toServer(new MovePackets.Glide(true));
        Game.ticks(1);
        assertFalse(GliderServer.isGliding(p));
        // Two Glide replies in all: the fold when worn out and the refusal of the new request.
        assertEquals(2, Game.received(p, MovePackets.Glide.class).size(), "each refusal is sent back");
    }

    @Test
    void creativeGlidesWithoutStaminaOrWear() {
        // Game.player is the shared player, so creative mode set here carries into aloft; land
        // puts it back to survival.
        Game.player().m_143403_(GameType.CREATIVE);
        ServerPlayer p = aloft(glider(), 20, 12);
        Game.ticks(25);
        assertTrue(GliderServer.isGliding(p));
        assertEquals(100, MoveServer.state(p).stamina);
        assertEquals(0, p.m_21205_().m_41773_());
    }

    @Test
    void anOpenGliderThatIsNotTheOneInUseIsClosed() {
        ServerPlayer p = Game.player();
        ItemStack stray = glider();
        GliderItem.setOpen(stray, true);
        // The open glider sits in inventory slot 5, not in the main hand, so it is not the one in
        // use.
        p.m_150109_().f_35974_.set(5, stray);
        try {
            Game.ticks(1);
        } finally {
            p.m_150109_().f_35974_.set(5, ItemStack.f_41583_);
        }
        assertFalse(GliderItem.isOpen(stray));
        // Closing removes the open flag, and since it was the tag's only entry the stack is left
        // with no tag at all.
        assertNull(stray.m_41783_(), "the flag was the tag's only entry");
    }
}
