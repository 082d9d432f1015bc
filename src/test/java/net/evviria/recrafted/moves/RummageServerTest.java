/*
 * Exercises the rummage feature in three layers. Rummage.Snapshot and Rummage.diff turn two
 * captures of a chest menu and an inventory into RummageDiff events: takes, puts, scoops, cursor
 * picks, dabs and places. Rummage.opening maps the block at a position to an Opening with a kind,
 * box, hinge and face. RummageServer relays open, focus and close to the player as
 * MovePackets.Rummage. The block tests all write at AT and NEXT, and clear() resets both after
 * each test, empties every inventory slot and calls m_6915_ on the player, so no test sees
 * another's blocks, items or menu.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.network.MovePackets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Menu snapshots turned into rummage events, openings resolved from blocks, and the server's relay rules. */
class RummageServerTest {
    /**
     * AT and NEXT sit side by side along x, so a LEFT and a RIGHT chest placed on them form one
     * double chest in the opening test.
     */
    private static final BlockPos AT = new BlockPos(0, 1, 2), NEXT = new BlockPos(1, 1, 2);

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void clear() {
        ServerPlayer p = Game.start().player;
        p.m_6915_();
        // Walks every slot of m_150109_ and sets each one to ItemStack.f_41583_.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) p.m_150109_().m_6836_(i, ItemStack.f_41583_);
        // Flag 3 is the same one the tests use when placing, so the reset mirrors how the blocks
        // were set.
        Game.start().level.m_7731_(AT, Blocks.f_50016_.m_49966_(), 3);
        Game.start().level.m_7731_(NEXT, Blocks.f_50016_.m_49966_(), 3);
    }

    private static ItemStack iron(int n) { return new ItemStack(Items.f_42416_, n); }

    @Test
    void aDiffOfTwoSnapshotsGivesTheTakesAndPutsThePlayerMade() {
        // A player-less Inventory is enough for snapshots, which only read item stacks and need no
        // world.
        Inventory inv = new Inventory(null);
        // Three rows of a 27-slot SimpleContainer. Every event slot the tests expect (2 to 11) is
        // a chest slot.
        ChestMenu menu = new ChestMenu(1, inv, new SimpleContainer(27), 3);
        menu.m_38853_(4).m_5852_(iron(16));
        menu.m_38853_(5).m_5852_(iron(2));
        inv.m_6836_(0, new ItemStack(Items.f_42417_, 8));
        Rummage.Snapshot a = Rummage.Snapshot.of(menu, inv);
        // 16 iron out to the inventory, 8 gold in to an empty slot
        menu.m_38853_(4).m_5852_(ItemStack.f_41583_);
        inv.m_6836_(1, iron(16));
        inv.m_6836_(0, ItemStack.f_41583_);
        menu.m_38853_(7).m_5852_(new ItemStack(Items.f_42417_, 8));
        Rummage.Snapshot b = Rummage.Snapshot.of(menu, inv);
        // Only the chest-side slots become events, each paired with the inventory change that made
        // it the player's doing. PUT at 7 comes before TAKE at 4 in the returned list.
        assertEquals(List.of(new RummageDiff.Event(RummageDiff.PUT, 7), new RummageDiff.Event(RummageDiff.TAKE, 4)), Rummage.diff(a, b));
        // moved reads the stack from snapshot a, because in b slot 4 is already empty.
        assertTrue(Rummage.moved(Rummage.diff(a, b).get(1), a, b).is(Items.f_42416_), "a take reads the slot before it emptied");

        // Three slots filled at once are a scoop, reported at the largest; emptied again, a scoop back.
        inv.m_6836_(1, iron(16));
        // Snapshot c has 16 iron back in inventory slot 1, so spreading it into three chest slots
        // next counts as the player's move.
        Rummage.Snapshot c = Rummage.Snapshot.of(menu, inv);
        inv.m_6836_(1, ItemStack.f_41583_);
        menu.m_38853_(9).m_5852_(iron(3));
        menu.m_38853_(10).m_5852_(iron(12));
        menu.m_38853_(11).m_5852_(iron(1));
        Rummage.Snapshot d = Rummage.Snapshot.of(menu, inv);
        // Reported at slot 10 because it holds 12, the largest of 3, 12 and 1.
        assertEquals(List.of(new RummageDiff.Event(RummageDiff.SCOOP_PUT, 10)), Rummage.diff(c, d));
        // Diffing in reverse order turns the same three slots into a SCOOP_TAKE at the same slot.
        assertEquals(List.of(new RummageDiff.Event(RummageDiff.SCOOP_TAKE, 10)), Rummage.diff(d, c));
    }

    @Test
    void theCursorMakesPicksPlacesAndDabsAndOthersChangesAreNoEvents() {
        Inventory inv = new Inventory(null);
        ChestMenu menu = new ChestMenu(1, inv, new SimpleContainer(27), 3);
        menu.m_38853_(2).m_5852_(iron(10));
        Rummage.Snapshot a = Rummage.Snapshot.of(menu, inv);
        // picked up onto the cursor
        menu.m_38853_(2).m_5852_(ItemStack.f_41583_);
        // m_142503_ sets the stack carried on the cursor; here all 10 leave slot 2 for it.
        menu.m_142503_(iron(10));
        Rummage.Snapshot b = Rummage.Snapshot.of(menu, inv);
        assertEquals(List.of(new RummageDiff.Event(RummageDiff.PICK, 2)), Rummage.diff(a, b));
        // one dabbed into a slot, the rest placed
        menu.m_38853_(6).m_5852_(iron(1));
        // One goes into slot 6 and nine stay on the cursor, so the 10 are conserved and the change
        // reads as a DAB.
        menu.m_142503_(iron(9));
        Rummage.Snapshot c = Rummage.Snapshot.of(menu, inv);
        assertEquals(List.of(new RummageDiff.Event(RummageDiff.DAB, 6)), Rummage.diff(b, c));
        menu.m_38853_(8).m_5852_(iron(9));
        // Emptying the cursor into slot 8 makes a PLACE.
        menu.m_142503_(ItemStack.f_41583_);
        assertEquals(List.of(new RummageDiff.Event(RummageDiff.PLACE, 8)), Rummage.diff(c, Rummage.Snapshot.of(menu, inv)));
        // a hopper emptying a slot is not the player's doing
        Rummage.Snapshot d = Rummage.Snapshot.of(menu, inv);
        menu.m_38853_(8).m_5852_(ItemStack.f_41583_);
        // Slot 8 empties with neither the cursor nor the inventory changing, so the diff yields no
        // event.
        assertEquals(List.of(), Rummage.diff(d, Rummage.Snapshot.of(menu, inv)));
    }

    @Test
    void openingsFollowTheBlockAndItsTags() {
        var level = Game.start().level;
        level.m_7731_(AT, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.LEFT), 3);
        level.m_7731_(NEXT, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.RIGHT), 3);
        // AT holds the LEFT half, but the opening is built for the whole double chest.
        Rummage.Opening chest = Rummage.opening(level, AT);
        assertEquals(Rummage.K_LID, chest.kind());
        // A maxX past 1, the border between AT and NEXT, shows the box spans both halves.
        assertEquals(1.9375, chest.box().maxX, 1e-9, "a double chest opens across both halves");
        assertEquals(Direction.SOUTH, chest.hinge(), "hinged at the back");
        // The barrel's facing property is set to EAST, which decides both the kind and the face.
        level.m_7731_(AT, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.EAST), 3);
        assertEquals(Rummage.K_SIDE, Rummage.opening(level, AT).kind(), "a barrel on its side opens sideways");
        assertEquals(Direction.EAST, Rummage.opening(level, AT).face());
        level.m_7731_(AT, Blocks.f_50091_.m_49966_(), 3);
        assertEquals(Rummage.K_CRAFT, Rummage.opening(level, AT).kind());
        assertEquals(Direction.UP, Rummage.opening(level, AT).face(), "a crafting table is worked from above");

        // Tags (test data): a block entity that holds nothing opens only when tagged searchable; a chest tagged
        // not searchable never opens.
        level.m_7731_(AT, block("test_cellar", false).m_49966_(), 3);
        assertNull(Rummage.opening(level, AT));
        level.m_7731_(AT, block("test_strongroom", false).m_49966_(), 3);
        assertEquals(Rummage.K_TOP, Rummage.opening(level, AT).kind());
        level.m_7731_(AT, block("test_vault", true).m_49966_(), 3);
        // This three-argument opening is checked only here, with true, on a chest block registered
        // as test_vault.
        assertNull(Rummage.opening(level, AT, true));
    }

    @Test
    void theRelayNeedsAnOpenMenuNearbyAndSendsEachChangeOnce() {
        ServerPlayer sp = Game.player();
        Game.start().level.m_7731_(AT, Blocks.f_50087_.m_49966_(), 3);
        // With no menu open the open call is ignored.
        RummageServer.open(sp, AT);
        assertFalse(RummageServer.rummaging(sp), "no menu open");
        // The chest's block entity is used as the MenuProvider, so a real menu is open from here
        // on.
        sp.m_5893_((net.minecraft.world.MenuProvider) Game.start().level.m_7702_(AT));
        // Nine blocks further along z is out of range, so nothing starts.
        RummageServer.open(sp, AT.m_7918_(0, 0, 9));
        assertFalse(RummageServer.rummaging(sp), "too far");
        // The open is repeated, and so is focus on slot 3, to check that the second call of each
        // sends nothing. focus(27) adds no packet either.
        RummageServer.open(sp, AT);
        RummageServer.open(sp, AT);
        RummageServer.focus(sp, 3);
        RummageServer.focus(sp, 3);
        RummageServer.focus(sp, 27);
        sp.m_6915_();
        assertFalse(RummageServer.rummaging(sp));
        List<Byte> sent = Game.received(sp, MovePackets.Rummage.class).stream().map(MovePackets.Rummage::action).toList();
        // Exactly three actions arrive: one open, one focus and the close sent after m_6915_.
        assertEquals(List.of(Rummage.A_OPEN, Rummage.A_FOCUS, Rummage.A_CLOSE), sent);
    }

    /** A test block under recrafted_moves:{@code name}: a chest, or one with a block entity that holds no items. */
    private static Block block(String name, boolean chest) {
        ResourceLocation id = new ResourceLocation("recrafted_moves", name);
        // An existing id is returned as is, so calls made by later tests or repeated runs never
        // register it twice.
        if (BuiltInRegistries.BLOCK.containsKey(id)) return BuiltInRegistries.BLOCK.get(id);
        // A block whose block entity is the plain base type and so holds no items. Whether it
        // opens then depends only on its tags.
        class Plain extends Block implements net.minecraft.world.level.block.EntityBlock {
            Plain() { super(BlockBehaviour.Properties.m_284310_()); }
            @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos pos, net.minecraft.world.level.block.state.BlockState s) {
                return new net.minecraft.world.level.block.entity.BlockEntity(pos, s);
            }
        }
        // The chest flag picks a real ChestBlock; otherwise a Plain block is used.
        return Registry.register(BuiltInRegistries.BLOCK, id, chest ? new ChestBlock(BlockBehaviour.Properties.m_284310_()) : new Plain());
    }
}
