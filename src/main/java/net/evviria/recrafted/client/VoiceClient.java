/*
 * Plays a per-player effort voice on the client. tick walks the live, non-spectator players within
 * 24 blocks of the camera and gives each a V state in a weak map. tickPlayer then updates
 * exertion, breath holding, aiming, strikes, moves, pain and climbing, and finally breathe handles
 * idle breathing. Every sound goes through say, which keeps at most one non-fading Line per player
 * and lets a strictly higher priority line fade the current one out over 3 ticks. playSound drops
 * the vanilla player hurt sounds while this voice is on, and PLAYED, overlaps and TIMELINE only
 * gather debugging data.
 */
package net.evviria.recrafted.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.compat.AnimCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Effort voice: breaths, exhalations, grunts and pain sounds for the players
 * near the camera, played on the client. Exertion builds up from sprinting,
 * climbing and swimming and comes out as recovery breaths once the player
 * stands still; strikes and moves get effort grunts, hits get pain sounds
 * matched to the damage type and remaining health.
 */
public final class VoiceClient {

    private VoiceClient() {
    }

    // line priorities; a higher priority line talks over a lower one
    private static final int P_BREATH = 0, P_CLIMB = 1, P_HOLD = 2, P_EFFORT = 3, P_PAIN = 4;
    // line lengths in ticks
    static final int L_IN = 19, L_OUT = 29, L_IN_SOFT = 17, L_OUT_SOFT = 39, L_HOLD = 26, L_RELEASE = 34, L_GASP = 32,
            L_STRAIN = 33;
    static final int L_LIGHT = 11, L_HEAVY = 14, L_BIG = 42, L_PAIN = 16, L_PAIN_BIG = 46, L_FALL = 12, L_BURN = 16,
            L_ANGRY = 24,
            L_CLIMB = 26, L_PULL = 11;

    // per-kind play counts and the number of overlapping lines; these are just for debugging
    static final Map<String, Integer> PLAYED = new HashMap<>();
    /**
     * Counted only when a line still reports busy right after the fade-out in say.
     */
    static int overlaps;
    // while recording, every play and fade is logged as one line
    // ("tick play <id> <sound> <volume> <pitch> <kind>" or "tick fade <id> <ticks>")
    static final List<String> TIMELINE = new ArrayList<>();
    static boolean record;
    /**
     * Shared counter behind Line.id, so every line created gets a new, increasing id.
     */
    private static int lineIds;

    // per-player voice state
    private static final Map<Player, V> VOICES = new WeakHashMap<>();

    /**
     * SIGH is the exertion needed before a recovery breath is owed. PANT is the exertion at or
     * above which the owed recovery breath is the hard one.
     */
    static final float PANT = 0.6F, SIGH = 0.35F;
    // lengths of the hard and light recovery breaths
    static final int L_RECOVER_HARD = 185, L_RECOVER_LIGHT = 93;

    private static final class V {
        float pitch = 1F;
        /** Current exertion, 0..1. */
        float ex;
        /**
         * Breathing may not resume before this tick; say pushes it forward for every line with
         * priority above 0.
         */
        int breathAt;
        boolean inhaleNext = true;
        int calmUntil;
        /** -1 = none. */
        int breathCutAt = -1;
        /** Tick a line was last heard, the breath gap counts from here. */
        int lastHeard = -1000;
        /**
         * Minimum ticks between lastHeard and the next breath. It is set to 2 on the first still
         * tick, 20 after a recovery breath, and 4 to 25 during soft breathing.
         */
        int breathGap;
        /**
         * Consecutive ticks the player has counted as still. breathe needs at least 6 of them and
         * gates recovery below 60 and soft breathing above 40.
         */
        int stillTicks;
        boolean recovering;
        int softLeft;
        // the line currently playing
        Line playing;
        /**
         * playingPrio stays at -1 until the first line, so any line can start then.
         */
        int playingPrio = -1, playingStart, playingUntil;

        boolean under;
        int underSince;
        /**
         * Lowest air fraction seen during the current dive; the gasp on surfacing is scaled by it.
         */
        float airLow = 1F;
        int strainAt;
        int aimTicks;
        /**
         * holdSpent blocks a second aiming hold after a long one has been released, until aiming
         * stops.
         */
        boolean holding, holdSpent;
        int lastSwing = -1000, lastMove = -1000;
        /**
         * Tick of the last voiced swing or move. It opens combo chains (30 ticks) and marks recent
         * fighting for hurt (60 ticks).
         */
        int chainEnd = -1000;
        /**
         * -1 means no effort is pending; otherwise the tick at which the stored effort sound
         * plays.
         */
        int effortAt = -1;
        SoundEvent effort;
        float effortVol;
        int effortLen;
        int lastEffort = -1000;
        int lastHurtTime;
        int lastPain = -1000;
        int lastBurn = -1000;
        int climbAt;
        byte lastParkour;

        double lastY;
        Vec3 lastPos = Vec3.f_82478_;
    }

    /** The voice line itself: follows the speaker, fade-stop instead of cut. */
    static final class Line extends AbstractTickableSoundInstance {
        private final Entity speaker;
        private final float base;
        final int id = ++lineIds;
        private int fade = -1;
        private int fadeLen = 1;
        // the effect parameters sampled when this line started
        final float muffle, send, decay;

        Line(SoundEvent s, float vol, float pitch, Entity speaker, long seed, float muffle, float send, float decay) {
            // The seed makes the sound instance's randomness repeatable for a given value from the
            // speaker's random source.
            super(s, SoundSource.PLAYERS, RandomSource.m_216335_(seed));
            this.speaker = speaker;
            this.f_119573_ = vol;
            this.base = vol;
            this.f_119574_ = pitch;
            this.muffle = muffle;
            this.send = send;
            this.decay = decay;
            // The position is set once here so the line starts at the mouth, before its first
            // tick.
            mouth();
        }

        // the mouth sits just under the eyes
        private void mouth() {
            this.f_119575_ = speaker.m_20185_();
            this.f_119576_ = speaker.m_20186_() + speaker.m_20192_() - 0.15;
            this.f_119577_ = speaker.m_20189_();
        }

        @Override
        public void m_7788_() {
            // A line whose speaker reports m_213877_ stops at once, with no fade.
            if (speaker.m_213877_()) {
                m_119609_();
                return;
            }
            mouth();
            // Fade is linear. With fadeLen 5, volume drops to 80%, 60%, 40% and 20% of base, and
            // the line stops on the fifth tick.
            if (fade >= 0) {
                fade++;
                f_119573_ = base * Math.max(0F, 1F - fade / (float) fadeLen);
                if (fade >= fadeLen) {
                    m_119609_();
                }
            }
        }

        /** Fades the line out over the given ticks instead of cutting it. */
        void fadeOut(int ticks) {
            // Only the first call counts, so a later, longer fadeOut cannot stretch a fade already
            // under way.
            if (fade < 0) {
                fade = 0;
                fadeLen = Math.max(1, ticks);
                if (record) TIMELINE.add(PlayerClient.ticks() + " fade " + id + " " + fadeLen);
            }
        }

        boolean fading() {
            return fade >= 0;
        }
    }

    static void playSound(PlaySoundEvent e) {
        if (e.getSound() == null || !PlayerAnimConfig.voice() || PlayerAnimConfig.voiceVolume() <= 0F) return;
        // cancel the vanilla player hurt sounds (except drowning), ours
        // replace them. All other sounds pass through untouched.
        ResourceLocation id = e.getSound().m_7904_();
        // Only names in the minecraft namespace starting with entity.player.hurt are dropped, and
        // hurt_drown is kept. Setting the sound to null removes it, and every other sound is left
        // as it was.
        if ("minecraft".equals(id.m_135827_()) && id.m_135815_().startsWith("entity.player.hurt")
                && !id.m_135815_().equals("entity.player.hurt_drown")) {
            e.setSound(null);
        }
    }

    static void tick(Minecraft mc, int now) {
        // Dropping all state when no level or local player exists means every voice starts fresh
        // in the next world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            VOICES.clear();
            return;
        }
        // Players that left the world are dropped; their last line would otherwise keep them alive.
        VOICES.keySet().removeIf(Entity::m_213877_);
        // With the voice off or at zero volume, the per-player state is kept but frozen.
        if (!PlayerAnimConfig.voice() || PlayerAnimConfig.voiceVolume() <= 0F) return;
        VoiceFx.tick(mc, now);
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (Player pl : mc.f_91073_.m_6907_()) {
            if (!(pl instanceof AbstractClientPlayer p) || p.m_5833_() || !p.m_6084_()) continue;
            // Distance is compared squared, so only players closer than 24 blocks to the camera
            // are voiced.
            if (p.m_20238_(cam) >= 24 * 24) continue;
            V v = VOICES.computeIfAbsent(p, k -> {
                V n = new V();
                // a stable per-player pitch, so five players are five different people
                long h = k.m_20148_().getLeastSignificantBits() ^ k.m_20148_().getMostSignificantBits();
                // Mixing the two UUID halves and taking bits from 11 upward gives a value 0..999.
                // It maps onto 0.92..1.0784; for example, 500 gives 0.92 + 0.08 = 1.0.
                n.pitch = 0.92F + (h >>> 11) % 1000 / 1000F * 0.16F;
                n.lastPos = k.m_20182_();
                n.lastY = k.m_20186_();
                // The current hurt value is stored so a player who is already hurt when first seen
                // does not cry out.
                n.lastHurtTime = k.f_20916_;
                return n;
            });
            tickPlayer(mc, p, v, PlayerMotion.of(p), now);
        }
    }

    private static void tickPlayer(Minecraft mc, AbstractClientPlayer p, V v, PlayerMotion m, int now) {
        boolean self = p == mc.f_91074_;

        // ---- displacement since last tick -----------------
        Vec3 pos = p.m_20182_();
        // Horizontal distance plus absolute vertical change since the last tick; the exertion and
        // climbing thresholds compare against this sum.
        double moved = Math.hypot(pos.f_82479_ - v.lastPos.f_82479_, pos.f_82481_ - v.lastPos.f_82481_)
                + Math.abs(pos.f_82480_ - v.lastPos.f_82480_);
        double rise = pos.f_82480_ - v.lastY;
        v.lastPos = pos;
        v.lastY = pos.f_82480_;
        // parkour state 5 is climbing
        boolean climbing = m.parkour == 5;
        // sneaking quiets the voice
        boolean sneak = p.m_6047_();
        
        float hush = sneak ? 0.35F : 1F;

        // ---- exertion --------------------------------------------------
        // Sources first; recovery happens in one place below, gated by stillness
        boolean hard = false;
        // The three sources stack in one tick. At 0.005 per tick alone, exertion takes 200 ticks
        // to go from 0 to 1.
        if (p.m_20142_() && moved > 0.15) {
            v.ex += 0.005F;
            hard = true;
        } 
        if (climbing && moved > 0.02) {
            v.ex += 0.0055555557F; 
            hard = true;
        } 
        if (p.m_6069_() && moved > 0.1) {
            v.ex += 0.004166667F; 
            hard = true;
        }
        
        // standing still: barely any horizontal movement and not climbing, swimming or riding
        boolean still = Math.hypot(p.m_20185_() - p.f_19854_, p.m_20189_() - p.f_19856_) < 0.03 && !climbing
                && !p.m_6069_() && !p.m_20159_();
        v.stillTicks = still ? v.stillTicks + 1 : 0;
        // Without a source, exertion falls by 0.0111 per tick when still (90 ticks from 1 to 0)
        // and 0.0083 when moving (120 ticks). While a recovery breath is owed it falls by only
        // 0.00455 (220 ticks), so it stays above SIGH long enough to be voiced.
        if (!hard) v.ex -= still ? (v.recovering ? 0.0045454544F : 0.011111111F) : 0.008333334F;
        // low stamina is harder exertion in the ears
        if (self && MoveClient.stamina < 30F) v.ex = Math.max(v.ex, 0.7F); 
        
        // Clamping after the stamina floor keeps exertion in 0..1 for every later threshold.
        v.ex = Mth.m_14036_(v.ex, 0F, 1F);

        // ---- breath holding (eyes submerged); low air strains the breathing ---
        boolean under = p.m_204029_(FluidTags.f_13131_);
        // A zero maximum counts as full air, which avoids dividing by zero.
        float air = p.m_6062_() > 0 ? Mth.m_14036_(p.m_20146_() / (float) p.m_6062_(), 0F, 1F) : 1F;
        if (under && !v.under) {
            v.underSince = now;
            v.airLow = air;
            // The first strain can come no sooner than 40 ticks after going under.
            v.strainAt = now + 40;
            say(p, v, MovesSounds.V_HOLD, P_HOLD, 0.45F * hush, 0F, L_HOLD, now, "hold");
        } else if (!under && v.under) {
            int long_ = now - v.underSince;
            // A gasp needs more than 60 ticks under and air that fell below 80%. For example,
            // airLow 0.2 gives volume 0.35 + 0.4 = 0.75, and sneaking clamps hush up to 0.6,
            // giving 0.45. Shorter dives over 20 ticks get a plain release.
            if (long_ > 60 && v.airLow < 0.8F) {
                // gasp for air; louder the lower the air got
                say(p, v, MovesSounds.V_GASP, P_HOLD, (0.35F + 0.5F * (1F - v.airLow)) * (Math.max(hush, 0.6F)), 0F, L_GASP, now, "gasp");
                v.ex = Math.max(v.ex, 0.55F);
            } else if (long_ > 20) {
                say(p, v, MovesSounds.V_RELEASE, P_HOLD, 0.3F * hush, 0F, L_RELEASE, now, "release");
            }
        }
        v.under = under;
        if (under) {
            v.airLow = Math.min(v.airLow, air);
            if (air < 0.35F && now >= v.strainAt) {
                // Louder as air falls below 35%: air 0.175 gives 0.25 + 0.35 × 0.5 = 0.425. This
                // volume ignores hush.
                say(p, v, MovesSounds.V_STRAIN, P_HOLD, 0.25F + 0.35F * (1F - air / 0.35F), 0F, L_STRAIN, now, "strain");
                // strain comes more often as the air runs out
                v.strainAt = now + (air < 0.1F ? 36 : 50) + p.m_217043_().m_188503_(16);
            }
        }

        // ---- aiming breath hold ---------------------------------------

        boolean aiming = aiming(p);
        if (aiming && !under) {
            v.aimTicks++;
            // The hold starts on exactly the seventh aiming tick. Aiming while underwater does not
            // count, and the ticks restart when aiming ends.
            if (v.aimTicks == 7 && !v.holding && !v.holdSpent) {
                v.holding = true;
                say(p, v, MovesSounds.V_HOLD, P_HOLD, 0.32F * hush, 0F, L_HOLD, now, "hold");
            } else if (v.holding && v.aimTicks > 140) {
                // a hold this long ends in one long release
                v.holding = false;
                v.holdSpent = true;
                say(p, v, MovesSounds.V_RELEASE, P_HOLD, 0.4F * hush, 0F, L_RELEASE, now, "release");
                v.ex = Math.max(v.ex, 0.35F);
            }
        } else {
            // Ending aim mid-hold releases the breath; a hold already released at 140 ticks has
            // holding false, so it is not released twice.
            if (v.holding) say(p, v, MovesSounds.V_RELEASE, P_HOLD, 0.3F * hush, 0F, L_RELEASE, now, "release");
            v.holding = false;
            v.holdSpent = false;
            v.aimTicks = 0;
        }

        // ---- strike efforts ----------------------------
        if (m.swingTick != v.lastSwing && m.swingKind >= 0 && now - m.swingTick < 3) {
            // only swings from source 0 get a voice
            if (m.swingSrc == 0) {
                // A swing more than 30 ticks after the last voiced swing or move starts a new
                // chain. The first swing of a chain always gets a light grunt, later ones only 45%
                // of the time and at least 11 ticks after the last effort.
                boolean first = now - v.chainEnd > 30;
                boolean heavy = m.swingVariant == 3 || m.swingKind == 2 || (m.swingKind == 5 && m.swingVariant == 5);
                v.lastSwing = m.swingTick;
                v.chainEnd = now;
                v.ex = Math.min(1F, v.ex + (heavy ? 0.06F : 0.03F));
                if (heavy) {
                    effort(v, MovesSounds.V_EFFORT_HEAVY.get(), 0.55F, L_HEAVY, now);
                } else if (first || p.m_217043_().m_188501_() < 0.45F) {
                    if (now - v.lastEffort > 10)
                        effort(v, MovesSounds.V_EFFORT_LIGHT.get(), 0.38F, L_LIGHT, now);
                }
            }
        }
        if (m.moveTick != v.lastMove && m.moveKind >= 0 && now - m.moveTick < 3) {
            v.lastMove = m.moveTick;
            SoundEvent e = moveEffort(m.moveKind);
            if (e != null) {
                v.chainEnd = now;
                v.ex = Math.min(1F, v.ex + 0.06F);
                // The grunt length follows which sound moveEffort returned, compared by identity
                // with the registered events.
                int len = (e == MovesSounds.V_EFFORT_HEAVY.get()) ? L_HEAVY
                                : (e == MovesSounds.V_CLIMB_PULL.get()) ? L_PULL : L_LIGHT;
                effort(v, e, 0.55F, len, now);
            }
        }
        // a scheduled effort plays once its tick has come
        if (v.effortAt >= 0 && now >= v.effortAt) {
            say(p, v, v.effort, P_EFFORT, v.effortVol * hush, v.ex > 0.6F ? -0.05F : 0F, v.effortLen, now, "effort");
            v.effortAt = -1;
            v.lastEffort = now;
        }

        // ---- pain on a fresh hurt tick --------------------
        if (p.f_20916_ > v.lastHurtTime && p.f_20916_ >= p.f_20917_ - 1 && now - v.lastPain > 14) {
            hurt(p, v, now);
        }
        v.lastHurtTime = p.f_20916_;

        // ---- climbing: the rhythm of pulling yourself up --------------------
        if (climbing) {
            // A rise above 0.22 in one tick gets a pull, spaced at least 13 ticks from the last
            // effort. Otherwise climbing strains come every 40 to 63 ticks, or 28 to 44 for the
            // tired local player.
            if (rise > 0.22 && now - v.lastEffort > 12) {
                say(p, v, MovesSounds.V_CLIMB_PULL, P_CLIMB, 0.4F * hush, 0F, L_PULL, now, "pull");
                v.lastEffort = now;
            } else if (moved > 0.02 && now >= v.climbAt) {
                float tired = (self && MoveClient.stamina < 30F) ? 0.7F : 1F;
                say(p, v, MovesSounds.V_CLIMB_STRAIN, P_CLIMB, 0.3F * hush, 0F, L_CLIMB, now, "climb");
                v.climbAt = now + (int) ((40 + p.m_217043_().m_188503_(24)) * tired);
            }
        } else {
            // When climbing resumes, this keeps the first strain at least 12 ticks away.
            v.climbAt = Math.max(v.climbAt, now + 12);
        }
        // a pull when parkour state 4 starts
        if (m.parkour == 4 && v.lastParkour != 4) {
            say(p, v, MovesSounds.V_CLIMB_PULL, P_CLIMB, 0.45F * hush, -0.03F, L_PULL, now, "pull");
            v.ex = Math.min(1F, v.ex + 0.05F);
        }
        v.lastParkour = m.parkour;

        // ---- breathing (not underwater or while holding breath) ------------------------
        if (!under && !v.holding) breathe(p, v, sneak, hush, now);
    }

    // ------------------------------------------------------------------
    // breathing, sighs, soft breathing
    // ------------------------------------------------------------------

    private static void breathe(AbstractClientPlayer p, V v, boolean sneak, float hush, int now) {
        // Only a priority 0 line that is still playing counts as breathing that movement should
        // fade.
        boolean breathing = busy(v, now) && v.playingPrio == P_BREATH;
        // breathing only starts after a few ticks of stillness
        if (v.stillTicks < 6) {
            if (breathing)
                v.playing.fadeOut(5);

            v.recovering = false;
            // the next breath starts with an inhale
            v.inhaleNext = true;
            return;
        }
        if (v.stillTicks == 6) {
            // on the first still tick, decide whether a recovery breath is owed
            v.recovering = v.ex >= SIGH;
            // Counting from this tick with a gap of 2, the first breath can come two ticks into
            // stillness.
            v.lastHeard = now;
            
            v.breathGap = 2;
        }
        if (busy(v, now)) {
            // While any line is playing, the breath gap is kept counting from now, so breathing
            // waits for the line to end.
            v.lastHeard = now;
            return;
        }
        if (now < v.breathAt || now < v.lastHeard + v.breathGap) return;

        // a recovery breath only after real exertion and shortly after stopping
        if (v.recovering) {
            v.recovering = false;
            // The owed recovery is dropped, not delayed, if 60 still ticks pass first or exertion
            // falls under SIGH. Hard recovery at exertion 0.8 plays at 0.2 + 0.24 = 0.44 before
            // the sneak and hush factors.
            if (v.stillTicks < 60 && v.ex >= SIGH) {
                boolean hard = v.ex >= PANT;
                say(p,
                        v,
                        hard ? MovesSounds.V_RECOVER_HARD : MovesSounds.V_RECOVER_LIGHT,
                        P_BREATH,
                        (hard ? 0.2F + 0.3F * v.ex : 0.22F) * (sneak ? 0.6F : 1F) * hush,
                        0F,
                        hard ? L_RECOVER_HARD : L_RECOVER_LIGHT,
                        now,
                        hard ? "recover" : "recover_light");
                // the next breath waits 20 ticks after this one
                v.breathGap = 20;
                return;
            }
        }

        // soft sneak breathing, only for the local player
        if (sneak && p == Minecraft.m_91087_().f_91074_ && v.stillTicks > 40) {
            int len = v.inhaleNext ? L_IN_SOFT : L_OUT_SOFT;
            say(
                    p,
                    v,
                    v.inhaleNext ? MovesSounds.V_BREATH_IN_SOFT : MovesSounds.V_BREATH_OUT_SOFT,
                    P_BREATH,
                    0.04F,
                    0F,
                    len,
                    now,
                    "soft");
            v.breathGap = (v.inhaleNext ? 4 : 18) + p.m_217043_().m_188503_(8);
            v.inhaleNext = !v.inhaleNext;
        }
    }

    // ------------------------------------------------------------------
    // one-shots
    // ------------------------------------------------------------------

    private static void effort(V v, SoundEvent s, float vol, int len, int now) {
        // A second call in the same tick overwrites the first, so only the last effort scheduled
        // that tick plays.
        v.effort = s;
        v.effortVol = vol;
        v.effortLen = len;
        v.effortAt = now;
    }

    private static SoundEvent moveEffort(byte kind) {
        return switch (kind) {
            // Move kinds not listed return null, and tickPlayer gives those no sound.
            case 0, 1, 3, 4, 14, 15, 16, 20, 21, 6 -> MovesSounds.V_EFFORT_HEAVY.get();
            case 2, 10 -> MovesSounds.V_EFFORT_LIGHT.get();
            case 11 -> MovesSounds.V_CLIMB_PULL.get();
            default -> null;
        };
    }

    private static boolean aiming(AbstractClientPlayer p) {
        if (p.m_150108_()) return true;
        if (AnimCompat.taczAimProgress(p) > 0.6F) return true;
        if (p.m_6117_()) {
            ItemStack it = p.m_21211_();
            int t = p.m_21252_();
            // Bow needs at least 20 on m_21252_ and trident at least 10 before they count as
            // aiming.
            if (it.m_41720_() instanceof BowItem && t >= 20) return true;
            if (it.m_41720_() instanceof TridentItem && t >= 10) return true;
        }
        return false;
    }

    private static void hurt(AbstractClientPlayer p, V v, int now) {
        DamageSource ds = p.m_21225_();
        // A zero maximum counts as full health, so the low-health branches are not taken.
        float health = p.m_21233_() > 0 ? p.m_21223_() / p.m_21233_() : 1F;
        // a hit taken shortly after our own swings or moves
        boolean fought = now - v.chainEnd < 60;

        // Damage carrying this tag gets no cry at all and does not update lastPain.
        if (ds != null && ds.m_269533_(DamageTypeTags.f_268581_)) {
            return;
        }
        RegistryObject<SoundEvent> s;
        int len;
        float vol;
        // Branches are checked in order, so tagged damage wins over the health checks. Below 30%
        // health this branch uses the big cry.
        if (ds != null && ds.m_269533_(DamageTypeTags.f_268549_)) {
            s = health < 0.3F ? MovesSounds.V_PAIN_BIG : MovesSounds.V_PAIN_FALL;
            len = health < 0.3F ? L_PAIN_BIG : L_FALL;
            vol = 0.6F;
        } else if (ds != null && (ds.m_269533_(DamageTypeTags.f_268745_) || ds.m_269533_(DamageTypeTags.f_268419_) || ds.m_269533_(DamageTypeTags.f_268725_))) {
            // A skipped burn cry returns before lastPain is set, so the next hurt tick can try
            // again.
            if (now - v.lastBurn < 30) return; // at most one burn cry every 30 ticks
            v.lastBurn = now;
            s = MovesSounds.V_PAIN_BURN;
            len = L_BURN;
            vol = 0.55F;
        } else if (health < 0.3F) {
            s = MovesSounds.V_PAIN_BIG;
            len = L_PAIN_BIG;
            vol = 0.7F;
        } else if (fought && health > 0.4F && ds != null && ds.m_7639_() != null) {
            s = MovesSounds.V_ANGRY;
            len = L_ANGRY;
            vol = 0.6F;
        } else {
            s = MovesSounds.V_PAIN;
            len = L_PAIN;
            vol = 0.55F;
        }
        say(p, v, s, P_PAIN, vol * (p.m_6047_() ? 0.8F : 1F), 0F, len, now, "pain");
        v.lastPain = now;
        // the pain cancels a pending effort
        v.effortAt = -1;
        v.ex = Math.min(1F, v.ex + 0.08F);
    }

    // ------------------------------------------------------------------
    // playback: a higher priority line fades out the one playing
    // ------------------------------------------------------------------

    private static boolean busy(V v, int now) {
        // A fading line is not busy, so a new line may start while the old one fades out.
        return v.playing != null && !v.playing.m_7801_() && !v.playing.fading()
                && Minecraft.m_91087_().m_91106_().m_120403_(v.playing);
    }

    private static void say(
            AbstractClientPlayer p,
            V v,
            RegistryObject<SoundEvent> s,
            int prio,
            float vol,
            float dPitch,
            int len,
            int now,
            String kind) {
        say(p, v, s.get(), prio, vol, dPitch, len, now, kind);
    }

    private static void say(
            AbstractClientPlayer p,
            V v,
            SoundEvent s,
            int prio,
            float vol,
            float dPitch,
            int len,
            int now,
            String kind) {
        Minecraft mc = Minecraft.m_91087_();
        // Null sounds and near-silent volumes are skipped before any state changes, so they never
        // interrupt the playing line.
        if (s == null || vol <= 0.001F) return;
        if (busy(v, now)) {
            // Equal priority does not interrupt: a second pain during a pain is dropped, not
            // layered.
            if (prio <= v.playingPrio) return; // the one playing has seniority
            v.playing.fadeOut(3); // a lower priority line fast-fades
        }
        if (busy(v, now)) overlaps++; // still busy: two lines over each other
        // a non-breath line holds the next breath back for its length plus a little
        if (prio > 0) {
            // For example, a pain at tick 100 with length 16 holds breathing until tick 120 at
            // least. Only priority 0 lines leave the breath schedule alone.
            v.breathAt = Math.max(v.breathAt, now + len + 4);
            v.breathCutAt = -1;
            // breathing resumes with an inhale
            v.inhaleNext = true;
        }

        // the player's own pitch, shifted per line, with a little random variation
        float pitch = v.pitch * (1F + dPitch) * (0.96F + p.m_217043_().m_188501_() * 0.08F);
        // room effect parameters, sampled once at playback
        VoiceFx.Env env = VoiceFx.enabled() ? VoiceFx.env(p) : VoiceFx.Env.DRY;
        float muffle = VoiceFx.enabled() ? VoiceFx.muffle(p, env) : 0F;
        Line si = new Line(s, vol * PlayerAnimConfig.voiceVolume(), pitch, p,
                p.m_217043_().m_188505_(), muffle, env.send(), env.decay());
        mc.m_91106_().m_120367_(si);
        // The logged volume includes the config volume, as played. Lines whose m_5891_ is null are
        // played but not recorded.
        if (record && si.m_5891_() != null) TIMELINE.add(String.format(Locale.ROOT,
                "%d play %d %s %.3f %.3f %s", now, si.id, si.m_5891_().m_119787_(),
                vol * PlayerAnimConfig.voiceVolume(), pitch, kind));
        v.playing = si;
        v.playingPrio = prio;
        v.playingStart = now;
        // Start and end are stored as ticks, but busy asks the sound manager rather than comparing
        // against these.
        v.playingUntil = now + len;
        PLAYED.merge(kind, 1, Integer::sum);
    }

    static int played(String kind) {
        return PLAYED.getOrDefault(kind, 0);
    }
}
