/*
 * Applies OpenAL EFX low-pass and reverb to sounds that are VoiceClient.Line instances. On the
 * main thread, tick ray-casts around each nearby speaker and stores the results in a shared
 * concurrent cache, which env and muffle read to give per-line values. On the sound thread,
 * sourceStarted reads those values from the line, builds the filters and four reverb slots through
 * init on first need, and attaches them to the channel's source id found by reflection. Sources it
 * filtered are kept in TOUCHED so that the next other sound on them is reset, and the shared
 * failed flag switches the whole path off.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.audio.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.fml.ModList;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * OpenAL EFX muffling and reverb that only acts on VoiceClient lines. A source
 * we filter is remembered and its filters are reset when the same source is
 * later used for another sound, so other game sounds play unchanged.
 *
 * Everything is best-effort: if no EFX device exists, or any setup/apply step
 * throws or reports an error, the effect switches off for good and voice plays
 * without filters.
 */
public final class VoiceFx {
    /** Immutable per-speaker reverb snapshot. */
    record Env(boolean under, float send, float decay) {
        /**
         * All-zero snapshot with under false; unlike the hit-nothing result of measure, it does
         * not carry the speaker's under flag.
         */
        static final Env DRY = new Env(false, 0f, 0f);
    }

    /**
     * Keyed by the speaker's m_19879_ value, the same int that tick's cleanup passes to m_6815_; a
     * concurrent map because tick writes it while env may read it.
     */
    private static final Map<Integer, Env> ENV = new ConcurrentHashMap<>();
    /** Reverb probe directions: the six axes and the eight diagonals, unit length. */
    private static final Vec3[] RAYS;
    private static final double RAY_LEN = 24.0;

    static {
        // The first loop adds 3 axes times 2 signs, giving 6 rays; the second adds 2×2×2 = 8
        // corners, so n reaches exactly 14.
        Vec3[] r = new Vec3[14]; int n = 0;
        for (int a = 0; a < 3; a++) for (int s = -1; s <= 1; s += 2)
            r[n++] = new Vec3(a == 0 ? s : 0, a == 1 ? s : 0, a == 2 ? s : 0);
        for (int x = -1; x <= 1; x += 2) for (int y = -1; y <= 1; y += 2) for (int z = -1; z <= 1; z += 2)
            r[n++] = new Vec3(x, y, z).m_82541_();
        RAYS = r;
    }

    private VoiceFx() {}

    // ── per-speaker tracking (main thread) ──────────────────────────────────

    /** Slow reverb re-probe: every 10 ticks per speaker within 32 blocks of the
     *  camera. Far speakers keep their last snapshot. */
    static void tick(Minecraft mc, int now) {
        // With no level or with the effect off, the cache is emptied so stale snapshots are not
        // reused once it turns back on.
        if (mc.f_91073_ == null || !enabled()) { ENV.clear(); return; }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (Player pl : mc.f_91073_.m_6907_()) {
            if (!(pl instanceof AbstractClientPlayer ac)) continue;
            // The bound is 32*32, so the check compares a squared distance against the 32-block
            // radius.
            if (ac.m_20238_(cam) >= 32 * 32) continue;
            // Adding the id staggers speakers across ticks: id 23 is probed at now 27, 37, 47 and
            // so on, spreading ray casts instead of probing everyone on one tick.
            if ((now + ac.m_19879_()) % 10 == 0) ENV.put(ac.m_19879_(), measure(mc.f_91073_, ac));
        }
        // Every 200 ticks, entries whose id m_6815_ no longer resolves (returns null) are dropped.
        if (now % 200 == 0) ENV.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }

    /** Cached snapshot; measured on the spot for speakers not yet seen. */
    static Env env(AbstractClientPlayer p) {
        Env e = ENV.get(p.m_19879_());
        // A miss is measured without being stored, so every call for an uncached speaker repeats
        // all 14 ray casts.
        return e != null ? e : measure(p.m_9236_(), p);
    }

    /**
     * Environment reverb for a speaker: the fraction of probe rays that hit a
     * block sets the send (reduced under open sky and against a close wall),
     * the average hit distance sets the decay.
     */
    static Env measure(Level l, Player p) {
        boolean under = p.m_204029_(FluidTags.f_13131_);
        Vec3 eye = p.m_146892_();
        int hit = 0;
        double dist = 0;
        for (Vec3 d : RAYS) {
            Vec3 to = eye.m_82549_(d.m_82490_(RAY_LEN));
            BlockHitResult h = l.m_45547_(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            if (h.m_6662_() == HitResult.Type.BLOCK) {
                hit++;
                dist += h.m_82450_().m_82554_(eye);
            }
        }
        // Keeps the real under flag even though there is no reverb, so muffle still hears the
        // speaker as submerged.
        if (hit == 0) return new Env(under, 0f, 0f); // nothing in range — completely dry
        float closed = (float) hit / RAYS.length;
        float avg = (float) (dist / hit);
        // The sky test is done at the block above the eye position.
        boolean sky = l.m_45527_(BlockPos.m_274446_(eye).m_7494_());
        // partly open spaces stay drier than fully walled ones
        float send = (float) Math.pow(closed, 1.6) * (sky ? 0.25f : 1f);
        // far walls give a longer tail
        float decay = 0.5f + avg * 0.16f;
        // For example, all 14 rays hitting at an average of 1.5 give send 1 × 0.6 = 0.6 and decay
        // 0.74.
        if (avg < 2f) send *= 0.6f; // right up against a wall
        return new Env(under, Math.min(0.85f, send), Math.min(4.0f, decay));
    }

    /**
     * Muffle amount [0 clear … 1 fully muffled] for a speaker's line: full when
     * the speaker or the camera is under water, at least 0.55 when blocks lie
     * between the camera and another speaker.
     */
    static float muffle(AbstractClientPlayer speaker, Env env) {
        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        float m = env.under() ? 1f : 0f;
        // A camera in water muffles every speaker fully, whatever the speaker's own state.
        if (cam.m_167685_() == FogType.WATER) m = 1f; // underwater listener
        // Occlusion is skipped for the camera entity's own voice and when m is already 1, since
        // max(m, 0.55) could not change it.
        if (speaker != mc.m_91288_() && mc.f_91073_ != null && m < 1f) {
            // occlusion between the camera and the speaker's eyes
            Vec3 from = cam.m_90583_(), to = speaker.m_146892_();
            BlockHitResult h = mc.f_91073_.m_45547_(new ClipContext(from, to,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.m_91288_()));
            // A block hit counts only when the hit point's m_82557_ value from the speaker's eyes
            // exceeds 0.25, so a hit right at the target does not occlude.
            if (h.m_6662_() == HitResult.Type.BLOCK
                    && h.m_82450_().m_82557_(to) > 0.25) m = Math.max(m, 0.55f);
        }
        return m;
    }

    // ── sound events (sound-engine thread) ──────────────────────────────────

    static volatile float lastSend, lastMuffle;
    /**
     * Plain counter of filtered lines; lastSend and lastMuffle record the values of the most
     * recent one.
     */
    static int applied; // lines we actually filtered

    /** If this source plays a VoiceClient.Line, apply its filters; if it is a
     *  source we filtered before that now plays another sound, reset it. */
    static void sourceStarted(PlaySoundSourceEvent event) {
        if (failed) return;
        try {
            boolean voice = event.getSound() instanceof VoiceClient.Line;
            // With no remembered sources, there is nothing to reset for an ordinary sound, so the
            // reflective source lookup is skipped.
            if (!voice && TOUCHED.isEmpty()) return; // no filtered source left to reset
            int src = source(event.getChannel());
            // source returns -1 when no matching field exists, and it has then already set failed.
            if (src <= 0) return;
            if (!voice) {
                if (TOUCHED.remove(src)) reset(src); // our source reused for another sound
                return;
            }
            VoiceClient.Line line = (VoiceClient.Line) event.getSound();
            if (!enabled() || (line.muffle < 0.02f && line.send < 0.02f)) {
                // reset issues EFX calls, so it runs only once init has succeeded.
                if (TOUCHED.remove(src) && ready) reset(src);
                return;
            }
            // init needs the AL context current on the calling thread, which is why it runs here,
            // lazily, on the first voice line that needs effects.
            if (!ready && !init()) return;
            float m = line.muffle;
            // direct path: low-pass filter whose gain and high-frequency gain drop with muffle
            EXTEfx.alFilteri(directFilter, 32769, 1);                          // AL_FILTER_TYPE = AL_FILTER_LOWPASS
            // At m = 1, gain is 0.6 and HF gain is max(0.05, 0.06) = 0.06; at the 0.55 occlusion
            // floor they are 0.78 and 0.483.
            EXTEfx.alFilterf(directFilter, 1, 1f - 0.4f * m);                  // AL_LOWPASS_GAIN
            EXTEfx.alFilterf(directFilter, 2, Math.max(0.05f, 1f - 0.94f * m)); // AL_LOWPASS_GAINHF
            AL10.alSourcei(src, 131077, directFilter);                          // AL_DIRECT_FILTER
            // reverb send: route to the longest slot whose decay the line reaches
            if (line.send >= 0.02f) {
                int slot = 0;
                // The thresholds are 0.56, 1.12, 1.92 and 2.88, so a decay of 1.3 picks slot 1,
                // and anything below 0.56 stays in slot 0.
                for (int i = 0; i < DECAYS.length; i++) if (line.decay >= DECAYS[i] * 0.8f) slot = i;
                EXTEfx.alFilteri(sendFilter, 32769, 1);
                EXTEfx.alFilterf(sendFilter, 1, line.send);
                // Muffle also darkens the reverb: at m = 1 the send HF gain is max(0.1, 0.2) =
                // 0.2.
                EXTEfx.alFilterf(sendFilter, 2, Math.max(0.1f, 0.9f - 0.7f * m));
                AL11.alSource3i(src, 131078, SLOTS[slot], 0, sendFilter);   // AL_AUXILIARY_SEND_FILTER
            } else {
                // Clears the auxiliary send so that a reused source carries no earlier reverb when
                // this line is dry.
                AL11.alSource3i(src, 131078, 0, 0, 0);
            }
            // Recorded so that the next non-voice sound started on this source triggers reset.
            TOUCHED.add(src);
            applied++;
            lastSend = line.send;
            lastMuffle = m;
        } catch (Throwable t) {
            // Any error, including AL exceptions, sets failed, which disables both this handler
            // and enabled(), so tick also empties its cache.
            failed = true;
        }
    }

    /** Detach the filters from a reused source so its new sound plays unchanged. */
    private static void reset(int src) {
        AL10.alSourcei(src, 131077, 0);
        AL11.alSource3i(src, 131078, 0, 0, 0);
    }

    // ── internals ───────────────────────────────────────────────────────────

    private static final Set<Integer> TOUCHED = ConcurrentHashMap.newKeySet();
    private static Field sourceField;
    private static volatile boolean ready, failed;
    private static int directFilter, sendFilter;
    /** Decay times (seconds) of the four reverb slots. */
    private static final int[] SLOTS = new int[4];
    private static final float[] DECAYS = { 0.7f, 1.4f, 2.4f, 3.6f };

    static boolean enabled() {
        // Sound Physics Remastered applies its own reverb; stay out of its way
        return !failed && !ModList.get().isLoaded("sound_physics_remastered");
    }

    /** OpenAL source id of a channel, read from its first final non-static int field. */
    private static int source(Channel ch) throws IllegalAccessException {
        // The field is looked up once and cached; if no field matches, failed is set and -1 is
        // returned.
        if (sourceField == null) {
            for (Field f : Channel.class.getDeclaredFields()) {
                if (f.getType() != int.class || !Modifier.isFinal(f.getModifiers())
                        || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                sourceField = f;
                break;
            }
            if (sourceField == null) { failed = true; return -1; }
        }
        return sourceField.getInt(ch);
    }

    private static boolean init() {
        long dev = ALC10.alcGetContextsDevice(ALC10.alcGetCurrentContext());
        // A zero device or a missing ALC_EXT_EFX extension disables the effect permanently, before
        // any filters are generated.
        if (dev == 0 || !ALC10.alcIsExtensionPresent(dev, "ALC_EXT_EFX")) {
            failed = true;
            return false;
        }
        directFilter = EXTEfx.alGenFilters();
        sendFilter = EXTEfx.alGenFilters();
        for (int i = 0; i < SLOTS.length; i++) {
            int fx = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(fx, 32769, 32768); // AL_EFFECT_TYPE = AL_EFFECT_EAXREVERB
            // Reading the error right after choosing the EAX type decides which parameter set this
            // slot gets; the read also clears the error state.
            if (AL10.alGetError() != 0) {
                // no EAX reverb: fall back to the standard reverb effect
                EXTEfx.alEffecti(fx, 32769, 1);
                EXTEfx.alEffectf(fx, 5, DECAYS[i]);     // AL_REVERB_DECAY_TIME
                EXTEfx.alEffectf(fx, 3, 0.32f);         // AL_REVERB_GAIN
            } else {
                float d = DECAYS[i];
                // slot 0 is the shortest, close-quarters reverb
                boolean near = i == 0;
                EXTEfx.alEffectf(fx, 1, 1f);                              // AL_EAXREVERB_DENSITY
                EXTEfx.alEffectf(fx, 2, near ? 0.8f : 1f);                // AL_EAXREVERB_DIFFUSION
                EXTEfx.alEffectf(fx, 3, 0.32f);                           // AL_EAXREVERB_GAIN
                // Longer slots get duller: slot 3 has HF gain 0.55, HF ratio 0.5, reflections gain
                // 0.13 at 0.03 s, and late gain 1.7 at 0.047 s.
                EXTEfx.alEffectf(fx, 4, 0.85f - 0.1f * i);               // AL_EAXREVERB_GAINHF
                EXTEfx.alEffectf(fx, 6, d);                              // AL_EAXREVERB_DECAY_TIME
                EXTEfx.alEffectf(fx, 7, 0.8f - 0.1f * i);                // AL_EAXREVERB_DECAY_HFRATIO
                EXTEfx.alEffectf(fx, 9, 0.25f - 0.04f * i);              // AL_EAXREVERB_REFLECTIONS_GAIN
                EXTEfx.alEffectf(fx, 10, 0.006f + 0.008f * i);           // AL_EAXREVERB_REFLECTIONS_DELAY
                EXTEfx.alEffectf(fx, 12, 1.1f + 0.2f * i);               // AL_EAXREVERB_LATE_REVERB_GAIN
                EXTEfx.alEffectf(fx, 13, 0.011f + 0.012f * i);           // AL_EAXREVERB_LATE_REVERB_DELAY
            }
            SLOTS[i] = EXTEfx.alGenAuxiliaryEffectSlots();
            EXTEfx.alAuxiliaryEffectSloti(SLOTS[i], 1, fx);              // AL_EFFECTSLOT_EFFECT
            EXTEfx.alAuxiliaryEffectSlotf(SLOTS[i], 2, 1f);              // AL_EFFECTSLOT_GAIN
        }
        // Any error still reported after the slots are built marks the effect failed, so ready is
        // never set and no filters are applied.
        if (AL10.alGetError() != 0) {
            failed = true;
            return false;
        }
        ready = true;
        return true;
    }
}
