/*
 * Tracks each server player's ongoing rummage in a container or backpack and mirrors it to the
 * players tracking them as MovePackets.Rummage messages. A message's kind byte selects its
 * meaning: 0 starts a rummage, 1 ends it, 8 carries the held stack, 9 the focused slot, and 11 a
 * worked slot. open or openPack records an Open entry with a snapshot of the menu. Each
 * end-of-tick pass takes a new snapshot, sends what changed against the old one, then stores the
 * new one. Closing the menu, dying or swapping menus ends the entry, and startTracking replays the
 * current state to a player who starts watching later.
 */
package net.evviria.recrafted.moves;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server side of rummaging: tracks who is rummaging in which container, keeps a
 * per-player container snapshot, and relays {@link MovePackets.Rummage} changes
 * to that player's trackers.
 */
public final class RummageServer {

    private RummageServer() {}

    /**
     * A running rummage. {@code kind} is the opening kind reported by
     * {@link Rummage#opening}; 2 marks a backpack.
     */
    private static final class Open {
        final BlockPos pos;
        /**
         * Container id of the menu that was open at start; a different id on a later tick means
         * the rummage is over.
         */
        final int menu;
        /**
         * Player tickCount at start, so a late watcher can be told how many ticks ago the rummage
         * began.
         */
        final int since;
        final byte kind;
        /**
         * Replaced at the end of every tick, so diffs always compare against the previous tick,
         * not the opening state.
         */
        Rummage.Snapshot snap;
        /**
         * -1 means no slot is focused; startTracking replays focus only when it is 0 or more.
         */
        int focus = -1;
        /**
         * Set only for a backpack rummage — the pack's item shown to trackers,
         * or {@link ItemStack#EMPTY}.
         */
        ItemStack pack;

        Open(BlockPos pos, int menu, int since, byte kind, Rummage.Snapshot snap) {
            this.pos = pos; this.menu = menu; this.since = since;
            this.kind = kind; this.snap = snap;
        }
    }

    /**
     * One entry per player UUID, so a player has at most one rummage. A put for a new menu
     * replaces the old entry without sending a kind-1 end message.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();

    /**
     * Starts a container rummage at {@code pos} if the player is near, the block
     * is loaded and a non-inventory menu is open, then notifies trackers. A
     * repeated report for the same menu is ignored.
     */
    public static void open(ServerPlayer sp, BlockPos pos) {
        // The ternary binds looser than the ||, so op is null when the player is more than 8
        // blocks from the block centre (squared distance 64) or the chunk is unloaded. Only
        // otherwise is Rummage.opening consulted.
        Rummage.Opening op = sp.distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0
                || !sp.level().isLoaded(pos)
                ? null : Rummage.opening(sp.level(), pos, boxMenu(sp.containerMenu));
        if (sp.containerMenu != sp.inventoryMenu && op != null) {
            Open was = OPEN.get(sp.getUUID());
            // Ignoring the same container id stops repeated open reports from resetting the start
            // tick and snapshot.
            if (was != null && was.menu == sp.containerMenu.containerId) return;
            OPEN.put(sp.getUUID(), new Open(pos.immutable(), sp.containerMenu.containerId,
                    sp.tickCount, op.kind(), Rummage.Snapshot.of(sp.containerMenu,
                    sp.getInventory())));
            MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                    sp.getId(), Rummage.A_OPEN, pos, 0, 0, ItemStack.EMPTY));
        }
    }

    /**
     * Starts a backpack rummage — only while a backpack menu is open and the
     * player is within 3 blocks of {@code pos}. The pack's item is shown to
     * trackers if its registry id names a backpack. A repeated report for the
     * same menu is ignored.
     */
    public static void openPack(ServerPlayer sp, BlockPos pos, ItemStack stack) {
        if (sp.containerMenu == sp.inventoryMenu || !packMenu(sp.containerMenu)
                || sp.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 9.0) {
            // no backpack menu open nearby — no rummage
            return;
        }
        Open was = OPEN.get(sp.getUUID());
        if (was != null && was.menu == sp.containerMenu.containerId) return;
        // Only the item type is copied into a fresh stack, so trackers see a count-one item
        // without the original's count or data.
        ItemStack shown = !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains("backpack")
                ? new ItemStack(stack.getItem()) : ItemStack.EMPTY;
        Open o = new Open(pos.immutable(), sp.containerMenu.containerId, sp.tickCount,
                (byte) 2, Rummage.Snapshot.of(sp.containerMenu, sp.getInventory()));
        o.pack = shown;
        OPEN.put(sp.getUUID(), o);
        // The fifth field -1 marks the start as a backpack rummage; open sends 0 there.
        MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                sp.getId(), Rummage.A_OPEN, pos, 0, Rummage.PACK, shown));
    }

    /**
     * Whether a menu belongs to a backpack, judged by its class name since the
     * providing mod is unknown at compile time.
     */
    public static boolean packMenu(AbstractContainerMenu menu) {
        return menu.getClass().getName().toLowerCase(Locale.ROOT).contains("backpack");
    }

    /**
     * Relays a change of the focused slot to trackers and remembers it for late
     * joiners.
     */
    public static void focus(ServerPlayer sp, int slot) {
        Open o = OPEN.get(sp.getUUID());
        // Accepts -1 to clear the focus or 0 to size-1. Repeating the current slot sends nothing,
        // so clients see each change once.
        if (o == null || slot < -1 || slot >= o.snap.size() || slot == o.focus) return;
        o.focus = slot;
        MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                sp.getId(), Rummage.A_FOCUS, o.pos, slot, o.snap.size(), ItemStack.EMPTY));
    }

    private static void close(ServerPlayer sp) {
        // Removing first makes a second close harmless: the Close event and the tick check can
        // both fire, but only the first sends kind 1.
        Open o = OPEN.remove(sp.getUUID());
        if (o != null) {
            MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                    sp.getId(), Rummage.A_CLOSE, o.pos, 0, 0, ItemStack.EMPTY));
        }
    }

    /**
     * Whether this player is currently rummaging.
     */
    public static boolean rummaging(ServerPlayer sp) {
        return OPEN.containsKey(sp.getUUID());
    }

    /**
     * Whether a menu is a plain box container (chest / double chest / shulker).
     */
    public static boolean boxMenu(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        if (OPEN.isEmpty()) return; // fast path — usually nobody rummages
        Open o = OPEN.get(sp.getUUID());
        if (o == null) return;
        // The checks run before any snapshot, so a closed or swapped menu is never diffed against
        // the old one.
        if (sp.containerMenu == sp.inventoryMenu || sp.containerMenu.containerId != o.menu
                || !sp.isAlive()) {
            // menu closed or replaced, or the player died → end the rummage
            close(sp);
            return;
        }
        Rummage.Snapshot now = Rummage.Snapshot.of(sp.containerMenu, sp.getInventory());
        int sent = 0;
        for (var ev : Rummage.diff(o.snap, now)) {
            // At most two diff events are sent per tick. Because o.snap is overwritten below, any
            // further changes found this tick are not sent later.
            if (sent++ >= 2) break; // rate-limit: at most two per tick
            MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                    sp.getId(), ev.kind(), o.pos, ev.slot(), now.size(), Rummage.moved(ev, o.snap, now)));
        }
        if (!now.sameCarried(o.snap)) {
            // kind 8 carries the new carried stack; EMPTY = nothing carried.
            MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                    sp.getId(), Rummage.A_HOLD, o.pos, 0, 0, now.carried()));
        }
        // A negative result from Rummage.work means no worked slot this tick; otherwise w indexes
        // now.
        int w = Rummage.work(o.kind, o.snap, now);
        if (w >= 0) {
            // kind 11 — the worked slot, with its new stack.
            MovesNetwork.toTracking(sp, new MovePackets.Rummage(
                    sp.getId(), Rummage.A_WORK, o.pos, w, now.size(), now.stack(w)));
        }
        o.snap = now;
    }

    @SubscribeEvent
    public static void closed(PlayerContainerEvent.Close e) {
        if (e.getEntity() instanceof ServerPlayer sp) close(sp);
    }

    /**
     * A late-arriving watcher gets the current rummage replayed.
     */
    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer target)
                || !(e.getEntity() instanceof ServerPlayer watcher)) return;
        Open o = OPEN.get(target.getUUID());
        if (o == null) return;
        // Sent in the slot field of the start message. Example: started at tick 400 and now at
        // tick 460 gives 60, clamped so it is never negative.
        int ago = Math.max(0, target.tickCount - o.since);
        // pack is non-null only for backpack rummages, even when it holds EMPTY, so -1 marks a
        // backpack just as in openPack.
        MovesNetwork.toPlayer(watcher, new MovePackets.Rummage(target.getId(),
                Rummage.A_OPEN, o.pos, ago, o.pack != null ? Rummage.PACK : 0,
                o.pack != null ? o.pack : ItemStack.EMPTY));
        // replay the carried stack, if any
        if (!o.snap.carried().isEmpty()) {
            MovesNetwork.toPlayer(watcher, new MovePackets.Rummage(
                    target.getId(), Rummage.A_HOLD, o.pos, 0, 0, o.snap.carried()));
        }
        if (o.focus >= 0) {
            MovesNetwork.toPlayer(watcher, new MovePackets.Rummage(
                    target.getId(), Rummage.A_FOCUS, o.pos, o.focus, o.snap.size(), ItemStack.EMPTY));
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the entry without the kind-1 message that close sends to trackers.
        OPEN.remove(e.getEntity().getUUID());
    }
}
