/*
 * Predicts and draws the flight of a ready ranged shot, and tracks the local player's fired arrows
 * to confirm hits. shot() decides whether a shot is ready and gives its speed, gravity and charge.
 * predict() steps that shot through the world, using block and entity sweeps, and writes the
 * shared PATH and impact fields. render() rebuilds and draws that path as dashes each frame, and
 * OVERLAY reads the same impact fields for its HUD marks. tick() runs once per game tick: it
 * advances the show/hide fade, plays the full-draw cue and ages the ARROWS list that joined()
 * fills. All state is static; reset() clears most of it.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.joml.Matrix4f;

/**
 * The bow/trident/crossbow trajectory sight. Client-side render only.
 *
 * A predicted arc from the launch point to the first hit, with a colored
 * impact ring and a distance readout under the crosshair. It appears only
 * while a shot is ready: a bow being drawn, a trident being charged, or a
 * charged crossbow.
 *
 * The line is drawn as crawling dashes, fades in past a few blocks from the
 * eye, and brightens with draw power. The HUD ({@link #OVERLAY}) adds a draw
 * ring in third person, a diamond at off-center impacts, and a flash around
 * the crosshair (plus a local sound) when one of the player's arrows hits.
 */
public final class BowSight {
    /**
     * No instances; every entry point and all state are static.
     */
    private BowSight() {}

    /**
     * Tags for Shot.kind. ROCKET is the only kind built with zero gravity, and the only one that
     * predict() caps at 40 steps instead of 160.
     */
    static final byte BOW = 0, CROSSBOW = 1, TRIDENT = 2, ROCKET = 3;

    /**
     * One render type shared by every ribbon, ring band and core quad. render() takes a single
     * consumer for it and flushes it once at the end.
     */
    private static final RenderType LINE = RenderType.m_110502_();

    /**
     * World-space polyline rebuilt by every predict() call. The first point is always the launch
     * point, and the last is the impact when one was found. render() clears it whenever the sight
     * is hidden.
     */
    private static final List<Vec3> PATH = new ArrayList<>();
    /**
     * Set together by predict(). impactFace is set only for block hits and impactEntity only for
     * entity hits. Both stay null, along with impact, when no hit occurs within the step limit.
     */
    private static Vec3 impact;
    private static Direction impactFace;
    private static Entity impactEntity;
    /**
     * Straight-line distance from launch to impact, not the arc length, or -1 when there is no
     * impact. The HUD shows the readout only when this is above zero.
     */
    private static float impactDist;
    /**
     * Result of the most recent visibility test in render(), exposed through showing().
     */
    private static boolean showing;

    /** Fade in the tick a shot becomes ready, out when it isn't (partial-tick lerped). */
    private static float shownW, shownWO;
    /**
     * Full-draw state from the previous tick, so the cue fires only on the tick power first
     * reaches full.
     */
    private static boolean wasFull;

    /** Last confirmed hit, for the crosshair flash. */
    private static int hitAt = -1000;
    /**
     * Captured from the struck entity's m_21224_ at hit time. It selects the flash color and the
     * volume and pitch of the hit sound.
     */
    private static boolean hitKill;
    /**
     * Counters that tick() only ever increments; reset() leaves them alone.
     */
    static int hits, fullCues;
    /** Last recorded arrow landing, launch point and predicted impact (world space). */
    static Vec3 lastLanding, lastLaunch, lastPredicted;

    /** A shot in progress: kind, launch speed, per-tick gravity and charge. */
    record Shot(byte kind, float speed, float gravity, float power) {
        /**
         * Uses a 0.999 threshold rather than 1 so a float charge a hair under one still counts as
         * full.
         */
        boolean full() { return power >= 0.999f; }
    }

    /** Whether the sight is enabled in the config. */
    static boolean on() { return PlayerAnimConfig.bowSight(); }

    /** The drawn bow, charging trident or charged crossbow, or null when no shot is ready. */
    static Shot shot(LocalPlayer p, int ahead) {
        // No shot when there is no player, when m_5833_ is true, or when m_6084_ is false.
        if (p == null || p.m_5833_() || !p.m_6084_()) return null;

        // Bows and tridents count only as the stack currently in use. Otherwise the empty stack is
        // tested, which matches neither branch.
        ItemStack use = p.m_6117_() ? p.m_21211_() : ItemStack.f_41583_;
        if (use.m_41720_() instanceof BowItem) {
            // ahead shifts the charge count forward by that many ticks. Launch speed is power
            // times 3, so a bow at power 0.5 launches at 1.5 blocks per tick.
            float pow = Ballistics.bowPower(p.m_21252_() + ahead);
            return new Shot(BOW, pow * Ballistics.BOW_SPEED, Ballistics.ARROW_GRAVITY, pow);
        }
        // The trident branch applies only when EnchantmentHelper.m_44932_ returns 0 or less. An
        // enchanted trident in use falls through, skips the crossbow check because an item is in
        // use, and ends as null.
        if (use.m_41720_() instanceof TridentItem && net.minecraft.world.item.enchantment.EnchantmentHelper
                .m_44932_(use) <= 0) {
            // Trident charge ramps linearly over 10 ticks, so 5 ticks gives 0.5. The speed stays
            // 2.5 whatever the charge.
            float pow = Mth.m_14036_((p.m_21252_() + ahead) / 10f, 0f, 1f);
            return new Shot(TRIDENT, Ballistics.TRIDENT_SPEED, 0.05f, pow);
        }
        // Crossbows are checked only while nothing is in use. Hands are tried in
        // InteractionHand.values() order, and the first crossbow passing m_40932_ wins.
        if (!p.m_6117_()) {
            for (InteractionHand h : InteractionHand.values()) {
                ItemStack s = p.m_21120_(h);
                if (s.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(s)) {
                    // A crossbow where m_40871_ matches Items.f_42688_ becomes a ROCKET shot at
                    // 1.6 with no gravity. Any other loaded crossbow is 3.15 with 0.05 gravity.
                    // Both are always at full power.
                    boolean rocket = CrossbowItem.m_40871_(s, Items.f_42688_);
                    return rocket
                            ? new Shot(ROCKET, 1.6f, 0f, 1f)
                            : new Shot(CROSSBOW, Ballistics.CROSSBOW_SPEED, Ballistics.ARROW_GRAVITY, 1f);
                }
            }
        }
        return null;
    }

    // === Aim lift ===
    // Solves the launch pitch whose arc crosses the target height at the
    // target's horizontal distance.

    /** Pitch that lands the arc on {@code at}, or NaN with assist off, no
     *  ready shot, or a shot without gravity or too slow to solve. */
    static float liftedPitch(LocalPlayer p, Vec3 at) {
        if (at == null || !PlayerAnimConfig.bowAssist()) return Float.NaN;
        Shot s = shot(p, 0);
        // The 0.3 speed floor also rejects bows drawn below power 0.1, because 0.3 / 3 = 0.1.
        if (s == null || s.gravity <= 0f || s.speed < 0.3f) return Float.NaN;   // rockets fly straight
        Vec3 l = launch(p);
        // Only the horizontal distance feeds the solver. The height difference is passed
        // separately, along with a drag factor of 0.99.
        double dx = at.f_82479_ - l.f_82479_, dz = at.f_82481_ - l.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        float pitch = Ballistics.solvePitch(s.speed, s.gravity, Ballistics.AIR_DRAG, dist, at.f_82480_ - l.f_82480_);
        if (Float.isNaN(pitch)) {
            // Beyond arc range: aim 35° above the straight line, at most 80° up.
            float straight = (float) -Math.toDegrees(Math.atan2(at.f_82480_ - l.f_82480_, dist));
            pitch = Math.max(-80f, straight - 35f);
        }
        // Both the solver result and the fallback are finally kept within ±89.
        return Mth.m_14036_(pitch, -89f, 89f);
    }

    /** Launch point: 0.1 below the eye. */
    static Vec3 launch(LocalPlayer p) {
        return new Vec3(p.m_20185_(), p.m_20188_() - 0.10, p.m_20189_());
    }

    /**
     * Simulates the shot tick by tick. Each step casts a block ray from a to a+vel, sweeps
     * entities along the part before any block hit, then advances pos and vel with
     * Ballistics.step. The outputs are cleared first so a stale impact never survives a miss.
     */
    private static void predict(Minecraft mc, LocalPlayer p, Shot s, float pt) {
        PATH.clear();
        impact = null;
        impactFace = null;
        impactEntity = null;

        // Position is lerped by pt between previous-tick and current coordinates so the arc
        // doesn't jump between ticks. The height uses the same 0.10 drop below the eye offset as
        // launch().
        Vec3 start = new Vec3(
                Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
                Mth.m_14139_(pt, p.f_19855_, p.m_20186_()) + p.m_20192_() - 0.10,
                Mth.m_14139_(pt, p.f_19856_, p.m_20189_()));
        // The direction comes from the view angles at pt, and velocity is that direction scaled by
        // the shot speed.
        double[] d = Ballistics.dir(p.m_5675_(pt), p.m_5686_(pt));
        double[] pos = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] vel = {d[0] * s.speed, d[1] * s.speed, d[2] * s.speed};
        PATH.add(start);
        lastLaunch = start;

        // Each step adds one point, so PATH holds at most 161 points, or 41 for rockets.
        int max = s.kind == ROCKET ? 40 : 160;
        for (int i = 0; i < max; i++) {
            Vec3 a = new Vec3(pos[0], pos[1], pos[2]);
            Vec3 b = a.m_82520_(vel[0], vel[1], vel[2]);
            // Fluid.NONE means water surfaces never stop the arc; water only changes drag below.
            BlockHitResult bh = mc.f_91073_.m_45547_(new ClipContext(a, b,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // The entity sweep ends at the block hit point, so entities behind a wall are ignored.
            Vec3 end = bh.m_6662_() != HitResult.Type.MISS ? bh.m_82450_() : b;

            // Sweep for the first entity along the segment, skipping the
            // shooter, its vehicle, spectators and dropped items.
            EntityHitResult eh = ProjectileUtil.m_37304_(mc.f_91073_, p, a, end,
                    new AABB(a, end).m_82400_(1.0),
                    e -> e != p && e != p.m_20202_() && !e.m_5833_() && e.m_6087_() && e.m_6084_()
                            && !(e instanceof net.minecraft.world.entity.item.ItemEntity));
            // An entity hit takes priority within a step. The sweep stopped at any block hit, so
            // that entity lies before the block.
            if (eh != null) {
                impact = eh.m_82450_();
                impactEntity = eh.m_82443_();
                PATH.add(impact);
                break;
            }
            if (bh.m_6662_() != HitResult.Type.MISS) {
                impact = bh.m_82450_();
                impactFace = bh.m_82434_();
                PATH.add(impact);
                break;
            }
            // Drag step: water bleeds more, a trident barely at all.
            boolean water = mc.f_91073_.m_6425_(net.minecraft.core.BlockPos.m_274446_(b))
                    .m_205070_(net.minecraft.tags.FluidTags.f_13131_);
            net.evviria.recrafted.client.Ballistics.step(pos, vel, s.gravity,
                    water ? (s.kind == TRIDENT ? 0.99f : Ballistics.WATER_DRAG) : Ballistics.AIR_DRAG);
            PATH.add(b);
            if (pos[1] < mc.f_91073_.m_141937_() - 8) break;   // fell out of the world
        }

        // Recorded even when null, so lastPredicted also clears on a miss.
        impactDist = impact == null ? -1f : (float) impact.m_82554_(start);
        lastPredicted = impact;
    }

    // === Per-tick simulation: fade target + fired-arrow tracking ===
    /** The last predicted impact point. */
    static Vec3 impact() { return impact; }
    /** Re-runs the prediction at the current aim (partial tick 1) and returns the impact point. */
    static Vec3 predictTick(Minecraft mc, LocalPlayer p) {
        // Partial tick 1 starts the prediction from the current position, with no interpolation.
        // It overwrites the same shared PATH and impact that render() and the HUD read.
        Shot s = shot(p, 0);
        if (s == null || mc.f_91073_ == null) return null;
        predict(mc, p, s, 1f);
        return impact;
    }
    static Entity impactEntity() { return impactEntity; }
    /**
     * Per-arrow bookkeeping. still counts consecutive motionless ticks and gone counts ticks since
     * removal. vel keeps the last velocity seen while the arrow existed.
     */
    private static final class Tracked {
        final AbstractArrow arrow;
        final int born;
        Vec3 last, vel = Vec3.f_82478_;
        int still, gone;
        Tracked(AbstractArrow a, int born) { this.arrow = a; this.born = born; this.last = a.m_20182_(); }
    }

    /**
     * Filled by joined() and pruned by tick().
     */
    private static final List<Tracked> ARROWS = new ArrayList<>();

    static void tick(Minecraft mc, int now) {
        LocalPlayer p = mc.f_91074_;
        // The previous fade value is kept so render() and OVERLAY can lerp between the two by
        // partial tick.
        shownWO = shownW;
        Shot s = (p != null && on()) ? shot(p, 0) : null;
        // The fade rises 0.25 per tick, so 4 ticks to full. It falls 0.34 per tick, so from 1 it
        // reaches 0 on the third tick (1 − 1.02, clamped).
        shownW = Mth.m_14036_(shownW + (s != null ? 0.25f : -0.34f), 0f, 1f);

        // Full-draw cue: a soft local ping the moment a bow reaches full power.
        boolean full = s != null && s.kind == BOW && s.full();
        // Fires only on the tick full draw begins. It is skipped without a player, though wasFull
        // still updates.
        if (full && !wasFull && p != null) {
            p.m_9236_().m_7785_(p.m_20185_(), p.m_20188_(), p.m_20189_(),
                    SoundEvents.f_11842_, SoundSource.PLAYERS, 0.22f, 1.75f, false);
            fullCues++;
        }
        wasFull = full;

        Iterator<Tracked> it = ARROWS.iterator();
        while (it.hasNext()) {
            Tracked t = it.next();
            AbstractArrow a = t.arrow;
            // While the arrow exists its velocity is refreshed. After removal the last value is
            // kept and gone counts up.
            if (!a.m_213877_()) t.vel = a.m_20184_();
            else t.gone++;

            // Hit truth: a living target struck along the arrow's corridor.
            LivingEntity hit = struck(mc, a.m_213877_() ? t.last : a.m_20182_(), t.vel);
            // Tracking ends at the first confirmed hit, or 5 ticks after removal with no hit.
            if (hit != null || t.gone >= 5) {
                if (hit != null) {
                    hits++;
                    // hitAt starts the 9-tick crosshair flash drawn by OVERLAY.
                    hitAt = now; hitKill = hit.m_21224_();
                    // Hits are counted even with the sight off; only the sound depends on on().
                    if (p != null && on())
                        p.m_9236_().m_7785_(p.m_20185_(), p.m_20188_(), p.m_20189_(),
                                SoundEvents.f_11686_, SoundSource.PLAYERS,
                                hitKill ? 0.4f : 0.25f, hitKill ? 0.8f : 1.25f, false);
                    // lastLanding is the arrow's last tracked position, not the struck entity's.
                    lastLanding = t.last;
                }
                it.remove();
            } else if (a.m_213877_()) {
                // removed: keep checking for a late hit for a few ticks.
            } else {
                Vec3 at = a.m_20182_();
                // Movement under 0.01 blocks (squared distance 1e-4) counts as still; any larger
                // move resets the count.
                t.still = at.m_82557_(t.last) < 1e-4 ? t.still + 1 : 0;
                t.last = at;
                // Three still ticks, or more than 200 ticks since joining, ends tracking and
                // records the landing.
                if (t.still >= 3 || now - t.born > 200) {   // grounded, or timed out
                    lastLanding = at;
                    it.remove();
                }
            }
        }
    }

    /** The closest recently hurt living entity inside the arrow's swept
     *  corridor, widened by 1.5 blocks. */
    private static LivingEntity struck(Minecraft mc, Vec3 at, Vec3 vel) {
        if (mc.f_91073_ == null) return null;
        // The box spans two ticks of travel, grown 1.5 on every side. With vel (1,0,0) it covers x
        // from −1.5 to +3.5 relative to at.
        AABB box = new AABB(at, at.m_82549_(vel.m_82490_(2.0))).m_82400_(1.5);
        LivingEntity best = null;
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, box,
                e1 -> e1 != mc.f_91074_ && e1.f_20916_ > 4)) {   // hurt within the last few ticks
            // Keeps the candidate nearest to at; on ties the earlier one in the list stays.
            if (best == null || e.m_20238_(at) < best.m_20238_(at)) best = e;
        }
        return best;
    }

    static void joined(EntityJoinLevelEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only arrows joining a level whose f_46443_ is set, and whose m_19749_ is the local
        // player, are tracked. Each is stamped with the current PlayerClient tick.
        if (e.getLevel().f_46443_ && e.getEntity() instanceof AbstractArrow a
                && mc.f_91074_ != null && a.m_19749_() == mc.f_91074_)
            ARROWS.add(new Tracked(a, PlayerClient.ticks()));
    }

    /**
     * Leaves the hit counters, hitAt, hitKill, impactFace and the last* vectors untouched.
     */
    static void reset() {
        ARROWS.clear();
        PATH.clear();
        impact = null;
        impactEntity = null;
        shownWO = shownW = 0f;
        wasFull = false;
    }

    static int pathPoints() { return PATH.size(); }
    static boolean showing() { return showing; }

    // === Rendering ===

    public static void render(RenderLevelStageEvent e) {
        // The handler is called for every stage but draws only after particles.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        float pt = e.getPartialTick();

        // Hidden without a ready shot or while the HUD is hidden.
        Shot s = (on() && p != null && mc.f_91073_ != null) ? shot(p, 0) : null;
        // speed > 0.05 also hides a bow drawn below power of about 0.017. The f_92062_ flag hides
        // it too.
        showing = s != null && s.speed > 0.05f && !mc.f_91066_.f_92062_;
        // Clearing impact here also removes the HUD distance readout at once.
        if (!showing) {
            PATH.clear();
            impact = null;
            return;
        }

        // Predicts again every frame at the frame's partial tick, replacing whatever predictTick
        // left.
        predict(mc, p, s, pt);
        float w = Mth.m_14179_(pt, shownWO, shownW);          // eased show/hide
        // Needs at least two points to form a segment.
        if (w <= 0.01f || PATH.size() < 2) return;

        boolean first = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        float t = PlayerClient.ticks() + pt;

        // Color: red on a living target, gold at full bow draw, else pale blue.
        float[] col = impactEntity instanceof LivingEntity ? new float[]{1f, 0.42f, 0.32f}
                : (s.full() && s.kind == BOW) ? new float[]{1f, 0.84f, 0.42f}
                : new float[]{0.72f, 0.88f, 1f};
        // Bow alpha scales with power: 0.6 at half draw and 0.85 at full. Other shots use 0.8. All
        // are multiplied by the fade.
        float alpha = w * (s.kind == BOW ? 0.35f + 0.50f * s.power : 0.80f);

        Camera cam = e.getCamera();
        Vec3 c = cam.m_90583_();
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        // Subtracting the camera position lets world-space vertices be written as-is.
        ps.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);
        Matrix4f m = ps.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        VertexConsumer vc = buf.m_6299_(LINE);

        double skip = first ? 2.4 : 1.4;          // no dashes this close to the eye
        double dash = 0.32, gap = 0.26;            // in blocks
        // The dash pattern repeats every 0.58 blocks and crawls 0.06 blocks per tick, about 9.7
        // ticks per cycle.
        double phase = (t * 0.06) % (dash + gap);  // slow crawl along the arc
        double along = 0;

        // along is the arc length up to the start of segment i, so dashes continue across segment
        // joints.
        for (int i = 0; i + 1 < PATH.size(); i++) {
            Vec3 a = PATH.get(i), b = PATH.get(i + 1);
            double len = a.m_82554_(b);
            if (len < 1e-6) continue;
            Vec3 dir = b.m_82546_(a).m_82490_(1.0 / len);
            double s0 = 0;
            while (s0 < len) {
                // Java's % keeps the dividend's sign, so a negative remainder is wrapped back into
                // [0, 0.58).
                double cyc = ((along + s0) - phase) % (dash + gap);
                if (cyc < 0) cyc += dash + gap;
                // rest is the distance to the next dash/gap boundary. For example, cyc 0.1 lies
                // inside a dash and leaves 0.22; cyc 0.4 lies in the gap and leaves 0.18.
                double rest = cyc < dash ? (dash - cyc) : (dash + gap - cyc);
                double s1 = Math.min(len, s0 + rest);
                if (cyc < dash) {                   // inside a dash: draw it
                    double from = along + s0;
                    // The test uses where the dash begins, so a dash straddling the skip distance
                    // is dropped whole.
                    if (from > skip) {              // fade in past the skip zone
                        // Opacity reaches full 1.5 blocks past the skip zone, which is 3.9 blocks
                        // out in first person.
                        float fadeIn = (float) Mth.m_14008_((from - skip) / 1.5, 0.0, 1.0);
                        // Fade the far end down to 15 % between 60 and 90 blocks.
                        float fadeFar = (float) Mth.m_14008_(1.0 - (from - 60.0) / 30.0, 0.15, 1.0);
                        ribbon(vc, m, c, a.m_82549_(dir.m_82490_(s0)), a.m_82549_(dir.m_82490_(s1)),
                                0.035f, col, alpha * fadeIn * fadeFar);
                    }
                }
                // The tiny nudge guarantees the loop advances even when s1 lands exactly on a
                // boundary.
                s0 = s1 + 1e-6;
            }
            along += len;
        }

        if (impact != null) ring(vc, m, c, impact, impactFace, impactEntity, col, w, t);

        ps.m_85849_();
        // Flushes the LINE batch after the matrix pop; the vertices were already transformed.
        buf.m_109912_(LINE);
    }

    /** One camera-facing ribbon segment as a double-sided quad. */
    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 a, Vec3 b,
                               float half, float[] col, float al) {
        Vec3 d = b.m_82546_(a);
        Vec3 toCam = cam.m_82546_(a.m_82549_(b).m_82490_(0.5));
        // The cross product with the vector to the camera is perpendicular to both, so the
        // ribbon's flat side faces the viewer. It vanishes when the camera lies on the segment's
        // line, hence the skip.
        Vec3 side = d.m_82537_(toCam);
        double sl = side.m_82553_();
        if (sl < 1e-6) return;
        // Width grows with distance past 14 blocks so far segments stay visible.
        double wid = half * Math.max(1.0, toCam.m_82553_() / 14.0);
        side = side.m_82490_(wid / sl);
        // Corners are ordered around the quad's edge: both a-side corners first, then the b-side
        // corners in reverse.
        Vec3 p0 = a.m_82546_(side), p1 = a.m_82549_(side);
        Vec3 p2 = b.m_82549_(side), p3 = b.m_82546_(side);
        quad(vc, m, p0, p1, p2, p3, col, al);
    }

    /** Impact ring: grows with distance past 18 blocks, breathes gently,
     *  and has a filled core. */
    private static void ring(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 at, Direction face,
                             Entity ent, float[] col, float w, float t) {
        Vec3 n;
        if (face != null) {
            n = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            at = at.m_82549_(n.m_82490_(0.03));     // float off the surface
        } else {
            // Entity hits have no face, so the ring turns toward the camera instead.
            n = cam.m_82546_(at).m_82541_();        // facing the camera
        }

        // The reference axis switches when the normal is near vertical, so the cross product never
        // degenerates.
        Vec3 ref = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.m_82537_(ref).m_82541_();          // crossed with the normal: camera roll can't tilt the ring
        Vec3 v = n.m_82537_(u).m_82541_();          // completes the basis in the ring's plane

        double dist = cam.m_82554_(at);
        // Entity hits get a larger radius. For example, an entity 36 blocks away gives 0.42 × 2 =
        // 0.84, with ±6% breathing.
        double r = (ent != null ? 0.42 : 0.26) * Math.max(1.0, dist / 18.0)
                * (1.0 + 0.06 * Math.sin(t * 0.35));          // breathing
        double wd = 0.05 * Math.max(1.0, dist / 18.0);
        // 24 segments, so each band quad spans 15°.
        int seg = 24;
        for (int i = 0; i < seg; i++) {
            // Band from r out to r + wd, one quad per segment.
            double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            quad(vc, m, at.m_82549_(d0.m_82490_(r)), at.m_82549_(d1.m_82490_(r)),
                    at.m_82549_(d1.m_82490_(r + wd)), at.m_82549_(d0.m_82490_(r + wd)),
                    col, 0.85f * w);
        }

        // Filled square core at the impact point.
        double cd = 0.05 * Math.max(1.0, dist / 18.0);
        // The core is a square of side 2·cd in the ring's plane, slightly more opaque than the
        // band.
        quad(vc, m, at.m_82549_(u.m_82490_(-cd)).m_82549_(v.m_82490_(-cd)),
                at.m_82549_(u.m_82490_(cd)).m_82549_(v.m_82490_(-cd)),
                at.m_82549_(u.m_82490_(cd)).m_82549_(v.m_82490_(cd)),
                at.m_82549_(u.m_82490_(-cd)).m_82549_(v.m_82490_(cd)),
                col, 0.9f * w);
    }

    /** Writes the quad in both windings so it shows from either side. */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float[] col, float al) {
        // Writes eight vertices: the quad a-b-c-d, then the same corners in reverse.
        vtx(vc, m, a, col, al); vtx(vc, m, b, col, al);
        vtx(vc, m, c, col, al); vtx(vc, m, d, col, al);
        vtx(vc, m, d, col, al); vtx(vc, m, c, col, al);   // reverse winding: visible from behind
        vtx(vc, m, b, col, al); vtx(vc, m, a, col, al);
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, Vec3 p, float[] col, float al) {
        // Alpha is clamped here because callers multiply several factors together.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(col[0], col[1], col[2], Mth.m_14036_(al, 0f, 1f)).m_5752_();
    }

    // === HUD: draw ring, distance readout, impact marker, hit flash ===

    public static final IGuiOverlay OVERLAY = (gui, g, pt, sw, sh) -> {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Nothing is drawn with f_92062_ set, with f_91080_ non-null, or with the sight off.
        if (p == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || !on()) return;

        // Third person counts only for the rear view while ThirdPersonCamera is active.
        boolean third = mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && ThirdPersonCamera.active();
        boolean first = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        if (!third && !first) return;   // other camera modes: nothing drawn

        // Crosshair anchor on screen.
        float[] cxy = crosshair(mc, sw, sh, pt, third);
        // Null when the aim point can't be projected onto the screen.
        if (cxy == null) return;
        int cx = Math.round(cxy[0]), cy = Math.round(cxy[1]);

        // Blending is needed for the alpha-coded HUD colors; it is turned off again at the end.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

        float w = Mth.m_14179_(pt, shownWO, shownW);   // match the render fade

        Shot s = shot(p, 0);
        if (s != null && w > 0.01f) {
            float t = PlayerClient.ticks() + pt;

            // Draw ring: bow only, third person only.
            if (third && s.kind == BOW)
                drawRing(g, cx, cy, 11, Ballistics.bowPower(p.m_21252_() + pt), s.full(), t, w);

            // Distance readout under the crosshair.
            if (impact != null && impactDist > 0) {
                int col = impactEntity instanceof LivingEntity ? 0xFF7A5A
                        : (!s.full() && s.kind == BOW) ? 0xD8ECFF : 0xFFE08A;
                // The fade becomes an alpha byte of up to 200 in the top 8 bits, which is OR'd
                // with the RGB color.
                int al = (int) (w * 200f) << 24;
                String txt = Component.m_237110_("hud.recrafted_moves.bow.distance",
                        Math.round(impactDist)).getString();
                int tw = mc.f_91062_.m_92895_(txt);
                // Centered horizontally, 16 pixels below the crosshair, with a shadow.
                g.m_280056_(mc.f_91062_, txt, cx - tw / 2, cy + 16, al | col, true);

                // Off-center impacts earn a diamond where the arc actually lands.
                float[] ip = toScreen(mc, impact, sw, sh, third);
                // The diamond is drawn only when the projected impact is more than 7 pixels from
                // the crosshair.
                if (ip != null && Math.hypot(ip[0] - cx, ip[1] - cy) > 7.0)
                    diamond(g, Math.round(ip[0]), Math.round(ip[1]), al | col);
            }
        }

        // Hit confirmation: corner marks spread out from the crosshair and fade.
        float since = (PlayerClient.ticks() + pt) - hitAt;
        if (since >= 0 && since < 9) {
            // f falls from 1 to 0 over 9 ticks while the corner offset grows from 4 to 7 pixels.
            // Each corner is a 4-pixel diagonal.
            float f = 1f - since / 9f;
            int al = (int) (f * 230f) << 24;
            int col = hitKill ? 0xFF5544 : 0xFFFFFF;
            int r0 = 4 + Math.round((1f - f) * 3f);
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sy = -1; sy <= 1; sy += 2)
                    for (int k = 0; k < 4; k++) {
                        int x = cx + sx * (r0 + k), y = cy + sy * (r0 + k);
                        g.m_280509_(x, y, x + 1, y + 1, al | col);
                    }
        }

        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    };

    /** Crosshair screen position: first person from PlayerFx; third person
     *  projects the aim point, falling back to the screen center. */
    private static float[] crosshair(Minecraft mc, int sw, int sh, float pt, boolean third) {
        // First person takes the crosshair position straight from PlayerFx; no projection is done.
        if (!third) return new float[]{net.evviria.recrafted.client.PlayerFx.crossX(sw),
                net.evviria.recrafted.client.PlayerFx.crossY(sh)};
        HitResult hr = mc.f_91077_;
        // The aim is the hit location when there is one, otherwise ThirdPersonCamera.aimPoint().
        Vec3 aim = hr != null && hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_()
                : ThirdPersonCamera.aimPoint();
        if (aim == null) return new float[]{sw / 2f, sh / 2f};
        return toScreen(mc, aim, sw, sh, true);
    }

    private static float[] toScreen(Minecraft mc, Vec3 at, int sw, int sh, boolean third) {
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 c = cam.m_90583_();
        // Projects through ThirdCam using the camera position, a basis built from two camera
        // vectors, and the current FOV.
        return net.evviria.recrafted.client.ThirdCam.project(
                new double[]{c.f_82479_, c.f_82480_, c.f_82481_},
                net.evviria.recrafted.client.ThirdCam.basis(cam.m_90590_(), cam.m_90589_()),
                at.f_82479_, at.f_82480_, at.f_82481_,
                net.evviria.recrafted.client.ThirdPersonCamera.fovNow(), sw, sh);
    }

    private static void drawRing(GuiGraphics g, int cx, int cy, int r, float power,
                                 boolean full, float t, float w) {
        // 40 dots; lit rounds power × 40, so half draw lights 20.
        int n = 40;                       // one tick per 9°
        int lit = Math.round(power * n);
        // At full draw the lit dots pulse between 0.5 and 1.0 strength.
        float pulse = full ? 0.75f + 0.25f * (float) Math.sin(t * 0.8f) : 1f;
        for (int i = 0; i < n; i++) {
            double a = -Math.PI / 2 + i * Math.PI * 2 / n;   // 12 o'clock start
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            boolean on = i < lit;
            int col = on ? (full ? 0xFFD870 : 0xFFFFFF) : 0x000000;
            // Unlit dots stay faintly visible at alpha 70, scaled by the fade.
            int al = (int) ((on ? 220f * pulse : 70f) * w) << 24;
            g.m_280509_(x, y, x + 1, y + 1, al | col);
        }
        if (full) {   // four short ticks at the compass points
            // Each compass tick is 2 pixels long, starting 3 pixels outside the ring.
            int r2 = r + 3;
            int al = (int) (120f * pulse * w) << 24;
            g.m_280509_(cx, cy - r2 - 2, cx + 1, cy - r2, al | 0xFFD870);
            g.m_280509_(cx, cy + r2, cx + 1, cy + r2 + 2, al | 0xFFD870);
            g.m_280509_(cx - r2 - 2, cy, cx - r2, cy + 1, al | 0xFFD870);
            g.m_280509_(cx + r2, cy, cx + r2 + 2, cy + 1, al | 0xFFD870);
        }
    }

    private static void diamond(GuiGraphics g, int x, int y, int argb) {
        // Four staircase edges trace a diamond outline with corners 3 pixels from the center. For
        // example, k=0 gives (x±3, y) and k=3 gives (x, y±3).
        for (int k = 0; k <= 3; k++) {
            g.m_280509_(x - 3 + k, y - k, x - 2 + k, y - k + 1, argb);
            g.m_280509_(x + 3 - k, y - k, x + 4 - k, y - k + 1, argb);
            g.m_280509_(x - 3 + k, y + k, x - 2 + k, y + k + 1, argb);
            g.m_280509_(x + 3 - k, y + k, x + 4 - k, y + k + 1, argb);
        }
    }
}
