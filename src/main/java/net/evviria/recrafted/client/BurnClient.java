/*
 * Keeps a burn state per id, filled by server packets through state() and eased once per client
 * tick in tick(). The state then becomes particles, sounds and extra geometry drawn over posed
 * model parts. The listeners that init() registers do three things: pre() hides vanilla fire and
 * fire hurt flashes, post() restores the hurt time, and view() captures the camera basis. render()
 * reads the limb poses that LimbClient recorded for the same frame. When a mob dies, corpse()
 * clones its state under the body's id. corpseTick(), keeps(), crumble(), bend() and thin() then
 * keep that clone burning, curling, thinning and finally crumbling.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * <b>BurnClient</b> - client side of the burn effect: reads the burn state pushed by the server
 * and draws flames, char, glow, spread, burning corpses and crumbling.
 *
 * <p>Keyed by entity id. A per-id {@link St} holds three spans ("0" feet, "1" middle, "2" head),
 * each with its own flame/heat/char/cover channels, eased each tick so state changes don't pop.
 * Burning entities also emit smoke, flames, ash and steam particles plus crackle and hiss sounds.
 *
 * <p>When a burning mob dies, {@link #corpse} copies its state onto the corpse body so the corpse
 * keeps burning and charring on the client ({@link #corpseTick}).
 */
public final class BurnClient {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private BurnClient() {}

    /** Burn atlas used for the char tiles and glow faces. */
    static final ResourceLocation TEX = new ResourceLocation("recrafted_moves", "textures/entity/char.png");

    /**
     * Material codes stored in St.mat. Their order matters, because every burnable test in this
     * class is mat <= CHITIN: FLESH through CHITIN burn and char, while GEL, METAL and SNOW do
     * not.
     */
    static final byte FLESH = 0;
    static final byte ROT = 1;
    static final byte DRY = 2;
    static final byte BONE = 3;
    static final byte CHITIN = 4;
    static final byte GEL = 5;
    static final byte METAL = 6;
    static final byte SNOW = 7;
    /**
     * Cover codes for St.cover reuse the numbers 1 to 6 of the material codes. They are only ever
     * compared against the cover byte, so a WOOL cover is never confused with a ROT material.
     */
    static final byte WOOL = 1, FEATHER = 2,
            FUR = 3, CLOTH = 4,
            HIDE = 5, MOSS = 6;

    /**
     * Burn state for one id. The target arrays are overwritten by each packet in state() or
     * advanced by corpseTick(). The Ease arrays trail them in tick() and are what the drawing
     * reads. Index 0 is the feet span, 1 the middle and 2 the head.
     */
    static final class St {
        /** Target flame/heat/char/cover for the three spans, as sent by the server. */
        final float[] flame = new float[3];
        /**
         * Heat is a packet byte divided by 50, so it runs from 0 to 5.1 rather than 0 to 1; the
         * metal glow above 0.8 relies on that wider range. Char and ash are byte/255.
         */
        final float[] heat = new float[3], charred = new float[3], ash = new float[3];
        /** What's drawn, eased toward the server values each client tick. */
        final float[] flameEase = new float[3];
        final float[] heatEase = new float[3], charEase = new float[3], ashEase = new float[3];
        /**
         * Wetness from 0 to 1, from packet byte 12. Above 0.08 together with heat it steams and
         * hisses; at 0.3 or more it suppresses smoke.
         */
        float wet;
        /**
         * Raw packet bytes 13, 14 and 16. mat selects the material behaviour, and cover selects
         * the ash and scorch effects.
         */
        byte mat, cover, flags;
        /**
         * True until the first packet arrives. That packet snaps the eased values to the targets,
         * so a new state doesn't fade in from zero; copy() clears the flag so a corpse never
         * snaps.
         */
        boolean fresh = true;
        LivingEntity body;       // non-null = a burning corpse keyed to the body's id
        boolean burnt;           // burning or charred enough to keep rendering after the fire goes out
        int age;                 // corpse ticks
        /**
         * Corpse age at which no span burns, set once by corpseTick(); -1 means it hasn't happened
         * yet. keeps() measures its 30-tick grace period from this value.
         */
        int outAt = -1;
        /**
         * Countdowns to the next crackle and hiss. particles() decrements each one only while its
         * condition holds, then rearms it with a random delay.
         */
        int crackle, hiss;
        int missing;             // consecutive ticks with no entity found; the state drops after 40
        boolean mute;            // the corpse took over this state; the original stops its particles and bursts
        int since = 999;         // client ticks since last aflame; gates the leftover smoke
        /**
         * Hit point in body units, plus the tick at which a fire started spreading from it.
         * originAt is -1 when no spread is running; render() resets it when the spread finishes.
         */
        float originHeight, originSide, originDepth; int originAt = -1;

        /**
         * Highest eased flame of the three spans. Most on/off checks in this class compare it
         * against small thresholds such as 0.02 or 0.05.
         */
        float maxFlame() { return Math.max(flameEase[0], Math.max(flameEase[1], flameEase[2])); }
        float maxHeat() { return Math.max(heatEase[0], Math.max(heatEase[1], heatEase[2])); }
        /**
         * The weights 0.3, 0.45 and 0.25 sum to 1, so an evenly charred body returns its own char
         * level. For example, char 0.2, 0.8, 0.4 gives 0.06 + 0.36 + 0.1 = 0.52.
         */
        float meanCharred() { return charEase[0] * 0.3f + charEase[1] * 0.45f + charEase[2] * 0.25f; }

        /**
         * Copies the channels plus wet, mat, cover, flags and since. body, burnt, age, outAt,
         * crackle, hiss, mute and the origin keep their defaults, so a clone starts at age 0,
         * unmuted and with no spread running.
         */
        St copy() {
            St s = new St();
            for (int b = 0; b < 3; b++) {
                s.flame[b] = flame[b]; s.heat[b] = heat[b]; s.charred[b] = charred[b]; s.ash[b] = ash[b];
                s.flameEase[b] = flameEase[b]; s.heatEase[b] = heatEase[b]; s.charEase[b] = charEase[b]; s.ashEase[b] = ashEase[b];
            }
            s.wet = wet; s.mat = mat; s.cover = cover; s.flags = flags; s.fresh = false; s.since = since;
            return s;
        }
    }

    /** entity id -> burn state. */
    static final Int2ObjectMap<St> STATE = new Int2ObjectOpenHashMap<>();
    /** Rig -> per-part cube boxes (min xyz, max xyz) in model pixels. */
    static final java.util.Map<Rig, float[][][]> BOXES = new java.util.WeakHashMap<>();
    /** Reused factor; thin() is called per part and the result is consumed before the next call. */
    static final float[] THIN = new float[3];
    /**
     * Sheep wool layer texture. The scorch pass redraws the wool cubes with it, tinted dark.
     */
    private static final net.minecraft.resources.ResourceLocation SHEEP_FUR =
            new net.minecraft.resources.ResourceLocation("minecraft", "textures/entity/sheep/sheep_fur.png");
    /** Camera normal matrix, captured after solid blocks are drawn. */
    static final org.joml.Matrix3f VIEW = new org.joml.Matrix3f();
    /**
     * Set by the first AFTER_SOLID_BLOCKS stage and never reset, so afterwards VIEW always holds
     * the most recently captured basis.
     */
    static boolean viewOk;
    /** Hurt times hidden in pre() while the entity is drawn, restored in post() or on the next tick. */
    static final it.unimi.dsi.fastutil.ints.Int2IntMap HURT = new it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap();
    /** entity id -> {height, side, depth, tick} of the last hit. */
    static final Int2ObjectMap<float[]> HITS = new Int2ObjectOpenHashMap<>();

    /**
     * Log where the entity was struck, in body units; a fire that starts on it within 20 ticks
     * spreads out from that point. Old entries are pruned once the map grows past 64.
     */
    public static void hit(int id, float height, float side, float depth) {
        // The tick is stored as a float in slot 3, next to the hit point. Entries are not consumed
        // on use, and state() only accepts one that is at most 20 ticks old.
        HITS.put(id, new float[] { height, side, depth, PlayerClient.ticks() });
        // Pruning runs only once the map holds more than 64 entries, and then drops only entries
        // older than 40 ticks. A burst of recent hits can therefore keep the map above 64.
        if (HITS.size() > 64) {
            int now = PlayerClient.ticks();
            HITS.values().removeIf(h -> now - h[3] > 40);
        }
    }

    /**
     * Registers pre at LOW priority, view at the default and post at LOWEST. render() is not
     * registered here.
     */
    static void init() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, BurnClient::pre);
        MinecraftForge.EVENT_BUS.addListener(BurnClient::view);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, BurnClient::post);
    }

    /** Restore the hurt time that pre() hid for this frame. */
    static void post(net.minecraftforge.client.event.RenderLivingEvent.Post<?, ?> e) {
        // Restores only ids that pre() parked this frame. Removing the entry stops tick() from
        // writing the same value back a second time.
        if (!HURT.isEmpty() && HURT.containsKey(e.getEntity().m_19879_()))
            e.getEntity().f_20916_ = HURT.remove(e.getEntity().m_19879_());
    }

    static void view(net.minecraftforge.client.event.RenderLevelStageEvent e) {
        // Only this stage is captured. The normal-matrix part of its pose is copied into VIEW,
        // which render() uses as the camera basis for flames and lean.
        if (e.getStage() == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            VIEW.set(e.getPoseStack().m_85850_().m_252943_());
            viewOk = true;
        }
    }

    /** Ingests {f0,f1,f2,h0,h1,h2,c0,c1,c2,a0,a1,a2,wet,mat,cover,event,flags}. */
    public static void state(int id, byte[] d) {
        // Packets shorter than 17 bytes are dropped before any state is created.
        if (d.length < 17) return;
        St s = STATE.get(id);
        if (s == null) { s = new St(); STATE.put(id, s); }
        // Read before the loop overwrites the targets, so it tells whether any span was burning
        // before this packet. A false value with event bit 1 marks a fresh ignition.
        boolean was = s.flame[0] > 0 || s.flame[1] > 0 || s.flame[2] > 0;
        for (int b = 0; b < 3; b++) {
            // Bytes are read unsigned; for example, 0x80 gives 128/255, about 0.5 flame, and 0xFF
            // gives exactly 1.
            s.flame[b] = (d[b] & 0xFF) / 255f;
            s.heat[b] = (d[3 + b] & 0xFF) / 50f;
            s.charred[b] = (d[6 + b] & 0xFF) / 255f;
            s.ash[b] = (d[9 + b] & 0xFF) / 255f;
            if (s.fresh) { s.flameEase[b] = s.flame[b]; s.heatEase[b] = s.heat[b]; s.charEase[b] = s.charred[b]; s.ashEase[b] = s.ash[b]; }
        }
        s.fresh = false;
        s.wet = (d[12] & 0xFF) / 255f;
        // Byte 15 carries the event bits and is never stored. It only drives the origin check and
        // event() below.
        s.mat = d[13]; s.cover = d[14]; s.flags = d[16];
        // Any packet proves the entity is still tracked, so the missing-entity counter starts
        // over.
        s.missing = 0;
        // A fresh ignition right after a logged hit spreads out from the hit point.
        if (!was && (d[15] & 1) != 0) {
            float[] hp = HITS.get(id);
            // Only a hit logged within the last 20 ticks starts a spread. origins counts how many
            // spreads began.
            if (hp != null && PlayerClient.ticks() - hp[3] <= 20) {
                s.originHeight = hp[0]; s.originSide = hp[1]; s.originDepth = hp[2];
                s.originAt = PlayerClient.ticks(); origins++;
            }
        }
        // Called for any nonzero event byte; event() tests each bit on its own, so one packet can
        // fire several bursts.
        if (d[15] != 0) event(id, s, d[15]);
    }

    /** Event bits from the server: 1 = ignite flare, 2 = steam burst, 4 = ash burst. */
    static void event(int id, St s, byte ev) {
        // Bursts need a loaded level and a living entity for this id. A muted state, whose effects
        // a corpse has taken over, produces no bursts.
        var mc = net.minecraft.client.Minecraft.m_91087_();
        var level = mc.f_91073_;
        net.minecraft.world.entity.Entity e = level == null ? null : level.m_6815_(id);
        if (!(e instanceof LivingEntity le) || s.mute) return;
        var r = level.f_46441_;
        double w = le.m_20205_(), hh = le.m_20206_();
        if ((ev & 1) != 0) {
            // Picks the span with the highest target flame, the lowest index winning ties. The
            // particles land in that third of the height: b = 2 puts y between 2/3 and 3/3 of the
            // height.
            int b = 0;
            for (int i = 1; i < 3; i++) if (s.flame[i] > s.flame[b]) b = i;
            // Eight particles: the first five are one type rising slowly, the last three another
            // type rising faster. All are spread over 0.6 of the width.
            for (int i = 0; i < 8; i++) level.m_7106_(
                    i < 5 ? net.minecraft.core.particles.ParticleTypes.f_175834_
                          : net.minecraft.core.particles.ParticleTypes.f_123762_,
                    le.m_20185_() + (r.m_188500_() - 0.5) * w * 0.6,
                    le.m_20186_() + hh * (b + r.m_188500_()) / 3,
                    le.m_20189_() + (r.m_188500_() - 0.5) * w * 0.6,
                    (r.m_188500_() - 0.5) * 0.02,
                    i < 5 ? 0.005 + r.m_188500_() * 0.01 : 0.03 + r.m_188500_() * 0.03,
                    (r.m_188500_() - 0.5) * 0.02);
        }
        // Sixteen particles spread over the full width and height, each one rising. The steams
        // counter records the burst.
        if ((ev & 2) != 0) {
            steams++;
            for (int i = 0; i < 16; i++) level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                    le.m_20185_() + (r.m_188500_() - 0.5) * w,
                    le.m_20186_() + hh * r.m_188500_(),
                    le.m_20189_() + (r.m_188500_() - 0.5) * w,
                    (r.m_188500_() - 0.5) * 0.03, 0.04 + r.m_188500_() * 0.05, (r.m_188500_() - 0.5) * 0.03);
        }
        if ((ev & 4) != 0) {
            // Wool and feather covers use a different ash particle from every other cover.
            var ash = s.cover == WOOL || s.cover == FEATHER
                    ? net.minecraft.core.particles.ParticleTypes.f_123790_
                    : net.minecraft.core.particles.ParticleTypes.f_123783_;
            // Twenty-six particles spread over 1.3 widths and the upper 80% of the height. The
            // first 20 are fast-rising ash; the last 6 are the flare's first type, rising slowly.
            for (int i = 0; i < 26; i++) level.m_7106_(i < 20 ? ash : net.minecraft.core.particles.ParticleTypes.f_175834_,
                    le.m_20185_() + (r.m_188500_() - 0.5) * w * 1.3,
                    le.m_20186_() + hh * (0.2 + 0.8 * r.m_188500_()),
                    le.m_20189_() + (r.m_188500_() - 0.5) * w * 1.3,
                    (r.m_188500_() - 0.5) * 0.08,
                    i < 20 ? 0.02 + r.m_188500_() * 0.08 : 0.005 + r.m_188500_() * 0.01,
                    (r.m_188500_() - 0.5) * 0.08);
        }
    }

    /**
     * Runs once per client tick. The hurt-time restore comes before the early returns, so it runs
     * even when no burn state exists.
     */
    static void tick(net.minecraft.client.Minecraft mc) {
        var level = mc.f_91073_;
        // Put back hurt times that pre() hid and post() didn't restore.
        if (!HURT.isEmpty() && level != null) {
            for (var h : HURT.int2IntEntrySet()) {
                // Writes the value back only while the field is still 0, so a hurt time set since
                // pre() is kept.
                if (level.m_6815_(h.getIntKey()) instanceof LivingEntity l && l.f_20916_ == 0)
                    l.f_20916_ = h.getIntValue();
            }
            // Cleared whether or not each entity was found, so each parked value gets only one
            // restore attempt.
            HURT.clear();
        }
        // Nothing is eased or emitted while m_91104_() is true, so the burn holds still.
        if (STATE.isEmpty() || level == null || mc.m_91104_()) return;
        net.minecraft.world.entity.Entity cam = mc.m_91288_();
        var it = STATE.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            int id = en.getIntKey();
            St s = en.getValue();
            // A corpse state follows its body; otherwise the entity keyed by this id.
            LivingEntity le = s.body != null ? s.body
                    : level.m_6815_(id) instanceof LivingEntity l ? l : null;
            // A corpse state always has a body, so only states keyed to live entities can go
            // missing here. Corpse states are removed only by forget() or clear().
            if (le == null) {
                // Drop the state only after 40 ticks without the entity.
                if (++s.missing > 40) it.remove();
                continue;
            }
            s.missing = 0;
            // Corpse fuel advances before the easing, so the eased values chase this tick's
            // targets.
            if (s.body != null) {
                corpseTick(s);
            }
            for (int b = 0; b < 3; b++) {
                // Each tick closes a fixed share of the gap to the target. Flame closes 30% (0
                // toward 1 gives 0.3, 0.51, 0.66), heat 20%, ash 15% and char only 10%, so char
                // darkens slowly.
                s.flameEase[b] += (s.flame[b] - s.flameEase[b]) * 0.3f;
                s.heatEase[b] += (s.heat[b] - s.heatEase[b]) * 0.2f;
                s.charEase[b] += (s.charred[b] - s.charEase[b]) * 0.1f;
                s.ashEase[b] += (s.ash[b] - s.ashEase[b]) * 0.15f;
            }
            // since counts ticks after the last one with flame above 0.05 and stops at 999. The
            // leftover smoke in particles() fades over its first 120 ticks.
            if (s.maxFlame() > 0.05f) s.since = 0; else if (s.since < 999) s.since++;
            // Particles are emitted only for unmuted states whose entity is within the 48*48 bound
            // of the camera entity.
            if (cam != null && !s.mute && le.m_20280_(cam) < 48 * 48) particles(level, le, s);
            // A dead live entity's state ends once its death animation is well underway.
            if (s.body == null && !le.m_6084_() && le.f_20919_ > 25) it.remove();
        }
    }

    /** Corpse fuel: burning materials keep burning until charred through and spread between spans;
     *  other materials just die down. Records when the fire went out. */
    static void corpseTick(St s) {
        // age counts corpse ticks; the neighbour catch, outAt, keeps() and bend() all read it.
        s.age++;
        // Non-burnable materials lose 0.03 flame per tick per span, so a full flame is gone in
        // about 34 ticks.
        boolean burns = s.mat <= CHITIN;
        boolean any = false;
        for (int b = 0; b < 3; b++) {
            if (!burns) { s.flame[b] = Math.max(0, s.flame[b] - 0.03f); continue; }
            if (s.flame[b] > 0.05f) {
                any = true;
                // Fuel is the part still uncharred. For example, charred 0.4 gives fuel 0.6: a
                // flesh target of 0.3 + 0.36 = 0.66, or 0.15 for bone.
                float fuel = 1 - s.charred[b];
                // Bone stays embers; the rest eases toward a flame set by the fuel left. Char feeds on the flame.
                float target = s.mat == BONE ? 0.25f * fuel : Math.min(1f, 0.3f + 0.6f * fuel);
                s.flame[b] += (target - s.flame[b]) * 0.05f;
                // Char grows by 2% of the flame each tick; flame 0.66 adds about 0.013. At full
                // char the flame sinks by 0.02 per tick, which ends the span's fire.
                s.charred[b] = Math.min(1f, s.charred[b] + s.flame[b] * 0.02f);
                if (s.charred[b] >= 1f) s.flame[b] = Math.max(0, s.flame[b] - 0.02f);
            } else {
                // Catch from a burning neighbouring span while there's fuel left.
                float near = Math.max(b > 0 ? s.flame[b - 1] : 0, b < 2 ? s.flame[b + 1] : 0);
                // On every tenth tick of age, a span at or below 0.05 flame catches at 0.12 if a
                // neighbour is above 0.3 and the span still has fuel. 0.12 is above the burning
                // threshold, so on later ticks the span grows toward its fuel target.
                if (near > 0.3f && s.charred[b] < 1 && s.age % 10 == 0) s.flame[b] = 0.12f;
            }
        }
        // any stays false when no span burns, and always for non-burnables, so those get outAt on
        // their first corpse tick. It is set only once.
        if (!any && s.outAt < 0) s.outAt = s.age;
    }

    /** Per-tick particles and sounds for a burning, hot or wet entity. */
    static void particles(ClientLevel level, LivingEntity le, St s) {
        var r = level.f_46441_;
        double x = le.m_20185_(), y = le.m_20186_(), z = le.m_20189_();
        double w = le.m_20205_(), hh = le.m_20206_();
        boolean lying = s.body != null;
        // A dead body lies flat, so emission centres on MobCorpses.bodyCenter when that returns a
        // point. The emission box then becomes at least 0.55 of the height wide and 0.4 tall.
        if (lying) {
            // Emit around the lying body's center.
            double[] at = MobCorpses.bodyCenter(s.body);
            if (at != null) { x = at[0]; y = at[1] - 0.25; z = at[2]; }
            w = Math.max(w, hh * 0.55); hh = 0.4;   // flames lie along the body after death
        }
        for (int b = 0; b < 3; b++) {
            // (px, py, pz) is a random point inside this span's third of the body box. (ox, top,
            // oz) is a point on a ring at 0.55 of the width, at the top of that third.
            double px = x + (r.m_188500_() - 0.5) * w;
            double py = y + hh * (b + r.m_188500_()) / 3;
            double pz = z + (r.m_188500_() - 0.5) * w;
            float flame = s.flameEase[b];
            float heat = s.heatEase[b];
            // A random point on a ring around the body at the top of this span.
            double ang = r.m_188500_() * Math.PI * 2;
            double ox = x + Math.cos(ang) * w * 0.55, oz = z + Math.sin(ang) * w * 0.55;
            double top = y + hh * (b + 1) / 3;
            // Each effect below is an independent roll per tick and per span. For example, flame
            // 0.5 gives a 3% smoke chance and a 2% chance of the flame-type particle on a standing
            // body.
            if (flame > 0.05f) {
                // Smoke above the flames unless soaked.
                if (s.wet < 0.3f && r.m_188501_() < flame * 0.06f)
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                            ox, top + 0.1, oz, 0, 0.04, 0);
                // This extra particle for ROT and DRY bodies appears only while they are upright.
                if ((s.mat == ROT || s.mat == DRY) && !lying && r.m_188501_() < flame * 0.015f)
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                            ox, top + 0.2, oz, 0, 0.035, 0);
                // A lying body rolls this particle at half the standing chance.
                if (r.m_188501_() < flame * (lying ? 0.02f : 0.04f))
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_175834_,
                            ox, top - 0.05, oz, 0, 0.01 + r.m_188500_() * 0.01, 0);
                // Ash falls only while the span has cover left and burns above 0.3. The chance
                // depends on the cover: 0.6 for wool or feather, 0.4 for fur or moss, 0.25 for
                // cloth and none otherwise.
                if (s.ash[b] > 0.02f && flame > 0.3f) {
                    float p = s.cover == WOOL || s.cover == FEATHER ? 0.6f
                            : s.cover == FUR || s.cover == MOSS ? 0.4f : s.cover == CLOTH ? 0.25f : 0f;
                    if (r.m_188501_() < p)
                        level.m_7106_(s.cover == WOOL || s.cover == FEATHER
                                        ? net.minecraft.core.particles.ParticleTypes.f_123790_
                                        : net.minecraft.core.particles.ParticleTypes.f_123783_,
                                px, py + 0.2, pz,
                                (r.m_188500_() - 0.5) * 0.05, 0.05, (r.m_188500_() - 0.5) * 0.05);
                }
            } else if (s.wet < 0.3f && heat > 0.3f && heat < 1f && s.mat <= CHITIN
                    && r.m_188501_() < heat * 0.1f) {
                // Hot but not burning: light smoke.
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_, ox, top, oz, 0, 0.015, 0);
            } else if (s.wet < 0.3f && s.since < 120 && s.charEase[b] > 0.2f && s.mat <= CHITIN
                    && r.m_188501_() < 0.12f * (1 - s.since / 120f) * Math.min(1, s.charEase[b] * 2))
                // Leftover smoke after the fire: fades over 120 ticks and needs some char.
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_, ox, top, oz, 0, 0.02, 0);
            // Metal above heat 1 smokes more the hotter it gets.
            if (s.mat == METAL && heat > 1f && r.m_188501_() < (heat - 1f) * 0.1f)
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_, px, py + 0.1, pz, 0, 0.02, 0);
            // Snow bodies drip and steam when heated.
            if (s.mat == SNOW && heat > 0.35f) {
                // Snow heated above 0.35: a drip particle on half the rolls and steam on 15%.
                if (r.m_188501_() < 0.5f)
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123804_, px, py, pz, 0, 0, 0);
                if (r.m_188501_() < 0.15f)
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123796_, px, py + 0.1, pz, 0, 0.03, 0);
            }
            // Gel heated above 0.5: one particle on 40% of rolls and steam on 10%.
            if (s.mat == GEL && heat > 0.5f) {
                if (r.m_188501_() < 0.4f)
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123772_, px, py, pz, 0, 0.03, 0);
                if (r.m_188501_() < 0.1f)
                    level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123796_, px, py + 0.1, pz, 0, 0.03, 0);
            }
            // Wet and hot: steam.
            if (s.wet > 0.08f && s.maxHeat() > 0.3f && r.m_188501_() < 0.25f) {
                // Steam is gated by maxHeat() over all spans, not by this span's own heat, so a
                // cool span on a hot wet body still steams.
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                        px, py + 0.1, pz, (r.m_188500_() - 0.5) * 0.02, 0.05,
                        (r.m_188500_() - 0.5) * 0.02);
                steams++;
            }
        }
        // Throttled fire crackle and steam hiss.
        float mf = s.maxFlame();
        // The countdown only runs while max flame exceeds 0.15. Since crackle starts at 0, the
        // first crackle plays on the first such tick, and each later one follows after 20 plus a
        // random delay. Volume is 0.25 + 0.6 × max flame.
        if (mf > 0.15f && --s.crackle <= 0) {
            level.m_7785_(x, y + hh * 0.5, z, net.minecraft.sounds.SoundEvents.f_11936_,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.25f + 0.6f * mf, 0.8f + r.m_188501_() * 0.4f, false);
            s.crackle = 20 + r.m_188503_(25);
        }
        // Hiss needs wet above 0.08 and max heat above 0.5. It plays at a fixed low volume and a
        // high pitch, then rearms at 25 plus a random delay.
        if (s.wet > 0.08f && s.maxHeat() > 0.5f && --s.hiss <= 0) {
            level.m_7785_(x, y + hh * 0.5, z, net.minecraft.sounds.SoundEvents.f_11937_,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.12f, 1.6f + r.m_188501_() * 0.3f, false);
            s.hiss = 25 + r.m_188503_(30);
        }
    }

    /** A corpse was spawned for {@code le}: copy the live state onto the body and keep it going. */
    static void corpse(LivingEntity le, LivingEntity body) {
        // Does nothing when the dying entity has no state or no body is given.
        St s = STATE.get(le.m_19879_());
        if (s == null || body == null) return;
        // The clone gets its own entry under the body's id. The live entry stays until tick() or
        // forget() removes it, muted so its particles and bursts don't double the corpse's.
        St c = s.copy();
        c.body = body;
        s.mute = true;   // the corpse shows the effects now; the original goes quiet
        // A corpse that isn't burning still keeps showing char if it cooked enough.
        c.burnt = s.maxFlame() > 0.05f || s.meanCharred() > 0.2f;
        STATE.put(body.m_19879_(), c);
    }

    /**
     * True for any id that has a state, whether live or corpse.
     */
    static boolean owns(int id) { return STATE.containsKey(id); }

    /** Whether a corpse should be kept: while it burns, or briefly after the fire went out if it burnt. */
    static boolean keeps(int bodyId, int age) {
        St s = STATE.get(bodyId);
        // age is the caller's count, separate from St.age. Past 320 no corpse is kept, and ids
        // without a corpse state are never kept.
        if (s == null || s.body == null || age > 320) return false;
        // For example, if the fire went out at St.age 100, a burnt corpse is kept through St.age
        // 129 and then released.
        return s.maxFlame() > 0.05f || (s.outAt >= 0 && s.age - s.outAt < 30 && s.burnt);
    }

    /** A heavily charred corpse bursts into coal, bone and ash. Returns true if it crumbled. */
    static boolean crumble(ClientLevel level, LivingEntity body, double x, double y, double z, double w) {
        St s = STATE.get(body.m_19879_());
        // Only heavily charred corpses of burning materials crumble.
        if (s == null || s.meanCharred() < 0.6f || s.mat > CHITIN) return false;
        var r = level.f_46441_;
        var bone = new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.f_123794_, net.minecraft.world.level.block.Blocks.f_50453_.m_49966_());
        var coal = new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.f_123794_, net.minecraft.world.level.block.Blocks.f_50353_.m_49966_());
        // Forty particles within 1.4 widths and 0.4 above y: 10 coal, 6 bone, ash up to index 30,
        // 6 smoke-type and 4 of a last type. On chitin bodies the bone slots become ash.
        for (int i = 0; i < 40; i++) {
            double px = x + (r.m_188500_() - 0.5) * w * 1.4;
            double py = y + r.m_188500_() * 0.4;
            double pz = z + (r.m_188500_() - 0.5) * w * 1.4;
            var p = i < 10 ? coal
                    : i < 16 && s.mat != CHITIN ? bone
                    : i < 30 ? net.minecraft.core.particles.ParticleTypes.f_123783_
                    : i < 36 ? net.minecraft.core.particles.ParticleTypes.f_123762_
                    : net.minecraft.core.particles.ParticleTypes.f_123755_;
            level.m_7106_(p, px, py, pz, (r.m_188500_() - 0.5) * 0.04, 0.02 + r.m_188500_() * 0.04, (r.m_188500_() - 0.5) * 0.04);
        }
        // Two sounds play once per crumble. The crumbles counter and the true result tell the
        // caller the body is gone.
        level.m_7785_(x, y, z, net.minecraft.sounds.SoundEvents.f_11708_, net.minecraft.sounds.SoundSource.NEUTRAL,
                0.7f, 0.7f + r.m_188501_() * 0.2f, false);
        level.m_7785_(x, y, z, net.minecraft.sounds.SoundEvents.f_12331_, net.minecraft.sounds.SoundSource.NEUTRAL,
                0.6f, 0.6f, false);
        crumbles++;
        return true;
    }

    /**
     * Removes any state, live or corpse. Apart from clear(), this is the only way a corpse state
     * leaves STATE.
     */
    static void forget(int id) { STATE.remove(id); }

    /** Before a tracked entity we draw ourselves renders: hide its vanilla fire and its fire-damage hurt flash. */
    static void pre(net.minecraftforge.client.event.RenderLivingEvent.Pre<?, ?> e) {
        // Acts only on entities with a state that drawsOwn() accepts. Because post() is keyed by
        // the same ids, only values parked here are ever restored.
        if (STATE.isEmpty()) return;
        LivingEntity le = e.getEntity();
        St st = STATE.get(le.m_19879_());
        if (st == null || !drawsOwn(le, e.getRenderer())) return;
        // Corpses never show the hurt flash.
        if (st.body != null) le.f_20916_ = 0;
        // Only applies when m_6060_() is true; each hide is counted in hidden.
        if (le.m_6060_()) {
            le.m_146868_(false);
            hidden++;
        }
        // Hide the hurt flash from fire damage on a living entity; post() restores it.
        var last = le.m_21225_();
        // Parks the hurt time only for a positive value on an entity with f_20919_ at 0 or below,
        // whose last damage is in the tagged type. post() or the next tick puts the value back.
        if (le.f_20916_ > 0 && le.f_20919_ <= 0 && last != null
                && last.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)) {
            HURT.put(le.m_19879_(), le.f_20916_);
            le.f_20916_ = 0;
        }
    }

    /** Whether we draw this entity's burn ourselves: mobs with a working rig, when live mobs are on, never bosses. */
    static boolean drawsOwn(LivingEntity le, net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?> r) {
        // Rejects non-mobs, bosses, and every entity while the live-mobs setting is off.
        if (!(le instanceof net.minecraft.world.entity.Mob) || !PlayerAnimConfig.liveMobs() || le.m_6095_().m_204039_(net.minecraftforge.common.Tags.EntityTypes.BOSSES)) return false;
        // The rig is looked up from the renderer's model. A missing or broken rig leaves vanilla
        // drawing alone.
        var rig = Rig.of(r.m_7200_());
        return rig != null && !rig.broken;
    }

    /** Draw the burn over each posed part: soot over the skin, metal glow, char tiles, scorched sheep
     *  wool, glowing faces and flame tongues. Parts are placed with the limb poses recorded for this frame. */
    static void render(net.minecraftforge.client.event.RenderLivingEvent.Post<?, ?> e) {
        if (STATE.isEmpty()) return;
        LivingEntity le = e.getEntity();
        St s = STATE.get(le.m_19879_());
        // Invisible entities and muted live states draw nothing; the corpse entry draws instead.
        if (s == null || s.mute || le.m_20145_()) return;     // invisible: no fire, no glow
        Matrix4f[] ms = LimbClient.POSES.get(le.m_19879_());
        int[] posed = LimbClient.POSED.get(le.m_19879_());
        Matrix3f[] ns = LimbClient.NORMALS.get(le.m_19879_());
        Rig rig = Rig.of(e.getRenderer().m_7200_());
        // All three LimbClient arrays and a rig skeleton must exist, or nothing is drawn this
        // frame.
        if (ms == null || posed == null || ns == null || rig == null || rig.skel == null) return;
        int frame = LimbClient.frame;
        Rig.Skel sk = rig.skel;
        float[][][] boxes = boxes(rig);
        int light = e.getPackedLight();
        // The additive glows use this overlay, so they follow the entity's overlay; soot and char
        // use the default one.
        int overlay = LivingEntityRenderer.m_115338_(le, 0);
        float time = PlayerClient.ticks() + e.getPartialTick();
        // flesh means any burnable material (mat <= CHITIN), not just FLESH.
        boolean flesh = s.mat <= CHITIN;
        net.minecraft.resources.ResourceLocation skin;
        // If the renderer throws while giving its texture, skin is null, and the soot and metal
        // passes are skipped.
        try { skin = ((net.minecraft.client.renderer.entity.EntityRenderer) e.getRenderer()).m_5478_(le); }
        catch (RuntimeException ignoredByThirdPartyEntityRenderers) { skin = null; }
        var buf = e.getMultiBufferSource();
        var ps = new PoseStack();
        // Prefer the camera basis captured after solid blocks; fall back to this render's pose.
        Matrix3f vn = viewOk ? VIEW : e.getPoseStack().m_85850_().m_252943_();
        Vector3f up = vn.transform(new Vector3f(0, 1, 0)).normalize();
        // Flames lean back against horizontal movement.
        Vector3f lean = vn.transform(new Vector3f(
                (float) (le.f_19854_ - le.m_20185_()) * 5, 0,
                (float) (le.f_19856_ - le.m_20189_()) * 5));
        // Corpses and teleport-sized jumps don't lean.
        if (s.body != null || lean.length() > 3f) lean.zero();
        // Capped at length 0.9 so the up direction still dominates flameUp.
        if (lean.length() > 0.9f) lean.normalize(0.9f);
        Vector3f flameUp = new Vector3f(up).add(lean).normalize();
        // right is up crossed with the view z axis. When up lies almost along z, the cross product
        // vanishes and x is used instead.
        Vector3f right = new Vector3f(up).cross(0, 0, 1);
        if (right.lengthSquared() < 1e-4f) right.set(1, 0, 0);
        right.normalize();
        float[] corners = new float[12];
        Vector3f v = new Vector3f(), nn = new Vector3f();
        // Parts beyond the pose array are ignored.
        int n = Math.min(rig.n, ms.length);
        // Per-part belt values, computed once for all passes.
        float[] fpA = new float[n], kpA = new float[n], hpA = new float[n], cvA = new float[n];
        boolean[] on = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Only parts posed in this frame that have boxes, a pose and a normal matrix are
            // switched on. Every later pass skips the rest.
            if (posed[i] != frame || boxes[i] == null || boxes[i].length == 0 || ms[i] == null || ns[i] == null) continue;
            // The ground minus the part's centre y, divided by a height of at least 1, bounded to
            // 0..1, so a part at the ground gives 0. For example, ground 24, centre 12 and height
            // 24 give 0.5, which belt() maps to the middle span.
            float hf = Mth.m_14036_((sk.ground - sk.com[i * 3 + 1]) / Math.max(1f, sk.height), 0f, 1f);
            on[i] = true;
            fpA[i] = belt(s.flameEase, hf);
            kpA[i] = belt(s.charEase, hf);
            hpA[i] = belt(s.heatEase, hf);
            cvA[i] = belt(s.ashEase, hf);
        }
        // Fire started at a hit point spreads outward from it over time; gives up after 200 ticks.
        if (s.originAt >= 0 && s.body == null) {
            // Width in blocks × 16 pixels ÷ 2 gives the half-width in rig pixels. Side and depth
            // are negated into rig x and z.
            float halfW = le.m_20205_() * 8f;   // body units -> rig pixels
            float ox = -s.originSide * halfW, oy = sk.ground - s.originHeight * sk.height,
                  oz = -s.originDepth * halfW;
            // The front's radius in rig pixels: 3 at ignition, growing 0.45 per tick, so 12 after
            // 20 ticks.
            float r = 3f + 0.45f * (time - s.originAt);
            boolean all = true;
            for (int i = 0; i < n; i++) {
                if (!on[i] || fpA[i] <= 0) continue;
                float dx = sk.com[i * 3] - ox, dy = sk.com[i * 3 + 1] - oy, dz = sk.com[i * 3 + 2] - oz;
                // Flame is scaled by how far the part's centre sits inside the front, over a
                // 5-pixel fade. At distance 10 and radius 12 that gives 0.4; beyond the radius it
                // gives 0 and the part shows no flames.
                float g = Mth.m_14036_((r - (float) Math.sqrt(dx * dx + dy * dy + dz * dz)) / 5f, 0f, 1f);
                if (g >= 1f) continue;
                all = false; fpA[i] *= g; spreadHeld++;
            }
            // Once every burning part is fully reached, or after 200 ticks, the spread ends and
            // parts burn at their belt values again.
            if (all || time - s.originAt > 200) s.originAt = -1;
        }
        // Parts that sit over their master part as a shell get no char tiles or glow faces.
        boolean[] shell = shells(sk, boxes, ms, on, n);
        // Soot: the part's own cubes redrawn in the skin texture, tinted dark and slightly inflated.
        if (flesh && skin != null) {
            // The buffer is fetched on the first part that needs soot, so a frame without soot
            // opens none.
            VertexConsumer vc = null; // lazy: most frames draw no char at all
            for (int i = 0; i < n; i++) {
                if (!on[i]) continue;
                float kp = kpA[i];
                // Parts with char of 0.03 or less get no soot.
                if (kp <= 0.03f) continue;
                if (vc == null) vc = buf.m_6299_(RenderType.m_110473_(skin));
                float[] col = sootColour(s, kp);
                // Alpha rises by 2.6 per unit of char above 0.02 and is capped at 0.95. kp 0.2
                // gives about 0.47, and the cap is reached near kp 0.385.
                float a = Mth.m_14036_((kp - 0.02f) * 2.6f, 0f, 0.95f);
                ps.m_85850_().m_252922_().set(ms[i]); ps.m_85850_().m_252943_().set(ns[i]);
                for (ModelPart.Cube c : Rig.cubesOf(rig.parts[i])) {
                    if (c instanceof Rig.Hook) continue;
                    // Inflate about the cube's center so the soot sits just over the skin.
                    float ex = Math.max(0.5f, c.f_104338_ - c.f_104335_);
                    float ey = Math.max(0.5f, c.f_104339_ - c.f_104336_);
                    float ez = Math.max(0.5f, c.f_104340_ - c.f_104337_);
                    float mx = (c.f_104335_ + c.f_104338_) / 32f, my = (c.f_104336_ + c.f_104339_) / 32f,
                          mz = (c.f_104337_ + c.f_104340_) / 32f;
                    // Push and pop keep each cube's inflation from building up on the part pose
                    // set above.
                    ps.m_85836_();
                    ps.m_252880_(mx, my, mz);
                    // Scaling by 1 + 0.08/extent about the centre adds 0.08 px to each size, 0.04
                    // per side. The 0.5 floor limits a flat cube to a factor of 1.16.
                    ps.m_85841_(1 + 0.08f / ex, 1 + 0.08f / ey, 1 + 0.08f / ez);
                    ps.m_252880_(-mx, -my, -mz);
                    c.m_171332_(ps.m_85850_(), vc, light, OverlayTexture.f_118083_, col[0], col[1], col[2], a);
                    ps.m_85849_();
                }
                charDrawn++;
            }
        }
        // Hot metal: a dark tint first, then an additive glow from red through orange to white heat.
        if (s.mat == METAL && skin != null) {
            VertexConsumer dk = null;
            for (int i = 0; i < n; i++) {
                if (!on[i]) continue;
                // Metal only darkens or glows above heat 0.8.
                if (hpA[i] <= 0.8f) continue;
                if (dk == null) dk = buf.m_6299_(RenderType.m_110473_(skin));
                ps.m_85850_().m_252922_().set(ms[i]); ps.m_85850_().m_252943_().set(ns[i]);
                // The dark tint's alpha grows over the 0.8 heat above the threshold and is capped
                // at 0.9; heat 1.2 gives 0.5.
                float a = Mth.m_14036_((hpA[i] - 0.8f) / 0.8f, 0f, 0.9f);
                for (ModelPart.Cube c : Rig.cubesOf(rig.parts[i])) {
                    if (c instanceof Rig.Hook) continue;
                    c.m_171332_(ps.m_85850_(), dk, light, OverlayTexture.f_118083_, 0.22f, 0.1f, 0.07f, a);
                }
            }
            VertexConsumer vc = null;
            for (int i = 0; i < n; i++) {
                if (!on[i]) continue;
                if (hpA[i] <= 0.8f) continue;
                if (vc == null) vc = buf.m_6299_(RenderType.m_110488_(skin));
                // t reaches 1 at heat 3.3 and moves the colour from red toward a near-white heat.
                // g ramps to full by heat 2.0 and is scaled by a small flicker. At heat 2.05, t =
                // 0.5 and g ≈ 1, giving about (0.875, 0.21, 0.0075).
                float t = Mth.m_14036_((hpA[i] - 0.8f) / 2.5f, 0f, 1f);
                float g = Mth.m_14036_((hpA[i] - 0.8f) / 1.2f, 0f, 1f) * (0.92f + 0.08f * Mth.m_14031_(time * 0.3f + i));
                ps.m_85850_().m_252922_().set(ms[i]); ps.m_85850_().m_252943_().set(ns[i]);
                for (ModelPart.Cube c : Rig.cubesOf(rig.parts[i])) {
                    if (c instanceof Rig.Hook) continue;
                    c.m_171332_(ps.m_85850_(), vc, light, overlay, g * (0.75f + 0.25f * t),
                            g * (0.1f + 0.45f * t * t), g * 0.06f * t * t * t, 1f);
                }
                glowDrawn++;
            }
        }
        // Char tiles from the burn atlas on each face of heavily charred parts, darker with more char,
        // with a bone tile over them where the char is deepest (not on bone or chitin bodies).
        if (flesh) {
            VertexConsumer vc = null;
            for (int i = 0; i < n; i++) {
                float kp = kpA[i];
                // Shell parts and parts with char of 0.45 or less get no tiles.
                if (!on[i] || shell[i] || kp <= 0.45f) continue;
                if (vc == null) vc = buf.m_6299_(RenderType.m_110473_(TEX));
                // Bone-coloured tile 5 goes over the char from 0.8 upward. Bone and chitin bodies
                // never get it.
                boolean bone = kp >= 0.8f && s.mat != BONE && s.mat != CHITIN;
                float bt = Mth.m_14036_((kp - 0.8f) / 0.2f, 0f, 1f);
                // Tile 1 below 0.6, tile 2 below 0.75, tile 3 above. Alpha is (kp − 0.45) × 1.6,
                // capped at 0.8, so kp 0.7 gives 0.4.
                int tile = kp < 0.6f ? 1 : kp < 0.75f ? 2 : 3;
                float ca = Mth.m_14036_((kp - 0.45f) * 1.6f, 0f, 0.8f);
                // The seed comes from the part index and the id, so each face keeps the same tile
                // offset from frame to frame.
                int seed = i * 7919 + le.m_19879_() * 31;
                for (float[] bx : boxes[i]) for (int ax = 0; ax < 3; ax++) for (int sg = -1; sg <= 1; sg += 2) {
                    // Flat faces are skipped. Each tile sits 0.09 px off the cube, so it lies
                    // above the skin and the soot.
                    if (!face(bx, ax, sg, corners, 0.09f)) continue;
                    // Same axis swap as face(), so the lengths passed to quad() are the face's own
                    // u and v extents.
                    int ua = sg > 0 ? (ax + 1) % 3 : (ax + 2) % 3, va = sg > 0 ? (ax + 2) % 3 : (ax + 1) % 3;
                    nn.set(ax == 0 ? sg : 0, ax == 1 ? sg : 0, ax == 2 ? sg : 0);
                    // The face normal is moved into the part's pose space for lighting.
                    ns[i].transform(nn).normalize();
                    int fs = seed + ax * 13 + sg * 5;
                    quad(vc, ms[i], corners, v, nn, tile, bx[3 + ua] - bx[ua], bx[3 + va] - bx[va],
                            fs, 0.05f, 0.04f, 0.035f, ca, OverlayTexture.f_118083_, light, false);
                    if (bone) {
                        // The bone face is pushed out to 0.13, above the char at 0.09. Its alpha
                        // of bt × 0.5 reaches 0.5 at full char.
                        face(bx, ax, sg, corners, 0.13f);
                        quad(vc, ms[i], corners, v, nn, 5, bx[3 + ua] - bx[ua], bx[3 + va] - bx[va],
                                fs + 3, 0.5f, 0.46f, 0.4f, bt * 0.5f, OverlayTexture.f_118083_, light, false);
                    }
                }
            }
        }
        // Scorch an unsheared sheep's wool layer: darker where more of the cover is left.
        if (s.cover == WOOL && !rig.layers.isEmpty() && e.getEntity() instanceof net.minecraft.world.entity.animal.Sheep sheep
                && !sheep.m_29875_()) {
            VertexConsumer vc = null;
            // Each layer part li is drawn with the pose of main part link[li]. Links that are
            // negative, out of range or off are skipped.
            for (Rig lr : rig.layers) {
                if (lr.link == null) continue;
                for (int li = 0; li < lr.n; li++) {
                    int j = lr.link[li];
                    if (j < 0 || j >= n || !on[j]) continue;
                    if (cvA[j] <= 0.02f) continue;
                    // Alpha is (1 − cover) × 0.9, capped at 0.7: cover 0.5 gives 0.45 and cover
                    // 0.2 gives 0.7. Cover at 0.02 or less skips the part.
                    float a = Mth.m_14036_((1 - cvA[j]) * 0.9f, 0f, 0.7f);
                    if (a < 0.03f) continue;
                    if (vc == null) vc = buf.m_6299_(RenderType.m_110473_(SHEEP_FUR));
                    ps.m_85850_().m_252922_().set(ms[j]); ps.m_85850_().m_252943_().set(ns[j]);
                    for (ModelPart.Cube c : Rig.cubesOf(lr.parts[li])) {
                        if (c instanceof Rig.Hook) continue;
                        // Inflate about the cube's center so the scorch sits just over the wool.
                        float mx = (c.f_104335_ + c.f_104338_) / 32f, my = (c.f_104336_ + c.f_104339_) / 32f,
                              mz = (c.f_104337_ + c.f_104340_) / 32f;
                        ps.m_85836_();
                        ps.m_252880_(mx, my, mz);
                        // A larger push than the soot's, 0.15 px per size, so the scorch sits over
                        // the wool.
                        ps.m_85841_(1 + 0.15f / Math.max(0.5f, c.f_104338_ - c.f_104335_),
                                    1 + 0.15f / Math.max(0.5f, c.f_104339_ - c.f_104336_),
                                    1 + 0.15f / Math.max(0.5f, c.f_104340_ - c.f_104337_));
                        ps.m_252880_(-mx, -my, -mz);
                        c.m_171332_(ps.m_85850_(), vc, light, OverlayTexture.f_118083_, 0.12f, 0.1f, 0.09f, a);
                        ps.m_85849_();
                    }
                    charDrawn++;
                }
            }
        }
        // Glowing faces on charred parts that are still burning, two-sided and flickering.
        if (flesh) {
            VertexConsumer vc = null;
            for (int i = 0; i < n; i++) {
                float kp = kpA[i], fp = fpA[i];
                // Needs flame above 0.08 and char above 0.35 on a non-shell part.
                if (!on[i] || shell[i] || fp <= 0.08f || kp <= 0.35f) continue;
                if (vc == null) vc = buf.m_6299_(RenderType.m_110488_(TEX));
                int seed = i * 7919 + le.m_19879_() * 31;
                for (float[] bx : boxes[i]) for (int ax = 0; ax < 3; ax++) for (int sg = -1; sg <= 1; sg += 2) {
                    if (!face(bx, ax, sg, corners, 0.11f)) continue;
                    int ua = sg > 0 ? (ax + 1) % 3 : (ax + 2) % 3, va = sg > 0 ? (ax + 2) % 3 : (ax + 1) % 3;
                    nn.set(ax == 0 ? sg : 0, ax == 1 ? sg : 0, ax == 2 ? sg : 0);
                    ns[i].transform(nn).normalize();
                    // A per-face phase from the time, part index, axis and side, so neighbouring
                    // faces flicker out of step.
                    float fl = 0.7f + 0.3f * Mth.m_14031_(time * 0.55f + i * 2.1f + ax + sg);
                    // For example, fp 0.5, kp 0.55 and fl 1 give 0.55 × 0.6 × 0.5 = 0.165, drawn
                    // as (0.165, 0.066, 0.012) additive at full alpha.
                    float g = 0.55f * Mth.m_14036_(fp * 1.2f, 0f, 1f) * fl * Mth.m_14036_((kp - 0.35f) * 2.5f, 0f, 1f);
                    quad(vc, ms[i], corners, v, nn, 4, bx[3 + ua] - bx[ua], bx[3 + va] - bx[va],
                            seed + ax * 13 + sg * 5 + 1, g, g * 0.4f, g * 0.07f, 1f, overlay, light, true);
                    glowDrawn++;
                }
            }
        }
        // Flame tongues per burning part; kind-6 parts get none.
        TextureAtlasSprite f0 = null, f1 = null;
        VertexConsumer fire = null;
        for (int i = 0; i < n; i++) {
            // Parts need flame above 0.04; kind-6 parts never get tongues.
            if (!on[i] || fpA[i] <= 0.04f || sk.kind[i] == 6) continue;
            // The fire buffer and both sprites are fetched on the first burning part only.
            if (fire == null) {
                fire = buf.m_6299_(RenderType.m_110473_(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_));
                f0 = ModelBakery.f_119219_.m_119204_();
                f1 = ModelBakery.f_119220_.m_119204_();
            }
            // Corpse flames are boosted by 1.3. covered widens and multiplies tongues for parts
            // with cover left, and always on corpses.
            flames(fire, ms[i], boxes[i], flameUp, right, fpA[i] * (s.body != null ? 1.3f : 1f),
                    time, i + le.m_19879_() * 7, f0, f1, cvA[i] > 0.05f || s.body != null,
                    // Burning wool on a living sheep: tongues stand off the coat.
                    s.cover == WOOL && cvA[i] > 0.05f && s.body == null);
        }
    }

    /**
     * Integer hash to [0, 1]: a shift-xor, a cubic mix with the listed constants, then the sign
     * bit is dropped. The same input always gives the same value, which keeps tongue placement
     * stable between frames.
     */
    static float hash(int n) {
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        return (n & 0x7fffffff) / (float) 0x7fffffff;
    }

    /** One part's flames: up to four tongues placed over the part's screen-facing silhouette,
     *  sized by the part's width across {@code right} and by the flame value. */
    static void flames(VertexConsumer vc, Matrix4f m, float[][] bxs, Vector3f up, Vector3f right,
                       float fp, float time, int seed, TextureAtlasSprite spriteA, TextureAtlasSprite spriteB,
                       boolean covered, boolean outside) {
        // Part bounds in model pixels.
        float x0 = Float.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        // Union of all boxes of the part, in model pixels.
        for (float[] bx : bxs) {
            x0 = Math.min(x0, bx[0]); y0 = Math.min(y0, bx[1]); z0 = Math.min(z0, bx[2]);
            x1 = Math.max(x1, bx[3]); y1 = Math.max(y1, bx[4]); z1 = Math.max(z1, bx[5]);
        }
        // The 8 corners of the bounds in view space, and their center.
        Vector3f c = new Vector3f(), p = new Vector3f();
        Vector3f[] pts = new Vector3f[8];
        for (int k = 0; k < 8; k++) {
            // Corner k takes the min or max on each axis from bits 0, 1 and 2. It is converted
            // from pixels to blocks, then posed.
            p.set((k & 1) == 0 ? x0 : x1, (k & 2) == 0 ? y0 : y1, (k & 4) == 0 ? z0 : z1)
                    .mul(1f / 16f);
            m.transformPosition(p);
            pts[k] = new Vector3f(p);
            c.add(p);
        }
        c.mul(0.125f);
        // toEye points from the centre to the origin of the posed space; a centre at the origin
        // falls back to +z.
        Vector3f toEye = new Vector3f(c).negate();
        if (toEye.lengthSquared() < 1e-6f) toEye.set(0, 0, 1);
        toEye.normalize();
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minR = Float.MAX_VALUE, maxR = -Float.MAX_VALUE,
                depth = 0;
        Vector3f d = new Vector3f();
        // Projects every corner onto up, right and toEye to get the part's silhouette extents and
        // its front depth.
        for (Vector3f q : pts) {
            d.set(q).sub(c);
            minU = Math.min(minU, d.dot(up)); maxU = Math.max(maxU, d.dot(up));
            minR = Math.min(minR, d.dot(right)); maxR = Math.max(maxR, d.dot(right));
            depth = Math.max(depth, d.dot(toEye));
        }
        float span = maxR - minR;
        // A part with no width across right gets no tongues.
        if (span <= 0.01f) return;
        // The span is bounded to 0.15..0.6 and divided by 0.4, so a span of 0.3 gives 0.75;
        // covered multiplies by 1.2.
        float scale = Mth.m_14036_(span, 0.15f, 0.6f) / 0.4f * (covered ? 1.2f : 1f);
        // Tongue count grows with flame and width, at most 4; the last one grows in fractionally.
        float nf = Math.min(4f, 1f + fp * (covered ? 3f : 2.2f) * Mth.m_14036_(span / 0.35f, 0.5f, 1.5f));
        int n = Math.max(1, (int) Math.ceil(nf - 0.001f));
        Vector3f base = new Vector3f();
        for (int k = 0; k < n; k++) {
            // Per-tongue seed. r0 to r3 follow from it, so a tongue keeps its place, size and sway
            // phase on every frame.
            int s = seed * 31 + k * 17;
            float r0 = hash(s), r1 = hash(s + 1), r2 = hash(s + 2), r3 = hash(s + 3);
            float grow = k == n - 1 ? Mth.m_14036_(nf - (n - 1), 0f, 1f) : 1f;
            // Width is capped at 0.3 blocks. Height, w × (1.8 + 0.8 fp), is capped at 0.7 and then
            // flickered.
            float w = Math.min(0.3f, (0.08f + 0.16f * fp) * scale * (0.8f + 0.4f * r3)) * grow;
            float flick = 1f + 0.1f * Mth.m_14031_(time * (0.5f + 0.3f * r0) + s)
                    + 0.05f * Mth.m_14031_(time * 1.3f + r1 * 9f);
            float h = Math.min(0.7f, w * (1.8f + 0.8f * fp)) * flick;
            // Tongues sit within the middle 76% of the width, from 12% to 88%.
            float rr = minR + span * (0.12f + 0.76f * r0);
            float sway = w * 0.3f * Mth.m_14031_(time * (0.35f + 0.2f * r2) + s * 0.7f);
            float hu = maxU - minU;
            // The first tongue is always in front; the rest in front or behind at random.
            boolean front = k == 0 || r2 > 0.45f;
            float uu, dd;
            if (outside) {
                // Stood off the surface, in front of or behind it.
                uu = minU + hu * (0.45f + 0.5f * r1);
                dd = (front ? 1f : -1f) * (depth + 0.14f);
            } else if (front) {
                uu = minU + hu * (covered ? 0.35f + 0.5f * r1 : 0.2f + 0.55f * r1);
                dd = depth + 0.02f;
            } else {
                // Behind: near the top so the tip shows over the part.
                uu = maxU - Math.min(0.3f * h, 0.45f * hu);
                dd = -depth * 0.5f;
            }
            // A tongue base is never below 10% of the part's height.
            uu = Math.max(uu, minU + 0.1f * hu);
            base.set(c).add(right.x * rr, right.y * rr, right.z * rr)
                    .add(up.x * uu, up.y * uu, up.z * uu)
                    .add(toEye.x * dd, toEye.y * dd, toEye.z * dd);
            // Each later tongue slightly nearer the camera so overlapping ones don't fight.
            base.add(toEye.x * 0.012f * k, toEye.y * 0.012f * k, toEye.z * 0.012f * k);
            // Even and odd tongues alternate sprites; r3 mirrors the texture.
            tongue(vc, base, up, right, w, h, sway, (k & 1) == 0 ? spriteA : spriteB, r3 > 0.5f, hash(s + 4));
        }
        flamesDrawn++;
    }

    /** One flame tongue: two quads stacked, narrow at the base, widest at 30% height, swaying at
     *  the tip. Full bright; vertex colour runs from white at the base to orange at the top. */
    static void tongue(VertexConsumer vc, Vector3f base, Vector3f up, Vector3f right,
                       float wid, float hgt, float sway, TextureAtlasSprite sp, boolean flip, float pick) {
        // hw is half the width at the 30% row. The base row is half as wide, and the tip row 0.85
        // as wide.
        float hw = wid * 0.5f;
        // Use a random sub-range of the sprite's width, optionally mirrored.
        float du = sp.m_118410_() - sp.m_118409_();
        float uw = 0.78f + 0.22f * pick;
        // Uses a span uw of the sprite width (78% to 100%), started at a hashed offset inside the
        // leftover room.
        float ua = sp.m_118409_() + du * (1 - uw) * hash(Float.floatToIntBits(pick));
        float u0 = flip ? ua + du * uw : ua, u1 = flip ? ua : ua + du * uw;
        // Skip the bottom 3/16 of the sprite.
        float v0 = sp.m_118411_(), v1 = sp.m_118412_() - (sp.m_118412_() - v0) * 3f / 16f;
        // vm lies 30% of the way from v1 toward v0, matching the vertex row at 30% height.
        float vm = v1 - (v1 - v0) * 0.3f, um = (u0 + u1) * 0.5f;
        // Columns: offset along right, offset along up, u, v, alpha, base weight. Rows 0 to 3 form
        // the lower quad and rows 4 to 7 the upper one; the middle row is repeated.
        float[][] quads = {
                { -hw * 0.5f, 0, u0 + (um - u0) * 0.5f, v1, 0, 1 },
                {  hw * 0.5f, 0, u1 + (um - u1) * 0.5f, v1, 0, 1 },
                {  hw + sway * 0.3f, hgt * 0.3f, u1, vm, 1, 0 },
                { -hw + sway * 0.3f, hgt * 0.3f, u0, vm, 1, 0 },
                { -hw + sway * 0.3f, hgt * 0.3f, u0, vm, 1, 0 },
                {  hw + sway * 0.3f, hgt * 0.3f, u1, vm, 1, 0 },
                {  hw * 0.85f + sway, hgt, u1, v0, 1, 0 },
                { -hw * 0.85f + sway, hgt, u0, v0, 1, 0 },
        };
        for (float[] q : quads) {
            float x = base.x + right.x * q[0] + up.x * q[1];
            float y = base.y + right.y * q[0] + up.y * q[1];
            float z = base.z + right.z * q[0] + up.z * q[1];
            // Colour comes from the base weight: the base row is (1, 0.55, 0.15) at alpha 0, and
            // the higher rows are white at alpha 1. Every vertex uses up as its normal.
            vc.m_5483_(x, y, z).m_85950_(1f, 1f - 0.45f * q[5], 1f - 0.85f * q[5], q[4])
                    .m_7421_(q[2], q[3]).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880).m_5601_(up.x, up.y, up.z).m_5752_();
        }
    }

    /**
     * True for wool, feather, fur, hide and moss; false for cloth, for no cover and for any other
     * value.
     */
    static boolean singes(byte cover) {
        return cover == WOOL || cover == FEATHER || cover == FUR
                || cover == HIDE || cover == MOSS;
    }

    /** Reused return: the caller reads it before the next call. */
    static final float[] SOOT = new float[3];

    /** Soot tint for a char level: from a brown toward a material-specific dark as the char grows. */
    static float[] sootColour(St s, float kp) {
        // Picks the material's dark end colour. FLESH, GEL, METAL and SNOW all take the default.
        float r, g, b;
        switch (s.mat) {
            case ROT:  r = 0.09f; g = 0.08f; b = 0.04f; break;
            case DRY:  r = 0.12f; g = 0.09f; b = 0.05f; break;
            case BONE: case CHITIN: r = 0.07f; g = 0.06f; b = 0.05f; break;
            default:   r = 0.10f; g = 0.07f; b = 0.05f; break;
        }
        // t is 0 up to char 0.12 and 1 from 0.47 on. At kp 0.295, t is 0.5, halfway from (0.24,
        // 0.15, 0.07) to the material colour.
        float t = Mth.m_14036_((kp - 0.12f) / 0.35f, 0f, 1f);
        SOOT[0] = Mth.m_14179_(t, 0.24f, r);
        SOOT[1] = Mth.m_14179_(t, 0.15f, g);
        SOOT[2] = Mth.m_14179_(t, 0.07f, b);
        return SOOT;
    }

    /** Per-part: true for a kind-6 part at least as big as its master with its center within
     *  0.125 of the master's, i.e. a shell over the master. */
    static boolean[] shells(Rig.Skel sk, float[][][] boxes, Matrix4f[] ms, boolean[] on, int n) {
        // Parts that are not kind 6, are off, or have an invalid master stay false.
        boolean[] r = new boolean[n];
        Vector3f ci = new Vector3f(), cm = new Vector3f();
        for (int i = 0; i < n; i++)
            if (on[i] && sk.kind[i] == 6) {
                int m = sk.master[i];
                if (m < 0 || m >= n || !on[m] || boxes[m] == null || boxes[m].length == 0) continue;
                float[] bi = bounds(boxes[i]), bm = bounds(boxes[m]);
                boolean big = true;
                for (int a = 0; a < 3; a++)
                    big &= (bi[3 + a] - bi[a]) >= (bm[3 + a] - bm[a]) - 0.01f;
                if (!big) continue;
                ms[i].transformPosition(ci.set(bi[0] + bi[3], bi[1] + bi[4], bi[2] + bi[5]).mul(0.5f / 16f));
                ms[m].transformPosition(cm.set(bm[0] + bm[3], bm[1] + bm[4], bm[2] + bm[5]).mul(0.5f / 16f));
                // Both centres are compared after posing, in block units; 0.125 blocks is 2 model
                // pixels.
                r[i] = ci.distance(cm) < 0.125f;
            }
        return r;
    }

    /**
     * An empty box list returns the extreme initial values unchanged.
     */
    static float[] bounds(float[][] bxs) {
        float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (float[] bx : bxs) for (int a = 0; a < 3; a++) {
            b[a] = Math.min(b[a], bx[a]); b[3 + a] = Math.max(b[3 + a], bx[3 + a]);
        }
        return b;
    }

    /** Corners of a box face on axis {@code a}, side {@code sg}, pushed out by {@code off}; false if the face is flat. */
    static boolean face(float[] bx, int a, int sg, float[] out, float off) {
        // u and v are the next two axes after a, in cyclic order.
        int ua = (a + 1) % 3, va = (a + 2) % 3;
        // On the negative side the axes are swapped, so the corner order reverses and both faces
        // of a box wind outward.
        if (sg < 0) { int t = ua; ua = va; va = t; }
        if (bx[3 + ua] - bx[ua] <= 1e-3f || bx[3 + va] - bx[va] <= 1e-3f) return false;
        // The face plane sits off pixels beyond the max on the positive side, or below the min on
        // the negative side.
        float pa = sg > 0 ? bx[3 + a] + off : bx[a] - off;
        float[] us = { bx[ua], bx[3 + ua], bx[3 + ua], bx[ua] };
        float[] vs = { bx[va], bx[va], bx[3 + va], bx[3 + va] };
        // Corners run (u0, v0), (u1, v0), (u1, v1), (u0, v1) in the face plane.
        for (int c = 0; c < 4; c++) {
            out[c * 3 + a] = pa; out[c * 3 + ua] = us[c]; out[c * 3 + va] = vs[c];
        }
        return true;
    }

    /** Emit a face's quad (and optionally a reversed back copy), transformed to the part's pose. */
    static void quad(VertexConsumer vc, Matrix4f m, float[] corners, Vector3f v, Vector3f nn,
                     int tile, float lu, float lv, int seed, float r, float g, float b, float a, int overlay,
                     int light, boolean both) {
        // UV extent follows the face size in pixels, at most one 16px tile.
        float su = Math.min(16f, lu), sv = Math.min(16f, lv);
        // Seeded whole-pixel offset inside the tile.
        int ou = Math.floorMod(seed * 37, Math.max(1, (int) (16f - su) + 1));
        int ov = Math.floorMod(seed * 53, Math.max(1, (int) (16f - sv) + 1));
        // Atlas is 64x32: four tiles per row.
        float uA = (tile % 4 * 16 + ou) / 64f, vA = (tile / 4 * 16 + ov) / 32f;
        float uB = uA + su / 64f, vB = vA + sv / 32f;
        float[] us = { uA, uB, uB, uA }, vs = { vA, vA, vB, vB };
        for (int pass = 0; pass < (both ? 2 : 1); pass++)
            for (int q = 0; q < 4; q++) {
                // The second pass visits corners 0, 3, 2, 1, which reverses the winding.
                int c = pass == 0 ? q : (4 - q) % 4;   // reversed winding = back face, two-sided
                v.set(corners[c * 3], corners[c * 3 + 1], corners[c * 3 + 2]).mul(1f / 16f);
                m.transformPosition(v);
                vc.m_5483_(v.x, v.y, v.z).m_85950_(r, g, b, a).m_7421_(us[c], vs[c])
                        .m_86008_(overlay).m_85969_(light).m_5601_(nn.x, nn.y, nn.z).m_5752_();
            }
    }

    /**
     * Sample a length-3 span (feet, mid, head) at height fraction {@code hf}, with 0 = ground.
     * Returns {@code v[0]} near the ground, {@code v[2]} near the head, and a
     * piecewise-linear blend between span mid-points in between.
     */
    static float belt(float[] v, float hf) {
        // Spans have their midpoints at hf 1/6, 1/2 and 5/6. hf 0.25 gives p 0.25, so the result
        // is v[0] + 0.25 × (v[1] − v[0]); hf 0.9 gives p 2.2, so the result is v[2].
        float p = hf * 3f - 0.5f;
        if (p <= 0f) return v[0];
        if (p >= 2f) return v[2];
        int b = (int) p;
        float t = p - b;
        return v[b] + (v[b + 1] - v[b]) * t;
    }

    /** Per-part cube boxes of a rig, cached per rig. */
    static float[][][] boxes(Rig rig) {
        // Cached in a WeakHashMap, so an entry lives only as long as its rig is referenced
        // elsewhere.
        float[][][] r = BOXES.get(rig);
        if (r != null) return r;
        r = new float[rig.n][][];
        // Hooks and cubes flat in two or more axes are left out.
        for (int i = 0; i < rig.n; i++) {
            List<ModelPart.Cube> cs = Rig.cubesOf(rig.parts[i]);
            ArrayList<float[]> out = new ArrayList<>();
            for (ModelPart.Cube c : cs) {
                if (c instanceof Rig.Hook) continue;
                float dx = c.f_104338_ - c.f_104335_, dy = c.f_104339_ - c.f_104336_, dz = c.f_104340_ - c.f_104337_;
                // A cube needs a positive extent on at least two axes. A part with no qualifying
                // cube gets an empty array, not null.
                if ((dx > 0 ? 1 : 0) + (dy > 0 ? 1 : 0) + (dz > 0 ? 1 : 0) < 2) continue;
                out.add(new float[] { c.f_104335_, c.f_104336_, c.f_104337_, c.f_104338_, c.f_104339_, c.f_104340_ });
            }
            r[i] = out.toArray(new float[0][]);
        }
        BOXES.put(rig, r);
        return r;
    }

    /** Scale for a heavily charred leaf part: thinner across its long axis, or null for none. */
    static float[] thin(LivingEntity le, Rig main, int j) {
        // Returns the shared THIN array, which the next call overwrites.
        if (STATE.isEmpty()) return null;
        St s = STATE.get(le.m_19879_());
        // Only flesh, rot and dry bodies thin.
        if (s == null || main.skel == null || s.mat == BONE || s.mat > DRY) return null;
        float peak = Math.max(s.charEase[0], Math.max(s.charEase[1], s.charEase[2]));
        // The peak char over all spans is a cheap early exit before the per-part belt value is
        // computed.
        if (peak < 0.8f) return null;
        Rig.Skel sk = main.skel;
        byte kind = sk.kind[j];
        // Kind 2 and 6 parts and parts with children keep their size.
        if (kind == 2 || kind == 6 || sk.kids[j].length > 0) return null;
        float hf = Mth.m_14036_((sk.ground - sk.com[j * 3 + 1]) / Math.max(1f, sk.height), 0f, 1f);
        float kp = belt(s.charEase, hf);
        if (kp < 0.8f) return null;
        float[][] bxs = boxes(main)[j];
        if (bxs == null || bxs.length == 0) return null;
        float[] ext = new float[3];
        for (float[] bx : bxs) for (int a = 0; a < 3; a++) ext[a] = Math.max(ext[a], bx[3 + a] - bx[a]);
        // The long axis is the one with the largest box extent, ties going to the lower axis. It
        // stays at 1 while the other two shrink.
        int lng = ext[0] >= ext[1] && ext[0] >= ext[2] ? 0 : ext[1] >= ext[2] ? 1 : 2;
        float t = Mth.m_14036_((kp - 0.8f) / 0.2f, 0f, 1f);
        // t ramps over char 0.8 to 1.0. At kp 0.9, t is 0.5, so kind 1 scales to 0.85 and other
        // kinds to 0.725.
        float k = 1f - t * (kind == 1 ? 0.3f : 0.55f);
        THIN[0] = lng == 0 ? 1f : k; THIN[1] = lng == 1 ? 1f : k; THIN[2] = lng == 2 ? 1f : k;
        thinned++;
        return THIN;
    }

    /** Writhing of a living burning mob: adds a flame-scaled wobble to part {@code i}'s rotation
     *  by part kind. Weaker for undead and for aggressive mobs. */
    static void theta(LivingEntity le, Rig.Skel s, int i, ModelPart p, float pt, Vector3f th) {
        if (STATE.isEmpty()) return;
        St st = STATE.get(le.m_19879_());
        // Only living, non-corpse states on a burnable body writhe.
        if (st == null || st.body != null || st.mat > CHITIN || !le.m_6084_()) return;
        // Strength is max flame × 1.4, bounded to 1, so flame 0.5 gives 0.7. Undead mobs scale it
        // by 0.35 and mobs with m_5912_() by 0.45.
        float a = Mth.m_14036_(st.maxFlame() * 1.4f, 0f, 1f);
        if (a < 0.02f) return;
        if (le.m_6336_() == net.minecraft.world.entity.MobType.f_21641_) a *= 0.35f;
        if (le instanceof net.minecraft.world.entity.Mob mob && mob.m_5912_()) a *= 0.45f;
        float t = PlayerClient.ticks() + pt;
        // Side comes from the sign of the part's centre x; a centre at exactly 0 counts as the
        // negative side.
        float side = s.com[i * 3] > 0 ? 1f : -1f;
        switch (s.kind[i]) {
            case 1:
                th.z += 0.05f * a * Mth.m_14031_(t * 0.5f);
                th.x += 0.04f * a * Mth.m_14031_(t * 0.37f);
                break;
            case 2:
                th.y += 0.4f * a * Mth.m_14031_(t * 0.3f);
                th.x += 0.18f * a * Mth.m_14031_(t * 0.47f + 1f);
                break;
            case 3: {
                // Left and right sides move in opposite phase.
                float ph = t * 0.4f + (side > 0 ? 0f : (float) Math.PI);
                th.x -= a * (0.9f + 0.5f * Mth.m_14031_(ph));
                if (Math.abs(s.com[i * 3]) >= 1f)
                    th.z += side * a * 0.3f * Mth.m_14031_(ph * 0.7f);
                break;
            }
            case 4:
                // Kind 4 parts only sway when the skeleton has at least four supports.
                if (s.supports >= 4) th.x += 0.2f * a * Mth.m_14031_(t * 0.45f + i * 1.3f);
                break;
            case 5:
                th.x += 0.3f * a * Mth.m_14031_(t * 0.4f + i);
                break;
            default: break;
        }
        writhed++;
    }

    /** Curl a burnt corpse's kind 3, 4 and 5 parts toward the body, growing over the first 40
     *  ticks and with the char level. The fold axis follows the axis the part's center leads on. */
    static void bend(LivingEntity le, Rig rig, int i, PoseStack.Pose pose) {
        if (STATE.isEmpty()) return;
        St st = STATE.get(le.m_19879_());
        // Only burnt corpse states on a burnable body with a skeleton curl, and only parts of
        // kinds 3, 4 and 5.
        if (st == null || st.body == null || !st.burnt || st.mat > CHITIN || rig.skel == null) return;
        Rig.Skel sk = rig.skel;
        byte kind = sk.kind[i];
        if (kind != 3 && kind != 4 && kind != 5) return;
        // ramp reaches 1 at corpse age 40. Mean char 0.5 gives 0.25 + 0.75 = 1, so the full curl
        // is reached by then.
        float ramp = Mth.m_14036_(st.age / 40f, 0f, 1f);
        float c = ramp * Mth.m_14036_(0.25f + st.meanCharred() * 1.5f, 0f, 1f);
        if (c <= 0.01f) return;
        // Direction off the part's cube centers.
        float cx = 0f, cy = 0f, cz = 0f;
        float[][] bxs = boxes(rig)[i];
        if (bxs == null || bxs.length == 0) return;
        // Box centres are summed, not averaged; only their signs and the relative size of each
        // axis are used.
        for (float[] bx : bxs) { cx += (bx[0] + bx[3]) * 0.5f; cy += (bx[1] + bx[4]) * 0.5f; cz += (bx[2] + bx[5]) * 0.5f; }
        float ax = Math.abs(cx), ay = Math.abs(cy), az = Math.abs(cz);
        // Angle in radians: 1.3 for kind 3, 0.85 for chitin kind 4, 0.45 for other kind 4 and 0.6
        // for kind 5, all times c.
        float amp = (kind == 3 ? 1.3f : kind == 4 ? st.mat == CHITIN ? 0.85f : 0.45f : 0.6f) * c;
        var q = new Quaternionf();
        // A part that leads on x folds about z toward its side. A part that leads on z folds about
        // x.
        if (ax >= ay && ax >= az) q.rotationZ(Math.signum(cx) * amp);
        else if (az >= ay) q.rotationX(-Math.signum(cz) * amp);
        else {
            float dir = -1f;
            // Fold toward the core part when it's clearly in front or behind.
            if (kind != 3 && sk.core >= 0) {
                float dz = sk.com[sk.core * 3 + 2] - sk.com[i * 3 + 2];
                if (Math.abs(dz) > 1f) dir = Math.signum(dz);
            }
            // A part that leads on y folds about x. The direction flips with the sign of y, and
            // for kinds 4 and 5 it turns toward the core part.
            q.rotationX(dir * amp * (cy >= 0 ? 1f : -1f));
        }
        // The same rotation goes into the position and normal matrices, so the curled part stays
        // correctly lit.
        pose.m_252922_().rotate(q); pose.m_252943_().rotate(q);
        bent++;
    }

    /** Diagnostic counters. */
    public static volatile int origins, spreadHeld, flamesDrawn, charDrawn, glowDrawn, hidden, crumbles, steams, thinned, bent, writhed;

    /** True if this living entity is burning on a burnable material. */
    static boolean active(LivingEntity le) {
        // Corpse states and non-burnable bodies never count as active.
        if (STATE.isEmpty()) return false;
        St st = STATE.get(le.m_19879_());
        return st != null && st.body == null && st.mat <= CHITIN && st.maxFlame() > 0.02f;
    }

    /**
     * Drops every state, including corpse clones, and the rig box cache; the hit log, HURT and the
     * view capture are left as they are.
     */
    static void clear() { STATE.clear(); BOXES.clear(); }
}
