/*
 * Drives the client side of the rummage animation when the local player opens a container or
 * backpack screen, and mirrors other players' rummaging from server packets. A use-click on a
 * qualifying block or container entity records a pending position and may start the animation at
 * once; tick then matches that position to a box screen that appears within 40 ticks, opens the
 * rummage state and tells the server. While the same menu stays open, tick diffs inventory
 * snapshots to report item moves and sends the hovered slot at a limited rate. Screen events hide
 * the GUI and hold back its input during the lead-in. The nested render layer draws the items the
 * rummage state chooses into each hand.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.evviria.recrafted.moves.Rummage;
import net.evviria.recrafted.moves.RummageDiff;
import net.evviria.recrafted.moves.RummageServer;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

public final class RummageClient {

    /** Seconds of lead-in before a box's GUI is shown. */
    public static final float LEAD_IN_SEC = 1.15f;

    /**
     * Counts every call to remote, including packets that are then ignored.
     */
    static int received;

    /**
     * Set by click and consumed by tick, which opens the rummage only if a box screen shows up
     * within 40 ticks of pendingTick.
     */
    private static BlockPos pending;
    private static int pendingTick = -1000;
    /** True once the player skipped this box's lead-in. */
    private static boolean leadInSkipped;
    /**
     * Last menu and inventory snapshot; each tick diffs the new snapshot against it, then replaces
     * it.
     */
    private static Rummage.Snapshot snap;
    /**
     * Id of the menu the snapshot belongs to; diffing continues only while the open menu still has
     * this id.
     */
    private static int menuId = -1;
    /**
     * Starts at -1, the same value boxSlot gives when nothing is hovered, so no focus packet goes
     * out after an open until a box slot is hovered.
     */
    private static int focusSent = -1;
    /**
     * Starting far in the past lets the first focus change pass the three-tick gap at once.
     */
    private static int focusTick = -1000;
    /**
     * Menu id last handled as a backpack, so a pack screen that stays open is not opened again
     * each tick after the state closes.
     */
    private static int packMenu = -1;
    /**
     * Set only while ItemLayer draws hand items; the finally block clears it even if rendering
     * throws.
     */
    static boolean renderingItemLayer;

    private RummageClient() {}

    /**
     * Any container screen counts except the player's own inventory screen and the creative
     * inventory.
     */
    static boolean isBoxScreen(Screen s) {
        return s instanceof AbstractContainerScreen && !(s instanceof InventoryScreen)
                && !(s instanceof CreativeModeInventoryScreen);
    }

    /** True while a box open (kind <= 3) is still in its lead-in and its GUI is hidden. */
    static boolean isPreGuiLeadIn(Minecraft mc) {
        // Once skipped, the lead-in stays off for the rest of this open; click and tick clear
        // leadInSkipped when a new box or pack opens.
        if (mc.f_91074_ == null || !isBoxScreen(mc.f_91080_) || !PlayerAnimConfig.rummage() || leadInSkipped) {
            return false;
        }
        if (mc.f_91074_.f_20916_ >= 8) {
            // Hurt: skip the lead-in.
            leadInSkipped = true;
            return false;
        }
        PlayerMotion pm = PlayerMotion.of(mc.f_91074_);
        RummageState st = pm.rm;
        // Openings whose kind is above 3 never hide their GUI.
        if (!st.isOpen() || st.opening() == null || st.opening().kind() > 3) {
            return false;
        }
        // Backpacks use their own open timer and a 1.05 threshold instead of LEAD_IN_SEC.
        if (st.pack()) {
            return st.packOpenT(0f) < RummageState.PACK_GUI;
        }
        // A negative rummageT means the timer has not started, so the GUI is hidden only within
        // [0, 1.15) seconds.
        float to = pm.in.rummageT;
        return to >= 0f && to < LEAD_IN_SEC;
    }

    static boolean isBoxGuiVisible(Minecraft mc) {
        return isBoxScreen(mc.f_91080_) && !isPreGuiLeadIn(mc);
    }

    // --- Lead-in gate: hide the GUI and hold back its input until the lead-in ends ---

    static void screenRenderPre(ScreenEvent.Render.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (isBoxScreen(e.getScreen()) && isPreGuiLeadIn(mc)) {
            // Cancelling the render hides the whole screen, not just its contents.
            e.setCanceled(true);
        }
    }

    static void screenMousePre(ScreenEvent.MouseButtonPressed.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (isBoxScreen(e.getScreen()) && isPreGuiLeadIn(mc)) {
            e.setCanceled(true);
            // Every click is swallowed during the lead-in, but only one at 0.15 s or later also
            // ends it; at 0.1 s the click is lost and the lead-in runs on.
            if (mc.f_91074_ != null && PlayerMotion.of(mc.f_91074_).in.rummageT >= 0.15f) {
                leadInSkipped = true;
            }
        }
    }

    static void screenKeyPre(ScreenEvent.KeyPressed.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!isBoxScreen(e.getScreen()) || !isPreGuiLeadIn(mc)) {
            return;
        }
        leadInSkipped = true;
        // Any key ends the lead-in; Escape and the key bound to f_92092_ still pass through to the
        // screen, and every other key is swallowed.
        if (e.getKeyCode() != GLFW.GLFW_KEY_ESCAPE && !mc.f_91066_.f_92092_.m_90832_(e.getKeyCode(), e.getScanCode())) {
            e.setCanceled(true);
        }
    }

    static void click(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (e.isCanceled() || !e.isUseItem() || p == null || mc.f_91073_ == null) {
            return;
        }
        boolean modded = PlayerAnimConfig.rummageModded();

        if (mc.f_91077_ instanceof EntityHitResult eh) {
            // With the modded option, a ContainerEntity whose m_6643_() is at least 9 qualifies,
            // keyed by the entity's block position; entity hits return here either way and never
            // reach the block checks.
            if (modded && eh.m_82443_() instanceof ContainerEntity c && c.m_6643_() >= 9) {
                pending = eh.m_82443_().m_20183_();
                pendingTick = PlayerClient.ticks();
                leadInSkipped = false;
                if (PlayerAnimConfig.rummage()) {
                    PlayerMotion.of(p).rm.open(p, pending, pendingTick, 0, true);
                }
            }
            return;
        }
        if (!(mc.f_91077_ instanceof BlockHitResult bh) || bh.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        if (p.m_36341_() && (!p.m_21205_().m_41619_() || !p.m_21206_().m_41619_())) {
            return;
        }
        BlockPos pos = bh.m_82425_();
        BlockState bs = mc.f_91073_.m_8055_(pos);
        if (!PlayerAnimConfig.stationOn(bs.m_60734_())) {
            return;
        }
        if (bs.m_60734_() instanceof ChestBlock) {
            // These checks copy the cases where the block will not open, so no animation starts
            // for a screen that never arrives.
            if (ChestBlock.m_51508_(mc.f_91073_, pos)) {
                return; // vanilla refuses a blocked chest
            }
            // A chest that is not SINGLE is refused when either half is blocked; the other half is
            // found by offsetting toward m_51584_.
            if (bs.m_61138_(ChestBlock.f_51479_)
                    && bs.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                BlockPos other = pos.m_121945_(ChestBlock.m_51584_(bs));
                if (ChestBlock.m_51508_(mc.f_91073_, other)) {
                    return;
                }
            }
        } else if (bs.m_60734_() instanceof EnderChestBlock
                && mc.f_91073_.m_8055_(pos.m_7494_()).m_60796_(mc.f_91073_, pos.m_7494_())) {
            return; // vanilla refuses an ender chest under a solid block
        }
        // vanilla won't open a shulker box whose lid is obstructed
        if (bs.m_60734_() instanceof ShulkerBoxBlock
                && bs.m_61138_(ShulkerBoxBlock.f_56183_)
                && !mc.f_91073_.m_45772_(Shulker.m_149793_(
                        bs.m_61143_(ShulkerBoxBlock.f_56183_), 0f, 0.5f)
                        .m_82338_(pos).m_82406_(1e-6))) {
            return;
        }
        if (Rummage.opening(mc.f_91073_, pos, modded) == null) {
            return; // nothing to rummage in here
        }
        // Without the modded option only vanilla boxes set pending, so tick never opens a rummage
        // for other stations.
        if (modded || Rummage.isVanillaBox(bs)) {
            pending = pos;
            pendingTick = PlayerClient.ticks();
            leadInSkipped = false;
            if (PlayerAnimConfig.rummage()) {
                // The animation starts at the click, before the screen arrives; tick later calls
                // open again once the screen appears.
                PlayerMotion.of(p).rm.open(p, pos, pendingTick, 0, modded);
            }
        }
    }

    static void tick(Minecraft mc, int now) {
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) {
            return;
        }
        RummageState st = PlayerMotion.of(p).rm;
        // Only a box screen whose menu differs from f_36095_ counts.
        boolean screen = isBoxScreen(mc.f_91080_) && p.f_36096_ != p.f_36095_;

        // activation / pack detection first
        if (pending != null && now - pendingTick > 40) {
            pending = null; // the box screen never arrived in time
        }
        boolean waitingForScreen = pending != null && now - pendingTick <= 10;
        if (screen && pending != null) {
            BlockPos pos = pending;
            pending = null;
            // The lenient flag needs the modded option and a menu that RummageServer.boxMenu
            // accepts.
            boolean lenient = PlayerAnimConfig.rummageModded() && RummageServer.boxMenu(p.f_36096_);
            if (st.open(p, pos, now, 0, lenient)) {
                // Taking the baseline at open means the first diff reports only moves made after
                // the screen appeared.
                snap = Rummage.Snapshot.of(p.f_36096_, p.m_150109_());
                menuId = p.f_36096_.f_38840_;
                focusSent = -1;
                // Action 0 with size 0 is an ordinary box open; remote treats size -1 as a
                // backpack.
                MovesNetwork.toServer(new MovePackets.Rummage(
                        p.m_19879_(), Rummage.A_OPEN, pos, 0, 0, ItemStack.f_41583_));
            }
        } else if (screen && pending == null && !st.isOpen()
                && p.f_36096_.f_38840_ != packMenu
                && PlayerAnimConfig.backpacks() && Backpacks.isPackScreen(mc.f_91080_, p.f_36096_)) {
            // Recorded before openPack, so a failed open is not retried for this menu either.
            packMenu = p.f_36096_.f_38840_;
            ItemStack pack = Backpacks.find(p);
            leadInSkipped = false;
            if (st.openPack(p, now, 0, pack)) {
                Backpacks.opened++;
                snap = Rummage.Snapshot.of(p.f_36096_, p.m_150109_());
                menuId = p.f_36096_.f_38840_;
                focusSent = -1;
                // size -1 marks a backpack open; a single copy of the pack rides along
                MovesNetwork.toServer(new MovePackets.Rummage(p.m_19879_(), Rummage.A_OPEN,
                        st.pos(), 0, -1, pack.m_255036_(1)));
            }
        } else if (!st.isOpen()) {
            return;
        } else if ((screen && p.f_36096_.f_38840_ == menuId) || waitingForScreen) {
            // the screen may still be a few ticks away
            if (screen) {
                Rummage.Snapshot look = Rummage.Snapshot.of(p.f_36096_, p.m_150109_());
                // report each item moved since the last snapshot
                if (snap != null) {
                    // Each diff event is replayed through grab, with its event kind used as the
                    // action.
                    for (RummageDiff.Event e : Rummage.diff(snap, look)) {
                        st.grab(p, e.kind(), e.slot(), look.size(), Rummage.moved(e, snap, look));
                    }
                    // report the slot the opened station just worked on, if any
                    int w = st.opening() == null ? -1 : Rummage.work(st.opening().kind(), snap, look);
                    if (w >= 0) {
                        st.grab(p, Rummage.A_WORK, w, look.size(), look.stack(w));
                    }
                }
                // The carried stack is pushed every tick, whether or not anything moved.
                st.held(p, look.carried());
                snap = look;

                // The cast holds because screen being true means the current screen passed
                // isBoxScreen.
                int focus = boxSlot(p, (AbstractContainerScreen<?>) mc.f_91080_);
                st.focus(focus, look.size());
                // At most one focus packet per three ticks; focusSent is left unchanged during the
                // gap, so a change at tick 51 after a send at 50 goes out at tick 53.
                if (focus != focusSent && now - focusTick >= 3) {
                    focusSent = focus;
                    focusTick = now;
                    MovesNetwork.toServer(new MovePackets.Rummage(p.m_19879_(), Rummage.A_FOCUS, st.pos(), focus,
                            look.size(), ItemStack.f_41583_));
                }
            }
        } else {
            // Reached when the open state has lost its menu (another menu id, or no box screen
            // once the ten-tick wait is over).
            st.close(now);
            snap = null;
        }
    }

    /** Hovered box slot -> its index among the box's own slots, or -1. */
    private static int boxSlot(LocalPlayer p, AbstractContainerScreen<?> s) {
        // Example: menu slots [box0, box1, inv0…] with box1 hovered give 1; player inventory slots
        // are skipped in the count wherever they sit.
        Slot hover = s.getSlotUnderMouse();
        if (hover == null || hover.f_40218_ == p.m_150109_()) {
            return -1;
        }
        int i = 0;
        for (Slot slot : p.f_36096_.f_38839_) {
            if (slot == hover) {
                return i;
            }
            if (slot.f_40218_ != p.m_150109_()) {
                i++; // only box slots are counted
            }
        }
        return -1;
    }

    /** Drop all client rummage state. */
    static void reset() {
        // pendingTick, focusTick and packMenu keep their values, which is harmless because each is
        // only read alongside pending, focusSent or a new menu id.
        pending = null;
        leadInSkipped = false;
        snap = null;
        menuId = -1;
        focusSent = -1;
    }

    public static void remote(int id, byte action, BlockPos pos, int slot, int size, ItemStack item) {
        received++;
        Minecraft mc = Minecraft.m_91087_();
        // Packets about the local player are dropped because tick drives its state directly.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91074_.m_19879_() == id) {
            return;
        }
        if (!(mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer p)) {
            return;
        }
        RummageState st = PlayerMotion.of(p).rm;
        int now = PlayerClient.ticks();
        switch (action) {
            case Rummage.A_OPEN:
                // Size -1 marks a backpack, and slot fills the argument that local opens pass as
                // 0.
                if (size == -1) {
                    if (PlayerAnimConfig.backpacks()) {
                        st.openPack(p, now, slot, item);
                    }
                } else {
                    // Remote box opens are always lenient, whatever the local config.
                    st.open(p, pos, now, slot, true);
                }
                break;
            case Rummage.A_CLOSE:
                st.close(now);
                break;
            case Rummage.A_HOLD:
                st.held(p, item);
                break;
            case Rummage.A_FOCUS:
                st.focus(slot, size);
                break;
            // Every other action, including diff kinds and the station work action 11, becomes a
            // grab.
            default:
                st.grab(p, action, slot, size, item);
                break;
        }
    }

    /** Moves the name tag along with the rummage lean. */
    static void nameTag(RenderNameTagEvent e) {
        if (!(e.getEntity() instanceof AbstractClientPlayer p) || p instanceof CorpseBody) {
            return;
        }
        PlayerMotion m = PlayerMotion.of(p);
        // The lean transform is applied only if it was computed this frame, so a stale leanInv
        // from an earlier frame is never used.
        if (!m.rm.active() || m.leanFrame != PlayerClient.frame()) {
            return;
        }
        e.getPoseStack().m_252931_(m.leanInv);
        Vec3 s = m.rm.stepWorld(e.getPartialTick()); // follow the horizontal step
        // Only the horizontal parts of the step move the tag; its height is left alone.
        e.getPoseStack().m_85837_(s.f_82479_, 0.0, s.f_82481_);
    }

    static final class ItemLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        ItemLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack ps, MultiBufferSource buf, int light, AbstractClientPlayer p,
                float limbSwing, float limbAmount, float pt, float age, float headYaw, float headPitch) {
            if (!PlayerAnimConfig.enabled() || p instanceof CorpseBody) {
                return;
            }
            RummageState st = PlayerMotion.of(p).rm;
            renderingItemLayer = true;
            try {
                // The right hand is drawn first, then the left; for a hand with an empty shown
                // item, Stations decides what to draw.
                for (boolean left : new boolean[] { false, true }) {
                    ItemStack it = st.shownItem(pt, left);
                    if (!it.m_41619_()) {
                        hand(ps, buf, light, p, it, left);
                    } else {
                        // no shown item: the station may draw its tool instead
                        Stations.renderHandTool(ps, buf, light, p, st, m_117386_(), left);
                    }
                }
            } finally {
                renderingItemLayer = false;
            }
        }

        private void hand(PoseStack ps, MultiBufferSource buf, int light, AbstractClientPlayer p,
                ItemStack it, boolean left) {
            // The push and pop pair keeps these transforms from leaking into later layers.
            ps.m_85836_();
            m_117386_().m_6002_(left ? HumanoidArm.LEFT : HumanoidArm.RIGHT, ps);
            ps.m_252781_(Axis.f_252529_.m_252977_(-90f));
            ps.m_252781_(Axis.f_252436_.m_252977_(180f));
            // The sideways offset is one sixteenth, mirrored by hand, so both items sit the same
            // distance from the arm.
            ps.m_252880_((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
            Minecraft.m_91087_().m_91290_().m_234586_().m_269530_(p, it,
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    left, ps, buf, light);
            ps.m_85849_();
        }
    }
}
