package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.MoveWorld;
import net.evviria.recrafted.moves.Moves;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * All client-side move application. The server is authoritative; this predicts our own local
 * player (motion, stamina, anims, sounds) and applies the world effects that come back from
 * hit packets regardless of who attacked.
 */
public final class MoveClient {
    private MoveClient() {}

    static final String CAT = "key.categories.recrafted_moves";
    public static final KeyMapping KICK   = key("kick",   GLFW.GLFW_KEY_V);
    public static final KeyMapping DODGE  = key("dodge",  GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyMapping SHOVE  = key("shove",  GLFW.GLFW_KEY_G);
    public static final KeyMapping PARRY  = key("parry",  GLFW.GLFW_KEY_R);

    private static KeyMapping key(String n, int k) {
        return new KeyMapping("key.recrafted_moves." + n, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM.m_84895_(k), CAT);
    }

    // stamina, predicted; the server corrects it
    static float stamina = 100.0f;
    static float staminaShown = 100.0f;
    static float staminaFlash;           // 0..1 flash when a move is unaffordable
    static int staminaVisible;           // gauge auto-shows while not full or moving, hides after a while
    static int regenAt;                  // client tick until which a glide holds regen off (the server regenerates)
    private static boolean backstab;     // the server's last backstab prompt for the local player
    private static boolean jumpWasDown;
    private static int airborne;
    private static int lastSlide = -1000;

    // local effect rings (purely cosmetic, client-spawned)
    static final class Ring {
        Vec3 p; int age; int life; float r0, r1; int color;
    }
    static final List<Ring> RINGS = new ArrayList<>();
    static final Map<Integer, Long> STARS = new HashMap<>();    // entity id -> tick until yellow stars
    static final Map<Integer, Long> DAZED = new HashMap<>();    // entity id -> tick until daze ends

    // ---------------------------------------------------------------- tick (local input & motion)

    static void tick(Minecraft mc, int now) {
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;
        PlayerMotion m = PlayerMotion.of(p);
        // The shown value closes 30% of the gap each tick, which makes the lagging chunk on the
        // gauge.
        staminaShown += (stamina - staminaShown) * 0.3f;
        staminaFlash = Math.max(0, staminaFlash - 0.08f);
        // The gauge stays up for 40 ticks after stamina drops below 99.5 or while any move runs.
        if (stamina < 99.5f || m.moveKind != -1) staminaVisible = 40;
        else if (staminaVisible > 0) staminaVisible--;

        // airborne jump: a fresh press mid-air, or a held press while descending at a ledge with
        // no move running - never in water, on a ladder, while flying or while gliding
        boolean jump = mc.f_91066_.f_92089_.m_90857_();
        boolean freeAir = !p.m_20096_() && !p.m_20069_() && !p.m_6147_()
                && !p.m_150110_().f_35935_ && !p.m_21255_();
        // The air counter resets on ground, so an air jump needs more than 3 ticks off the ground.
        if (p.m_20096_()) airborne = 0; else airborne++;
        // Descending means vertical speed below 0.12; a held jump only counts near a ledge with no
        // move running, but a fresh press counts anywhere in free air.
        boolean airJump = freeAir && airborne > 3 && jump
                && (!jumpWasDown || p.m_20184_().f_82480_ < 0.12 && m.moveKind == -1
                && !Double.isNaN(MoveWorld.ledgeTop(p.m_9236_(), p)));
        jumpWasDown = jump;

        // With a screen open, moves disabled or a spectator, queued presses are thrown away
        // instead of buffered.
        if (mc.f_91080_ != null || !MoveServer.enabled() || p.m_5833_()) {
            drain();
            return;
        }
        while (KICK.m_90859_())  request(p, m, (byte) 0, now);
        while (DODGE.m_90859_()) request(p, m, (byte) 1, now);
        while (SHOVE.m_90859_()) request(p, m, (byte) 2, now);
        while (PARRY.m_90859_()) request(p, m, (byte) 3, now);
        if (airJump) request(p, m, (byte) 4, now);

        motion(p, m, now);

        // wall slide: sneaking while falling next to a wall
        if (!p.m_20096_() && p.m_6144_() && p.m_20184_().f_82480_ < -0.12 && MoveWorld.wallNormal(p.m_9236_(), p) != null) {
            Vec3 v = p.m_20184_();
            // A wall slide caps fall speed at 0.14 per tick and keeps 80% of horizontal speed.
            p.m_20334_(v.f_82479_ * 0.8, Math.max(v.f_82480_, -0.14), v.f_82481_ * 0.8);
            m.wallSlide = 1;
            if (now % 2 == 0) {
                Vec3 n = MoveWorld.wallNormal(p.m_9236_(), p);
                dust(p.m_9236_(), p.m_20182_().m_82549_(n.m_82490_(-0.32)).m_82520_(0, 0.3, 0), 1, 0.02);
            }
            // The slide sound plays at most once per 14 ticks.
            if (now - lastSlide > 13) {
                lastSlide = now;
                p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), MovesSounds.P_WALL_SLIDE.get(),
                        SoundSource.PLAYERS, 0.35f, 0.9f + p.m_217043_().m_188501_() * 0.2f, false);
            }
        } else {
            m.wallSlide = Math.max(0, m.wallSlide - 0.2f);
        }
    }

    /** Drain queued presses when a screen is open so they don't all fire on close. */
    private static void drain() {
        while (KICK.m_90859_()); while (DODGE.m_90859_()); while (SHOVE.m_90859_()); while (PARRY.m_90859_());
    }

    /** Movement direction for input-dependent moves, from WASD relative to look. */
    static byte inputDir(LocalPlayer p) {
        float f = p.f_108618_.f_108567_, s = p.f_108618_.f_108566_;
        // Sideways input wins only when it beats forward input by more than 0.1.
        if (Math.abs(s) > Math.abs(f) + 0.1f) return s > 0 ? (byte) 2 : (byte) 3;
        if (f < -0.1f) return 1;
        if (Math.abs(f) < 0.1f && Math.abs(s) < 0.1f) return 1;   // standing still counts as backward
        return 0;
    }

    // ---------------------------------------------------------------- local: input -> predict -> send

    static void request(LocalPlayer p, PlayerMotion m, byte intent, int now) {
        if (p.m_20159_() || p.m_21255_() || p.m_6069_() || p.m_5803_()
                || !MovesNetwork.serverHasMod()) return;
        byte dir = inputDir(p);

        // dodge in the air: no local prediction, the server decides (a locked landing roll gets
        // the locked cue instead)
        if (intent == 1 && !p.m_20096_()) {
            if (!MoveProgression.isMoveUnlocked(p, Moves.LAND_ROLL, dir)) {
                notifyLockedTech(p, MoveProgression.techForMove(Moves.LAND_ROLL, dir), now);
                return;
            }
            m.breakfallTick = now;   // arm the landing breakfall cue; server is authoritative
            MovesNetwork.toServer(new MovePackets.Intent(intent, dir, (byte) -1));
            return;
        }

        // combo window: during a kick past its impact, or shortly after a kick ended
        boolean chain = m.moveKind == 0 && m.moveSeconds(0, now) >= Moves.IMPACT[0]
                || m.lastMove == 0 && now - m.lastMoveEnd <= 14;
        boolean ledge = false, wall = false;
        if (intent == 4) {
            ledge = !Double.isNaN(MoveWorld.ledgeTop(p.m_9236_(), p));
            // A wall kick is only tried when there is no ledge to mantle, and at most 3 times
            // before the counter resets on landing.
            wall = !ledge && MoveWorld.wallKickOk(p.m_9236_(), p, MoveWorld.wallNormal(p.m_9236_(), p)) && m.airKicks < 3;
        }

        // a dazed target in front changes which move the intent resolves to
        boolean stunned = MoveServer.front(p, 3.2, 0.5, e -> DAZED.getOrDefault(e.m_19879_(), 0L) > now) != null;
        byte mv = Moves.resolve(intent, p.m_20096_(), p.m_20142_(), p.m_6047_(),
                p.m_146909_(), chain, stunned, p.m_21254_(), ledge, wall, dir);
        if (!Moves.valid(mv)) return;
        // A move progression still locks plays its fallback, as the server does; with none it
        // gets the locked cue.
        if (!MoveProgression.isMoveUnlocked(p, mv, dir)) {
            byte fb = MoveProgression.fallbackMove(mv, dir, p.m_20096_());
            if (fb == -1) { notifyLockedTech(p, MoveProgression.techForMove(mv, dir), now); return; }
            mv = fb;
        }
        // while dazed only moves 7 and 8 are allowed
        boolean dazed = DAZED.getOrDefault(p.m_19879_(), 0L) > now;
        // While dazed any move other than 7 and 8 is refused with the denial cue.
        if (dazed && mv != 7 && mv != 8) { denied(p, now); return; }
        if (!Moves.canChain(m.moveKind, m.moveSeconds(0, now), mv)) return;
        if (now < m.cd[mv])           { denied(p, now); return; }
        // Example: a cost of 20 becomes 30 while dazed, so the move needs at least 18 stamina to
        // start. Progression's endurance (and agility) scale it, as on the server.
        float cost = Moves.STAMINA[mv] * (dazed ? 1.5f : 1f) * MoveProgression.staminaCostScale(p, mv);   // dazed moves cost half again as much
        // A move can start with as little as 60% of its cost; stamina then floors at 0 when it is
        // paid.
        if (stamina < cost * 0.6f)    {
            staminaFlash = 1; staminaVisible = 40;
            // The exhausted sound is limited to once per 31 ticks.
            if (now - lastGasp > 30) {
                lastGasp = now;
                p.m_6330_(MovesSounds.P_EXHAUSTED.get(), SoundSource.PLAYERS, 0.55f,
                        0.95f + p.m_217043_().m_188501_() * 0.1f);
            }
            m.gasp = now; return;
        }

        MovesNetwork.toServer(new MovePackets.Intent(intent, dir, mv));
        // The local start is predicted before any reply; pending marks it so the server's answer
        // can confirm or undo it.
        begin(p, m, mv, dir, now, true);
        m.pending = mv;
        MoveHints.used(mv);
        stamina = Math.max(0, stamina - cost);
    }

    private static int lastGasp = -1000;
    private static int lastDenied = -1000;

    /** A denied move: brief gauge flash and a tiny denial tick (rate-limited). */
    static void denied(LocalPlayer p, int now) {
        staminaVisible = 40; cdFlash = 1;
        // The denial sound is limited to once per 7 ticks; p may be null, which only skips the
        // sound.
        if (p != null && now - lastDenied > 6) {
            lastDenied = now;
            p.m_6330_(MovesSounds.P_DENIED.get(), SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }
    /** Flash of the gauge's bracket edges after a move was denied. */
    static float cdFlash;

    private static int lastLocked = -1000;

    /**
     * A technique that progression still locks was tried: the denial cue plus an action-bar line
     * naming it and what unlocks it, at most once every 40 ticks.
     */
    public static void notifyLockedTech(LocalPlayer p, int tech, int now) {
        if (now - lastLocked < 40) return;
        lastLocked = now;
        denied(p, now);
        int q = MoveProgression.TECH_QUEST_IDX[tech];
        p.m_5661_(Component.m_237110_("message.recrafted_moves.tech_locked",
                Component.m_237115_("prog.recrafted_moves.tech." + MoveProgression.TECH_KEYS[tech]),
                MoveProgression.requirement(tech, MoveProgression.getQuest(p, q),
                        MoveProgression.TECH_QUEST_GOAL[tech], MoveProgression.TECH_REQ_LEVEL[tech])), true);
    }

    /**
     * Movement input while parkour holds no ledge. While a planted move or a daze holds the body,
     * walking is cut to a fifth and jumping blocked, as a finisher's commitment does; otherwise the
     * input passes on unchanged, since the other moves set the velocity themselves in motion().
     */
    public static void onMovementInput(LocalPlayer p, Input in) {
        if (!Moves.planted(PlayerMotion.of(p).moveKind) && !stunned(p)) return;
        in.f_108567_ *= 0.2f;
        in.f_108566_ *= 0.2f;
        in.f_108572_ = false;
    }

    // ---------------------------------------------------------------- move start (predict + anim + sound)

    static void begin(AbstractClientPlayer p, PlayerMotion m, byte mv, byte dir, int now, boolean local) {
        // Starting a move while another runs records the old one as the last move, so the combo
        // window in request can see it.
        if (m.moveKind != -1) { m.lastMove = m.moveKind; m.lastMoveEnd = now; }
        m.moveKind = mv;
        m.moveDir = dir;
        m.moveTick = now;
        m.moveImpactDone = false;
        // cooldown counts from roughly the middle of the move
        m.cd[mv] = now + Moves.COOLDOWN[mv] + (int) (Moves.LEN[mv] * 20 * 0.5f);
        if (mv == 11) m.airKicks++;
        if (mv == 12) {
            m.mantleTop = MoveWorld.ledgeTop(p.m_9236_(), p);
            m.mantleFrom = p.m_20182_();
            if (local) p.m_20334_(0, 0, 0);
        }
        if (local) {
            SoundEvent s = MoveServer.startSound(mv);
            if (s != null) p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), s, SoundSource.PLAYERS,
                    MoveServer.startVolume(mv), MoveServer.startPitch(mv, dir, p.m_217043_().m_188501_()), false);
        }
        startFx(p, mv, dir);
    }

    // ---------------------------------------------------------------- motion curves (only when we OWN the player)

    static void motion(LocalPlayer p, PlayerMotion m, int now) {
        byte mv = m.moveKind;
        if (mv == -1) {
            if (p.m_20096_()) m.airKicks = 0;
            return;
        }
        float t = m.moveSeconds(0, now);
        float len = Moves.LEN[mv];
        // Move 3 is exempt from the length cutoff; it keeps the downward drive until it touches
        // ground or water below.
        if (t > len && mv != 3) { m.lastMove = mv; m.lastMoveEnd = now; m.moveKind = -1; return; }
        Vec3 v = p.m_20184_();
        Vec3 f = MoveWorld.horizontalLook(p);
        int tick = now - m.moveTick;
        switch (mv) {
            case 0, 2, 4, 5, 6, 9, 10, 14, 15 -> {
                double keep = mv == 2 ? 0.55 : 0.35;
                double step = mv == 0 && tick == 4 ? 0.05
                        : (mv == 6 || mv == 14) && tick == 3 ? 0.16
                        : mv == 10 && tick == 3 ? 0.18 : 0;
                if (p.m_20096_()) p.m_20334_(v.f_82479_ * keep + f.f_82479_ * step, v.f_82480_, v.f_82481_ * keep + f.f_82481_ * step);
            }
            case 1 -> {
                if (tick == 1) p.m_20334_(v.f_82479_ * 0.5 + f.f_82479_ * 0.7, 0.36, v.f_82481_ * 0.5 + f.f_82481_ * 0.7);
                else if (tick > 9 && p.m_20096_()) p.m_20334_(v.f_82479_ * 0.5, v.f_82480_, v.f_82481_ * 0.5);
            }
            case 3 -> {
                if (tick < 3) p.m_20334_(v.f_82479_ * 0.5, Math.max(v.f_82480_, 0.05), v.f_82481_ * 0.5);
                else p.m_20334_(v.f_82479_ * 0.9, Math.min(v.f_82480_, -1.15), v.f_82481_ * 0.9);
                if (p.m_20096_() || p.m_20069_()) m.moveKind = -1;
            }
            case 7 -> {
                Vec3 d = MoveWorld.dirVector(p, m.moveDir);
                if (tick == 0) p.m_20334_(d.f_82479_ * 0.62, 0.16, d.f_82481_ * 0.62);
                else if (tick == 5 && p.m_20096_()) p.m_20334_(v.f_82479_ * 0.35, v.f_82480_, v.f_82481_ * 0.35);
            }
            case 8, 13 -> {
                // push forward along the ground for the first ticks of the move
                double sp = mv == 8 ? (tick < 9 ? 0.42 : tick < 12 ? 0.2 : 0)
                        : (tick < 8 ? 0.32 : 0);
                if (sp > 0 && p.m_20096_()) p.m_20334_(f.f_82479_ * sp, v.f_82480_, f.f_82481_ * sp);
            }
            case 11 -> {
                if (tick == 0) {
                    Vec3 n = MoveWorld.wallNormal(p.m_9236_(), p);
                    if (n == null) n = f.m_82490_(-1);
                    Vec3 push = n.m_82490_(0.55).m_82549_(f.m_82490_(0.25));
                    p.m_20334_(push.f_82479_, 0.58, push.f_82481_);
                    p.f_19789_ = 0;
                    dust(p.m_9236_(), p.m_20182_().m_82546_(n.m_82490_(0.3)).m_82520_(0, 0.4, 0), 8, 0.08);
                }
            }
            case 12 -> {
                double top = m.mantleTop;
                // A NaN ledge top means no ledge was found when the move began, so the mantle is
                // dropped.
                if (Double.isNaN(top)) { m.moveKind = -1; return; }
                p.f_19789_ = 0;
                // rise to the ledge top until 0.4s, then move forward once over it
                double ty = t < 0.1f ? Math.max(m.mantleFrom.f_82480_, top - 1.45)
                        : t < 0.4f ? Mth.m_14139_(PlayerAnim.smooth((t - 0.1f) / 0.3f), Math.max(m.mantleFrom.f_82480_, top - 1.45), top + 0.02)
                        : top + 0.02;
                // The climb speed is clamped to -0.10..0.55 per tick, so a large height gap never
                // launches the player.
                double vy = Mth.m_14008_(ty - p.m_20186_(), -0.10, 0.55);
                boolean over = p.m_20186_() >= top - 0.05;
                double fwd = over ? (t < 0.58f ? 0.20 : 0.06) : 0;
                p.m_20334_(f.f_82479_ * fwd, over && t >= 0.4f ? Math.min(v.f_82480_, 0) : vy, f.f_82481_ * fwd);
                // After 0.2s, ending up more than 0.3 below the start without clearing the top
                // cancels the mantle.
                if (t > 0.2f && !over && p.m_20186_() < m.mantleFrom.f_82480_ - 0.3) m.moveKind = -1;
            }
            // Dodge-style move 16: only tick 2 gets a boost, with 60% of current speed plus 0.38
            // blocks/tick forward and an upward speed of at least 0.12.
            case 16 -> {
                if (tick == 2) p.m_20334_(v.f_82479_ * 0.6 + f.f_82479_ * 0.38, Math.max(v.f_82480_, 0.12), v.f_82481_ * 0.6 + f.f_82481_ * 0.38);
            }
            default -> {}
        }
    }

    // ---------------------------------------------------------------- packet application

    /** Server tells us which move a player is doing. */
    public static void sync(int id, byte mv, byte dir, float st) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(id);
        if (!(e instanceof AbstractClientPlayer p)) return;
        PlayerMotion m = PlayerMotion.of(p);
        int now = PlayerClient.ticks();

        if (p == mc.f_91074_) {
            stamina = st;   // authoritative stamina
            if (mv == -1) {
                // A -1 reply only undoes our prediction when the move still running is the one we
                // asked for; an unrelated -1 just clears pending.
                if (m.pending != -1 && m.moveKind == m.pending) {
                    // server denied the move we started: undo the predicted start + spent cooldown
                    if (m.moveKind == 11) m.airKicks = Math.max(0, m.airKicks - 1);
                    // Setting the cooldown to now makes the move usable again at once, since
                    // request only refuses while now is before cd.
                    m.cd[m.moveKind] = now;
                    m.moveKind = -1;
                    denied(p instanceof LocalPlayer lp ? lp : null, now);
                }
                m.pending = -1;
                return;
            }
            // A server echo of the move we are already predicting is a confirmation; calling begin
            // again would restart its timer and replay its sound.
            if (mv == m.pending && mv == m.moveKind) { m.pending = -1; return; }   // confirm: already predicting
        }
        if (mv == -1) { m.moveKind = -1; return; }
        begin(p, m, mv, dir, now, false);
    }

    /** Authoritative stamina from the server. */
    public static void stamina(float v) {
        stamina = v;
    }

    /** Authoritative stamina; an exhausted glide also locks the glider until stamina refills. */
    public static void stamina(float v, boolean exhausted) {
        stamina(v);
        if (exhausted) GliderClient.setLocked(true);
    }

    /** True while a hit's daze holds the player. */
    public static boolean stunned(Player p) {
        return DAZED.getOrDefault(p.m_19879_(), 0L) > PlayerClient.ticks();
    }

    /** The server reports an unaware mob in takedown reach of the sneaking or prone local player. */
    public static boolean backstabReady() {
        return backstab;
    }

    /** A player's stealth state from the server: the prone flag, and the backstab prompt when it is ours. */
    public static void stealth(int id, boolean prone, boolean backstabReady) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer p)) return;
        PlayerMotion.of(p).remoteProne = prone;
        if (p == mc.f_91074_) backstab = backstabReady;
    }

    /** Sets the local player's prone state as the client knows it. */
    public static void setLocalProne(LocalPlayer p, PlayerMotion m, boolean prone) {
        m.remoteProne = prone;
    }

    /** All visual/feedback consequences of a confirmed hit (including cross-player). */
    public static void hit(int attacker, int target, byte mv, double x, double y, double z, byte flags, int stun) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity a = mc.f_91073_.m_6815_(attacker);
        Entity t = target >= 0 ? mc.f_91073_.m_6815_(target) : null;
        Vec3 at = new Vec3(x, y, z);
        int now = PlayerClient.ticks();
        boolean self = a == mc.f_91074_;
        float k = PlayerAnimConfig.intensity();

        // Flag 0x10 and then flag 8 each return early, so a hit with both only shows the
        // perfect-dodge effect.
        if ((flags & 0x10) != 0) {
            // perfect dodge: pale blue ring + glow, brief success feedback
            for (int i = 0; i < 14; i++)
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_, x + (Math.random() - .5) * .8, y + (Math.random() - .5) * 1.2, z + (Math.random() - .5) * .8, 0, 0.02, 0);
            ring(at.m_82520_(0, -0.9, 0), 0.3f, 1.6f, 10, 0xBFE8FF);
            if (self) { PlayerClient.kick(0.6f); PlayerFx.flash(0.35f, 0xBFE8FF); }
            return;
        }
        if ((flags & 8) != 0) {
            PlayerFx.burst(at, 34, 0xFFE08A, 0.45f);   // yellow stars
            ring(at, 0.1f, 1.2f, 7, 0xFFF2C0);
            // The daze and the stars both last stun ticks from now.
            if (t != null) { STARS.put(t.m_19879_(), (long) now + stun); DAZED.put(t.m_19879_(), (long) now + stun); }
            if (self || t == mc.f_91074_) { PlayerClient.kick(1.6f); PlayerClient.hitStop(4); PlayerFx.flash(0.6f, 0xFFE08A); }
            return;
        }
        // Move 4 without a target is a ground slam; its ring radius grows by 0.05 per stun tick,
        // 2.6 at zero.
        if (mv == 4 && t == null) {
            // ground slam: ground shockwave + upward block debris + camera kick
            BlockState s = mc.f_91073_.m_8055_(BlockPos.m_274561_(x, y - 0.2, z));
            float r = 2.6f + stun * 0.05f;
            for (int i = 0; i < 48; i++) {
                double ang = i / 48.0 * Math.PI * 2;
                double sp = 0.25 + Math.random() * 0.2;
                if (!s.m_60795_()) mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, s),
                        x + Math.cos(ang) * 0.6, y + 0.1, z + Math.sin(ang) * 0.6,
                        Math.cos(ang) * sp, 0.15 + Math.random() * 0.2, Math.sin(ang) * sp);
            }
            for (int i = 0; i < 10; i++)
                mc.f_91073_.m_7106_(ParticleTypes.f_123759_, x, y + 0.1, z, (Math.random() - .5) * 0.4, 0.02, (Math.random() - .5) * 0.4);
            ring(new Vec3(x, y + 0.05, z), 0.4f, r, 12, 0xFFFFFF);
            ring(new Vec3(x, y + 0.05, z), 0.2f, r * 0.6f, 9, 0xC8D8E0);
            // Camera kick falls off linearly with distance and is zero at 12 blocks or more.
            if (a != null && a.m_20270_(mc.f_91074_) < 12) PlayerClient.kick(2.4f * (1 - a.m_20270_(mc.f_91074_) / 12f));
            if (self) PlayerClient.hitStop(3);
            return;
        }
        boolean heavy = mv == 5 || mv == 1 || mv == 15 || (flags & 1) != 0;
        PlayerFx.burst(at, (int) ((heavy ? 30 : 16) * k), mv == 5 ? 0xFFB070 : 0xFFFFFF, heavy ? 0.4f : 0.28f);
        ring(at, 0.1f, heavy ? 1.4f : 0.9f, heavy ? 8 : 6, 0xFFFFFF);
        BlockState below = t != null
                ? mc.f_91073_.m_8055_(t.m_20183_().m_7495_()) : null;
        if (below != null && !below.m_60795_() && (mv == 2 || mv == 5 || heavy)) {
            for (int i = 0; i < 12; i++)
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, below),
                        t.m_20185_() + (Math.random() - .5), t.m_20186_() + 0.1, t.m_20189_() + (Math.random() - .5),
                        (Math.random() - .5) * 0.2, 0.15, (Math.random() - .5) * 0.2);
        }
        if ((flags & 1) != 0) for (int i = 0; i < 10; i++)
            mc.f_91073_.m_7106_(ParticleTypes.f_123797_, x, y, z, (Math.random() - .5) * 0.6, Math.random() * 0.4, (Math.random() - .5) * 0.6);
        if ((flags & 2) != 0) PlayerFx.burst(at, 24, 0xC0A070, 0.35f);
        if ((flags & 4) != 0) {
            for (int i = 0; i < 20; i++)   // dark-red pulse around the hit point
                mc.f_91073_.m_7106_(new DustParticleOptions(
                        new Vector3f(0.7f, 0.05f, 0.05f), 1.4f),
                        x + (Math.random() - .5) * 0.6, y + (Math.random() - .5) * 0.6, z + (Math.random() - .5) * 0.6, 0, 0.05, 0);
        }
        if (t != null && stun > 0) {
            DAZED.put(t.m_19879_(), (long) now + stun);
            // Stuns shorter than 12 ticks daze without drawing stars.
            if (stun >= 12) STARS.put(t.m_19879_(), (long) now + stun); // longer stuns also get the yellow stars
        }

        // player victims flinch
        if (t instanceof AbstractClientPlayer vp) PlayerMotion.of(vp).flinch(now, a, heavy ? 1.0f : 0.7f);

        // camera feedback
        if (self) {
            PlayerClient.kick((heavy ? 2.2f : 1.2f) * k);
            PlayerClient.hitStop(heavy ? 4 : 2);
            PlayerFx.flash(heavy ? 0.55f : 0.35f, mv == 5 ? 0xFFB070 : 0xFFFFFF);
        } else if (t == mc.f_91074_) {
            PlayerClient.kick(1.8f);   // we got hit
        }
    }

    // ---------------------------------------------------------------- anime effects

    static void startFx(AbstractClientPlayer p, byte mv, byte dir) {
        if (!PlayerAnimConfig.speedLines()) return;
        Level lvl = p.m_9236_();
        switch (mv) {
            case 1, 11 ->
                dust(lvl, p.m_20182_().m_82520_(0, 0.05, 0), 10, 0.1);
            case 7, 8 -> dust(lvl,
                    p.m_20182_().m_82520_(0, 0.05, 0), 7, 0.07);
            case 9 -> {
                Vec3 a = p.m_146892_().m_82549_(p.m_20252_(1.0f).m_82490_(0.6)).m_82520_(0, -0.3, 0);
                lvl.m_7106_(ParticleTypes.f_175830_, a.f_82479_, a.f_82480_, a.f_82481_, 0, 0, 0);
            }
            case 3 -> {
                for (int i = 0; i < 8; i++)
                    lvl.m_7106_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                            (Math.random() - .5) * 0.1, 0.05, (Math.random() - .5) * 0.1);
            }
            case 12 -> dust(lvl, p.m_20182_().m_82549_(MoveWorld.horizontalLook(p).m_82490_(0.5)).m_82520_(0, 1.4, 0), 6, 0.04);
            case 13 -> {
                dust(lvl, p.m_20182_().m_82520_(0, 0.05, 0), 14, 0.12);
                ring(p.m_20182_().m_82520_(0, 0.05, 0), 0.2f, 1.2f, 8, 0xD0D0D0);
            }
            default -> {}
        }
    }

    /** Little dust puff using the block under the given point. */
    static void dust(Level lvl, Vec3 at, int n, double sp) {
        BlockState s = lvl.m_8055_(
                BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.2, at.f_82481_));
        for (int i = 0; i < n; i++) {
            double a = Math.random() * Math.PI * 2;
            if (!s.m_60795_()) lvl.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, s),
                    at.f_82479_ + Math.cos(a) * 0.3, at.f_82480_, at.f_82481_ + Math.sin(a) * 0.3, Math.cos(a) * sp, 0.06, Math.sin(a) * sp);
            else lvl.m_7106_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_, at.f_82481_, Math.cos(a) * sp * 0.3, 0.01, Math.sin(a) * sp * 0.3);
        }
    }

    static void ring(Vec3 p, float r0, float r1, int life, int color) {
        // Rings are capped at about 40 at once; extra ones are dropped.
        if (!PlayerAnimConfig.trails() || RINGS.size() > 40) return;
        Ring r = new Ring(); r.p = p; r.r0 = r0; r.r1 = r1; r.life = life; r.color = color;
        RINGS.add(r);
    }

    static void tickFx(int now) {
        RINGS.removeIf(r -> ++r.age > r.life);
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world clears both maps, since their entity ids no longer apply.
        if (mc.f_91073_ == null) { STARS.clear(); DAZED.clear(); return; }
        // Stars are also dropped once their entity is gone, while a daze stays until it runs out.
        STARS.entrySet().removeIf(en -> en.getValue() < now || mc.f_91073_.m_6815_(en.getKey()) == null);
        DAZED.entrySet().removeIf(en -> en.getValue() < now);
        cdFlash = Math.max(0, cdFlash - 0.1f);
        int drawn = 0;
        if (now % 3 == 0) for (Map.Entry<Integer, Long> en : STARS.entrySet()) {
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            // Our own stars are skipped in first person, and stars on entities beyond 32 blocks
            // are skipped.
            if (e == null || e == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                    || mc.f_91074_ != null && e.m_20280_(mc.f_91074_) > 32 * 32) continue;
            // At most 12 entities draw stars per pass, and passes run every third tick.
            if (++drawn > 12) break;
            double a = now * 0.45 + en.getKey();
            mc.f_91073_.m_7106_(ParticleTypes.f_175830_, e.m_20185_() + Math.cos(a) * 0.45, e.m_20186_() + e.m_20206_() + 0.25,
                    e.m_20189_() + Math.sin(a) * 0.45, 0, 0, 0);
        }
    }

    // ---------------------------------------------------------------- stamina gauge (drawn above vanilla HUD)

    public static final IGuiOverlay STAMINA = (gui, g, pt, w, h) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !MoveServer.enabled()
                || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        if (staminaVisible <= 0 && staminaFlash <= 0 && cdFlash <= 0) return;   // reserve's full & quiet: hide
        // Example: with 5 ticks left and no partial tick the alpha is 0.5.
        float a = Math.min(1, (staminaVisible - pt) / 10f);   // fade out over the last 10 ticks
        if (staminaFlash > 0) a = 1;
        int bw = 82, x = w / 2 - bw / 2;
        // The gauge moves up 10 pixels when armour is shown, and 10 more while underwater or
        // losing air.
        int y = h - 52 - (mc.f_91074_.m_21230_() > 0 ? 10 : 0);
        if (mc.f_91074_.m_204029_(FluidTags.f_13131_) || mc.f_91074_.m_20146_() < mc.f_91074_.m_6062_()) y -= 10;

        float f = Mth.m_14036_(staminaShown / 100f, 0, 1);
        float real = Mth.m_14036_(stamina / 100f, 0, 1);
        // Alpha is scaled to at most 200 and packed into the top byte of the colour.
        int al = (int) (a * 200) << 24;
        RenderSystem.enableBlend();
        g.m_280509_(x - 1, y - 1, x + bw + 1, y + 4, al | 0x0B0D10);
        // trailing "was" chunk (delayed) then the live bar
        int lag = (int) (bw * f), fill = (int) (bw * real);
        // The pale chunk is stamina just spent that the shown value has not caught up to.
        if (lag > fill) g.m_280509_(x + fill, y, x + lag, y + 3, al | 0xC8E0E8);
        int col = real < 0.25f ? 0xE05A4A : real < 0.5f ? 0xE0B050 : 0x8FE3F0;
        // The red flash toggles about every tenth of staminaFlash, so it blinks as the flash
        // fades.
        if (staminaFlash > 0 && (int) (staminaFlash * 10) % 2 == 0) col = 0xFF4030;
        g.m_280509_(x, y, x + fill, y + 3, al | col);
        g.m_280509_(x, y, x + fill, y + 1, (int) (a * 120) << 24 | 0xFFFFFF);   // top shine
        for (int i = 1; i < 5; i++) g.m_280509_(x + bw * i / 5, y, x + bw * i / 5 + 1, y + 3, (int) (a * 90) << 24);   // ticks every 20%
        if (cdFlash > 0) {   // move denied: flash the bracket edges
            int ca = (int) (cdFlash * 160) << 24;
            g.m_280509_(x - 1, y - 2, x + bw + 1, y - 1, ca | 0x9AA4AC);
            g.m_280509_(x - 1, y + 4, x + bw + 1, y + 5, ca | 0x9AA4AC);
        }
        // chain open-window shimmer: a faint sweep over the gauge while a combo hit can be chained
        PlayerMotion pm = PlayerMotion.of(mc.f_91074_);
        int nowT = PlayerClient.ticks();
        boolean chainOpen = pm.moveKind == 0 && pm.moveSeconds(pt, nowT) >= Moves.IMPACT[0]
                || pm.lastMove == 0 && nowT - pm.lastMoveEnd <= 14 && pm.moveKind == -1;
        if (chainOpen) {
            int gx0 = x + (int) ((nowT + pt) * 7f % bw);   // sweeping brighter segment
            g.m_280509_(Math.max(x, gx0 - 6), y - 1, Math.min(x + bw, gx0 + 6), y + 4, 0xC0FFFFFF);
        }
        // dazed: pulsing amber flash along the top of the gauge
        if (DAZED.getOrDefault(mc.f_91074_.m_19879_(), 0L) > nowT) {
            int da = (int) ((0.5f + 0.5f * Mth.m_14031_((nowT + pt) * 0.5f)) * 150) << 24;
            g.m_280509_(x - 1, y - 2, x + bw + 1, y - 1, da | 0xFFC040);
        }
        RenderSystem.disableBlend();
    };

    private static void unused(GuiGraphics g, Player p) {}
}
