/*
 * Runs a client-side dive state machine, called once per tick through tick(). A dive starts while
 * airborne and falling with the view tilted down towards deep water. It ends on landing, on losing
 * the free flag, on raising the view, or when several other player-state checks hold. Touching
 * water while diving calls enter(), which sets up a glide that then tops up speed along a stored
 * direction for up to GLIDE_TICKS in-water ticks. lookPitch() and deepWaterAhead() feed the start
 * test, and reset() clears the dive and the glide.
 */
package net.evviria.recrafted.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side dive: falling while looking down at deep water starts a dive.
 * On reaching the water, part of the fall speed is carried along the look
 * direction for a few ticks.
 */
final class DiveClient {

    static final float MIN_FALL = 3.0f;   // you must be already dropping
    static final float MIN_PITCH = 50.0f; // looking down
    static final float KEEP_PITCH = 35.0f;// pitch needed to keep the dive
    static final double MAX_GLIDE = 0.9;  // speed cap, never faster than this
    static final double KEEP = 0.6;       // share of the entry speed that is kept
    static final int GLIDE_TICKS = 10;

    private static boolean diving;
    private static int glide;
    private static Vec3 glideDir = Vec3.f_82478_;
    private static double glideSpeed;
    /** Last dive entry tick and the glide speed it gave. */
    static volatile int lastEntry = -1000;
    static volatile double lastGlide;
    /** Fall state while airborne, for debugging. */
    static volatile String debug = "";

    private DiveClient() {}

    static boolean tick(Minecraft mc, LocalPlayer p, int now, boolean free) {
        // Debug text is refreshed only while airborne, out of water and with a fall distance above
        // 1.
        if (!p.m_20096_() && !p.m_20069_() && p.f_19789_ > 1) {
            debug = String.format(Locale.ROOT,
                "fall %.1f, pitch %.0f, free %b, water %b, movement %b",
                p.f_19789_, lookPitch(p), free, deepWaterAhead(p), PlayerAnimConfig.movement());
        }
        if (diving) {
            // Entry and the first glide tick happen in the same call: with glide at 10, k equals
            // glideSpeed, which matches the set velocity, so nothing is added and glide drops to
            // 9.
            if (p.m_20069_()) {
                enter(p, now);
            } else if (!free || p.m_20096_() || lookPitch(p) < KEEP_PITCH
                    || p.m_21255_() || p.m_150110_().f_35935_ || p.m_20159_()
                    || p.m_6147_()) {
                diving = false;
            }
        } else if (free && PlayerAnimConfig.movement() && !p.m_20096_()
                && !p.m_20069_() && !p.m_21255_()
                && !p.m_150110_().f_35935_ && !p.m_20159_()
                && p.f_19789_ >= MIN_FALL && lookPitch(p) >= MIN_PITCH
                && deepWaterAhead(p)) {
            // Starting needs a pitch of at least 50, but keeping the dive needs only 35, so a dive
            // started at 50 survives the view lifting to 35.
            diving = true;
        }

        // After entry, keep pushing along the dive direction while in water,
        // fading out over GLIDE_TICKS.
        if (glide > 0) {
            if (p.m_20069_() && !p.m_20159_()) {
                // With glideSpeed 0.9, k is 0.9 at glide 10 and 0.45 at glide 5.
                double k = glideSpeed * glide / (double) GLIDE_TICKS;
                Vec3 v = p.m_20184_();
                double along = v.m_82526_(glideDir);
                // Only the shortfall along glideDir is added, so the push never slows a player
                // already moving faster that way.
                if (along < k) p.m_20256_(v.m_82549_(glideDir.m_82490_(k - along)));
                p.m_6858_(true);   // sprint so the player swims
                glide--;
            } else {
                // Leaving water or riding cancels the rest of the glide.
                glide = 0;
            }
        }
        return diving;
    }

    /** Water reached while diving: carry part of the speed along the look
        direction and splash. */
    private static void enter(LocalPlayer p, int now) {
        diving = false;
        double sp = p.m_20184_().m_82553_();
        // Entry speed 1.2 keeps 0.72; speed 2.0 would keep 1.2 but is capped to 0.9.
        glideSpeed = Math.min(MAX_GLIDE, sp * KEEP);
        glideDir = p.m_20154_();
        glide = GLIDE_TICKS;
        lastEntry = now;
        lastGlide = glideSpeed;
        // Velocity is replaced outright, so any sideways motion at entry is dropped.
        p.m_20256_(glideDir.m_82490_(glideSpeed));
        p.m_6858_(true);
        // Twelve particles are spread ±0.4 horizontally and 0 to 1.2 up, each moving at a fifth of
        // the glide direction.
        for (int i = 0; i < 12; i++) {
            p.m_9236_().m_7106_(ParticleTypes.f_123795_,
                p.m_20185_() + (p.m_217043_().m_188500_() - 0.5) * 0.8,
                p.m_20186_() + p.m_217043_().m_188500_() * 1.2,
                p.m_20189_() + (p.m_217043_().m_188500_() - 0.5) * 0.8,
                glideDir.f_82479_ * 0.2, glideDir.f_82480_ * 0.2, glideDir.f_82481_ * 0.2);
        }
    }

    /** The camera pitch in free-look third person, otherwise the player's
        own pitch. */
    static float lookPitch(LocalPlayer p) {
        // In free-look third person, the player's own pitch can differ from the view, so the dive
        // follows the camera.
        return ThirdPersonCamera.active() && ThirdPersonCamera.freeLook()
            ? ThirdPersonCamera.camPitch() : p.m_146909_();
    }

    /** Traces up to 24 blocks along the current motion and checks that it
        hits water at least two blocks deep. */
    static boolean deepWaterAhead(LocalPlayer p) {
        Vec3 v = p.m_20184_();
        // A speed below 0.01 gives no usable direction for the trace.
        if (v.m_82556_() < 1e-4) return false; // not actually moving
        // Just above the feet.
        Vec3 from = p.m_20182_().m_82520_(0, 0.1, 0);
        // Normalising first makes the trace always 24 blocks long, whatever the speed.
        Vec3 to = from.m_82549_(v.m_82541_().m_82490_(24.0));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        // Fluids are included in the trace, so the water surface itself can be the hit position
        // checked below.
        if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
        BlockPos at = hit.m_82425_();
        // Water at the hit and one block below it.
        return p.m_9236_().m_6425_(at).m_205070_(FluidTags.f_13131_)
            && p.m_9236_().m_6425_(at.m_7495_()).m_205070_(FluidTags.f_13131_);
    }

    /**
     * Leaves glideDir, glideSpeed and the last-entry values as they were; they are overwritten on
     * the next entry.
     */
    static void reset() { diving = false; glide = 0; }
}
