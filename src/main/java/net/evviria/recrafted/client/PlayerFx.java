/*
 * Produces client-side cosmetic effects for combat and movement: blade ribbons behind swings,
 * impact sparks and hit stars, expanding ground rings, landing and sprint dust, and HUD overlays.
 * Event entry points (swingStart, hit, sampleThird, firstPersonTrail, burst, flash) and the tick
 * hooks (tick, tickPlayer) fill the static TRAILS, SPARKS, STARS, PENDING and FP collections and
 * advance the shared now counter. renderWorld and OVERLAY read that state each frame. Reported
 * hits wait in PENDING until flushHits sees the swing's contact or a timeout, and only then become
 * camera kick, hitstop, star, sparks and screen flash. Trail samples hold base and tip positions
 * plus a time stamp, which smoothPts splines and trail turns into a fading ribbon.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Cosmetic-only effects: world trails from the tracked hands, combat hit sparks, first-person swing
 * trails and HUD screen-space FX.
 */
public final class PlayerFx {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private PlayerFx() {}

    /** Untextured ribbon material, used for the expanding rings. */
    private static final RenderType RIBBON = RenderType.m_110502_();
    /** FX sprite atlas: trail strip, spark cell and hit-star cells. */
    private static final ResourceLocation FX_TEX = new ResourceLocation("recrafted_moves", "textures/fx/fx.png");
    /**
     * Packed light value that fxv writes on every FX-atlas vertex.
     */
    private static final int FULL = 0xF000F0;
    /**
     * Render type for the FX atlas, looked up on each call; renderWorld opens and ends its batch
     * with it, and firstPersonTrail requests it from the caller's buffers.
     */
    private static RenderType fx() { return RenderType.m_110497_(FX_TEX); }

    // ---- 3rd-person / world trails (from sampled tracker pose) ----
    private static final class Trail {
        /** world-space samples of the blade: [bx,by,bz, tx,ty,tz, tick] */
        final ArrayDeque<double[]> pts = new ArrayDeque<>();
        int lastAdd;
        /**
         * Set from RecraftedMovesApi.trailColor on every swingStart; white until the first swing.
         */
        int color = 0xFFFFFF;
        /**
         * 1 for swing kind 2, otherwise 0; trail uses it to move the ribbon's inner edge from 0.42
         * to 0.32 of the base-to-tip span, so heavy swings draw a wider ribbon.
         */
        float heavy;
    }
    /**
     * Keyed by player UUID; entries are created lazily by swingStart and sampleThird, cleared
     * whenever there is no level, and pruned every 100 ticks.
     */
    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    // hit sparks: small quads flying off the impact
    private static final class Spark {
        /**
         * p and v are position and per-tick velocity; age counts up in tick and the spark is
         * removed once age exceeds life; size is 1/16 or 2/16 before per-frame scaling.
         */
        Vec3 p, v; int age, life; int color; float size;
    }
    // Hit star: short-lived sprite billboard at the impact point; crits use their own cell.
    private static final class Star { Vec3 p; float t0; float life; float size; int color; boolean crit; }
    /**
     * Capped at 16; stars added while full are dropped. tick removes a star one tick after its
     * life ends.
     */
    private static final List<Star> STARS = new ArrayList<>();

    /**
     * Hit whose effects wait for the blade's contact frame (or a short timeout), so the flash lands with the
     * blade instead of when the hit is reported.
     */
    private static final class Pending {
        /**
         * tick is the value of now when the hit was reported, used for the 8-tick timeout; color
         * is read from the held item at report time, not at impact.
         */
        Player p; PlayerMotion m; Entity target; int tick; float charge; boolean crit; int color;
    }
    /**
     * Holds at most 8 hits; a hit reported while full produces no effects, including kick and
     * hitstop.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Shared pool for burst and impact, capped at 400 sparks.
     */
    private static final List<Spark> SPARKS = new ArrayList<>();
    /**
     * Latest tick number passed to tick or tickPlayer; ages at draw time use now plus the partial
     * tick.
     */
    private static int now;
    /**
     * hitFlash decays by 0.12 per tick and hitFlashPrev keeps the pre-decay value so OVERLAY can
     * interpolate between them; crit starts at 1 and decays by 0.08 per tick, so the crit tint
     * lasts about 13 ticks.
     */
    private static float hitFlash, hitFlashPrev, crit;
    /**
     * Edge-flash colour; impact resets it to white, flash sets it to any colour.
     */
    private static int flashColor = 0xFFFFFF;
    /** Trail lifetimes in ticks: world trails and the first-person trail. */
    static final float TRAIL_LIFE = 5.0f;
    /**
     * firstPersonTrail also drops hand-space samples older than this, so that ribbon fades and
     * disappears over 3.6 ticks.
     */
    static final float FP_LIFE = 3.6f;
    /** Spark burst at a point; shares the spark pool and fade. */
    static void burst(Vec3 at, int n, int color, float speed) {
        // Does nothing while trails are off, so callers need not check.
        if (!PlayerAnimConfig.trails()) return;
        var r = new Random();
        for (int i = 0; i < n; i++) {
            Spark s = new Spark(); s.p = at;
            // Elevation e spans -0.595 to 1.105 radians, so most sparks head upward; each speed is
            // 0.4 to 1.2 times the given speed.
            double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - 0.35) * 1.7, sp = speed * (0.4 + r.nextDouble() * 0.8);
            // The extra 0.04 upward lifts every spark slightly against the gravity applied in
            // tick.
            s.v = new Vec3(Math.cos(a) * Math.cos(e) * sp, Math.sin(e) * sp + 0.04, Math.sin(a) * Math.cos(e) * sp);
            // Lives 5 to 13 ticks.
            s.life = 5 + r.nextInt(9); s.size = (1 + r.nextInt(2)) / 16f;
            // Every fourth spark is white, mixing highlights into the coloured burst.
            s.color = (i % 4 == 0) ? 0xFFFFFF : color;
            if (SPARKS.size() < 400) SPARKS.add(s);
        }
    }

    /** Swing start: reset that player's trail history. */
    static void swingStart(Player p, PlayerMotion m) {
        // A player seen for the first time gets a fresh trail here.
        Trail t = TRAILS.computeIfAbsent(p.m_20148_(), k -> new Trail());
        // Clearing the samples keeps the new ribbon from joining onto the end of the previous
        // swing.
        t.pts.clear(); t.heavy = m.swingKind == 2 ? 1f : 0f;
        t.color = RecraftedMovesApi.trailColor(p.m_21205_());
        // quiet woosh on every swing start
        var mc = Minecraft.m_91087_();
        // Played only with a level loaded and trails on; volume is 0.18 times charge, so an
        // uncharged swing is silent, and pitch alternates between 1.5 and 1.65 with combo parity.
        if (mc.f_91073_ != null && PlayerAnimConfig.trails())
            mc.f_91073_.m_7785_(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), SoundEvents.f_12317_, p.m_5720_(), 0.18f * m.charge, 1.5f + (m.combo % 2) * 0.15f, false);
    }
    /** On-hit impact, deferred until the blade's contact frame. */
    static void hit(Player p, Entity target, PlayerMotion m, float charge, boolean isCrit) {
        // The report tick stamps the hit so flushHits can time it out.
        Pending q = new Pending(); q.p = p; q.m = m; q.target = target; q.charge = charge; q.crit = isCrit; q.tick = now;
        q.color = RecraftedMovesApi.trailColor(p.m_21205_());
        // Beyond 8 queued hits the new one is silently dropped.
        if (PENDING.size() < 8) PENDING.add(q);
        // without the custom swing animation there is no contact frame to wait for
        if (!PlayerAnimConfig.swings()) flushHits(now);
    }
    /** Release pending hits once contact is reached, or after 8 ticks. */
    private static void flushHits(float tNow) {
        // Cheap exit for the usual empty queue, since this runs every tick and every frame.
        if (PENDING.isEmpty()) return;
        // An explicit iterator lets released hits be removed during the walk.
        var it = PENDING.iterator();
        while (it.hasNext()) {
            Pending q = it.next();
            // fire at contact; if the custom swing animation is off, don't stall the impact waiting for it
            boolean contact = q.m.swingTick > q.tick - 1 && q.m.in.hitT >= 0f;
            // Other release cases: 8 ticks after the report (reported at 100, released by 108), or
            // time earlier than the report tick, so a clock that moved backwards cannot strand a
            // hit. Each hit is removed before impact runs.
            if (contact || !PlayerAnimConfig.swings() || (tNow - q.tick) >= 8f || tNow < q.tick) { it.remove(); impact(q); }
        }
    }
    /** Camera kick and hitstop for the local player, then a hit star and sparks in front of the target. */
    private static void impact(Pending q) {
        Player p = q.p; float charge = q.charge; boolean isCrit = q.crit;
        // Camera kick and hitstop apply only when the attacker is the local player.
        boolean self = p == Minecraft.m_91087_().f_91074_;
        if (self) {
            // Kick strength is 0.7, plus 0.9 on a crit, plus half the charge: a full-charge crit
            // gives 2.1.
            PlayerClient.kick(0.7f + (isCrit ? 0.9f : 0f) + charge * 0.5f);
            // Hitstop is 3 for crits, 2 for charge above 0.9, else 1.
            PlayerClient.hitStop(isCrit ? 3 : (charge > 0.9f ? 2 : 1));
        }
        // Kick and hitstop above still happen with trails off; only the visuals stop here.
        if (!PlayerAnimConfig.trails()) return;
        var target = q.target;
        // Aims at 60% of the target's height above its position.
        Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        Vec3 eye = p.m_146892_();
        // pull back toward the attacker so the target's hitbox doesn't hide the burst
        Vec3 to = c.m_82546_(eye); double d = to.m_82553_();
        // Moves back along the eye-to-target ray by 0.55 of the target's width, keeping at least
        // 0.4 from the eye: with distance 3 and width 0.6 the burst sits 2.67 from the eye. When
        // eye and centre coincide it falls back to the centre with a zero direction.
        Vec3 at = d < 1e-3 ? c : eye.m_82549_(to.m_82490_(Math.max(0.4, d - target.m_20205_() * 0.55) / d));
        Vec3 dir = d < 1e-3 ? Vec3.f_82478_ : to.m_82490_(1.0 / d);
        float k = PlayerAnimConfig.intensity();
        Star st = new Star();
        // t0 is later compared with renderWorld's now + pt to get the star's age fraction.
        st.p = at; st.t0 = now + Minecraft.m_91087_().m_91296_(); st.crit = isCrit;
        // Base size 0.75 for crits and 0.5 otherwise, times 0.65 to 1.1 by charge: a full-charge
        // normal hit gives 0.55.
        st.life = isCrit ? 5f : 4f; st.size = (isCrit ? 0.75f : 0.50f) * (0.65f + 0.45f * charge);
        st.color = isCrit ? 0xFFDD8A : q.color;
        if (STARS.size() < 16) STARS.add(st);
        // sparks: random directions biased along the attack direction
        int n = (int) ((6 + 10 * charge + (isCrit ? 12 : 0)) * k);
        var r = new Random();
        for (int i = 0; i < n; i++) {
            Spark s = new Spark();
            s.p = at;
            double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - 0.2) * 1.4, sp = 0.10 + r.nextDouble() * 0.22 * (0.6 + charge);
            Vec3 rnd = new Vec3(Math.cos(a) * Math.cos(e), Math.sin(e), Math.sin(a) * Math.cos(e));
            // A random unit vector plus 0.9 times the attack direction, renormalised, leans sparks
            // away from the attacker; the 0.06 added last lifts them.
            s.v = rnd.m_82549_(dir.m_82490_(0.9)).m_82541_().m_82490_(sp).m_82520_(0, 0.06, 0);
            s.life = 5 + r.nextInt(7); s.size = (1 + r.nextInt(2)) / 16f * (isCrit ? 1.15f : 1f);
            // Crits mix gold and white; normal hits are mostly white with every fourth spark in a
            // slightly darkened item colour.
            s.color = isCrit ? ((i % 3 == 0) ? 0xFFDD8A : 0xFFFFFF) : ((i % 4 == 0) ? (q.color & 0xE8E8E8) : 0xFFFFFF);
            if (SPARKS.size() < 400) SPARKS.add(s);
        }
        if (self) {
            // The edge flash shows only for the local player's hits, with strength 0.3 to 0.65 by
            // charge and never lowering a stronger flash already running.
            hitFlash = Math.max(hitFlash, 0.3f + charge * 0.35f); flashColor = 0xFFFFFF;
            if (isCrit) crit = 1f;
        }
    }
    /** Kick the screen-edge flash with the given strength and colour. */
    static void flash(float s, int color) { hitFlash = Math.max(hitFlash, s); flashColor = color; }
    /** Per-player tick effects: landing dust and sound, sprint kick-up for others, and a spark at a fully drawn bow. */
    static void tickPlayer(AbstractClientPlayer p, PlayerMotion m, int t) {
        // Keeps now current even when tickPlayer runs before tick.
        now = t;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // self is true only for the local player when the view check passes; sprint dust below is
        // skipped for it.
        boolean self = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        // Runs only on the exact landing tick; dust count is 6 plus landPower times 14, so
        // landPower 0.5 gives 13 particles.
        if (t == m.landTick && PlayerAnimConfig.speedLines()) {
            BlockState s = mc.f_91073_.m_8055_(p.m_20183_().m_7495_());
            if (!s.m_60795_()) {
                for (int i = 0; i < 6 + (int) (m.landPower * 14f); i++) {
                    // Angles step 0.7 radians with jitter, spraying dust outward around a
                    // 0.4-block ring.
                    double a = i * 0.7 + Math.random();
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, s),
                            p.m_20185_() + Math.cos(a) * 0.4, p.m_20186_() + 0.05, p.m_20189_() + Math.sin(a) * 0.4,
                            Math.cos(a) * 0.15, 0.1, Math.sin(a) * 0.15);
                }
            }
            // Landing sound only for landPower above 0.6, with volume from 0.46 up to 0.6 at power
            // 1 and pitch 0.9 to 1.1.
            if (m.landPower > 0.6f)
                mc.f_91073_.m_7785_(p.m_20185_(), p.m_20186_(), p.m_20189_(), MovesSounds.P_LAND.get(), p.m_5720_(), 0.25f + m.landPower * 0.35f, 0.9f + (float) Math.random() * 0.2f, false);
            // Six extra particles for landings above 0.5 power, with small random sideways drift.
            if (m.landPower > 0.5f)
                for (int i = 0; i < 6; i++)
                    mc.f_91073_.m_7106_(ParticleTypes.f_123759_, p.m_20185_(), p.m_20186_() + 0.05, p.m_20189_(),
                            (Math.random() - 0.5) * 0.12, 0.01, (Math.random() - 0.5) * 0.12);
        }
        // Every third tick for grounded sprinting players other than self, dust from the block
        // below is kicked opposite to their horizontal velocity at 0.6 times its size.
        if (PlayerAnimConfig.speedLines() && p.m_20142_() && p.m_20096_() && !self && t % 3 == 0) {
            BlockState s = mc.f_91073_.m_8055_(p.m_20183_().m_7495_());
            if (!s.m_60795_())
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, s),
                        p.m_20185_() + (Math.random() - 0.5) * 0.3, p.m_20186_() + 0.05, p.m_20189_() + (Math.random() - 0.5) * 0.3,
                        -p.m_20184_().f_82479_ * 0.6, 0.12, -p.m_20184_().f_82481_ * 0.6);
        }
        // At full draw (20 ticks or more), every other tick, a particle marks a point 0.9 ahead of
        // the eye for self or 1.1 for others, 0.15 lower.
        if (PlayerAnimConfig.bowFocus() && m.drawTicks >= 20 && t % 2 == 0) {
            Vec3 look = p.m_20252_(1f);
            Vec3 tip = p.m_146892_().m_82549_(look.m_82490_(self ? 0.9 : 1.1)).m_82520_(0, -0.15, 0);
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0, 0.003, 0);
        }
    }
    /** Per-tick decay of the flashes, spark movement, and expiry of stars and trail samples. */
    static void tick(int t) {
        // The previous flash is saved before decay so OVERLAY can interpolate; a 0.65 flash
        // reaches zero after 6 ticks.
        now = t; hitFlashPrev = hitFlash; hitFlash = Math.max(0, hitFlash - 0.12f); crit = Math.max(0, crit - 0.08f);
        // Moves each spark, then applies 0.8 drag and 0.018 gravity; a spark with life 5 is
        // removed on its sixth tick.
        SPARKS.removeIf(s -> { s.age++; s.p = s.p.m_82549_(s.v); s.v = s.v.m_82490_(0.8).m_82520_(0, -0.018, 0); return s.age > s.life; });
        // Stars get one tick of slack past their life before removal.
        STARS.removeIf(s -> now - s.t0 > s.life + 1f);
        // Flushing at tick rate releases pending hits even when no frames render.
        flushHits(now);
        var mc = Minecraft.m_91087_();
        // With no level, all trail state is dropped.
        if (mc.f_91073_ == null) { TRAILS.clear(); return; }
        // The 7-tick window exceeds TRAIL_LIFE, so samples are only dropped after trail already
        // draws them fully faded.
        TRAILS.values().forEach(tr -> tr.pts.removeIf(q -> now + mc.m_91296_() - q[6] > 7.0));
        // drop trails of players that left the level
        if (now % 100 == 0) TRAILS.keySet().removeIf(id -> mc.f_91073_.m_46003_(id) == null);
    }
    /**
     * Third-person trail sample: rebuilds the held-item transform from the model's arm and records the blade's
     * base and tip. Skipped for the local player in first person.
     */
    static void sampleThird(AbstractClientPlayer p, PlayerMotion m, RecraftedPlayerModel model, float pt) {
        // Only bladed items during the trail-on part of a swing are sampled.
        if (!PlayerAnimConfig.trails() || !PlayerAnim.bladed(m.item)) return;
        if (m.in.swingKind == -1 || !PlayerAnim.trailOn(m.in.swingKind, m.in.swingT)) return;
        var mc = Minecraft.m_91087_();
        boolean self = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        if (self) return; // the first-person trail covers this case

        // Builds a world-space matrix step by step: player position, lean, body yaw, a flip and
        // 0.9375 scale, then the arm's pose and the held-item offsets and rotations.
        PoseStack ps = new PoseStack();
        Vec3 pos = p.m_20318_(pt);
        ps.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        PlayerClient.lean(ps, p, m, pt);
        float yaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        ps.m_85841_(-1f, -1f, 1f);
        ps.m_85841_(0.9375f, 0.9375f, 0.9375f);
        ps.m_252880_(0f, -1.501f, 0f);
        // The arm follows the swinging hand; the later offsets and rotations are mirrored by the
        // same flag.
        var arm = m.swingLeft ? model.f_102812_ : model.f_102811_;
        arm.m_104299_(ps);
        ps.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        ps.m_252880_((m.swingLeft ? -1 : 1) / 16.0f, 0.125f, -0.625f);
        ps.m_252880_(0f, 0.25f, 0.03125f);
        ps.m_252781_(Axis.f_252436_.m_252977_(m.swingLeft ? 90.0f : -90.0f));
        ps.m_252781_(Axis.f_252403_.m_252977_(m.swingLeft ? -55.0f : 55.0f));
        ps.m_85841_(0.85f, 0.85f, 0.85f);
        ps.m_252880_(-0.5f, -0.5f, -0.5f);
        Matrix4f mx = ps.m_85850_().m_252922_();
        // Base and tip use the same item-space points as firstPersonTrail, so both trails cover
        // the same stretch of blade.
        Vector4f base = mx.transform(new Vector4f(0.34375f, 0.34375f, 0.5f, 1f));
        Vector4f tip = mx.transform(new Vector4f(0.95f, 0.95f, 0.5f, 1f));
        Trail t = TRAILS.computeIfAbsent(p.m_20148_(), k -> new Trail());
        // The fractional time stamp lets several samples per tick age smoothly; the deque is then
        // trimmed to 40 samples.
        t.pts.addLast(new double[]{base.x, base.y, base.z, tip.x, tip.y, tip.z, now + pt});
        while (t.pts.size() > 40) t.pts.removeFirst();
    }



    // ================= render =================

    /** World pass after particles: trails, sparks and hit stars from the FX atlas, then the expanding rings. */
    public static void renderWorld(RenderLevelStageEvent e) {
        // Draws only at the after-particles stage and only while effects are enabled.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !PlayerAnimConfig.enabled()) return;
        float pt = e.getPartialTick();
        float tNow = now + pt;
        // Flushing with fractional time catches a blade's contact between ticks.
        flushHits(tNow);
        // Skips all buffer work when nothing is alive.
        if (TRAILS.isEmpty() && SPARKS.isEmpty() && STARS.isEmpty() && MoveClient.RINGS.isEmpty()) return;
        var mc = Minecraft.m_91087_();
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        // Translating by minus the camera position lets world coordinates be written directly;
        // popped before the ribbon batch ends.
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        Matrix4f m = ps.m_85850_().m_252922_();
        VertexConsumer fv = buf.m_6299_(fx());
        // Each trail is splined first, then drawn with the world lifetime at full alpha.
        for (Trail t : TRAILS.values()) trail(fv, m, smoothPts(t.pts), tNow, TRAIL_LIFE, t.color, t.heavy, 1f);
        Quaternionf rot = e.getCamera().m_253121_();
        // Camera right and up vectors span every billboard so sparks and stars face the viewer.
        Vector3f rx = rot.transform(new Vector3f(1f, 0f, 0f)), ry = rot.transform(new Vector3f(0f, 1f, 0f));
        for (Spark s : SPARKS) {
            // f falls from 1 to 0 over the spark's life; it drives size only, as alpha stays 1.
            float f = 1f - (s.age + pt) / s.life;
            if (f <= 0f) continue;
            // Extrapolates by the partial tick so sparks move smoothly between ticks.
            Vec3 p = s.p.m_82549_(s.v.m_82490_(pt));
            // size snapped to whole atlas pixels, shrinking toward half over the second half of its life
            float sz = Math.max(1f / 32f, Math.round(s.size * 16f * (f > 0.5f ? 1f : 0.5f + f)) / 16f) * 0.5f;
            billboard(fv, m, p, rx, ry, sz, 0.5078125f, 0.515625f, 0.5546875f, 0.609375f, s.color, 1f);
        }
        for (Star s : STARS) {
            // Age fraction a runs 0 to 1 over the star's life; stars outside that range are
            // skipped.
            float a = (tNow - s.t0) / s.life;
            if (a < 0f || a > 1f) continue;
            // quick pop-in, then slow shrink; fades out over the last 40%
            float sc = a < 0.2f ? 0.7f + 1.5f * a : 1f - (a - 0.2f) * 0.9f;
            float h = s.size * sc * 0.5f;
            // Crit stars use the 48 to 64 pixel column of the atlas, normal stars 32 to 48, both
            // in the top half.
            float u0 = s.crit ? 48f : 32f;
            billboard(fv, m, s.p, rx, ry, h, u0 / 64f, 0f, (u0 + 16f) / 64f, 0.5f, s.color,
                    a > 0.6f ? 1f - (a - 0.6f) / 0.4f : 1f);
        }
        // The FX batch is ended before the ribbon buffer is requested, keeping the two materials
        // in separate draws.
        buf.m_109912_(fx());
        VertexConsumer vc = buf.m_6299_(RIBBON);
        for (MoveClient.Ring r : MoveClient.RINGS) {
            float f = Mth.m_14036_((r.age + pt) / r.life, 0f, 1f);
            // Ease-out: halfway through life the ring has covered 75% of its growth.
            float rad = r.r0 + (r.r1 - r.r0) * (1f - (1f - f) * (1f - f)); // ease-out expansion
            // Band width shrinks from 0.37 to 0.12 and alpha from 0.8 to 0 over the ring's life.
            float w = 0.12f + 0.25f * (1f - f);
            float al = (1f - f) * 0.8f;
            int seg = 28;
            for (int i = 0; i < seg; i++) {
                double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
                double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
                // Each of the 28 segments is a band from radius rad at ring height to rad + w
                // lifted 0.02, with the outer edge at 0.15 of the inner alpha.
                quad(vc, m, r.p.f_82479_ + c0 * rad, r.p.f_82480_, r.p.f_82481_ + s0 * rad,
                        r.p.f_82479_ + c1 * rad, r.p.f_82480_, r.p.f_82481_ + s1 * rad,
                        r.p.f_82479_ + c1 * (rad + w), r.p.f_82480_ + 0.02, r.p.f_82481_ + s1 * (rad + w),
                        r.p.f_82479_ + c0 * (rad + w), r.p.f_82480_ + 0.02, r.p.f_82481_ + s0 * (rad + w),
                        ((r.color >> 16) & 0xFF) / 255f, ((r.color >> 8) & 0xFF) / 255f, (r.color & 0xFF) / 255f, al, al * 0.15f);
            }
        }
        // The matrix was already captured, so popping before ending the ribbon batch does not move
        // its vertices.
        ps.m_85849_();
        buf.m_109912_(RIBBON);
    }

    /** Splines trail samples: Catmull–Rom in coords + time (age derived from time at draw ⇒ smooth fade). */
    static List<double[]> smoothPts(Collection<double[]> pts) {
        // Copies into a list for index access; the input collection is never modified.
        var src = new ArrayList<>(pts); var out = new ArrayList<double[]>();
        // With fewer than 3 samples there is nothing to interpolate, so the copy is returned as
        // is.
        int n = src.size(); if (n < 3) return src;
        for (int i = 0; i < n - 1; i++) {
            // Neighbours are clamped at the ends, so the first segment uses p0 = p1 and the last
            // uses p3 = p2.
            double[] p0 = src.get(Math.max(0, i - 1)), p1 = src.get(i), p2 = src.get(i + 1), p3 = src.get(Math.min(n - 1, i + 2));
            out.add(p1);
            // Each segment yields its start plus three points at t = 0.25, 0.5, 0.75, so n samples
            // become 4(n - 1) + 1: 5 samples give 17.
            for (int j = 1; j < 4; j++) { // 3 in-between frames
                double t = j / 4.0, t2 = t * t, t3 = t2 * t; var q = new double[7];
                for (int c = 0; c < 7; c++)
                    q[c] = 0.5 * ((2 * p1[c]) + (-p0[c] + p2[c]) * t + (2 * p0[c] - 5 * p1[c] + 4 * p2[c] - p3[c]) * t2 + (-p0[c] + 3 * p1[c] - 3 * p2[c] + p3[c]) * t3);
                out.add(q);
            }
        }
        out.add(src.get(n - 1)); return out;
    }

    /**
     * Maps elapsed time to 0 (new) through 1 (expired): with life 5, a sample 2 ticks old gives
     * 0.4.
     */
    private static float age(double[] q, float tNow, float life) {
        return Mth.m_14036_((float) (tNow - q[6]) / life, 0, 1);
    }

    /**
     * Draws one quad between each pair of consecutive samples, spanning from the tip out to an
     * inner edge partway down the blade.
     */
    static void trail(VertexConsumer vc, Matrix4f m, List<double[]> pts,
                      float tNow, float life, int rgb, float heavy, float alpha) {
        // A single sample cannot form a segment.
        if (pts.size() < 2) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Intensity is clamped to 0 to 1 before scaling by the caller's alpha.
        float al = Mth.m_14036_(PlayerAnimConfig.intensity(), 0, 1) * alpha;
        double s = 0.42 - heavy * 0.1;   // inner edge as a fraction of the base→tip span
        double[] prev = null;
        for (double[] q : pts) {
            if (prev != null) {
                float u0 = age(prev, tNow, life), u1 = age(q, tNow, life);
                // Fully aged segments are skipped, but prev still advances so the next segment
                // starts at the right sample.
                if (u0 >= 1f && u1 >= 1f) { prev = q; continue; }
                double ax = prev[0] + (prev[3] - prev[0]) * s, ay = prev[1] + (prev[4] - prev[1]) * s, az = prev[2] + (prev[5] - prev[2]) * s;
                double bx = q[0]    + (q[3]    - q[0])    * s, by = q[1]    + (q[4]    - q[1])    * s, bz = q[2]    + (q[5]    - q[2])    * s;
                // U runs along the ribbon strip with age; V spans the strip's height.
                float U0 = (0.5f + u0 * 31f) / 64f, U1 = (0.5f + u1 * 31f) / 64f;
                float V0 = 1f / 64f, V1 = 31f / 64f;
                // The same four corners are emitted in both windings so the ribbon shows from
                // either side.
                fxv(vc, m, prev[3], prev[4], prev[5], U0, V0, r, g, b, al);
                fxv(vc, m, q[3], q[4], q[5], U1, V0, r, g, b, al);
                fxv(vc, m, bx, by, bz, U1, V1, r, g, b, al);
                fxv(vc, m, ax, ay, az, U0, V1, r, g, b, al);
                fxv(vc, m, ax, ay, az, U0, V1, r, g, b, al);
                fxv(vc, m, bx, by, bz, U1, V1, r, g, b, al);
                fxv(vc, m, q[3], q[4], q[5], U1, V0, r, g, b, al);
                fxv(vc, m, prev[3], prev[4], prev[5], U0, V0, r, g, b, al);
            }
            prev = q;
        }
    }

    /** One FX-atlas vertex at full brightness. */
    private static void fxv(VertexConsumer vc, Matrix4f m, double x, double y, double z, float u, float v, float r, float g, float b, float a) {
        vc.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_7421_(u, v).m_85969_(FULL).m_5752_();
    }

    /** Two-sided camera-facing quad showing the given atlas cell. */
    private static void billboard(VertexConsumer vc, Matrix4f m, Vec3 p, Vector3f rx, Vector3f ry,
                                  float h, float u0, float v0, float u1, float v1, int rgb, float a) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Corners sit at p plus or minus h along each camera axis, so h is half the quad's side.
        double ax = rx.x * h, ay = rx.y * h, az = rx.z * h;
        double bx = ry.x * h, by = ry.y * h, bz = ry.z * h;
        // Emitted in both windings, so the quad shows from either side.
        fxv(vc, m, p.f_82479_ - ax - bx, p.f_82480_ - ay - by, p.f_82481_ - az - bz, u0, v1, r, g, b, a);
        fxv(vc, m, p.f_82479_ + ax - bx, p.f_82480_ + ay - by, p.f_82481_ + az - bz, u1, v1, r, g, b, a);
        fxv(vc, m, p.f_82479_ + ax + bx, p.f_82480_ + ay + by, p.f_82481_ + az + bz, u1, v0, r, g, b, a);
        fxv(vc, m, p.f_82479_ - ax + bx, p.f_82480_ - ay + by, p.f_82481_ - az + bz, u0, v0, r, g, b, a);
        fxv(vc, m, p.f_82479_ - ax + bx, p.f_82480_ - ay + by, p.f_82481_ - az + bz, u0, v0, r, g, b, a);
        fxv(vc, m, p.f_82479_ + ax + bx, p.f_82480_ + ay + by, p.f_82481_ + az + bz, u1, v0, r, g, b, a);
        fxv(vc, m, p.f_82479_ + ax - bx, p.f_82480_ + ay - by, p.f_82481_ + az - bz, u1, v1, r, g, b, a);
        fxv(vc, m, p.f_82479_ - ax - bx, p.f_82480_ - ay - by, p.f_82481_ - az - bz, u0, v1, r, g, b, a);
    }

    /**
     * Untextured quad whose x0 and x3 corners carry 0.4 of their edge's alpha; aA is alpha for the
     * x0 to x1 edge and aB for the x2 to x3 edge.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, float r, float g, float b, float aA, float aB) {
        vc.m_252986_(m, (float) x0, (float) y0, (float) z0).m_85950_(r, g, b, aA * 0.4f).m_5752_();
        vc.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, aA).m_5752_();
        vc.m_252986_(m, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, aB).m_5752_();
        vc.m_252986_(m, (float) x3, (float) y3, (float) z3).m_85950_(r, g, b, aB * 0.4f).m_5752_();
        // two-sided
        vc.m_252986_(m, (float) x3, (float) y3, (float) z3).m_85950_(r, g, b, aB * 0.4f).m_5752_();
        vc.m_252986_(m, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, aB).m_5752_();
        vc.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, aA).m_5752_();
        vc.m_252986_(m, (float) x0, (float) y0, (float) z0).m_85950_(r, g, b, aA * 0.4f).m_5752_();
    }

    // ---- first-person trail (hand-space) ----
    private static final ArrayDeque<double[]> FP = new ArrayDeque<>(); // hand-space base,tip + tick
    /**
     * swingTick of the swing FP belongs to; starts at -1 so the first call always clears.
     */
    private static int fpSwing = -1;

    static void firstPersonTrail(PoseStack ps, MultiBufferSource buffers, PlayerMotion m, float[] o, boolean left,
                                         float equip, PlayerAnim.In in, float pt, float[] disp, boolean hold) {
        // A new swingTick means a new swing, so old samples are discarded.
        if (fpSwing != m.swingTick) { FP.clear(); fpSwing = m.swingTick; }
        // item frame for the blade's base and tip
        float[] f = FpRig.itemFrame(o, left, equip, disp, 0f, (byte) 0, 0f, hold);
        float[] base = FpRig.pt(f, 0.34375f, 0.34375f, 0.5f);
        float[] tip  = FpRig.pt(f, 0.95f, 0.95f, 0.5f);
        float t = now + pt;
        // Samples are added only during the trail-on part of the swing, but drawing continues
        // while old samples fade.
        if (PlayerAnim.trailOn(in.swingKind, in.swingT)) FP.addLast(new double[]{base[0],base[1],base[2], tip[0],tip[1],tip[2], t});
        while (FP.size() > 24) FP.removeFirst();
        FP.removeIf(s -> t - s[6] > FP_LIFE);
        if (FP.size() < 2) return;
        Matrix4f mat = ps.m_85850_().m_252922_();
        VertexConsumer vc = buffers.m_6299_(fx());
        // Colour comes from the local player's held item; heavy follows swing kind 2, and alpha is
        // 0.9.
        trail(vc, mat, smoothPts(FP), t, FP_LIFE, RecraftedMovesApi.trailColor(Minecraft.m_91087_().f_91074_.m_21205_()), m.swingKind == 2 ? 1f : 0f, 0.9f);
    }


    // ================= HUD overlay =================

    /**
     * HUD: bow focus reticle while drawing, speed lines while sprinting on the ground, and the hit flash /
     * crit tint along the top and bottom screen edges.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> {
        var mc = Minecraft.m_91087_();
        // Nothing is drawn without a local player, with effects disabled, when the view check
        // fails, or when the f_92062_ option is set.
        if (mc.f_91074_ == null || !PlayerAnimConfig.enabled() || !mc.f_91066_.m_92176_().m_90612_()
                || mc.f_91066_.f_92062_) return;
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        // Blending is enabled for the translucent fills and disabled again at the end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        float k = PlayerAnimConfig.intensity();
        if (PlayerAnimConfig.bowFocus() && m.drawTicks >= 0)
            focus(g, w, h, PlayerAnim.smooth((m.drawTicks + pt) / 20f), m.drawTicks >= 20, now + pt, k);
        if (PlayerAnimConfig.speedLines() && m.sprint > 0.2f && mc.f_91074_.m_20096_())
            speed(g, w, h, m.sprint * Mth.m_14036_((float) mc.f_91074_.m_20184_().m_165924_() * 4f, 0, 1), now + pt, k);
        // Interpolating between the saved and current flash avoids a stepped fade.
        float hf = Mth.m_14179_(pt, PlayerFx.hitFlashPrev, PlayerFx.hitFlash);
        if (hf > 0f && PlayerAnimConfig.trails()) {
            // A running crit tint overrides the flash colour.
            int col = PlayerFx.crit > 0f ? 0xFFDD8A : PlayerFx.flashColor;
            // A 0.65 flash at intensity 1 gives alpha 45.
            int a = (int) (hf * 70f * k);
            g.m_286007_(() -> {
                // Six 2-pixel bands at each edge fade inward: alpha 45 gives 45, 37, 30, 22, 15,
                // 7.
                for (int i = 0; i < 6; i++) {
                    int al = (a * (6 - i) / 6) << 24 | col;
                    g.m_280509_(0, i * 2, w, i * 2 + 2, al);
                    g.m_280509_(0, h - i * 2 - 2, w, h - i * 2, al);
                }
            });
        }
        RenderSystem.disableBlend();
    };

    /**
     * Bow focus: vignette, four diagonal reticle marks whose gap closes with draw, and pulsing ticks above and
     * below at full draw. All scaled by intensity.
     */
    private static void focus(GuiGraphics g, int w, int h, float d, boolean full, float t, float k) {
        // Skips empty screens, zero draw progress and zero intensity.
        if (w <= 0 || h <= 0 || d <= 0 || k <= 0) return;
        BowFocusVignette.draw(g, w, h, d, k);
        // Radius closes from 34 to 9 as draw progresses, with a 0.6-pixel sine pulse at full draw.
        float rr = Mth.m_14179_(d, 34f, 9f) + (full ? (float) Math.sin(t * 0.9) * 0.6f : 0);
        int col = full ? 0xFFFAEC : 0xFFFFFF;
        // Alpha reaches its 160 maximum at about 71% draw.
        int al = (int) (Mth.m_14036_(d * 1.4f, 0, 1) * 160f * Math.min(1f, k)) << 24;
        // four diagonal corner marks around the crosshair; the gap tracks the draw
        int cx = crossX(w), cy = crossY(h);
        // The 0.7071 factor places marks on the diagonals at distance rr: rr 34 gives a 24-pixel
        // offset on each axis.
        int r = Math.round(rr * 0.7071f);
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
            int px = cx + sx * r, py = cy + sy * r;
            // Each mark is an L of two 5-pixel arms running from the corner point back toward the
            // centre.
            g.m_280509_(Math.min(px, px - sx * 4), py, Math.max(px, px - sx * 4) + 1, py + 1, al | col);
            g.m_280509_(px, Math.min(py, py - sy * 4), px + 1, Math.max(py, py - sy * 4) + 1, al | col);
        }
        if (full) {
            // Pulse alpha oscillates between 0 and 120.
            int a2 = (int) ((0.5f + 0.5f * (float) Math.sin(t * 1.3)) * 120f) << 24;
            int ri = Math.round(rr);
            // Ticks are 4 pixels tall, just outside the reticle radius above and below.
            g.m_280509_(cx, cy - ri - 6, cx + 1, cy - ri - 2, a2 | col);
            g.m_280509_(cx, cy + ri + 3, cx + 1, cy + ri + 7, a2 | col);
        }
    }

    /** Crosshair centre, matching where the vanilla 15px crosshair sprite is drawn. */
    static int crossX(int w) { return (w - 15) / 2 + 7; }
    /**
     * Both axes use the same formula: a width of 427 gives (412 / 2) + 7 = 213.
     */
    static int crossY(int h) { return (h - 15) / 2 + 7; }

    /** Radial speed streaks drifting outward from the screen centre. */
    private static void speed(GuiGraphics g, int w, int h, float s, float t, float k) {
        if (s < 0.05f) return;
        // The fixed seed draws the same 26 angles, speeds and phase offsets every frame, so only t
        // moves the streaks.
        var r = new Random(1234);
        // R is half the screen diagonal, so streaks sit near or beyond the edges.
        double R = Math.hypot(w, h) * 0.5;
        g.m_286007_(() -> {
            for (int i = 0; i < 26; i++) {
                double ang = r.nextDouble() * Math.PI * 2;   // radial toward a random rim point
                float spd = 0.6f + r.nextFloat() * 0.8f;
                // Phase wraps 0 to 1 at a per-streak speed, with a fixed random offset.
                float ph = ((t * 0.09f * spd) + r.nextFloat()) % 1f;
                // Radius rides from 0.55 to 1.10 of R; vertical offsets are squashed to 0.75.
                double r0 = 0.55 + ph * 0.55;                // streak rides outward
                double len = 0.06 + 0.10 * s;                // short comet segment
                float x0 = (float) (w / 2.0 + Math.cos(ang) * R * r0), y0 = (float) (h / 2.0 + Math.sin(ang) * R * r0 * 0.75);
                float x1 = (float) (w / 2.0 + Math.cos(ang) * R * (r0 + len)), y1 = (float) (h / 2.0 + Math.sin(ang) * R * (r0 + len) * 0.75);
                // The sine envelope is 0 at both phase ends and peaks mid-phase, at s times k
                // times about 46.
                int a = (int) (s * k * 70f * 0.66f * Math.sin(Math.PI * ph));
                if (a > 0) streak2d(g, x0, y0, x1, y1, a);
            }
        });
    }

    /** Bright head, dimming tail line segment. */
    private static void streak2d(GuiGraphics g, float x0, float y0, float x1, float y1, int a) {
        // Segments shorter than a pixel are skipped.
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1f) return;
        var ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(x0, y0, 0);
        // Rotates so local +y points along the segment from start to end.
        ps.m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx) - 1.5707964f));
        // A gradient n pixels tall, scaled by len / n, spans exactly len; its two colours differ
        // only in alpha, a/2 and a.
        int n = Math.max(1, Math.round(len));
        ps.m_85841_(1f, len / n, 1f);
        g.m_280024_(0, 0, 1, n, (a / 2) << 24 | 0xFFFFFF, (a) << 24 | 0xFFFFFF);
        ps.m_85849_();
    }

    private static BlockPos unused() { return BlockPos.f_121853_; }
}
