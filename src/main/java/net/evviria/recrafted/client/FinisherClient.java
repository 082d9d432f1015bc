/*
 * Runs the client half of finishers. Each tick it looks for a finishable living mob inside a cone
 * around the look ray, fades a ready glow toward 1 while one is found, and plays a sound and
 * particles when the target changes. An attack click on such a target sends an Execute packet,
 * cancels the normal swing and starts the lunge at once through start, which also marks the mob as
 * executed. Server cues later run cue on every client, which starts the move for other players and
 * draws the impact burst. The ready, readyO and readyTarget statics are shared by tick, start and
 * reset, and the volatile last* fields record the most recent ids and ticks seen.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.moves.Finishers;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;

/**
 * Client side of finishers: picks a finishable mob in the look cone, asks the server to
 * execute it and starts the lunge locally, so the response does not wait a round trip.
 * Server cues then start the move on every tracking client and play the impact.
 */
public final class FinisherClient {

    /** 35 degree acquisition cone around the look ray. */
    static final double CONE_COS = Math.cos(Math.toRadians(35));

    /**
     * ready is this tick's glow level and readyO the previous tick's, so ready(pt) can interpolate
     * between them; readyTarget holds the current target's entity id, with -1 meaning none.
     */
    private static float ready, readyO;
    private static int readyTarget = -1;
    /**
     * The last* fields only record ids and ticks; lastLocalImpact starts at -1000 so the first
     * impact feel in cue is never blocked by the six-tick gap.
     */
    public static volatile int lastAsked = -1;
    public static volatile int lastCue = -1;
    public static volatile int lastCueImpact = -1;
    public static volatile int lastReady = -1;
    public static volatile int lastLocalImpact = -1000;

    private FinisherClient() {}

    /** A finisher target is currently in sight. */
    static boolean readyNow() {
        return readyTarget != -1;
    }

    static float ready(float pt) {
        // Linear blend by partial tick: with readyO 0.4, ready 0.6 and pt 0.5 it returns 0.5.
        return readyO + (ready - readyO) * pt;
    }

    /** The local player's finisher style. */
    static byte style(LocalPlayer p) {
        return Finishers.style(p);
    }

    /** The finisher victim in the look cone, or null. */
    public static LivingEntity target(Minecraft mc, LocalPlayer p, int now) {
        // Any failed precondition yields no target: no level, a server without the mod, several
        // player-state checks, a stunned player, or tech 11 not unlocked.
        if (mc.f_91073_ == null || !MovesNetwork.serverHasMod() || p.m_5833_()
                || p.m_20159_() || MoveClient.stunned(p) || p.m_6117_()
                || !MoveProgression.isTechUnlocked(p, MoveProgression.TECH_FINISHER)) return null;
        // A style of 0 means no finisher, the same value execStyle uses elsewhere in this class to
        // mean no execution in progress.
        if (style(p) == 0) return null;
        // If the crosshair is on something alive and standing, the click belongs to the
        // ordinary swing.
        if (mc.f_91077_ instanceof EntityHitResult eh && eh.m_82443_() instanceof LivingEntity le
                && le.m_6084_() && !MobFall.fallen(le) && PlayerMotion.combatTarget(le)) return null;
        // The attack cooldown has to be nearly recharged.
        if (p.m_36403_(0.5F) < 0.85F) return null;

        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1);
        // The search radius is the entity reach plus one block; the box query below is widened
        // another 2.5 blocks so candidates are not dropped before the exact edge test.
        double reach = p.getEntityReach() + 1.0;
        LivingEntity best = null;
        // Starting bestDot at the cone cosine admits only mobs within 35 degrees, and each
        // accepted mob raises the bar, so the result is the mob closest to the look direction, not
        // the nearest one.
        double bestDot = CONE_COS;
        for (Entity e : mc.f_91073_.m_45933_(p, p.m_20191_().m_82400_(reach + 2.5))) {
            if (!(e instanceof LivingEntity le)
                    || !MobFall.finishable(le, now)) continue;
            // edge, not centre, measured horizontally
            double dx = le.m_20185_() - p.m_20185_(), dz = le.m_20189_() - p.m_20189_();
            // Half the mob's width is subtracted so wide mobs count from their edge: a mob 4.5
            // blocks away with width 1.0 measures 4.0 against the reach.
            if (Math.sqrt(dx * dx + dz * dz) - le.m_20205_() * 0.5 > reach) continue;
            Vec3 body = MobFall.body(le);
            Vec3 to = body.m_82546_(eye);
            double len = to.m_82553_();
            // A body point within 0.001 of the eye would divide by nearly zero, so it counts as
            // dead centre with a dot of 1.
            double dot = len < 0.001 ? 1 : to.m_82526_(look) / len;
            if (dot < bestDot) continue;
            // A block between the eye and the body hides the mob; only a clear ray (MISS) lets it
            // compete.
            if (mc.f_91073_.m_45547_(new ClipContext(eye, body, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) continue;
            bestDot = dot;
            best = le;
        }
        return best;
    }

    /** Attack-key hook: a finisher target turns this swing into an execution request. */
    static boolean click(Minecraft mc, LocalPlayer p, PlayerMotion m, InputEvent.InteractionKeyMappingTriggered e) {
        // Returning false means this handler did not take the click; true means it was consumed
        // here or by GloryClient.
        if (!e.isAttack() || e.getHand() != InteractionHand.MAIN_HAND) return false;
        // Glory takes the click first.
        if (GloryClient.click(mc, p, m, e)) return true;
        int now = PlayerClient.ticks();
        // Committed to a move already: swallow the swing.
        if (m.executing(now)) {
            e.setCanceled(true);
            e.setSwingHand(false);
            return true;
        }
        LivingEntity t = target(mc, p, now);
        if (t == null) return false;
        byte style = style(p);
        // The server decides; the lunge starts locally right away.
        MovesNetwork.toServer(new MovePackets.Execute(t.m_19879_()));
        FinisherClient.lastAsked = t.m_19879_();
        // Cancelling the event and suppressing the hand swing stops the ordinary attack from also
        // running on the click that started the finisher.
        e.setCanceled(true);
        e.setSwingHand(false);
        start(p, m, t, style, now);
        // On the ground only, a gap still open steps you in toward the target.
        double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
        double gap = Math.sqrt(dx * dx + dz * dz) - t.m_20205_() * 0.5;
        if (p.m_20096_() && gap > 1.1) {
            // The push grows by 0.28 per block of gap beyond 0.9 and is capped at 0.34: a gap of
            // 1.5 gives 0.168, and a gap of 2.5 already hits the cap. Half of the old horizontal
            // velocity is kept and the vertical speed is left untouched.
            double push = Math.min(0.34, (gap - 0.9) * 0.28);
            // l is the centre distance. It is above 1.1 here because gap > 1.1, so dx/l and dz/l
            // form a safe unit direction.
            double l = Math.sqrt(dx * dx + dz * dz);
            Vec3 v = p.m_20184_();
            p.m_20334_(v.f_82479_ * 0.5 + dx / l * push, v.f_82480_, v.f_82481_ * 0.5 + dz / l * push);
        }
        return true;
    }

    private static void start(AbstractClientPlayer p, PlayerMotion m, Entity t, byte style, int now) {
        // Shared by click and cue: it records the execution in the player's motion state together
        // with the target id.
        m.startExec(p, style, now, t.m_19879_());
        // Mark the mob as executed now, not when the cue arrives.
        MobFall.executed(t.m_19879_());
        // The glow is reset only when the starting player is the local one; cues for other players
        // leave it alone.
        if (p == Minecraft.m_91087_().f_91074_) {
            // the glow re-arms fresh once a new target appears
            ready = 0;
            readyO = 0;
        }
    }

    /** Server cues, every tracking client. */
    public static void cue(int attacker, int target, byte style, byte phase) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        int now = PlayerClient.ticks();
        Entity a = mc.f_91073_.m_6815_(attacker), t = mc.f_91073_.m_6815_(target);
        // Phase 0 is the start cue; every other phase is handled as the impact.
        if (phase == 0) {
            lastCue = target;
            MobFall.executed(target);
            // Start the move for any tracker; the local player's own lunge started within
            // the last 8 ticks is not restarted.
            if (a instanceof AbstractClientPlayer ap) {
                PlayerMotion m = PlayerMotion.of(ap);
                // A restart would reset execTick on a lunge the click already predicted. No
                // current style, or a start older than 8 ticks, means the prediction is missing or
                // stale, so the move starts again.
                if (a != mc.f_91074_ || m.execStyle == 0 || now - m.execTick > 8) {
                    // If the target entity is not loaded, the attacker itself is passed, so start
                    // still gets an entity id.
                    start(ap, m, t != null ? t : a, style, now);
                }
            }
            return;
        }
        lastCueImpact = target;
        // The effects need the target's position, so an unloaded target gets none, although
        // lastCueImpact is still recorded.
        if (t == null) return;
        Vec3 at = MobFall.body(t);
        // Styles 2 and 5 get the heavy impact: 34 particles instead of 24, a ring reaching 2.2
        // instead of 1.5, and a second inner ring.
        boolean big = style == 2 || style == 5;
        PlayerFx.burst(at, big ? 34 : 24, 0xFFFFFF, big ? 0.45f : 0.34f);
        MoveClient.ring(new Vec3(t.m_20185_(), t.m_20186_() + 0.05, t.m_20189_()),
                0.2f, big ? 2.2f : 1.5f, big ? 11 : 8, 0xFFFFFF);
        if (big) MoveClient.ring(new Vec3(t.m_20185_(), t.m_20186_() + 0.05, t.m_20189_()),
                0.1f, 1.3f, 8, 0xC8D0E0);
        for (int i = 0; i < 8; i++) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                    (Math.random() - 0.5) * 0.8, Math.random() * 0.5, (Math.random() - 0.5) * 0.8);
        }
        // Local strike feel, only for our own strike and at most once every few ticks.
        if (a == mc.f_91074_ && now - lastLocalImpact > 6) feel(style);
    }

    /** The strike feel: with the finisher camera on, a style-dependent hit-stop plus a
     *  camera kick and a flash; with it off, a short hit-stop alone. */
    private static void feel(byte style) {
        // The tick is stamped before the camera check, so both branches count toward the six-tick
        // gap tested in cue.
        lastLocalImpact = PlayerClient.ticks();
        if (!PlayerAnimConfig.finisherCamera()) {
            PlayerClient.hitStop(2);
            return; // no kick or flash without the camera
        }
        // Style 2 is the heaviest, with the longest stop plus a stronger kick (3.2) and flash
        // (0.6); any unlisted style falls back to a 3-tick stop.
        int stop = switch (style) {
            case 1, 5 -> 5;
            case 2 -> 6;
            case 3 -> 4;
            default -> 3;
        };
        PlayerClient.hitStop(stop);
        PlayerClient.kick(style == 2 ? 3.2f : 2.4f);
        PlayerFx.flash(style == 2 ? 0.6f : 0.45f, 0xFFFFFF);
    }

    static void tick(Minecraft mc) {
        GloryClient.tick(mc);
        // readyO takes the old value first, so ready(pt) interpolates across the change made
        // below.
        readyO = ready;
        LocalPlayer p = mc.f_91074_;
        // Without a player or level the glow is zeroed at once instead of fading out.
        if (p == null || mc.f_91073_ == null) {
            ready = 0;
            readyTarget = -1;
            return;
        }
        int now = PlayerClient.ticks();
        PlayerMotion m = PlayerMotion.of(p);
        // At the impact tick of our own lunge: the strike feel, and the attack cooldown
        // starts over.
        if (m.execStyle != 0) {
            int land = now - m.execTick;
            // The equality matches one tick only, the one at which the windup for the current
            // style has elapsed since execTick.
            if (land == Finishers.WINDUP[m.execStyle]) {
                feel(m.execStyle);
                p.m_36334_();
            }
        }
        // No prompt while committed to a move
        LivingEntity t = m.executing(now) ? null : target(mc, p, now);
        // The glow also stays up when only GloryClient reports ready. Each tick it closes 35% of
        // the gap to its goal, so from 0 it reaches 0.35 and then about 0.58.
        float want = t == null && !GloryClient.ready() ? 0 : 1;
        ready += (want - ready) * 0.35f;
        if (t == null) {
            readyTarget = -1;
            return;
        }
        Vec3 at = MobFall.body(t);
        // A new target id plays the ready sound and five particles once; the same target keeps a
        // single particle every fifth tick.
        if (t.m_19879_() != readyTarget) {
            readyTarget = t.m_19879_();
            lastReady = t.m_19879_();
            mc.f_91073_.m_7785_(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                    MovesSounds.P_FINISHER_READY.get(), SoundSource.PLAYERS,
                    0.45f, 1.15f, false);
            for (int i = 0; i < 5; i++) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123808_, at.f_82479_ + (Math.random() - 0.5) * 0.5,
                        at.f_82480_ + 0.3, at.f_82481_ + (Math.random() - 0.5) * 0.5, 0, 0.05, 0);
            }
        } else if (now % 5 == 0) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123808_, at.f_82479_ + (Math.random() - 0.5) * 0.4,
                    at.f_82480_ + 0.35, at.f_82481_ + (Math.random() - 0.5) * 0.4, 0, 0.03, 0);
        }
    }

    static void input(MovementInputUpdateEvent e) {
        GloryClient.input(e);
        Minecraft mc = Minecraft.m_91087_();
        if (e.getEntity() != mc.f_91074_) return;
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        if (m.execStyle == 0) return;
        // Elapsed time is in seconds at 20 ticks per second, to compare against the style's HOLD
        // entry.
        float t = (PlayerClient.ticks() - m.execTick) / 20f;
        // Only during the hold of the current finisher
        if (t < 0 || t >= FinisherAnim.HOLD[m.execStyle]) return;
        // Commitment: movement input is cut to a fifth and jumping is blocked.
        e.getInput().f_108567_ *= 0.2f;
        e.getInput().f_108566_ *= 0.2f;
        e.getInput().f_108572_ = false;
    }

    static void reset() {
        // Unlike the no-player path in tick, readyO is cleared too, so ready(pt) starts from
        // exactly 0.
        GloryClient.reset();
        ready = 0;
        readyO = 0;
        readyTarget = -1;
    }
}
