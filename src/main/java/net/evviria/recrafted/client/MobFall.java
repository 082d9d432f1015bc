/*
 * Tracks a knockdown for each non-player living entity on the client, keyed by entity id, and
 * turns it into a render-time pose. downed starts or extends a track from a packet's tick count,
 * yaw byte and flag bits, and style and snap choose the animation and its direction. Each frame,
 * active gates apply, which picks one transform from elapsed ticks plus the partial tick, while
 * limbs supplies blended limb offsets. tick runs once per game tick to fire the impact effects
 * once and to drop finished or gone tracks. All timing reads PlayerClient.ticks(), and the FALLS
 * map and the last* fields hold the shared state.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.evviria.recrafted.RecraftedMovesApi;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-side knockdown animations for non-player mobs: a per-species fall
 * style, the render transform for each style and the impact effects.
 */
public final class MobFall {
    /** tall bodies topple over onto the ground */
    public static final byte TOPPLE = 1;
    /** shorter or wider bodies topple onto the side */
    public static final byte SIDE = 2;
    /** small mobs and spider-likes flip over onto the back */
    public static final byte FLIP = 3;
    /**
     * Chosen by style for every Slime: the body flattens and widens instead of rotating.
     */
    public static final byte PANCAKE = 4;
    /**
     * Chosen for fliers and hoverers that are off the ground: one turn about the vertical axis,
     * then a wobble.
     */
    public static final byte SPIN = 5;
    /**
     * Chosen for a WaterAnimal or Guardian while in water: a 180 degree roll over 12 ticks with no
     * hop.
     */
    public static final byte BELLY = 6;
    /** forward kneel in place (flag bit 1) */
    public static final byte KNEEL = 7;

    /**
     * Degrees-to-radians factor: every transform keeps its angles in degrees and multiplies by
     * this before building a Quaternionf.
     */
    static final float DEG = 0.017453292F;

    /**
     * Mutable per-entity state of one knockdown; only this class reads or writes it, and all tick
     * fields are in PlayerClient.ticks() units.
     */
    static final class Fall {
        /**
         * One of the style constants above; it is fixed when the track is created and never
         * changed after.
         */
        byte style;
        /** tick the fall animation starts */
        int start;
        /** tick the hold ends */
        int end;
        /** snapped fall direction */
        float yaw;
        /** ticks from start until the impact */
        int fallT;
        /** tick of the last quick visual jolt */
        int joltTick = -1000;
        /** a finisher has already been played on this fall */
        boolean executed;
        /** the impact effects have fired */
        boolean impactDone;
        /**
         * Per-mob value in 0..255 from the entity id, used to offset twitch and rocking phases so
         * neighbouring mobs do not move in step.
         */
        int seed;
        /**
         * Height and width are sampled once when the fall starts, so later size changes do not
         * alter the pose or the impact effects.
         */
        float height;
        float width;
        /** mob fell onto its back */
        boolean back;
        /** MobDown took over the lying pose */
        boolean body;
    }

    /** entity id -> track */
    private static final Int2ObjectMap<Fall> FALLS = new Int2ObjectOpenHashMap<>();
    /** views of the latest fall */
    public static volatile byte lastStyle;
    /**
     * Angle reported by the most recent transform: degrees of tilt for topple and roll, (1 - y) *
     * 90 for pancake, the wobble for spin and 25 * k for kneel.
     */
    public static volatile float lastAngle;
    public static volatile float lastYaw;
    /**
     * Id of the last entity whose impact tick was reached; -1 until the first one.
     */
    public static volatile int lastImpact = -1;

    private MobFall() {}

    /**
     * Starts a fall, or extends the one in progress, for the entity with this id; players and ids
     * not loaded as a LivingEntity are ignored. flags & 1 forces KNEEL, flags & 2 marks a jolt and
     * flags & 8 means the fall is already underway.
     */
    public static void downed(int id, int ticks, byte yawB, byte flags) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(id) instanceof LivingEntity le)
                || le instanceof Player) return;
        int now = PlayerClient.ticks();
        Fall f = FALLS.get(id);
        boolean jolt = (flags & 2) != 0;
        // A packet arriving up to two ticks after the hold ends still counts as the same fall, so
        // a late repeat stretches the hold rather than replaying the whole fall.
        if (f != null && now < f.end + 2) {
            // packet for the current fall: extend hold only.
            f.end = Math.max(f.end, now + ticks);
            if (jolt) {
                f.joltTick = now;
                MobDown.jolt(le);
            }
            return;
        }
        // jolts and opted-out types never start a new fall
        if (jolt || le.m_6095_().m_204039_(RecraftedMovesApi.NO_FALL)) return;

        f = new Fall();
        f.height = le.m_20206_();
        f.width = le.m_20205_();
        // fallT is the tick count from start to impact for each style; a TOPPLE body taller than
        // 2.4 falls over 8 ticks instead of 6.
        f.style = (flags & 1) != 0 ? KNEEL : style(le);
        f.fallT = switch (f.style) {
            case TOPPLE -> f.height > 2.4f ? 8 : 6;
            case FLIP -> 8;
            case SPIN -> 10;
            case BELLY -> 12;
            case PANCAKE -> 4;
            default -> 6; // SIDE/KNEEL
        };
        // The unsigned yaw byte maps 0..255 onto a full turn; for example, byte 64 gives 64 / 256
        // * 2π = π/2.
        float yaw = (yawB & 0xFF) / 256f * 6.2831855f;
        // snap the fall direction to the body's axes
        f.yaw = snap(le, yaw, f.style);
        // falling against the body's facing lands the mob on its back
        float byr = le.f_20883_ * DEG;
        f.back = Mth.m_14031_(f.yaw) * -Mth.m_14031_(byr)
            + Mth.m_14089_(f.yaw) * Mth.m_14089_(byr) < 0;
        // For example, id 5 gives 155, which makes the twitch cycle 10 ticks and the twitch sign
        // negative.
        f.seed = id * 31 & 255;
        f.start = now;
        // fall already underway: skip the lead-in and the impact
        if ((flags & 8) != 0) { f.start = now - (f.fallT + 8); f.impactDone = true; }
        f.end = now + ticks;
        FALLS.put(id, f);
        // Published only for new falls; extensions above return before reaching this point.
        lastStyle = f.style;
        lastYaw = f.yaw;
        // styles that lie the body down
        if (f.style != KNEEL && f.style != SPIN
            && f.style != PANCAKE && f.style != BELLY) {
            f.body = MobDown.lie(le, ticks, yaw, (flags & 8) != 0);
        }
    }

    /** end tick of an active fall (-1 if none) */
    static int endOf(LivingEntity le) {
        Fall f = FALLS.get(le.m_19879_());
        return f == null ? -1 : f.end;
    }

    /** picks the fall style from species and body proportions */
    static byte style(LivingEntity le) {
        float h = le.m_20206_();
        float w = le.m_20205_();
        if (le instanceof Slime) return PANCAKE;
        // fliers and hoverers spin down
        if (le instanceof Bat || le instanceof Phantom || le instanceof Vex
            || le instanceof Allay || le instanceof Blaze || le instanceof Ghast
            || le instanceof Bee || le instanceof Parrot && !le.m_20096_()
            || le.m_20068_() && !le.m_20096_())
            return SPIN;
        if (le.m_20069_() && (le instanceof WaterAnimal || le instanceof Guardian))
            return BELLY;
        if (le instanceof Spider || le instanceof Silverfish || le instanceof Endermite)
            return FLIP;
        if (h < 0.8f) return FLIP;
        if (le.m_6095_().m_204039_(RecraftedMovesApi.HUMANOID)) return TOPPLE;
        if (le instanceof Animal) return SIDE;
        // unknown creature: tall shapes topple, the rest fall to the side
        return h > 1.5f * w ? TOPPLE : SIDE;
    }

    /** snaps the fall direction to the body's forward axis (topple, kneel)
     *  or its sideways axis (side, belly, spider-like flips) */
    static float snap(LivingEntity le, float yaw, byte style) {
        float by = le.f_20883_ * DEG;
        float fx = -Mth.m_14031_(by);
        float fz = Mth.m_14089_(by);
        float dx = Mth.m_14031_(yaw);
        float dz = Mth.m_14089_(yaw);
        if (style == TOPPLE || style == KNEEL) {
            float s = dx * fx + dz * fz >= 0 ? 1 : -1;
            return style == KNEEL ? (float) Math.atan2(fx, fz) : (float) Math.atan2(fx * s, fz * s);
        }
        if (style != SIDE && style != BELLY && (style != FLIP
            || !(le instanceof Spider || le instanceof Silverfish || le instanceof Endermite)))
            return yaw;
        // The sideways axis is the forward axis turned a quarter turn in the horizontal plane.
        float rx = fz, rz = -fx;
        float s = dx * rx + dz * rz >= 0 ? 1 : -1;
        return (float) Math.atan2(rx * s, rz * s);
    }

    /**
     * A finisher is allowed only on an unexecuted TOPPLE, SIDE, FLIP, PANCAKE or BELLY fall, from
     * two ticks after start until three ticks before the hold ends, and only while e.m_6084_()
     * holds.
     */
    public static boolean finishable(Entity e, int now) {
        Fall f = FALLS.get(e.m_19879_());
        return f != null && !f.executed && f.style != KNEEL && f.style != SPIN && now >= f.start + 2 && now < f.end - 3 && e.m_6084_();
    }

    /**
     * Unlike active, this ignores the config switch and any dying extension: it is true only
     * before the hold end tick.
     */
    public static boolean fallen(Entity e) {
        Fall f = FALLS.get(e.m_19879_());
        return f != null && PlayerClient.ticks() < f.end;
    }

    /**
     * Marks the current track so finishable refuses a second finisher; it does nothing when no
     * track exists.
     */
    static void executed(int id) {
        Fall f = FALLS.get(id);
        if (f != null) f.executed = true;
    }

    /** stun-orbit center: above the head when MobDown knows it; else a spot
     *  fitting the landed pose */
    static Vec3 stars(Entity e) {
        Vec3 head = MobDown.head(e);
        if (head != null) return head.m_82520_(0, 0.45, 0);
        Fall f = FALLS.get(e.m_19879_());
        if (f == null || f.style == KNEEL || f.style == SPIN) {
            return new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.25, e.m_20189_());
        }
        // The offset runs along the fall direction to where the head lies; for example, height
        // 1.95 puts it 0.825 out, 0.75 above the feet.
        if (f.style == TOPPLE) {
            float r = f.height * 0.5f - 0.15f; // head plane in the landed pose
            return new Vec3(e.m_20185_() + Mth.m_14031_(f.yaw) * r, e.m_20186_() + 0.75,
                e.m_20189_() + Mth.m_14089_(f.yaw) * r);
        }
        // Lying side and flip poses sit a little above the ground: width 0.6 gives 0.86, and
        // widths of 2/3 or more cap at 0.9.
        return new Vec3(e.m_20185_(), e.m_20186_() + Math.min(0.9, f.width * 0.6 + 0.5), e.m_20189_());
    }

    /** body point: MobDown's middle when known, else low in the bbox */
    public static Vec3 body(Entity e) {
        Vec3 mid = MobDown.middle(e);
        if (mid != null) return mid;
        // Height 1.95 caps the offset at 0.35, and height 0.5 gives 0.15.
        return new Vec3(e.m_20185_(), e.m_20186_() + Math.min(0.35, e.m_20206_() * 0.3), e.m_20189_());
    }

    /** the fall animation shapes this frame's body (a dying mob's hold
     *  outlives the fall end) */
    static boolean active(LivingEntity le) {
        // Returns false whenever the config turns mob falls off, so apply and limbs leave the
        // vanilla pose untouched.
        if (FALLS.isEmpty() || !PlayerAnimConfig.mobFalls()) return false;
        Fall f = FALLS.get(le.m_19879_());
        return f != null && (PlayerClient.ticks() < f.end + 1 || le.f_20919_ > 0);
    }

    /** applies the fall transform for the mob's style */
    static void apply(LivingEntity le, PoseStack ps, float pt) {
        Fall f = FALLS.get(le.m_19879_());
        int now = PlayerClient.ticks();
        float t = now - f.start + pt;
        float total = f.end - f.start;
        // dying mob: hold the lying pose instead of rising
        if (le.f_20919_ > 0) {
            // For example, fallT 6 and total 40 cap t at max(15, 25) = 25, which is before
            // TOPPLE's rise at 28, so the body stays down.
            t = Math.min(t, Math.max(f.fallT + 9, total - 15f));
        }
        float h = f.height, w = f.width;
        float jolt = now - f.joltTick + pt;
        // A jolt lifts hit along a sine that peaks 2.5 ticks after joltTick and returns to zero
        // after 5; the starting joltTick of -1000 keeps it at zero.
        float jl = jolt >= 0 && jolt < 5 ? (float) Math.sin(Math.PI * jolt / 5) : 0;
        float hurt = le.f_20916_ > 0 && le.f_20917_ > 0
            ? (le.f_20916_ - pt) / le.f_20917_ : 0;
        // The larger of the jolt pulse and 60% of the ratio of f_20916_ to f_20917_ drives the hit
        // squash in each transform; SPIN ignores it.
        float hit = Math.max(jl, hurt * 0.6f);
        switch (f.style) {
            // FLIP and BELLY share one roll transform: a 180 degree turn, with a 0.4 hop for
            // bodies under 0.8 tall, 0.3 for taller FLIP bodies and none for BELLY.
            case FLIP -> roll(ps, f, t, total, h, w, 180, h < 0.8f ? 0.4f : 0.3f, 8, hit);
            case PANCAKE -> pancake(ps, f, t, total, hit);
            case SPIN -> spin(ps, f, t, total);
            case BELLY -> roll(ps, f, t, total, h, w, 180, 0, 12, hit);
            case KNEEL -> kneel(ps, f, t, total, h, hit);
            // SIDE also uses topple; snap has already turned its yaw onto the sideways axis, so
            // the same tilt reads as a fall onto the side.
            default -> topple(ps, f, t, total, h, w, hit);
        }
        // the vanilla death roll must not add to the fall tilt
        if (le.f_20919_ > 0) undoDeathRoll(le, ps, pt);
    }

    // --- fall transforms ------------------------------------------------------

    /** stumble → rotation past the vertical → impact squash → bounce →
     *  lying twitches → getting back up */
    private static void topple(PoseStack ps, Fall f, float t, float total, float h, float w, float hit) {
        // With F = 6, th climbs 0 to 35 over two ticks, then 35 to 96 by tick 6, springs back to
        // 90 by tick 7 and bounces until tick 14. It lies until riseAt, rises until total - 2 and
        // ends at 0 from -8.
        float F = f.fallT;
        float th, lift = 0, len = 1, thick = 1;
        // At least eight ticks after impact, so the bounce always finishes before rising; later
        // holds start rising 12 ticks before the end.
        float riseAt = Math.max(F + 8, total - 12);
        if (t < 2) { // stumble
            float u = t / 2, s = 1 - (1 - u) * (1 - u);
            th = 35 * s;
            lift = 0.25f * u;
            len = 1 + 0.1f * u;
        } else if (t < F) { // fall past perpendicular
            float u = (t - 2) / (F - 2);
            th = 35 + 61 * u * u;
            lift = 0.25f * (1 - u) * (1 - u);
            len = 1.1f - 0.05f * u;
        } else if (t < F + 1) { // impact squash
            float u = t - F;
            th = 96 - 6 * u;
            thick = 0.7f + 0.1f * u;
            len = 1.15f - 0.05f * u;
        } else if (t < F + 8) { // bounce and settle
            float u = t - F - 1;
            float b = u < 5 ? (float) Math.sin(Math.PI * u / 5)
                : 0.25f * (float) Math.sin(Math.PI * (u - 5) / 2);
            b = Math.max(0, b);
            lift = 0.18f * b;
            th = 90 - 8 * b;
            thick = 0.8f + 0.2f * Math.min(1, u / 2);
            len = 1.1f - 0.1f * Math.min(1, u / 2);
        } else if (t < riseAt) { // lying: breathing + periodic twitch
            th = 90f;
            float br = (float) Math.sin(t * 0.35f) * 0.02f;
            thick = 1 + br;
            int cycle = 9 + (f.seed & 1); // per-mob phase offset
            float c = (t + f.seed) % cycle;
            if (c < 2) th += 4 * (float) Math.sin(Math.PI * c / 2)
                * ((f.seed & 2) == 0 ? 1 : -1);
            // short wind-up before getting up
            float tell = t - (riseAt - 4);
            // The wind-up only plays when at least one lying tick remains before it: th dips by up
            // to 8 degrees, then swings 8 degrees past lying before the rise starts.
            if (tell > 0 && riseAt - 4 > F + 8) th -= 8 * (float) Math.sin(Math.PI * tell / 2);
        } else if (t < total - 2) { // standing up
            float u = PlayerAnim.clamp((t - riseAt) / Math.max(1, total - 2 - riseAt), 0, 1);
            if (u < 0.4f) {
                float a = PlayerAnim.smooth(u / 0.4f);
                th = 90 - 32 * a;
                thick = 1 - 0.06f * a;
            } else {
                float b = (u - 0.4f) / 0.6f, e = 1 - (1 - b) * (1 - b);
                th = 58 - 66 * e;
                len = 1 + 0.1f * e;
                thick = 0.94f + 0.01f * e;
            }
        } else { // settle upright
            float u = PlayerAnim.clamp((t - (total - 2)) / 2, 0, 1);
            th = -8 * (1 - u);
            len = 1.1f - 0.1f * u;
            thick = 0.95f + 0.05f * u;
        }
        if (hit > 0) {
            lift += 0.15f * hit;
            thick *= 1 - 0.25f * hit;
        }
        lastAngle = th;
        // s grows from 0 upright to 1 lying, so the half-height shift and the width lift apply
        // fully only once the body is flat.
        float s = PlayerAnim.clamp(th / 90, 0, 1);
        // rotate about the feet, shifted back by half the height when lying
        ps.m_252880_(0, lift + 0.42f * w * s, 0);
        ps.m_252781_(new Quaternionf().rotationY(f.yaw));
        ps.m_252880_(0, 0, -h * 0.5f * s);
        ps.m_252781_(new Quaternionf().rotationX(th * DEG));
        // x widens when len * thick drops below 1; for example, len 1.15 and thick 0.7 give 1 /
        // sqrt(0.805), about 1.11.
        ps.m_85841_(1f / (float) Math.sqrt(len * thick), len, thick);
        // Wrapping the transform in yaw and -yaw tilts the body along the fall direction without
        // turning the model's facing.
        ps.m_252781_(new Quaternionf().rotationY(-f.yaw));
    }

    /** flip over about the body center, settle with a squash, rock while
     *  lying, then roll back */
    private static void roll(PoseStack ps, Fall f, float t, float total, float h, float w,
                             float angle, float pop, float F, float hit) {
        float lift = 0, sq = 1;
        // Lying lasts at least six ticks after landing; longer holds start the roll back 10 ticks
        // before the end.
        float riseAt = Math.max(F + 6, total - 10);
        float th;
        if (t < F) { // drop + flip over
            float u = t / F;
            th = angle * PlayerAnim.smooth(u);
            lift = pop * (float) Math.sin(Math.PI * u);
        } else if (t < F + 6) { // decaying squash after landing
            float u = (t - F) / 6;
            th = angle;
            // The squash begins at 0.75 and its oscillation fades by e^-4 over the six ticks, so
            // it is nearly 1 again when lying starts.
            sq = 1 - 0.25f * (float) Math.exp(-u * 4) * (float) Math.cos(u * 9);
            lift = pop * 0.25f * Math.max(0, (float) Math.sin(Math.PI * u * 2)) * (1 - u);
        } else if (t < riseAt) { // lying, slow rocking
            th = angle + 6 * (float) Math.sin(t * 0.9f + f.seed);
            sq = 1 + 0.02f * (float) Math.sin(t * 0.35f);
        } else { // roll back over
            float u = PlayerAnim.clamp((t - riseAt) / Math.max(1, total - riseAt), 0, 1);
            th = angle * (1 - PlayerAnim.smooth(u));
            lift = pop * 0.75f * (float) Math.sin(Math.PI * u);
        }
        if (hit > 0) {
            lift += 0.12f * hit;
            sq *= 1 - 0.2f * hit;
        }
        lastAngle = th;
        ps.m_252880_(0, lift, 0);
        ps.m_252781_(new Quaternionf().rotationY(f.yaw));
        // Translating up by half the height before the rotation and back down after it makes the
        // body turn about its middle instead of its feet.
        ps.m_252880_(0, h * 0.5f, 0);
        ps.m_252781_(new Quaternionf().rotationX(th * DEG));
        ps.m_85841_(1, sq, 1);
        ps.m_252880_(0, -h * 0.5f, 0);
        ps.m_252781_(new Quaternionf().rotationY(-f.yaw));
    }

    /** flatten and widen, wobble while flat, then spring back round */
    private static void pancake(PoseStack ps, Fall f, float t, float total, float hit) {
        float y;
        // Flat for at least six ticks; longer holds spend their last eight ticks re-inflating.
        float riseAt = Math.max(f.fallT + 6, total - 8);
        if (t < f.fallT) { // flatten
            float u = t / f.fallT;
            // The quadratic ease reaches 0.35 of the height exactly at fallT, where the wobble
            // phase starts from the same value.
            y = 1 - 0.65f * u * u;
        } else if (t < riseAt) { // decaying wobble while flat
            float u = t - f.fallT;
            y = 0.35f + 0.08f * (float) Math.exp(-u * 0.3f) * (float) Math.sin(u * 1.4f)
                + 0.02f * (float) Math.sin(t * 0.4f);
        } else {
            // re-inflate with an overshoot
            float u = PlayerAnim.clamp((t - riseAt) / Math.max(1, total - riseAt), 0, 1) - 1;
            // The curve gives 0.35 at the start of the rise (u = -1) and 1 at the end (u = 0),
            // rising above 1 just before it ends.
            y = 0.35f + 0.65f * (1 + 2.70158f * u * u * u + 1.70158f * u * u);
        }
        y *= 1 - 0.2f * hit;
        lastAngle = (1 - y) * 90;
        // Width scales with the inverse square root of y, so y 0.35 widens to about 1.69 and y *
        // xz * xz stays 1; the 0.2 floor bounds the widening when hit deepens the squash.
        float xz = (float) Math.sqrt(1f / Math.max(0.2f, y)); // conserve volume
        ps.m_85841_(xz, y, xz);
    }

    /** one spin around the vertical axis, then a decaying wobble that fades
     *  out toward the end */
    private static void spin(PoseStack ps, Fall f, float t, float total) {
        // The turn is exactly 360 degrees and ends at the same orientation it started from, so it
        // can drop to 0 after fallT without a visible jump.
        float spin = t < f.fallT ? 360 * PlayerAnim.smooth(t / f.fallT) : 0;
        float decay = (float) Math.exp(-Math.max(0, t - f.fallT) * 0.08f);
        // The 25 degree wobble grows linearly during the spin, then decays by e^-0.08 per tick; a
        // constant 8 degree sway rides on top.
        float wob = 25 * (t < f.fallT ? t / f.fallT : decay)
            * (float) Math.sin(t * 0.8f) + 8 * (float) Math.sin(t * 0.3f);
        // out fades the tilt to zero over the last six ticks of the hold so the mob ends level.
        float out = PlayerAnim.clamp((total - t) / 6f, 0, 1);
        lastAngle = wob;
        ps.m_252781_(Axis.f_252436_.m_252977_(spin));
        ps.m_252781_(new Quaternionf().rotationY(f.yaw));
        ps.m_252781_(Axis.f_252403_.m_252977_(wob * out));
        ps.m_252781_(new Quaternionf().rotationY(-f.yaw));
    }

    /** forward kneel: smooth in, breathe, straighten */
    private static void kneel(PoseStack ps, Fall f, float t, float total, float h, float hit) {
        float in = PlayerAnim.smooth(PlayerAnim.clamp(t / 6f, 0, 1));
        float out = PlayerAnim.smooth(PlayerAnim.clamp((total - t) / 8f, 0, 1));
        // k rises over the first six ticks and falls over the last eight, so a hold shorter than
        // 14 ticks never reaches the full kneel.
        float k = in * out;
        float shake = (float) Math.sin(t * 2.3f) * 1.5f * k; // pained breathing
        lastAngle = 25 * k;
        // sink in proportion to stature
        ps.m_252880_(0, -0.2f * h * k - 0.05f * hit, 0);
        ps.m_252781_(new Quaternionf().rotationY(f.yaw));
        ps.m_252781_(new Quaternionf().rotationX((25 * k + shake) * DEG));
        ps.m_252781_(new Quaternionf().rotationY(-f.yaw));
    }

    /** limb offsets for rigged toppling mobs that MobDown does not handle,
     *  blended over the fall, lying and rising phases; null = untouched */
    static float[] limbs(LivingEntity le, float pt) {
        if (!active(le) || !MobRig.rigged(le)) return null;
        Fall f = FALLS.get(le.m_19879_());
        if (f == null || f.style != TOPPLE || MobDown.has(le)) return null;
        int now = PlayerClient.ticks();
        float t = now - f.start + pt;
        float total = f.end - f.start;
        // The same dying cap as apply, so the limbs hold the same phase as the body.
        if (le.f_20919_ > 0) {
            t = Math.min(t, Math.max(f.fallT + 9, total - 15f));
        }
        float F1 = f.fallT;
        // Matches topple's riseAt, so the limb rise starts on the same tick as the body rise.
        float riseAt = Math.max(F1 + 8, total - 12);
        float fallU = PlayerAnim.smooth(PlayerAnim.clamp(t / F1, 0, 1));
        float lieU = PlayerAnim.smooth(PlayerAnim.clamp((t - F1) / 4, 0, 1));
        float riseU = PlayerAnim.smooth(PlayerAnim.clamp((t - riseAt) / Math.max(1, total - 2 - riseAt),
            0, 1));
        // The rise weight fades out over the last three ticks so the offsets reach zero by the
        // hold end.
        float upU = PlayerAnim.smooth(PlayerAnim.clamp((t - (total - 3)) / 3, 0, 1));
        float wFall = fallU * (1 - lieU);
        float wLie = lieU * (1 - riseU);
        float wRise = riseU * (1 - upU);
        boolean back = f.back;
        float[] o = new float[5];
        o[0] = wFall * (back ? -1.7f : -2.2f);
        o[1] = wFall * 0.35f;
        o[2] = wFall * 0.75f;
        o[3] = wFall * (back ? 0.45f : -0.45f);
        o[4] = wFall * (back ? -0.6f : 0.35f);
        // same twitch cycle as the lying body
        int cycle = 9 + (f.seed & 1);
        float c = (t + f.seed) % cycle;
        // Matches topple's twitch cycle and phase, so a limb twitch lands on the same ticks as the
        // body twitch.
        float tw = c < 2 ? (float) Math.sin(Math.PI * c / 2) : 0;
        o[0] += wLie * ((back ? -0.3f : -0.6f) - 0.25f * tw);
        o[1] += wLie * (0.55f + 0.15f * tw);
        o[2] += wLie * (0.3f + 0.2f * tw);
        o[3] += wLie * (back ? 0 : -0.25f);
        o[0] += wRise * -1;
        o[1] += wRise * 0.2f;
        o[2] += wRise * 1.3f;
        o[3] += wRise * 0.3f;
        o[4] += wRise * (back ? -0.9f : -0.4f);
        return o;
    }

    /** cancels the vanilla death roll */
    private static void undoDeathRoll(LivingEntity le, PoseStack ps, float pt) {
        float bodyYaw = Mth.m_14189_(pt, le.f_20884_, le.f_20883_);
        // The roll angle is rebuilt from f_20919_ and pt, capped at 1, and applied in reverse
        // about an axis framed by the body yaw, so the two rolls cancel out.
        float d = (le.f_20919_ + pt - 1.0F) / 20.0F * 1.6F;
        d = Mth.m_14116_(Math.max(0, d));
        if (d > 1.0F) d = 1.0F;
        // Spider-likes use 180 degrees and all others 90, matching the turn that this rotation
        // reverses.
        float flip = le instanceof Spider || le instanceof Silverfish || le instanceof Endermite
            ? 180f : 90f;
        ps.m_252781_(Axis.f_252436_.m_252977_(180 - bodyYaw));
        ps.m_252781_(Axis.f_252403_.m_252977_(-d * flip));
        ps.m_252781_(Axis.f_252436_.m_252977_(-(180 - bodyYaw)));
    }

    // --- tick side: impact effects + cleanup --------------------------------

    static void tick(Minecraft mc) {
        if (FALLS.isEmpty()) return;
        // With no level loaded, every track is stale, so the map is emptied in one step.
        if (mc.f_91073_ == null) { FALLS.clear(); return; }
        int now = PlayerClient.ticks();
        // Entries are removed through the iterator, which lets the loop drop tracks while walking
        // the map.
        ObjectIterator<Int2ObjectMap.Entry<Fall>> it = FALLS.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Int2ObjectMap.Entry<Fall> en = it.next();
            Fall f = en.getValue();
            Entity e = mc.f_91073_.m_6815_(en.getIntKey());
            // drop tracks of gone mobs and of finished falls, unless the mob is dying
            if (!(e instanceof LivingEntity le) || e.m_213877_()
                || now > f.end + 2 && le.f_20919_ == 0) { it.remove(); continue; }
            // no walk animation while held down
            if (now < f.end) le.f_267362_.m_267771_(0);
            // Impact fires once, on the first tick at least fallT ticks after start; tracks
            // created with flags & 8 have impactDone set and skip it.
            if (f.impactDone || now - f.start < f.fallT) continue;
            f.impactDone = true;
            lastImpact = le.m_19879_();
            // lastImpact is recorded even when MobDown handles the mob and these effects are
            // skipped.
            if (!MobDown.has(le)) impact(mc, le, f);
        }
    }

    /**
     * Plays the landing effects at the mob's position; SPIN falls and a disabled config play
     * nothing.
     */
    private static void impact(Minecraft mc, LivingEntity le, Fall f) {
        lastImpact = le.m_19879_();
        if (!PlayerAnimConfig.mobFalls() || f.style == SPIN) return;
        BlockState under = mc.f_91073_.m_8055_(
            BlockPos.m_274561_(le.m_20185_(), le.m_20186_() - 0.2, le.m_20189_()));
        boolean water = le.m_20069_();
        // The size factor is the height times width, clamped to 0.3..3; for example, 1.95 * 0.6
        // gives 1.17.
        float big = PlayerAnim.clamp(f.height * f.width, 0.3f, 3f);
        if (!under.m_60795_() && !water) {
            // Debris count scales with size: 9 particles at the smallest clamp, 20 at the largest,
            // and 13 for the 1.17 example.
            int n = Math.round(8 + big * 4);
            for (int i = 0; i < n; i++) { // debris along the landed body
                // Positions run from half the length behind the mob to just under half in front,
                // along the landed body: its height for TOPPLE, otherwise width plus 0.4.
                double a = ((double) i / n - 0.5) * (f.style == TOPPLE ? f.height : f.width + 0.4);
                double x = le.m_20185_() + Mth.m_14031_(f.yaw) * a + (Math.random() - 0.5) * 0.4;
                double z = le.m_20189_() + Mth.m_14089_(f.yaw) * a + (Math.random() - 0.5) * 0.4;
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                    x, le.m_20186_() + 0.05, z,
                    (Math.random() - 0.5) * 0.15, 0.12 + Math.random() * 0.1,
                    (Math.random() - 0.5) * 0.15);
            }
            mc.f_91073_.m_7106_(ParticleTypes.f_123759_, le.m_20185_(), le.m_20186_() + 0.1, le.m_20189_(), 0, 0.02, 0);
        } else if (water) {
            for (int i = 0; i < 10; i++) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123795_,
                    le.m_20185_() + (Math.random() - 0.5) * 0.8,
                    le.m_20186_() + Math.random() * 0.6,
                    le.m_20189_() + (Math.random() - 0.5) * 0.8, 0, 0.08, 0);
            }
        }
        // Volume runs from 0.395 at the smallest size to 0.8 at the largest.
        float vol = 0.35f + 0.15f * big;
        // PANCAKE plays its own sound even in water; other styles play nothing in water.
        if (f.style == PANCAKE) {
            mc.f_91073_.m_7785_(le.m_20185_(), le.m_20186_(), le.m_20189_(),
                SoundEvents.f_12388_, SoundSource.HOSTILE, vol, 0.8f, false);
        } else if (!water) {
            mc.f_91073_.m_7785_(le.m_20185_(), le.m_20186_(), le.m_20189_(),
                big > 1.5f ? SoundEvents.f_11908_ : SoundEvents.f_11916_,
                SoundSource.HOSTILE, vol, 0.75f, false);
            if (!under.m_60795_()) {
                // the ground block's own break sound under the thud
                mc.f_91073_.m_7785_(le.m_20185_(), le.m_20186_(), le.m_20189_(),
                    under.m_60827_().m_56779_(),
                    SoundSource.HOSTILE, vol * 0.8f, 0.8f, false);
            }
        }
    }

    /**
     * Drops every track at once; lastStyle, lastAngle, lastYaw and lastImpact keep their values.
     */
    static void clear() { FALLS.clear(); }
}
