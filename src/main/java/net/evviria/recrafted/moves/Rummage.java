/*
 * Decides whether a block or container entity at a position is a rummage opening, and describes it
 * as a kind, a reach box, a facing and an optional hinge or entity. It then places menu slots on
 * that opening according to its kind. It also turns two menu snapshots into rummage events.
 * Snapshot.of records the menu's non-player slots and the player's per-item totals. diff hands
 * these arrays to RummageDiff.diff and then refines each event with cursor data through
 * RummageDiff.held, using moved to choose the stack. work compares the same two snapshots to see
 * whether a station produced output, so both snapshots must come from one menu for slot indices to
 * line up.
 */
package net.evviria.recrafted.moves;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Maps containers in the world to rummage openings, places menu slots on them and turns menu
 * snapshots into rummage events ({@link RummageDiff}).
 */
public final class Rummage {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Rummage() {}

    /** Rummage action ids. */
    public static final byte A_OPEN = 0, A_CLOSE = 1, A_TAKE = 2, A_PUT = 3, A_SCOOP_TAKE = 4,
            A_SCOOP_PUT = 5, A_PICK = 6, A_PLACE = 7, A_HOLD = 8, A_FOCUS = 9, A_DAB = 10, A_WORK = 11;

    // Opening kinds.
    public static final byte K_LID = 1, K_TOP = 2, K_SIDE = 3, K_FURNACE = 4, K_ENCHANT = 5, K_ANVIL = 6,
            K_CRAFT = 7, K_BREW = 8, K_GRIND = 9, K_CUTTER = 10, K_BENCH = 11;

    public static final int PACK = -1;

    // Block id fragments that mark a storage block entity's block as a box.
    private static final String[] BOX_WORDS = { "chest", "barrel", "crate", "shulker", "cabinet",
            "cupboard", "locker", "coffer", "trunk", "strongbox", "basket", "sack", "backpack", "drawer" };

    /**
     * One resolved opening. {@code entity} is set when the opening belongs to a container entity
     * rather than a block.
     */
    public record Opening(byte kind, AABB box, Direction face, @Nullable Direction hinge,
            @Nullable net.minecraft.world.entity.Entity entity) {}

    // ── block side ───────────────────────────────────────────────────────────────────────────

    /** Whether this block is a vanilla container or station. */
    public static boolean isVanillaBox(net.minecraft.world.level.block.state.BlockState s) {
        net.minecraft.world.level.block.Block b = s.getBlock();
        // Stations count here because station returns a nonzero kind for them. Only block classes
        // are checked, so modded storage that opening accepts through tags or block entities is
        // false here.
        if (b instanceof net.minecraft.world.level.block.ChestBlock
                || b instanceof net.minecraft.world.level.block.EnderChestBlock
                || b instanceof net.minecraft.world.level.block.BarrelBlock
                || b instanceof net.minecraft.world.level.block.ShulkerBoxBlock
                || b instanceof net.minecraft.world.level.block.DispenserBlock
                || b instanceof net.minecraft.world.level.block.HopperBlock
                || b instanceof net.minecraft.world.level.block.AbstractFurnaceBlock
                || station(b) != 0) return true;
        return false;
    }

    /** The station {@code K_} kind of a block, or 0 if it is not a station. */
    public static byte station(net.minecraft.world.level.block.Block b) {
        // Each test returns at once, so a block matching more than one class gets the first kind
        // listed.
        if (b instanceof net.minecraft.world.level.block.EnchantmentTableBlock) return K_ENCHANT;
        if (b instanceof net.minecraft.world.level.block.AnvilBlock) return K_ANVIL;
        if (b instanceof net.minecraft.world.level.block.SmithingTableBlock
                || b instanceof net.minecraft.world.level.block.CartographyTableBlock
                || b instanceof net.minecraft.world.level.block.LoomBlock) return K_BENCH;
        // fletching tables extend CraftingTableBlock and are excluded
        if (b instanceof net.minecraft.world.level.block.CraftingTableBlock
                && !(b instanceof net.minecraft.world.level.block.FletchingTableBlock)) return K_CRAFT;
        if (b instanceof net.minecraft.world.level.block.BrewingStandBlock) return K_BREW;
        if (b instanceof net.minecraft.world.level.block.GrindstoneBlock) return K_GRIND;
        if (b instanceof net.minecraft.world.level.block.StonecutterBlock) return K_CUTTER;
        // No K_ constant is 0, so callers test the result against 0.
        return 0;
    }

    /** Whether this opening kind is entered from its front face rather than from above. */
    public static boolean atFront(byte kind) {
        // Among stations only the grindstone qualifies, so opening gives it its horizontal facing
        // while every other station faces UP.
        return kind == K_FURNACE || kind == K_SIDE || kind == K_GRIND;
    }

    /** Resolves the opening at {@code pos}, or {@code null} if there is none. */
    @Nullable
    public static Opening opening(BlockGetter level, BlockPos pos) {
        // Strict mode: only block entities that are tagged searchable or that looksLikeBox accepts
        // can open.
        return opening(level, pos, false);
    }

    /**
     * Resolves the opening at {@code pos}, or {@code null} if there is none. {@code lenient} also
     * accepts any block entity that stores items.
     */
    @Nullable
    public static Opening opening(BlockGetter level, net.minecraft.core.BlockPos pos, boolean lenient) {
        // The NOT_SEARCHABLE test comes before every branch, including the entity fallback. A
        // tagged block therefore yields null even when a container entity stands in it.
        net.minecraft.world.level.block.state.BlockState s = level.getBlockState(pos);
        net.minecraft.world.level.block.Block b = s.getBlock();
        // blocks tagged as not searchable never open
        if (s.is(net.evviria.recrafted.RecraftedMovesApi.NOT_SEARCHABLE)) return null;
        // a double chest opens as one box spanning both halves
        if (b instanceof net.minecraft.world.level.block.ChestBlock) {
            // The box starts as this half's inset body and is widened only if the neighbour is
            // really a chest.
            var box = chestBox(pos);
            if (s.hasProperty(net.minecraft.world.level.block.ChestBlock.TYPE)
                    && s.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                            != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
                // getConnectedDirection points at the other half. For halves at (0,0,0) and
                // (1,0,0), minmax gives x from 0.0625 to 1.9375.
                var other = pos.relative(net.minecraft.world.level.block.ChestBlock.getConnectedDirection(s));
                if (level.getBlockState(other).getBlock() instanceof net.minecraft.world.level.block.ChestBlock) {
                    box = box.minmax(chestBox(other));
                }
            }
            return new Opening(K_LID, box, Direction.UP, hinge(s), null);
        }
        if (b instanceof net.minecraft.world.level.block.EnderChestBlock) {
            return new Opening(K_LID, chestBox(pos), Direction.UP, hinge(s), null);
        }
        // a vertical facing opens from the top, a horizontal one from that side
        if (b instanceof net.minecraft.world.level.block.BarrelBlock
                || b instanceof net.minecraft.world.level.block.ShulkerBoxBlock
                || b instanceof net.minecraft.world.level.block.DispenserBlock) {
            // Without a FACING property this defaults to UP and becomes K_TOP. A barrel facing
            // NORTH opens as K_SIDE on NORTH, and one facing DOWN still opens as K_TOP with face
            // UP, because both vertical directions count.
            var f = s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)
                    ? s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)
                    : Direction.UP;
            // These blocks reach over the full block cell.
            var reach = new net.minecraft.world.phys.AABB(pos);
            return f.getAxis().isVertical()
                    ? new Opening(K_TOP, reach, Direction.UP, null, null)
                    : new Opening(K_SIDE, reach, f, null, null);
        }
        // Hoppers always open from above, whatever their output direction.
        if (b instanceof net.minecraft.world.level.block.HopperBlock) {
            return new Opening(K_TOP, new net.minecraft.world.phys.AABB(pos), Direction.UP, null, null);
        }
        if (b instanceof net.minecraft.world.level.block.AbstractFurnaceBlock) {
            // Furnaces with no horizontal facing fall back to NORTH. K_FURNACE is a front kind, so
            // this face is where the opening is entered.
            var f = s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    ? s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    : Direction.NORTH;
            return new Opening(K_FURNACE, new net.minecraft.world.phys.AABB(pos), f, null, null);
        }
        // a station's box is its shape's bounds
        byte st = station(b);
        if (st != 0) {
            var shape = s.getShape(level, pos);
            // An empty shape has no bounds to use, so the whole cell is used instead. Otherwise
            // the shape's local bounds are shifted to world coordinates.
            var reach = shape.isEmpty() ? new net.minecraft.world.phys.AABB(pos)
                    : shape.bounds().move(pos);
            var f = s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    ? s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    : Direction.NORTH;
            // A grindstone facing EAST gets face EAST, while an anvil or crafting table gets UP
            // whatever its facing.
            return new Opening(st, reach, atFront(st) ? f : Direction.UP, null, null);
        }
        // A missing block entity, or one that meets none of the three tests, falls through to the
        // entity search. A block tagged SEARCHABLE that has no block entity also falls through.
        BlockEntity be = level.getBlockEntity(pos);
        // tagged searchable, box-like or (when lenient) item-storing block entities open
        if (be == null || !(s.is(net.evviria.recrafted.RecraftedMovesApi.SEARCHABLE)
                || looksLikeBox(b, be) || (lenient && storage(be)))) {
            // otherwise a container entity at this position may open
            return level instanceof Level lvl ? entityOpening(lvl, pos) : null;
        }
        var shape = s.getShape(level, pos);
        // The same bounds rule as for stations applies: the shape's bounds in the world, or the
        // full cell when the shape is empty.
        var reach = shape.isEmpty() ? new net.minecraft.world.phys.AABB(pos) : shape.bounds().move(pos);
        // Lidded block entities open from the top with the same hinge rule as chests, whatever
        // other properties they have.
        if (be instanceof net.minecraft.world.level.block.entity.LidBlockEntity) {
            return new Opening(K_LID, reach, Direction.UP, hinge(s), null);
        }
        // a horizontal FACING opens from that side, anything else from the top
        var f = s.hasProperty(net.minecraft.world.level.block.DirectionalBlock.FACING)
                ? s.getValue(net.minecraft.world.level.block.DirectionalBlock.FACING) : Direction.UP;
        // A missing FACING or a vertical one gives K_TOP facing UP.
        return f.getAxis().isHorizontal()
                ? new Opening(K_SIDE, reach, f, null, null)
                : new Opening(K_TOP, reach, Direction.UP, null, null);
    }

    // A lidded block entity, or item storage whose block id names a box.
    private static boolean looksLikeBox(net.minecraft.world.level.block.Block b, BlockEntity be) {
        // A lid alone is enough, even without item storage.
        if (be instanceof net.minecraft.world.level.block.entity.LidBlockEntity) return true;
        if (storage(be)) {
            // Only the registry path is matched, never the namespace. A path of "iron_crate"
            // matches "crate", and "mail_box" passes through the "_box" suffix.
            var path = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).getPath();
            for (String w : BOX_WORDS) if (path.contains(w)) return true;
            if (path.endsWith("_box")) return true;
        }
        return false;
    }

    /** Whether the block entity is a {@code Container} or exposes an item handler capability. */
    private static boolean storage(BlockEntity be) {
        // The capability is queried without a side.
        return be instanceof net.minecraft.world.Container
                || be.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).isPresent();
    }

    /** The nearest live container entity with at least nine slots around {@code pos}, if any. */
    @Nullable
    private static Opening entityOpening(Level level, net.minecraft.core.BlockPos pos) {
        // The search box is the block cell grown by 0.6 on every side. Only live ContainerEntity
        // instances with at least nine slots are candidates.
        var at = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        net.minecraft.world.entity.Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (var e : level.getEntities((Entity) null, new AABB(pos).inflate(0.6),
                candidate -> candidate.isAlive() && candidate instanceof ContainerEntity c
                        && c.getContainerSize() >= 9)) {
            // Squared distances to the block centre are compared, and the strict < means the first
            // entity found wins a tie.
            double d = e.position().distanceToSqr(at);
            if (d < bestD) { bestD = d; best = e; }
        }
        if (best == null) return null;
        double x = best.getX(), y = best.getY(), z = best.getZ();
        if (best instanceof net.minecraft.world.entity.vehicle.AbstractMinecart) {
            // a fixed box above the minecart's base
            return new Opening(K_TOP, new AABB(x - 0.33, y + 0.375, z - 0.33,
                    x + 0.33, y + 1.03, z + 0.33), Direction.UP, null, best);
        }
        // other entities use their hitbox, at most one block high
        var bb = best.getBoundingBox();
        // The height is capped at one block. A hitbox from y=10 to 12 becomes 10 to 11, while a
        // boat's shorter box stays as it is.
        return new Opening(K_TOP, new AABB(bb.minX, bb.minY, bb.minZ,
                bb.maxX, Math.min(bb.maxY, bb.minY + 1.0), bb.maxZ), Direction.UP, null, best);
    }

    /** The chest body: inset 1/16 on the sides, 14/16 tall. */
    private static AABB chestBox(BlockPos pos) {
        // For pos (2,64,5) this gives x 2.0625 to 2.9375, y 64 to 64.875 and z 5.0625 to 5.9375.
        return new AABB(pos.getX() + 0.0625, pos.getY(), pos.getZ() + 0.0625,
                pos.getX() + 0.9375, pos.getY() + 0.875, pos.getZ() + 0.9375);
    }

    /**
     * The hinge is the side opposite the facing, so a chest facing SOUTH gets NORTH. It is null
     * when the block has no horizontal facing.
     */
    @Nullable
    private static Direction hinge(net.minecraft.world.level.block.state.BlockState s) {
        return s.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? s.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING).getOpposite()
                : null;
    }

    // ── slot placement ───────────────────────────────────────────────────────────────────────

    /**
     * Where a slot sits on an opening of this kind, as {u, v, depth}. Kinds without a layout of
     * their own use the plain grid of {@link #slotSpot}.
     */
    public static float[] spot(byte kind, int slot, int size) {
        // In an arrow case whose block does not return, control leaves the switch, so a furnace
        // menu whose size is not 3 falls through to the grid below.
        switch (kind) {
            case K_FURNACE -> {
                if (size == 3) return slot == 0 ? xyz(-0.15f, 0.55f, 0f)
                        : slot == 1 ? xyz(0f, -0.55f, 0f) : xyz(0.45f, 0.05f, 0f);
            }
            case K_ENCHANT -> {
                // Slot 0 gets its own place and every other slot shares the second one.
                return slot == 0 ? xyz(-0.08f, -0.32f, -0.5f)
                        : xyz(0.62f, -0.3f, -0.5f);
            }
            case K_ANVIL -> {
                return slot == 0 ? xyz(-0.38f, 0f, -0.45f)
                        : slot == 1 ? xyz(0.32f, 0f, -0.45f) : xyz(0f, -0.15f, -0.45f);
            }
            case K_CRAFT -> {
                // slot 0 is the result, the rest a 3x3 grid
                if (slot == 0) return xyz(0.82f, -0.62f, -0.45f);
                int i = Math.max(0, slot - 1);
                // For slot 1, i=0, which gives u=-0.5 and v=0.48-0.08=0.4. For slot 5, i=4, which
                // gives u=0 and v=-0.08. For slot 9, i=8, which gives u=0.5 and v=-0.56.
                return xyz((i % 3 - 1) * 0.5f, (1 - i / 3) * 0.48f - 0.08f, -0.45f);
            }
            case K_BREW -> {
                return switch (slot) {
                    // Slots 0 to 2 share depth 1.25, slot 3 sits at depth -0.8, and slot 4 and any
                    // higher slot share the default spot.
                    case 0 -> xyz(-0.62f, -0.1f, 1.25f);
                    case 1 -> xyz(0f, -0.62f, 1.25f);
                    case 2 -> xyz(0.62f, -0.1f, 1.25f);
                    case 3 -> xyz(0f, 0f, -0.8f);
                    default -> xyz(-0.45f, 0.5f, 1.1f);
                };
            }
            case K_GRIND -> {
                return slot == 0 ? xyz(-0.30f, 0.85f, -0.80f)
                        : slot == 1 ? xyz(0.25f, 0.85f, -0.80f) : xyz(0f, 0.45f, -1.20f);
            }
            case K_CUTTER -> {
                return slot == 0 ? xyz(0f, -0.62f, -0.45f) : xyz(0f, 0.6f, -0.45f);
            }
            case K_BENCH -> {
                // inputs spread along a row, the last slot is the result
                int n = Math.max(1, size - 1);
                if (slot >= n) return xyz(0.7f, -0.62f, -0.45f);
                return xyz(n == 1 ? 0f : -0.62f + 1.24f * slot / (n - 1), 0.05f, -0.45f);
            }
            default -> {}
        }
        // Kinds without their own layout use the flat grid at depth 0.
        float[] g = slotSpot(slot, size);
        return xyz(g[0], g[1], 0f);
    }

    private static float[] xyz(float u, float v, float d) { return new float[] { u, v, d }; }

    /** The result slot of a station menu of this size, or -1 if it has none. */
    public static int resultSlot(byte kind, int size) {
        // A result slot exists only at these exact menu sizes. Enchanting and brewing have none
        // and are handled separately in work.
        return switch (kind) {
            case K_CRAFT -> size == 10 ? 0 : -1;
            case K_CUTTER -> size == 2 ? 1 : -1;
            case K_BENCH -> size >= 2 ? size - 1 : -1;
            case K_ANVIL, K_GRIND -> size == 3 ? 2 : -1;
            default -> -1;
        };
    }

    /**
     * The slot that shows a station did its work between two snapshots, or -1: a filled result
     * slot, a changed enchanting input, or a consumed brewing ingredient.
     */
    public static int work(byte kind, Snapshot before, Snapshot after) {
        // Snapshots of different menus cannot be compared slot by slot.
        if (before.size() != after.size()) return -1;
        int result = resultSlot(kind, before.size());
        if (result >= 0) {
            // Only a result slot that goes from empty to filled counts. A result that was already
            // showing and only changed returns -1.
            return before.stack(result).isEmpty() && !after.stack(result).isEmpty() ? result : -1;
        }
        if (kind == K_ENCHANT && before.size() == 2) {
            var x = before.stack(0);
            var y = after.stack(0);
            // The stacks are one-item copies, so only the item and its tags are compared. The same
            // item gaining tags, such as becoming enchanted, returns 0.
            return !x.isEmpty() && x.is(y.getItem()) && !ItemStack.isSameItemSameTags(x, y) ? 0 : -1;
        }
        if (kind == K_BREW && before.size() == 5) {
            // a bottle changed while slot 3 lost items
            for (int i = 0; i < 3; i++) {
                var x = before.stack(i);
                var y = after.stack(i);
                if (!x.isEmpty() && !y.isEmpty() && !ItemStack.isSameItemSameTags(x, y)
                        && before.counts[3] > after.counts[3]) return 3;
            }
            return -1;
        }
        return -1;
    }

    // ── the grid ─────────────────────────────────────────────────────────────────────────────

    /**
     * A menu slot index to its cell on a grid of up to nine columns, as {u, v} around the
     * centre of the opening.
     */
    public static float[] slotSpot(int slot, int size) {
        // A menu of size 27 makes 9 columns and 3 rows. Slot 10 lands in column 1, row 1, which
        // gives u≈-0.567 and v=0. A size of 0 still makes a one-by-one grid.
        int cols = size >= 9 ? 9 : Math.max(1, size);
        int rows = Math.max(1, (size + cols - 1) / cols);
        // floorMod keeps a negative slot inside the column range.
        int col = Math.floorMod(slot, cols);
        // clamped to the grid's rows
        int row = Math.min(rows - 1, Math.max(0, slot / cols));
        float u = ((col + 0.5f) / cols) * 2f - 1f;
        // Slot 0 of 27 gets v=1-(0.5/3)*2≈0.667, which becomes 0.533 after the 0.8 scale.
        float v = rows == 1 ? 0f : 1f - ((row + 0.5f) / rows) * 2f; // top row toward +v
        return new float[] { u * 0.85f, v * 0.8f };
    }

    // ── the item side ────────────────────────────────────────────────────────────────────────

    /** The container-side slots of an open menu, plus the item counts on the player's side. */
    public static final class Snapshot {
        /**
         * These are parallel arrays, where index i is the i-th non-player slot in menu order.
         * items is null for an empty slot, which RummageDiff treats as an empty key.
         */
        final net.minecraft.world.item.Item[] items;
        final int[] counts;
        final ItemStack[] stacks;
        /** Player inventory and cursor counts, summed per item. */
        final java.util.Map<net.minecraft.world.item.Item, Integer> player = new java.util.HashMap<>();
        /**
         * carriedCount keeps the real cursor count, because carried is only a one-item copy.
         */
        ItemStack carried = ItemStack.EMPTY;
        int carriedCount;

        /** A one-item copy of the cursor stack, or empty. */
        public ItemStack carried() { return carried; }

        /** Whether both snapshots carry the same item with the same tags. */
        public boolean sameCarried(Snapshot o) {
            return ItemStack.isSameItemSameTags(carried, o.carried);
        }

        private Snapshot(int n) {
            items = new net.minecraft.world.item.Item[n];
            counts = new int[n];
            stacks = new ItemStack[n];
        }

        public static Snapshot of(net.minecraft.world.inventory.AbstractContainerMenu menu,
                net.minecraft.world.entity.player.Inventory inv) {
            // A first pass counts the slots so the arrays can be sized before they are filled.
            int n = 0;
            // Player slots are excluded by identity against the given inventory.
            for (var s : menu.slots) if (s.container != inv) n++;
            var snap = new Snapshot(n);
            int i = 0;
            for (var s : menu.slots) {
                if (s.container == inv) continue;
                var st = s.getItem();
                snap.items[i] = st.isEmpty() ? null : st.getItem();
                snap.counts[i] = st.getCount();
                // Stacks are stored as one-item copies, so item and tags are kept while the count
                // lives only in counts.
                snap.stacks[i] = st.isEmpty() ? ItemStack.EMPTY : st.copyWithCount(1);
                i++;
            }
            // the player's side, counted by item
            for (int k = 0; k < inv.getContainerSize(); k++) snap.add(inv.getItem(k));
            var cursor = menu.getCarried();
            snap.add(cursor);
            snap.carried = cursor.isEmpty() ? ItemStack.EMPTY : cursor.copyWithCount(1);
            snap.carriedCount = cursor.getCount();
            return snap;
        }

        private void add(net.minecraft.world.item.ItemStack st) {
            // Totals are keyed by Item alone, so stacks that differ only in tags are summed
            // together.
            if (!st.isEmpty()) player.merge(st.getItem(), st.getCount(), Integer::sum);
        }

        public int size() { return items.length; }
        /**
         * An index out of range gives an empty stack, so callers need no range check.
         */
        public ItemStack stack(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : ItemStack.EMPTY; }
    }

    /** The rummage events between two snapshots, refined by what the cursor held. */
    public static List<RummageDiff.Event> diff(Snapshot before, Snapshot after) {
        var out = new ArrayList<RummageDiff.Event>();
        for (var e : RummageDiff.diff(before.items, before.counts, after.items, after.counts,
                before.player, after.player)) {
            // held compares bare Items, so only the item type of the moved stack is passed on,
            // never its tags.
            Item moved = moved(e, before, after).isEmpty() ? null : moved(e, before, after).getItem();
            Item ca = before.carried.isEmpty() ? null : before.carried.getItem();
            Item cb = after.carried.isEmpty() ? null : after.carried.getItem();
            // Only the kind is refined; the slot chosen by RummageDiff is kept.
            out.add(new RummageDiff.Event(RummageDiff.held(e.kind(), moved,
                    ca, before.carriedCount, cb, after.carriedCount), e.slot()));
        }
        return out;
    }

    /**
     * The stack an event moved: takes read the slot before, other events after, each falling
     * back to the other snapshot when that slot is empty.
     */
    public static ItemStack moved(RummageDiff.Event e, Snapshot before, Snapshot after) {
        // Take-like kinds read the slot before the change, since a take may empty it. Other kinds
        // read it after.
        boolean take = e.kind() == RummageDiff.TAKE || e.kind() == RummageDiff.SCOOP_TAKE
                || e.kind() == RummageDiff.PICK;
        var st = take ? before.stack(e.slot()) : after.stack(e.slot());
        // For a take that emptied slot 4, before's stack is used. For a put into an empty slot,
        // after's stack is used.
        return st.isEmpty() ? (take ? after.stack(e.slot()) : before.stack(e.slot())) : st;
    }

}
