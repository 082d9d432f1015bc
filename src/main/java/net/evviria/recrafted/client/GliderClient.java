/*
 * Runs the local player's glider once per client tick. tick decides whether to open, fold or
 * refuse the glider from the held item, airborne state, sneaking, server support and stamina.
 * While it is open, fly overwrites the player's motion with its own smoothed horizontal (hvx, hvz)
 * and vertical (vy) values and drains stamina. All flight state is static and is shared with the
 * Wind sound, which reads active and rising. Opening and folding are reported through send,
 * serverFold lets the server close the glider, and Gliders.setLocal mirrors active and rising on
 * every tick path.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.MovesItems;
import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.compat.ParagliderCompat;
import net.evviria.recrafted.glider.GliderItem;
import net.evviria.recrafted.glider.Gliders;
import net.evviria.recrafted.moves.GliderServer;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Glider client side: activation, exhaustion denial and a parachute-like
 * flight model steered by look direction and movement input.
 */
public final class GliderClient {

    public static final ResourceLocation OPEN =
            new ResourceLocation("recrafted_moves", "open");

    /**
     * Adds two client hooks: a colour handler that tints only tint index 0 with the dyeable
     * stack's colour (-1 otherwise), and the OPEN item property, which is 1 while the holder
     * glides with that stack and Paraglider does not block it.
     */
    static void init(IEventBus bus) {
        bus.addListener((RegisterColorHandlersEvent.Item e) ->
                e.register((s, t) -> t != 0 ? -1
                        : s.m_41720_() instanceof DyeableLeatherItem d ? d.m_41121_(s) : -1,
                        MovesItems.GLIDER.get()));
        bus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() ->
                ItemProperties.register(MovesItems.GLIDER.get(), OPEN,
                        (s, l, en, sd) -> en instanceof Player p
                                && Gliders.isHandGliding(p, s)
                                && !ParagliderCompat.blocksParagliding(p) ? 1f : 0f)));
    }

    // ===== flight state =====

    private static boolean active;
    private static boolean rising;
    /**
     * Velocity owned by the flight model: seeded from the player's motion in start and written
     * back over it on every fly tick.
     */
    private static double hvx, hvz, vy;
    /**
     * Tick count before which opening is refused; serverFold sets it 16 ticks ahead and exhausted
     * sets it 10 ahead.
     */
    private static int denyUntil;
    /**
     * jumpWas keeps last tick's jump key state for edge detection; lock blocks reopening after own
     * stamina ran out.
     */
    private static boolean jumpWas, lock;
    /**
     * Ticks since opening; the first few use softer easing.
     */
    private static int openTicks;
    /**
     * Kept so only one wind loop plays; a new one is made only after the old one stops.
     */
    private static Wind wind;

    public static boolean active() { return active; }

    /** Exhaustion lock: set after running out of own stamina (not with Paraglider stamina). */
    static boolean isLocked() { return lock; }

    static void setLocked(boolean v) { lock = v; }

    /** Server folded the glider for us. */
    public static void serverFold() {
        if (active) {
            active = false;
            rising = false;
            Gliders.setLocal(false, false);
        }
        // Set even when already folded, so a held jump or ongoing fall cannot reopen the glider at
        // once.
        denyUntil = PlayerClient.ticks() + 16;
    }

    static void tick(Minecraft mc, int now) {
        LocalPlayer p = mc.f_91074_;
        // With no local player every flight flag is cleared, so a glider cannot remain open across
        // a world change.
        if (p == null) {
            active = false;
            rising = false;
            Gliders.setLocal(false, false);
            return;
        }
        boolean jumpDown = mc.f_91066_.f_92089_.m_90857_();
        // True only on the tick the key goes down, so holding jump does not retrigger anything.
        boolean jumpPress = jumpDown && !jumpWas;
        jumpWas = jumpDown;

        // The request is consumed every tick, and it folds and notifies the server even when the
        // glider was not open.
        if (Gliders.takeFoldRequest()) {
            active = false;
            rising = false;
            send(false);
            foldSound(p);
        }

        boolean held = Gliders.findOwnGliderHand(p) != null;
        // inWeb combines a player flag with a block check at the player's position; either one
        // prevents gliding.
        boolean inWeb = p.f_146808_
                || p.m_9236_().m_8055_(p.m_20183_()).m_60713_(Blocks.f_50033_);
        // free holds only when the ten negated checks are all false and the final check is true.
        boolean free = !p.m_20096_() && !p.m_20069_() && !p.m_20077_()
                && !inWeb && !p.m_6117_() && !p.m_6147_()
                && !p.m_150110_().f_35935_ && !p.m_21255_() && !p.m_20159_()
                && !p.m_5833_() && p.m_6084_();

        boolean blocked = ParagliderCompat.blocksParagliding(p);
        boolean sneak = p.m_6144_();
        // Without the mod on the server, an open glider folds and no new one starts.
        boolean server = MovesNetwork.serverHasMod();
        boolean pg = ParagliderCompat.usesParagliderStamina(p);

        // the lock is released once stamina has refilled (or Paraglider owns stamina)
        if (lock && (pg || MoveClient.stamina >= 99.5f)) lock = false;
        // The first check skips stamina entirely. With Paraglider stamina, the wheel's depletion
        // decides. Otherwise the lock must be clear and stamina above 0.5, so 0.4 fails. After
        // exhaustion this stays false until stamina reaches 99.5.
        boolean staminaOk = p.m_7500_()
                || (pg ? !ParagliderCompat.isDepleted(p)
                        : !lock && MoveClient.stamina > 0.5f);

        // Losing the item, leaving the air, being blocked, sneaking or losing the server folds
        // normally; running out of stamina goes through exhausted, which also sets the lock and
        // the delay.
        if (active) {
            if (!held || !free || blocked || sneak || !server) stop(p);
            else if (!staminaOk) exhausted(p, now, pg);
        } else if (held && free && !blocked && !sneak && server
                && now >= denyUntil && p.m_20184_().f_82480_ < 0.02) {
            // Opens automatically once f_19789_ exceeds 1.75, or on a fresh jump press. Without
            // stamina only a jump press gives feedback, so an automatic open fails silently.
            if (p.f_19789_ > 1.75f || jumpPress) {
                if (staminaOk) start(p);
                else if (jumpPress) {
                    MoveClient.denied(p, now);
                    MoveClient.staminaFlash = 1f;
                    if (pg) ParagliderCompat.keepWheelVisible(p);
                }
            }
        } else if (!held && jumpPress && free && !blocked && !sneak && p.f_19789_ > 0.25f
                && (GliderItem.isBroken(p.m_21205_())
                || GliderItem.isBroken(p.m_21206_()))) {
            // Only a broken glider is held: a jump in the air gives the denied feedback and the
            // broken-glider message instead of nothing.
            MoveClient.denied(p, now);
            p.m_5661_(
                    Component.m_237115_("item.recrafted_moves.glider.tip.broken"), true);
        }

        if (active) fly(p, pg);
        Gliders.setLocal(active, rising);
    }

    private static void start(LocalPlayer p) {
        // Seeding from the current motion keeps momentum when opening. The six particles sit 60
        // degrees apart on a 0.9-radius ring.
        active = true;
        openTicks = 0;
        Vec3 v = p.m_20184_();
        hvx = v.f_82479_;
        hvz = v.f_82481_;
        vy = v.f_82480_;
        send(true);
        p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 1.6, p.m_20189_(),
                SoundEvents.f_11674_, SoundSource.PLAYERS, 0.8f, 1.15f, false);
        for (int i = 0; i < 6; i++) {
            double a = i / 6.0 * Math.PI * 2;
            p.m_9236_().m_7106_(ParticleTypes.f_123796_,
                    p.m_20185_() + Math.cos(a) * 0.9, p.m_20186_() + 2.4,
                    p.m_20189_() + Math.sin(a) * 0.9,
                    Math.cos(a) * 0.03, -0.02, Math.sin(a) * 0.03);
        }
        Minecraft mc = Minecraft.m_91087_();
        // A wind loop that is still fading is reused, and it fades back in because it reads active
        // again.
        if (wind == null || wind.m_7801_()) {
            wind = new Wind(p);
            mc.m_91106_().m_120367_(wind);
        }
    }

    private static void stop(LocalPlayer p) {
        active = false;
        rising = false;
        send(false);
        foldSound(p);
    }

    private static void exhausted(LocalPlayer p, int now, boolean pg) {
        stop(p);
        // The lock applies only to the mod's own stamina; with Paraglider, the wheel's depletion
        // gates reopening instead.
        lock = !pg;
        // The 10-tick cooldown stops a still-falling player from reopening on the very next tick.
        denyUntil = now + 10;
        MoveClient.staminaFlash = 1f;
        MoveClient.staminaVisible = 40;
        if (pg) ParagliderCompat.keepWheelVisible(p);
        p.m_6330_(MovesSounds.P_EXHAUSTED.get(), SoundSource.PLAYERS, 0.55f,
                0.95f + p.m_217043_().m_188501_() * 0.1f);
        PlayerMotion.of(p).gasp = now;
    }

    private static void foldSound(LocalPlayer p) {
        p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 1.6, p.m_20189_(),
                SoundEvents.f_11678_, SoundSource.PLAYERS, 0.6f, 1.3f, false);
    }

    private static void send(boolean on) {
        MovesNetwork.toServer(new MovePackets.Glide(on));
    }

    // ===== parachute physics =====

    private static void fly(LocalPlayer p, boolean pg) {
        // Incremented first, so the first fly tick sees 1.
        openTicks++;
        Vec3 v = p.m_20184_();

        // right after being hurt, take over the knockback velocity
        if (p.f_20916_ > 0 && p.f_20917_ > 0 && p.f_20916_ >= p.f_20917_ - 1) {
            // Only on the hurt tick and the one after does real velocity replace the model's. vy
            // keeps the larger value, so knockback can lift the player but never pull them down.
            hvx = v.f_82479_;
            hvz = v.f_82481_;
            vy = Math.max(vy, v.f_82480_);
        }
        // on a horizontal collision adopt the actual (blocked) horizontal velocity
        if (p.f_19862_) {
            // Without this, the stored speed would keep pushing into the wall.
            hvx = v.f_82479_;
            hvz = v.f_82481_;
        }
        // A vertical collision while climbing cancels the climb.
        if (p.f_19863_ && vy > 0) vy = 0;

        float lift = Gliders.lift(p.m_9236_(), p);
        // Any positive lift selects the rising branch below.
        rising = lift > 0;

        // horizontal: ease toward a target velocity from look direction and input
        float yaw = p.m_146908_() * 0.017453292F;
        // Forward and strafe unit vectors from yaw in radians.
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double lx = Mth.m_14089_(yaw), lz = Mth.m_14031_(yaw);
        float fwd = p.f_108618_.f_108567_, str = p.f_108618_.f_108566_;
        // diving forward boosts glide speed (and trades altitude for it)
        float dive = Mth.m_14036_((p.m_146909_() - 25f) / 45f, 0f, 1f);
        // Example: fwd 1 at pitch 70 gives dive 1 and a speed of 0.235+0.115+0.08 = 0.43. Holding
        // back at level pitch (fwd -1) gives 0.125.
        double speed = 0.235 + (fwd > 0 ? 0.115 * fwd : 0.11 * fwd) + 0.08 * dive;
        // holding back while rising bleeds most of the forward speed
        if (rising && fwd < -0.1f) speed = Math.max(0.04, speed * 0.32);
        double tx = fx * speed + lx * str * 0.085;
        double tz = fz * speed + lz * str * 0.085;
        // Closes 5% of the gap on open ticks 1 to 5, then 8.5%, so speed builds gradually.
        double k = openTicks < 6 ? 0.05 : 0.085;
        hvx += (tx - hvx) * k;
        hvz += (tz - hvz) * k;

        // vertical: lift carries you up, otherwise ease toward a slow sink rate
        if (rising) {
            // Falling speed is damped first, so lift recovers from a dive quickly.
            if (vy < 0) vy *= 0.65;
            // The climb grows by 0.05+0.045*lift per tick, up to a cap of 0.26+0.14*lift; for
            // example, lift 1 caps at 0.40.
            vy = Math.min(0.26 + 0.14 * lift, vy + 0.05 + 0.045 * lift);
            // Every third tick, one particle spawns within 0.7 horizontally, drifting up faster
            // with stronger lift.
            if (openTicks % 3 == 0) {
                double ox = (p.m_217043_().m_188500_() - 0.5) * 1.4;
                double oz = (p.m_217043_().m_188500_() - 0.5) * 1.4;
                p.m_9236_().m_7106_(p.m_217043_().m_188499_()
                        ? ParticleTypes.f_123790_ : ParticleTypes.f_123796_,
                        p.m_20185_() + ox, p.m_20186_() - 0.2, p.m_20189_() + oz,
                        0.0, 0.08 + 0.06 * lift, 0.0);
            }
        } else {
            // The sink target is -0.072, or -0.055 when holding back, minus up to 0.09 for a dive;
            // a full dive gives -0.162.
            double target = (fwd < -0.1f ? -0.055 : -0.072) - 0.09 * dive;
            // Falling faster than the target eases back by 20%, then 30% of the gap. A slower sink
            // drops by at most 0.03+0.02*dive per tick without passing the target.
            if (vy < target) vy += (target - vy) * (openTicks < 4 ? 0.2 : 0.3);
            else vy = Math.max(target, vy - 0.03 - 0.02 * dive);
        }

        // apply the velocity and clear the fall distance
        p.m_20334_(hvx, vy, hvz);
        p.m_183634_();

        if (!p.m_7500_()) {
            // Uses GliderServer's rate, so both sides compute the same drain.
            float cost = GliderServer.drainPerTick(rising);
            if (pg) {
                // wheel drain is 2x recrafted (same scale overall): spend every other tick
                if (openTicks % 2 == 0) ParagliderCompat.consumeStamina(p, cost * 2f);
                // mirror the wheel so the bars agree within a tick
                MoveClient.stamina = ParagliderCompat.toRecraftedPercent(p);
            } else {
                // Own stamina floors at 0. On each flying tick, regeneration is pushed 14 ticks
                // ahead and the bar stays visible for 40 ticks.
                MoveClient.stamina = Math.max(0f, MoveClient.stamina - cost);
                MoveClient.regenAt = PlayerClient.ticks() + 14;
                MoveClient.staminaVisible = 40;
            }
        }
    }

    /** Wind loop synced to airspeed + lift. */
    private static final class Wind extends AbstractTickableSoundInstance {
        /**
         * The loop follows this player's position each tick.
         */
        private final LocalPlayer player;
        private int time;

        Wind(LocalPlayer p) {
            super(SoundEvents.f_11886_, SoundSource.PLAYERS, SoundInstance.m_235150_());
            player = p;
            f_119578_ = true;
            f_119579_ = 0;
            // f_119573_ starts at 0.01 and is eased toward a speed-based target in m_7788_.
            f_119573_ = 0.01f;
            f_119582_ = false;
        }

        @Override
        public void m_7788_() {
            time++;
            // After removal or folding, f_119573_ drops 0.05 per tick and m_119609_ fires at zero.
            // From the 0.54 maximum this takes at most 11 ticks, after which GliderClient can
            // start a fresh loop.
            if (player.m_213877_() || !active) {
                f_119573_ = Math.max(0f, f_119573_ - 0.05f);
                if (f_119573_ <= 0f) m_119609_();
                return;
            }
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20186_();
            f_119577_ = player.m_20189_();
            float speed = (float) player.m_20184_().m_82553_();
            // Grows with speed squared: speed 0.3 gives 0.234. The result is clamped to 0.04–0.45
            // and raised 20% while rising.
            float target = Mth.m_14036_(speed * speed * 2.6f, 0.04f, 0.45f)
                    * (rising ? 1.2f : 1f);
            // Ramps over the first 12 ticks, then closes 20% of the gap per tick.
            float fadeIn = Math.min(1f, time / 12f);
            f_119573_ += (target * fadeIn - f_119573_) * 0.2f;
            // Ranges from 0.75 at rest to 1.05 at speed 1 or more.
            f_119574_ = 0.75f + Mth.m_14036_(speed, 0f, 1f) * 0.30f;
        }
    }
}
