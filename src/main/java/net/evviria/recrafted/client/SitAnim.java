/*
 * Chooses, places and animates a family of sitting poses for a player. detectContext turns the
 * blocks around the player into bit flags, and heldItemGroup turns the main-hand item into a small
 * group code. posesForContext combines the two into an ordered list of pose ids. computeSeat snaps
 * the chosen pose onto a stair, slab, bed or perch block, or turns it toward a heat source, by
 * writing yaw, offsets and a target into PlayerMotion. Each frame, root, parts and
 * translateHandItem move the body root, the limbs and the held item, scaled by the emote weight
 * and cross-faded from sitPosePrev to sitPose by sitSwitchT. fromSittingPlusId and
 * toSittingPlusPath map pose ids to and from path strings.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.evviria.recrafted.RecraftedMovesApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All members are static. Pose ids 0..COUNT-1 index SITTING_PLUS_PATHS, the switch in
 * fromSittingPlusId and the switches in poseRoot, poseParts and poseHandItem, so adding a pose
 * means extending all of them and raising COUNT.
 */
public final class SitAnim {

    /* ---- pose ids: same ordering as SITTING_PLUS_PATHS ---- */
    public static final int P_CHAIR_RELAXED  = 0;
    public static final int P_CHAIR_CROSSED  = 1;
    public static final int P_CHAIR_LOUNGE   = 2;
    public static final int P_CHAIR_ELBOWS   = 3;
    public static final int P_GROUND_CROSS   = 4;
    public static final int P_GROUND_LEAN_BACK = 5;
    public static final int P_GROUND_HUG_KNEES = 6;
    public static final int P_GROUND_KNEEL     = 7;
    public static final int P_WARM           = 8;   // by fire/furnace/campfire
    public static final int P_PERCH_BALANCE  = 9;   // on fences/walls/bars/chains
    public static final int P_PERCH_CROUCH   = 10;
    public static final int P_BED_BACK       = 11;
    public static final int P_BED_STARGAZE   = 12;
    public static final int P_BED_SIDE       = 13;
    public static final int P_SWORD_PLANT    = 14;
    public static final int P_SWORD_REST     = 15;
    public static final int P_AXE_REST       = 16;
    public static final int P_TOOL_LEAN      = 17;  // digging tool or trident held
    public static final int P_FISHING        = 18;  // fishing rod held

    /**
     * One past the highest pose id. It sizes the scratch arrays in posesForContext and bounds
     * valid.
     */
    public static final int COUNT = 19;

    /**
     * Every array lookup and switch input goes through this check first; the -1 that
     * fromSittingPlusId returns for unknown paths fails it.
     */
    public static boolean valid(int pose) { return pose >= 0 && pose < COUNT; }

    /**
     * Length, in emoteT units, of the ease-in from the standing pose. root, parts and
     * translateHandItem feed t / SWITCH_LEN, clamped to 0..1, into smooth, so at t = 0.225 the
     * ramp input is 0.5.
     */
    public static final float SWITCH_LEN = 0.45f;

    public static final int PACKET_BASE = 16;

    /**
     * Bit flags combined with OR; a bottom stair next to a lit campfire yields CTX_CHAIR |
     * CTX_FIRE = 5.
     */
    public static final int CTX_CHAIR = 1, CTX_LEDGE = 2, CTX_FIRE = 4, CTX_FENCE = 8, CTX_BED = 16;

    private SitAnim() {}

    /**
     * Drops everything up to the first colon, so "ns:buttsit2" and "buttsit2" both give 5. Null,
     * empty or unknown paths give -1. "furnacesit" and "campfiresit" both map to P_WARM, so the
     * reverse mapping in toSittingPlusPath needs an extra furnace flag.
     */
    public static int fromSittingPlusId(String path) {
        if (path == null || path.isEmpty()) return -1;
        int colon = path.indexOf(':');
        String p = colon >= 0 ? path.substring(colon + 1) : path;
        if ("furnacesit".equals(p)) return P_WARM;

        /* sittingplus path -> pose index */
        return switch (p) {
            case "chairsitting" -> P_CHAIR_RELAXED;
            case "chairsitting2" -> P_CHAIR_CROSSED;
            case "chairsitting3" -> P_CHAIR_LOUNGE;
            case "chairsitting4" -> P_CHAIR_ELBOWS;
            case "buttsit" -> P_GROUND_CROSS;
            case "buttsit2" -> P_GROUND_LEAN_BACK;
            case "kneeleaning" -> P_GROUND_HUG_KNEES;
            case "kneesitting" -> P_GROUND_KNEEL;
            case "campfiresit" -> P_WARM;
            case "fencesitting" -> P_PERCH_BALANCE;
            case "fencesitting2" -> P_PERCH_CROUCH;
            case "bedlyingdown" -> P_BED_BACK;
            case "bedlyingdown2" -> P_BED_STARGAZE;
            case "bedlyingdown3" -> P_BED_SIDE;
            case "swordsit" -> P_SWORD_PLANT;
            case "swordsit2" -> P_SWORD_REST;
            case "sittingaxe" -> P_AXE_REST;
            case "sittingshovel" -> P_TOOL_LEAN;
            case "fishing" -> P_FISHING;
            default -> -1;
        };
    }

    /**
     * Index i holds the path of pose id i. The order must match the P_ constants, because
     * toSittingPlusPath indexes this array directly by pose id.
     */
    private static final String[] SITTING_PLUS_PATHS = {
        "chairsitting", "chairsitting2", "chairsitting3", "chairsitting4",
        "buttsit", "buttsit2", "kneeleaning", "kneesitting",
        "campfiresit", "fencesitting", "fencesitting2",
        "bedlyingdown", "bedlyingdown2", "bedlyingdown3",
        "swordsit", "swordsit2", "sittingaxe", "sittingshovel", "fishing"
    };

    /**
     * Reverses fromSittingPlusId. (8, true) gives "furnacesit", (8, false) gives "campfiresit",
     * and an out-of-range id such as 42 falls back to "buttsit" instead of throwing.
     */
    public static String toSittingPlusPath(int pose, boolean furnace) {
        if (pose == P_WARM && furnace) return "furnacesit";
        return valid(pose) ? SITTING_PLUS_PATHS[pose] : "buttsit";
    }

    /**
     * Returns 0 when there is no player or level. Otherwise the flags come from three sources: the
     * clicked block, the blocks at and under the feet, and two independent probes for heat and for
     * a drop in front.
     */
    public static int detectContext(Player p, BlockPos clickedSeat) {
        if (p == null || p.m_9236_() == null) return 0;
        Level level = p.m_9236_();
        int ctx = 0;

        /* a clicked seat block counts as a chair */
        if (clickedSeat != null && isSeatBlock(level.m_8055_(clickedSeat))) ctx |= CTX_CHAIR;

        /* fallback: what is underfoot */
        BlockPos support = supportPos(p);
        // Probed 0.6 below the feet, but used only in the perch test; the bed and seat tests look
        // at support and feet only.
        BlockPos deep    = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.6, p.m_20189_());
        BlockState under = level.m_8055_(support);
        BlockState feet = level.m_8055_(p.m_20183_());
        BlockState below = level.m_8055_(deep);
        // Underfoot, bed beats perch and perch beats seat, so at most one of BED, FENCE or CHAIR
        // comes from this chain. A clicked seat can still have set CHAIR already, so CHAIR may
        // appear together with BED or FENCE.
        if (under.m_60734_() instanceof BedBlock || feet.m_60734_() instanceof BedBlock) ctx |= CTX_BED;
        else if (isPerchBlock(under) || isPerchBlock(feet) || isPerchBlock(below)) ctx |= CTX_FENCE;
        else if (isSeatBlock(under) || isSeatBlock(feet)) ctx |= CTX_CHAIR;

        // Heat and ledge are tested whatever the seat flags are, so any context can also carry
        // FIRE and LEDGE.
        if (findHeatSource(p) != null) ctx |= CTX_FIRE;
        if (isAtLedgeDrop(p)) ctx |= CTX_LEDGE;
        return ctx;
    }

    /** Item class of the MAIN-hand stack. */
    public static byte heldItemGroup(ItemStack s) {
        // Group codes returned: 0 for an empty or null stack, 1 for swords or stacks in the BLADES
        // tag, 2 for axes, 14 for fishing rods, 4 for shovels, pickaxes, hoes, other digging tools
        // and tridents, and 19 for anything else. The axe test runs before the DiggerItem test, so
        // axes get 2, not 4.
        if (s == null || s.m_41619_()) return 0;
        Item item = s.m_41720_();
        if (item instanceof SwordItem || s.m_204117_(RecraftedMovesApi.BLADES)) return 1;
        if (item instanceof AxeItem) return 2;
        if (item instanceof FishingRodItem) return 14;
        if (item instanceof ShovelItem || item instanceof PickaxeItem
            || item instanceof HoeItem || item instanceof DiggerItem
            || item instanceof TridentItem) return 4;
        return 19;
    }

    public static int[] posesForContext(Player p, BlockPos clickedSeat) {
        // A null player gives held group 0, so only context-driven poses are offered.
        int ctx = detectContext(p, clickedSeat);
        byte held = p == null ? 0 : heldItemGroup(p.m_21205_());
        return posesForContext(ctx, held);
    }

    /** Whether the pose fits the item held in the main hand. */
    public static boolean poseMatchesHeldItem(int pose, Player p) {
        // Item poses require their group: the two sword poses need 1, P_AXE_REST needs 2,
        // P_FISHING needs 14, and P_TOOL_LEAN accepts 4 among others. Every other pose always
        // matches. With an empty hand (0), P_FISHING is rejected and P_CHAIR_LOUNGE is accepted.
        byte held = p == null ? 0 : heldItemGroup(p.m_21205_());
        return switch (pose) {
            case P_SWORD_PLANT, P_SWORD_REST -> held == 1;
            case P_AXE_REST -> held == 2;
            case P_TOOL_LEAN -> held == 4 || held == 3 || held == 5 || held == 8;
            case P_FISHING -> held == 14;
            default -> true;
        };
    }

    /**
     * Builds an ordered, duplicate-free list: context-specific poses first, then the held-item
     * pose, then ledge and warm poses, then ground poses. For example, ctx = CTX_CHAIR with held =
     * 1 yields [0, 1, 2, 3, 15, 4, 6]. ctx = 0 with held = 0 yields [4, 5, 6, 7, 12, 11, 13].
     */
    public static int[] posesForContext(int ctx, byte held) {
        int[] out = new int[COUNT];
        boolean[] seen = new boolean[COUNT];
        int n = 0;
        boolean onChair = (ctx & CTX_CHAIR) != 0;
        boolean onBed = (ctx & CTX_BED) != 0;
        boolean onFence = (ctx & CTX_FENCE) != 0;
        boolean onLedge = (ctx & CTX_LEDGE) != 0;

        // The else-if chain means chair outranks bed, bed outranks fence, and fire leads the list
        // only when no other seat applies and the player is not at a ledge.
        if (onChair) n = add(out, seen, n, P_CHAIR_RELAXED, P_CHAIR_CROSSED,
            P_CHAIR_LOUNGE, P_CHAIR_ELBOWS);
        else if (onBed) n = add(out, seen, n, P_BED_BACK, P_BED_STARGAZE, P_BED_SIDE);
        else if (onFence) n = add(out, seen, n, P_PERCH_BALANCE, P_PERCH_CROUCH,
            P_CHAIR_ELBOWS, P_CHAIR_RELAXED);
        else if ((ctx & CTX_FIRE) != 0 && !onLedge) n = add(out, seen, n, P_WARM);

        /* Show only the held-item pose that is actually being used.  A diamond
           axe while sitting should not offer the swordsit idle pose. */
        if (!onBed && !onFence) {
            // On a chair only P_SWORD_REST is offered for a blade. Elsewhere the planted pose
            // comes first. P_TOOL_LEAN is never offered on a chair.
            if (held == 1) n = onChair
                ? add(out, seen, n, P_SWORD_REST)
                : add(out, seen, n, P_SWORD_PLANT, P_SWORD_REST);
            else if (held == 2) n = add(out, seen, n, P_AXE_REST);
            else if (!onChair && (held == 4 || held == 3 || held == 5 || held == 8))
                n = add(out, seen, n, P_TOOL_LEAN);
            else if (held == 14) n = add(out, seen, n, P_FISHING);
        }
        // On a fence at a ledge, P_CHAIR_ELBOWS and P_CHAIR_RELAXED were already added, so the
        // seen flags let only P_CHAIR_LOUNGE through.
        if (onLedge && !onBed) n = add(out, seen, n, P_CHAIR_ELBOWS, P_CHAIR_RELAXED, P_CHAIR_LOUNGE);
        // If P_WARM already led the list, this call adds nothing. With a ledge present, this is
        // the call that adds it, after the ledge poses.
        if ((ctx & CTX_FIRE) != 0 && !onBed && !onFence) n = add(out, seen, n, P_WARM);
        if (onFence) n = add(out, seen, n, P_GROUND_CROSS);
        else if (onChair) n = add(out, seen, n, P_GROUND_CROSS, P_GROUND_HUG_KNEES);
        else if (onBed) n = add(out, seen, n, P_GROUND_CROSS, P_GROUND_HUG_KNEES);
        else {
            // Plain ground, with no chair, bed or fence, offers all four ground poses and then the
            // three bed poses as lying-on-the-floor options.
            n = add(out, seen, n, P_GROUND_CROSS, P_GROUND_LEAN_BACK,
                P_GROUND_HUG_KNEES, P_GROUND_KNEEL);
            n = add(out, seen, n, P_BED_STARGAZE, P_BED_BACK, P_BED_SIDE);
        }

        // Trims the COUNT-sized scratch array down to the n entries actually filled.
        int[] res = new int[n];
        System.arraycopy(out, 0, res, 0, n);
        return res;
    }

    private static int add(int[] out, boolean[] seen, int n, int... poses) {
        // Skips invalid ids and ids already marked in seen, and returns the new fill count.
        // Because each id can be stored only once, n never exceeds COUNT and out cannot overflow.
        for (int p : poses) if (valid(p) && !seen[p]) {
            seen[p] = true;
            out[n++] = p;
        }
        return n;
    }

    public static boolean isSeatBlock(BlockState s) {
        if (s == null) return false;
        // Only bottom-half stairs and bottom slabs count, so top stairs and top or double slabs
        // are rejected. A state without the half or type property is treated as a seat.
        if (s.m_60734_() instanceof StairBlock)
            return !s.m_61138_(StairBlock.f_56842_)
                || s.m_61143_(StairBlock.f_56842_) == Half.BOTTOM;
        if (s.m_60734_() instanceof SlabBlock)
            return !s.m_61138_(SlabBlock.f_56353_)
                || s.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM;
        return false;
    }

    public static boolean isValidSeatedBlock(BlockState s) {
        // True for anything computeSeat can anchor to: stair or slab seats, perches, and either
        // half of a bed.
        return isSeatBlock(s) || isPerchBlock(s) || s != null && s.m_60734_() instanceof BedBlock;
    }

    public static boolean isPerchBlock(BlockState s) {
        return s != null && (s.m_60734_() instanceof FenceBlock
            || s.m_60734_() instanceof WallBlock
            || s.m_60734_() instanceof IronBarsBlock
            || s.m_60734_() instanceof ChainBlock);
    }

    /**
     * 0.15 below the feet catches the block the player stands on even when the feet sit exactly on
     * its top face.
     */
    private static BlockPos supportPos(Player p) {
        /* probe slightly below the feet */
        return BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.15, p.m_20189_());
    }

    private static boolean isAtLedgeDrop(Player p) {
        Level l = p.m_9236_();
        // Degrees to radians. (-sin, cos) of the yaw is the horizontal facing direction, and the
        // probe point lies 0.72 blocks along it.
        float yawRad = p.m_146908_() * 0.017453292f;
        double fx = -Mth.m_14031_(yawRad) * 0.72;
        double fz =  Mth.m_14089_(yawRad) * 0.72;
        BlockPos front0 = BlockPos.m_274561_(p.m_20185_() + fx, p.m_20186_() - 0.10, p.m_20189_() + fz);
        BlockPos front1 = front0.m_7495_();
        // A drop exists only when both the block just below foot level in front and the block
        // under that have empty collision shapes, so a one-block step down does not count.
        return l.m_8055_(front0).m_60812_(l, front0).m_83281_()
            && l.m_8055_(front1).m_60812_(l, front1).m_83281_();
    }

    /**
     * The first choice is a lit heat block hit by a 2.5-block ray along the view direction, which
     * ignores fluids. Otherwise the method scans nearby and returns the lowest-scoring lit block,
     * or null when there is none.
     */
    public static BlockPos findHeatSource(Player p) {
        Level l = p.m_9236_();
        /* Prefer a heat block the player is looking at over the nearby search. */
        Vec3 eye = p.m_146892_();
        Vec3 reach = eye.m_82549_(p.m_20154_().m_82490_(2.5));
        BlockHitResult hit = l.m_45547_(new ClipContext(eye, reach,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (hit.m_6662_() == HitResult.Type.BLOCK && isLitHeatBlock(l.m_8055_(hit.m_82425_())))
            return hit.m_82425_();

        BlockPos base = p.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // A 5×3×5 box centred on the player's block: ±2 horizontally and ±1 vertically.
        for (BlockPos q : BlockPos.m_121940_(base.m_7918_(-2, -1, -2), base.m_7918_(2, 1, 2))) {
            if (!isLitHeatBlock(l.m_8055_(q))) continue;
            double dx = q.m_123341_() + 0.5 - p.m_20185_();
            double dz = q.m_123343_() + 0.5 - p.m_20189_();
            double d2 = dx * dx + dz * dz;
            // 6.76 is 2.6 squared, so blocks more than 2.6 blocks away horizontally are dropped
            // even though they lie inside the box.
            if (d2 > 6.76) continue;
            float yawTo = (float) (Mth.m_14136_(-dx, dz) * 57.29577951308232);
            double angle = Math.abs(Mth.m_14177_(yawTo - p.m_146908_()));
            // Horizontal distance squared plus 0.03 per degree off the facing. A block 1 block
            // straight ahead scores 1.0, while one 0.5 blocks behind (180°) scores 0.25 + 5.4 =
            // 5.65, so a block in front wins.
            double score = d2 + angle * 0.03;
            if (score < bestScore) {
                bestScore = score;
                best = q.m_7949_();
            }
        }
        return best;
    }

    private static boolean isLitHeatBlock(BlockState s) {
        if (s == null) return false;
        // Any block with this first tag counts as heat whether or not it is lit. The campfire,
        // second-tag and furnace cases must also be lit, and a state without a lit property counts
        // as lit.
        if (s.m_204336_(BlockTags.f_13076_)) return true;
        boolean lit = !s.m_61138_(BlockStateProperties.f_61443_)
            || s.m_61143_(BlockStateProperties.f_61443_);
        return lit && (s.m_60734_() instanceof CampfireBlock
            || s.m_204336_(BlockTags.f_13087_) || s.m_60734_() instanceof AbstractFurnaceBlock);
    }

    /**
     * Snap-to-seat: writes the seat yaw, root offsets and (for a clicked seat)
     * the target position that land the chosen pose on {@code clickedSeat},
     * or on the seat block at or under the feet when it is null.
     */
    public static void computeSeat(Player p, BlockPos clickedSeat, PlayerMotion m) {
        // Clears every output first, so nothing from an earlier seat survives. NaN yaw and targets
        // mean that no snap applies, and zero offsets leave the body where it is.
        m.sitYaw = Float.NaN;
        m.sitSeatY = 0f; m.sitStepX = 0f; m.sitStepZ = 0f;
        m.sitTargetX = Double.NaN; m.sitTargetY = Double.NaN; m.sitTargetZ = Double.NaN;
        m.sitFurnace = false;
        if (p == null || p.m_9236_() == null) return;
        Level l = p.m_9236_();
        BlockPos seatPos = clickedSeat;
        // With no clicked block, the search order is: the feet block, then the block 0.15 below,
        // then the block 0.6 below. The deepest probe is accepted only for perches.
        if (seatPos == null) {
            BlockPos feet = p.m_20183_();
            BlockPos under = supportPos(p);
            BlockPos deep = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.6, p.m_20189_());
            if (isSeatBlock(l.m_8055_(feet)) || isPerchBlock(l.m_8055_(feet))
                || l.m_8055_(feet).m_60734_() instanceof BedBlock) {
                seatPos = feet;
            } else if (isSeatBlock(l.m_8055_(under)) || isPerchBlock(l.m_8055_(under))
                || l.m_8055_(under).m_60734_() instanceof BedBlock) {
                seatPos = under;
            } else if (isPerchBlock(l.m_8055_(deep))) seatPos = deep;
        }
        if (seatPos != null) {
            BlockState s = l.m_8055_(seatPos);
            // sitBlock is written only when it is still null, so the first seat recorded is kept
            // across later calls.
            if (m.sitBlock == null && (isSeatBlock(s) || isPerchBlock(s)
                || s.m_60734_() instanceof BedBlock)) m.sitBlock = seatPos.m_7949_();
            /* bottom stair: face out of the stair, turned 45 degrees on corner shapes */
            if (s.m_60734_() instanceof StairBlock
                    && (!s.m_61138_(StairBlock.f_56842_)
                        || s.m_61143_(StairBlock.f_56842_) == Half.BOTTOM)) {
                // The body faces away from the stair's facing. Without a facing property it uses
                // the player's own direction. For a stair facing north the result is south, yaw 0.
                Direction out = s.m_61138_(StairBlock.f_56841_)
                    ? s.m_61143_(StairBlock.f_56841_).m_122424_() : p.m_6350_();
                float yaw = out.m_122435_();
                // The left corner shapes turn the yaw by -45 degrees and the right corner shapes
                // by +45 degrees.
                if (s.m_61138_(StairBlock.f_56843_)) {
                    StairsShape shape = s.m_61143_(StairBlock.f_56843_);
                    if (shape == StairsShape.INNER_LEFT || shape == StairsShape.OUTER_LEFT)
                        yaw -= 45f;
                    else if (shape == StairsShape.INNER_RIGHT || shape == StairsShape.OUTER_RIGHT)
                        yaw += 45f;
                }
                m.sitYaw = yaw;
                float rad = yaw * 0.017453292f;
                // The anchor sits 0.22 blocks forward of the block centre at half height. With yaw
                // 0 on a stair at (10, 64, 5), the anchor is (10.5, 64.5, 5.72), and a clicked
                // stair also gets the target (10.5, 64.5, 5.81).
                double ax = seatPos.m_123341_() + 0.5 - Mth.m_14031_(rad) * 0.22;
                double ay = seatPos.m_123342_() + 0.5;
                double az = seatPos.m_123343_() + 0.5 + Mth.m_14089_(rad) * 0.22;
                if (clickedSeat != null) {
                    m.sitTargetX = seatPos.m_123341_() + 0.5 - Mth.m_14031_(rad) * 0.31;
                    m.sitTargetY = ay;
                    m.sitTargetZ = seatPos.m_123343_() + 0.5 + Mth.m_14089_(rad) * 0.31;
                }
                applyAnchor(p, m, ax, ay, az, yaw);
                return;
            }
            /* bottom slab: a clicked slab also sets the yaw and a target at its centre */
            if (s.m_60734_() instanceof SlabBlock
                    && (!s.m_61138_(SlabBlock.f_56353_)
                        || s.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM)) {
                // A slab keeps the player's own yaw unless it was clicked.
                float yaw = p.m_146908_();
                if (clickedSeat != null) {
                    double dx = p.m_20185_() - (seatPos.m_123341_() + 0.5);
                    double dz = p.m_20189_() - (seatPos.m_123343_() + 0.5);
                    // 0.04 is 0.2 squared. Only when the player stands more than 0.2 blocks from
                    // the centre is a yaw derived, pointing from the centre toward where they
                    // stood. Closer in, the direction would be unstable, so sitYaw stays NaN.
                    if (dx * dx + dz * dz > 0.04) {
                        yaw = (float) (Mth.m_14136_(-dx, dz) * 57.29577951308232);
                        m.sitYaw = yaw;
                    }
                    m.sitTargetX = seatPos.m_123341_() + 0.5;
                    m.sitTargetY = seatPos.m_123342_() + 0.5;
                    m.sitTargetZ = seatPos.m_123343_() + 0.5;
                }
                applyAnchor(p, m, seatPos.m_123341_() + 0.5,
                    seatPos.m_123342_() + 0.5, seatPos.m_123343_() + 0.5, yaw);
                return;
            }
            // Resolves both halves of the bed from the clicked half and the facing. Without a part
            // property the block is treated as the foot. The yaw points toward the foot end.
            if (s.m_60734_() instanceof BedBlock) {
                Direction facing = s.m_61138_(BedBlock.f_54117_)
                    ? s.m_61143_(BedBlock.f_54117_) : p.m_6350_();
                BedPart part = s.m_61138_(BedBlock.f_49440_)
                    ? s.m_61143_(BedBlock.f_49440_) : BedPart.FOOT;
                // For a bed facing north with its foot at (0, 64, 1), the head is at (0, 64, 0)
                // and the midpoint is (0.5, 64.5625, 1.0). A bed pose shifts it 0.26 south, to z =
                // 1.26. The reading of sitPose means it must be set before this call for the shift
                // to apply.
                BlockPos headPos = part == BedPart.HEAD ? seatPos : seatPos.m_121945_(facing);
                BlockPos footPos = part == BedPart.FOOT ? seatPos : seatPos.m_121945_(facing.m_122424_());
                Direction footDir = facing.m_122424_();
                float yaw = footDir.m_122435_();
                m.sitYaw = yaw;
                /* bed poses shift the anchor toward the foot end */
                double recline = (m.sitPose == P_BED_BACK || m.sitPose == P_BED_STARGAZE
                    || m.sitPose == P_BED_SIDE) ? 0.26 : 0.0;
                /* mattress top is 9px high */
                double midX = (headPos.m_123341_() + footPos.m_123341_()) * 0.5 + 0.5
                    + footDir.m_122429_() * recline;
                double midY = headPos.m_123342_() + 0.5625;
                double midZ = (headPos.m_123343_() + footPos.m_123343_()) * 0.5 + 0.5
                    + footDir.m_122431_() * recline;
                applyAnchor(p, m, midX, midY, midZ, yaw);
                return;
            }
            // A perch anchors on top of the block's centre and keeps the player's yaw.
            if (isPerchBlock(s)) {
                applyAnchor(p, m, seatPos.m_123341_() + 0.5, seatPos.m_123342_() + 1.0,
                    seatPos.m_123343_() + 0.5, p.m_146908_());
                return;
            }
        }
        /* no seat: keep the body where it is; face the heat source if any */
        BlockPos heat = findHeatSource(p);
        // sitFurnace is set only on this no-seat path, and the yaw turns toward the heat only when
        // the pose is already P_WARM.
        if (heat != null) {
            BlockState hs = l.m_8055_(heat);
            m.sitFurnace = hs.m_60734_() instanceof AbstractFurnaceBlock;
            if (m.sitPose == P_WARM) {
                double dx = heat.m_123341_() + 0.5 - p.m_20185_();
                double dz = heat.m_123343_() + 0.5 - p.m_20189_();
                m.sitYaw = (float) (Mth.m_14136_(-dx, dz) * 57.29577951308232);
            }
        }
    }

    /* Limit of the horizontal seat compensation. */
    private static final float LEG_COMP_MAX = 0.85f;

    /** Converts a world anchor into body-local step offsets and a seat height offset. */
    private static void applyAnchor(Player p, PlayerMotion m, double ax,
            double ay, double az, float yaw) {
        // Rotates the world offset from the player to the anchor into the yaw-aligned frame and
        // clamps it. With yaw 0, an anchor 0.3 along +x and 1.2 along +z gives sitStepX = -0.3 and
        // sitStepZ = 1.2, clamped to 0.85.
        float rad = yaw * 0.017453292f;
        float sn = Mth.m_14031_(rad), cs = Mth.m_14089_(rad);
        float dx = (float) (ax - p.m_20185_());
        float dy = (float) (ay - p.m_20186_());
        float dz = (float) (az - p.m_20189_());
        m.sitStepX = Mth.m_14036_(-dx * cs - dz * sn, -LEG_COMP_MAX, LEG_COMP_MAX);
        m.sitStepZ = Mth.m_14036_(-dx * sn + dz * cs, -LEG_COMP_MAX, LEG_COMP_MAX);
        // The vertical offset is clamped separately, to ±0.65.
        m.sitSeatY = Mth.m_14036_(dy, -0.65f, 0.65f);
    }

    static void root(PlayerAnim.In in, float[] o) {
        // Below this weight the sitting emote has no visible effect, so o is left untouched.
        float w = in.emoteW;
        if (w <= 0.001f) return;
        float t = in.emoteT;
        // The ease-in factor s multiplies every root offset, so the body sinks into the seat over
        // SWITCH_LEN. plop is added unscaled: a small keyed bounce over the first 0.76 of t.
        float s = PlayerAnim.smooth(PlayerAnim.clamp(t / SWITCH_LEN, 0f, 1f));
        float plop = PlayerAnim.k(t, 0, 0,
            0.10f, 0.015f, 0.38f, 0, 0.48f, -0.032f, 0.62f, 0.009f, 0.76f, 0);

        // sg mirrors all side-to-side values for a left-handed main arm.
        float sg = in.mainLeft ? -1f : 1f;
        float[] r = new float[6];
        int cur = valid(in.sitPose) ? in.sitPose : P_CHAIR_RELAXED;
        poseRoot(in, cur, t, sg, r);
        // While sitSwitchT < 1 and the previous pose differs, both poses are evaluated and blended
        // by the eased switch factor. An invalid previous pose skips the blend.
        if (in.sitSwitchT < 1f && valid(in.sitPosePrev) && in.sitPosePrev != cur) {
            float[] prev = new float[6];
            poseRoot(in, in.sitPosePrev, t, sg, prev);
            float sw = PlayerAnim.smooth(in.sitSwitchT);
            for (int i = 0; i < 6; i++) r[i] = PlayerAnim.mix(prev[i], r[i], sw);
            // Adds a dip in the middle of a pose switch: at sw = 0.5 it is -0.024, and it returns
            // to zero at both ends.
            plop += -0.024f * (float) Math.sin(Math.PI * sw);
        }
        // Each output is blended toward its target by the emote weight w. The seat height and step
        // offsets from computeSeat are added to r[2], r[3] and r[4] before the ease-in scaling.
        o[14] = PlayerAnim.mix(o[14], r[0] * s, w);
        o[15] = PlayerAnim.mix(o[15], r[1] * s, w);
        o[16] = PlayerAnim.mix(o[16], (r[2] + in.sitSeatY) * s + plop, w);
        o[26] = PlayerAnim.mix(o[26], (r[3] + in.sitStepX) * s, w);
        o[27] = PlayerAnim.mix(o[27], (r[4] + in.sitStepZ) * s, w);
        // Only the bed poses set r[5]. Every other pose leaves o[28] unchanged instead of blending
        // it toward zero.
        if (r[5] > 0.001f) o[28] = PlayerAnim.mix(o[28], r[5], s*w);
    }

    private static void poseRoot(PlayerAnim.In in, int pose, float t, float sg, float[] r) {
        // br is a slow breathing wave driven by entity age, and sway is driven by emote time, so
        // breathing keeps going across pose switches.
        float br = sin(in.age * 0.08f);
        float sway = sin(t * 0.65f + 0.4f);
        switch (pose) {
            case P_CHAIR_RELAXED -> {
                // Once t passes 4, this rises to 1 between 5 and 5.6 in each 10-unit cycle, holds
                // until 9, and falls back by 9.6. poseParts computes the same curve, so the lean
                // and the arm movement stay in step.
                float back = PlayerAnim.k(t % 10f, 5f, 0, 5.6f, 1f, 9f, 1f, 9.6f, 0)
                    * (t > 4f ? 1f : 0f);
                r[0] = -4f - 6f * back + br * 0.6f;
                r[1] = sg * sway * 0.9f * (1f - 0.5f * back);
                r[2] = -0.66f; r[4] = 0.04f - 0.02f * back;
            }
            case P_CHAIR_CROSSED -> {
                r[0] = -3.5f + br * 0.5f; r[1] = -sg * 1.8f + sg * sway * 0.7f;
                r[2] = -0.66f; r[4] = 0.04f;
            }
            case P_CHAIR_LOUNGE -> {
                r[0] = -7.5f + br * 0.5f; r[1] = sg * 4f + sg * sway * 0.8f;
                r[2] = -0.66f; r[3] = sg * 0.03f; r[4] = 0.05f;
            }
            case P_CHAIR_ELBOWS -> {
                r[0] = 11.5f + br * 0.7f; r[1] = sg * sway * 0.6f;
                r[2] = -0.65f; r[4] = 0.08f;
            }
            case P_GROUND_CROSS -> {
                r[0] = -2f + br * 0.6f; r[1] = sg * sway * 1.1f; r[2] = -0.56f;
            }
            case P_GROUND_LEAN_BACK -> {
                r[0] = -14f + br * 0.5f; r[1] = -sg * 2f + sg * sway * 0.7f;
                r[2] = -0.55f; r[4] = -0.04f;
            }
            case P_GROUND_HUG_KNEES -> {
                float rock = sin(t * 0.85f);
                r[0] = 5.5f + 1.5f * sin(t * 0.55f); r[1] = sg * rock * 2f; r[2] = -0.56f;
            }
            case P_GROUND_KNEEL -> {
                r[0] = 5.5f + br * 0.5f; r[1] = sg * 1.5f; r[2] = -0.54f;
            }
            case P_WARM -> {
                // rub is 1 from 2.6 to 5.2 in each 7-unit cycle. spark is a short pulse near 6.8
                // to 7.35 of each 9-unit cycle, starting after t = 3.
                float rub = hold(t % 7f, 2.2f, 2.6f, 5.2f, 5.7f);
                float spark = PlayerAnim.k(t % 9f, 6.8f, 0, 6.95f, 1f, 7.35f, 0) * (t > 3f ? 1f : 0f);
                r[0] = 6.5f + 2f * rub - 4.5f * spark + br * 0.6f;
                r[1] = sg * sway * 0.9f; r[2] = -0.56f; r[4] = 0.04f - 0.03f * spark;
            }
            case P_PERCH_BALANCE -> {
                float bal = sin(t * 1.15f) + 0.35f * sin(t * 2.7f);
                r[0] = 2f + br * 0.6f; r[1] = sg * bal * 1.8f; r[2] = -0.68f; r[4] = 0f;
            }
            case P_PERCH_CROUCH -> {
                r[0] = 10.5f + br * 0.6f; r[1] = sg * 1.8f + sg * sway * 0.8f;
                r[2] = -0.68f; r[4] = 0.02f;
            }
            // All three bed poses set r[5] = 0.70, the only non-zero value that reaches o[28].
            case P_BED_BACK -> {
                r[0] = -75f + br * 0.5f; r[1] = sg * 1.5f; r[2] = -0.58f;
                r[4] = 0.06f; r[5] = 0.70f;
            }
            case P_BED_STARGAZE -> {
                r[0] = -76f + br * 0.4f; r[1] = sg * sway * 0.6f; r[2] = -0.58f;
                r[4] = 0.06f; r[5] = 0.70f;
            }
            case P_BED_SIDE -> {
                r[0] = -32f + br * 0.5f; r[1] = sg * 8f; r[2] = -0.62f;
                r[4] = -0.10f; r[5] = 0.70f;
            }
            case P_SWORD_PLANT -> {
                r[0] = 6f + br * 0.5f; r[1] = sg * 1.2f; r[2] = -0.56f;
            }
            case P_SWORD_REST -> {
                r[0] = -2.5f + br * 0.6f; r[1] = -sg * 1.5f + sg * sway * 0.8f;
                r[2] = -0.56f;
            }
            case P_AXE_REST -> {
                r[0] = -4.5f + br * 0.6f; r[1] = sg * 2.2f + sg * sway * 0.7f;
                r[2] = -0.56f;
            }
            case P_TOOL_LEAN -> {
                r[0] = 6f + br * 0.6f; r[1] = sg * 2f + sg * sway * 0.8f;
                r[2] = -0.56f;
            }
            case P_FISHING -> {
                r[0] = 3.5f + br * 0.5f; r[1] = sg * sway * 0.7f;
                r[2] = -0.66f; r[4] = 0.04f;
            }
            // Any other id only sets the ground-level seat height.
            default -> r[2] = -0.56f;
        }
    }

    /* ================== limbs ================== */

    static void parts(PlayerAnim.In in, float[] p) {
        // Weights below 0.001 leave the limb array untouched.
        float w = in.emoteW;
        if (w <= 0.001f) return;
        float t = in.emoteT;
        // Unlike root, s here already includes the emote weight w, because setArm, setLeg and the
        // additive offsets use s as their only blend factor.
        float s = PlayerAnim.smooth(PlayerAnim.clamp(t / SWITCH_LEN, 0f, 1f)) * w;
        int cur = valid(in.sitPose) ? in.sitPose : P_CHAIR_RELAXED;

        // Both poses start from separate copies of the same input array. Writing them in place
        // would layer the second pose's additive offsets on top of the first.
        if (in.sitSwitchT < 1f && valid(in.sitPosePrev) && in.sitPosePrev != cur) {
            float[] a = p.clone();
            float[] b = p.clone();
            poseParts(in, in.sitPosePrev, t, s, a);
            poseParts(in, cur, t, s, b);
            float sw = PlayerAnim.smooth(in.sitSwitchT);
            for (int i = 0; i < p.length; i++) p[i] = PlayerAnim.mix(a[i], b[i], sw);
        } else {
            poseParts(in, cur, t, s, p);
        }
    }

    /**
     * Index bases for the arm blocks (12 and 18) and leg blocks (24 and 30) swap for a left-handed
     * main arm. The sign sg mirrors the lateral values.
     */
    private static void poseParts(PlayerAnim.In in, int pose, float t, float s, float[] p) {
        boolean left = in.mainLeft;
        int main = left ? 18 : 12;
        int off = left ? 12 : 18;
        int mainLeg = left ? 30 : 24;
        int offLeg = left ? 24 : 30;
        float sg = left ? -1f : 1f;
        float br = sin(in.age * 0.09f) * 0.03f;
        // by is the current p[7], used as the base for each arm's second target value, so the arms
        // follow whatever that slot already holds.
        float by = p[7];

        switch (pose) {
            case P_CHAIR_RELAXED -> {
                /* legs swing with an occasional kick; arms slowly lean back */
                float kick = 0.14f * PlayerAnim.smooth((sin(t * 0.45f) + 0.2f) / 0.6f)
                    * PlayerAnim.smooth((t - 0.8f) / 0.6f);
                // This must match the curve in poseRoot, so the arms move back in step with the
                // root.
                float back = PlayerAnim.k(t % 10f, 5f, 0, 5.6f, 1f, 9f, 1f, 9.6f, 0)
                    * (t > 4f ? 1f : 0f);
                setLeg(p, mainLeg, -0.94f + kick * sin(t * 2.4f), sg * 0.16f, sg * 0.06f,
                    0, -0.6f, -1.4f, s);
                setLeg(p, offLeg, -0.94f - kick * sin(t * 2.4f), -sg * 0.16f, -sg * 0.06f,
                    0, -0.6f, -1.4f, s);
                // As back rises from 0 to 1, the arms blend from forward (-0.68) to 0.44 and
                // spread from 0.14 to 0.28.
                float ax = PlayerAnim.mix(-0.68f + br, 0.44f, back);
                float az = PlayerAnim.mix(0.14f, 0.28f, back);
                setArm(p, main, ax, by - sg * 0.16f * (1f - back), sg * az, s);
                setArm(p, off, ax, by + sg * 0.16f * (1f - back), -sg * az, s);
                p[6] = PlayerAnim.mix(p[6], 0.04f - 0.14f * back, s);
                p[0] += (-0.2f * back + 0.04f * (1f - back)) * s;
                p[1] += sg * 0.28f * sin(t * 0.4f) * s * (1f - back);
            }
            case P_CHAIR_CROSSED -> {
                float bob = sin(t * 2.6f) * 0.075f;
                float nod = PlayerAnim.k(t % 7.5f, 3f, 0, 3.4f, 0.1f, 3.9f, 0);
                /* main leg crossed over the other */
                setLeg(p, mainLeg, -1.08f + bob, -sg * 0.28f, -sg * 0.12f, -sg * 0.4f, -1.6f, -1.8f, s);
                setLeg(p, offLeg, -0.92f, sg * 0.08f, 0, 0, -0.6f, -1.2f, s);
                /* hands brought together in front */
                setArm(p, main, -1.18f + br * 0.5f, by - sg * 0.64f, -sg * 0.14f, s);
                setArm(p, off, -1.12f + br * 0.5f, by + sg * 0.60f, sg * 0.14f, s);
                /* bent forearms */
                p[main + 3] = PlayerAnim.mix(p[main + 3], p[main + 3] + sg * 0.6f, s);
                p[off + 3] = PlayerAnim.mix(p[off + 3], p[off + 3] - sg * 0.6f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -1.4f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -1.2f, s);
                p[6] = PlayerAnim.mix(p[6], -0.04f + br * 0.4f, s);
                p[0] += (0.06f + nod) * s;
                p[1] += sg * 0.25f * sin(t * 0.35f) * s;
            }
            case P_CHAIR_LOUNGE -> {
                /* body turned sideways */
                EmoteAnim.turnBody(p, by + sg * 0.18f * s);
                by = p[7];
                // by is re-read after turnBody changes p[7], so the arm targets follow the turned
                // body.
                setLeg(p, mainLeg, -1.02f + 0.04f * sin(t * 1.4f), sg * 0.22f, sg * 0.08f,
                    0, -0.8f, -1.4f, s);
                setLeg(p, offLeg, -0.88f, -sg * 0.24f, -sg * 0.10f, 0, -0.8f, -1.6f, s);
                setArm(p, main, -0.28f + br * 0.4f, by - sg * 0.24f, sg * 0.48f, s);
                setArm(p, off, -0.68f + br, by + sg * 0.22f, -sg * 0.14f, s);
                p[main + 4] = PlayerAnim.mix(p[main + 4], -1.2f, s);
                p[6] = PlayerAnim.mix(p[6], -0.06f, s);
                p[2] += sg * 0.14f * s;
                p[0] += 0.06f * s;
            }
            case P_CHAIR_ELBOWS -> {
                /* forward lean with swinging legs, leaning further now and then */
                float sway = 0.14f * sin(t * 1.9f);
                float peer = hold(t % 8.5f, 2.5f, 3.2f, 5.8f, 6.6f);
                setLeg(p, mainLeg, -0.96f + sway, sg * 0.18f, sg * 0.06f, 0, -0.6f, -1.4f, s);
                setLeg(p, offLeg, -0.96f - sway, -sg * 0.18f, -sg * 0.06f, 0, -0.6f, -1.4f, s);
                setArm(p, main, -1.04f + br * 0.5f, by - sg * 0.28f, sg * 0.14f, s);
                setArm(p, off, -1.02f + br * 0.5f, by + sg * 0.28f, -sg * 0.14f, s);
                p[6] = PlayerAnim.mix(p[6], 0.22f + 0.06f * peer, s);
                p[0] += (0.14f + 0.22f * peer) * s;
                p[1] += sg * 0.28f * sin(t * 0.45f) * s;
            }
            case P_GROUND_CROSS -> {
                setLeg(p, mainLeg, -1.36f, -sg * 0.12f, -sg * 0.12f, -sg * 0.6f, -1.2f, -2.0f, s);
                setLeg(p, offLeg, -1.44f, -sg * 0.28f, -sg * 0.08f, sg * 0.4f, -0.4f, -0.4f, s);
                setArm(p, main, -0.78f + br, by - sg * 0.18f, sg * 0.18f, s);
                setArm(p, off, -0.78f + br, by + sg * 0.18f, -sg * 0.18f, s);
                p[6] = PlayerAnim.mix(p[6], 0.04f, s);
                p[0] += 0.05f * s;
                p[2] += sg * 0.08f * sin(t * 0.5f) * s;
            }
            case P_GROUND_LEAN_BACK -> {
                // Only the positive half of the wave is kept, so the foot taps upward and rests at
                // zero the rest of the time.
                float tap = Math.max(0f, sin(t * 2.8f)) * 0.04f;
                setLeg(p, mainLeg, -1.28f + tap, sg * 0.16f, 0, 0, -2.0f, -2.0f, s);
                setLeg(p, offLeg, -1.44f, -sg * 0.22f, -sg * 0.08f, 0, -0.4f, -0.6f, s);
                /* raised arms with bent forearms = hands behind the head */
                setArm(p, main, 0.56f, by + sg * 0.12f, sg * 0.24f, s);
                setArm(p, off, 0.56f, by - sg * 0.12f, -sg * 0.24f, s);
                // Both forearms bend strongly (2.2) on top of the raised upper arms.
                p[main + 4] = PlayerAnim.mix(p[main + 4], 2.2f, s);
                p[off + 4] = PlayerAnim.mix(p[off + 4], 2.2f, s);
                p[6] = PlayerAnim.mix(p[6], -0.12f + br * 0.4f, s);
                p[0] += (-0.14f + 0.04f * sin(t * 0.5f)) * s;
                p[1] += sg * 0.28f * sin(t * 0.35f) * s;
            }
            case P_GROUND_HUG_KNEES -> {
                float rock = sin(t * 0.85f);
                setLeg(p, mainLeg, -1.32f, sg * 0.12f, sg * 0.04f, 0, -2.4f, -2.4f, s);
                setLeg(p, offLeg, -1.32f, -sg * 0.12f, -sg * 0.04f, 0, -2.4f, -2.4f, s);
                setArm(p, main, -1.18f + br * 0.5f, by - sg * 0.42f, sg * 0.12f, s);
                setArm(p, off, -1.14f + br * 0.5f, by + sg * 0.42f, -sg * 0.12f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -1.2f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -1.2f, s);
                p[6] = PlayerAnim.mix(p[6], 0.20f, s);
                p[0] += (0.20f + 0.05f * sin(t * 0.6f)) * s;
                p[2] += sg * rock * 0.08f * s;
            }
            case P_GROUND_KNEEL -> {
                setLeg(p, mainLeg, -1.24f, sg * 0.24f, 0, 0, -2.2f, -2.0f, s);
                setLeg(p, offLeg, -1.42f, -sg * 0.28f, -sg * 0.08f, 0, -0.6f, -0.8f, s);
                setArm(p, main, -0.96f + br * 0.5f, by - sg * 0.18f, sg * 0.14f, s);
                setArm(p, off, -0.74f + br * 0.5f, by + sg * 0.24f, -sg * 0.18f, s);
                p[6] = PlayerAnim.mix(p[6], 0.12f + br * 0.3f, s);
                p[1] += sg * 0.32f * sin(t * 0.45f) * s;
            }
            case P_WARM -> {
                float rub = hold(t % 7f, 2.2f, 2.6f, 5.2f, 5.7f);
                // A fast oscillation whose amplitude follows rub, so it only shows inside the rub
                // window. The two arms get opposite signs.
                float rubOsc = sin(t * 13.5f) * 0.10f * rub;
                float spark = PlayerAnim.k(t % 9f, 6.8f, 0, 6.95f, 1f, 7.35f, 0) * (t > 3f ? 1f : 0f);
                setLeg(p, mainLeg, -1.36f, sg * 0.22f, sg * 0.08f, 0, -1.0f, -1.2f, s);
                setLeg(p, offLeg, -1.42f, -sg * 0.24f, -sg * 0.08f, 0, -0.6f, -0.8f, s);
                // The hands move inward from 0.18 to 0.32 while rubbing, and the spread on the
                // third axis falls to zero.
                float inY = PlayerAnim.mix(0.18f, 0.32f, rub);
                setArm(p, main, -1.32f + rubOsc - 0.35f * spark + br, by - sg * inY,
                    sg * (0.14f * (1f - rub)), s);
                setArm(p, off, -1.32f - rubOsc - 0.15f * spark + br, by + sg * inY,
                    -sg * (0.14f * (1f - rub)), s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -0.8f + 0.6f * spark, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -0.8f + 0.3f * spark, s);
                p[6] = PlayerAnim.mix(p[6],
                    0.14f + 0.05f * rub - 0.08f * spark, s);
                p[0] += (0.12f + 0.06f * rub - 0.12f * spark) * s;
                p[2] += sg * 0.07f * sin(t * 0.7f) * s;
            }
            case P_PERCH_BALANCE -> {
                float swing = 0.16f * sin(t * 2.1f);
                setLeg(p, mainLeg, -0.82f + swing, sg * 0.18f, sg * 0.10f, 0, -0.4f, -1.2f, s);
                setLeg(p, offLeg, -0.82f - swing, -sg * 0.18f, -sg * 0.10f, 0, -0.4f, -1.2f, s);
                setArm(p, main, -0.22f + br, by - sg * 0.12f, sg * 0.20f, s);
                setArm(p, off, -0.18f + br, by + sg * 0.12f, -sg * 0.20f, s);
                p[main + 4] = PlayerAnim.mix(p[main + 4], 1.4f, s);
                p[off + 4] = PlayerAnim.mix(p[off + 4], 1.4f, s);
                p[6] = PlayerAnim.mix(p[6], 0.04f, s);
                p[0] += 0.06f * s;
                p[1] += sg * 0.32f * sin(t * 0.4f) * s;
            }
            case P_PERCH_CROUCH -> {
                float dangle = 0.12f * sin(t * 1.8f);
                setLeg(p, mainLeg, -1.16f, sg * 0.16f, 0, 0, -1.8f, -1.8f, s);
                setLeg(p, offLeg, -0.96f + dangle, -sg * 0.16f, -sg * 0.08f, 0, -0.6f, -1.2f, s);
                setArm(p, main, -1.08f + br * 0.5f, by - sg * 0.26f, sg * 0.14f, s);
                setArm(p, off, -1.04f + br * 0.5f, by + sg * 0.26f, -sg * 0.14f, s);
                p[6] = PlayerAnim.mix(p[6], 0.20f, s);
                p[0] += 0.12f * s;
                p[1] += sg * 0.35f * sin(t * 0.45f) * s;
            }
            case P_BED_BACK -> {
                setLeg(p, mainLeg, -0.08f, sg * 0.14f, sg * 0.06f, 0, 0.2f, 0.0f, s);
                setLeg(p, offLeg, -0.04f, -sg * 0.12f, -sg * 0.05f, 0, 0.2f, 0.0f, s);
                setArm(p, main, -0.14f + br * 0.3f, by - sg * 0.14f, sg * 0.18f, s);
                setArm(p, off, -0.42f + br * 0.4f, by + sg * 0.52f, -sg * 0.12f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -0.8f, s);
                // Unlike the seated poses, the bed poses blend p[0] and p[1] toward fixed values
                // instead of adding to them, so the input in those slots fades out.
                p[0] = PlayerAnim.mix(p[0], 0.28f + br * 0.5f, s);
                p[1] = PlayerAnim.mix(p[1], 0.0f, s);
                p[2] += sg * 0.06f * s;
            }
            case P_BED_STARGAZE -> {
                /* arms folded over the chest */
                float rock = sin(t * 1.4f) * 0.04f;
                setLeg(p, mainLeg, -0.14f + rock, -sg * 0.22f, -sg * 0.10f, -sg * 0.4f, -0.4f, -0.4f, s);
                setLeg(p, offLeg, -0.04f - rock * 0.5f, sg * 0.08f, 0, 0, 0.2f, 0.0f, s);
                setArm(p, main, -0.52f + br * 0.3f, by - sg * 0.56f, -sg * 0.12f, s);
                setArm(p, off, -0.48f + br * 0.3f, by + sg * 0.54f, sg * 0.12f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -1.0f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -1.0f, s);
                p[0] = PlayerAnim.mix(p[0], 0.16f + br * 0.5f, s);
                p[1] = PlayerAnim.mix(p[1],
                    sg * 0.14f * sin(t * 0.4f), s);
            }
            case P_BED_SIDE -> {
                // Same body turn as P_CHAIR_LOUNGE. The following line re-reads p[7] for the same
                // reason.
                EmoteAnim.turnBody(p, by + sg * 0.18f * s);
                by = p[7];
                setLeg(p, mainLeg, -1.12f, sg * 0.18f, sg * 0.08f, 0, -1.6f, -1.6f, s);
                setLeg(p, offLeg, -0.84f, -sg * 0.14f, -sg * 0.06f, 0, -0.4f, -0.8f, s);
                setArm(p, main, 0.38f + br * 0.3f, by + sg * 0.12f, sg * 0.28f, s);
                setArm(p, off, -0.54f + br * 0.4f, by + sg * 0.28f, -sg * 0.12f, s);
                p[main + 4] = PlayerAnim.mix(p[main + 4], 1.4f, s);
                p[0] = PlayerAnim.mix(p[0], 0.24f, s);
                p[2] += -sg * 0.12f * s;
            }
            case P_SWORD_PLANT -> {
                // After t passes 3, lookUp rises to 1 during 5.2 to 7.5 of each 9-unit cycle. It
                // lowers p[6] and tips p[0] from +0.20 toward -0.04.
                float lookUp = hold(t % 9f, 4.5f, 5.2f, 7.5f, 8.2f) * (t > 3f ? 1f : 0f);
                setLeg(p, mainLeg, -1.34f, sg * 0.38f, sg * 0.08f, 0, -1.0f, -1.0f, s);
                setLeg(p, offLeg, -1.4f, -sg * 0.38f, -sg * 0.08f, 0, -0.6f, -0.8f, s);
                setArm(p, main, -1.08f + br * 0.4f, by - sg * 0.50f, -sg * 0.16f, s);
                setArm(p, off, -1.06f + br * 0.4f, by + sg * 0.52f, sg * 0.16f, s);
                /* elbows pushed out */
                p[main + 3] = PlayerAnim.mix(p[main + 3], p[main + 3] + sg * 0.8f, s);
                p[off + 3] = PlayerAnim.mix(p[off + 3], p[off + 3] - sg * 0.8f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -1.2f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -1.2f, s);
                p[6] = PlayerAnim.mix(p[6], 0.14f - 0.06f * lookUp, s);
                p[0] += (0.20f - 0.24f * lookUp) * s;
            }
            case P_SWORD_REST -> {
                /* off hand now and then moves slowly back and forth */
                float wipe = sin(t * 1.6f) * 0.14f * hold(t % 6.5f, 1.5f, 2.0f, 4.8f, 5.4f);
                // wipe is non-zero only inside the 1.5 to 5.4 window of each 6.5-unit cycle. It
                // widens the off arm's target and feeds half of itself into p[1].
                setLeg(p, mainLeg, -1.36f, sg * 0.22f, sg * 0.08f, 0, -1.0f, -1.2f, s);
                setLeg(p, offLeg, -1.42f, -sg * 0.24f, -sg * 0.08f, 0, -0.6f, -0.8f, s);
                setArm(p, main, -0.88f + br * 0.5f, by - sg * 0.16f, sg * 0.12f, s);
                setArm(p, off, -0.92f + br * 0.5f, by + sg * (0.28f + wipe), -sg * 0.12f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -1.2f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -1.2f, s);
                p[6] = PlayerAnim.mix(p[6], 0.08f, s);
                p[0] += 0.14f * s;
                p[1] += sg * wipe * 0.5f * s;
            }
            case P_AXE_REST -> {
                setLeg(p, mainLeg, -1.32f, sg * 0.22f, sg * 0.08f, 0, -1.2f, -1.4f, s);
                setLeg(p, offLeg, -1.42f, -sg * 0.24f, -sg * 0.08f, 0, -0.4f, -0.6f, s);
                setArm(p, main, -1.34f + br * 0.4f, by - sg * 0.18f, -sg * 0.08f, s);
                setArm(p, off, -0.78f + br * 0.5f, by + sg * 0.18f, -sg * 0.14f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -0.8f, s);
                p[6] = PlayerAnim.mix(p[6], -0.04f, s);
                p[1] += sg * 0.25f * sin(t * 0.4f) * s;
            }
            case P_TOOL_LEAN -> {
                setLeg(p, mainLeg, -1.34f, sg * 0.38f, sg * 0.08f, 0, -1.0f, -1.0f, s);
                setLeg(p, offLeg, -1.4f, -sg * 0.38f, -sg * 0.08f, 0, -0.6f, -0.8f, s);
                setArm(p, main, -1.08f + br * 0.4f, by - sg * 0.50f, -sg * 0.16f, s);
                setArm(p, off, -1.06f + br * 0.4f, by + sg * 0.52f, sg * 0.16f, s);
                p[main + 3] = PlayerAnim.mix(p[main + 3], p[main + 3] + sg * 0.8f, s);
                p[off + 3] = PlayerAnim.mix(p[off + 3], p[off + 3] - sg * 0.8f, s);
                p[main + 5] = PlayerAnim.mix(p[main + 5], -1.2f, s);
                p[off + 5] = PlayerAnim.mix(p[off + 5], -1.2f, s);
                p[6] = PlayerAnim.mix(p[6], 0.14f, s);
                p[0] += 0.14f * s;
            }
            case P_FISHING -> {
                float swing = 0.10f * sin(t * 1.7f);
                // A small age-driven tremor plus a bite pulse late in each 6-unit cycle. The main
                // arm gets the full tug and the off arm half.
                float tug = sin(in.age * 0.18f) * 0.04f
                    + PlayerAnim.bite(t % 6f, 4.2f, 32f) * 0.14f;
                setLeg(p, mainLeg, -0.94f + swing, sg * 0.14f, sg * 0.08f, 0, -0.6f, -1.4f, s);
                setLeg(p, offLeg, -0.94f - swing, -sg * 0.14f, -sg * 0.08f, 0, -0.6f, -1.4f, s);
                setArm(p, main, -0.96f + tug + br * 0.5f, by - sg * 0.14f, sg * 0.08f, s);
                setArm(p, off, -0.82f + tug * 0.5f + br * 0.5f, by + sg * 0.32f, -sg * 0.12f, s);
                p[6] = PlayerAnim.mix(p[6], 0.08f, s);
                p[0] += (0.06f - tug * 0.4f) * s;
            }
            default -> { }
        }
    }

    /* ================== held item (handled at render time) ================== */

    /**
     * Moves and rotates the main-hand item for sitting poses that hold it in a
     * special way (local space: y = 0.625 puts the origin on the hand).
     * Only the main hand is touched, and only while the sitting emote is active.
     */
    public static void translateHandItem(PlayerAnim.In in, boolean mainHand, boolean leftArm, PoseStack ps) {
        // Acts only on the main hand, only while the active emote is 9 and only when its weight is
        // noticeable. Otherwise the PoseStack is left unchanged.
        if (!mainHand || in == null || in.emote != 9) return;
        if (in.emoteW <= 0.001f) return;
        // Same ease-in as parts, with the emote weight folded in, so the item correction grows
        // with the body pose.
        float s = PlayerAnim.smooth(PlayerAnim.clamp(in.emoteT / SWITCH_LEN, 0f, 1f)) * in.emoteW;
        float sg = leftArm ? -1f : 1f;
        float[] tr = new float[6]; // x, y, z, xRot, yRot, zRot
        int cur = valid(in.sitPose) ? in.sitPose : P_CHAIR_RELAXED;
        poseHandItem(cur, sg, tr);
        if (in.sitSwitchT < 1f && valid(in.sitPosePrev) && in.sitPosePrev != cur) {
            float[] prev = new float[6];
            poseHandItem(in.sitPosePrev, sg, prev);
            float sw = PlayerAnim.smooth(in.sitSwitchT);
            for (int i = 0; i < 6; i++) tr[i] = PlayerAnim.mix(prev[i], tr[i], sw);
        }
        // Poses without a hand-item entry produce all-zero rotations and return here, which also
        // skips their translation offsets.
        if (Math.abs(tr[3]) + Math.abs(tr[4]) + Math.abs(tr[5]) < 0.01f) return;

        // One sixteenth of a block toward the arm side: negative x for the right arm, positive for
        // the left.
        float gx = (leftArm ? 1f : -1f) / 16f; // hand render offset (model units/16)
        // Moves to the hand pivot plus the scaled offsets, rotates, then moves back by the pivot
        // only. The rotations therefore act about the hand while the scaled offsets tr[0..2] stay
        // applied.
        ps.m_252880_(gx + tr[0] * s, 0.625f + tr[1] * s, -0.125f + tr[2] * s);
        // The rotation order is yaw (tr[4]), then x (tr[3]), then z (tr[5]), in degrees scaled by
        // s. Reordering these calls gives a different result because rotations do not commute.
        if (tr[4] != 0f) ps.m_252781_(Axis.f_252436_.m_252977_(tr[4] * s));
        if (tr[3] != 0f) ps.m_252781_(Axis.f_252529_.m_252977_(tr[3] * s));
        if (tr[5] != 0f) ps.m_252781_(Axis.f_252403_.m_252977_(tr[5] * s));
        ps.m_252880_(-gx, -0.625f, 0.125f);
    }

    /**
     * Only the sword, axe and tool poses have entries. P_SWORD_PLANT and P_TOOL_LEAN use identical
     * values, and sg mirrors the yaw and roll for a left arm.
     */
    private static void poseHandItem(int pose, float sg, float[] tr) {
        /* Corrections are scaled by the transition weight. */
        switch (pose) {
            case P_SWORD_PLANT -> {
                tr[0] = 0f; tr[1] = -0.04f; tr[2] = -0.02f;
                tr[3] = 148f; tr[5] = -sg * 16f;
            }
            case P_SWORD_REST -> {
                tr[0] = sg * 0.02f; tr[1] = 0.02f; tr[2] = -0.04f;
                tr[3] = 20f; tr[4] = -sg * 78f; tr[5] = sg * 52f;
            }
            case P_AXE_REST -> {
                tr[0] = 0f; tr[1] = 0.02f; tr[2] = -0.02f;
                tr[3] = -52f; tr[4] = 0f; tr[5] = 0f;
            }
            case P_TOOL_LEAN -> {
                tr[0] = 0f; tr[1] = -0.04f; tr[2] = -0.02f;
                tr[3] = 148f; tr[5] = -sg * 16f;
            }
            default -> { }
        }
    }

    /* ================== primitives ================== */

    private static void setArm(float[] p, int at, float x, float y, float z, float w) {
        // Three consecutive slots from at are blended toward absolute targets by w, so w = 0 keeps
        // the input and w = 1 replaces it.
        p[at] = PlayerAnim.mix(p[at], x, w);
        p[at + 1] = PlayerAnim.mix(p[at + 1], y, w);
        p[at + 2] = PlayerAnim.mix(p[at + 2], z, w);
    }

    /** Blends the leg rotation toward the target and adds a weighted position offset. */
    private static void setLeg(float[] p, int at, float xRot, float yRot, float zRot,
                               float dx, float dy, float dz, float w) {
        // The three rotations are blended toward absolute targets, while the next three slots
        // receive w-weighted additions. Calling this twice on one leg doubles the position offset
        // but not the rotation.
        p[at] = PlayerAnim.mix(p[at], xRot, w);
        p[at + 1] = PlayerAnim.mix(p[at + 1], yRot, w);
        p[at + 2] = PlayerAnim.mix(p[at + 2], zRot, w);
        p[at + 3] += dx * w;
        p[at + 4] += dy * w;
        p[at + 5] += dz * w;
    }

    /** Rises from 0 to 1 over [a,b] and falls back to 0 over [c,d]. */
    private static float hold(float t, float a, float b, float c, float d) {
        // Requires b > a and d > c, otherwise the division is by zero. With (2.2, 2.6, 5.2, 5.7),
        // the value is 1 between 2.6 and 5.2 and falls to 0 by 5.7.
        return PlayerAnim.smooth((t - a) / (b - a)) * (1f - PlayerAnim.smooth((t - c) / (d - c)));
    }

    /**
     * Float wrapper around Math.sin, so the pose curves avoid casts at every call.
     */
    private static float sin(float x) { return (float) Math.sin(x); }
}
