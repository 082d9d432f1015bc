/*
 * Turns server cues into client state and effects for finishers and silent takedowns. It keeps two
 * per-id tables: open finisher windows keyed by target, and active runs keyed by player. Each tick
 * prunes and telegraphs windows and plays every run's swings, victim reactions and hit-feel. For
 * the local player only, it also steers aim and velocity toward the target, then picks the
 * finisher and silent targets that the attack and pick-block handlers commit through go or silent.
 * Committing sends an Execute packet and starts the local run at once, so the server's later start
 * cue has to be matched and ignored for that run. reset clears windows, runs and targets when the
 * player or level is gone.
 */
package net.evviria.recrafted.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.moves.Finishers;
import net.evviria.recrafted.moves.Glory;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.StealthServer;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

/**
 * Client side of glory finishers and silent takedowns: telegraphs open windows,
 * picks the aimed target, scripts the swings, dash and camera of a run, and plays
 * the same run for bystanders without the dash and camera.
 *
 * Timing is read from the tables in {@link Glory}.
 */
public final class GloryClient {

    /* finisher aim cone: 30° half-angle */
    static final double CONE_COS = Math.cos(Math.toRadians(30.0));

    /* open finisher windows, keyed by target id */
    private static final Map<Integer, Window> OPEN = new HashMap<>();
    /**
     * Holds the server's move byte as kind (kind 2 switches the telegraph particles) and the tick
     * span from start up to until; hints drops the window once now reaches until.
     */
    private static final class Window {
        final byte kind; final int start, until;
        Window(byte kind, int start, int until) { this.kind = kind; this.start = start; this.until = until; }
    }

    /* active runs, per player; bystander runs have no dash/camera, local runs do */
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    /**
     * swung and felt index the next entry of Glory.beats(move) still to be swung or felt, so each
     * beat fires once even when ticks are skipped; yanked, hopped, kicked and launched are
     * one-shot flags for the matching effects in play.
     */
    private static final class Run {
        final byte move; final int start, target; final boolean local;
        int swung; boolean yanked, hopped, kicked, launched; int felt;
        Run(byte move, int start, int target, boolean local) {
            this.move = move; this.start = start; this.target = target; this.local = local;
        }
    }

    /* currently aimed finisher target and marked silent target */
    private static int aimed = -1, silentAimed = -1;

    /* FOV state: eases in during a local run, punched on contacts */
    private static float fov, fovPrev, punch, punchPrev;

    /* last-seen values and counters, public for inspection */
    public static volatile int  lastOpen   = -1, lastAimed = -1;
    /**
     * begin sets lastMove for every run, whether local or bystander.
     */
    public static volatile byte lastMove;
    public static volatile int  swings, felt, lastBeatCue = -1;
    public static volatile float lastDash;
    /**
     * These counters only ever grow; reset leaves them as they are.
     */
    public static volatile int  hops, kicksOff, trails, sways, yanks, refused, writhes, silentBeats, dives, picks, marks;

    private GloryClient() {}

    /**
     * True while the server has opened a window on this entity id and neither a close cue nor
     * hints has removed it.
     */
    public static boolean open(int id) { return OPEN.containsKey(id); }
    /**
     * True when the last tick picked a finisher target or marked a silent target; both fall back
     * to -1 when nothing qualifies, and aimed also when a local run begins.
     */
    static boolean ready()             { return aimed != -1 || silentAimed != -1; }

    /** Is the player mid-glory? */
    static boolean running(LocalPlayer p) {
        // A run counts only during its busy span; it stays in RUNS until Glory.length, so tick can
        // keep playing it after running already returns false.
        Run r = p == null ? null : RUNS.get(p.m_19879_());
        return r != null && PlayerClient.ticks() - r.start < Glory.busy(r.move);
    }

    /** Server cue: 0 opens a window, 1 closes it, 2 starts a run, 3 is a beat, 4 is a refusal. */
    public static void cue(byte phase, int attacker, int target, byte move, byte step) {
        var mc = Minecraft.m_91087_();
        // Cues that arrive with no level loaded are dropped; nothing is queued for later.
        if (mc.f_91073_ == null) return;
        int now = PlayerClient.ticks();
        // The target may not be loaded on this client; window bookkeeping still happens, and only
        // the visuals need the entity.
        Entity t = mc.f_91073_.m_6815_(target);
        switch (phase) {
            case 0 -> {
                // The step byte carries the window length read unsigned: step 40 gives until = now
                // + 40, and step -1 gives 255 ticks.
                OPEN.put(target, new Window(move, now, now + (step & 0xff)));
                lastOpen = target;
                if (t != null) {
                    Vec3 head = t instanceof Warden ? weak(t) : head(t);
                    ParticleOptions pt = move == 2 ? ParticleTypes.f_123797_ : ParticleTypes.f_123808_;
                    for (int i = 0; i < 12; i++) {
                        // Twelve particles leave the weak point at 30° steps (i·π/6), spreading
                        // flat at speed 0.35 with a slight upward drift.
                        double a = i * Math.PI / 6;
                        mc.f_91073_.m_7106_(pt, head.f_82479_, head.f_82480_, head.f_82481_,
                                Math.cos(a) * 0.35, 0.05, Math.sin(a) * 0.35);
                    }
                    /* the mob flinches as the window opens */
                    if (t instanceof LivingEntity le) MobReact.impact(le.m_19879_(), 0.85f, 0, 1, (float) Math.PI, 0.1f, 0.45f, (byte) 0);
                }
            }
            case 1 -> OPEN.remove(target);             // window closed
            case 2 -> {
                // This also covers the local click, where go has already removed the window.
                OPEN.remove(target);
                /* the local player's own run was already started on click — only bystanders
                 * and unmatched runs start here */
                if (mc.f_91073_.m_6815_(attacker) instanceof AbstractClientPlayer ap) {
                    Run r = RUNS.get(ap.m_19879_());
                    // A start is the echo of the local click only when the same move and target
                    // began no more than 10 ticks ago; anything else, including a local run whose
                    // move the server chose differently, is started fresh and replaces the entry
                    // in RUNS.
                    boolean mine = ap == mc.f_91074_ && r != null && r.move == move
                            && r.target == target && now - r.start <= 10;
                    if (!mine) begin(ap, PlayerMotion.of(ap), move, target, now, ap == mc.f_91074_);
                }
            }
            case 3 -> {
                lastBeatCue = target;
                if (t == null) return;
                if (Glory.silent(move)) { silentBeat(t, move, step & 0xff); return; }
                // step is the beat index read unsigned; with 4 beats, step 3 is the last and gets
                // the larger burst and the ground ring.
                boolean last = (step & 0xff) >= Glory.beats(move).length - 1;
                Vec3 at = new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.62, t.m_20189_());
                PlayerFx.burst(at, last ? 30 : 12, 0xFFFFFF, last ? 0.42f : 0.28f);
                if (last) MoveClient.ring(new Vec3(t.m_20185_(), t.m_20186_() + 0.05, t.m_20189_()), 0.2f, 1.8f, 9, 0xFFFFFF);
            }
            case 4 -> {
                /* refused: cancel the local silent run */
                refused++;
                // Only a refusal for this client's own player whose current silent run is on the
                // same target undoes anything; the counter above still counts every refusal.
                if (mc.f_91074_ != null && attacker == mc.f_91074_.m_19879_()) {
                    Run r = RUNS.get(attacker);
                    if (r != null && r.target == target && Glory.silent(r.move)) {
                        RUNS.remove(attacker);
                        // Restarting motion with move 0 and target -1 replaces the silent pose,
                        // and the camera is stopped together with the run.
                        PlayerMotion.of(mc.f_91074_).startGlory(mc.f_91074_, (byte) 0, now, -1);
                        GloryCam.stop(mc);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Finisher target: the crosshair entity if its window is open, else the best one in the cone. */
    public static LivingEntity target(Minecraft mc, LocalPlayer p) {
        // No target without an open window, a level, the mod on the server and the tech unlock;
        // the player state checks rule out the rest.
        if (OPEN.isEmpty() || mc.f_91073_ == null || !MovesNetwork.serverHasMod()
                || p.m_5833_() || p.m_20159_() || MoveClient.stunned(p) || p.m_6117_()
                || !MoveProgression.isTechUnlocked(p, 11)) return null;
        // Reach is the player's entity reach plus 2.5, measured by gap to the target's edge rather
        // than its centre.
        double reach = p.getEntityReach() + 2.5;
        if (mc.f_91077_ instanceof EntityHitResult ehr
                && ehr.m_82443_() instanceof LivingEntity aimedAt && aimedAt.m_6084_()) {
            // A crosshair hit with an open window wins outright; a crosshair on a combatTarget
            // without one returns null, so the cone never takes a click meant for that mob.
            if (OPEN.containsKey(aimedAt.m_19879_()) && gap(p, aimedAt) <= reach) return aimedAt;
            if (PlayerMotion.combatTarget(aimedAt)) return null;
        }
        Vec3 eye = p.m_146892_(), look = p.m_20252_(1);
        LivingEntity best = null;
        // bestDot starts at cos 30° ≈ 0.866, so only targets inside the cone qualify, and each
        // accepted one raises the bar; the largest dot, meaning the smallest angle to the look
        // vector, wins.
        double bestDot = CONE_COS;
        for (var en : OPEN.entrySet()) {
            if (!(mc.f_91073_.m_6815_(en.getKey()) instanceof LivingEntity t)
                    || !t.m_6084_() || MobFall.fallen(t) || gap(p, t) > reach) continue;
            Vec3 chest = new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_());
            Vec3 to = chest.m_82546_(eye);
            double len = to.m_82553_();
            // A chest closer than 0.001 counts as dead ahead (dot 1), avoiding a division by near
            // zero.
            double dot = len < 1e-3 ? 1 : to.m_82526_(look) / len;
            if (dot < bestDot) continue;
            // Any block collision between eye and chest skips the target, so a window behind a
            // wall can't be taken.
            if (mc.f_91073_.m_45547_(new ClipContext(eye, chest, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) continue;
            best = t; bestDot = dot;
        }
        return best;
    }

    static double gap(Entity p, LivingEntity t) {
        // Horizontal distance to the target's edge, floored at 0: dx 3, dz 4 and width 0.6 give 5
        // − 0.3 = 4.7.
        double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - t.m_20205_() * 0.5);
    }

    /** Attack key: locks input mid-run, otherwise starts a finisher or an airborne silent takedown. */
    static boolean click(Minecraft mc, LocalPlayer p, PlayerMotion m, InputEvent.InteractionKeyMappingTriggered e) {
        // Only main-hand attacks are handled; returning false leaves the event untouched for other
        // handlers.
        if (!e.isAttack() || e.getHand() != InteractionHand.MAIN_HAND) return false;
        int now = PlayerClient.ticks();
        // During a run every attack is swallowed without a swing, so extra clicks can't disturb
        // the scripted swings.
        if (running(p)) {
            e.setCanceled(true); e.setSwingHand(false);
            return true;
        }
        LivingEntity t = target(mc, p);
        if (t == null) {
            // With no finisher target, an airborne player may still start a silent drop; a
            // grounded click passes through, and grounded silent takedowns go through pick-block
            // instead.
            if (!p.m_20096_() && silent(p, m, now)) {
                e.setCanceled(true); e.setSwingHand(false);
                return true;
            }
            return false;
        }
        return go(p, m, t, now, e);
    }

    /** Candidate for silent takedowns: a small, living, non-boss mob without an open window. */
    private static boolean takeable(LivingEntity e) {
        // Width up to 1.35 and height up to 2.65; boss-tagged types never qualify.
        return e instanceof Mob && e.m_6084_() && !MobFall.fallen(e)
                && e.m_20205_() <= 1.35f && e.m_20206_() <= 2.65f
                && !e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                && !OPEN.containsKey(e.m_19879_());  // an open window takes precedence
    }

    /** Silent target: the nearest mob below while falling, or a backstab target while crouching or prone. */
    public static LivingEntity silentTarget(Minecraft mc, LocalPlayer p) {
        // Same gates as target, plus no active run and move 5 enabled in the animation config.
        if (mc.f_91073_ == null || !MovesNetwork.serverHasMod() || p.m_5833_() || p.m_20159_()
                || MoveClient.stunned(p) || p.m_6117_() || running(p)
                || !PlayerAnimConfig.moveOn((byte) 5)
                || !MoveProgression.isTechUnlocked(p, 11)) return null;
        PlayerMotion m = PlayerMotion.of(p);
        // This branch needs downward speed beyond 0.08 per tick and excludes the other states
        // checked here; any other airborne state falls through to the backstab checks below.
        if (!p.m_20096_() && p.m_20184_().f_82480_ < -0.08 && !p.m_20069_() && !p.m_6147_() && !p.m_21255_()
                && !p.m_150110_().f_35935_) {
            /* falling: nearest non-aggressive mob below that can be dropped onto */
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            for (LivingEntity e : mc.f_91073_.m_45976_(LivingEntity.class,
                    p.m_20191_().m_82363_(0, -5, 0).m_82377_(2.2, 0, 2.2))) {
                // Among the mobs that pass, the smallest horizontal squared distance wins;
                // vertical distance is ignored, so a mob straight below beats a nearer one that is
                // off to the side.
                if (e == p || !takeable(e) || ((Mob) e).m_5912_() || !Glory.dropping(p, e)) continue;
                double dx = e.m_20185_() - p.m_20185_(), dz = e.m_20189_() - p.m_20189_();
                double d = dx * dx + dz * dz;
                if (d < bestD) { bestD = d; best = e; }
            }
            return best;
        }
        /* grounded: crouching or prone with the backstab prompt up */
        if (!p.m_6047_() && !m.remoteProne || !MoveClient.backstabReady()) return null;
        // Candidates come from MoveServer.front with 3.4 and 0.45, and only mobs the player is
        // behind by StealthServer.isBehind with 0.25 are kept.
        return MoveServer.front(p, 3.4, 0.45, e ->
                takeable(e) && StealthServer.isBehind(e, p, 0.25));
    }

    /** Pick-block starts a silent takedown when a target is in range. */
    static boolean pick(Minecraft mc, LocalPlayer p, PlayerMotion m, InputEvent.InteractionKeyMappingTriggered e) {
        // Pick-block is consumed only when silent actually starts a takedown; otherwise the normal
        // pick-block goes ahead.
        if (!e.isPickBlock() || running(p) || !silent(p, m, PlayerClient.ticks())) return false;
        e.setCanceled(true); e.setSwingHand(false);
        picks++;
        return true;
    }

    /**
     * Silent target marker: a crimson ring of dust above the victim while airborne, beside it
     * facing the player otherwise, with a brighter dot in the middle. One chime when a new
     * target is marked.
     */
    private static void mark(Minecraft mc, LocalPlayer p, LivingEntity t, int now) {
        // The chime plays only when the marked target changes, so a mark held across ticks chimes
        // once.
        if (t.m_19879_() != silentAimed) {
            silentAimed = t.m_19879_();
            mc.f_91073_.m_7785_(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_(),
                    MovesSounds.P_FINISHER_READY.get(), SoundSource.PLAYERS, 0.3f, 0.6f, false);
        }
        if (now % 2 != 0) return;       // draw every other tick
        double dx = p.m_20185_() - t.m_20185_(), dz = p.m_20189_() - t.m_20189_();
        // len is floored at 0.001, so a player at the target's exact centre still gets a finite
        // direction.
        double len = Math.max(1e-3, Math.sqrt(dx * dx + dz * dz));
        dx /= len; dz /= len;
        boolean above = !p.m_20096_();
        // w places the ring 0.06 past the half-width, just outside the body on the player's side.
        double w = t.m_20205_() * 0.5 + 0.06;
        /* ring centre and its plane: horizontal above the head, or vertical on the player's side */
        Vec3 c = above ? new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() + 0.12, t.m_20189_())
                       : new Vec3(t.m_20185_() + dx * w, t.m_20186_() + t.m_20206_() * 0.64, t.m_20189_() + dz * w);
        Vec3 u = above ? new Vec3(1, 0, 0) : new Vec3(-dz, 0, dx);
        Vec3 v = above ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        // The radius pulses ±15% around 0.16 (0.136 to 0.184), while six motes 60° apart spin at
        // 0.25 rad per tick.
        float pulse = 1 + 0.15f * (float) Math.sin(now * 0.45f);
        double r = 0.16 * pulse;
        var dust = new DustParticleOptions(new Vector3f(0.55f, 0.05f, 0.05f), 0.55f);
        for (int i = 0; i < 6; i++) {
            double a = now * 0.25 + i * Math.PI / 3;
            Vec3 q = c.m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r));
            mc.f_91073_.m_7106_(dust, q.f_82479_, q.f_82480_, q.f_82481_, 0, 0, 0);
        }
        mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.85f, 0.10f, 0.10f), 0.4f),
                c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0);
        marks++;
    }

    /** Starts a silent takedown on the current silent target. */
    static boolean silent(LocalPlayer p, PlayerMotion m, int now) {
        var mc = Minecraft.m_91087_();
        // The packet goes out before the local run starts; the server answers with a start cue
        // that cue phase 2 matches, or a refusal that phase 4 undoes.
        LivingEntity t = silentTarget(mc, p);
        if (t == null) return false;
        boolean drop = Glory.dropping(p, t);
        // The move follows from the player's style, whether this is a drop, and the target's
        // height.
        byte move = Glory.pickSilent(Finishers.style(p), drop, t.m_20206_());
        MovesNetwork.toServer(new MovePackets.Execute(t.m_19879_(), true));
        /* leave prone before the takedown */
        if (m.remoteProne) MoveClient.setLocalProne(p, m, false);
        begin(p, m, move, t.m_19879_(), now, true);
        if (drop) {       // drop onto the target
            Vec3 v = p.m_20184_();
            // Downward speed becomes at least 0.7: a fall at −0.3 is sped up to −0.7, while one
            // already at −1.2 keeps it.
            p.m_20334_(v.f_82479_, Math.min(v.f_82480_, -0.7), v.f_82481_);
        }
        return true;
    }

    /** Server-confirmed silent beat: procedural hit reaction on the mob. */
    private static void silentBeat(Entity t, byte move, int beat) {
        silentBeats++;
        int n = Glory.beats(move).length;
        boolean last = beat >= n - 1;
        // When the kinds table is shorter than the beat table, the extra beats use kind 0.
        byte kind = beat < Glory.kinds(move).length ? Glory.kinds(move)[beat] : 0;
        int id = t.m_19879_();
        // Each kind picks a fixed impact on the mob; unlisted kinds get no reaction, but the last
        // beat still gets the burst.
        switch (kind) {
            case -3 -> {
                if (last) MobReact.impact(id, 0.95f, 1, 0, (float) (Math.PI / 2), 0.1f, 1f, (byte) 0);
                else      MobReact.impact(id, 0.88f, 0, -1, (float) Math.PI, 0.3f, 0.45f, (byte) 0);
            }
            case -2 -> MobReact.impact(id, 0.22f, 0, -1, 0, -0.5f, 0.6f, (byte) 0);
            case 0, 1 -> MobReact.impact(id, 0.88f, kind == 0 ? 0.6f : -0.6f, 0, (float) Math.PI, 0.35f, 0.7f, (byte) 0);
            case 2 -> MobReact.impact(id, 0.85f, 0, -1, 0, -0.9f, 0.95f, (byte) 0);
            case 5 -> MobReact.impact(id, 0.6f, 0, -1, 0, last ? 0 : 0.15f, last ? 0.75f : 0.6f, (byte) 0);
            default -> {
            }
        }
        if (last) {
            Vec3 at = new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_());
            PlayerFx.burst(at, 10, 0x3A0A0A, 0.16f);    // dark red
        }
    }

    /** Commits the finisher on the target's open window. */
    static boolean go(LocalPlayer p, PlayerMotion m, LivingEntity t, int now,
                      InputEvent.InteractionKeyMappingTriggered e) {
        Window w = OPEN.get(t.m_19879_());
        // Without an open window nothing is sent and false leaves the click alone.
        if (w == null) return false;
        boolean air = !p.m_20096_() && !p.m_20069_() && !p.m_6147_();
        // The move depends on the window kind, the style, whether the player is airborne outside
        // water and the m_6147_ state, and whether they stand behind the target.
        byte move = Glory.pickFor(t, w.kind, Finishers.style(p), air, Glory.behind(p, t));
        MovesNetwork.toServer(new MovePackets.Execute(t.m_19879_()));
        if (e != null) { e.setCanceled(true); e.setSwingHand(false); }
        // The window is removed at once, so hints stops its telegraph and the target can't be
        // picked again before the server's start cue.
        OPEN.remove(t.m_19879_());
        begin(p, m, move, t.m_19879_(), now, true);
        Vec3 v = p.m_20184_();
        // Leaping moves launch from the ground with upward speed 0.62, or 0.46 for move 16; move 8
        // instead forces downward speed of at least 0.55.
        if (Glory.leaps(move) && p.m_20096_())
            p.m_20334_(v.f_82479_, move == 16 ? 0.46 : 0.62, v.f_82481_);
        else if (move == 8)
            p.m_20334_(v.f_82479_, Math.min(v.f_82480_, -0.55), v.f_82481_);
        return true;
    }

    /** Start a run, on this client's own entity or on a bystander streamed in. */
    private static void begin(AbstractClientPlayer p, PlayerMotion m, byte move, int target, int now, boolean local) {
        lastMove = move;
        // A new run replaces any run this player already had, with its swing and feel counters
        // back at zero.
        RUNS.put(p.m_19879_(), new Run(move, now, target, local));
        m.startGlory(p, move, now, target);
        // Low moves also start an exec pose numbered move − 10.
        if (Glory.low(move)) m.startExec(p, (byte) (move - 10), now, target);
        /* only the local player's own run drives the camera */
        if (local && p instanceof LocalPlayer lp
                && Minecraft.m_91087_().f_91073_.m_6815_(target) instanceof LivingEntity te)
            GloryCam.begin(lp, move, now, te);
        // Clearing aimed makes the next tick treat any finisher target as new, so it chimes again
        // after the run.
        if (local) aimed = -1;
    }

    static void tick(Minecraft mc) {
        /* FOV: keep previous values for interpolation, let the punch decay */
        fovPrev = fov; punchPrev = punch; punch *= 0.62f;
        // The camera ticks even when there is no player, before the reset below stops it.
        GloryCam.tick(mc);
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) { reset(); return; }
        int now = PlayerClient.ticks();
        // Windows are pruned and telegraphed first, using the aimed value from the previous tick.
        hints(mc, now);
        Iterator<Map.Entry<Integer, Run>> it = RUNS.entrySet().iterator();
        boolean mine = false;
        while (it.hasNext()) {
            var en = it.next();
            Run r = en.getValue();
            int el = now - r.start;
            // A run ends after Glory.length ticks, or as soon as its player is not loaded or not
            // alive; removing through the iterator keeps the loop valid.
            if (el > Glory.length(r.move)
                    || !(mc.f_91073_.m_6815_(en.getKey()) instanceof AbstractClientPlayer ap)
                    || !ap.m_6084_()) { it.remove(); continue; }
            play(mc, ap, r, el);
            /* dust trail while running in on the ground before the first beat (not for silent moves) */
            double mx = ap.m_20185_() - ap.f_19854_, mz = ap.m_20189_() - ap.f_19856_;
            double ms = Math.sqrt(mx * mx + mz * mz);
            if (ms > 0.22 && ap.m_20096_() && el <= Glory.beats(r.move)[0] + 1 && !Glory.silent(r.move)) {
            for (int q = 0; q < 3; q++)
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_,
                        ap.m_20185_() - mx / ms * 0.3 + (Math.random() - 0.5) * 0.4, ap.m_20186_() + 0.1,
                        ap.m_20189_() - mz / ms * 0.3 + (Math.random() - 0.5) * 0.4,
                        -mx * 0.15, 0.02 + Math.random() * 0.03, -mz * 0.15);
            trails++;
            }
            // mine is set only by this client's own run while inside its busy span; it drives the
            // FOV ease and suppresses both target searches.
            mine |= r.local && el < Glory.busy(r.move);
        }
        /* FOV eases in while the local player runs a finisher */
        fov += ((mine ? 1f : 0f) - fov) * (mine ? 0.4f : 0.2f);
        /* mark the silent takedown target */
        LivingEntity st = mine || running(p) ? null : silentTarget(mc, p);
        if (st == null) silentAimed = -1;
        else mark(mc, p, st, now);
        /* chime once when a new finisher target is aimed at */
        LivingEntity t = mine ? null : target(mc, p);
        if (t == null) aimed = -1;
        else if (t.m_19879_() != aimed) {
            aimed = t.m_19879_(); lastAimed = aimed;
            mc.f_91073_.m_7785_(p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), MovesSounds.P_FINISHER_READY.get(), SoundSource.PLAYERS, 0.5f, 1.25f, false);
        }
    }

    /**
     * Runs one tick of a run at elapsed tick el; the scripted part applies to every player, while
     * aim, dash, hops, kick-off and hit-feel apply only to this client's own local run.
     */
    private static void play(Minecraft mc, AbstractClientPlayer ap, Run r, int el) {
        PlayerMotion m = PlayerMotion.of(ap);
        int[] at = Glory.beats(r.move);
        byte[] kinds = Glory.kinds(r.move);
        boolean low = Glory.low(r.move);
        /* script the posed swings (not for low moves) */
        if (!low) while (r.swung < at.length) {
            /* start each swing early enough for its contact to land on the beat */
            byte k = kinds[r.swung];
            // Negative kinds start 3 ticks before their beat; posed kinds start earlier by
            // PlayerAnim.unsnap of their contact time times 20, so a value of 0.25 on a beat at
            // tick 10 starts the swing at tick 5.
            int from = k < 0 ? at[r.swung] - 3
                    : at[r.swung] - Math.round(PlayerAnim.unsnap(k, PlayerAnim.contactT(k)) * 20f);
            // from is floored at 0, and the loop stops at the first swing not yet due, so swings
            // fire in order and a late tick catches up on every due swing at once.
            if (el < Math.max(0, from)) break;
            if (k >= 0) {       // negative kinds have no swing pose
            boolean off = r.move == 5 && r.swung == 1;  // the second swing of move 5 uses the other hand
            // off flips the arm away from the player's main arm, so a left-armed player's off
            // swing uses the right hand.
            boolean left = (ap.m_5737_() == HumanoidArm.LEFT) != off;
            m.scriptSwing(ap, k, left, PlayerClient.ticks(), r.swung == at.length - 1);
            swings++;
            }
            r.swung++;
        }
        /* leaping moves: a ring of dust at the take-off */
        if (!r.launched && Glory.leaps(r.move)) {
            r.launched = true;
            for (int q = 0; q < 12; q++) {
                double a = q * Math.PI / 6;
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_, ap.m_20185_() + Math.cos(a) * 0.3,
                        ap.m_20186_() + 0.05, ap.m_20189_() + Math.sin(a) * 0.3,
                        Math.cos(a) * 0.12, 0.01, Math.sin(a) * 0.12);
            }
            trails++;
        }
        /* yank: one jolt on the victim just before the pull beat */
        if (!r.yanked && Glory.pull(r.move) >= 0 && el >= Glory.pull(r.move) - 1
                && mc.f_91073_.m_6815_(r.target) instanceof LivingEntity yk) {
            r.yanked = true;
            boolean silent = Glory.silent(r.move);
            // Silent moves and move 6 jerk the victim from behind, the others from the front; move
            // 20 gets a reaction of its own.
            boolean fromBack = r.move == 6 || silent;
            if (silent) {
                boolean bow = r.move == 20;
                MobReact.impact(yk.m_19879_(), 0.9f, 0, -1, bow ? 0 : (float) Math.PI, bow ? -0.5f : 0.35f, 0.6f, (byte) 0);
            } else {
                MobReact.impact(yk.m_19879_(), 0.8f, 0, fromBack ? -1 : 1, fromBack ? (float) Math.PI : 0, 0.1f, 0.4f, (byte) 0);
            }
            yanks++;
        }
        /* move 22: the victim writhes every third tick between the pull and the last beat */
        if (r.move == 22 && el > Glory.pull(r.move) + 1 && el < at[at.length - 1]
                && el % 3 == 0 && mc.f_91073_.m_6815_(r.target) instanceof LivingEntity wr && wr.m_6084_()) {
            // Starts after pull + 1 and stops before the last beat, on ticks divisible by 3: el 9
            // (pulse 3) leans to −1, and el 12 (pulse 4, 4 % 3 = 1) dips the legs to +1.
            float side = (el / 3) % 2 == 0 ? 1 : -1;
            boolean legs = (el / 3) % 3 == 1;  // every third pulse dips the legs instead of the torso
            MobReact.impact(wr.m_19879_(), legs ? 0.25f : 0.75f, side, -0.3f, side * 1.3f, legs ? 0.4f : 0.1f, legs ? 0.5f : 0.35f, (byte) 0);
            writhes++;
        }
        if (!r.local || !(ap instanceof LocalPlayer p)) return;    // bystanders stop at the script
        Entity t = mc.f_91073_.m_6815_(r.target);
        /* aim at and close in on the target until the last beat */
        if (t != null && el <= at[at.length - 1]) {
            aim(p, t);
            dash(p, t, r.move, el, at[0]);
        }
        /* hops toward the target and the kick-off away from it */
        if (t != null) {
            double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
            double d = Math.max(1e-3, Math.sqrt(dx * dx + dz * dz));
            Vec3 v = p.m_20184_();
            // The first hop tick the run reaches within its 3-tick span sets velocity 0.5 up and
            // 0.1 toward the target; hopped then blocks any later hop of the run.
            for (int hop : Glory.hops(r.move))
                if (!r.hopped && el >= hop && el < hop + 3) {
                    r.hopped = true;
                    p.m_20334_(dx / d * 0.1, 0.5, dz / d * 0.1);
                    hops++;
                }
            // The kick-off pushes 0.6 away from the target and lifts 0.38 above any upward speed,
            // using the velocity read before a hop on the same tick.
            if (!r.kicked && Glory.kickOff(r.move) >= 0 && el >= Glory.kickOff(r.move)) {
                r.kicked = true;
                p.m_20334_(-dx / d * 0.6, Math.max(v.f_82480_, 0) + 0.38, -dz / d * 0.6);
                kicksOff++;
            }
        }
        /* hit-feel on each beat reached: silent moves their own, low moves none */
        while (r.felt < at.length && el >= at[r.felt]) {
            boolean last = r.felt == at.length - 1;
            if (Glory.silent(r.move))      feelSilent(r.move, kinds[r.felt], last);
            else if (!low)    feel(r.move, kinds[r.felt], last);
            r.felt++;
            felt++;
        }
    }

    /** Soft mouse-lock onto the chest (heart for the Warden). Only runs while mid-finisher. */
    private static void aim(LocalPlayer p, Entity t) {
        // Yaw moves 45% and pitch 25% of the remaining difference toward the weak point on each
        // call, with pitch clamped to −90..90, so the view settles over a few ticks rather than
        // snapping.
        double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
        double dy = weak(t).f_82480_ - p.m_20188_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180 / Math.PI)) - 90;
        float pitch = (float) (-Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
        p.m_146922_(p.m_146908_() + Mth.m_14177_(yaw - p.m_146908_()) * 0.45f);
        p.m_146926_(Mth.m_14036_(p.m_146909_() + (pitch - p.m_146909_()) * 0.25f, -90, 90));
    }

    /**
     * Carries the player toward the contact point before the first beat, then grips
     * so the player stays put. Bounded so a wrong approach can't plow the player far.
     */
    private static void dash(LocalPlayer p, Entity t, byte move, int el, int first) {
        double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // A target at the player's exact horizontal position gives no direction, so nothing
        // changes.
        if (d < 1e-3) return;
        double gap = d - t.m_20205_() * 0.5;
        Vec3 v = p.m_20184_();
        // Move 23 steers in the air before the first beat at up to 0.35 toward the target, easing
        // off within 0.45 of its centre, and forces downward speed of at least 0.75; once
        // grounded, horizontal speed is cut to 20%.
        if (move == 23) {
            if (el <= first && !p.m_20096_()) {  // dive onto the target while airborne
                double sp = Math.min(0.35, Math.max(0, d - 0.45) * 0.5);
                p.m_20334_(dx / d * sp, Math.min(v.f_82480_, -0.75), dz / d * sp);
                dives++;
            } else if (p.m_20096_()) p.m_20334_(v.f_82479_ * 0.2, v.f_82480_, v.f_82481_ * 0.2);
            return;
        }
        /* stand-off distance per move */
        boolean grabs = move == 1 || move == 4 || move == 6;
        // want is the edge distance the dash aims for: 0.3 to 0.9 for silent moves, 0.55 for
        // leaping and heart moves, 0.75 for move 5, 0.7 for moves 1, 4 and 6, and 1.0 otherwise.
        double want = Glory.silent(move) ? (move == 21 ? 0.9 : move == 20 ? 0.65 : 0.3)
                : Glory.leaps(move) || Glory.heart(move) ? 0.55
                : move == 5 ? 0.75 : grabs ? 0.7 : 1.0;
        if (el <= first && gap > want) {         // close the gap before the first beat
            // Speed is 0.6 of the excess gap plus 0.08, capped at 1.0 on tick 0 and 0.85 after:
            // gap 2.0 with want 1.0 gives 0.68, and gap 3.0 gives 1.28, capped to 0.85.
            double sp = Math.min(el == 0 ? 1.0 : 0.85, (gap - want) * 0.6 + 0.08);
            p.m_20334_(dx / d * sp, v.f_82480_, dz / d * sp);
            lastDash = (float) sp;
        } else if (gap < want - 0.35 && p.m_20096_())
            p.m_20334_(v.f_82479_ * 0.3, v.f_82480_, v.f_82481_ * 0.3);   // hard grip when too close
        else if (p.m_20096_())
            p.m_20334_(v.f_82479_ * 0.5, v.f_82480_, v.f_82481_ * 0.5);
    }

    /**
     * Hit-feel for loud finishers: FOV punch, hit-stop and camera kick on each beat;
     * the last beat hits harder and adds a white flash.
     */
    private static void feel(byte move, byte kind, boolean last) {
        if (!PlayerAnimConfig.finisherCamera()) {
            /* camera effects off: keep only the hit-stop */
            PlayerClient.hitStop(last ? 3 : 2);
            return;
        }
        // Hit-stop is 2 ticks per beat and 5 on the last, or 6 for leaping moves and move 17,
        // which also get a stronger kick and flash; a kind −2 beat kicks at 1.8 instead of 1.3.
        boolean crit = Glory.leaps(move) || move == 17;
        punch = Math.max(punch, last ? 1f : 0.55f);
        PlayerClient.hitStop(last ? (crit ? 6 : 5) : 2);
        PlayerClient.kick(last ? (crit ? 3.4f : 2.8f) : kind == -2 ? 1.8f : 1.3f);
        if (last) PlayerFx.flash(crit ? 0.55f : 0.42f, 0xFFFFFF);
    }

    /** Silent-path feel: camera effects off → hit-stop only; on → FOV punch, kick and a dark flash at the end. */
    private static void feelSilent(byte move, byte kind, boolean last) {
        if (!PlayerAnimConfig.finisherCamera()) {
            PlayerClient.hitStop(last ? 3 : 1);
            return;
        }
        // Gentler than feel: punch 0.4 per beat and 0.8 at the end; kind −3 beats kick at 0.7 (2.4
        // on the last), and move 23 kicks at 2.6 on its other beats.
        punch = Math.max(punch, last ? 0.8f : 0.4f);
        PlayerClient.hitStop(last ? 5 : 2);
        PlayerClient.kick(kind == -3 ? (last ? 2.4f : 0.7f) : last ? 2.0f : move == 23 ? 2.6f : 1.1f);
        if (last) PlayerFx.flash(0.38f, 0x000000);
    }

    /** Open-window telegraph: particles orbit the weak point and the mob sways; expired windows are dropped. */
    private static void hints(Minecraft mc, int now) {
        Iterator<Map.Entry<Integer, Window>> it = OPEN.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Window w = en.getValue();
            // A window ends once now reaches until, or when its entity is not loaded or not alive.
            if (now >= w.until || !(mc.f_91073_.m_6815_(en.getKey()) instanceof LivingEntity t) || !t.m_6084_()) {
                it.remove();
                continue;
            }
            int el = now - w.start;
            // left is the remaining fraction: a 20-tick window at tick 15 has 5/20 = 0.25 left,
            // below 0.3, so it is late; the divisor is floored at 1 for zero-length windows.
            float left = (float) (w.until - now) / Math.max(1, w.until - w.start);
            boolean late = left < 0.3f;
            /* denser telegraph when the window is closing or the target is aimed at */
            boolean aimedAt = en.getKey() == aimed;
            // Motes are drawn every 2 ticks when late or aimed at, else every 4.
            int every = late ? 2 : aimedAt ? 2 : 4;
            /* two motes orbit the weak point, radius scaled to the body (fixed for the Warden) */
            if (el % every == 0) {
                Vec3 head = weak(t);
                double a = el * 0.55;
                double r = t instanceof Warden ? 0.3 : t.m_20205_() * 0.4 + 0.12;
                ParticleOptions pt = w.kind == 2 || late
                        ? ParticleTypes.f_123797_ : ParticleTypes.f_123808_;
                mc.f_91073_.m_7106_(pt, head.f_82479_ + Math.cos(a) * r, head.f_82480_, head.f_82481_ + Math.sin(a) * r, 0, 0.015, 0);
                mc.f_91073_.m_7106_(pt, head.f_82479_ - Math.cos(a) * r, head.f_82480_, head.f_82481_ - Math.sin(a) * r, 0, 0.015, 0);
            }
            /* sway cycle every 10 ticks: lean one side, dip, lean the other side */
            if (el > 4 && el % 10 == 6) {
                // el 6, 16 and 26 give phases 0, 1 and 2: lean to side +1, dip, lean to side −1,
                // then repeat; late windows sway weaker.
                int ph = (el / 10) % 3;
                float pw = late ? 0.18f : 0.25f;
                if (ph == 1) {    // a small dip
                    MobReact.impact(t.m_19879_(), 0.85f, 0, -1, 0, -0.45f, pw * 0.9f, (byte) 0);
                } else {          // lean to one side
                    float side = ph == 0 ? 1 : -1;
                    MobReact.impact(t.m_19879_(), 0.8f, 0.5f * side, 0, side * 1.4f, -0.15f, pw, (byte) 0);
                }
                sways++;
            }
        }
    }

    /**
     * 90% of the entity's height; the window-open burst uses it for every mob except the Warden.
     */
    static Vec3 head(Entity t)  { return new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.9, t.m_20189_()); }
    static Vec3 weak(Entity t)  {
        // The Warden's weak point comes from Glory.heartOf, relative to the local player; every
        // other entity uses 60% of its height.
        if (t instanceof Warden w) return Glory.heartOf(w, Minecraft.m_91087_().f_91074_);
        return new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_());   // chest
    }

    static void input(MovementInputUpdateEvent e) {
        var mc = Minecraft.m_91087_();
        // Only the local player's own input is touched, and only while running, so the lock lifts
        // when the busy span ends even if the run plays on.
        if (e.getEntity() != mc.f_91074_ || !running(mc.f_91074_)) return;
        /* mid-finisher: movement is damped and jumping blocked */
        e.getInput().f_108567_ *= 0.15f;
        e.getInput().f_108566_ *= 0.15f;
        e.getInput().f_108572_ = false;
    }

    /** FOV multiplier: eased in during a finisher, punched on contacts. Rest value is 1. */
    static float fovScale(float partial) {
        // Both values are blended by the partial tick; at full ease, punch 1 and intensity 1, the
        // scale is (1 − 0.08·smooth(1)) × 0.91.
        float fov = fovPrev + (GloryClient.fov - fovPrev) * partial;
        float pun = punchPrev + (punch - punchPrev) * partial;
        return (1 - 0.08f * PlayerAnim.smooth(fov) * PlayerAnimConfig.intensity())
                * (1 - 0.09f * pun * PlayerAnimConfig.intensity());
    }

    static void reset() {
        // Stops the camera, drops every window and run, and clears both targets and the FOV ease.
        GloryCam.stop(Minecraft.m_91087_());
        OPEN.clear(); RUNS.clear();
        aimed = -1; silentAimed = -1;
        fov = fovPrev = 0;
    }
}
