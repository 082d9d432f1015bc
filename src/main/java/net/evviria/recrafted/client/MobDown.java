/*
 * Runs a client-side knockdown for mobs. A hit either tips a mob over to lie (LIE) or, when a
 * struck mob is flung fast enough, starts a short balance recovery (STAND); each is driven by a
 * Tumble physics body tied to the mob's MobReact.Body. Down records live in DOWNS, keyed by entity
 * id. lie and the STRUCK scan in tick create them through make, and tick steps each one every
 * client tick through control, catchUp, the Tumble step and after, releasing it when control
 * returns false, the entity leaves or an error is thrown. control chooses the phase (falling,
 * lying, a keyframed rise or standing), and each phase writes joint offsets through Fx and sets
 * the Tumble's steering gains before apply renders the pose.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Random;

import net.evviria.recrafted.RecraftedMoves;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static state, and the private constructor keeps it from being instantiated. DOWNS and
 * STRUCK are plain fastutil maps with no locking; only the readout fields are declared volatile.
 */
public final class MobDown {

    // goals
    static final byte LIE = 1, STAND = 2;
    static final int LATE = 16;

    /**
     * Turns degrees into radians, as in rotationY(yaw * DEG).
     */
    static final float DEG = (float) Math.PI / 180f;
    // longest a stand recovery lasts, in ticks
    static final int STAND_MAX = 50; // 2.5 s at 20 tps
    /**
     * World up, passed to cross by lie when it builds the axis that lays a late body flat. It is
     * shared, so it must never be changed in place.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /**
     * Per-mob state of one knockdown, built by make and held in DOWNS until tick or take removes
     * it. Tick values here (start, end, riseAt, landed, done, nextTwitch) all count in
     * PlayerClient.ticks(), and -1 or Integer.MAX_VALUE mean "not yet".
     */
    static final class Down {
        /**
         * Entity id at creation. tick compares the level's entity for this id with le to notice
         * when the id has passed to another entity.
         */
        final int id;
        final LivingEntity le;
        /**
         * The shared pose body whose base, knBase, tone, calm and holds the phases write. make
         * marks it down and points its world at t, and release undoes that.
         */
        final MobReact.Body b;
        /**
         * Physics body that carries orientation and position. control rewrites its kp, kd, goal
         * and related gains every tick.
         */
        final Tumble t;

        // what we want and for when
        byte goal;
        /**
         * start is the creation tick. end is when a LIE should be over: lie sets it to now plus
         * ticks, and control replaces it each tick with MobFall.endOf whenever that is
         * non-negative.
         */
        int start, end;

        // body yaw held while down
        float yawRef;

        // when and how long the rise runs
        int riseAt = Integer.MAX_VALUE, riseStart;
        /**
         * riseAt stays at Integer.MAX_VALUE until plan schedules it. Every interruption (a jolt, a
         * hit or a push) resets it so that plan runs again. plan estimates riseLen, but begin
         * replaces it with the ticks left before end, at least 8.
         */
        float riseLen;

        /**
         * True from begin until the rise is interrupted. While it is set, control runs rise
         * instead of falling or lying.
         */
        boolean rising;
        /**
         * Tick of the landing as detected in after, or -1 while still falling. lie with late sets
         * it at once. Interrupting a rise sets it back to -1, so the body has to land again before
         * plan reschedules from it.
         */
        int landed = -1;

        /**
         * Tone the body drains toward while lying, between 0.12 and 0.20. rise starts its tone
         * ramp from here.
         */
        float lieTone;

        /**
         * Seeded from the id and the creation tick, so the same mob knocked down on the same tick
         * draws the same lags, twitches and tip choices.
         */
        final Random rnd;
        /**
         * Each joint's delay, 0 to 0.07, in rise progress. It also varies how far each knee folds
         * while falling and lying.
         */
        final float[] lag;  // per joint
        /**
         * Two floats per joint: the x and z of a leg's foot target during the rise. Only entries
         * whose footSet flag is true hold a value.
         */
        final float[] foot; // planted foot xz, per leg
        /**
         * Cleared by begin, so each rise seeds every foot from where it currently is.
         */
        final boolean[] footSet;
        final Quaternionf rel0 = new Quaternionf();
        /**
         * Four orientations, relative to the held yaw, that begin lays out for the rise: the
         * current pose, two intermediate poses, and identity for upright.
         */
        final Quaternionf[] keys = {new Quaternionf(), new Quaternionf(), new Quaternionf(), new Quaternionf()};

        /**
         * Each key segment's share of the path; the shares sum to 1. way uses them to map progress
         * onto a segment.
         */
        final float[] keyT = new float[3];

        /**
         * The previous tick's rise goal, so rise can turn the change between goals into a goal
         * angular velocity.
         */
        final Quaternionf lastGoal = new Quaternionf();
        /**
         * Tick of the next random twitch while lying.
         */
        int nextTwitch;
        /**
         * Tick when a STAND recovery was judged finished, or -1. stand lets go four ticks after
         * it.
         */
        int done = -1;
        /**
         * Horizontal unit direction of the requested or chosen fall. Steering falls back to it
         * when it has no usable lean.
         */
        final Vector3f fallDir = new Vector3f(0, 0, 1);

        /**
         * True when no direction could tip at knock-down, so the body drops where it stands. Such
         * a body gets no steering while lying, and bears may let its legs go slack.
         */
        boolean flat;
        // ticks spent grounded while standing back up
        int footing;
        // how hard a landing has come in, eased away over the following ticks
        float absorb;

        /**
         * Horizontal direction the top of the body is moving. It is kept from the previous tick
         * when the spin gives none.
         */
        final Vector3f over = new Vector3f();

        /**
         * Set by take. release then leaves the Body untouched, and tick skips the LimbClient lying
         * check for it.
         */
        boolean dead;
        // worst lean seen, in degrees
        float maxTilt;
        // the entity's last per-tick movement
        Vec3 lastDm;

        /**
         * Builds the Tumble from le and b and anchors it to le; the arrays are sized by the body's
         * joint count. make catches any RuntimeException thrown here.
         */
        Down(LivingEntity le, MobReact.Body b, byte goal, int now) {
            this.id = le.m_19879_();
            this.le = le;
            this.b = b;
            this.goal = goal;
            this.start = now;
            this.rnd = new Random((long) le.m_19879_() * 7349 + now * 31L);

            int n = b.n;
            this.lag = new float[n];
            for (int j = 0; j < n; j++) lag[j] = rnd.nextFloat() * 0.07f;
            this.foot = new float[n * 2];
            this.footSet = new boolean[n];
            this.t = new Tumble(le, b);
            t.anchor = le;
            // Fixes the body yaw from the moment of the fall. control writes it back to the entity
            // every tick.
            this.yawRef = le.f_20883_;
            // muscle tone while lying
            this.lieTone = 0.12f + 0.08f * rnd.nextFloat();

            // The first twitch comes 12 to 19 ticks after the fall starts.
            this.nextTwitch = now + 12 + rnd.nextInt(8);
            // already moving, so the first tick reads no push
            this.lastDm = new Vec3(le.m_20185_() - le.f_19854_,
                    le.m_20186_() - le.f_19855_, le.m_20189_() - le.f_19856_);
        }
    }

    /**
     * Active knockdowns by entity id. Entries are added only through make and removed by tick,
     * take and clear; has, apply and the query methods only read it.
     */
    private static final Int2ObjectMap<Down> DOWNS = new Int2ObjectOpenHashMap<>();

    // ids of mobs hit while not down, with the tick of the hit
    private static final Int2IntMap STRUCK = new Int2IntOpenHashMap();
    /**
     * Readouts of the most recent body made (lastId). make resets them, and after, begin, rise,
     * control and stand fill them in. NaN or -1 means not measured yet.
     */
    public static volatile int lastId = -1;
    public static volatile byte lastGoal;
    public static volatile float lastMaxTilt, lastMaxSep, lastLowest;
    public static volatile int lastLanded = -1;
    public static volatile int lastRise = -1;
    public static volatile float lastRiseKnee;
    public static volatile float lastHeadLead = Float.NaN;
    public static volatile float lastEndTilt = Float.NaN;
    public static volatile int lastEndTick = -1;

    public static volatile float lastRestTilt = Float.NaN;
    public static volatile int lastPhaseTick = -1;

    public static volatile float lastUpright = 1, lastStandH;

    public static volatile float lastMinH = Float.MAX_VALUE;
    public static volatile float lastReach;

    public static volatile float lastLyingUp = Float.NaN, lastCoreClear = Float.NaN;
    public static volatile boolean lastTall;

    public static volatile String lastTip = "";

    /**
     * made counts every body make created; stands counts those the STRUCK scan started. lastFail
     * keeps the text of the last exception.
     */
    public static volatile int made, stands;
    public static volatile String lastFail = "";

    /**
     * Statistics for the one id chosen by watch, collected by watchTick and the phase methods.
     * Each holds -1, 0 or NaN until seen.
     */
    public static volatile int watchId = -1, wTicks, wStart = -1, wEnd = -1, wPlanned = -1, wLanded = -1;
    public static volatile int wRise = -1, wDowns, wDeadTicks;
    public static volatile float wEndTilt = Float.NaN;
    public static volatile byte wGoal;
    public static volatile boolean wNaN;
    public static volatile float wSpin, wRim, wClip, wCameIn;
    /**
     * The Tumble watchTick saw last, and for how many ticks, so that a new body's first two ticks
     * are scored apart from the rest.
     */
    private static Tumble wBody;
    private static int wBodyAge;
    public static volatile float wLimbClip;
    public static volatile String wClipAt = "", wLimbAt = "";
    public static volatile float wSep, wLow, wMaxTilt, wRestLow = Float.NaN;
    public static volatile String wNote = "";
    /**
     * Text trace of the watched body. Lines are appended only while it is under 24000 characters,
     * and watch empties it.
     */
    public static final StringBuilder wTrace = new StringBuilder();

    /**
     * Selects an id to watch and resets every w statistic, including wBody, so the next body seen
     * counts as new. It leaves DOWNS alone.
     */
    public static void watch(int id) {
        watchId = id;
        wTicks = 0;
        wStart = wEnd = wPlanned = wLanded = wRise = -1;
        wDowns = 0; wDeadTicks = 0; wEndTilt = Float.NaN; wLimbClip = 0; wClipAt = ""; wLimbAt = ""; wCameIn = 0; wBody = null; wBodyAge = 0; wSep = wLow = wMaxTilt = 0; wRestLow = Float.NaN; wNote = "";
        wGoal = 0; wNaN = false; wSpin = wRim = wClip = 0; wTrace.setLength(0);
    }

    /**
     * Scores one tick of the watched body. A non-finite position, rotation, velocity, spin or
     * joint angle sets wNaN and ends the tick before any maximum is updated, so the statistics
     * never take a non-finite value. le may be null: that is counted in wDeadTicks, and positions
     * are then traced as absolute rather than relative to the entity.
     */
    static void watchTick(net.minecraft.client.multiplayer.ClientLevel level, Tumble t, LivingEntity le, int now) {
        wTicks++;
        if (le == null) wDeadTicks++;

        boolean bad = !Double.isFinite(t.x) || !Double.isFinite(t.y) || !Double.isFinite(t.z)
                || !Float.isFinite(t.q.x) || !Float.isFinite(t.q.w) || !Float.isFinite(t.v.x) || !Float.isFinite(t.w.x);
        for (int i = 0; i < t.b.th.length && !bad; i++) bad = !Float.isFinite(t.b.th[i]);
        if (bad) { wNaN = true; return; }

        // wRim is spin times reach: the speed at the body's outer edge.
        wSpin = Math.max(wSpin, t.w.length());
        wRim = Math.max(wRim, t.w.length() * t.reach);

        // per-tick trace, capped in size
        if (wTrace.length() < 24000) {
            // The phase label is stand, rise, lie (once landed), fall, dead when le is null, or ?
            // when the entity has no Down.
            Down dn = le == null ? null : DOWNS.get(le.m_19879_());
            wTrace.append(String.format(java.util.Locale.ROOT, "      %d %s at(%.2f %.2f %.2f) v(%.2f %.2f %.2f) w %.2f up %.2f g%d c%d wet %.1f wall %.2f%s%n",
                    wTicks, le == null ? "dead" : dn == null ? "?" : dn.goal == STAND ? "stand" : dn.rising ? "rise" : dn.landed >= 0 ? "lie" : "fall",
                    le == null ? t.x : t.x - le.m_20185_(), le == null ? t.y : t.y - le.m_20186_(), le == null ? t.z : t.z - le.m_20189_(),
                    t.v.x, t.v.y, t.v.z, t.w.length(), t.upright(), t.grounded ? 1 : 0, t.contacts, t.wet, t.wallHit,
                    le == null ? "" : String.format(java.util.Locale.ROOT, " ent v(%.2f %.2f %.2f)", le.m_20185_() - le.f_19854_, le.m_20186_() - le.f_19855_, le.m_20189_() - le.f_19856_)
                            + (dn != null && dn.rising ? String.format(java.util.Locale.ROOT, " goal up %.2f", t.goal.transform(new Vector3f(0, 1, 0)).y) : "")));
        }

        // Tilt in degrees from upright. upright() is clamped to [-1, 1] so acos never sees
        // rounding past its domain; an upright of 0.5 gives 60°.
        wMaxTilt = Math.max(wMaxTilt, (float) Math.toDegrees(Math.acos(net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f))));
        // clipping into terrain: the body in c[0], the limbs in c[1]
        String[] at = new String[2];
        // clip returns the worst body and limb depths and writes where each happened into at.
        float[] c = t.clip(level, at);
        if (t != wBody) { wBody = t; wBodyAge = 0; } // a new body: its first ticks show how it came in, not clipping
        wBodyAge++;
        // In a body's first two ticks the overlap reflects how it came into the world, so it goes
        // to wCameIn instead of wClip.
        if (wBodyAge <= 2) wCameIn = Math.max(wCameIn, Math.max(c[0], c[1]));
        else {
            if (c[0] > wClip) { wClip = c[0]; wClipAt = at[0] + " at tick " + wTicks; }
            if (c[1] > wLimbClip) { wLimbClip = c[1]; wLimbAt = at[1] + " at tick " + wTicks; }
        }

        // a deep limb clip: trace the joint that owns the worst limb and the last touch
        if (c[1] > 0.15f && t.limbWorst >= 0 && wTrace.length() < 24000) {
            // owner maps the worst limb part to its joint. The range check skips owners outside
            // the skeleton.
            int pj = t.s.owner[t.limbWorst];
            if (pj >= 0 && pj < t.s.n) {
                MobReact.Body mb = t.b;
                // Per-joint vectors are stored as three floats each, so joint pj starts at pj * 3.
                int o = pj * 3;
                wTrace.append(String.format(java.util.Locale.ROOT,
                        "      limb %s %.2f deep: joint %s kind %d bear %.2f carried %b contact (%.2f %.2f %.2f) th (%.2f %.2f %.2f) kn %.2f; after the touch last tick %.2f (%s)%n",
                        t.s.names[t.limbWorst], c[1], t.s.names[pj], t.s.kind[pj], t.bear[pj],
                        mb.carried[pj], mb.contact[o], mb.contact[o + 1], mb.contact[o + 2],
                        mb.th[o], mb.th[o + 1], mb.th[o + 2], mb.kn[pj], MobReact.residual, MobReact.residualAt));
                wTrace.append("        touch:").append(MobReact.dbgNote).append(System.lineSeparator());
            }
        }

        // wLow starts at 0 after watch, so it only records depths below zero.
        wLow = Math.min(wLow, t.lowest);
        if (le != null) {
            double sx = t.x - le.m_20185_(), sz = t.z - le.m_20189_();
            wSep = Math.max(wSep, (float) Math.sqrt(sx * sx + sz * sz));
        }
        // Overwritten on every resting tick, so it holds the lowest point from the latest one.
        if (t.resting()) wRestLow = t.lowest;
        // jumpNote is consumed here so each note appears only once.
        if (t.jumpNote != null) { wTrace.append("      ").append(t.jumpNote).append(System.lineSeparator()); t.jumpNote = null; }
    }

    private MobDown() {
    }

    /**
     * isEmpty is checked first, so when nothing is down there is no id lookup.
     */
    public static boolean has(Entity e) {
        return !DOWNS.isEmpty() && DOWNS.containsKey(e.m_19879_());
    }

    // the body to knock down, or null when this mob cannot fall
    static MobReact.Body candidate(LivingEntity le) {
        // Refuses mobs that are not Mob or not living, those MobReact.reacts turns down, slimes,
        // entities for which m_20159_ is true, boss-tagged types, water animals in water,
        // non-walkers, and mobs already lying in LimbClient.
        if (!(le instanceof Mob) || !le.m_6084_()
                || !MobReact.reacts(le)
                || le instanceof net.minecraft.world.entity.monster.Slime
                || le.m_20159_()
                || le.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || (le instanceof net.minecraft.world.entity.animal.WaterAnimal && le.m_20069_()) || !Rig.walks(le) || LimbClient.lying(le)) return null;
        // A rig marked broken, or a skeleton with no core part or an empty joint order, cannot be
        // posed, because the phases loop over jorder and index core.
        Rig rig = Rig.forEntity(le);
        if (rig == null || rig.broken) return null;
        Rig.Skel s = rig.skel(le);
        if (s == null || s.core < 0 || s.jorder.length == 0) return null;
        MobReact.Body b = MobReact.body(le);
        // The Body must have been built on this same skeleton object; otherwise its joint indices
        // would not match.
        return b.s == s ? b : null;
    }

    // what a blow costs by the creature's size, modest for the vast and real for the little
    static float heft(LivingEntity le) {
        // bulk is the product of the two size values, the first one squared. Worked: bulk 0.648
        // gives (0.65 / 0.648)^0.3 ≈ 1.0. Bulk 8 gives about 0.47, which is raised to the 0.5
        // floor. Bulk 0.02, the divisor's floor, gives about 2.84, which is cut to 1.6.
        float bulk = le.m_20205_() * le.m_20205_() * le.m_20206_();
        return Math.max(0.5f, Math.min(1.6f, (float) Math.pow(0.65f / Math.max(0.02f, bulk), 0.3f)));
    }

    /**
     * Creates a Down and hooks it into the Body: marks it down and not limp, points its world at
     * the new Tumble, and zeroes w, wv and wtg. If construction throws, it records lastFail,
     * returns null and leaves the Body unchanged.
     */
    private static Down make(LivingEntity le, MobReact.Body b, byte goal) {
        int now = PlayerClient.ticks();
        Down d;
        try { d = new Down(le, b, goal, now); }
        catch (RuntimeException ex) {
            lastFail = ex.toString();
            RecraftedMoves.LOGGER.debug("Recrafted body not thrown: {}", ex.toString());
            return null;
        }
        b.down = true;
        b.limp = false;
        b.world = d.t;
        // drop any leftover wobble
        java.util.Arrays.fill(b.w, 0);
        java.util.Arrays.fill(b.wv, 0);
        java.util.Arrays.fill(b.wtg, 0);
        DOWNS.put(le.m_19879_(), d);
        // The watched id counts every body made for it; wStart keeps the first tick.
        if (d.id == watchId) { if (wStart < 0) wStart = now; wDowns++; wGoal = goal; }

        made++;
        lastId = le.m_19879_();
        lastGoal = goal;
        // From here on, the last* readouts describe this body.
        lastMaxTilt = lastMaxSep = lastLowest = 0;
        lastLanded = -1;
        lastRise = -1; lastRiseKnee = 0; lastHeadLead = Float.NaN; lastEndTilt = Float.NaN; lastEndTick = -1; lastRestTilt = Float.NaN; lastMinH = Float.MAX_VALUE; lastLyingUp = Float.NaN; lastCoreClear = Float.NaN;
        lastPhaseTick = now;

        // a hit from the last few ticks carries into the new body
        if (b.hitKnown && now - b.impactTick <= 3) {
            // Worked: power 1 and heft 1 give 0.18 for a fall and 0.108 for a stand. Only a hit
            // within three ticks of impactTick carries over.
            float j = (0.05f + 0.13f * b.power) * heft(le) * (goal == STAND ? 0.6f : 1f);
            d.t.hit(b.hitP, b.hitD, j);
        }
        return d;
    }

    // knock the mob over toward yaw for the given ticks; late means it is already down
    static boolean lie(LivingEntity le, int ticks, float yaw, boolean late) {
        if (!PlayerAnimConfig.mobFalls()) return false;
        Down d = DOWNS.get(le.m_19879_());
        int now = PlayerClient.ticks();
        if (d == null) {
            MobReact.Body b = candidate(le);
            if (b == null) return false;
            if ((d = make(le, b, LIE)) == null) return false;
        }
        // The same Down may have been standing; switching goal and clearing done stops its stand
        // blend.
        d.goal = LIE; d.done = -1;
        d.end = now + ticks;
        // a new fall cancels any rise
        d.rising = false;
        d.t.driven = false; d.riseAt = Integer.MAX_VALUE;
        lastGoal = LIE;
        if (d.id == watchId) { wGoal = LIE; wPlanned = d.end; }

        // Horizontal unit direction from yaw. It is used as the tip direction and, through
        // fallDir, as the fallback lean.
        Vector3f dir = new Vector3f(net.minecraft.util.Mth.m_14031_(yaw), 0, net.minecraft.util.Mth.m_14089_(yaw));
        d.fallDir.set(dir);

        MobReact.Body b = d.b;
        if (late) {
            // already down: start it lying flat
            Vector3f ax = new Vector3f(dir).cross(UP).negate().normalize();
            d.t.q.premul(new Quaternionf().rotationAxis((float) (Math.PI / 2), ax.x, ax.y, ax.z));
            d.t.qo.set(d.t.q);
            // The body is lifted a quarter of its reach above the entity. landed is set to now, so
            // plan schedules the rise after four ticks.
            d.t.y = le.m_20186_() + 0.25 * d.t.reach;
            d.t.yo = d.t.y;
            d.landed = now;
        } else {
            // Bearing is set at full tone before measuring, so tipSpeed sees the legs carrying
            // weight.
            bears(d, 1f, false);

            // A negative result means this direction cannot tip, and overEdge then searches nearby
            // directions.
            float need = d.t.tipSpeed(dir);
            if (d.id == lastId) lastCoreClear = d.t.coreClear();
            Vector3f was = new Vector3f(dir);
            if (need < 0) {
                Vector3f pick = overEdge(d.t, dir, d.rnd);
                if (pick != null) { dir = pick; d.fallDir.set(dir); need = d.t.tipSpeed(dir); }
            }
            // A need still negative after the search makes this a flat drop.
            d.flat = need < 0;
            // how far the chosen direction turned from the asked one
            float turned = (float) Math.atan2(was.x * dir.z - was.z * dir.x, was.dot(dir));
            lastTip = String.format(java.util.Locale.ROOT, "%s need %.3f, edge %.2f out, middle %.2f up, turned %.0f, belly %.2f up",
                    d.flat ? "flat" : "tips", need, d.t.lastE, d.t.lastH, turned * 57.295776f, lastCoreClear);
            // start the tip over
            d.t.tip(dir, 1.1f + 0.15f * d.rnd.nextFloat());
        }
        return true;
    }

    // a nearby direction the body can tip over in, or null
    static Vector3f overEdge(Tumble t, Vector3f dir, Random rnd) {
        // prefer the side it is already spinning toward
        float side = -(t.w.x * dir.x + t.w.z * dir.z);

        // Tries twelve directions, 15° to 90° to either side in 15° steps, and keeps the best
        // score among those that can tip.
        float best = -1;
        Vector3f pick = null;
        for (int a = 1; a <= 6; a++) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                float ang = sgn * a * 15f * DEG;
                Vector3f c = new Vector3f(dir).rotateY(ang);
                float n = t.tipSpeed(c);
                if (n < 0) continue;

                // The first factor favours small turns. Dividing by need + 0.03 favours easy tips
                // while keeping need 0 finite: with the same turn factor, need 0 scores 33 per
                // unit and need 0.07 scores 10. Up to 15% random jitter and a 20% bonus on the
                // side the body already spins toward follow.
                float score = net.minecraft.util.Mth.m_14089_(ang) / (n + 0.03f)
                        * (1f + 0.15f * rnd.nextFloat())
                        * (sgn * side > 0 ? 1.2f : 1f);
                if (score > best) {
                    best = score;
                    pick = c;
                }
            }
        }
        // null when no direction tips
        return pick;
    }

    // a small kick up and a random spin for a downed body
    static void jolt(LivingEntity le) {
        // Does nothing for a mob that is not down. Worked: the spin is up to ±0.06 about x and z
        // and ±0.03 about y.
        Down d = DOWNS.get(le.m_19879_());
        if (d == null) return;
        d.t.v.y += 0.12f;
        d.t.w.add((d.rnd.nextFloat() - 0.5f) * 0.12f, (d.rnd.nextFloat() - 0.5f) * 0.06f,
                (d.rnd.nextFloat() - 0.5f) * 0.12f);
        d.b.sqv += 0.12f;

        // a jolt interrupts the rise
        if (d.rising) {
            // Clearing riseAt lets control plan a new rise, and landed = -1 makes after detect a
            // fresh landing first.
            d.rising = false;
            d.t.driven = false; d.riseAt = Integer.MAX_VALUE;
            d.landed = -1;
        }
    }

    // a hit on the mob: pushes a downed body, or is remembered so a throw can start a stand
    static void struck(LivingEntity le, MobReact.Body b, float power) {
        // power scales the push; heft, and a 0.6 factor for a body already lying, soften it.
        // Worked: power 1 and heft 1 give 0.14, or 0.084 lying.
        Down d = DOWNS.get(le.m_19879_());
        int now = PlayerClient.ticks();
        if (d == null) {
            // not down yet: keep the hit tick for a few ticks
            STRUCK.put(le.m_19879_(), now);
            return;
        }
        // No push in the first tick after creation; make has already carried any hit from the last
        // three ticks into the body.
        if (now - d.start <= 1) return;

        float j = (0.04f + 0.10f * power) * heft(le)
                * (d.landed >= 0 && d.goal == LIE ? 0.6f : 1f);
        if (d.id == watchId) wTrace.append(String.format(java.util.Locale.ROOT, "      struck: power %.2f, j %.3f, rising %b, known %b%n", power, j, d.rising, b.hitKnown));
        // Without a known hit point and direction the hit moves nothing, but it can still end a
        // rise.
        if (b.hitKnown) d.t.hit(b.hitP, b.hitD, j);

        if (d.goal == LIE && d.rising) {
            // a hit knocks it back out of the rise
            d.rising = false;
            d.t.driven = false; d.riseAt = Integer.MAX_VALUE;
            d.landed = -1;
        }
    }

    /**
     * Takes the Down out of DOWNS for good. It is marked dead, so release no longer resets its
     * Body; it is unanchored from the entity and no longer driven. Returns null when the mob is
     * not down.
     */
    static Down take(LivingEntity le) {
        Down d = DOWNS.remove(le.m_19879_());
        if (d != null) {
            d.dead = true;
            d.t.anchor = null; // no longer tied to the live entity
            d.t.driven = false; d.t.drift = 0;
        }
        return d;
    }

    /**
     * Runs once per client tick. With no level, every knockdown and pending hit is dropped.
     * Otherwise pending hits come first, so a stand made there is stepped in this same pass; then
     * every Down is stepped or released, and MobCorpses steps its own bodies last.
     */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        int now = PlayerClient.ticks();

        // recent hits on mobs that are not down: one thrown hard enough starts a stand
        if (!STRUCK.isEmpty()) {
            ObjectIterator<Int2IntMap.Entry> it1 = STRUCK.int2IntEntrySet().iterator();
            while (it1.hasNext()) {
                Int2IntMap.Entry en = it1.next();
                // Hits older than three ticks are forgotten.
                if (now - en.getIntValue() > 3) {
                    it1.remove();
                    continue;
                }

                if (DOWNS.containsKey(en.getIntKey()) || !PlayerAnimConfig.liveMobs()) {
                    it1.remove();
                    continue;
                }
                // A live hit mob that is not yet thrown stays for the next tick. One thrown fast
                // enough is consumed whether or not a stand could be made.
                if (!(level.m_6815_(en.getIntKey()) instanceof LivingEntity le) || !le.m_6084_() || !thrown(le)) continue;
                it1.remove();
                MobReact.Body b = candidate(le);
                if (b != null && make(le, b, STAND) != null) stands++;
            }
        }

        ObjectIterator<Int2ObjectMap.Entry<Down>> it = DOWNS.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Down d = it.next().getValue();
            LivingEntity le = d.le;
            // removed, or the id now belongs to another entity
            if (le.m_213877_() || level.m_6815_(d.id) != le) {
                if (d.id == watchId) wNote += " creature gone;";
                release(d);
                it.remove();
                continue;
            }
            // the mob now lies through its own animation
            if (!d.dead && net.evviria.recrafted.client.LimbClient.lying(le)) {
                release(d);
                it.remove();
                continue;
            }
            try {
                // control returning false ends the knockdown. For the watched id, the end tick and
                // tilt are kept before release.
                if (!control(d, now)) {
                    if (d.id == watchId) {
                        wEnd = now;
                        wEndTilt = (float) Math.toDegrees(Math.acos(net.minecraft.util.Mth.m_14036_(d.t.upright(), -1f, 1f)));
                    }
                    release(d);
                    it.remove();
                    continue;
                }

                // what the world did to it since last tick: pushes, pulls, being picked up
                catchUp(d, now);
                // Order matters: control sets gains and goal, catchUp folds in outside motion, the
                // Tumble steps, MobReact.touchNow runs on the new state, and after judges the
                // landing from it.
                d.t.tick(level);
                MobReact.touchNow(d.b);
                after(level, d, now);
                if (d.id == watchId) watchTick(level, d.t, le, now);
            } catch (RuntimeException ex) {
                lastFail = ex.toString();
                if (d.id == watchId) wNote += " error " + ex + ";";
                // full stack trace only while watching
                if (watchId >= 0) RecraftedMoves.LOGGER.warn("Recrafted body let go", ex);
                else RecraftedMoves.LOGGER.debug("Recrafted body let go: {}", ex.toString());
                release(d);
                it.remove();
            }
        }
        // corpses tumble too
        net.evviria.recrafted.client.MobCorpses.tumbleTick(level);
    }

    // fold movement the entity got from outside into the lying body
    private static void catchUp(Down d, int now) {
        LivingEntity e = d.le;
        // ev is this tick's movement and was is last tick's, so push is their difference, a sudden
        // change from outside. lastDm is updated before any early return so the baseline never
        // goes stale.
        Vec3 ev = new Vec3(e.m_20185_() - e.f_19854_, e.m_20186_() - e.f_19855_, e.m_20189_() - e.f_19856_);
        // the entity's movement the tick before
        Vec3 was = d.lastDm == null ? ev : d.lastDm;
        d.lastDm = ev;

        // only live lying bodies take pushes
        if (d.dead || d.goal != LIE) return;
        Vec3 push = ev.m_82546_(was);
        if (d.rising) {
            // small nudges do not interrupt a rise
            if (push.m_165924_() < 0.25 && (push.f_82480_ < 0.2 || ev.f_82480_ < 0.1)) return;
            d.rising = false;
            d.t.driven = false;
            d.riseAt = Integer.MAX_VALUE;
            d.landed = -1;
        } else if (d.landed >= 0 && push.m_165924_() < 0.08 && push.f_82480_ < 0.06) return;

        // how much of the push goes along the current movement
        double along = ev.m_165924_() < 0.0001 ? 0 : (push.f_82479_ * ev.f_82479_ + push.f_82481_ * ev.f_82481_) / ev.m_165924_();
        if (d.id == watchId && push.m_82553_() > 0.02) wTrace.append(String.format(java.util.Locale.ROOT,
                "      pushed (%.2f %.2f %.2f), along %.2f%n", push.f_82479_, push.f_82480_, push.f_82481_, along));

        // Only a push along the entity's own motion (along above 0.02) is added to the body's
        // horizontal velocity; a push against it is dropped.
        if (along > 0.02) d.t.v.add((float) push.f_82479_, 0, (float) push.f_82481_);
        if (push.f_82480_ > 0.03 && ev.f_82480_ > 0) d.t.v.y = Math.max(d.t.v.y, (float) ev.f_82480_); // it left the floor
    }

    // moving fast enough to count as thrown
    private static boolean thrown(LivingEntity le) {
        Vec3 dm = le.m_20184_();
        double h = Math.sqrt(dm.f_82479_ * dm.f_82479_ + dm.f_82481_ * dm.f_82481_);
        // Worked: 0.5 of horizontal speed counts on its own; 0.4 across with 0.35 up counts; 0.4
        // across with 0.2 up does not.
        return h >= 0.5 || (h >= 0.3 && dm.f_82480_ >= 0.3);
    }

    /**
     * Returns the Body to neutral after a knockdown: not down, full tone, no calm, and zeroed
     * offsets, external forces and contacts. Gravity goes back to (0,1,0) and pivot to NaN.
     * Nothing is reset for a dead Down.
     */
    private static void release(Down d) {
        MobReact.Body b = d.b;
        if (d.dead) return;
        b.down = false;
        b.world = null;
        b.tone = 1f;
        b.calm = 0;
        b.calmO = 0;
        java.util.Arrays.fill(b.base, 0);
        java.util.Arrays.fill(b.knBase, 0);
        java.util.Arrays.fill(b.give, 0);
        b.holds = false;
        java.util.Arrays.fill(b.extL, 0);
        java.util.Arrays.fill(b.extA, 0);
        java.util.Arrays.fill(b.carried, false);
        java.util.Arrays.fill(b.contact, 0);
        b.grav[0] = 0;
        b.grav[1] = 1;
        b.grav[2] = 0;
        b.pivot[0] = Float.NaN;
        // cap knee bends left over from lying
        for (int j = 0; j < b.n; j++) {
            // Worked: a knee at 1.8 comes back at 1.2; one at 0.4 is kept.
            b.kn[j] = Math.min(b.kn[j], 1.2f);
            b.kno[j] = Math.min(b.kno[j], 1.2f);
        }
    }

    // one tick of steering; false once the body should be let go
    private static boolean control(Down d, int now) {
        MobReact.Body b = d.b;
        Tumble t = d.t;
        Rig.Skel s = b.s;
        LivingEntity le = d.le;

        // Every tick both yaw fields are pinned to yawRef, so the mob's own turning cannot spin
        // the body while it is down.
        le.f_20883_ = d.yawRef;
        le.f_20884_ = d.yawRef;
        le.f_267362_.m_267771_(0.0F);
        b.holds = false;

        // dead: go limp
        if (!le.m_6084_()) {
            // Dead: tone falls 0.2 per tick, from full to 0 in five ticks, and the body keeps
            // going limp. This branch never returns false, so the Down stays until the entity is
            // removed or take claims it.
            b.tone = Math.max(0, b.tone - 0.2f);
            bears(d, 0f, false);
            t.kp = 0;
            b.calm = Math.min(1f, b.calm + 0.25f);
            relax(d, 0.7f);
            return true;
        }

        if (d.goal == STAND) {
            for (int i = 0; i < b.give.length; i++) b.give[i] *= 0.85f;
            return stand(d, now);
        }

        // the fall's own end tick, if it set one
        int fe = MobFall.endOf(le);
        // MobFall can move the end later or earlier on any tick.
        if (fe >= 0) {
            d.end = fe;
            if (d.id == watchId) wPlanned = fe;
        }
        if (now >= d.end) {
            // still tilted at the end: get up first, for at most 16 more ticks
            float tiltNow = (float) Math.toDegrees(Math.acos(
                    net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f)));
            // 8° is the upright tolerance. Worked: past end with 20° tilt, the rise starts once
            // the body is grounded, in water, or 8 ticks late; at end + 16 it is released however
            // tilted. begin then gets riseLen 8, since end has already passed.
            if (tiltNow > 8f && now < d.end + 16) {
                if (!d.rising && (t.grounded || t.wet > 0.3f || now >= d.end + 8)) {
                    d.riseAt = now;
                    begin(d, now);
                }
            } else {
                lastEndTick = now;
                lastEndTilt = tiltNow;
                return false;
            }
        }
        float since = now - d.start;

        // Plans only once: after four landed ticks, or once within 28 ticks of end.
        if (!d.rising && d.riseAt == Integer.MAX_VALUE
                && ((d.landed >= 0 && now - d.landed >= 4) || now >= d.end - 28)) {
            plan(d, now);
        }
        // start the planned rise once it is down, or after a short wait
        if (!d.rising && now >= d.riseAt && (d.landed >= 0 || now >= d.riseAt + 3)
                && (d.t.grounded || d.t.wet > 0.3f || now >= d.riseAt + 20)) {
            begin(d, now);
        }

        // Fx runs forward kinematics once here, and every phase reads joint positions from that
        // snapshot.
        Fx fx = new Fx(d);
        if (!d.rising) {
            // tone drains toward the lying tone
            b.tone = d.lieTone + (1f - d.lieTone) * (float) Math.exp(-since / 2f);
            b.calm = Math.min(1f, b.calm + 0.3f);
            // intent is 1 for ten ticks, then falls linearly to 0 at tick 16; at tick 13 it is
            // 0.5.
            float intent = since < 10 ? 1f : Math.max(0f, 1f - (since - 10) / 6f);
            // no steering for a flat drop or once it has lain a while
            if (d.flat || (d.landed >= 0 && now - d.landed > 4)) intent = 0;
            // A body upside down on the ground (upright below -0.4) always steers at full intent,
            // unless it was a flat drop.
            if (!d.flat && t.upright() < -0.4F && t.grounded) intent = 1f;
            // a body come to rest on one end is tipped over onto its side
            Vector3f endUp = !d.flat && t.grounded && d.landed >= 0 && now - d.landed >= 3 && t.w.length() < 0.06f
                    ? endUp(t, extents(d)) : null;
            if (endUp != null) intent = 1f;
            if (intent > 0) {
                Vector3f u = endUp != null ? endUp : t.up(new Vector3f());
                // Without an end-up body, lean is the horizontal part of body up, so steering
                // carries the tilt further over to the side it already leans toward. An end-up
                // body leans toward overToward's choice.
                Vector3f lean = endUp != null
                        ? overToward(t, extents(d), endUp, d) : new Vector3f(u.x, 0, u.z);
                if (lean.lengthSquared() < 0.0025f) lean.set(d.fallDir);
                lean.normalize();
                // nudge a still end-up body over
                if (endUp != null && t.w.length() < 0.04f) t.tip(lean, 1.15f);
                // The goal is the current orientation turned by the rotation taking u onto lean,
                // laying the up vector flat along lean.
                t.goal.set(new Quaternionf().rotationTo(u, lean)).mul(t.q);
                t.goalW.zero();
                t.kp = 0.05f * intent;
                // Worked: intent 1 gives kp 0.05 and kd 0.5 × √0.05 ≈ 0.11.
                t.kd = 0.5f * (float) Math.sqrt(t.kp);
                t.airK = 0.6f;
            } else {
                t.kp = t.kd = 0;
            }
            t.driven = false;
            t.hurry = 0;
            // Holds once lying more than 60° over (upright below 0.5).
            b.holds = t.upright() < 0.5F;
            t.pull = t.match = t.offK = 0;
            // Drift is allowed only after three ticks on the ground.
            t.drift = (d.landed >= 0 && now - d.landed > 3) ? 0.1F : 0;
            bears(d, b.tone, false);
            if (d.landed < 0) falling(d, fx, since);
            else lying(d, fx, now);
        } else {
            // While rising the body always holds, and give decays faster, 0.8 per tick.
            b.holds = true;
            for (int i = 0; i < b.give.length; i++) b.give[i] *= 0.8f;
            rise(d, fx, now);
        }
        return true;
    }

    // how long the rise takes, by size and by how far the body must turn
    private static void plan(Down d, int now) {
        float h = d.le.m_20206_();
        Tumble t = d.t;
        float[] ext = extents(d);
        // tall means the vertical half-extent is more than 1.3 times the larger horizontal one.
        boolean tall = ext[1] > 1.3f * Math.max(ext[0], ext[2]);
        // a body on its back takes longer; a tall one lying on its side too
        Vector3f u = t.up(new Vector3f());
        float turn = (float) Math.acos(net.minecraft.util.Mth.m_14036_(u.y, -1f, 1f));
        // A flat body on its back (up below -0.25) adds a quarter turn. A tall one whose body x
        // axis is more than 0.55 vertical, lying on its side, adds one radian.
        if (u.y < -0.25f && !tall) turn += (float) (Math.PI / 2);
        else if (tall && Math.abs(t.worldDir(new Vector3f(1, 0, 0), new Vector3f()).y) > 0.55f) {
            turn += 1f;
        }
        // bigger creatures take longer
        float len = 11f + 4.5f * turn + 5f * (float) Math.sqrt(Math.min(3f, h) / 1.8f) + d.rnd.nextFloat() * 3f;
        // When end is near, the floor of 9 wins and riseAt may already be past; the rise then
        // starts as soon as control's other conditions allow.
        len = Math.max(9f, Math.min(len, d.end - now - 3f));
        d.riseLen = len;
        d.riseAt = d.end - Math.round(len);
    }

    // size of the core part's box in the body frame
    private static float[] coreExtents(Down d) {
        Rig.Skel s = d.b.s;
        int i = s.core;
        float[] e = new float[3];
        Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE), c = new Vector3f();
        // Bits 0, 1 and 2 of k each choose the first or second triple of the part's six box
        // values, giving the 8 corners. Each corner is moved by bstd and the min and max are
        // taken, so the result is full size, not half, on each axis.
        for (int k = 0; k < 8; k++) {
            c.set(s.box[i * 6 + ((k & 1) == 0 ? 0 : 3)], s.box[i * 6 + ((k & 2) == 0 ? 1 : 4)], s.box[i * 6 + ((k & 4) == 0 ? 2 : 5)]);
            d.t.bstd.transformPosition(c);
            lo.min(c);
            hi.max(c);
        }
        e[0] = hi.x - lo.x;
        e[1] = hi.y - lo.y;
        e[2] = hi.z - lo.z;
        return e;
    }

    // the whole body's half-extents about its center
    private static float[] extents(Down d) {
        return extentsOf(d.t);
    }

    // for a body resting on one end, its long axis pointing up; otherwise null
    static Vector3f endUp(Tumble t, float[] e) {
        // A tall body standing on its end is normal, so it never counts.
        if (e[1] > 1.3f * Math.max(e[0], e[2])) return null;
        Vector3f lw = t.q.transform(e[0] >= e[2] ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1));
        // Worked: a long axis with y 0.8 is about 53° off flat and counts; y 0.6 does not.
        if (Math.abs(lw.y) < 0.7f) return null;
        return lw.y > 0 ? lw : lw.negate();
    }

    // the flat cross axis, signed away from endUp; the seed breaks ties
    static Vector3f sideways(Tumble t, float[] e, Vector3f endUp, int seed) {
        // The other horizontal body axis, flattened. It falls back to endUp turned a quarter about
        // y, then to x.
        Vector3f lat = t.q.transform(e[0] >= e[2] ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0));
        lat.y = 0;
        if (lat.lengthSquared() < 1e-4f) lat.set(endUp.z, 0, -endUp.x);
        if (lat.lengthSquared() < 1e-6f) lat.set(1, 0, 0);
        lat.normalize();
        float side = lat.dot(endUp);
        // Afterwards lat has a non-negative dot with endUp. When the dot is under 0.05 either way,
        // the seed's low bit decides, so a given id always picks the same side.
        if (Math.abs(side) < 0.05f ? (seed & 1) == 0 : side < 0) lat.negate();
        return lat;
    }

    // which way to tip an end-up body: the side or the end that points most toward the entity
    private static Vector3f overToward(Tumble t, float[] e, Vector3f endUp, Down d) {
        // Worked: with the entity on the far side of side, -side has the larger dot and is taken.
        Vector3f side = sideways(t, e, endUp, d.id);
        Vector3f toward = new Vector3f((float) (d.le.m_20185_() - t.x), 0,
                (float) (d.le.m_20189_() - t.z));
        // With the entity within 0.2 of the body centre there is no useful direction, and side is
        // kept.
        if (toward.lengthSquared() < 0.04f) return side;
        toward.normalize();
        Vector3f best = side;
        float bd = side.dot(toward);
        if (-bd > bd) {
            best = new Vector3f(side).negate();
            bd = -bd;
        }
        // or along the up end's lean, if that points closer
        Vector3f ahead = new Vector3f(endUp.x, 0, endUp.z);
        if (ahead.lengthSquared() > 1e-4f) {
            ahead.normalize();
            if (ahead.dot(toward) > bd) best = ahead;
        }
        return best;
    }

    // half-extents of all massive master parts about the body center
    static float[] extentsOf(Tumble t) {
        Rig.Skel s = t.b.s;
        float[] e = new float[3];
        Vector3f c = new Vector3f();
        for (int i = 0; i < s.n; i++) {

            // Only parts that are their own master and have mass count.
            if (s.master[i] != i || s.mass[i] <= 0) continue;
            for (int k = 0; k < 8; k++) {
                c.set(s.box[i * 6 + ((k & 1) == 0 ? 0 : 3)], s.box[i * 6 + ((k & 2) == 0 ? 1 : 4)], s.box[i * 6 + ((k & 4) == 0 ? 2 : 5)]);
                // Measured from c0, so each entry is the farthest corner on that axis.
                t.bstd.transformPosition(c).sub(t.c0);
                e[0] = Math.max(e[0], Math.abs(c.x));
                e[1] = Math.max(e[1], Math.abs(c.y));
                e[2] = Math.max(e[2], Math.abs(c.z));
            }
        }
        return e;
    }

    // how much weight each part can bear against the floor; -1 bears nothing
    private static void bears(Down d, float tone, boolean arms) {
        Rig.Skel s = d.b.s;
        for (int j = 0; j < s.n; j++) {
            float v;
            // Kinds 1 and 2, and kind 5 parts of at least half the core's mass, get 1000. Worked:
            // a leg at tone 0.5 with 4 supports gets 6 × 0.25 / 4 = 0.375. A flat lying body drops
            // its legs below tone ≈ 0.29, where 6 × tone² falls under 0.5. With arms true, kind 3
            // keeps whatever rise set; otherwise it gets -1.
            byte k = s.kind[j];
            if (!s.joint[j] && j != s.core) v = -1; // non-joint parts bear nothing, except the core
            else if (k == 1) v = 1000;
            else if (k == 2) v = 1000;
            else if (k == 4) {
                // legs share the weight, scaled by tone
                v = 6f * tone * tone / Math.max(1, s.supports);
                // a flat drop with little strength left lets the legs go slack
                if (d.flat && !d.rising && d.goal == LIE && 6f * tone * tone < 0.5f) v = -1;
            } else if (k == 5 && s.core >= 0 && s.mass[j] >= 0.5f * s.mass[s.core]) v = 1000;
            else if (k == 3 && arms) continue; // left as the rise set it
            else v = -1;
            d.t.bear[j] = v;
        }
    }

    // pose while still falling: brace toward the side it goes over
    private static void falling(Down d, Fx fx, float since) {
        MobReact.Body b = d.b;
        Rig.Skel s = b.s;

        Tumble t = d.t;

        Vector3f u = t.up(new Vector3f());
        // Spin crossed with up gives the direction the top is moving, then flattened.
        Vector3f top = new Vector3f(t.w).cross(u);
        top.y = 0;
        if (top.lengthSquared() > 1e-6f) d.over.set(top).normalize();

        Vector3f fwd = t.worldDir(new Vector3f(0, 0, -1), new Vector3f());
        fwd.y = 0;
        if (fwd.lengthSquared() < 1e-4f) fwd.set(d.over);
        fwd.normalize();

        // along compares that with the body's facing: under -0.3 it goes over backward, above 0.3
        // forward.
        float along = d.over.dot(fwd);
        boolean back = along < -0.3f, front = along > 0.3f;
        // Brace strength ramps toward 0.8; it is 0.51 after 1.6 ticks.
        float rf = 0.8f * (1f - (float) Math.exp(-since / 1.6f));

        Vector3f dir = new Vector3f();
        for (int j : s.jorder) {
            byte k = s.kind[j];
            int o = j * 3;
            if (k == 3) {

                Vector3f sh = fx.joint(j);
                float lead = new Vector3f(sh).sub(fx.mid).dot(d.over);
                // Going backward, arms reach forward and up. Going forward, or on the leading
                // side, they reach down toward the fall. Otherwise they swing back and up.
                if (back) dir.set(fwd).mul(0.7f).add(0, 0.75f, 0);
                else if (front || lead > 0) dir.set(d.over).mul(0.55f).add(0, -0.85f, 0);
                else dir.set(d.over).mul(-0.45f).add(0, 0.7f, 0);
                fx.aim(j, dir.normalize(), rf);
            } else if (k == 2) {
                // Kind 2 pitches by 0.42 going backward, -0.28 going forward or 0.15 sideways,
                // scaled by rf.
                b.base[o] = (back ? 0.42f : front ? -0.28f : 0.15f) * rf;
                b.base[o + 1] = b.base[o + 2] = 0;
            } else {
                // Other joints decay 20% per tick toward rest.
                b.base[o] *= 0.8f;
                b.base[o + 1] *= 0.8f;
                b.base[o + 2] *= 0.8f;
            }
            // knees fold, each leg a little differently
            if (k == 4 && !Float.isNaN(s.kneeY[j]))
                b.knBase[j] = (0.55f + 0.35f * d.lag[j] / 0.07f) * Math.min(1f, since / 2f);
        }
    }

    // pose while lying: slack, breathing, the odd twitch, and a tell before the rise
    private static void lying(Down d, Fx fx, int now) {
        MobReact.Body b = d.b;
        Rig.Skel s = b.s;

        // Offsets shrink 28% per tick, so falling's brace fades away.
        relax(d, 0.72f);
        for (int j : s.jorder)
            if (s.kind[j] == 4 && !Float.isNaN(s.kneeY[j])) // each leg bends differently
                b.knBase[j] += (0.3f + 2.5f * d.lag[j] - b.knBase[j]) * 0.25f;

        int c = s.core;
        // breathing, offset by id so they do not all breathe together
        float br = 0.035f * (float) Math.sin((now + d.id % 17) * 0.33f);
        b.base[c * 3] = br;

        if (now >= d.nextTwitch) {
            // The next twitch comes 9 to 17 ticks later. A twitch drawn on the core is skipped.
            d.nextTwitch = now + 9 + d.rnd.nextInt(9);
            int j = s.jorder[d.rnd.nextInt(s.jorder.length)];
            if (j != c) {
                // Strength is 0.12 to 0.28; the y part spans half as much.
                float m = 0.12f + 0.16f * d.rnd.nextFloat();
                MobReact.pulse(b, 0, j,
                        (d.rnd.nextFloat() - 0.5f) * 2f * m,
                        (d.rnd.nextFloat() - 0.5f) * m,
                        (d.rnd.nextFloat() - 0.5f) * 2f * m,
                        b.age + 0.5f, 1.2f, 1f, 3f);
            }
        }

        // in the last ticks before the rise, lift the head and plant a limb
        if (d.riseAt != Integer.MAX_VALUE) {
            // Worked: three ticks before riseAt, tell is 0.5. It is positive only in the last six
            // ticks.
            float tell = 1f - (d.riseAt - now) / 6f;

            if (tell > 0) {
                float k = MobReact.smooth(tell);
                for (int j : s.jorder)
                    if (s.kind[j] == 2) fx.lift(j, 0.55f * k);
                int arm = fx.firstLimb();
                if (arm >= 0) fx.plant(arm, 0.6f * k);
            }
        }
    }

    // scale all pose offsets down
    private static void relax(Down d, float keep) {
        MobReact.Body b = d.b;
        for (int i = 0; i < b.base.length; i++) b.base[i] *= keep;
    }

    /**
     * Starts the rise. It fixes the yaw the mob will stand facing, lays out four key orientations
     * relative to that yaw with each segment's share of progress, and resets the goal rate and
     * foot targets. riseLen becomes the ticks left before end, at least 8.
     */
    private static void begin(Down d, int now) {
        Tumble t = d.t;
        MobReact.Body b = d.b;
        Rig.Skel s = b.s;
        d.rising = true;
        d.riseStart = now;
        d.riseLen = Math.max(8f, d.end - now);
        lastRise = now;
        if (d.id == watchId) wRise = now;
        lastRestTilt = (float) Math.toDegrees(Math.acos(net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f)));

        Vector3f f = t.worldDir(new Vector3f(0, 0, -1), new Vector3f());
        Vector3f u = t.up(new Vector3f());
        // The flattened body forward, plus body up's horizontal part times -f.y, so a body lying
        // face up or face down still gives a heading from where its up points.
        Vector3f face = new Vector3f(f.x, 0, f.z).add(new Vector3f(u.x, 0, u.z).mul(-f.y));
        float yaw = d.yawRef; // the held body yaw
        if (face.lengthSquared() > 0.001f) {
            face.normalize();
            float want = (float) Math.toDegrees(Math.atan2(-face.x, face.z)); // yaw of the way the body faces
            float look = d.le.f_20885_; // head yaw
            // The mob stands facing the body's heading, but never more than 70° from the head yaw.
            // Worked: want 120 with look 20 gives 90.
            yaw = look + net.minecraft.util.Mth
                    .m_14036_(net.minecraft.util.Mth.m_14177_(want - look), -70f, 70f);
        }
        d.yawRef = yaw;
        d.le.f_20883_ = yaw;
        d.le.f_20884_ = yaw;
        // the pose relative to the new yaw
        Quaternionf rel = new Quaternionf().rotationY(yaw * DEG).mul(t.q);
        d.rel0.set(rel);
        Vector3f ru = rel.transform(new Vector3f(0, 1, 0));
        Vector3f rr = rel.transform(new Vector3f(1, 0, 0));

        float[] ext = extents(d);
        boolean tall = ext[1] > 1.3f * Math.max(ext[0], ext[2]);

        d.keys[0].set(rel);
        if (tall) {
            Quaternionf k1 = new Quaternionf(rel);
            // Lying on its side: the body x axis is more than 0.55 vertical.
            if (Math.abs(rr.y) > 0.55f) {
                // on its side: roll about its own up the nearer way
                Vector3f ur = new Vector3f(ru).cross(rr);
                // beta is the roll about the body's up that levels its x axis, folded into ±90° so
                // it turns the nearer way.
                float beta = (float) Math.atan2(-rr.y, ur.y);
                if (beta > Math.PI / 2)
                    beta -= (float) Math.PI;
                else if (beta < -Math.PI / 2)
                    beta += (float) Math.PI;
                k1.premul(new Quaternionf().rotationAxis(beta, ru.x, ru.y, ru.z));
            }
            d.keys[1].set(k1);

            // keep only the yaw part
            Quaternionf tw = new Quaternionf(0, k1.y, 0, k1.w);
            // A pure half-turn tilt leaves no yaw part, so identity is used.
            if (tw.lengthSquared() < 1e-8f) tw.identity();
            else tw.normalize();
            d.keys[2].set(tw);
        } else {
            // A long body uses the longer horizontal axis of its core box.
            float[] ce = coreExtents(d);
            Vector3f along = ce[2] >= ce[0] ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0);
            Vector3f lw = rel.transform(new Vector3f(along));
            Vector3f lh = new Vector3f(lw.x, 0, lw.z);
            // If the long axis points straight up or down, the horizontal part of body up is used
            // instead, then x.
            if (lh.lengthSquared() < 0.001f) lh.set(ru.x, 0, ru.z);
            if (lh.lengthSquared() < 1e-6f) lh.set(1, 0, 0);
            lh.normalize();

            // level the long axis, then roll upright about it
            Quaternionf k1 = new Quaternionf().rotationTo(lw, lh).mul(rel);
            d.keys[1].set(k1);

            Vector3f u1 = k1.transform(new Vector3f(0, 1, 0));
            float roll = (float) Math.atan2(new Vector3f(u1).cross(0, 1, 0).dot(lh), u1.y);
            // When nearly upside down (within 0.25 rad of ±π), the roll side is random, so the mob
            // does not always roll the same way.
            if (Math.abs(Math.abs(roll) - Math.PI) < 0.25)
                roll = (d.rnd.nextBoolean() ? 1f : -1f) * Math.abs(roll);
            d.keys[2].set(new Quaternionf().rotationAxis(roll, lh.x, lh.y, lh.z).mul(k1));
        }
        d.keys[3].identity();

        // Worked: segment angles 1.0, 1.4 and 0.2 become 1.12, 1.52 and 0.32 with 0.12 added, then
        // 0.38, 0.51 and 0.11 after dividing by 2.96. The 0.12 keeps a zero-angle segment from
        // taking no time and tot from being 0.
        float tot = 0;
        for (int i = 0; i < 3; i++) {
            d.keyT[i] = angle(d.keys[i], d.keys[i + 1]) + 0.12f;
            tot += d.keyT[i];
        }
        for (int i = 0; i < 3; i++) d.keyT[i] /= tot;

        // goal turn rate starts from the current pose
        d.lastGoal.set(t.q);
        // Feet are seeded again on the first rise tick.
        java.util.Arrays.fill(d.footSet, false);
        // log the rise plan
        if (d.id == watchId && wTrace.length() < 24000) {
            Vector3f[] ku = new Vector3f[4];
            for (int i = 0; i < 4; i++) ku[i] = d.keys[i].transform(new Vector3f(0, 1, 0));
            wTrace.append(String.format(java.util.Locale.ROOT,
                    "      gets up: %s, len %.0f, yaw %.0f (look %.0f), keys up %.2f %.2f %.2f %.2f, shares %.2f %.2f %.2f%n",
                    tall ? "tall" : "long", d.riseLen, yaw, d.le.f_20885_, ku[0].y, ku[1].y, ku[2].y, ku[3].y,
                    d.keyT[0], d.keyT[1], d.keyT[2]));
        }
    }

    /**
     * Rotation angle between two unit quaternions. abs treats q and -q alike, and min keeps acos
     * in its domain when the dot rounds past 1. The same pose gives 0 and opposite orientations
     * give π.
     */
    static float angle(Quaternionf a, Quaternionf b) {
        return 2f * (float) Math.acos(Math.min(1f, Math.abs(a.dot(b))));
    }

    /**
     * Maps path progress s in [0,1] to an orientation. Worked with shares 0.38, 0.51 and 0.11: s =
     * 0.5 falls in segment 1 at (0.5 − 0.38) / 0.51 ≈ 0.24, which is smoothed and slerped from
     * keys[1] toward keys[2]. i == 2 catches an s past the rounded sum.
     */
    private static Quaternionf way(Down d, float s) {
        float a = 0;
        for (int i = 0; i < 3; i++) {
            float b = a + d.keyT[i];
            if (s <= b || i == 2) {
                float k = MobReact.smooth(net.minecraft.util.Mth.m_14036_((s - a) / Math.max(1e-4f, d.keyT[i]), 0f, 1f));
                return new Quaternionf(d.keys[i]).slerp(d.keys[i + 1], k);
            }
            a = b;
        }
        return new Quaternionf();
    }

    /**
     * One rise tick. Progress u runs from 0 to 1 over riseLen: tone climbs from lieTone over the
     * first 30%, calm drops between 60% and 95%, and the goal walks the key path over u 0.04 to
     * 0.74. Each joint kind is posed with its own lag.
     */
    private static void rise(Down d, Fx fx, int now) {
        MobReact.Body b = d.b;
        Rig.Skel s = b.s;
        Tumble t = d.t;

        float u = net.minecraft.util.Mth.m_14036_((now - d.riseStart) / d.riseLen, 0f, 1f);
        b.tone = d.lieTone + (1f - d.lieTone) * MobReact.smooth(u / 0.3f);
        b.calm = 1f - MobReact.smooth((u - 0.6f) / 0.35f);

        // the goal pose along the key path, and the turn rate toward it
        Quaternionf rel = way(d, net.minecraft.util.Mth.m_14036_((u - 0.04f) / 0.7f, 0f, 1f));
        // Puts the yaw back, since the keys were built from rotationY(yaw) × q.
        Quaternionf goal = new Quaternionf().rotationY(-d.yawRef * DEG).mul(rel);

        // Goal velocity comes from the change since last tick's goal. The sign flip takes the
        // shorter way, and the axis scaled by 2·atan2 gives the angle per tick.
        Quaternionf dg = new Quaternionf(goal).mul(new Quaternionf(d.lastGoal).conjugate());
        if (dg.w < 0) dg.set(-dg.x, -dg.y, -dg.z, -dg.w);
        float sn = (float) Math.sqrt(dg.x * dg.x + dg.y * dg.y + dg.z * dg.z);
        float ang = 2f * (float) Math.atan2(sn, dg.w);
        if (sn > 1e-6f) t.goalW.set(dg.x / sn * ang, dg.y / sn * ang, dg.z / sn * ang);
        else t.goalW.zero();
        d.lastGoal.set(goal);
        t.goal.set(goal);

        // turn fast enough to be upright by 78% of the rise
        float tilt = (float) Math.acos(net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f));
        // Worked: tilt 1.5 rad with riseLen 20 on the first tick leaves 15.6 ticks, so hurry ≈
        // 0.11 rad per tick. left never drops below 1.
        float left = Math.max(1f, d.riseStart + 0.78f * d.riseLen - now);
        t.hurry = tilt / left * 1.15f;

        t.driven = true;
        t.pull = 0.06f;
        t.drift = 0;
        t.offK = MobReact.smooth((u - 0.5f) / 0.4f);
        bears(d, b.tone, true);

        float gather = MobReact.smooth(u / 0.45f);
        float upright = t.upright();

        Vector3f down = new Vector3f(0, -1, 0);
        Vector3f dir = new Vector3f();
        for (int j : s.jorder) {
            byte k = s.kind[j];
            int o = j * 3;
            // each joint runs a little behind; legs straighten only once the body is near upright
            float uj = net.minecraft.util.Mth.m_14036_(u - d.lag[j], 0f, 1f);
            // ext straightens the legs from lagged progress 0.45 on, but only once upright passes
            // 0.55, or near the end (uj 0.8) regardless.
            float ext = MobReact.smooth((uj - 0.45f) / 0.38f)
                    * Math.max(MobReact.smooth((upright - 0.55f) / 0.35f), MobReact.smooth((uj - 0.8f) / 0.12f));

            if (k == 4) {

                Vector3f hip = fx.joint(j);
                float fl = t.floorAt(hip.x, hip.z);

                Vector3f footNow = fx.end(j);
                // On this leg's first rise tick, the target starts where the foot already is.
                if (!d.footSet[j]) {
                    d.foot[j * 2] = footNow.x;
                    d.foot[j * 2 + 1] = footNow.z;
                    d.footSet[j] = true;
                }

                // draw the foot toward its standing spot under the hip
                Vector3f off = fx.stance(j, d.yawRef);
                // The target is the rest stance under the hip, drawn 10% toward the body centre.
                float ux = hip.x + off.x + (fx.mid.x - hip.x) * 0.1f;
                float uz = hip.z + off.z + (fx.mid.z - hip.z) * 0.1f;

                // At full gather the foot target moves 30% of the remaining way each tick.
                float pull = 0.30f * gather;
                d.foot[j * 2] += (ux - d.foot[j * 2]) * pull;
                d.foot[j * 2 + 1] += (uz - d.foot[j * 2 + 1]) * pull;

                dir.set(d.foot[j * 2] - hip.x, fl - hip.y, d.foot[j * 2 + 1] - hip.z);
                float dist = dir.length();
                float len = fx.length(j);
                if (dist < 1e-4f) dir.set(down);
                else dir.div(dist);

                boolean kneed = !Float.isNaN(s.kneeY[j]);

                fx.aim(j, dir, 1f - ext);

                if (kneed) {
                    // bend the knee so the foot reaches the floor
                    float km = MobReact.kneeMax(b) - 0.1f;
                    float want = Math.min(1f, dist / Math.max(1e-3f, len));
                    // want is the hip-to-target distance over leg length, and 2·acos(want) bends
                    // more as the target comes closer (want 1 gives 0). The cos(km / 2) floor caps
                    // the bend at km. Worked: want 0.7 gives 1.59, cut to 1.4 when km is 1.4.
                    float k1 = 2f * (float) Math.acos(Math.max((float) Math.cos(km * 0.5f), want));
                    // and tuck it during the first part of the rise
                    float fold = 1.25f * (float) Math.sin(Math.PI * net.minecraft.util.Mth.m_14036_(uj / 0.7f, 0f, 1f));
                    b.knBase[j] = Math.max(k1 * Math.min(1f, gather * 1.5f), fold) * (1f - ext);
                    // Reads kn, the applied knee, not knBase.
                    lastRiseKnee = Math.max(lastRiseKnee, b.kn[j]);
                } else b.knBase[j] = 0;
            } else if (k == 3) {

                // brace on the floor early in the rise, let go once nearly upright
                float brace = MobReact.smooth(uj / 0.18f) * (1f - MobReact.smooth((uj - 0.5f) / 0.25f));
                // brace rises over uj 0 to 0.18 and fades from 0.5 to 0.75. Above 0.85 upright it
                // fades further, to 0 at 0.95.
                if (upright > 0.85f) brace *= Math.max(0f, (0.95f - upright) / 0.1f);

                if (brace > 0.01f) {
                    fx.plant(j, brace);
                    // Bearing is 1.4 × tone² × brace, so a weak body leans on its arms less.
                    t.bear[j] = 1.4f * b.tone * b.tone * brace;
                } else {
                    b.base[o] *= 0.75f;
                    b.base[o + 1] *= 0.75f;
                    b.base[o + 2] *= 0.75f;
                    t.bear[j] = -1f;
                }
            } else if (k == 2) {

                // the head lifts first and leads the body up
                float hw = MobReact.smooth(uj / 0.22f) * (1f - MobReact.smooth((uj - 0.6f) / 0.3f));
                fx.lift(j, 0.75f * hw);
                // Keeps the largest lead of head up over body up during the early half of the
                // rise, for the latest body only.
                if (u > 0.04f && u < 0.5f && d.id == lastId) {
                    float lead = fx.headUp(j) - upright;
                    lastHeadLead = Float.isNaN(lastHeadLead) ? lead : Math.max(lastHeadLead, lead);
                }
            } else {
                b.base[o] *= 0.8f;
                b.base[o + 1] *= 0.8f;
                b.base[o + 2] *= 0.8f;
            }
        }
    }

    /**
     * One STAND tick; returns false to let go. The recovery finishes after STAND_MAX ticks, or
     * once at least 10 ticks in with the body grounded, no air, upright above 0.996 (about 5°) and
     * spin under 0.05. Four blend ticks follow before release.
     */
    private static boolean stand(Down d, int now) {
        MobReact.Body b = d.b;
        Rig.Skel s = b.s;
        Tumble t = d.t;
        float since = now - d.start;

        if (d.done >= 0) {
            // a few ticks to blend back before letting go
            if (now - d.done >= 4) return false;
        } else if (since >= STAND_MAX || (since >= 10 && t.grounded && t.air == 0
                && t.upright() > 0.996f && t.w.length() < 0.05f)) {
            d.done = now;
            lastEndTick = now;
            lastEndTilt = (float) Math.toDegrees(Math.acos(net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f)));
        }

        // Tone starts at 0.58 and recovers; it is 0.85 after 4 ticks.
        b.tone = 1f - 0.42f * (float) Math.exp(-since / 4f);
        b.calm = 0;
        bears(d, b.tone, false);

        Quaternionf upright = new Quaternionf().rotationY(-d.yawRef * DEG);
        t.goalW.zero();
        // Worked: tone 0.85 gives kp ≈ 0.108 and kd ≈ 0.53.
        t.kp = 0.15f * b.tone * b.tone;
        t.kd = 1.6f * (float) Math.sqrt(t.kp);
        t.airK = 0.35f;
        t.offK = 1f;
        t.pull = 0.25f;
        t.match = 0.7f;
        t.drift = 0;
        // footing counts grounded ticks from tick 4 on and is never reset.
        if (t.grounded && since >= 4f) d.footing++;
        // with footing, ease the goal toward upright instead of snapping to it
        if (d.footing >= 3) {
            t.driven = true;
            t.pull = 0.08f;
            // Each tick the goal sits 22% of the way from the current orientation to upright, so
            // steering eases rather than snaps.
            t.goal.set(t.q).slerp(upright, 0.22f);
        } else {
            t.driven = false;
            t.goal.set(upright);
        }

        Fx fx = new Fx(d);
        float tilt = (float) Math.acos(net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f));
        // knees give with a hard landing, then ease back
        d.absorb = Math.max(d.absorb * 0.8f, Math.min(1.3f, t.landing * 4f));

        Vector3f dir = new Vector3f();
        Vector3f fwd = t.worldDir(new Vector3f(0, 0, -1), new Vector3f());
        for (int j : s.jorder) {
            byte k = s.kind[j];
            int o = j * 3;
            if (k == 4) {

                Vector3f hip = fx.joint(j);
                float len = fx.length(j);

                // step the legs out along the body's motion
                float cx = net.minecraft.util.Mth.m_14036_(t.v.x * 3f, -0.45f * len, 0.45f * len);
                float cz = net.minecraft.util.Mth.m_14036_(t.v.z * 3f, -0.45f * len, 0.45f * len);
                dir.set(cx, -len, cz).normalize();

                fx.aim(j, dir, 0.85f);

                if (!Float.isNaN(s.kneeY[j]))
                    b.knBase[j] = 0.12f + d.absorb + (t.grounded ? 0 : 0.25f);
            } else if (k == 3) {

                // limbs spread out for balance while tilted
                float bal = Math.min(1f, tilt / 0.35f) * Math.min(1f, since / 2f);
                Vector3f sh = fx.joint(j);
                Vector3f side = new Vector3f(sh).sub(fx.mid);
                side.y = 0;
                if (side.lengthSquared() > 1e-5f) side.normalize();
                // Arms point 75% outward from the body centre, 35% forward and a little up.
                dir.set(side).mul(0.75f).add(new Vector3f(fwd).mul(0.35f)).add(0, 0.1f, 0);
                if (dir.lengthSquared() > 1e-4f && bal > 0.01f) fx.aim(j, dir.normalize(), 0.65f * bal);
                else {
                    b.base[o] *= 0.8f;
                    b.base[o + 1] *= 0.8f;
                    b.base[o + 2] *= 0.8f;
                }
            } else if (k == 2) {
                // The head lifts in proportion to tilt, reaching 0.45 at 0.3 rad.
                fx.lift(j, 0.45f * Math.min(1f, tilt / 0.3f));
            } else {
                b.base[o] *= 0.8f;
                b.base[o + 1] *= 0.8f;
                b.base[o + 2] *= 0.8f;
            }
        }
        return true;
    }

    /**
     * Per-tick bookkeeping after the physics step: landing detection, landing and wall sounds, and
     * the last* readouts for the latest body.
     */
    private static void after(ClientLevel level, Down d, int now) {
        Tumble t = d.t;
        float tilt = (float) Math.toDegrees(Math.acos(net.minecraft.util.Mth.m_14036_(t.upright(), -1f, 1f)));
        d.maxTilt = Math.max(d.maxTilt, tilt);

        // the first grounded tick that is well over, settled, or a hard impact counts as the landing
        if (d.landed < 0 && t.grounded && now - d.start >= 2
                && ((d.goal == LIE && (tilt > 50f || (t.still >= 3 && now - d.start >= 5))) || t.landing > 0.15f)) {
            d.landed = now;
            if (d.id == lastId) lastLanded = now - d.start;
            if (d.id == watchId && wLanded < 0) wLanded = now;
        }

        // The thud threshold of 0.12 is below the 0.15 landing one, so a landing value between the
        // two thuds but does not on its own mark the landing.
        if (t.landing > 0.12f) {
            thud(level, t, d.le, t.landing);
        }
        wallThud(level, t, d.le);

        if (d.id == lastId) {
            lastMaxTilt = d.maxTilt;
            lastUpright = t.upright();
            lastStandH = t.c0.y;
            lastReach = t.reach;
            // The lying readout is sampled exactly eight ticks after landing.
            if (d.landed >= 0 && now - d.landed == 8 && d.goal == LIE && !d.rising) {
                lastLyingUp = t.upright();
                float[] ex = extents(d);
                lastTall = ex[1] > 1.3f * Math.max(ex[0], ex[2]);
            }

            lastMinH = Math.min(lastMinH, (float) (t.y - t.floorY));

            double sx = t.x - d.le.m_20185_(), sz = t.z - d.le.m_20189_();
            // Separation counts only after 18 ticks lying.
            if (d.goal == LIE && !d.rising && d.landed >= 0 && now - d.landed > 18)
                lastMaxSep = Math.max(lastMaxSep, (float) Math.sqrt(sx * sx + sz * sz));
            if (d.landed >= 0) lastLowest = Math.min(lastLowest, t.lowest);
        }
    }

    // dust and sound where the body hit a wall
    static void wallThud(net.minecraft.client.multiplayer.ClientLevel level, Tumble t, LivingEntity le) {
        float speed = t.wallHit;
        // Wall hits slower than 0.12 make no dust or sound.
        if (speed < 0.12f) return;
        net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.m_274561_(t.wallAt.x, t.wallAt.y, t.wallAt.z);
        net.minecraft.world.level.block.state.BlockState wall = level.m_8055_(bp);

        if (wall.m_60795_()) return; // met thin air there
        Random rnd = new Random((long) le.m_19879_() * 977L + level.m_46467_());
        // big clamps the product of the two size values to [0.3, 3].
        float big = net.minecraft.util.Mth.m_14036_(le.m_20206_() * le.m_20205_(), 0.3f, 3f);
        // Worked: big 1 and speed 0.2 give 8 × 0.6 = 4.8, so 5 particles; a speed of 1/3 or more
        // gives the full count.
        int n = Math.round((3f + 5f * big) * Math.min(1f, speed * 3f));
        for (int i = 0; i < n; i++)
            level.m_7106_(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.f_123794_, wall),
                    t.wallAt.x + (rnd.nextDouble() - 0.5) * 0.5,
                    t.wallAt.y + (rnd.nextDouble() - 0.5) * 0.5,
                    t.wallAt.z + (rnd.nextDouble() - 0.5) * 0.5,
                    (rnd.nextDouble() - 0.5) * 0.1,
                    0.05 + rnd.nextDouble() * 0.05,
                    (rnd.nextDouble() - 0.5) * 0.1);
        SoundType st = wall.m_60827_();
        // Worked: speed 0.2 gives 0.62 before the size factor, and big 1 makes that 0.85 × 0.62 ≈
        // 0.53.
        float vol = Mth.m_14036_(0.3f + speed * 1.6f, 0.25f, 1f) * (0.6f + 0.25f * big);
        level.m_7785_(t.wallAt.x, t.wallAt.y, t.wallAt.z, st.m_56778_(),
                SoundSource.HOSTILE, vol, st.m_56774_() * 0.75f, false);
        // big over 1.5 switches to the other sound event, played at 80% volume.
        level.m_7785_(t.wallAt.x, t.wallAt.y, t.wallAt.z,
                big > 1.5f ? SoundEvents.f_11908_ : SoundEvents.f_11916_,
                SoundSource.HOSTILE, vol * 0.8f, 0.75f, false);

        // the hit shakes the body
        t.b.sqv += Math.min(0.25f, speed * 0.6f);
    }

    // dust and sound for a landing, scaled by the creature's size and the impact speed
    static void thud(ClientLevel level, Tumble t, LivingEntity le, float speed) {
        // Reads the block 0.2 below the floor height under the body centre; air there means no
        // effect at all.
        net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.m_274561_(t.x, t.floorY - 0.2, t.z);
        net.minecraft.world.level.block.state.BlockState under = level.m_8055_(bp);
        if (under.m_60795_()) return;
        Random rnd = new Random((long) le.m_19879_() * 131L + level.m_46467_());
        float big = net.minecraft.util.Mth.m_14036_(le.m_20206_() * le.m_20205_(), 0.3f, 3f);
        // Worked: big 1 at speed 0.2 gives 10 × 0.6 = 6 particles, scattered over a disk the
        // radius of reach and thrown outward.
        int n = Math.round((4f + 6f * big) * Math.min(1f, speed * 3f));
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = rnd.nextDouble() * t.reach;
            level.m_7106_(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.f_123794_, under),
                    t.x + Math.cos(a) * r, t.floorY + 0.05,
                    t.z + Math.sin(a) * r,
                    Math.cos(a) * 0.08, 0.08 + rnd.nextDouble() * 0.08, Math.sin(a) * 0.08);
        }
        SoundType st = under.m_60827_();
        float vol = Mth.m_14036_(0.25f + speed * 1.6f, 0.2f, 0.9f) * (0.6f + 0.25f * big);
        level.m_7785_(t.x, t.y, t.z, st.m_56779_(), SoundSource.HOSTILE,
                vol, st.m_56774_() * (big > 1.5f ? 0.7f : 0.85f), false);
        if (speed > 0.3f) // a hard landing gets a second sound
            level.m_7785_(t.x, t.y, t.z, big > 1.5f ? SoundEvents.f_11908_ : SoundEvents.f_11916_,
                    SoundSource.HOSTILE, vol * 0.7f, 0.8f, false);

        // the landing shakes the body
        t.b.sqv += Math.min(0.25f, speed * 0.6f);
    }

    /**
     * Renders a downed mob and does nothing otherwise. toStand blends back toward the normal pose
     * over the four done ticks of a stand or the last 14% of a rise. Tumble.apply places the body
     * from the entity position and body yaw at partial tick pt.
     */
    static void apply(LivingEntity le, PoseStack ps, float pt) {
        Down d = DOWNS.get(le.m_19879_());
        if (d == null) return;
        int now = PlayerClient.ticks();
        float toStand = 0;
        if (d.goal == STAND && d.done >= 0) toStand = MobReact.smooth((now - d.done + pt) / 4f);
        else if (d.rising) {
            float u = (now + pt - d.riseStart) / d.riseLen;
            toStand = MobReact.smooth((u - 0.86f) / 0.14f);
        }

        double ex = net.minecraft.util.Mth.m_14139_(pt, le.f_19854_, le.m_20185_());
        double ey = net.minecraft.util.Mth.m_14139_(pt, le.f_19855_, le.m_20186_());
        double ez = net.minecraft.util.Mth.m_14139_(pt, le.f_19856_, le.m_20189_());
        float yaw = net.minecraft.util.Mth.m_14189_(pt, le.f_20884_, le.f_20883_);
        d.t.apply(ps, pt, ex, ey, ez, yaw, toStand);

        // the death flip, turned about the body's own yaw
        if (le.f_20919_ > 0) {
            // flip reaches 90° once dd reaches 1. The yaw turns before and after make the flip
            // happen in the body's own frame rather than about world axes.
            float dd = net.minecraft.util.Mth.m_14116_(Math.max(0, (le.f_20919_ + pt - 1f) / 20f * 1.6f));
            float flip = 90f * Math.min(1f, dd);
            ps.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
            ps.m_252781_(Axis.f_252403_.m_252977_(-flip));
            ps.m_252781_(Axis.f_252436_.m_252977_(-(180f - yaw)));
        }
    }

    /**
     * World centre of the first kind-2 joint, or the body centre when there is none; null when the
     * mob is not down.
     */
    static Vec3 head(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        if (d == null) return null;
        Rig.Skel s = d.b.s;
        for (int j : s.jorder)
            if (s.kind[j] == 2) {
                Vector3f p = d.t.world(s.com[j * 3], s.com[j * 3 + 1], s.com[j * 3 + 2], new Vector3f());
                return new Vec3(p.x, p.y, p.z);
            }
        return new Vec3(d.t.x, d.t.y, d.t.z);
    }

    static Vec3 middle(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        return d == null ? null : new Vec3(d.t.x, d.t.y, d.t.z);
    }

    public static boolean rising(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        return d != null && d.rising;
    }

    /**
     * Degrees from upright, or NaN when not down.
     */
    public static float tilt(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        return d == null ? Float.NaN : (float) Math.toDegrees(Math.acos(net.minecraft.util.Mth.m_14036_(d.t.upright(), -1f, 1f)));
    }

    /**
     * The y of the body's -z axis in world, or NaN when not down.
     */
    public static float chestUp(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        return d == null ? Float.NaN : d.t.worldDir(new Vector3f(0, 0, -1), new Vector3f()).y;
    }

    /**
     * Largest applied knee bend; 0 when there are no joints.
     */
    public static float knee(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        if (d == null) return Float.NaN;
        float m = 0;
        for (int j = 0; j < d.b.n; j++) m = Math.max(m, d.b.kn[j]);
        return m;
    }

    public static float lowest(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        return d == null ? Float.NaN : d.t.lowest;
    }

    public static float separation(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        if (d == null) return Float.NaN;
        double sx = d.t.x - d.le.m_20185_(), sz = d.t.z - d.le.m_20189_();
        return (float) Math.sqrt(sx * sx + sz * sz);
    }

    /**
     * 0 not down, 1 falling, 2 lying, 3 rising, 4 standing.
     */
    public static int phase(Entity e) {
        Down d = DOWNS.get(e.m_19879_());
        if (d == null) return 0;
        if (d.goal == STAND) return 4;
        return d.rising ? 3 : (d.landed >= 0 ? 2 : 1);
    }

    /**
     * Drops everything without calling release, so the Bodies keep whatever state they had.
     */
    static void clear() {
        DOWNS.clear();
        STRUCK.clear();
    }

    /**
     * Per-tick pose helper over one Down. The constructor runs MobReact.fk into dq and dt,
     * per-joint rotations and offsets, so positions reflect the pose at creation; base written
     * through aim is not seen by this Fx's dq and dt.
     */
    static final class Fx {
        final Down d;
        final MobReact.Body b;
        final Rig.Skel s;
        final Tumble t;
        final Quaternionf[] dq;
        final Vector3f[] dt;
        final Vector3f mid;

        Fx(Down d) {
            this.d = d;
            this.b = d.b;
            this.s = d.b.s;
            this.t = d.t;
            this.dq = new Quaternionf[s.n];
            this.dt = new Vector3f[s.n];
            MobReact.fk(b, dq, dt);
            // Body centre in world, the reference for outward directions.
            this.mid = new Vector3f((float) t.x, (float) t.y, (float) t.z);
        }

        // a joint's world position under the current pose
        Vector3f joint(int j) {
            // The joint's rest position is moved by its parent's posed rotation and offset, then
            // taken to world. A root joint, or one with an unposed parent, stays at rest.
            int p = s.jp[j];
            Vector3f m = new Vector3f(s.jm[j * 3], s.jm[j * 3 + 1], s.jm[j * 3 + 2]);
            if (p >= 0 && dq[p] != null) dq[p].transform(m).add(dt[p]);
            return t.world(m.x, m.y, m.z, m);
        }

        // outward from its joint by what it measures this size
        Vector3f end(int j) {
            Vector3f a = axis(j);
            // The length is in world units, so it is divided by px to step along the axis in model
            // units.
            float l = length(j) / Math.max(1e-6f, t.px);
            Vector3f m = new Vector3f(s.jm[j * 3], s.jm[j * 3 + 1], s.jm[j * 3 + 2]).add(a.mul(l));
            if (dq[j] != null) dq[j].transform(m).add(dt[j]);
            return t.world(m.x, m.y, m.z, m);
        }

        // the rest-pose foot offset from the hip, flattened and turned by yaw
        Vector3f stance(int j, float yaw) {
            Vector3f a = axis(j);
            float l = length(j) / Math.max(1e-6f, t.px);
            // Measured on the rest pose through bstd, flattened, and turned by minus the yaw so it
            // follows the held facing.
            Vector3f hip = t.bstd.transformPosition(new Vector3f(s.jm[j * 3], s.jm[j * 3 + 1], s.jm[j * 3 + 2]));
            Vector3f foot = t.bstd.transformPosition(new Vector3f(s.jm[j * 3], s.jm[j * 3 + 1], s.jm[j * 3 + 2]).add(a.mul(l)));
            Vector3f off = foot.sub(hip);
            off.y = 0;
            return new Quaternionf().rotationY(-yaw * DEG).transform(off);
        }

        Vector3f axis(int j) {
            int o = j * 3;
            // The axis runs from the joint to the centre of mass; a part whose mass sits on the
            // joint uses +y.
            Vector3f a = new Vector3f(s.com[o] - s.jm[o], s.com[o + 1] - s.jm[o + 1], s.com[o + 2] - s.jm[o + 2]);
            if (a.lengthSquared() < 1e-6f) a.set(0, 1, 0);
            return a.normalize();
        }

        float length(int j) {
            Rig.Skel s = this.s;
            // Kneed legs use legLen. Other parts use the farthest of their 8 oriented box corners
            // along the axis, at least 0.5, and both are scaled by px.
            if (!Float.isNaN(s.kneeY[j])) return s.legLen[j] * t.px;
            Vector3f a = axis(j);
            float best = 0.5f;
            for (int k = 0; k < 8; k++) {
                float x = s.obox[j * 24 + k * 3] - s.jm[j * 3];
                float y = s.obox[j * 24 + k * 3 + 1] - s.jm[j * 3 + 1];
                float z = s.obox[j * 24 + k * 3 + 2] - s.jm[j * 3 + 2];
                best = Math.max(best, x * a.x + y * a.y + z * a.z);
            }
            return best * t.px;
        }

        // along its axis, k saying how far it turns that way at all
        void aim(int j, Vector3f dirW, float k) {
            aimAxis(j, axis(j), dirW, k);
        }

        private void aimAxis(int j, Vector3f a0, Vector3f dirW, float k) {
            // The target direction goes into model space, then into the parent's frame, so base
            // holds a rotation relative to the parent.
            Vector3f dm = t.modelDir(dirW, new Vector3f());
            int p = s.jp[j];
            if (p >= 0 && dq[p] != null) new Quaternionf(dq[p]).conjugate().transform(dm);
            if (dm.lengthSquared() < 1e-8f) return;
            dm.normalize();

            float cos = net.minecraft.util.Mth.m_14036_(a0.dot(dm), -1f, 1f);
            Vector3f ax = new Vector3f(a0).cross(dm);
            float sl = ax.length();
            float ang = (float) Math.atan2(sl, cos);
            int o = j * 3;
            // Parallel means already aimed, so the offset just shrinks by k. Opposite means
            // turning half a circle about x.
            if (sl < 1e-5f) {
                if (cos > 0) {
                    b.base[o] *= 1 - k;
                    b.base[o + 1] *= 1 - k;
                    b.base[o + 2] *= 1 - k;
                    return;
                }
                ax.set(1, 0, 0);
                sl = 1;
            }

            // Worked: a target 90° off with k 0.5 writes an axis-angle of 0.785 rad about a0 × dm.
            // base is overwritten, not blended, so k scales the turn from rest.
            ax.div(sl).mul(ang * k);
            b.base[o] = ax.x;
            b.base[o + 1] = ax.y;
            b.base[o + 2] = ax.z;
        }

        // raise the part toward world up, blended with the body's up
        void lift(int j, float k) {
            Vector3f bodyUp = t.up(new Vector3f());
            // Worked: with body up lying horizontal, the target is about 28° from vertical.
            Vector3f want = new Vector3f(bodyUp).mul(0.35f).add(0, 0.65f, 0).normalize();
            // The part's -y axis is what gets aimed.
            aimAxis(j, new Vector3f(0, -1, 0), want, k);
        }

        // world up component of the part's posed down axis
        float headUp(int j) {
            Vector3f u = new Vector3f(0, -1, 0);
            // The y of the part's posed -y axis in world.
            if (dq[j] != null) dq[j].transform(u);
            return t.worldDir(u, u).y;
        }

        // aim a limb at the floor a little outside its joint
        void plant(int j, float k) {
            Vector3f sh = joint(j);
            float fl = t.floorAt(sh.x, sh.z);
            Vector3f out = new Vector3f(sh).sub(mid);
            out.y = 0;
            // The floor point sits 0.3 of the limb's length outward from the joint, away from the
            // body centre.
            if (out.lengthSquared() > 1e-5f) out.normalize().mul(0.3f * length(j));
            Vector3f dir = new Vector3f(sh.x + out.x, fl, sh.z + out.z).sub(sh);
            if (dir.lengthSquared() < 1e-6f) dir.set(0, -1, 0);
            aim(j, dir.normalize(), k);
        }

        /**
         * First kind-3 joint in joint order, or -1 when there is none.
         */
        int firstLimb() {
            for (int j : s.jorder)
                if (s.kind[j] == 3) return j;
            return -1;
        }
    }
}
