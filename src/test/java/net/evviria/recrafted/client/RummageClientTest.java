/*
 * Runs rummaging end to end under the mod's start: the local player uses a container or station
 * block set at AT, and the tests check the client's RummageState, the lead-in that hides the box
 * screen, the camera and first-person pictures, and the Rummage messages the server relays to
 * extra players made with other(). Another player's open is also fed through the message handler
 * to check its copy on this client, and backpacks are covered with a test menu and item. clear()
 * closes any screen, empties the player's inventory, hands back the extra players, clears AT,
 * resets the backpack stack and station config, then waits 30 ticks.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.moves.Rummage;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Rummaging as the mod's start runs it: the local player's opens, what other players see, and the first-person view. */
class RummageClientTest {
    /**
     * The one block position every test uses; ahead() places here and clear() resets it.
     */
    private static final BlockPos AT = new BlockPos(0, 1, 2);
    /**
     * Players made by other() in the current test, handed back to the server's player list in
     * clear().
     */
    private final List<ServerPlayer> others = new ArrayList<>();

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void clear() {
        Minecraft mc = Minecraft.m_91087_();
        // A test that stops partway can leave a screen open; closing it here keeps it out of the
        // next test.
        if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
        ServerPlayer p = Game.start().player;
        p.m_6915_();
        // Every slot emptied, since tests write items straight into the inventory.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) p.m_150109_().m_6836_(i, ItemStack.f_41583_);
        for (ServerPlayer o : others) Game.start().server.m_6846_().m_11286_(o);
        Game.start().level.m_7731_(AT, Blocks.f_50016_.m_49966_(), 3);
        Backpacks.testStack = ItemStack.f_41583_;
        PlayerAnimConfig.RUMMAGE_STATIONS_OFF.set(List.of());
        // Longer than the 20 ticks the first test waits for a rummage to fade out.
        Game.ticks(30);
    }

    /** The reset player, with this block two ahead (holding {@code item} in slot 4 if it is a container), looking at it. */
    private static ServerPlayer ahead(BlockState block, ItemStack item) {
        ServerPlayer p = Game.player();
        Game.start().level.m_7731_(AT, block, 3);
        // An empty item puts nothing in the block.
        if (!item.m_41619_()) ((net.minecraft.world.Container) Game.start().level.m_7702_(AT)).m_6836_(4, item);
        Minecraft.m_91087_().f_91074_.m_146926_(30f);
        return p;
    }

    private static void use() {
        // One click of the use key and a tick for the client to act on it.
        KeyMapping.click(Minecraft.m_91087_().f_91066_.f_92095_.getKey());
        Game.ticks(1);
    }

    /** Another player on the server near the spawn; its client only records what reaches it. */
    private ServerPlayer other(String name, double x, double z) {
        var s = Game.start();
        // nameUUIDFromBytes gives the same UUID for the same name every time, so each named player
        // is the same across runs.
        ServerPlayer w = new ServerPlayer(s.server, s.level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        w.m_6034_(x, 1, z);
        // Added to the server's player list, so the server's relays reach it.
        s.server.m_6846_().m_11261_(new Connection(w), w);
        others.add(w);
        return w;
    }

    private static List<Byte> actions(ServerPlayer watcher, int of) {
        // Only the messages about entity of, as their actions in arrival order.
        return Game.received(watcher, MovePackets.Rummage.class).stream().filter(m -> m.entity() == of).map(MovePackets.Rummage::action).toList();
    }

    private static RummageState local() {
        return PlayerMotion.of(Minecraft.m_91087_().f_91074_).rm;
    }

    private static long played(SoundEvent sound) {
        // Counts the matching sounds the client level has recorded so far; tests compare before
        // and after.
        return Minecraft.m_91087_().f_91073_.sounds.stream().filter(s -> s.sound() == sound).count();
    }

    @Test
    void openingAChestPlaysTheRummageAndRelaysEachMoveToAWatcher() {
        ServerPlayer w = other("Watcher", 3.5, 0.5);
        ServerPlayer p = ahead(Blocks.f_50087_.m_49966_(), new ItemStack(Items.f_42416_, 5));
        use();
        RummageState st = local();
        assertTrue(st.isOpen(), "the rummage starts with the click");
        // A chest opens with the lid kind.
        assertEquals(Rummage.K_LID, st.opening().kind());
        // The watcher gets the open one tick after the local rummage starts.
        Game.ticks(1);
        assertEquals(List.of(Rummage.A_OPEN), actions(w, p.m_19879_()));
        Game.ticks(10);
        // More than half a block toward the chest, which lies along +z.
        assertTrue(st.stepWorld(1f).f_82481_ > 0.5, "the body steps toward the chest");
        assertTrue(PlayerMotion.of(Minecraft.m_91087_().f_91074_).in.rummage > 0.9f);

        // The iron taken into the inventory is one take, played as a grab and relayed.
        p.f_36096_.m_38853_(4).m_5852_(ItemStack.f_41583_);
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_42416_, 5));
        Game.ticks(2);
        assertEquals(1, st.grabKind(), "a take");
        // Index 1: after the open, the take is the watcher's second message.
        MovePackets.Rummage take = Game.received(w, MovePackets.Rummage.class).get(1);
        assertEquals(Rummage.A_TAKE, take.action());
        assertEquals(4, take.slot());
        assertTrue(take.item().m_150930_(Items.f_42416_));

        Minecraft.m_91087_().f_91080_.m_7379_();
        Game.ticks(1);
        // Index 2, after the open and the take.
        assertEquals(Rummage.A_CLOSE, actions(w, p.m_19879_()).get(2));
        assertFalse(st.isOpen());
        // Twenty ticks after closing, the state must be fully reset.
        Game.ticks(20);
        assertFalse(st.active(), "faded out and reset");
    }

    @Test
    void aLateWatcherGetsTheOpenAndTheFocusReplayed() {
        ServerPlayer p = ahead(Blocks.f_50087_.m_49966_(), ItemStack.f_41583_);
        use();
        // 25 ticks after the click, the same 3 + 22 the first-person test waits before the box
        // screen shows.
        Game.ticks(25);
        // The mouse over the box's fourth slot focuses it.
        Minecraft mc = Minecraft.m_91087_();
        var screen = (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.f_91080_;
        // Fourth slot of the top row: x = left + 8 margin + 3 × 18 per slot + 8 to its centre =
        // left + 70, and y = top + 18 + 8 = top + 26.
        mc.standInMouseX = screen.getGuiLeft() + 8 + 3 * 18 + 8;
        mc.standInMouseY = screen.getGuiTop() + 18 + 8;
        Game.ticks(3);
        // Joins after the open, so it only has what is replayed to it.
        ServerPlayer late = other("Late", 4.5, 0.5);
        Game.ticks(1);
        List<MovePackets.Rummage> got = Game.received(late, MovePackets.Rummage.class);
        // Exactly two: the replayed open and the current focus.
        assertEquals(2, got.size(), got.toString());
        assertEquals(Rummage.A_OPEN, got.get(0).action());
        // About 1 + 25 + 3 + 1 ticks have passed since the click; at least 27 leaves room for a
        // tick or two.
        assertTrue(got.get(0).slot() >= 27, "told how many ticks ago it began: " + got.get(0).slot());
        assertEquals(AT, got.get(0).pos());
        assertEquals(Rummage.A_FOCUS, got.get(1).action());
        assertEquals(3, got.get(1).slot());
        // Mouse fields back to 0, so later tests do not hover this slot.
        mc.standInMouseX = mc.standInMouseY = 0;
    }

    @Test
    void anotherPlayersRummageShowsOnItsTwin() {
        ServerPlayer other = other("Neighbour", 2.5, 2.5);
        Game.player();
        Game.start().level.m_7731_(AT, Blocks.f_50618_.m_49966_().m_61124_(net.minecraft.world.level.block.BarrelBlock.f_49042_, net.minecraft.core.Direction.UP), 3);
        Game.ticks(1);
        // This client's count of rummage messages, read before the open.
        int seen = RummageClient.received;
        // Its client saw the barrel's screen and said so.
        other.m_5893_((MenuProvider) Game.start().level.m_7702_(AT));
        // The open the other player's client would send, handled as if it came from that player.
        MovePackets.Rummage.handle(new MovePackets.Rummage(other.m_19879_(), Rummage.A_OPEN, AT, 0, 0, ItemStack.f_41583_),
                () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, other));
        Game.ticks(1);
        // This client's copy of the other player, found by its entity id.
        AbstractClientPlayer twin = (AbstractClientPlayer) Minecraft.m_91087_().f_91073_.m_6815_(other.m_19879_());
        RummageState st = PlayerMotion.of(twin).rm;
        assertEquals(seen + 1, RummageClient.received);
        assertTrue(st.isOpen());
        assertEquals(Rummage.K_TOP, st.opening().kind(), "a barrel standing up opens from the top");

        // Three items sit in the other's inventory slot 0 for one tick, then leave it for barrel
        // menu slot 13: a put.
        other.m_150109_().m_6836_(0, new ItemStack(Items.f_42417_, 3));
        Game.ticks(1);
        other.m_150109_().m_6836_(0, ItemStack.f_41583_);
        other.f_36096_.m_38853_(13).m_5852_(new ItemStack(Items.f_42417_, 3));
        Game.ticks(2);
        assertEquals(2, st.grabKind(), "a put, played on the twin");
        other.m_6915_();
        Game.ticks(1);
        assertFalse(st.isOpen());
    }

    @Test
    void theLeadInHidesTheGuiUntilAClickOrAKeySkipsIt() {
        Minecraft mc = Minecraft.m_91087_();
        ahead(Blocks.f_50087_.m_49966_(), ItemStack.f_41583_);
        use();
        assertTrue(RummageClient.isPreGuiLeadIn(mc));
        // Forge's post returns whether the event was cancelled.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(mc.f_91080_, new GuiGraphics())), "the screen is not drawn");
        // Clicked right after the open, still inside the first 0.15 s.
        mc.standInClick(0);
        assertTrue(RummageClient.isPreGuiLeadIn(mc), "a click in the first 0.15 s is swallowed but skips nothing");
        // Two ticks on, the next click is late enough to skip.
        Game.ticks(2);
        mc.standInClick(0);
        assertTrue(RummageClient.isBoxGuiVisible(mc), "a later click skips the lead-in");

        mc.f_91080_.m_7379_();
        // Waits out the last rummage before the next open.
        Game.ticks(30);
        use();
        Game.ticks(2);
        // An ordinary key, two ticks into the lead-in.
        mc.standInKey(65, 0, 0);
        assertTrue(RummageClient.isBoxGuiVisible(mc), "any key skips it, and is swallowed");
        assertNotNull(mc.f_91080_);
        mc.f_91080_.m_7379_();
        Game.ticks(30);
        use();
        // Escape straight after the open, during the lead-in.
        mc.standInKey(256, 0, 0);
        assertNull(mc.f_91080_, "escape still closes the screen");
    }

    @Test
    void aStationIsRecognisedAndPlaysItsWorkCycle() {
        ServerPlayer w = other("Apprentice", 3.5, 0.5);
        ServerPlayer p = ahead(Blocks.f_50091_.m_49966_(), ItemStack.f_41583_);
        use();
        RummageState st = local();
        assertEquals(Rummage.K_CRAFT, st.opening().kind());
        // A station has no lead-in.
        assertFalse(RummageClient.isPreGuiLeadIn(Minecraft.m_91087_()), "a station's screen shows at once");
        Game.ticks(5);
        // Press sounds counted before the work starts.
        long presses = played(SoundEvents.f_12634_);
        float[] before = new float[3], after = new float[3];
        RummageAnim.handTarget(PlayerMotion.of(Minecraft.m_91087_().f_91074_).in, false, before);

        // The crafted bread shows in the result slot: the hands work it.
        p.f_36096_.m_38853_(0).m_5852_(new ItemStack(Items.f_42749_));
        Game.ticks(2);
        // Kind 10 is the work grab, and A_WORK is the watcher's second action after the open.
        assertEquals(10, st.grabKind(), "a work grab");
        assertEquals(Rummage.A_WORK, actions(w, p.m_19879_()).get(1));
        Game.ticks(4);
        RummageAnim.handTarget(PlayerMotion.of(Minecraft.m_91087_().f_91074_).in, false, after);
        // The hands' x and z targets together moved more than 0.05.
        assertTrue(Math.abs(after[0] - before[0]) + Math.abs(after[2] - before[2]) > 0.05, "the hands moved to the work");
        Game.ticks(12);
        // 2 + 4 + 12 = 18 ticks after the result appeared, two presses have played and the cycle
        // is over.
        assertEquals(presses + 2, played(SoundEvents.f_12634_), "two presses in the cycle");
        assertEquals(0, st.grabKind(), "the cycle ended");
    }

    @Test
    void aLitFurnaceMakesTheFeedingHandFlinch() {
        // A furnace in its lit state, with four items in inventory slot 0 to feed it.
        ServerPlayer p = ahead(Blocks.f_50094_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48684_, true), ItemStack.f_41583_);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42749_, 4));
        use();
        RummageState st = local();
        assertEquals(Rummage.K_FURNACE, st.opening().kind());
        Game.ticks(10);
        long hisses = played(SoundEvents.f_11907_);
        // One item moves from inventory slot 0 into menu slot 1, so the inventory goes from four
        // to three.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42749_, 3));
        p.f_36096_.m_38853_(1).m_5852_(new ItemStack(Items.f_42749_, 1));
        float flinch = 0;
        // The peak over 20 ticks is kept, so the check does not depend on which tick the flinch is
        // strongest.
        for (int i = 0; i < 20; i++) {
            Game.ticks(1);
            flinch = Math.max(flinch, RummageAnim.flinchWeight(PlayerMotion.of(Minecraft.m_91087_().f_91074_).in));
        }
        assertTrue(flinch > 0.5f, "the fuel hand jerks back from the fire: " + flinch);
        assertEquals(hisses + 1, played(SoundEvents.f_11907_), "and the fire hisses once");
    }

    @Test
    void theFirstPersonFistsCameraAndSideViewFollowTheRummage() {
        Minecraft mc = Minecraft.m_91087_();
        ahead(Blocks.f_50087_.m_49966_(), ItemStack.f_41583_);
        use();
        Game.ticks(3);
        LocalPlayer lp = mc.f_91074_;
        var cam = mc.f_91063_.m_109153_();
        // Three ticks after the click, the camera's pitch differs from the player's by more than
        // 0.5.
        assertNotEquals(lp.m_146909_(), cam.m_90589_(), 0.5f, "the camera turns toward the hands");
        assertTrue(cam.m_90583_().f_82480_ < lp.m_20186_() + lp.m_20192_() - 0.01, "and dips");
        // Draw counters read during the lead-in, while the box screen is still hidden.
        int fists = RummageFp.guiDrawn, views = RummageView.drawn;
        assertFalse(RummageClient.isBoxGuiVisible(mc));
        // 3 + 22 = 25 ticks after the click, the box screen shows.
        Game.ticks(22);
        assertTrue(RummageClient.isBoxGuiVisible(mc));
        Game.ticks(2);
        assertTrue(RummageFp.guiDrawn > fists, "the fists are drawn over the box screen");
        assertTrue(RummageView.drawn > views, "beside the scene of the player at the box");
    }

    /** A mod's backpack menu, known by its name. */
    static final class BackpackTestMenu extends ChestMenu {
        /**
         * Two rows of nine over an 18-slot container.
         */
        BackpackTestMenu(int id, Inventory inventory) {
            super(id, inventory, new SimpleContainer(18), 2);
        }
    }

    /** A mod's backpack item, registered once. */
    private static Item testPack() {
        // Looked up first, so a second call, from the other backpack test, reuses the item instead
        // of registering the id again.
        ResourceLocation id = new ResourceLocation("recrafted_moves", "test_backpack");
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
    }

    @Test
    void openingABackpackSetsItDownAndShowsItToOthers() {
        Item pack = testPack();
        ServerPlayer w = other("Hiker", 3.5, 0.5);
        ServerPlayer p = Game.player();
        // Set before the open; clear() puts it back to empty.
        Backpacks.testStack = new ItemStack(pack);
        int opened = Backpacks.opened;
        p.m_5893_((i, inv, pl) -> new BackpackTestMenu(i, inv));
        Game.ticks(1);
        RummageState st = local();
        assertTrue(st.isOpen() && st.pack());
        assertEquals(opened + 1, Backpacks.opened);
        Game.ticks(1);
        MovePackets.Rummage open = Game.received(w, MovePackets.Rummage.class).get(0);
        // Its size field carries Rummage.PACK for a backpack.
        assertEquals(Rummage.PACK, open.size());
        assertTrue(open.item().m_150930_(pack), "a backpack's item is shown to others");
        // Ten ticks after opening, the pack must be off the back.
        Game.ticks(10);
        assertTrue(Backpacks.off(Minecraft.m_91087_().f_91074_, 0f), "the pack is off the back");
    }

    @Test
    void aBoxWhoseScreenNeverCameLeavesALaterBackpackOpen() {
        Item pack = testPack();
        ServerPlayer p = ahead(Blocks.f_50087_.m_49966_(), ItemStack.f_41583_);
        // A protection mod refuses the right click, so the box's screen never comes.
        boolean[] refuse = {true};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.RightClickBlock.class,
                e -> e.setCanceled(refuse[0]));
        use();
        // Off right after the click, so only this one click is refused and later tests' clicks go
        // through.
        refuse[0] = false;
        // Fifty ticks for the open that never got its screen to end.
        Game.ticks(50);
        assertFalse(local().isOpen());
        Backpacks.testStack = new ItemStack(pack);
        p.m_5893_((i, inv, pl) -> new BackpackTestMenu(i, inv));
        Game.ticks(1);
        assertTrue(local().isOpen() && local().pack(), "the backpack still opens");
    }

    @Test
    void aStationSwitchedOffInTheConfigPlaysNothing() {
        // The chest is listed by its registry id; clear() sets the list back to empty.
        PlayerAnimConfig.RUMMAGE_STATIONS_OFF.set(List.of("minecraft:chest"));
        ServerPlayer w = other("Bystander", 3.5, 0.5);
        ServerPlayer p = ahead(Blocks.f_50087_.m_49966_(), ItemStack.f_41583_);
        use();
        Game.ticks(2);
        assertNotNull(Minecraft.m_91087_().f_91080_, "the chest opens");
        assertFalse(local().isOpen(), "without the rummage");
        // The watcher gets no actions at all.
        assertEquals(List.of(), actions(w, p.m_19879_()));
    }
}
