/*
 * Runs the server side of stealth. It keeps per-player stealth state keyed by UUID. It turns
 * posture, movement, armor, light and foliage into a multiplier on the vanilla visibility check.
 * It also stops targeting and vanilla game events for sneaking or prone players, multiplies damage
 * dealt to unaware mobs, and every third tick sends each player their stealth, suspicion and
 * backstab values. init must run once to register the static handlers and build the reflective
 * bridge. The bridge helpers go through isApexLoaded, and the alert listener reads the silent-kill
 * window that onStealthHurt and silentKill write.
 */
package net.evviria.recrafted.moves;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

/**
 * Server-side stealth: visibility, noise suppression, prone state, stealth
 * attack bonuses and an optional reflective bridge to the True Instincts AI.
 */
public final class StealthServer {
    /** Persistent-data key holding the game time until which a mob stays silent. */
    public static final String SILENT_TAG = "recrafted_moves_silent";

    /**
     * Per-player record. prone is the requested crawl flag. The three last fields cache what was
     * last sent to the client, so packets go out only when a value changes.
     */
    static final class PlayerStealth {
        boolean prone;
        byte lastStealthPct;
        byte lastSuspicionPct;
        boolean lastBackstab;
        /** Short window where enemies won't react to our approach (after a stealth kill). */
        long silentKillUntil = -1000L;
    }

    /**
     * Entries are created lazily by state(). isProne and the alert listener read them with get, so
     * they never create one. onLogout removes them.
     */
    private static final Map<UUID, PlayerStealth> STATES = new HashMap<>();

    private StealthServer() {
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.register(StealthServer.class);
        initApexBridge();
    }

    /*
     * Optional reflective bridge to True Instincts; any lookup failure leaves it inert.
     */
    private static boolean apexChecked;
    /**
     * These handles are filled by initApexBridge and used only after isApexLoaded returns true. A
     * lookup that fails part way leaves some handles set, but apexLoaded stays false, so they are
     * never read.
     */
    private static boolean apexLoaded;
    private static Method mGetBrain;
    private static Method mEmitSound;
    private static Method mInvestigate;
    private static Field fAwareness;
    private static Field fAwarenessTargetId;
    private static Field fSuspectLookId;
    private static Field fSuspectLookUntil;
    private static Field fLastHeardCauseId;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void initApexBridge() {
        if (apexChecked) {
            return;
        }
        // Set before the try block so that a missing mod or a failed lookup is never retried; the
        // result holds for the rest of the session.
        apexChecked = true;
        try {
            // Returning here, inside the try, leaves apexLoaded false, so every bridge helper
            // becomes a no-op.
            if (!ModList.get().isLoaded("trueinstincts")) return;
            Class<?> apiCls = Class.forName("com.apexai.api.ApexAIAPI");
            Class<?> brainCls = Class.forName("com.apexai.core.MobBrain");
            mGetBrain = apiCls.getMethod("getBrain", Mob.class);
            mEmitSound = apiCls.getMethod("emitSound", ServerLevel.class, Entity.class, Vec3.class, float.class, boolean.class);
            mInvestigate = apiCls.getMethod("investigate", Mob.class, Vec3.class, int.class);
            
            fAwareness = brainCls.getField("awareness");
            fAwarenessTargetId = brainCls.getField("awarenessTargetId");
            fSuspectLookId = brainCls.getField("suspectLookId");
            fSuspectLookUntil = brainCls.getField("suspectLookUntil");
            fLastHeardCauseId = brainCls.getField("lastHeardCauseId");

            // The event class is known only by name at runtime, hence the unchecked cast to an
            // Event subclass for addListener.
            Class<? extends Event> alertCls = (Class<? extends Event>) Class.forName("com.apexai.api.ApexAIEvent$Alert");
            Method mGetSource = alertCls.getMethod("getSource");
            Method mGetTarget = alertCls.getMethod("getTarget");
            
            // A raw Consumer is used because the generic type cannot name the alert class at
            // compile time; the source and target are read through the reflected getters.
            Consumer listener = (Consumer<Event>) event -> {
                try {
                    Object srcObj = mGetSource.invoke(event);
                    Object tgtObj = mGetTarget.invoke(event);
                    if (srcObj instanceof Mob srcMob) {
                        long now = srcMob.m_9236_().m_46467_();
                        // The mob counts as silent while its SILENT_TAG value is at least now, or
                        // while MoveServer.stunned reports it. onStealthHurt writes stab + 30, so
                        // an alert from that mob is cancelled until now passes that value.
                        boolean silent = srcMob.getPersistentData().m_128454_(SILENT_TAG) >= now || MoveServer.stunned(srcMob);
                        
                        // Alerts at a player inside their silent-kill window are suppressed too
                        if (!silent && tgtObj instanceof Player tPlayer) {
                            PlayerStealth st = STATES.get(tPlayer.m_20148_());
                            if (st != null && st.silentKillUntil >= now) {
                                silent = true;
                            }
                        }
                        
                        // Cancellation is attempted only when the event allows it; otherwise the
                        // alert goes through unchanged.
                        if (silent) {
                            if (event.isCancelable()) {
                                event.setCanceled(true);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            };
            
            // Registered at HIGHEST priority so the cancel happens before other listeners. The
            // false flag means this listener never receives events that are already cancelled.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, alertCls, listener);
            apexLoaded = true;
        } catch (Throwable ignored) {
            // bridge inert if class, method or field lookup fails
            apexLoaded = false;
        }
    }

    /**
     * Lazily builds the bridge if init was skipped, so every caller gets a settled answer.
     */
    public static boolean isApexLoaded() {
        if (!apexChecked) {
            initApexBridge();
        }
        return apexLoaded;
    }

    /**
     * Stealth needs the global toggle and the config option. Only a ServerPlayer is also checked
     * against its noStealth flag; any other Player skips that check.
     */
    public static boolean active(Player player) {
        return MoveServer.enabled() && MovesConfig.stealth()
                && (!(player instanceof ServerPlayer sp) || !MoveServer.state(sp).noStealth);
    }

    /**
     * Extends the silent-kill window; an earlier end never shortens it.
     */
    static void silentKill(Player player, long until) {
        PlayerStealth ps = state(player);
        // Example: with the window ending at 120, a call with 110 keeps 120 and a call with 150
        // moves it to 150.
        ps.silentKillUntil = Math.max(ps.silentKillUntil, until);
    }

    private static PlayerStealth state(Player player) {
        return STATES.computeIfAbsent(player.m_20148_(), k -> new PlayerStealth());
    }

    /**
     * True if the stored flag is set, or if the pose is SWIMMING while m_20069_ and m_21255_ are
     * both false. It uses get, so querying never creates state.
     */
    public static boolean isProne(Player player) {
        PlayerStealth ps = STATES.get(player.m_20148_());
        return ps != null && ps.prone
                || player.m_20089_() == Pose.SWIMMING && !player.m_20069_() && !player.m_21255_();
    }

    public static void setProne(ServerPlayer player, boolean prone) {
        // Bails out entirely, leaving the flag and pose untouched, when moves are disabled or when
        // either check on the player fails.
        if (!MoveServer.enabled() || player.m_5833_() || !player.m_6084_()) return;
        PlayerStealth ps = state(player);
        // A request to go prone is granted only when m_20096_ holds or f_19789_ is below 0.8, and
        // none of the four other checks hold. A request to stand always yields want = false.
        boolean want = prone && (player.m_20096_() || player.f_19789_ < 0.8F)
                && !player.m_20069_() && !player.m_20159_() && !player.m_21255_() && !player.m_5803_();
        // Acting only on a real change avoids repeated pose writes and duplicate packets when the
        // same request arrives again.
        if (ps.prone != want) {
            ps.prone = want;
            if (want) {
                player.m_6858_(false);
                player.m_20124_(Pose.SWIMMING);
            } else {
                // Leave the crawl pose unless a low gap ahead still requires it.
                if (player.m_20089_() == Pose.SWIMMING && !player.m_20069_()
                        && !MoveWorld.lowGapAhead(player.m_9236_(), player, Vec3.f_82478_)) {
                    // Falls back to CROUCHING or STANDING, depending on m_6047_.
                    player.m_20124_(player.m_6047_() ? Pose.CROUCHING : Pose.STANDING);
                }
            }
            // Tracking clients get the new prone flag along with the last cached percents and
            // backstab, so those values stay consistent with the last per-player packet.
            MovesNetwork.toTracking(player, new MovePackets.StealthState(
                    player.m_19879_(), ps.prone, ps.lastStealthPct, ps.lastSuspicionPct, ps.lastBackstab));
        }
    }

    /**
     * Adds a noise share per armor piece across the four slots, then clamps the sum to 0..1.
     * Example: chain boots (0.10) plus two pieces with nonzero m_40405_ (0.18 each) gives 0.46.
     */
    public static float armorNoise(Player player) {
        float sum = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD }) {
            ItemStack piece = player.m_6844_(slot);
            if (piece.m_41619_() || !(piece.m_41720_() instanceof ArmorItem elem)) continue;
            // Materials are matched by substring on the lowercased name, so any name containing
            // leather, wool or cloth is free and any name containing chain costs 0.10.
            String mat = elem.m_40401_().m_6082_().toLowerCase();
            if (mat.contains("leather") || mat.contains("wool") || mat.contains("cloth")) continue;
            if (mat.contains("chain")) sum += 0.10F;
            else if (elem.m_40405_() > 0 || elem.m_40404_() >= 5) sum += 0.18F;
            else sum += 0.12F;
        }
        return Mth.m_14036_(sum, 0F, 1F);
    }

    /**
     * Counts as cover if the block at the entity's position or the one above is a bush, vine or
     * leaves block, or carries either of the two tags.
     */
    public static boolean inFoliageCover(LivingEntity entity) {
        BlockPos at = entity.m_20183_();
        // Checks the feet block and the one above it.
        for (int dy = 0; dy <= 1; dy++) {
            BlockState state = entity.m_9236_().m_8055_(at.m_6630_(dy));
            if (state.m_60734_() instanceof BushBlock
                    || state.m_60734_() instanceof VineBlock
                    || state.m_60734_() instanceof LeavesBlock
                    || state.m_204336_(BlockTags.f_13041_)
                    || state.m_204336_(BlockTags.f_278411_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes block light at eye level and sky light minus the m_7445_ value (floored at 0), keeps
     * the larger, then raises it to the brightest held block. Example: block 3, sky 15 minus 11
     * gives 4, nothing held, so the result is 4.
     */
    public static int effectiveLight(LivingEntity entity) {
        BlockPos eye = BlockPos.m_274561_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        int block = entity.m_9236_().m_45517_(LightLayer.BLOCK, eye);
        int sky = entity.m_9236_().m_45517_(LightLayer.SKY, eye) - entity.m_9236_().m_7445_();
        int env = Math.max(block, Math.max(0, sky));
        int held = Math.max(heldLight(entity.m_21205_()), heldLight(entity.m_21206_()));
        return Math.max(env, held);
    }

    /**
     * Only BlockItems count; the value is the light of the block's default state, and any
     * exception reads as 0.
     */
    private static int heldLight(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem bi)) {
            return 0;
        }
        try {
            return bi.m_40614_().m_49966_().m_60791_();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Multiplies factors starting from 1.0 and clamps to 0.18..1.35. Example: prone and still
     * (0.36), in foliage (0.55), at light 0 (0.64), with no armor (0.88) gives about 0.11, which
     * is clamped to 0.18. Sneaking while moving at light 10 with 0.46 armor gives 0.70 * 1.115,
     * about 0.78.
     */
    public static double computeStealthVisibilityMultiplier(Player player) {
        boolean prone = isProne(player);
        boolean shifted = player.m_6047_() || prone;
        double moving = player.m_20184_().m_165924_();
        float armor = armorNoise(player);
        int light = effectiveLight(player);
        boolean foliage = inFoliageCover(player);
        double m = 1.0;

        // Posture is the primary detection input; uncrouched casual play stays nearly neutral.
        if (prone) {
            // The still thresholds (0.02, and 0.015 below) are compared against the value from
            // m_165924_.
            m *= moving < 0.02 ? 0.36 : 0.46;
        } else if (shifted) {
            m *= moving < 0.02 ? 0.56 : 0.70;
        } else if (moving < 0.015 && light <= 6) {
            m *= 0.82;
        }

        if (shifted) {
            if (foliage) {
                m *= prone ? 0.55 : 0.65;
            }
            if (light <= 7) {
                // The factor scales linearly from 0.64 at light 0 to 0.94 at light 7; brighter
                // light adds nothing.
                double lightRel = light / 7.0;
                m *= 0.64 + lightRel * 0.30;
            }
            if (armor <= 0.05F) {
                m *= 0.88;
            } else {
                // Armor noise raises visibility up to 1.18 at the largest reachable sum of 0.72;
                // near-silent armor instead gives a 0.88 bonus.
                m *= 1.0 + armor * 0.25;
            }
        }
        return Mth.m_14008_(m, 0.18, 1.35);
    }

    /**
     * Builds the horizontal direction from target to attacker and the target's look from its yaw
     * (treated as degrees by the pi/180 factor). facing is the cosine of the angle between them,
     * and the attacker is behind when facing is at or below cosThreshold. Example: 0.25 means at
     * least about 75.5 degrees off the look line; -0.15 means at least about 98.6 degrees.
     */
    public static boolean isBehind(LivingEntity target, Entity attacker, double cosThreshold) {
        Vec3 aim = attacker.m_20182_().m_82546_(target.m_20182_());
        double horiz = Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_);
        // With no horizontal offset the direction is undefined, so overlapping positions count as
        // behind.
        if (horiz < 1.0E-4) return true;
        float yawRad = target.m_6080_() * 0.017453292F;
        double lookX = -Mth.m_14031_(yawRad);
        double lookZ = Mth.m_14089_(yawRad);
        double facing = (aim.f_82479_ * lookX + aim.f_82481_ * lookZ) / horiz;
        return facing <= cosThreshold;
    }

    /**
     * Returns -1 when the bridge or the brain is unusable, so callers fall back to vanilla checks.
     * Otherwise: 1 if the mob's m_5448_ is the player, the clamped awareness if the brain's
     * awareness target is the player, at least 0.25 during an unexpired suspicious look at them,
     * and 0 in every other case.
     */
    public static float getApexAwareness(Mob mob, Player player) {
        if (!isApexLoaded()) return -1.0F;
        try {
            @SuppressWarnings("unchecked")
            Optional<Object> opt = (Optional<Object>) mGetBrain.invoke(null, mob);
            // An absent brain is reported as unusable (-1) rather than unaware (0).
            if (opt == null || !opt.isPresent()) return -1.0F;
            Object brain = opt.get();
            
            int tgtId = fAwarenessTargetId.getInt(brain);
            float awareness = fAwareness.getFloat(brain);
            
            // Case 1: Combat or direct awareness of this player
            if (mob.m_5448_() == player) return 1.0F;
            if (tgtId == player.m_19879_()) return Mth.m_14036_(awareness, 0.0F, 1.0F);

            // Case 2: A still-running suspicious look at this player
            long now = mob.m_9236_().m_46467_();
            if (fSuspectLookId.getInt(brain) == player.m_19879_() && fSuspectLookUntil.getLong(brain) >= now) {
                return Math.max(0.25F, awareness);
            }

            return 0.0F;
        } catch (Throwable ignored) {
            return -1.0F;
        }
    }

    /**
     * Forgets the player as the mob's last heard sound cause.
     */
    public static void clearApexAwarenessCause(Mob mob, Player player) {
        if (!isApexLoaded()) return;
        try {
            @SuppressWarnings("unchecked")
            Optional<Object> opt = (Optional<Object>) mGetBrain.invoke(null, mob);
            if (opt == null || !opt.isPresent()) return;
            Object brain = opt.get();
            // Cleared only when the stored cause is this player, so a cause set by someone else is
            // kept.
            if (fLastHeardCauseId.getInt(brain) == player.m_19879_()) {
                fLastHeardCauseId.setInt(brain, -1);
            }
        } catch (Throwable ignored) {
            // bridge inert
        }
    }

    /**
     * Rejects bosses and any target whose m_20205_ exceeds 1.35 or whose m_20206_ exceeds 2.65,
     * then defers to isUnaware.
     */
    public static boolean canTakedown(LivingEntity target, LivingEntity attacker) {
        if (target == null || !target.m_6084_() || RecraftedMovesApi.isBoss(target)) return false;
        if (target.m_20205_() > 1.35F || target.m_20206_() > 2.65F) return false;
        return isUnaware(target, attacker);
    }

    /**
     * Checks run in a fixed order. A stunned target is unaware even if it is not a Mob; a non-Mob
     * is otherwise aware; a mob already targeting the attacker is aware. Player attackers use
     * bridge awareness (below 0.82 counts as unaware) when it is available. Everyone else falls
     * back to a recent-hit check and then the behind cone.
     */
    public static boolean isUnaware(LivingEntity target, LivingEntity attacker) {
        if (target == null || attacker == null || !target.m_6084_()) return false;
        if (MoveServer.stunned(target)) return true;
        if (!(target instanceof Mob mob)) return false;
        if (mob.m_5448_() == attacker) return false;
        if (attacker instanceof Player playerAtt) {
            float awarenessVal = getApexAwareness(mob, playerAtt);
            if (awarenessVal >= 0.0F) {
                // A recent hit from the attacker counts as being aware of them.
                boolean recentlyHurtByAttacker = mob.m_21188_() == attacker
                        && mob.f_19797_ - mob.m_21213_() <= 100;
                return awarenessVal < 0.82F && !recentlyHurtByAttacker;
            }
        }
        if (mob.m_21188_() == attacker
                && mob.f_19797_ - mob.m_21213_() <= 100) {
            return false;
        }
        boolean stealthy = attacker.m_6047_()
                || attacker instanceof Player pl && isProne(pl)
                || attacker.m_20145_();
        // Stealthy attackers get a wider cone that counts as behind.
        return isBehind(mob, attacker, stealthy ? 0.25 : -0.15);
    }

    /**
     * Reports a sound to the True Instincts AI, if it is loaded.
     */
    public static void emitSoundToAI(ServerLevel level, Entity cause, Vec3 pos, float range, boolean loud) {
        // Does nothing without the bridge; reflection failures are swallowed, so a report is best
        // effort.
        if (!isApexLoaded()) return;
        try {
            mEmitSound.invoke(null, level, cause, pos, range, loud);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A thrown item hit a block: report the sound and draw nearby mobs to look at
     * and walk towards the impact.
     */
    public static void onThrownItemBlockHit(ThrownItemEntity pro, Vec3 pos, boolean maxPower, float power) {
        if (!(pro.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Entity cause = pro.m_19749_();
        // Radius is 8 + 8 * power, plus 4 at max power, clamped to 8..20. Example: power 0.5 gives
        // 12; power 1 at max power gives 20.
        float attract = Mth.m_14036_(8.0F + power * 8.0F + (maxPower ? 4.0F : 0.0F), 8.0F, 20.0F);
        // A stealthy thrower attributes the sound to the projectile instead of themselves.
        boolean silent = cause instanceof Player cp && active(cp)
                && (cp.m_6047_() || isProne(cp));
        // A silent throw credits the projectile. Otherwise the owner is credited, or the
        // projectile when no owner is known.
        emitSoundToAI(server, silent ? pro : (cause != null ? cause : pro), pos, attract, maxPower);
        // The box reaches attract blocks horizontally but only 8 vertically. Mobs already
        // targeting someone are kept only if that target is not the thrower; when there is no
        // thrower, only untargeted mobs qualify.
        List<Mob> mobs = server.m_6443_(
                Mob.class,
                pro.m_20191_().m_82377_(attract, 8.0, attract),
                m -> m.m_6084_() && !m.m_21525_() && !MoveServer.stunned(m)
                        && (m.m_5448_() == null || (cause != null && m.m_5448_() != cause)));
        for (Mob mob : mobs) {
            double dist2 = mob.m_20238_(pos);
            // dist2 is checked against attract squared, so mobs in the box corners beyond the
            // radius are skipped.
            if (dist2 > attract * attract) {
                continue;
            }
            // Keep a stealthy thrower from being remembered as the sound's cause.
            if (cause instanceof Player cp && silent) {
                clearApexAwarenessCause(mob, cp);
            }
            if (isApexLoaded()) {
                try {
                    // Each mob is sent to investigate the impact with a duration argument of 160;
                    // a failure here still lets the vanilla look and move below run.
                    mInvestigate.invoke(null, mob, pos, 160);
                } catch (Throwable ignored) {
                }
            }
            // Every remaining mob looks at a point half a block above the impact.
            mob.m_21563_().m_24950_(pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 30.0F, 30.0F);
            if (mob.m_5448_() == null) {
                // Only mobs without a target walk to the impact, at speed 0.85; mobs that have a
                // target just turn to look.
                mob.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.85);
            }
        }
    }

    @SubscribeEvent
    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        // Multipliers within 0.001 of 1.0 are skipped, leaving ordinary play untouched.
        if (event.getEntity() instanceof Player player && active(player)) {
            double mult = computeStealthVisibilityMultiplier(player);
            if (Math.abs(mult - 1.0) > 0.001) {
                event.modifyVisibility(mult);
            }
        }
    }

    /**
     * Runs first among listeners. A stunned mob refuses any new target. Otherwise only a prone,
     * active ServerPlayer with m_6144_ false is shielded: the mob is refused when dist2 exceeds
     * 14, the player is behind at threshold 0.15 (about 81 degrees), and the mob's m_21188_ is not
     * that player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_) {
            return;
        }
        mob.m_9236_().m_46467_();
        if (MoveServer.stunned(mob)) {
            refuse(event);
            return;
        }
        if (!(event.getNewTarget() instanceof ServerPlayer player)
                || !isProne(player) || player.m_6144_() || !active(player)) {
            return;
        }
        double dist2 = mob.m_20280_(player);
        if (dist2 > 14.0 && isBehind(mob, player, 0.15) && mob.m_21188_() != player) {
            refuse(event);
        }
    }

    /**
     * Behaviour-target changes can only be vetoed by cancelling; for other change types the new
     * target is cleared instead.
     */
    private static void refuse(LivingChangeTargetEvent event) {
        // Behaviour targets are cancelled; other targets are cleared.
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
            event.setCanceled(true);
        } else {
            event.setNewTarget(null);
        }
    }

    /**
     * Quiet steps, landings and projectile landings of a sneaking or prone player
     * raise no game event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        if (!(event.getCause() instanceof Player player) || !active(player)) {
            return;
        }
        GameEvent evt = event.getVanillaEvent();
        boolean prone = isProne(player);
        boolean shifted = player.m_6047_() || prone;
        if (!shifted) {
            return;
        }
        // Only these three vanilla events are muted. One of them is dropped if the player is
        // prone, wears less than 0.35 armor noise, or has an m_165924_ value below 0.06. Example:
        // sneaking with 0.46 armor at 0.1 still raises the event.
        if (evt == GameEvent.f_157785_
                || evt == GameEvent.f_157770_
                || evt == GameEvent.f_157811_) {
            float armor = armorNoise(player);
            double moving = player.m_20184_().m_165924_();
            if (prone || armor < 0.35F || moving < 0.06) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStealthHurt(LivingHurtEvent event) {
        // Only direct hits count: the source's m_7639_ and m_7640_ must both be the active
        // attacker, and the target must be a Mob other than the attacker.
        if (event.getEntity().m_9236_().f_46443_ || !MoveServer.enabled()) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)
                || !(event.getSource().m_7640_() == attacker) || !active(attacker)) return;
        LivingEntity target = event.getEntity();
        if (target == attacker || !(target instanceof Mob)) return;

        MoveServer.S st = MoveServer.state(attacker);
        // Skipped while MoveServer reports move 5 or while Finishers.executing is true, so those
        // attacks are not multiplied a second time.
        if (st != null && st.move == 5 || Finishers.executing(attacker)) return;
        boolean stealthPosture =
                attacker.m_6047_() || isProne(attacker) || attacker.m_20145_();
        // Either a stealthy posture or a position behind the target qualifies;
        // hitting from behind gets the bigger bonus.
        boolean behind = isBehind(target, attacker, 0.05);
        // Qualifies with a stealthy posture or a position behind the target at threshold 0.05
        // (about 87 degrees), and the target must also pass isUnaware.
        if (!stealthPosture && !behind || !isUnaware(target, attacker)) return;

        // The weapon follows inOffhandAttack, so an off-hand strike is judged by the off-hand
        // item.
        ItemStack weapon = st != null && st.inOffhandAttack
                ? attacker.m_21206_() : attacker.m_21205_();
        boolean blade = weapon.m_41720_() instanceof SwordItem || weapon.m_204117_(RecraftedMovesApi.BLADES);
        // 2.65 for a blade from behind, 2.25 for another weapon from behind, and 1.75 for a hit
        // that qualified only by posture. Bosses always get 1.35. Example: 6 damage with a sword
        // from behind becomes 15.9.
        float mult = behind ? (blade ? 2.65F : 2.25F) : 1.75F;
        if (RecraftedMovesApi.isBoss(target)) mult = 1.35F;
        event.setAmount(event.getAmount() * mult);
        // Silence the target briefly and open the attacker's silent-kill window.
        long stab = attacker.m_9236_().m_46467_();
        target.getPersistentData().m_128356_(SILENT_TAG, stab + 30);
        // Assigned directly rather than through silentKill, so this replaces any later end that
        // was already stored.
        state(attacker).silentKillUntil = stab + 20L;
        int stunTicks = 0;
        if (behind) {
            // Only hits from behind stun; the value returned by MoveServer.stun is passed on in
            // the Hit packet.
            stunTicks = MoveServer.stun(target, 28);
        }
        attacker.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                MovesSounds.P_RIPOSTE.get(), SoundSource.PLAYERS, 0.65F, 0.78F);
        attacker.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS, 0.85F, 0.85F);
        MovesNetwork.toTracking(attacker, new MovePackets.Hit(attacker.m_19879_(), target.m_19879_(), (byte) 5,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), (byte) 64, stunTicks));
        // Every qualifying stealth hit grants the finisher training entry.
        MoveTraining.grant(attacker, "finisher");
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !MoveServer.enabled()) {
            return;
        }
        PlayerStealth ps = state(player);
        // While the flag is set the SWIMMING pose is written every tick. Any of the listed checks
        // ends prone through setProne, which also notifies tracking clients.
        if (ps.prone) {
            if (player.m_20069_() || player.m_20159_() || player.m_21255_() || player.m_5803_()
                    || player.m_150110_().f_35935_ || player.m_20142_()) {
                setProne(player, false);
            } else {
                player.m_20124_(Pose.SWIMMING);
            }
        }
        long now = player.m_9236_().m_46467_();
        // The scan and sync below run only when now is a multiple of 3, which limits mob searches
        // and packets.
        if (now % 3 != 0) {
            return;
        }
        boolean on = active(player);
        boolean active = on && (player.m_6047_() || ps.prone);
        // Stealth percent maps the visibility multiplier range 0.18..1.0 onto 100..0.
        double visMult = on ? computeStealthVisibilityMultiplier(player) : 1.0;
        // Maps visibility 0.18..1.0 onto 100..0 percent, clamped. Example: 0.18 gives 100, 0.59
        // gives 50, and anything at or above 1.0 gives 0.
        int stealthPct = on ? Mth.m_14045_((int) Math.round((1.0 - (visMult - 0.18) / 0.82) * 100.0), 0, 100) : 0;
        int susPct = 0;
        boolean backstab = false;
        // The scan also runs after sneaking stops while the last suspicion is above 0, so the HUD
        // falls back to 0 and that value gets sent.
        if (on && (active || ps.lastSuspicionPct > 0)) {
            List<Mob> near = player.m_9236_().m_6443_(
                    Mob.class,
                    player.m_20191_().m_82377_(20.0, 8.0, 20.0),
                    mob -> mob.m_6084_() && !mob.m_21525_() && !mob.m_7307_(player));
            Vec3 look = MoveWorld.horizontalLook(player);
            for (Mob mob : near) {
                double dist2 = mob.m_20280_(player);
                // ApexAI awareness drives the suspicion HUD when loaded, with
                // a vanilla fallback for distance/look/line-of-sight.
                int mobSus = 0;
                if (mob.m_5448_() == player) {
                    mobSus = 100;
                } else {
                    float apexAw = getApexAwareness(mob, player);
                    if (apexAw >= 0.0F) {
                        // Bridge awareness is scaled to at most 99, keeping 100 for a mob whose
                        // m_5448_ is the player.
                        mobSus = Mth.m_14045_(Math.round(apexAw * 99.0F), 0, 99);
                    } else if (!MoveServer.stunned(mob)) {
                        double dist = mob.m_20270_(player);
                        double effRange = 16.0 * visMult;
                        // The fallback needs the player within 16 times visMult, m_142582_ to
                        // hold, and the player not behind at -0.25, meaning within about 104
                        // degrees of the mob's look. Example: visMult 0.5 gives a range of 8, and
                        // at distance 2 that yields 56.
                        if (dist < effRange
                                && !isBehind(mob, player, -0.25) && mob.m_142582_(player)) {
                            mobSus = Mth.m_14045_((int) Math.round((1.0 - dist / effRange) * 75.0), 0, 85);
                        }
                    }
                }
                if (mobSus > susPct) {
                    susPct = mobSus;
                }
                // The backstab search runs only while sneaking or prone and stops after the first
                // hit; suspicion still scans every mob.
                if (!active || backstab) {
                    continue;
                }
                // 11.56 is 3.4 squared, so only mobs within 3.4 blocks that also pass canTakedown
                // are considered.
                if (dist2 <= 11.56 && canTakedown(mob, player)) {
                    Vec3 toMob = mob.m_20182_().m_82546_(player.m_20182_());
                    double horiz = Math.sqrt(toMob.f_82479_ * toMob.f_82479_ + toMob.f_82481_ * toMob.f_82481_);
                    // The player must face the mob to within a cosine of 0.45 (about 63 degrees),
                    // or stand under 0.3 blocks from it horizontally.
                    if (horiz < 0.3 || (toMob.f_82479_ * look.f_82479_ + toMob.f_82481_ * look.f_82481_) / horiz > 0.45) {
                        backstab = true;
                    }
                }
            }
        }
        byte stab = (byte) stealthPct;
        byte sus = (byte) susPct;
        // Sent only when a value changes, and only to this player; changes to prone go to trackers
        // through setProne.
        if (stab != ps.lastStealthPct || sus != ps.lastSuspicionPct || backstab != ps.lastBackstab) {
            ps.lastStealthPct = stab;
            ps.lastSuspicionPct = sus;
            ps.lastBackstab = backstab;
            MovesNetwork.toPlayer(player, new MovePackets.StealthState(
                    player.m_19879_(), ps.prone, stab, sus, backstab));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the record so a returning player starts with fresh defaults and an expired
        // silent-kill window.
        STATES.remove(event.getEntity().m_20148_());
    }
}
