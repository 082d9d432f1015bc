/*
 * Turns server-sent limb damage into client-side animation and decals for mobs whose measured
 * skeleton passes the biped test in anatomy(). state() stores the levels and severed bits in
 * STATE, lays stumps and throws newly severed arms as Pieces. tick() eases the displayed levels,
 * advances the crawl, reports each mob type's anatomy to the server once per level, moves the
 * pieces and expires wounds. theta() and whole() supply pose warps, wound() lays decals, capture()
 * records each part's drawn matrices, and render() and renderPieces() draw from them. Static maps
 * keyed by entity id tie these together, and corpse() and forget() move or drop that state when a
 * mob dies.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.evviria.recrafted.moves.Limbs;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mob limb damage on the client: limb warps for hurt or missing legs and arms,
 * wound decals drawn on the posed model parts, and severed arms thrown as pieces.
 * Everything is keyed to the measured Rig.Skel of the mob.
 */
public final class LimbClient {
    private LimbClient() {}

    /**
     * Limb state for one entity id, written by state() and advanced once per tick by tick();
     * state() fills indices 0..3 from its ll, rl, la, ra arguments in that order.
     */
    static final class St {
        /** Damage 0..1 per limb: 0..1 legs, 2..3 arms. */
        final float[] lv = new float[4];
        /** Display value, eased toward lv. */
        final float[] shown = new float[4];
        /**
         * Last tick's shown values, kept so lv(k, pt) can blend between ticks by the partial tick.
         */
        final float[] shownO = new float[4];
        /** One bit per severed limb. */
        byte lost;
        /**
         * Material code as received; it is stored here and copied onto corpses.
         */
        byte mat;
        /** 0..1 how far the body is down; phase drives the crawl stroke. */
        float crawl, crawlO, phase, phaseO;

        /** Too broken to use, or gone. */
        boolean out(int k) { return (lost & (1 << k)) != 0 || lv[k] >= 0.85f; }
        /** Severed. */
        boolean lost(int k) { return (lost & (1 << k)) != 0; }
        /**
         * Both legs out puts the body down: tick() raises crawl while this holds, and state()
         * calls the entity's m_6210_ when it flips.
         */
        boolean down() { return out(0) && out(1); }
        /**
         * Both arms out turns attacks into the torso butt in theta() and adds a forward pitch in
         * whole().
         */
        boolean armsOut() { return out(2) && out(3); }
        /**
         * Example: shownO 0.2, shown 0.3 and pt 0.5 give 0.25.
         */
        float lv(int k, float pt) { return shownO[k] + (shown[k] - shownO[k]) * pt; }
        /**
         * Gates every warp; the 0.05 threshold on the summed levels ignores faint leftover damage,
         * and the crawl term keeps warping while a body is still getting up.
         */
        boolean any() { return lost != 0
                || lv[0] + lv[1] + lv[2] + lv[3] > 0.05f || crawl > 0.01f; }
    }

    /**
     * One decal, in the cube units of one model part; it is drawn as a square of edge size centred
     * on c and spanned by u and n×u, using texture tile `tile` tinted r, g, b.
     */
    static final class Wound {
        /**
         * Skeleton part index, also the slot in the POSES, NORMALS and POSED arrays.
         */
        int part;
        /** Part-local centre, outward normal n and in-face tangent u. */
        final Vector3f c = new Vector3f(), n = new Vector3f(), u = new Vector3f();
        /**
         * size is the square's edge length in cube units.
         */
        float size, r, g, b;
        /**
         * tile is one of the T_ constants; born is the PlayerClient tick it was laid or last
         * grown.
         */
        int tile, born;
        /** Whether the wound fades out over time. */
        boolean fades;
    }

    /** Damage kind for the next wound; consumed by wound(). */
    public static volatile byte nextKind = -1;
    /**
     * Counters only: wound() and stumps() raise woundsMade, render() raises woundsDrawn.
     */
    public static volatile int woundsMade, woundsDrawn;
    /**
     * Text summary of the last new wound, set at the end of wound().
     */
    public static volatile String lastWound = "";

    /**
     * Keyed by entity id; an entry lives while the entity or its corpse in BODIES can be found.
     */
    static final Int2ObjectMap<St> STATE = new Int2ObjectOpenHashMap<>();
    /**
     * Wound lists per entity id; wound() keeps them to MAX_WOUNDS, though stumps are added without
     * that check.
     */
    static final Int2ObjectMap<List<Wound>> WOUNDS = new Int2ObjectOpenHashMap<>();
    /** Last captured pose per part, with its normal matrix and the frame it was taken in. */
    static final Int2ObjectMap<Matrix4f[]> POSES = new Int2ObjectOpenHashMap<>();
    /**
     * Normal matrices, slot for slot with POSES.
     */
    static final Int2ObjectMap<Matrix3f[]> NORMALS = new Int2ObjectOpenHashMap<>();
    /**
     * The frame value each slot was captured in; render() only draws on slots stamped with its
     * current frame.
     */
    static final Int2ObjectMap<int[]> POSED = new Int2ObjectOpenHashMap<>();
    /** Corpse entities by id, so a dead mob's wounds survive on its body. */
    static final Int2ObjectMap<LivingEntity> BODIES = new Int2ObjectOpenHashMap<>();

    /** Leg0, leg1, arm0, arm1 joint indices per skeleton; null if not a biped. */
    static final Map<Rig.Skel, int[]> ANAT = new WeakHashMap<>();

    /** Mob types already reported this world. */
    static final Set<EntityType<?>> REPORTED = new HashSet<>();
    /**
     * The level object REPORTED belongs to; tick() clears REPORTED when the level object changes.
     */
    static Object reportedFor;

    /** Most wounds kept per entity. */
    static final int MAX_WOUNDS = 14;
    // Tile indices in the wound texture.
    static final int T_CUT = 0, T_CHOP = 1, T_PIERCE = 2, T_BRUISE = 3;
    /**
     * Tiles sit in a 4 by 2 grid: column is tile % 4 and row is tile / 4.
     */
    static final int T_CRACK = 4, T_DENT = 5, T_STUMP = 6, T_STUMP_BONE = 7;

    /**
     * Bumped once per render() call and stamped into POSED by capture().
     */
    static int frame;
    /** Peak butt swing of an armless torso. */
    public static volatile float lastButt;

    /**
     * Hooks renderPieces into the event bus and gives Limbs a down test that reads STATE; ids with
     * no state are never down.
     */
    static void init() {
        MinecraftForge.EVENT_BUS.addListener(LimbClient::renderPieces);
        Limbs.clientDown = e -> { St s = STATE.get(e.m_19879_()); return s != null && s.down(); };
    }

    /**
     * Limb levels arrive as 0..100 bytes.
     */
    public static void state(int id, byte ll, byte rl, byte la, byte ra, byte lost, byte mat) {
        // The first packet for an id creates its state.
        St st = STATE.computeIfAbsent(id, i -> new St());
        // Old down and lost values are kept before overwriting, so the changes can be found below.
        boolean wasDown = st.down();
        byte wasLost = st.lost;
        // A byte of 100 becomes 1.0; for example 85 gives 0.85, which out() already counts as
        // unusable.
        st.lv[0] = ll / 100f;
        st.lv[1] = rl / 100f;
        st.lv[2] = la / 100f;
        st.lv[3] = ra / 100f;
        st.lost = lost;
        st.mat = mat;
        Minecraft mc = Minecraft.m_91087_();
        // If the entity is not loaded, only the numbers are stored and no stump or piece is made.
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
        if (e instanceof LivingEntity le) {
            if (wasDown != st.down()) e.m_6210_();
            // Only newly severed limbs get a stump and a thrown piece.
            int gone = lost & ~wasLost;
            // Example: wasLost 0b0100 and lost 0b1100 give gone 0b1000, so only index 3, the
            // second arm, gets a stump and a thrown piece.
            if (gone != 0) { stumps(le, gone); drop(le, gone); }
            MobReact.body(le);
        }
    }

    /** The four anatomy indices as measured, or null if the skeleton is not a biped. */
    static int[] anatomy(Rig.Skel s) {
        // A null skeleton returns null without caching anything.
        if (s == null) return null;
        // containsKey rather than a null check, so a cached null for a non-biped is reused instead
        // of measuring again.
        if (ANAT.containsKey(s)) return ANAT.get(s);
        int[] legs = new int[2], arms = new int[2];
        int nl = 0, na = 0;
        // Only joints that are their own master are counted, kind 4 as legs and kind 3 as arms;
        // the counts keep growing past two, so a third leg or arm fails the biped test below.
        for (int i = 0; i < s.n; i++) {
            if (s.master[i] != i) continue;
            if (s.kind[i] == 4) { if (nl < 2) legs[nl] = i; nl++; }
            else if (s.kind[i] == 3) { if (na < 2) arms[na] = i; na++; }
        }
        int[] a = null;
        // A biped is two legs and two arms on a core, with the first of each
        // pair being the +X one.
        if (nl == 2 && na == 2 && s.core >= 0) {
            // lr is true when legs[0] has the smaller X centre, and then the pair is swapped;
            // example: X centres -2 and 3 give a[0] = legs[1], the one at 3.
            boolean lr = s.com[legs[0] * 3] < s.com[legs[1] * 3];
            boolean ar = s.com[arms[0] * 3] < s.com[arms[1] * 3];
            a = new int[]{ lr ? legs[1] : legs[0], lr ? legs[0] : legs[1],
                           ar ? arms[1] : arms[0], ar ? arms[0] : arms[1] };
            // Pairs that are not clearly apart sideways are not treated as sides.
            if (Math.abs(s.com[a[0] * 3] - s.com[a[1] * 3]) < 0.5f
                    || Math.abs(s.com[a[2] * 3] - s.com[a[3] * 3]) < 0.5f) a = null;
        }
        // Caches null as well, so non-bipeds are measured once; the weak keys let entries go when
        // a skeleton is no longer referenced.
        ANAT.put(s, a);
        return a;
    }

    /**
     * Send this body's measured anatomy to the server, once per type.
     */
    static void report(LivingEntity le, Rig.Skel s, int[] a) {
        // The type is marked before the checks below, so a type with no registry key or a short
        // skeleton is never tried again.
        EntityType<?> type = le.m_6095_();
        if (REPORTED.contains(type)) return;
        REPORTED.add(type);
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Callers pass a non-null anatomy, so a[k] below is always a valid index.
        if (key == null || s.height < 4f) return;
        // Box rows are six floats, min X, Y, Z then max X, Y, Z, as the extents below use them;
        // legTop is the smallest min Y of the two legs.
        float legTop = Float.MAX_VALUE;
        for (int k = 0; k < 2; k++) legTop = Math.min(legTop, s.box[a[k] * 6 + 1]);
        // shoulder takes the smallest Y from the arms' jm entries, len the longest box extent of
        // either arm, inner the nearest arm edge to X = 0.
        float shoulder = Float.MAX_VALUE, len = 0, inner = Float.MAX_VALUE;
        for (int k = 2; k < 4; k++) {
            int i = a[k];
            shoulder = Math.min(shoulder, s.jm[i * 3 + 1]);
            len = Math.max(len, Math.max(s.box[i * 6 + 3] - s.box[i * 6],
                    Math.max(s.box[i * 6 + 4] - s.box[i * 6 + 1], s.box[i * 6 + 5] - s.box[i * 6 + 2])));
            // Inner edge: smallest distance of the arm box from the body's midplane.
            float x0 = s.box[i * 6], x1 = s.box[i * 6 + 3];
            // A box that spans X = 0 gives 0; example: x0 = 2 and x1 = 5 give 2.
            inner = Math.min(inner, x0 * x1 <= 0 ? 0 : Math.min(Math.abs(x0), Math.abs(x1)));
        }
        float h = s.height;
        // Heights become fractions of the skeleton height; example: ground 24, legTop 12 and
        // height 32 give 0.375.
        float sh = (s.ground - legTop) / h;
        // armHigh gets a 0.04 margin and both arm bounds are clamped to 0..1.
        float armHigh = Mth.m_14036_((s.ground - shoulder) / h + 0.04f, 0f, 1f);
        float armLow = Mth.m_14036_((s.ground - shoulder - len) / h, 0f, 1f);
        // h / 16 is the skeleton height in blocks, so scale converts model units into the entity's
        // own size from m_20206_.
        float scale = le.m_20206_() / (h / 16f);
        // The scaled inner distance is divided by half of m_20205_, floored at 0.1, and trimmed by
        // 5%.
        float side = ((inner / 16f) * scale) / Math.max(0.1f, le.m_20205_() * 0.5f) * 0.95f;
        // Fractions are sent as 0..255 and side as hundredths up to 250, each cast to a byte.
        MovesNetwork.toServer(new MovePackets.Anatomy(
                key.toString(), (byte) Math.round(Mth.m_14036_(sh, 0f, 1f) * 255),
                (byte) Math.round(armLow * 255), (byte) Math.round(armHigh * 255),
                (byte) Math.round(Mth.m_14036_(side, 0f, 2.5f) * 100)));
    }

    static void tick(Minecraft mc) {
        // Without a level every map is emptied, as clear() does.
        if (mc.f_91073_ == null) {
            STATE.clear(); WOUNDS.clear(); BODIES.clear(); PIECES.clear(); POSES.clear(); NORMALS.clear(); POSED.clear();
            return;
        }
        // A new level object makes every mob type eligible for measuring again.
        if (reportedFor != mc.f_91073_) { reportedFor = mc.f_91073_; REPORTED.clear(); }
        // Measure and report at most one nearby unreported mob type per tick.
        if (mc.f_91074_ != null && PlayerAnimConfig.liveMobs()) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (!(e instanceof Mob m) || REPORTED.contains(m.m_6095_())
                        || e.m_20280_(mc.f_91074_) >= 48 * 48) continue;
                Rig rig = Rig.forEntity(m);
                Rig.Skel s = (rig == null || rig.broken) ? null : rig.skel(m);
                int[] a = anatomy(s);
                if (a != null) report(m, s, a);
                else REPORTED.add(m.m_6095_());
                // At most one mob is examined per tick, whatever the result.
                break;
            }
        }
        // Drop state for entities that are gone, unless kept as a corpse.
        for (var it = STATE.int2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            St st = en.getValue();
            Entity e = mc.f_91073_.m_6815_(en.getIntKey());
            // A corpse kept in BODIES keeps its id's state alive.
            if (e == null) e = BODIES.get(en.getIntKey());
            if (e == null) { it.remove(); continue; }
            st.phaseO = st.phase;
            // The crawl stroke advances with actual horizontal movement.
            double mdx = e.m_20185_() - e.f_19854_, mdz = e.m_20189_() - e.f_19856_;
            // Six radians of stroke per block moved; example: 0.2 blocks in a tick adds 1.2.
            st.phase += (float) Math.sqrt(mdx * mdx + mdz * mdz) * 6f;
            for (int k = 0; k < 4; k++) {
                st.shownO[k] = st.shown[k];
                // Display rises by at most 0.12 and falls by at most 0.04 per tick; from 0 to 1
                // takes about 9 ticks, recovery from 1 to 0 takes 25.
                st.shown[k] += Mth.m_14036_(st.lv[k] - st.shown[k], -0.04f, 0.12f);
            }
            st.crawlO = st.crawl;
            // Going down takes 10 ticks to reach full crawl and getting up about 15.
            st.crawl = Mth.m_14036_(st.crawl + (st.down() ? 0.1f : -0.07f), 0f, 1f);
            // Stamps lastActive for living entities that have any visible limb state, when m_6084_
            // holds.
            if (e instanceof LivingEntity le && le.m_6084_() && st.any())
                MobReact.body(le).lastActive = PlayerClient.ticks();
        }
        // Pieces advance in the same client tick as the limb state.
        tickPieces(mc);
        // Wounds die with the body; fading ones expire.
        int now = PlayerClient.ticks();
        for (var it = WOUNDS.int2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            int id = en.getIntKey();
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null) e = BODIES.get(id);
            if (e == null) {
                it.remove();
                POSES.remove(id); NORMALS.remove(id); POSED.remove(id);
                continue;
            }
            // Fading wounds are removed 1600 ticks after they were laid; render() fades them over
            // the last 400.
            en.getValue().removeIf(w -> w.fades && now - w.born > 1600);
        }
        // Captured poses of entities that are gone and not kept as a corpse are dropped too.
        for (var it = POSES.keySet().iterator(); it.hasNext(); ) {
            int id = it.nextInt();
            if (mc.f_91073_.m_6815_(id) == null && !BODIES.containsKey(id)) {
                it.remove();
                NORMALS.remove(id); POSED.remove(id);
            }
        }
    }

    static boolean active(LivingEntity le) {
        // The isEmpty test skips the hash lookup in the common case of no damaged mobs; active,
        // lying and keeps differ only in their test and argument.
        St st = STATE.isEmpty() ? null : STATE.get(le.m_19879_());
        return st != null && st.any();
    }

    static boolean lying(LivingEntity le) {
        St st = STATE.isEmpty() ? null : STATE.get(le.m_19879_());
        return st != null && st.down();
    }

    static boolean keeps(int id) {
        St st = STATE.isEmpty() ? null : STATE.get(id);
        return st != null && st.any();
    }

    /**
     * Is this part gone? A part hanging off a severed arm goes with it.
     */
    static boolean gone(LivingEntity le, Rig.Skel s, int j) {
        St st = STATE.isEmpty() ? null : STATE.get(le.m_19879_());
        // Returns false for unknown ids, nothing severed, a missing skeleton or an out-of-range
        // part.
        if (st == null || st.lost == 0 || s == null || j < 0 || j >= s.n) return false;
        int[] a = anatomy(s);
        if (a == null) return false;
        // A part goes with an arm when its master is the arm or that master's jp entry is the arm,
        // the same test drop() uses to gather the piece.
        int m = s.master[j];
        for (int k = 2; k < 4; k++)
            if (st.lost(k) && (m == a[k] || s.jp[m] == a[k])) return true;
        return false;
    }

    /** Limb warps, added to the part's rotation in th. */
    static void theta(LivingEntity le, Rig.Skel s, int i, ModelPart p,
                      float pt, Vector3f th) {
        // Nothing is written unless this part is a leg, an arm, the head or the core of a biped
        // with visible limb state.
        St st = STATE.isEmpty() ? null : STATE.get(le.m_19879_());
        // Corpses keep their pose.
        if (st == null || !st.any() || BODIES.containsKey(le.m_19879_())) return;
        int[] a = anatomy(s);
        if (a == null) return;
        // spd is capped at 1; ph scales the walk position by 0.6662 and triples it when m_6162_
        // holds.
        float spd = Math.min(1f, le.f_267362_.m_267711_(pt));
        float ph = le.f_267362_.m_267590_(pt) * 0.6662f * (le.m_6162_() ? 3f : 1f);
        // crawl and cph blend last tick's and this tick's values by the partial tick.
        float crawl = st.crawlO + (st.crawl - st.crawlO) * pt;
        // The crawl clip, paced by movement.
        float cph = st.phaseO + (st.phase - st.phaseO) * pt;
        // cmove comes from this tick's stroke gain; example: 0.1 blocks moved gives 0.6 rad, times
        // 9 is over 1, so a full stroke, while standing still gives 0 and the arms stop.
        float cmove = Mth.m_14036_((st.phase - st.phaseO) * 9f, 0f, 1f);
        // Legs.
        for (int k = 0; k < 2; k++) {
            // Only the part that is this leg gets the leg warp; every branch below returns.
            if (i != a[k]) continue;
            float side = k == 0 ? -1f : 1f;
            if (crawl > 0f) {
                // Legs laid out flat behind the body.
                th.x += (-p.f_104203_ + 0.08f) * crawl;
                th.y += -p.f_104204_ * crawl;
                th.z += (-p.f_104205_ + side * 0.07f) * crawl;
            }
            // rest scales the standing warps so they vanish as crawl reaches 1.
            float rest = 1f - crawl;
            if (st.out(k)) {
                // A leg that is out trails behind, from 0.12 rad when still to 0.37 from spd 0.5
                // up.
                float trail = 0.12f + 0.25f * Math.min(1f, spd * 2f);
                th.x += (-p.f_104203_ + trail + 0.05f * Mth.m_14031_(ph * 2f) * spd) * rest;
                th.z += side * 0.06f * rest; // splayed out
                return;
            }
            // The worse leg counts as bad; on a tie it is index 1.
            int bad = st.lv[1] >= st.lv[0] ? 1 : 0;
            // Maps levels 0.15..0.85 onto 0..1; example: level 0.5 gives 0.5.
            float f = Mth.m_14036_((st.lv(bad, pt) - 0.15f) / 0.7f, 0f, 1f);
            if (st.out(bad)) {
                // The other leg is useless: this one swings on its own, shortened.
                float m = Math.min(1f, spd * 4f);
                float own = 0.6f * Mth.m_14089_(ph + (k == 0 ? 3.1415927f : 0f)) * m;
                th.x += (-p.f_104203_ + own - 0.13962634f) * rest;
                return;
            }
            // Below level 0.15 the bad leg causes no limp and the model's own swing is kept.
            if (f <= 0f) return;
            // Limp: the gait is warped around the bad leg.
            float bph = ph + (bad == 0 ? 3.1415927f : 0f);
            // Both legs use the same warped phase, pulled back by up to 0.35 f·sin, so they stay
            // in step while the bad leg's stride turns uneven.
            float warp = ph - 0.35f * f * Mth.m_14031_(bph);
            // The model swing is replaced by a 1.4 rad cosine swing; the +π on leg 0 puts the legs
            // in opposite phase.
            float good = Mth.m_14089_(warp + (k == 0 ? 3.1415927f : 0f)) * 1.4f * spd;
            th.x += (-p.f_104203_ + good) * rest;
            // The bad leg's step is shortened.
            if (k == bad)
                th.x -= 0.6f * f * (float) Math.sqrt(spd)
                        * Math.max(0f, Mth.m_14031_(ph + (k == 0 ? 3.1415927f : 0f))) * rest;
            return;
        }
        // Arms.
        for (int k = 2; k < 4; k++) {
            if (i != a[k]) continue;
            if (st.lost(k)) return; // severed: no arm to warp
            float side = k == 2 ? -1f : 1f;
            // An out arm has its own rotation cancelled at any crawl, not blended like the legs,
            // and swings less when down.
            if (st.out(k)) {
                // Dangles with a small swing.
                float sw = 0.18f * Mth.m_14031_(ph) * spd * (crawl > 0 ? 0.3f : 1f);
                th.x += -p.f_104203_ + sw - 0.4f * crawl;
                th.y += -p.f_104204_;
                th.z += -p.f_104205_ + side * 0.06f;
                return;
            }
            if (crawl > 0f) {
                // Arms reach forward overhead and pull the body along.
                float off = k == 2 ? 0f : 3.1415927f;
                float stroke = Mth.m_14031_(cph + off) * cmove;
                float lift = Math.max(0f, Mth.m_14089_(cph + off)) * cmove;
                // Target pitch is -2.9 rad, overhead, plus or minus 0.55 with the stroke; roll
                // widens with lift.
                float xF = -2.9f + 0.55f * stroke;
                float zF = side * (0.2f + 0.15f * lift);
                // dq is the target rotation times the inverse of the part's current rotation, the
                // turn still needed; it becomes an axis-angle vector scaled by crawl and is added
                // to th.
                Quaternionf dq = new Quaternionf().rotationZYX(zF, 0f, xF)
                        .rotateY(side * 1.4f)
                        .mul(new Quaternionf().rotationZYX(p.f_104205_, p.f_104204_, p.f_104203_).conjugate());
                // With w ≥ 0 the turn is the short way, at most π.
                if (dq.w < 0) dq.set(-dq.x, -dq.y, -dq.z, -dq.w);
                // For a unit quaternion sn is sin(angle / 2), the length of the vector part; a
                // near-identity dq skips the add.
                float sn = (float) Math.sqrt(Math.max(0f, 1f - dq.w * dq.w));
                if (sn > 1e-4f) {
                    // sc = angle·crawl / sn, so (x, y, z)·sc is axis·angle·crawl; example: a 90°
                    // turn at crawl 0.5 adds 45° about the axis.
                    float sc = 2f * (float) Math.acos(Mth.m_14036_(dq.w, -1f, 1f)) * crawl / sn;
                    th.x += dq.x * sc;
                    th.y += dq.y * sc;
                    th.z += dq.z * sc;
                }
            }
            // A weak arm's hang fades out as crawl grows.
            float f = Mth.m_14036_((st.lv(k, pt) - 0.15f) / 0.7f, 0f, 1f) * (1f - crawl);
            if (f > 0f) { // a weak arm hangs and drifts back
                th.x += -p.f_104203_ * 0.55f * f + 0.1f * f;
                th.z += -p.f_104205_ * 0.4f * f;
            }
            return;
        }
        // Head tilts up while crawling.
        if (crawl > 0f && s.kind[i] == 2) th.x -= 1.2f * crawl;
        // With both arms out, an attack becomes a butt of the torso and head.
        if (st.armsOut() && (i == s.core || s.kind[i] == 2)) {
            float atk = le.m_21324_(pt);
            // butt is sin of min(1, 1.5·atk)·π: it peaks near atk 1/3 and is 0 from atk 2/3 on.
            float butt = atk > 0 ? (float) Math.sin(Math.min(1f, atk * 1.5f) * Math.PI) : 0f;
            // Only ever raised here, so it holds the peak seen.
            if (butt > lastButt) lastButt = butt;
            // The core's pitch fades with crawl; the head's does not.
            if (i == s.core) th.x += (0.1f + 0.45f * butt) * (1f - crawl);
            else th.x += 0.15f + 0.55f * butt;
        }
    }

    /**
     * The whole-body warp.
     *
     * @return five values: pitch, roll, a third offset, a lift of up to half the body
     *     height when fully crawling, and the crawl weight; or null.
     */
    static float[] whole(LivingEntity le, float pt) {
        St st = STATE.isEmpty() ? null : STATE.get(le.m_19879_());
        // Returns null for the same cases theta() ignores.
        if (st == null || !st.any() || BODIES.containsKey(le.m_19879_())) return null;
        float spd = Math.min(1f, le.f_267362_.m_267711_(pt));
        float ph = le.f_267362_.m_267590_(pt) * 0.6662f * (le.m_6162_() ? 3f : 1f);
        float crawl = st.crawlO + (st.crawl - st.crawlO) * pt;
        // h is the type's base dimension scaled by m_6134_, used for the lift.
        float h = le.m_6095_().m_20680_().f_20378_ * le.m_6134_();
        float[] o = new float[5];
        if (crawl > 0) {
            // c = sin(crawl·π/2) eases in; example: crawl 0.5 gives c 0.707 and pitch -59.4.
            float c = Mth.m_14031_(crawl * 3.1415927f * 0.5f);
            o[0] = -84f * c;
            float cph = st.phaseO + (st.phase - st.phaseO) * pt;
            float cmove = Mth.m_14036_((st.phase - st.phaseO) * 9f, 0f, 1f);
            o[1] =  5f * Mth.m_14031_(cph) * cmove * c;
            o[2] = -0.12f * c;
            // Lift eases in over the last 40% of the crawl.
            float sb = Mth.m_14036_((crawl - 0.6f) / 0.4f, 0f, 1f);
            // Smoothstep of sb; example: crawl 0.8 gives sb 0.5, which stays 0.5, so o[3] is
            // 0.25·h.
            o[3] = 0.5f * h * sb * sb * (3f - 2f * sb);
            o[4] = c;
        }
        // Lean toward the bad leg.
        int bad = st.lv[1] >= st.lv[0] ? 1 : 0;
        boolean dragged = st.out(bad);
        // A fully out leg counts as f = 1 and flips the lean direction below.
        float f = dragged ? 1f : Mth.m_14036_((st.lv(bad, pt) - 0.15f) / 0.7f, 0f, 1f);
        if (f > 0 && crawl < 1f) {
            // s follows the walk phase, and bear keeps only its positive half, so the lean happens
            // on one half of each stride.
            float s = bad == 1 ? -Mth.m_14031_(ph) : Mth.m_14031_(ph);
            if (dragged) s = -s;
            float bear = Math.max(0f, s) * (float) Math.sqrt(spd) * (1f - crawl);
            float toward = (bad == 1 ? 1f : -1f) * (dragged ? -1f : 1f);
            o[2] += (dragged ? 0.12f : 0.18f) * f * bear;
            // A dragged leg also adds a steady 4 of roll, scaled by how far up the body is.
            o[1] += toward * (dragged ? 9f : 6f) * f * bear + toward * (dragged ? 4f : 0f) * (1f - crawl);
            o[0] -= (4f * spd + (dragged ? 8f : 3f)) * f * (1f - crawl);
        }
        // With both arms out the body pitches a further 6.
        if (st.armsOut()) o[0] -= 6f * (1f - crawl);
        // Can be all zeros but is non-null whenever any limb state is visible.
        return o;
    }

    /**
     * Lays a wound decal on the nearest face of the part that was hit, in part-local space.
     */
    static void wound(LivingEntity le, Rig rig, Rig.Skel s,
            int part, Quaternionf q, Vector3f t, float cx, float cy, float cz,
            Vector3f d, float power, byte flags) {
        // The kind is read and reset first, so each set kind serves one call, and a call with no
        // kind set lays nothing.
        byte kind = nextKind;
        nextKind = -1;
        // Only bipeds, with live mobs enabled, get wounds.
        if (kind < 0 || !PlayerAnimConfig.liveMobs() || anatomy(s) == null) return;
        List<ModelPart.Cube> cubes = rig.real(part);
        if (cubes.isEmpty()) return;
        // Hit point and direction in the part's local frame.
        Quaternionf inv = new Quaternionf(q).conjugate();
        // q and t place the part; undoing them turns the hit point and direction into part-local
        // coordinates.
        Vector3f lp = inv.transform(new Vector3f(cx, cy, cz).sub(t));
        Vector3f dl = inv.transform(new Vector3f(d)).normalize();
        // Nearest cube of the part to the hit point.
        ModelPart.Cube cu = cubes.get(0);
        // The distance to a box is 0 inside it, so a hit inside picks the first cube that contains
        // it.
        float bd = Float.MAX_VALUE;
        for (ModelPart.Cube cb : cubes) {
            float dx = Math.max(0, Math.max(cb.f_104335_ - lp.x, lp.x - cb.f_104338_));
            float dy = Math.max(0, Math.max(cb.f_104336_ - lp.y, lp.y - cb.f_104339_));
            float dz = Math.max(0, Math.max(cb.f_104337_ - lp.z, lp.z - cb.f_104340_));
            float d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < bd) { bd = d2; cu = cb; }
        }
        float[] lo = {cu.f_104335_, cu.f_104336_, cu.f_104337_}, hi = {cu.f_104338_, cu.f_104339_, cu.f_104340_};
        // cp is the hit point clamped into the chosen cube.
        float[] cp = {Mth.m_14036_(lp.x, lo[0], hi[0]),
                       Mth.m_14036_(lp.y, lo[1], hi[1]), Mth.m_14036_(lp.z, lo[2], hi[2])};
        float[] dv = {dl.x, dl.y, dl.z};
        // Pick the nearest face, preferring faces that point against the hit.
        int fa = 0, fs = 1; float fb = Float.MAX_VALUE;
        for (int ax = 0; ax < 3; ax++) for (int sg = -1; sg <= 1; sg += 2) {
            if (hi[ax] - lo[ax] < 0.001f) continue; // flat cube: no face on this axis
            // dist is how far cp lies from that face, 0 for a face it sits on.
            float dist = sg < 0 ? cp[ax] - lo[ax] : hi[ax] - cp[ax];
            float facing = dv[ax] * sg;
            // Example: dl.x = 0.9 scores the +X face dist + 100 and the -X face dist + 0, so the
            // face the hit strikes wins unless it lies 100 units farther.
            float sc = dist + (facing > 0.2f ? 100f : facing > -0.2f ? 1f : 0f);
            if (sc < fb) { fb = sc; fa = ax; fs = sg; }
        }
        byte mat = Limbs.material(le);
        Wound w = new Wound();
        w.part = part;
        float p = Mth.m_14036_(power, 0f, 1f);
        w.tile = tile(kind, mat);
        float f;
        switch (w.tile) {
            // Pierce spans 3..5, dent 3.5..6 and all others 4..7, growing with power.
            case T_PIERCE -> f = 3f + 2f * p;
            case T_DENT -> f = 3.5f + 2.5f * p;
            default -> f = 4f + 3f * p;
        }
        w.size = f;
        // The two in-face axes.
        int u1 = (fa + 1) % 3, u2 = (fa + 2) % 3;
        float fw = hi[u1] - lo[u1], fh = hi[u2] - lo[u2];
        // Example: a 4 by 8 face with size 6 caps at 4.6; never below 2.
        w.size = Mth.m_14036_(w.size, 2f, Math.max(2f, Math.min(fw, fh) * 1.15f));
        // Put the centre on the chosen face and inset it from the face edges.
        cp[fa] = fs < 0 ? lo[fa] : hi[fa];
        // The inset is 35% of the size, at most half the face; example: size 4.6 on width 4 gives
        // 1.61.
        float m1 = Math.min(fw * 0.5f, w.size * 0.35f), m2 = Math.min(fh * 0.5f, w.size * 0.35f);
        cp[u1] = Mth.m_14036_(cp[u1], lo[u1] + m1, hi[u1] - m1);
        cp[u2] = Mth.m_14036_(cp[u2], lo[u2] + m2, hi[u2] - m2);
        w.c.set(cp[0], cp[1], cp[2]);
        w.n.set(fa == 0 ? (float) fs : 0f, fa == 1 ? (float) fs : 0f, fa == 2 ? (float) fs : 0f);
        // The hit direction with its component along the normal removed, the slash direction
        // across the face.
        Vector3f along = new Vector3f(dl).sub(new Vector3f(w.n).mul(dl.dot(w.n)));
        // The seed mixes id, tick and part, so two hits on one part in the same tick get the same
        // orientation.
        Random rnd = new Random(le.m_19879_() * 31L + PlayerClient.ticks() * 7L + part);
        // Pierce, bruise and dent tiles, or hits straight into the face, get a random in-face
        // orientation; slashes follow the hit direction with a little jitter.
        if (along.lengthSquared() < 0.09f || w.tile == T_PIERCE
                || w.tile == T_BRUISE || w.tile == T_DENT) {
            // e1 and e2 are unit vectors along the face's two in-plane axes, so along is a random
            // direction in the face.
            float an = rnd.nextFloat() * 3.1415927f * 2f;
            float[] e1 = new float[3], e2 = new float[3];
            e1[u1] = 1f; e2[u2] = 1f;
            along.set(e1[0] * Mth.m_14089_(an) + e2[0] * Mth.m_14031_(an),
                      e1[1] * Mth.m_14089_(an) + e2[1] * Mth.m_14031_(an),
                      e1[2] * Mth.m_14089_(an) + e2[2] * Mth.m_14031_(an));
        }
        else { along.normalize(); Vector3f side = new Vector3f(w.n).cross(along);
                // Jitter of up to ±0.25 toward n × along tilts the slash slightly.
                along.add(side.mul((rnd.nextFloat() - 0.5f) * 0.5f)); }
        w.u.set(along.normalize());
        tint(w, kind, mat);
        w.born = PlayerClient.ticks();
        // Only material 0 wounds fade.
        w.fades = mat == 0;
        List<Wound> ws = WOUNDS.computeIfAbsent(le.m_19879_(), i -> new ArrayList<>());
        // A second hit on the same spot grows the existing wound.
        for (Wound o : ws) if (o.part == part && o.tile == w.tile
                && o.c.distanceSquared(w.c) < 1f) { o.size = Math.min(o.size * 1.15f,
                Math.max(fw, fh)); o.born = w.born; woundsMade++; return; }
        // At the cap the first non-stump is evicted, oldest first; if all are stumps the list
        // grows past MAX_WOUNDS.
        if (ws.size() >= MAX_WOUNDS) for (int r = 0; r < ws.size(); r++)
            // Stumps are never evicted.
            if (ws.get(r).tile != T_STUMP && ws.get(r).tile != T_STUMP_BONE)
            { ws.remove(r); break; }
        ws.add(w);
        woundsMade++;
        lastWound = s.names[part] + " " + w.tile + " face " + fa + (fs > 0 ? "+" : "-")
                + " size " + String.format(Locale.ROOT, "%.1f", w.size);
    }

    /**
     * Tile by damage kind and material.
     */
    static int tile(byte kind, byte mat) {
        // Material 2 gives cracks and material 3 dents for everything but kind 2, always pierce,
        // and kind 0 on material 3, which stays a cut.
        return switch (kind) {
            case 0 -> mat == 2 ? T_CRACK : T_CUT;
            case 1 -> mat == 2 ? T_CRACK : mat == 3 ? T_DENT : T_CHOP;
            case 2 -> T_PIERCE;
            default -> mat == 2 ? T_CRACK : mat == 3 ? T_DENT : T_BRUISE;
        };
    }

    /** Tint by tile and material. */
    static void tint(Wound w, byte kind, byte mat) {
        // Stumps are untinted except on material 1; bruises have their own pair; other tiles take
        // the material colour.
        float[] c = (w.tile == T_STUMP || w.tile == T_STUMP_BONE)
                ? (mat == 1 ? new float[]{0.80f, 0.65f, 0.55f} : new float[]{1f, 1f, 1f})
                : w.tile == T_BRUISE
                ? (mat == 1 ? new float[]{0.3f, 0.32f, 0.18f} : new float[]{0.42f, 0.20f, 0.38f})
                : switch (mat) {
                    case 1 -> new float[]{0.5f, 0.2f, 0.12f};
                    case 2 -> new float[]{0.42f, 0.39f, 0.34f};
                    case 3 -> new float[]{0.55f, 0.52f, 0.48f};
                    default -> new float[]{0.78f, 0.09f, 0.07f};  // fresh blood
                };
        w.r = c[0]; w.g = c[1]; w.b = c[2];
    }

    /**
     * Lay a severed arm's stump: a cap on the side face of the core cube where the arm joined.
     */
    static void stumps(LivingEntity le, int gone) {
        // Builds the pose itself from the rig, not from captured matrices.
        Rig rig = Rig.forEntity(le);
        Rig.Skel s = (rig == null || rig.broken) ? null : rig.skel(le);
        int[] a = anatomy(s);
        if (a == null) return;
        int n = s.n;
        Rig.Snap snap = rig.snap(le);
        // A snapshot's fields are used when present, the rig's current fields otherwise.
        float[] f = snap != null ? snap.f : rig.fieldsNow();
        var q = new Quaternionf[n];
        var t = new Vector3f[n];
        for (int i = 0; i < n; i++) { q[i] = new Quaternionf(); t[i] = new Vector3f(); }
        // pose() fills q and t for every part.
        rig.pose(f, q, t);
        byte mat = Limbs.material(le);
        for (int k = 2; k < 4; k++) {
            if ((gone & (1 << k)) == 0) continue;
            int arm = a[k];
            int core = s.core;
            // The arm's joint, expressed in the core part's local frame.
            Vector3f jm = new Vector3f(s.jm[arm * 3], s.jm[arm * 3 + 1], s.jm[arm * 3 + 2]);
            List<ModelPart.Cube> cubes = rig.real(core);
            if (cubes.isEmpty()) continue;
            // The joint is placed in the core part's frame by undoing the core's rotation and
            // translation.
            Vector3f lp = new Quaternionf(q[core]).conjugate().transform(new Vector3f(jm).sub(t[core]));
            ModelPart.Cube cu = cubes.get(0);
            // A joint on the low-X side of the first core cube's centre gets the min-X face,
            // normal -X; otherwise the max-X face.
            boolean right = lp.x < (cu.f_104335_ + cu.f_104338_) * 0.5f;
            Wound w = new Wound();
            w.part = core;
            // On the side face nearest the joint, inset from the cube's edges.
            w.c.set(right ? cu.f_104335_ : cu.f_104338_,
                    Mth.m_14036_(lp.y, cu.f_104336_ + 2f, cu.f_104339_ - 2f),
                    Mth.m_14036_(lp.z, cu.f_104337_ + 2f, cu.f_104340_ - 2f));
            w.n.set(right ? -1f : 1f, 0f, 0f);
            // Fraction down the cube's height where the stump sits, with the height floored at 1.
            lastStumpY = (w.c.y - cu.f_104336_) / Math.max(1f, cu.f_104339_ - cu.f_104336_);
            w.u.set(0f, 1f, 0f);
            // Sized from this arm's cross-section.
            float ex = s.box[arm * 6 + 3] - s.box[arm * 6], ez = s.box[arm * 6 + 5] - s.box[arm * 6 + 2];
            // The arm's smaller X or Z extent plus 0.5, clamped between 2 and the core cube's
            // smaller Y or Z extent.
            w.size = Mth.m_14036_(Math.min(ex, ez) + 0.5f, 2f,
                    Math.min(cu.f_104339_ - cu.f_104336_, cu.f_104340_ - cu.f_104337_));
            w.tile = mat == 2 ? T_STUMP_BONE : T_STUMP;
            tint(w, (byte) 1, mat);
            w.born = PlayerClient.ticks();
            // Stumps never fade, skip the merge and cap checks, and are kept when wound() evicts.
            w.fades = false;
            WOUNDS.computeIfAbsent(le.m_19879_(), i -> new ArrayList<>()).add(w);
            woundsMade++;
        }
    }

    /**
     * A severed limb: the part's own cubes lifted into world space, thrown, and drawn
     * after entities with the mob's texture.
     */
    static final class Piece {
        final ResourceLocation tex;
        final List<ModelPart.Cube> cubes = new ArrayList<>();
        /**
         * Rebased in drop() so they map cube coordinates around the piece's centre.
         */
        final List<Matrix4f> mats = new ArrayList<>();     // cube -> piece-local
        /**
         * Normal matrices of mats, rescaled to unit determinant.
         */
        final List<Matrix3f> norms = new ArrayList<>();
        // Cube corners relative to the piece centre, for ground contact.
        final List<org.joml.Vector3f> pts = new ArrayList<>();
        /**
         * Unit long axis of the arm in world space at the throw; tickPieces rotates it by q.
         */
        final org.joml.Vector3f along = new org.joml.Vector3f(0, 1, 0);
        /**
         * World position, last tick's position and velocity in blocks per tick.
         */
        double x, y, z, xo, yo, zo, vx, vy, vz;
        /**
         * q is the turn since the throw; qo is last tick's, for interpolation.
         */
        final org.joml.Quaternionf q = new org.joml.Quaternionf(), qo = new org.joml.Quaternionf();
        final org.joml.Vector3f w = new org.joml.Vector3f();  // angular velocity, radians per tick
        int age;
        /**
         * down is set at first ground contact; rest stops all movement except the final sink.
         */
        boolean down, rest;
        Wound end;       // cut face, in the cube's local space
        /**
         * Index of the cube that carries the cut face; -1 means none.
         */
        int endCube = -1;

        Piece(ResourceLocation tex) { this.tex = tex; }

        /**
         * Lowest Y of the rotated corners relative to the centre; it starts at 0, so it is never
         * above 0.
         */
        float lowest() {
            float lo = 0f;
            org.joml.Vector3f v = new org.joml.Vector3f();
            for (org.joml.Vector3f p : pts) {
                q.transform(v.set(p));
                lo = Math.min(lo, v.y);
            }
            return lo;
        }
    }

    /**
     * At most 32 pieces; drop() removes the oldest beyond that.
     */
    static final List<Piece> PIECES = new ArrayList<>();
    public static volatile int piecesMade, piecesDrawn;
    public static volatile int armsHidden;
    /**
     * -1 until stumps() lays its first stump.
     */
    public static volatile float lastStumpY = -1f;
    public static volatile boolean lastPieceDrawn;
    public static volatile float lastPieceTilt = -1f;

    /**
     * Torn off, not warped in place: the arm is pulled out of the entity and thrown.
     */
    static void drop(LivingEntity le, int gone) {
        Rig rig = Rig.forEntity(le);
        Rig.Skel s = (rig == null || rig.broken) ? null : rig.skel(le);
        int[] a = anatomy(s);
        // Nothing is thrown for non-bipeds or with live mobs off.
        if (a == null || !PlayerAnimConfig.liveMobs()) return;
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation tex;
        // Any runtime failure while finding the mob's texture throws nothing.
        try {
            tex = mc.m_91290_().m_114382_(le).m_5478_(le);
        } catch (RuntimeException ex) { return; }
        int n = s.n;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // at is the entity's position relative to the camera, the frame the piece matrices are
        // built in.
        Vector3f at = new Vector3f((float) (le.m_20185_() - cam.f_82479_), (float) (le.m_20186_() - cam.f_82480_),
                (float) (le.m_20189_() - cam.f_82481_));
        // Prefer the pose that was actually drawn; rebuild from the rig otherwise.
        org.joml.Matrix4f[] drawn = POSES.get(le.m_19879_());
        int[] posed = POSED.get(le.m_19879_());
        // For a rotation the transpose is its inverse, so unview takes the captured matrices out
        // of VIEW's frame; without VIEW no captured pose is used.
        org.joml.Matrix4f unview = BurnClient.viewOk
                ? new org.joml.Matrix4f().set(new org.joml.Matrix3f(BurnClient.VIEW).transpose()) : null;
        Quaternionf[] q = null; Vector3f[] t = null;
        // The body's yaw, turned by 180 degrees, orients the rebuilt pose and the throw.
        float yaw = 180f - le.f_20883_;
        Quaternionf body = new Quaternionf().rotationY(yaw * 0.017453292f);
        for (int k = 2; k < 4; k++) {
            if ((gone & (1 << k)) == 0) continue;
            // The arm and the parts hanging off it.
            List<Integer> js = new ArrayList<>();
            // The same membership test as gone(), so the piece holds exactly the parts hidden on
            // the body.
            for (int j = 0; j < n; j++) {
                int m = s.master[j];
                if (m == a[k] || s.jp[m] == a[k]) js.add(j);
            }
            org.joml.Matrix4f[] wm = new org.joml.Matrix4f[n];
            boolean fromDrawn = drawn != null && posed != null && unview != null;
            if (fromDrawn) for (int j : js) {
                // Unposed or singular slots cannot be used.
                if (j >= drawn.length || j >= posed.length || posed[j] == 0
                        || Math.abs(drawn[j].determinant3x3()) < 1e-9f) { fromDrawn = false; break; }
                wm[j] = new org.joml.Matrix4f(unview).mul(drawn[j]);
            }
            // The drawn pose must be near the entity to be trusted.
            if (fromDrawn) {
                Vector3f c0 = new Vector3f();
                for (int j : js) c0.add(wm[j].getTranslation(new Vector3f()));
                c0.div(Math.max(1, js.size()));
                // The captured parts must average within 4 blocks of the entity, or the rig pose
                // is used.
                fromDrawn = c0.distance(at) < 4f;
            }
            if (!fromDrawn) {
                // The rig pose is built at most once per call and shared by both arms.
                if (q == null) {
                    Rig.Snap snap = rig.snap(le);
                    float[] f = snap != null ? snap.f : rig.fieldsNow();
                    q = new Quaternionf[n]; t = new Vector3f[n];
                    for (int i = 0; i < n; i++) { q[i] = new Quaternionf(); t[i] = new Vector3f(); }
                    rig.pose(f, q, t);
                }
                // Entity position, body yaw, flip of X and Y, down 1.501 blocks, then the part's
                // offset in sixteenths and its rotation.
                for (int j : js) wm[j] = new org.joml.Matrix4f()
                        .translation(at).rotate(body).scale(-1f, -1f, 1f)
                        .translate(0, -1.501f, 0)
                        .translate(t[j].x / 16f, t[j].y / 16f, t[j].z / 16f)
                        .rotate(q[j]);
            }
            Piece pc = new Piece(tex);
            org.joml.Vector3f lo = new org.joml.Vector3f(Float.MAX_VALUE), hi = new org.joml.Vector3f(-Float.MAX_VALUE);
            List<org.joml.Vector3f> corners = new ArrayList<>();
            for (int j : js) for (ModelPart.Cube cu : Rig.cubesOf(rig.parts[j])) {
                // Hook cubes are left out of the piece.
                if (cu instanceof Rig.Hook) continue;
                pc.cubes.add(cu); pc.mats.add(wm[j]);
                // Bits 0, 1 and 2 of e pick min or max on X, Y and Z; coordinates are scaled to
                // blocks.
                for (int e = 0; e < 8; e++) {
                    org.joml.Vector3f v = wm[j].transformPosition(new org.joml.Vector3f(
                            (e & 1) == 0 ? cu.f_104335_ : cu.f_104338_,
                            (e & 2) == 0 ? cu.f_104336_ : cu.f_104339_,
                            (e & 4) == 0 ? cu.f_104337_ : cu.f_104340_).mul(1f / 16f));
                    corners.add(v);
                    lo.min(v); hi.max(v);
                }
                // The cut face goes on the end of the arm's first cube nearest its pivot.
                if (j == a[k] && pc.cubes.size() == 1) {
                    float ex = cu.f_104338_ - cu.f_104335_, ey = cu.f_104339_ - cu.f_104336_, ez = cu.f_104340_ - cu.f_104337_;
                    // The longest extent picks the axis; ties go to X, then Y.
                    org.joml.Vector3f ax = ex >= ey && ex >= ez ? new org.joml.Vector3f(1, 0, 0)
                            : ey >= ez ? new org.joml.Vector3f(0, 1, 0) : new org.joml.Vector3f(0, 0, 1);
                    int la = ex >= ey && ex >= ez ? 0 : ey >= ez ? 1 : 2;
                    float lo0 = la == 0 ? cu.f_104335_ : la == 1 ? cu.f_104336_ : cu.f_104337_;
                    float hi0 = la == 0 ? cu.f_104338_ : la == 1 ? cu.f_104339_ : cu.f_104340_;
                    // The end with the smaller absolute coordinate, nearer the part origin, is
                    // cut; example: -1 and 11 cut the -1 end.
                    boolean atLo = Math.abs(lo0) <= Math.abs(hi0);
                    Wound w = new Wound();
                    w.c.set((cu.f_104335_ + cu.f_104338_) * .5f, (cu.f_104336_ + cu.f_104339_) * .5f,
                            (cu.f_104337_ + cu.f_104340_) * .5f);
                    w.n.set(0, 0, 0);
                    if (la == 0) { w.c.x = atLo ? lo0 : hi0; w.n.x = atLo ? -1 : 1; w.u.set(0, 1, 0); }
                    else if (la == 1) { w.c.y = atLo ? lo0 : hi0; w.n.y = atLo ? -1 : 1; w.u.set(1, 0, 0); }
                    else { w.c.z = atLo ? lo0 : hi0; w.n.z = atLo ? -1 : 1; w.u.set(1, 0, 0); }
                    // Sized by the smaller cross-section extent, at least 1.
                    float s0 = la == 0 ? Math.min(ey, ez) : la == 1 ? Math.min(ex, ez) : Math.min(ex, ey);
                    w.size = Math.max(1f, s0);
                    byte mat = Limbs.material(le);
                    w.tile = mat == 2 ? T_STUMP_BONE : T_STUMP;
                    tint(w, (byte) 1, mat);
                    // Index 0, since this cube was the first added.
                    pc.end = w; pc.endCube = 0;
                    // The piece's long axis, in world space.
                    wm[j].transformDirection(ax);
                    if (ax.lengthSquared() > 1e-8f) pc.along.set(ax).normalize();
                }
            }
            // An arm with only hook cubes throws nothing.
            if (pc.cubes.isEmpty()) continue;
            // c is the centre of the world-space box around all corners.
            org.joml.Vector3f c = new org.joml.Vector3f(lo).add(hi).mul(.5f);
            for (int i = 0; i < pc.mats.size(); i++) {
                // Prepending -c makes each matrix map around the piece centre, which then sits at
                // x, y, z.
                org.joml.Matrix4f lm = new org.joml.Matrix4f().translation(-c.x, -c.y, -c.z).mul(pc.mats.get(i));
                pc.mats.set(i, lm);
                org.joml.Matrix3f nm = lm.normal(new org.joml.Matrix3f());
                float det = Math.abs(nm.determinant());
                // Dividing by the cube root of |det| makes the determinant 1; example: det 8
                // divides by 2.
                if (det > 1e-9f) nm.scale(1f / (float) Math.cbrt(det));
                pc.norms.add(nm);
            }
            for (org.joml.Vector3f v : corners) pc.pts.add(new org.joml.Vector3f(v).sub(c));
            // Camera-relative centre plus the camera gives the world position.
            pc.x = pc.xo = cam.f_82479_ + c.x; pc.y = pc.yo = cam.f_82480_ + c.y; pc.z = pc.zo = cam.f_82481_ + c.z;
            // Thrown outward from the side it was cut from, with the body's motion.
            org.joml.Vector3f out = body.transform(new org.joml.Vector3f(k == 3 ? 1 : -1, 0, 0));
            // Seeded from id, arm and tick, so the throw repeats for the same inputs.
            RandomSourceHolder.r.setSeed(le.m_19879_() * 31L + k + PlayerClient.ticks());
            // 0.06 outward plus the entity's movement over the last tick; vy is 0.04 to 0.07
            // upward.
            pc.vx = out.x * 0.06 + (le.m_20185_() - le.f_19854_);
            pc.vy = 0.04 + 0.03 * RandomSourceHolder.r.nextDouble();
            pc.vz = out.z * 0.06 + (le.m_20189_() - le.f_19856_);
            // Tumbles end over end, about an axis across the limb.
            org.joml.Vector3f spin = new org.joml.Vector3f(pc.along).cross(out);
            if (spin.lengthSquared() < 1e-4f) spin.set(out.z, 0, -out.x);
            // Spin of 0.18 to 0.30 rad per tick.
            pc.w.set(spin.normalize()).mul(0.18f + 0.12f * RandomSourceHolder.r.nextFloat());
            lastPieceDrawn = fromDrawn;
            PIECES.add(pc);
            piecesMade++;
            if (PIECES.size() > 32) PIECES.remove(0);
        }
    }

    static final class RandomSourceHolder { static final Random r = new Random(); }

    static void tickPieces(Minecraft mc) {
        if (PIECES.isEmpty() || mc.f_91073_ == null) return;
        org.joml.Vector3f l = new org.joml.Vector3f();
        // Runs backward so removing by index does not skip entries.
        for (int i = PIECES.size() - 1; i >= 0; i--) {
            Piece p = PIECES.get(i);
            p.age++;
            p.xo = p.x; p.yo = p.y; p.zo = p.z;
            p.qo.set(p.q);
            // Pieces last 440 ticks; from tick 400 they only sink 0.01 per tick, 0.4 blocks by
            // removal.
            if (p.age > 20 * 22) { PIECES.remove(i); continue; }
            // Fade by sinking into the ground.
            if (p.age > 20 * 20) { p.y -= 0.01; continue; }
            if (p.rest) continue;
            // Gravity 0.04 per tick, then 2% drag on every axis.
            p.vy -= 0.04;
            p.vx *= 0.98; p.vy *= 0.98; p.vz *= 0.98;
            double nx = p.x + p.vx, ny = p.y + p.vy, nz = p.z + p.vz;
            float wl = p.w.length();
            // premul turns about the world-space axis w by its length in radians.
            if (wl > 1e-4f) p.q.premul(new org.joml.Quaternionf().rotationAxis(
                    wl, p.w.x / wl, p.w.y / wl, p.w.z / wl));
            p.q.transform(l.set(p.along));
            // Once it has touched the ground, ease its long axis toward horizontal.
            if (p.down) {
                org.joml.Vector3f flat = new org.joml.Vector3f(l.x, 0, l.z);
                if (flat.lengthSquared() < 1e-4f) {
                    // A vertical long axis uses a horizontal axis from w, or +X if w is vertical
                    // too.
                    flat.set(p.w.z, 0, -p.w.x);
                    if (flat.lengthSquared() < 1e-6f) flat.set(1, 0, 0);
                }
                flat.normalize();
                p.q.premul(new org.joml.Quaternionf().slerp(
                        new org.joml.Quaternionf().rotationTo(l, flat), 0.3f));
                p.q.transform(l.set(p.along));
            }
            float low = p.lowest();
            // The block just under the lowest corner at the new position, with 0.02 of margin.
            BlockPos below = BlockPos.m_274561_(nx, ny + low - 0.02, nz);
            BlockState bs = mc.f_91073_.m_8055_(below);
            VoxelShape sh = bs.m_60812_(mc.f_91073_, below);
            // An empty collision shape gives no ground; otherwise the floor is the block's Y plus
            // the shape's top.
            double top = sh.m_83281_() ? -1e9 : below.m_123342_() + sh.m_83297_(Direction.Axis.Y);
            // Contact within 0.01 lifts the piece so its lowest corner rests on the floor.
            if (ny + low <= top + 0.01) {
                ny = top - low;
                // A landing sound plays only when falling faster than 0.15 per tick.
                if (p.vy < -0.15)
                    mc.f_91073_.m_7785_(nx, ny, nz, bs.m_60827_().m_56779_(),
                            SoundSource.NEUTRAL, 0.5f, 0.9f, false);
                // Bounces back with a quarter of its fall speed; horizontal speed and spin are
                // cut.
                if (p.vy < 0) p.vy = -p.vy * 0.25;
                p.vx *= 0.5; p.vz *= 0.5;
                p.w.mul(0.4f);
                p.down = true;
                // Comes to rest once slow and lying flat.
                if (Math.abs(p.vy) < 0.05 && p.vx * p.vx + p.vz * p.vz < 0.001
                        && Math.abs(l.y) < 0.05f) {
                    p.rest = true;
                    p.vx = p.vy = p.vz = 0;
                    lastPieceTilt = Math.abs(l.y);
                }
            }
            p.x = nx; p.y = ny; p.z = nz;
        }
    }

    /**
     * Draws the severed pieces and their cut faces after entities.
     */
    static void renderPieces(RenderLevelStageEvent e) {
        // Drawn only in the after-entities stage, and only if pieces exist.
        if (PIECES.isEmpty()
                || e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        float pt = e.getPartialTick();
        org.joml.Quaternionf qq = new Quaternionf();
        for (Piece p : PIECES) {
            // Position and rotation blend between last tick and this tick by the partial tick.
            double px = Mth.m_14139_(pt, p.xo, p.x), py = Mth.m_14139_(pt, p.yo, p.y), pz = Mth.m_14139_(pt, p.zo, p.z);
            qq.set(p.qo).slerp(p.q, pt);
            // Light is sampled 0.2 above the centre.
            int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(px, py + 0.2, pz));
            VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(p.tex));
            ps.m_85836_();
            ps.m_85837_(px - cam.f_82479_, py - cam.f_82480_, pz - cam.f_82481_);
            ps.m_252781_(qq);
            for (int i = 0; i < p.cubes.size(); i++) {
                ps.m_85836_();
                // Each cube gets its piece-local matrix and unit-determinant normal matrix.
                ps.m_252931_(p.mats.get(i));
                ps.m_85850_().m_252943_().mul(p.norms.get(i));
                p.cubes.get(i).m_171332_(ps.m_85850_(), vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
                ps.m_85849_();
            }
            buf.m_109912_(RenderType.m_110458_(p.tex));
            if (p.end != null && p.endCube >= 0 && p.endCube < p.cubes.size()) {
                ps.m_85836_();
                ps.m_252931_(p.mats.get(p.endCube));
                ps.m_85850_().m_252943_().mul(p.norms.get(p.endCube));
                VertexConsumer wc = buf.m_6299_(RenderType.m_110473_(TEX));
                // The wound tile spanned across the face in its tangent frame.
                Wound w = p.end;
                org.joml.Matrix4f m = ps.m_85850_().m_252922_();
                org.joml.Vector3f nn = ps.m_85850_().m_252943_().transform(new org.joml.Vector3f(w.n)).normalize();
                org.joml.Vector3f vv = new org.joml.Vector3f(w.n).cross(w.u);
                // 8-pixel tiles in a texture 32 wide and 16 tall; example: tile 5 gives u 0.25 and
                // v 0.5.
                float hs = w.size * 0.5f, u0 = (w.tile % 4) * 8f / 32f, v0 = (w.tile / 4) * 8f / 16f;
                float u1 = u0 + 0.25f, v1 = v0 + 0.5f;
                float[][] corners = {{-1,-1, u0, v1}, {1,-1, u1, v1},
                                      {1, 1, u1, v0}, {-1, 1, u0, v0}};
                // Reverse the winding on faces pointing toward negative axes.
                boolean flip = (w.n.x + w.n.y + w.n.z) < 0;
                org.joml.Vector3f v = new org.joml.Vector3f();
                for (int c = 0; c < 4; c++) {
                    float[] k = corners[flip ? 3 - c : c];
                    v.set(w.c).add(w.u.x * k[0] * hs + vv.x * k[1] * hs,
                            w.u.y * k[0] * hs + vv.y * k[1] * hs,
                            w.u.z * k[0] * hs + vv.z * k[1] * hs)
                     .add(w.n.x * 0.06f, w.n.y * 0.06f, w.n.z * 0.06f).mul(0.0625f);
                    m.transformPosition(v);
                    wc.m_5483_(v.x, v.y, v.z).m_85950_(w.r, w.g, w.b, 1f)
                            .m_7421_(k[2], k[3]).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light).m_5601_(nn.x, nn.y, nn.z).m_5752_();
                }
                buf.m_109912_(RenderType.m_110473_(TEX));
                ps.m_85849_();
            }
            ps.m_85849_();
            piecesDrawn++;
        }
    }

    /**
     * The wound tile sheet shared by decals and cut faces.
     */
    static final ResourceLocation TEX = new ResourceLocation("recrafted_moves", "textures/entity/wounds.png");

    /**
     * Carry a dying mob's limb state and wounds onto its corpse entity.
     */
    static void corpse(LivingEntity le, LivingEntity body) {
        // crawl and phase are not copied; theta() and whole() skip corpses anyway.
        St st = STATE.get(le.m_19879_());
        if (body == null) return;
        if (st != null) {
            St c = new St();
            System.arraycopy(st.lv, 0, c.lv, 0, 4);
            System.arraycopy(st.shown, 0, c.shown, 0, 4);
            System.arraycopy(st.shownO, 0, c.shownO, 0, 4);
            c.lost = st.lost;
            c.mat = st.mat;
            STATE.put(body.m_19879_(), c);
        }
        List<Wound> ws = WOUNDS.get(le.m_19879_());
        // The list is copied while the Wound objects are shared.
        if (ws != null) WOUNDS.put(body.m_19879_(), new ArrayList<>(ws));
        // Only a body that took over something is registered, which lets tick() keep it.
        if (st != null || ws != null) BODIES.put(body.m_19879_(), body);
    }

    static void forget(int id) {
        // Only ids registered as corpses are forgotten here.
        if (BODIES.remove(id) == null) return;
        STATE.remove(id);
        WOUNDS.remove(id);
        POSES.remove(id); NORMALS.remove(id); POSED.remove(id);
    }

    /** Records a part's pose for entities that have wounds, limb state or a burn. */
    static void capture(LivingEntity le, int part, PoseStack.Pose pose) {
        // Captures only for entities with wounds, a burn or limb state.
        if ((WOUNDS.isEmpty() || !WOUNDS.containsKey(le.m_19879_()))
                && !BurnClient.owns(le.m_19879_()) && !STATE.containsKey(le.m_19879_())) return;
        int id = le.m_19879_();
        Matrix4f[] ms = POSES.get(id);
        // Arrays hold at least 24 slots; growing replaces all three arrays and drops earlier
        // captures.
        if (ms == null || ms.length <= part) {
            ms = new Matrix4f[Math.max(part + 1, 24)];
            Matrix3f[] ns = new Matrix3f[ms.length];
            for (int i = 0; i < ms.length; i++) { ms[i] = new Matrix4f(); ns[i] = new Matrix3f(); }
            POSES.put(id, ms); NORMALS.put(id, ns); POSED.put(id, new int[ms.length]);
        }
        ms[part].set(pose.m_252922_());
        NORMALS.get(id)[part].set(pose.m_252943_());
        // Stamped with the current frame, which render() compares against.
        POSED.get(id)[part] = frame;
    }

    static void render(RenderLivingEvent.Post<?, ?> e) {
        LivingEntity le = e.getEntity();
        List<Wound> ws = WOUNDS.isEmpty() ? null : WOUNDS.get(le.m_19879_());
        // frame advances on every call, even when nothing is drawn.
        int f = frame++;
        // Skipped when m_20145_ holds.
        if (ws == null || ws.isEmpty() || le.m_20145_()) return;
        Matrix4f[] ms = POSES.get(le.m_19879_());
        int[] posed = POSED.get(le.m_19879_());
        // Only parts captured this frame are drawn on.
        if (ms == null) return;
        VertexConsumer vc = e.getMultiBufferSource().m_6299_(RenderType.m_110473_(TEX));
        int light = e.getPackedLight();
        int overlay = LivingEntityRenderer.m_115338_(le, 0f);
        int now = PlayerClient.ticks();
        Vector3f v = new Vector3f(), nn = new Vector3f();
        for (Wound w : ws) {
            // Skips parts not captured since the last render() call.
            if (w.part >= ms.length || posed[w.part] != f) continue;
            // Full alpha until 1200 ticks, then linear to 0 at 1600; example: age 1400 gives 0.5.
            float alpha = w.fades ? Mth.m_14036_((1600 - (now - w.born)) / 400f, 0f, 1f) : 1f;
            if (alpha <= 0f) continue;
            org.joml.Matrix4f m = ms[w.part];
            Matrix3f nm = NORMALS.get(le.m_19879_())[w.part];
            // The wound's tangent frame: u along, v = n x u.
            org.joml.Vector3f vv = new org.joml.Vector3f(w.n).cross(w.u);
            float hs = w.size * 0.5f, u0 = (w.tile % 4) * 8f / 32f, v0 = (w.tile / 4) * 8f / 16f;
            float u1 = u0 + 0.25f, v1 = v0 + 0.5f;
            // The normal goes through the captured normal matrix, then is renormalized.
            nm.transform(nn.set(w.n)).normalize();
            float[][] corners = {{-1,-1, u0, v1}, {1,-1, u1, v1},
                                  {1, 1, u1, v0}, {-1, 1, u0, v0}};
            // Reverse the winding on faces pointing toward negative axes.
            boolean flip = (w.n.x + w.n.y + w.n.z) < 0;
            for (int c = 0; c < 4; c++) {
                float[] k = corners[flip ? 3 - c : c];
                v.set(w.c).add(w.u.x * k[0] * hs + vv.x * k[1] * hs,
                        w.u.y * k[0] * hs + vv.y * k[1] * hs,
                        w.u.z * k[0] * hs + vv.z * k[1] * hs)
                 .add(w.n.x * 0.06f, w.n.y * 0.06f, w.n.z * 0.06f).mul(0.0625f);
                m.transformPosition(v);
                vc.m_5483_(v.x, v.y, v.z).m_85950_(w.r, w.g, w.b, alpha)
                        .m_7421_(k[2], k[3]).m_86008_(overlay).m_85969_(light)
                        .m_5601_(nn.x, nn.y, nn.z).m_5752_();
            }
            woundsDrawn++;
        }
    }

    /** World reload: forget the previous session's state. */
    static void clear() {
        // Empties the same maps as tick() does without a level; REPORTED is left to tick().
        STATE.clear(); WOUNDS.clear(); BODIES.clear(); PIECES.clear(); POSES.clear(); NORMALS.clear(); POSED.clear();
    }
}
