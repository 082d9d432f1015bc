/*
 * Runs two server-side tick handlers on the Forge event bus, both sampled every fifth tick and
 * both keeping their state in entity persistent data as game-time ticks. The animal handler
 * filters out exempt or busy animals, finds the nearest player, decides whether that player
 * startles the animal, then sends it along a path away from the player and stamps the time. The
 * player handler checks exposure and carried metal, may queue a strike 60 ticks ahead with a
 * sound, shows sparks each sample while one is queued, and spawns the bolt once the queued tick is
 * reached.
 */
package net.evviria.recrafted.moves;

import net.evviria.recrafted.MovesConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server-side "wild" behaviors:
 *
 *  <ul>
 *    <li><b>Skittish animals</b> – passive land animals flee from a running player heading their way
 *        who isn't holding their food, and keep fleeing for a short while afterwards
 *        (neutral mobs, foxes, ocelots, monsters and tamed animals exempt).</li>
 *    <li><b>Metal lightning</b> – holding or wearing metal may draw lightning when you're in the open
 *        mid-thunderstorm: a sound cue, sparks for ~3s, then a bolt at your feet.
 *        Skipped for creative/spectators.</li>
 *  </ul>
 *
 * Both are gated by their {@link MovesConfig} toggles.
 */
public final class WildServer {
    private WildServer() {}

    /** Animal tag: game-time tick of the last startle (0 = never), used to keep fleeing for a while. */
    private static final String BOLT = "recrafted_moves_bolt";
    /** Player tag: game-time tick at which the queued lightning strike lands (0 = none queued). */
    private static final String WARN = "recrafted_moves_metal_warn";

    public static void register() {
        MinecraftForge.EVENT_BUS.register(WildServer.class);
    }

    // ---- skittish animals ----

    @SubscribeEvent
    public static void animalTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Animal animal) || animal.m_9236_().f_46443_) return;
        // Adding m_19879_ to the tick counter offsets each animal's one-in-five sample, so nearby
        // animals are not all evaluated on the same tick.
        if ((animal.f_19797_ + animal.m_19879_()) % 5 != 0) return;
        if (!MovesConfig.skittishAnimals()) return;

        // Neutral mobs, foxes, ocelots, monsters and tamed animals never flee.
        if (animal instanceof NeutralMob
                || animal instanceof Fox
                || animal instanceof Ocelot
                || animal instanceof Enemy
                || (animal instanceof TamableAnimal t && t.m_21824_())
                || (animal instanceof AbstractHorse h && h.m_30614_())) return;

        // Don't interfere with leashed, ridden, riding, breeding or swimming animals.
        if (animal.m_21523_() || animal.m_20160_() || animal.m_20159_() || animal.m_27593_()
                || animal.m_20069_()) return;

        CompoundTag data = animal.getPersistentData();
        long now = animal.m_9236_().m_46467_();
        // A missing tag reads as 0, so an animal that was never startled has a huge gap to now and
        // counts as not recently bolted.
        long lastBolt = data.m_128454_(BOLT);
        // Within 60 ticks of the last startle the animal stays alert: the player search radius
        // grows from 7 to 12 and it can keep fleeing without a new startle.
        boolean recentlyBolted = (now - lastBolt) < 60L;

        Player player = animal.m_9236_().m_45930_(animal, recentlyBolted ? 12.0 : 7.0);
        if (player == null || player.m_7500_() || player.m_5833_()) return;

        boolean shouldStartle = false;
        if (!player.m_6144_()) {
            // Startled by a close player running towards the animal without its food in hand.
            Vec3 velocity = player.m_20184_();
            double horizontalSpeed = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
            // A player counts as moving either through the m_20142_ check or with horizontal speed
            // above 0.24 blocks per tick.
            boolean moving = player.m_20142_() || horizontalSpeed > 0.24;
            Vec3 toAnimal = animal.m_20182_().m_82546_(player.m_20182_());
            // Heading comes from horizontal velocity, and falls back to the horizontal look
            // direction when the player is almost still.
            Vec3 facing = horizontalSpeed > 0.001
                    ? new Vec3(velocity.f_82479_, 0.0, velocity.f_82481_).m_82541_()
                    : new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_).m_82541_();
            // Both vectors are flattened and normalized, so the dot product is a cosine; above 0.2
            // means the animal lies within about 78 degrees of the player's heading.
            boolean lookingAt = facing.m_82526_(new Vec3(toAnimal.f_82479_, 0.0, toAnimal.f_82481_).m_82541_()) > 0.2;
            // The 7-block distance check still applies while alert, so a player found at 10 blocks
            // can keep an animal fleeing but cannot startle it afresh.
            shouldStartle = moving && lookingAt && animal.m_20270_(player) < 7.0F
                    && !animal.m_6898_(player.m_21205_())
                    && !animal.m_6898_(player.m_21206_());
        }

        // The handler goes on only for a new startle, or for an alert animal whose navigation
        // check passes, which sends it on another leg of its escape.
        if (!shouldStartle && !(recentlyBolted && animal.m_21573_().m_26571_())) return;

        // The target is a random spot up to 12 blocks across and 5 blocks up or down, chosen away
        // from the player's position; when none is found the animal does nothing this sample.
        Vec3 target = DefaultRandomPos.m_148407_(animal, 12, 5, player.m_20182_());
        if (target == null) return;
        // The speed multiplier is 1.6 when m_6162_ holds and 2.0 otherwise.
        animal.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_,
                animal.m_6162_() ? 1.6 : 2.0);

        if (shouldStartle) {
            // Only cry out when the animal wasn't already spooked recently.
            if (now - lastBolt > 100L) animal.m_8032_();
            // Only real startles refresh the stamp; continued flight does not, so the 60-tick
            // alert window always runs from the last startle.
            data.m_128356_(BOLT, now);
        }
    }

    // ---- metal attracts lightning (storms) ----

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players is handled, so each sample runs once per tick and
        // only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (player.f_19797_ % 5 != 0) return;

        ServerLevel level = player.m_284548_();
        CompoundTag data = player.getPersistentData();
        long now = level.m_46467_();
        long strikeAt = data.m_128454_(WARN);

        if (!MovesConfig.metalLightning()
                || player.m_7500_() || player.m_5833_()
                || !exposed(player)) {
            // Clearing the tag here cancels a queued strike once the player is no longer eligible,
            // for example after stepping under a roof or switching to creative.
            if (strikeAt != 0L) data.m_128473_(WARN);
            return;
        }

        int metal = metal(player);
        if (metal == 0) {
            if (strikeAt != 0L) data.m_128473_(WARN);
            return;
        }

        // With metal 6 (a metal tool plus four metal armor pieces) the chance is 0.021 per sample,
        // taken every 5 ticks.
        if (strikeAt == 0L) {
            // The chance of queueing a strike grows with the amount of metal carried.
            if (player.m_217043_().m_188501_() < 0.0035F * metal) {
                // Storing now + 60 gives the three seconds of warning; any non-zero value marks a
                // strike as pending for later samples.
                data.m_128356_(WARN, now + 60L);
                level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        SoundEvents.f_12376_, SoundSource.WEATHER, 0.6F, 1.8F);
            }
            return;
        }

        // Charging: sparks at the hand and around the body, with a periodic crackle.
        Vec3 hand = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.4)).m_82520_(0.0, -0.5, 0.0);
        level.m_8767_(ParticleTypes.f_175830_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                4, 0.25, 0.4, 0.25, 0.05);
        // More metal makes more sparks: 2 plus the metal count, so 8 for a fully metal-laden
        // player.
        level.m_8767_(ParticleTypes.f_175830_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                2 + metal, 0.3, 0.6, 0.3, 0.05);
        if (player.f_19797_ % 10 == 0) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.WEATHER,
                    0.5F, 1.9F);
        }

        // Since samples come every 5 ticks, the bolt lands on the first sample at or after the
        // queued tick.
        if (now >= strikeAt) {
            // The tag is cleared before the bolt spawns, so each queued warning produces at most
            // one bolt.
            data.m_128473_(WARN);
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt != null) {
                bolt.m_20219_(Vec3.m_82539_(player.m_20183_()));
                level.m_7967_(bolt); // actually damages the player
            }
        }
    }

    /** True during a thunderstorm when the player is under open sky with rain reaching them. */
    private static boolean exposed(ServerPlayer player) {
        // Head is the block holding the eye position; rain is checked one block above it and sky
        // visibility at the head block itself.
        BlockPos head = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        return player.m_9236_().m_46470_()
                && player.m_9236_().m_46758_(head.m_7494_())
                && player.m_9236_().m_45527_(head);
    }

    /**
     * Amount of attracting metal on the player. A held iron, gold or netherite tool adds 2;
     * each iron, gold, chainmail or netherite armor piece adds 1.
     */
    private static int metal(ServerPlayer player) {
        // The tool bonus is 2 whether one hand or both hold a metal tool, and armor adds at most
        // 4, so the result ranges from 0 to 6.
        int metal = (metalTool(player.m_21205_()) || metalTool(player.m_21206_())) ? 2 : 0;
        for (ItemStack piece : player.m_6168_()) {
            if (piece.m_41720_() instanceof ArmorItem armor) {
                var mat = armor.m_40401_();
                if (mat == ArmorMaterials.IRON || mat == ArmorMaterials.GOLD
                        || mat == ArmorMaterials.CHAIN || mat == ArmorMaterials.NETHERITE) metal++;
            }
        }
        return metal;
    }

    private static boolean metalTool(ItemStack stack) {
        // Only iron, gold and netherite tiers count; any other tier, or a stack whose item is not
        // a TieredItem, adds nothing.
        return stack.m_41720_() instanceof TieredItem tiered
                && (tiered.m_43314_() == Tiers.IRON
                || tiered.m_43314_() == Tiers.GOLD
                || tiered.m_43314_() == Tiers.NETHERITE);
    }
}
