/*
 * Client-side animation state for a player rummaging in a block container or in a pack placed on
 * the ground in front of them, kept one instance per animated player. The open or openPack calls
 * start a session through begin, and tick advances it once per game tick: it eases weights, steps
 * the body toward a goal offset, plays queued grab animations one at a time, and triggers sounds
 * and effects. The grab and held calls queue Grab records, which start and finish then apply to
 * the held item and to the cached surface items. The fill, shownItem and surfaceItem calls read
 * the state for rendering, using the partial tick to blend each previous-tick value with the
 * current one.
 */
package net.evviria.recrafted.client;

import java.util.Arrays;

import net.evviria.recrafted.moves.Rummage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every tick-driven float has a paired field ending in O that keeps last tick's value, so render
 * code can blend the two with the partial tick.
 */
final class RummageState {
    private static final float DEG = (float)Math.PI / 180f;

    /**
     * Counters only: grabsSeen rises once per queued grab and rustles once per rustle sound
     * played.
     */
    static int grabsSeen;
    static int rustles;

    /**
     * Distance from the player at which the pack box is centred in openPack.
     */
    static final double PACK_AHEAD = 0.62;
    static final float PACK_OFF = 0.35f;
    static final float PACK_DOWN = 0.75f;
    static final float PACK_GUI = 1.05f;
    static final float PACK_UP = 0.3f;
    static final float PACK_ON = 0.7f;

    private boolean pack;
    private net.minecraft.world.item.ItemStack packStack = net.minecraft.world.item.ItemStack.f_41583_;
    private float packYaw;

    private Rummage.Opening opening;
    private BlockPos pos;
    private boolean open;
    private boolean active;
    /**
     * Open and close ticks start at -1000 so elapsed-time checks read as long past until a real
     * session sets them.
     */
    private int openTick = -1000;
    private int closeTick = -1000;
    /**
     * Player position at session start; tick closes the session once the player strays more than
     * 1.2 blocks from it.
     */
    private Vec3 at = Vec3.f_82478_;
    /**
     * goal is the body offset the step spring aims for, step is the current offset, and vel is the
     * per-tick movement between them.
     */
    private double goalX, goalZ;
    private double stepX, stepZ, stepXO, stepZO;
    private double velX, velZ;
    private float stride, strideO;
    private float strideW, strideWO;

    /**
     * The TU, TV and TD fields are the focus target from Rummage.spot, and focusU, focusV and
     * focusD ease toward it in tick.
     */
    private float focusTU, focusTV, focusTD;
    private float focusD, focusDO;
    private boolean focusOn;
    private float focusU, focusV, focusW, focusUO, focusVO, focusWO;

    /**
     * held is the item drawn in a hand now, and heldNext is the item the server-side state
     * implies, which becomes held only when a grab finishes.
     */
    private net.minecraft.world.item.ItemStack held = net.minecraft.world.item.ItemStack.f_41583_;
    private net.minecraft.world.item.ItemStack heldNext = net.minecraft.world.item.ItemStack.f_41583_;
    private boolean holdLeft, holdLeftNext;
    private float holdW, holdWO;
    private float restR, restL, restRO, restLO;

    private final java.util.ArrayDeque<Grab> queue = new java.util.ArrayDeque<>();
    private Grab grab;
    private float grabTime, grabTimeO;

    private float litW, litWO;

    /**
     * Cached item shown in each of the first ten surface slots; slots past the end are never
     * cached.
     */
    private final net.minecraft.world.item.ItemStack[] surface = new net.minecraft.world.item.ItemStack[10];

    /**
     * One queued hand animation: u, v and d come from Rummage.spot, item is what the hand shows,
     * after is what ends up held, and surf is what is placed into the slot.
     */
    private record Grab(byte kind, boolean left, int slot, int size, float u, float v, float d, net.minecraft.world.item.ItemStack item, net.minecraft.world.item.ItemStack after, net.minecraft.world.item.ItemStack surf) {
    }

    boolean active() {
        return active;
    }

    boolean isOpen() {
        return open;
    }

    BlockPos pos() {
        return pos;
    }

    Rummage.Opening opening() {
        return opening;
    }

    boolean open(AbstractClientPlayer p, BlockPos pos, int now, int ago, boolean lenient) {
        // Checks the opening first and then rejects the player states that rule out rummaging, so
        // no reach test is done on a missing opening.
        Rummage.Opening op = p.m_9236_() == null ? null : Rummage.opening(p.m_9236_(), pos, lenient);
        if (op == null || p.m_20159_() || p.m_6069_() || p.m_21255_() || p.m_5803_() || p.m_5833_() || !p.m_6084_()) {
            return false;
        }
        AABB b = op.box();
        double qx = Mth.m_14008_(p.m_20185_(), b.f_82288_, b.f_82291_);
        double qz = Mth.m_14008_(p.m_20189_(), b.f_82290_, b.f_82293_);
        // The player position is clamped into the box footprint, so gap is the horizontal distance
        // to the box, which is 0 when standing over it.
        double gap = Math.hypot(p.m_20185_() - qx, p.m_20189_() - qz);
        double top = b.f_82292_ - p.m_20186_();
        // Reach window: up to 2.6 blocks away, with the box top from 0.6 below the feet to 2.3
        // above them.
        if (gap > 2.6 || top < -0.6 || top > 2.3) {
            return false;
        }
        // A player over the footprint with the box top less than 0.3 above the feet counts as
        // standing on the box and is refused.
        if (gap < 0.05 && top < 0.3) {
            return false;
        }
        // A block opening always clears any pack state left from an earlier pack session.
        pack = false;
        packStack = net.minecraft.world.item.ItemStack.f_41583_;
        return begin(p, op, pos, now, ago);
    }

    boolean openPack(AbstractClientPlayer p, int now, int ago, net.minecraft.world.item.ItemStack stack) {
        if (p.m_20159_() || p.m_6069_() || p.m_21255_() || p.m_5803_() || p.m_5833_() || !p.m_6084_()) {
            return false;
        }
        // Reopening a pack that is already open is a no-op that still reports success, so its
        // timing is not restarted.
        if (open && pack) {
            return true;
        }
        float yaw = p.f_20883_ * DEG;
        double cx = p.m_20185_() - Mth.m_14031_(yaw) * PACK_AHEAD;
        double cz = p.m_20189_() + Mth.m_14089_(yaw) * PACK_AHEAD;
        double y = p.m_20186_();
        // The pack box is 0.44 wide, 0.4 deep and 0.42 tall, resting at the player's feet height.
        AABB box = new AABB(cx - 0.22, y, cz - 0.2, cx + 0.22, y + 0.42, cz + 0.2);
        // Kind 2 with face UP, so the pack is treated like a box reached from above, with no
        // hinge.
        Rummage.Opening op = new Rummage.Opening(Rummage.K_TOP, box, Direction.UP, null, null);
        pack = true;
        packStack = stack.m_41777_();
        packYaw = p.f_20883_;
        return begin(p, op, net.minecraft.core.BlockPos.m_274561_(cx, y, cz), now, ago);
    }

    boolean pack() {
        return pack;
    }

    net.minecraft.world.item.ItemStack packStack() {
        return packStack;
    }

    float packYaw() {
        return packYaw;
    }

    float packOpenT(float pt) {
        return (PlayerClient.ticks() + pt - openTick) / 20f;
    }

    float packCloseT(float pt) {
        return open ? -1f : (PlayerClient.ticks() + pt - closeTick) / 20f;
    }

    private boolean begin(AbstractClientPlayer p, Rummage.Opening op, BlockPos pos, int now, int ago) {
        // Opening the same position while already open keeps the queue, held item, surface cache
        // and step offset, so a refreshed open does not restart the animation.
        boolean same = open && pos.equals(this.pos);
        opening = op;
        this.pos = pos.m_7949_();
        open = true;
        active = true;
        if (!same) {
            // ago backdates the start, so a session seen late joins the animation part-way; a
            // negative ago is treated as 0.
            openTick = now - Math.max(0, ago);
            queue.clear();
            grab = null;
            held = net.minecraft.world.item.ItemStack.f_41583_;
            heldNext = net.minecraft.world.item.ItemStack.f_41583_;
            holdWO = holdW = 0f;
            focusOn = false;
            Arrays.fill(surface, net.minecraft.world.item.ItemStack.f_41583_);
            at = p.m_20182_();
            goal(p);
            // When more than 10 ticks have passed since opening, the body is placed at the goal at
            // once instead of walking there.
            if (ago > 10) {
                stepX = stepXO = goalX;
                stepZ = stepZO = goalZ;
            }
        }
        // Cancels any pending close fade, so a quick reopen continues instead of fading out.
        closeTick = -1000;
        return true;
    }

    /**
     * Only marks the session closed; active stays true so tick can play the fade-out and then call
     * reset once fadeEnd has passed.
     */
    void close(int now) {
        if (open) {
            open = false;
            closeTick = now;
            queue.clear();
            focusOn = false;
        }
    }

    /**
     * Full teardown after the fade ends; it also zeroes the step and stride values that close
     * leaves untouched.
     */
    private void reset() {
        active = open = false;
        opening = null;
        pack = false;
        packStack = net.minecraft.world.item.ItemStack.f_41583_;
        grab = null;
        queue.clear();
        held = net.minecraft.world.item.ItemStack.f_41583_;
        heldNext = net.minecraft.world.item.ItemStack.f_41583_;
        holdWO = holdW = 0f;
        focusWO = focusW = 0f;
        Arrays.fill(surface, net.minecraft.world.item.ItemStack.f_41583_);
        velX = velZ = 0.0;
        stepX = stepZ = stepXO = stepZO = 0.0;
        strideW = strideWO = 0f;
    }

    /**
     * Picks where the body should shift so the hands can reach: a spot a gap in front of the face
     * for front-opened kinds, or a ring around the box for top-opened ones, and then trims that
     * offset to free floor.
     */
    private void goal(AbstractClientPlayer p) {
        AABB b = opening.box();
        double px = p.m_20185_();
        double pz = p.m_20189_();
        double tx = px;
        double tz = pz;
        if (atFront(opening)) {
            Direction f = opening.face();
            Vec3 c = b.m_82399_();
            double gap = 0.76;
            double fx = c.f_82479_ + f.m_122429_() * (b.m_82362_() * 0.5 + gap);
            double fz = c.f_82481_ + f.m_122431_() * (b.m_82385_() * 0.5 + gap);
            // side is the player's distance past the box centre along the face normal; only a
            // player more than 0.2 in front of it is moved to the front spot.
            double side = (px - c.f_82479_) * f.m_122429_() + (pz - c.f_82481_) * f.m_122431_();
            if (side > 0.2) {
                tx = fx;
                tz = fz;
            }
        } else {
            double qx = Mth.m_14008_(px, b.f_82288_, b.f_82291_);
            double qz = Mth.m_14008_(pz, b.f_82290_, b.f_82293_);
            double dx = px - qx;
            double dz = pz - qz;
            double g = Math.hypot(dx, dz);
            // Kinds above 4 use a tighter standing distance of 0.3 instead of 0.42, and a player
            // already within 0.08 of that distance is left where they are.
            double edge = opening.kind() > 4 ? 0.3 : 0.42;
            if (g > 0.001 && Math.abs(g - edge) > 0.08) {
                tx = qx + dx / g * edge;
                tz = qz + dz / g * edge;
            }
        }
        double ox = tx - px;
        double oz = tz - pz;
        double l = Math.hypot(ox, oz);
        // The offset is capped at one block, so a target 2.5 away gives a 1.0-long offset in the
        // same direction.
        if (l > 1.0) {
            ox /= l;
            oz /= l;
            l = 1.0;
        }
        double ok = 0.0;
        AABB bb = p.m_20191_().m_165897_(0.04, 0, 0.04);
        // Tests the offset at fifths of its length and keeps the last fraction that passed; with
        // fifths 1 to 3 clear and the 4th blocked, ok is 0.6 and the goal is 60 percent of the
        // offset.
        for (int i = 1; i <= 5 && l > 0.02; i++) {
            double f = i / 5.0;
            AABB moved = bb.m_82386_(ox * f, 0, oz * f);
            AABB under = new AABB(moved.f_82288_ + 0.1, moved.f_82289_ - 0.3, moved.f_82290_ + 0.1, moved.f_82291_ - 0.1, moved.f_82289_ - 0.02, moved.f_82293_ - 0.1);
            if (!p.m_9236_().m_45756_(p, moved.m_82386_(0, 0.02, 0))) {
                break;
            }
            // stop where there is no floor underneath or where liquid begins
            if (p.m_9236_().m_45756_(p, under) || p.m_9236_().m_46855_(moved)) {
                break;
            }
            ok = f;
        }
        goalX = ox * ok;
        goalZ = oz * ok;
    }

    private static boolean mainLeft(AbstractClientPlayer p) {
        return p.m_5737_() == HumanoidArm.LEFT;
    }

    private static boolean atFront(Rummage.Opening op) {
        return Rummage.atFront(op.kind());
    }

    /**
     * Only kind 4 openings can be lit, and only when the block at pos has the f_48684_ property
     * set true.
     */
    private boolean lit(AbstractClientPlayer p) {
        if (opening == null || opening.kind() != Rummage.K_FURNACE || p.m_9236_() == null) {
            return false;
        }
        BlockState s = p.m_9236_().m_8055_(pos);
        return s.m_61138_(AbstractFurnaceBlock.f_48684_) && s.m_61143_(AbstractFurnaceBlock.f_48684_);
    }

    private static boolean full(AbstractClientPlayer p, boolean left) {
        return !p.m_21120_(left == mainLeft(p) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).m_41619_();
    }

    /**
     * Returns the main-arm side unless the main hand is full and the other hand is empty.
     */
    private static boolean freeHand(AbstractClientPlayer p) {
        boolean main = mainLeft(p);
        return full(p, main) && !full(p, !main) ? !main : main;
    }

    private void queue(Grab g) {
        grabsSeen++;
        // Keeps at most three grabs waiting: when full, the oldest is applied at once through
        // start and finish without animating, so its surface and held changes are not lost.
        while (queue.size() >= 3) {
            Grab dropped = queue.poll();
            if (dropped != null) {
                start(dropped);
                finish(dropped);
            }
        }
        queue.add(g);
    }

    void grab(AbstractClientPlayer p, byte kind, int slot, int size, net.minecraft.world.item.ItemStack item) {
        if (!open) {
            return;
        }
        // u is the slot's sideways position on the surface, used below to choose the reaching
        // hand.
        float[] uv = Rummage.spot(opening.kind(), slot, size);
        float u = uv[0];
        // move kind to grab animation kind; 0 means no animation
        byte k = switch (kind) {
            case 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 4;
            case 6 -> 5;
            case 7 -> 6;
            case 10 -> 9;
            case 11 -> 10;
            default -> 0;
        };
        if (k == 0) {
            return;
        }
        boolean left;
        // Kinds 6 and 9 act on the item picked up earlier, so they reuse the hand recorded when it
        // was picked up.
        if ((k == 6 || k == 9) && !heldNext.m_41619_()) {
            left = holdLeftNext;
        } else if (k == 10) {
            // Kind 10 uses the same free-hand choice as freeHand.
            left = full(p, mainLeft(p)) && !full(p, !mainLeft(p)) ? !mainLeft(p) : mainLeft(p);
        } else {
            // A slot near the centre, with abs(u) under 0.15, uses the main arm; otherwise the
            // hand on the slot's side, switched to the other hand when the chosen one is full and
            // the other is empty.
            left = Math.abs(u) < 0.15F ? mainLeft(p) : u < 0f;
            if (full(p, left) && !full(p, !left)) {
                left = !left;
            }
        }
        // Limits how far a hand reaches across to the far side, so a left hand never goes past u =
        // 0.15; kind 10 keeps the raw spot.
        u = k == 10 ? u : left ? Math.min(u, 0.15F) : Math.max(u, -0.15F);
        // A hand that already holds an item shows nothing new, and kind 10 never shows the grabbed
        // stack.
        net.minecraft.world.item.ItemStack shown = full(p, left) || k == 10 ? net.minecraft.world.item.ItemStack.f_41583_ : item;
        net.minecraft.world.item.ItemStack after = null;
        // Kind 5 records the item as about to be held, and its finish makes it the held item; kind
        // 6 ends that holding.
        if (k == 5) {
            after = item;
            heldNext = item;
            holdLeftNext = left;
        } else if (k == 6) {
            shown = heldNext.m_41619_() ? shown : heldNext;
            after = net.minecraft.world.item.ItemStack.f_41583_;
            heldNext = net.minecraft.world.item.ItemStack.f_41583_;
        } else if (k == 9) {
            shown = heldNext.m_41619_() ? shown : heldNext;
        }
        // If the incoming item is empty, the surface stack falls back to what the hand shows, such
        // as a held item being put down.
        queue(new Grab(k, left, slot, size, u, uv[1], uv[2], shown, after, item.m_41619_() ? shown : item));
    }

    void held(AbstractClientPlayer p, net.minecraft.world.item.ItemStack item) {
        if (!open) {
            return;
        }
        // Reacts only to changes between the last known and the new held item: empty to full
        // queues a kind 8 pick-up, full to empty queues a kind 7 put-down, and a different item
        // swaps without animating.
        boolean was = !heldNext.m_41619_();
        boolean now = !item.m_41619_();
        if (!was && now) {
            boolean left = freeHand(p);
            heldNext = item;
            holdLeftNext = left;
            net.minecraft.world.item.ItemStack shown = full(p, left) ? net.minecraft.world.item.ItemStack.f_41583_ : item;
            queue(new Grab((byte)8, left, -1, 0, 0f, 0f, 0f, shown, item, net.minecraft.world.item.ItemStack.f_41583_));
        } else if (was && !now) {
            net.minecraft.world.item.ItemStack it = heldNext;
            heldNext = net.minecraft.world.item.ItemStack.f_41583_;
            queue(new Grab((byte)7, holdLeftNext, -1, 0, 0f, 0f, 0f, it, net.minecraft.world.item.ItemStack.f_41583_, net.minecraft.world.item.ItemStack.f_41583_));
        } else if (now && !net.minecraft.world.item.ItemStack.m_150942_(item, heldNext)) {
            heldNext = item;
            // The swap shows at once only when no grab is running or waiting; otherwise a later
            // start or finish sets held.
            if (grab == null && queue.isEmpty()) {
                held = item;
            }
        }
    }

    void focus(int slot, int size) {
        // A negative slot or a non-positive size clears the focus; the focus weight then fades out
        // in tick.
        if (slot < 0 || size <= 0) {
            focusOn = false;
            return;
        }
        float[] uv = Rummage.spot(opening == null ? 0 : opening.kind(), slot, size);
        focusTU = uv[0];
        focusTV = uv[1];
        focusTD = uv[2];
        focusOn = true;
    }

    void tick(AbstractClientPlayer p, int now) {
        if (!active) {
            return;
        }
        // Copies every animated value to its previous-tick field before updating, which fill and
        // the other partial-tick getters rely on.
        stepXO = stepX;
        stepZO = stepZ;
        strideO = stride;
        strideWO = strideW;
        grabTimeO = grabTime;
        focusUO = focusU;
        focusVO = focusV;
        focusDO = focusD;
        focusWO = focusW;
        holdWO = holdW;
        restRO = restR;
        restLO = restL;
        litWO = litW;
        // Each of these exponential easings closes a fixed share of the remaining gap per tick,
        // here 15 percent for the lit weight.
        litW += ((lit(p) ? 1f : 0f) - litW) * 0.15f;
        if (open) {
            // 1.44 is 1.2 squared, so moving more than 1.2 blocks from the start position closes
            // the session.
            if (p.m_20182_().m_82557_(at) > 1.44 || !p.m_6084_() || p.m_20159_() || p.m_6069_() || p.m_21255_()) {
                close(now);
            }
        }
        float tc = open ? -1f : (now - closeTick) / 20f;
        // Fade lengths in seconds of 20 ticks: 0.45 is reached after 9 ticks, then reset runs on
        // the next tick (0.75 for kind 1, 0.95 for packs).
        if (tc > fadeEnd()) {
            reset();
            return;
        }
        // After a close the body keeps its goal for 0.4 s (8 ticks) and then springs back to zero
        // offset.
        double tx = open || tc < 0.4f ? goalX : 0.0;
        double tz = open || tc < 0.4f ? goalZ : 0.0;
        // Damped spring on the step offset: half the old velocity plus 22 percent of the remaining
        // distance, held between -0.1 and 0.1 per tick.
        velX = Mth.m_14008_(velX * 0.5 + (tx - stepX) * 0.22, -0.1, 0.1);
        velZ = Mth.m_14008_(velZ * 0.5 + (tz - stepZ) * 0.22, -0.1, 0.1);
        stepX += velX;
        stepZ += velZ;
        float moved = (float)Math.hypot(stepX - stepXO, stepZ - stepZO);
        // Stride advances one full cycle for every 0.9 blocks of step movement.
        stride += moved * (float)(2 * Math.PI) / 0.9f;
        // The walk weight target reaches 1 at 0.035 blocks of movement per tick.
        strideW += (Mth.m_14036_(moved / 0.035f, 0f, 1f) - strideW) * 0.45f;
        if (focusOn) {
            // When the focus weight is near zero the focus jumps straight to its target, so a
            // fresh focus does not slide in from an old slot.
            focusU += (focusTU - focusU) * (focusW < 0.05f ? 1f : 0.3f);
            focusV += (focusTV - focusV) * (focusW < 0.05f ? 1f : 0.3f);
            focusD += (focusTD - focusD) * (focusW < 0.05f ? 1f : 0.3f);
        }
        focusW += ((focusOn && open ? 1f : 0f) - focusW) * 0.18f;
        boolean main = mainLeft(p);
        boolean mainFull = full(p, main);
        boolean offFull = full(p, !main);
        // During the first 23 ticks after opening neither hand rests, so both arms can take part
        // in the opening motion.
        boolean leadIn = open && now - openTick < 23;
        // A full hand rests only when the other hand is empty; rm and ro are then placed on the
        // right or left side by the main arm.
        float rm = !leadIn && mainFull && !offFull ? 1f : 0f;
        float ro = !leadIn && offFull && !mainFull ? 1f : 0f;
        restR += ((main ? ro : rm) - restR) * 0.2f;
        restL += ((main ? rm : ro) - restL) * 0.2f;
        if (grab != null) {
            // play faster while more grabs are waiting
            grabTime += 0.05f * (queue.isEmpty() ? 1f : 1.6f);
            // At 0.05 per tick a grab of length 1 lasts 20 ticks, or 13 ticks at the faster 0.08
            // while others wait.
            if (grabTime >= RummageAnim.grabLen(opening == null ? 0 : opening.kind(), grab.kind())) {
                finish(grab);
                grab = null;
            }
        }
        // The next grab starts only while open, so a queue left after close is never played.
        if (grab == null && open && !queue.isEmpty()) {
            grab = queue.poll();
            grabTime = 0f;
            grabTimeO = 0f;
            start(grab);
        }
        // The hold weight eases toward 1 only while open with a non-empty held item.
        float holdTo = !held.m_41619_() && open ? 1f : 0f;
        holdW += (holdTo - holdW) * 0.3f;
        sounds(p, now);
        effects(p);
    }

    private final double[] hands = new double[6];
    private final float[] handB = new float[3];

    /**
     * Runs only for kinds of 4 and up and within 32 blocks of the camera; hand positions come from
     * fill and RummageAnim, turned by the body yaw into world coordinates.
     */
    private void effects(AbstractClientPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        if (!open || opening == null || opening.kind() < 4
                || !PlayerAnimConfig.rummage() || mc.f_91073_ == null) {
            return;
        }
        if (p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 32 * 32) {
            return;
        }
        PlayerAnim.In in = PlayerMotion.of(p).in;
        fill(in, p, 1f, PlayerClient.ticks());
        // Skips while the rummage weight is under 0.3 or the animation input still describes
        // another kind.
        if (in.rummage < 0.3f || in.rumKind != opening.kind()) {
            return;
        }
        float c = Mth.m_14089_(in.rumYaw);
        float s = Mth.m_14031_(in.rumYaw);
        for (int k = 0; k < 2; k++) {
            RummageAnim.handTarget(in, k == 1, handB);
            hands[k * 3] = p.m_20185_() - c * handB[0] - s * handB[2];
            hands[k * 3 + 1] = p.m_20186_() + handB[1];
            hands[k * 3 + 2] = p.m_20189_() - s * handB[0] + c * handB[2];
        }
        // Only a kind 10 grab passes its time to the station effects; -1 marks no such grab.
        boolean working = grab != null && grab.kind() == 10;
        Stations.effects(p, opening.kind(), opening.box(), in.rummageT, working ? grabTime : -1f, working ? grabTimeO : -1f, hands, p == mc.f_91074_, PlayerAnimConfig.rummageSounds());
    }

    private void start(Grab g) {
        // Put-down kinds 6 and 7 empty the hand as soon as they begin, not when they end.
        if (g.kind() == 6 || g.kind() == 7) {
            held = net.minecraft.world.item.ItemStack.f_41583_;
        }
        int slot = g.slot();
        byte k = g.kind();
        if (slot < 0 || slot >= surface.length) {
            return;
        }
        // Placing kinds put a stack built from surf into the slot; taking kinds 1 and 5 empty it,
        // and taking the result slot empties the whole surface.
        if (k == 2 || k == 6 || k == 9 || k == 10) {
            if (!g.surf().m_41619_()) {
                surface[slot] = g.surf().m_255036_(1);
            }
        } else if (k == 1 || k == 5) {
            surface[slot] = net.minecraft.world.item.ItemStack.f_41583_;
            if (opening != null && slot == Rummage.resultSlot(opening.kind(), g.size())) {
                Arrays.fill(surface, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
    }

    private void finish(Grab g) {
        if (g.kind() == 5 || g.kind() == 8) {
            // Pick-up kinds 5 and 8 snap the hold weight to 1, so the item shows without easing
            // in.
            held = g.after() == null || g.after().m_41619_() ? g.item() : g.after();
            holdLeft = g.left();
            holdWO = holdW = 1f;
        }
    }

    private float fadeEnd() {
        return pack ? 0.95f : opening != null && opening.kind() == 1 ? 0.75f : 0.45f;
    }

    /**
     * Within 16 blocks of the camera, plays idle rustles for non-station kinds and a one-off sound
     * per grab.
     */
    private void sounds(AbstractClientPlayer p, int now) {
        Minecraft mc = Minecraft.m_91087_();
        if (!open || !PlayerAnimConfig.rummage() || !PlayerAnimConfig.rummageSounds() || mc.f_91073_ == null) {
            return;
        }
        if (p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 16 * 16) {
            return;
        }
        boolean self = p == mc.f_91074_;
        Vec3 c = opening.box().m_82399_();
        float t1 = (now - openTick) / 20f;
        // t0 is one tick (0.05 s) earlier, so each crossing is detected exactly once between
        // ticks.
        float t0 = t1 - 0.05f;
        boolean furnace = opening.kind() == Rummage.K_FURNACE;
        boolean station = opening.kind() >= 4;
        // Rustles start 0.9 s after opening and are suppressed while RummageAnim.pause is 0.3 or
        // more, keyed by the player's UUID hash.
        if (!station && t1 > 0.9f && RummageAnim.pause(t1, p.m_20148_().hashCode()) < 0.3f) {
            for (boolean left : new boolean[]{false, true}) {
                // A hand is busy while its own grab runs, during kinds 3 and 4 which use both
                // hands, while it holds the shown item, or while resting above 0.5.
                boolean busy = grab != null && (grab.left() == left || grab.kind() == 3 || grab.kind() == 4)
                        || !held.m_41619_() && holdLeft == left
                        || (left ? restL : restR) > 0.5f;
                // A rustle plays each time the hand's cycle count, shifted by 0.24, passes a whole
                // number between the two times.
                if (!busy && Math.floor(RummageAnim.cycles(t1, left) - 0.24f) > Math.floor(RummageAnim.cycles(t0, left) - 0.24f)) {
                    rustles++;
                    float pitch = 0.62f + p.m_217043_().m_188501_() * 0.25f;
                    p.m_9236_().m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_184215_, SoundSource.PLAYERS, self ? 0.16f : 0.11f, pitch, false);
                }
            }
        }
        if (grab == null) {
            return;
        }
        byte k = grab.kind();
        float at = RummageAnim.G_SOUND[k];
        // The grab sound fires on the tick its time first crosses the kind's G_SOUND mark.
        if (grabTimeO < at && grabTime >= at) {
            boolean out = k == 1 || k == 3 || k == 5 || k == 8;
            boolean many = k == 3 || k == 4;
            // Volume is 0.38 for the local player and 0.26 for others, scaled by 0.6 for kinds 7
            // and 8, so 0.228 for the local player's put-down.
            float v = (self ? 0.38f : 0.26f) * (k == 8 || k == 7 ? 0.6f : 1f);
            net.minecraft.sounds.SoundEvent base = many ? SoundEvents.f_184214_ : out ? SoundEvents.f_184216_ : SoundEvents.f_184215_;
            if (station) {
                base = out ? SoundEvents.f_12016_ : SoundEvents.f_12013_;
                // On a lit furnace, a put into a slot with v below -0.3 adds an extra block sound
                // at 1.6 times the volume.
                if (furnace && !out && grab.v() < -0.3f && litW > 0.5f) {
                    p.m_9236_().m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11907_, SoundSource.BLOCKS, v * 1.6f, 0.9f + p.m_217043_().m_188501_() * 0.2f, false);
                }
            }
            p.m_9236_().m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, base, SoundSource.PLAYERS, v, 0.9f + p.m_217043_().m_188501_() * 0.2f, false);
            net.minecraft.sounds.SoundEvent own = itemSound(grab.item());
            if (own != null) {
                p.m_9236_().m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, own, SoundSource.PLAYERS, v * 0.7f, 1.25f + p.m_217043_().m_188501_() * 0.15f, false);
            }
        }
    }

    /**
     * Returns the block's own sound for block items, one fixed sound for armour, tools and the
     * listed items, another for potions and bottles, and null otherwise, including for empty
     * stacks.
     */
    static net.minecraft.sounds.SoundEvent itemSound(net.minecraft.world.item.ItemStack st) {
        if (st.m_41619_()) {
            return null;
        }
        Item i = st.m_41720_();
        if (i instanceof BlockItem bi) {
            return bi.m_40614_().m_49966_().m_60827_().m_56778_();
        }
        if (i instanceof net.minecraft.world.item.ArmorItem || i instanceof net.minecraft.world.item.TieredItem
                || i instanceof net.minecraft.world.item.ShieldItem || i instanceof net.minecraft.world.item.ShearsItem
                || i == Items.f_42416_ || i == Items.f_42417_ || i == Items.f_42418_ || i == Items.f_151052_
                || i == Items.f_42749_ || i == Items.f_42587_) {
            return SoundEvents.f_11672_;
        }
        if (i instanceof net.minecraft.world.item.PotionItem || i instanceof net.minecraft.world.item.ExperienceBottleItem
                || i == Items.f_42590_) {
            return SoundEvents.f_11770_;
        }
        return null;
    }

    void fill(PlayerAnim.In in, AbstractClientPlayer p, float pt, int now) {
        // Zeroes the outputs the animation reads when nothing should show, so a stale rummage pose
        // is never drawn.
        if (!active || opening == null || !PlayerAnimConfig.rummage()) {
            in.rummage = 0f;
            in.rumPack = 0f;
            in.rummageT = -1f;
            in.rummageClose = -1f;
            in.grab = 0;
            in.grabT = -1f;
            in.focusW = 0f;
            in.holdW = 0f;
            in.restR = 0f;
            in.restL = 0f;
            return;
        }
        float t = now + pt;
        float to = (t - openTick) / 20f;
        // The pose weight ramps in over the first 0.22 s; packs ramp from 0.25 to 0.75 s instead,
        // after the pack is set down.
        float w = IdleActs.ramp(to, 0f, 0.22f);
        float tc = open ? -1f : (t - closeTick) / 20f;
        if (pack) {
            w = IdleActs.ramp(to, 0.25f, 0.75f);
            if (tc >= 0f) {
                w *= 1f - IdleActs.ramp(tc, PACK_UP, 0.7f);
            }
        } else if (tc >= 0f) {
            boolean lid = opening.kind() == 1;
            // Kind 1 waits 0.45 s for the lid before fading over 0.3 s; other kinds fade from 0.15
            // to 0.45 s.
            w *= 1f - IdleActs.ramp(tc, lid ? 0.45f : 0.15f, lid ? 0.75f : 0.45f);
        }
        in.rumPack = pack ? 1f : 0f;
        in.rumPackT = to;
        in.rumPackClose = tc;
        in.rummage = w;
        // Pack rummage time starts 0.75 s after opening, once the weight has fully ramped in.
        in.rummageT = pack ? Math.max(0f, to - 0.75f) : Math.max(0f, to);
        in.rummageClose = tc;
        in.rumKind = opening.kind();
        in.rumLit = Mth.m_14179_(pt, litWO, litW);
        in.rumFp = PlayerAnimConfig.rummageFirstPerson();
        float yaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_) * DEG;
        in.rumYaw = yaw;
        // r and f are the yaw's side and forward unit vectors; projecting world offsets on them
        // gives body-relative x and z.
        float rx = -Mth.m_14089_(yaw);
        float rz = -Mth.m_14031_(yaw);
        float fx = -Mth.m_14031_(yaw);
        float fz = Mth.m_14089_(yaw);
        double px = Mth.m_14139_(pt, p.f_19854_, p.m_20185_());
        double py = Mth.m_14139_(pt, p.f_19855_, p.m_20186_());
        double pz = Mth.m_14139_(pt, p.f_19856_, p.m_20189_());
        AABB b = opening.box();
        Vec3 c = b.m_82399_();
        if (atFront(opening)) {
            Direction f = opening.face();
            double cx = c.f_82479_ + f.m_122429_() * b.m_82362_() * 0.5;
            double cy = c.f_82480_ + (opening.kind() == 3 ? 0.14 : 0.0);
            double cz = c.f_82481_ + f.m_122431_() * b.m_82385_() * 0.5;
            // Front-opened kinds aim at the centre of the face, 0.14 higher for kind 3.
            body(in, cx - px, cy - py, cz - pz, rx, rz, fx, fz);
            float nx = f.m_122429_() * rx + f.m_122431_() * rz;
            float nz = f.m_122429_() * fx + f.m_122431_() * fz;
            float ax = nz;
            float az = -nx;
            // The axis along the face is flipped so its x part is positive, or its z part when x
            // is 0, which keeps its sign the same from either side.
            if (ax < 0f || ax == 0f && az < 0f) {
                ax = -ax;
                az = -az;
            }
            in.rumAX = ax;
            in.rumAY = 0f;
            in.rumAZ = az;
            in.rumHA = 0.34f;
            in.rumDX = 0f;
            in.rumDY = 1f;
            in.rumDZ = 0f;
            in.rumHD = 0.32f;
            in.rumNX = -nx;
            in.rumNY = 0f;
            in.rumNZ = -nz;
        } else {
            // Top-opened kinds aim at the top centre, with reach half-extents along the side and
            // forward axes, each trimmed by 0.06 and scaled by 0.85.
            body(in, c.f_82479_ - px, b.f_82292_ - py, c.f_82481_ - pz, rx, rz, fx, fz);
            double hx = b.m_82362_() * 0.5 - 0.06;
            double hz = b.m_82385_() * 0.5 - 0.06;
            in.rumAX = 1f;
            in.rumAY = 0f;
            in.rumAZ = 0f;
            // For a one-block box with abs(rx) 1 and rz 0, this is (0.5 - 0.06) * 0.85 = 0.374.
            in.rumHA = (float)((Math.abs(rx) * hx + Math.abs(rz) * hz) * 0.85);
            in.rumDX = 0f;
            in.rumDY = 0f;
            in.rumDZ = 1f;
            in.rumHD = (float)((Math.abs(fx) * hx + Math.abs(fz) * hz) * 0.85);
            in.rumNX = 0f;
            in.rumNY = -1f;
            in.rumNZ = 0f;
        }
        Direction h = opening.hinge();
        // Lid data is set only for kind 1 with a hinge; rumLid is the box length along the hinge
        // axis.
        if (h != null && opening.kind() == 1) {
            in.rumLX = h.m_122429_() * rx + h.m_122431_() * rz;
            in.rumLZ = h.m_122429_() * fx + h.m_122431_() * fz;
            in.rumLid = (float)(h.m_122434_() == Direction.Axis.X ? b.m_82362_() : b.m_82385_());
        } else {
            in.rumLX = 0f;
            in.rumLZ = 0f;
            in.rumLid = 0f;
        }
        double sx = Mth.m_14139_(pt, stepXO, stepX);
        double sz = Mth.m_14139_(pt, stepZO, stepZ);
        in.rumStepX = (float)(sx * rx + sz * rz);
        in.rumStepZ = (float)(sx * fx + sz * fz);
        in.rumStride = Mth.m_14179_(pt, strideO, stride);
        in.rumStrideW = Mth.m_14179_(pt, strideWO, strideW);
        if (grab != null) {
            in.grab = grab.kind();
            in.grabT = Mth.m_14179_(pt, grabTimeO, grabTime);
            in.grabLeft = grab.left();
            in.grabU = grab.u();
            in.grabV = grab.v();
            in.grabD = grab.d();
        } else {
            in.grab = 0;
            in.grabT = -1f;
        }
        in.focusU = Mth.m_14179_(pt, focusUO, focusU);
        in.focusV = Mth.m_14179_(pt, focusVO, focusV);
        in.focusD = Mth.m_14179_(pt, focusDO, focusD);
        in.focusW = Mth.m_14179_(pt, focusWO, focusW);
        in.holdW = Mth.m_14179_(pt, holdWO, holdW);
        in.holdLeft = holdLeft;
        in.restR = Mth.m_14179_(pt, restRO, restR);
        in.restL = Mth.m_14179_(pt, restLO, restL);
        // busyArms is only ever set to true here, never cleared.
        if (w > 0.02f) {
            in.busyArms = true;
        }
    }

    private void body(PlayerAnim.In in, double dx, double dy, double dz, float rx, float rz, float fx, float fz) {
        in.rumX = (float)(dx * rx + dz * rz);
        in.rumY = (float)dy;
        in.rumZ = (float)(dx * fx + dz * fz);
    }

    /**
     * A running grab's item wins for its own hand while RummageAnim says it is visible; otherwise
     * the held item shows once the hold weight passes 0.5.
     */
    net.minecraft.world.item.ItemStack shownItem(float pt, boolean left) {
        if (!active || !PlayerAnimConfig.rummage()) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
        if (grab != null && grab.left() == left) {
            float t = Mth.m_14179_(pt, grabTimeO, grabTime);
            if (!grab.item().m_41619_() && RummageAnim.showsItem(grab.kind(), t)) {
                return grab.item();
            }
        }
        return holdLeft == left && Mth.m_14179_(pt, holdWO, holdW) > 0.5f ? held : net.minecraft.world.item.ItemStack.f_41583_;
    }

    double stepLength() {
        return Math.hypot(stepX, stepZ);
    }

    double goalLength() {
        return Math.hypot(goalX, goalZ);
    }

    float grabTime(float pt) {
        return Mth.m_14179_(pt, grabTimeO, grabTime);
    }

    net.minecraft.world.item.ItemStack surfaceItem(AbstractClientPlayer p, int slot) {
        if (grab != null && grab.slot() == slot) {
            byte k = grab.kind();
            // A placed item stays hidden until the hand arrives, at 0.42 for kinds 2 and 6 and at
            // 0.35 for kind 10's result slot.
            if ((k == 2 || k == 6) && grabTime < 0.42f) {
                return net.minecraft.world.item.ItemStack.f_41583_;
            }
            if (k == 10 && opening != null && slot == Rummage.resultSlot(opening.kind(), grab.size()) && grabTime < 0.35f) {
                return net.minecraft.world.item.ItemStack.f_41583_;
            }
        }
        // For the local player with f_36096_ set and different from f_36095_, reads the live menu
        // slot and refreshes the cache, so the surface keeps that item after the menu closes.
        if (p == Minecraft.m_91087_().f_91074_ && p.f_36096_ != null && p.f_36096_ != p.f_36095_) {
            // the last 36 menu slots are the player's own inventory
            int boxSlots = p.f_36096_.f_38839_.size() - 36;
            if (slot >= 0 && slot < boxSlots) {
                net.minecraft.world.item.ItemStack live = p.f_36096_.m_38853_(slot).m_7993_();
                if (slot < surface.length) {
                    surface[slot] = live.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : live.m_255036_(1);
                }
                return live;
            }
        }
        // Slots out of range read as the empty stack.
        return slot >= 0 && slot < surface.length ? surface[slot] : net.minecraft.world.item.ItemStack.f_41583_;
    }

    byte grabKind() {
        return grab == null ? 0 : grab.kind();
    }

    boolean grabLeft() {
        return grab != null && grab.left();
    }

    net.minecraft.world.item.ItemStack heldItem() {
        return held;
    }

    float holdWeight() {
        return holdW;
    }

    float restWeight(boolean left) {
        return left ? restL : restR;
    }

    float focusWeight() {
        return focusW;
    }

    Vec3 stepWorld(float pt) {
        return new Vec3(Mth.m_14139_(pt, stepXO, stepX), 0.0, Mth.m_14139_(pt, stepZO, stepZ));
    }
}
