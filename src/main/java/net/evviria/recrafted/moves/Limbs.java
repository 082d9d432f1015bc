/*
 * Mob limb wounds live in one persistent-data tag under KEY, which holds the four damage floats
 * l0..l3, the lost-limb mask "lost" and the stamp "at"; every path reads it with read and stores
 * it with write. struck maps a hit to a limb through the anatomy reported into ANAT, scales the
 * damage and adds it, may sever an arm, and then calls apply. apply turns the stored state into a
 * hitbox refresh, speed and attack modifiers, released hand items and a client packet. The event
 * hooks keep that state current: the tick hook re-applies it and slowly heals flesh, heals mend
 * intact limbs, a newly tracking player gets a snapshot, and the size hook shrinks a mob whose
 * legs are both out.
 */
package net.evviria.recrafted.moves;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Per-mob limb damage model.
 *
 * Each mob keeps damage 0..1 on four limbs (left/right leg, left/right arm) in its persistent data,
 * plus a bit mask of limbs that are lost. A hit is assigned to a limb by where it lands on the mob's
 * anatomy {@link Anat}; the attack kind and the mob's material scale it, and the mob's armor, natural
 * armor and width reduce it. A limb at {@link #OUT} stops working: both legs out drop the mob to a
 * low crawl hitbox, an out arm lets go of what it holds. Speed and attack damage are lowered through
 * attribute modifiers, and the state is synced to tracking clients.
 *
 * Players are not covered; only mobs are.
 */
public final class Limbs {

    // l0 leg L, l1 leg R, l2 arm L, l3 arm R (the mob's own left/right)
    public static final int L_LEG = 0, R_LEG = 1, L_ARM = 2, R_ARM = 3;
    /**
     * Attack kinds returned by kind; struck scales limb damage by them, and only CHOP, or BLUNT
     * and CHOP on BONE, can sever an arm.
     */
    public static final byte CUT = 0, CHOP = 1, PIERCE = 2, BLUNT = 3;
    /**
     * Materials returned by material; struck uses them to scale each kind, every sync sends them,
     * and only FLESH heals over time in tick.
     */
    public static final byte FLESH = 0, ROT = 1, BONE = 2, CONSTRUCT = 3;
    /** from here a wounded limb slows or weakens the mob */
    public static final float HURT = 0.30f;
    /** the limb is functionally lost — can't support / attack; losing the legs drops the body */
    public static final float OUT  = 0.85f;
    /**
     * Name of the persistent-data compound; whether it is present is how every hook tells a
     * wounded mob from an untouched one.
     */
    static final String KEY = "recrafted_limbs";
    // stable modifier ids, so each apply replaces the previous modifier
    static final UUID SPEED  = UUID.fromString("6b0f4c1e-6f4e-4c55-9a7a-1d1f0c2a7e01");
    static final UUID ATTACK = UUID.fromString("6b0f4c1e-6f4e-4c55-9a7a-1d1f0c2a7e02");

    private Limbs() {}

    /**
     * a mob's anatomy in its own frame: the height where the legs end, the height band of the arms,
     * and how far out to the side the arms start. built as a record so a module reports in a line:
     * {@code report(type, 0.30f, 0.35f, 0.62f, 0.55f)}
     */
    public record Anat(float legTop, float armLow, float armHigh, float armSide) {
        /**
         * The fallback that anat returns for humanoid-tagged types that never reported: legs below
         * 0.375, arms between 0.40 and 0.76 and at least 0.70 out to the side.
         */
        static final Anat PERSON = new Anat(0.375f, 0.40f, 0.76f, 0.70f);
    }

    // reported anatomy per entity type, filled through report()
    static final Map<EntityType<?>, Anat> ANAT = new ConcurrentHashMap<>();

    /** record a mob type's anatomy; out-of-range values are ignored and the first report per type wins */
    public static void report(EntityType<?> type, float legTop, float armLow, float armHigh, float armSide) {
        // A rejected report changes nothing, so a later valid report for the same type can still
        // be stored; armHigh must be above armLow.
        if (type == null || legTop <= 0.1f || legTop >= 0.7f || armHigh <= armLow || armSide <= 0.2f || armSide >= 2.5f) return;
        // armLow and armHigh go through m_14036_ with limits built from legTop before they are
        // stored, and putIfAbsent keeps the first accepted entry for a type.
        ANAT.putIfAbsent(type, new Anat(legTop, Mth.m_14036_(armLow, legTop, 0.95f),
            Mth.m_14036_(armHigh, legTop + 0.05f, 1.0f), armSide));
    }

    /** the reported anatomy, else the person layout for humanoid types, else null */
    public static Anat anat(LivingEntity mob) {
        Anat a = ANAT.get(mob.m_6095_());
        // A reported anatomy always wins over the person layout; a type with neither yields null,
        // which struck treats as a mob without limbs.
        if (a == null && mob.m_6095_().m_204039_(RecraftedMovesApi.HUMANOID)) a = Anat.PERSON; // people meshes vary; assume the common layout
        return a;
    }

    public static byte material(LivingEntity mob) {
        // Golems are checked first, so a golem is CONSTRUCT whatever else it extends; the m_6336_
        // test then chooses between ROT and FLESH.
        if (mob instanceof AbstractGolem) return CONSTRUCT;
        if (mob instanceof AbstractSkeleton) return BONE;
        return mob.m_6336_() == MobType.f_21641_ ? ROT : FLESH;
    }

    /** the material kind of this attack (drives multiplier + which triggers severing) */
    public static byte kind(DamageSource src, byte dmgBits) {
        // Bit 0x10 of dmgBits or the tagged damage type forces BLUNT before any weapon is looked
        // at.
        if (src.m_269533_(DamageTypeTags.f_268415_) || (dmgBits & 0x10) != 0) return BLUNT;
        Entity direct = src.m_7640_();
        if (direct instanceof Projectile) return PIERCE;
        if (direct instanceof LivingEntity a) {
            ItemStack held = a.m_21205_();
            // An empty main hand counts as a fist, so BLUNT.
            if (held.m_41619_()) return BLUNT;
            if (held.m_41720_() instanceof AxeItem) return CHOP;
            if (held.m_41720_() instanceof SwordItem) return CUT;
            if (held.m_41720_() instanceof TridentItem || held.m_41720_() instanceof PickaxeItem) return PIERCE;
            if (held.m_41720_() instanceof ShovelItem) return BLUNT;
            // Items outside the vanilla tool classes fall back to their weapon profile archetype:
            // 1 or 4 map to CUT, 2 to PIERCE, 3 to CHOP and any other value to BLUNT.
            byte arch = WeaponProfiles.resolve(held, false).archetype;
            return arch == 1 || arch == 4 ? CUT : arch == 2 ? PIERCE : arch == 3 ? CHOP : BLUNT;
        }
        // A direct source that is neither a projectile nor living, and carries no tag or bit, is
        // treated as BLUNT.
        return BLUNT;
    }

    /**
     * which limb a hit at height {@code h} and lateral offset {@code side} lands on, or -1: below the
     * leg top a leg, inside the arm band and far enough out to the side an arm.
     */
    public static int limbAt(Anat a, double h, double side) {
        // A side of exactly 0 counts as the right side, here and in the arm test; with the person
        // layout a hit at height 0.3 lands on a leg.
        if (h < a.legTop) return (side >= 0) ? R_LEG : L_LEG;
        // Between legTop and armLow, above armHigh, or inside the band but closer to the
        // centerline than armSide, the hit lands on the torso: with the person layout, height 0.5
        // at side 0.8 is the right arm, and at side 0.5 it is -1.
        if (h >= a.armLow && h <= a.armHigh && Math.abs(side) >= a.armSide) return (side >= 0) ? R_ARM : L_ARM;
        return -1;
    }

    /**
     * a mob lying on the ground: hits far enough back land on the legs, hits far enough out to the
     * side on the arms, everything else on the torso (-1).
     */
    public static int limbLying(double z, double side) {
        // Depth is tested before width, so a hit far back counts as a leg however far out to the
        // side it lands.
        if (z < -0.15) return side >= 0 ? R_LEG : L_LEG;
        if (Math.abs(side) >= 0.4) return side >= 0 ? R_ARM : L_ARM;
        return -1;                                              // the torso: nothing local to cripple
    }

    /** the limb and damage of the last limb hit */
    public static volatile int lastLimb = -1;
    /**
     * Written by struck for every hit that reaches a limb that isn't lost, before severing is
     * decided; torso hits and hits on a lost limb leave both unchanged.
     */
    public static volatile float lastAdded;

    /**
     * one hit landing: {@code height} up from the feet, {@code side} its lateral offset from the
     * centerline. Adds damage to the limb it lands on; a leg crossing OUT plays a sound, an arm of a
     * light mob can be severed by a strong chop (or, on bone, by blunt hits and chops). Hits with
     * bit 1 of {@code dmgBits} set don't touch the limbs.
     */
    static void struck(Mob mob, DamageSource src, float amount, double height, double side, double depth, float power, byte kind, byte dmgBits) {
        // Bit 1 of dmgBits and the config switch both skip the whole model, so nothing is read,
        // written or synced.
        if ((dmgBits & 1) != 0 || !MovesConfig.woundedLimbs()) return;
        Anat a = anat(mob);
        if (a == null) return; // no anatomy known for this mob: no limb model
        float[] l = new float[4];
        // For a mob without the tag, read returns zeros and an empty mask, so a first hit starts
        // from clean limbs.
        byte cut = read(mob, l);
        // with both legs out the mob lies down, so hits are mapped by depth instead of height
        int limb = out(l, cut, L_LEG) && out(l, cut, R_LEG) ? limbLying(depth, side) : limbAt(a, height, side);
        // Torso hits return before anything is written, so they don't stamp "at" and don't delay
        // healing.
        if (limb < 0) return;
        // Returning here also leaves lastLimb, lastAdded and the healing stamp untouched.
        if ((cut & (1 << limb)) != 0) return; // can't cut a limb already off
        byte material = material(mob);
        // kind multiplier: chops hit hardest, blunt least; then the material: bone breaks under blunt
        // and chops but shrugs off piercing, constructs resist everything but blunt
        float k = kind == CUT ? 1.0f : kind == CHOP ? 1.3f : kind == PIERCE ? (dmgBits & 2) != 0 ? 0.7f : 0.9f : 0.8f;
        // Combined with the kind factor, a chop on bone gives 1.3 × 1.2 = 1.56, a piercing hit on
        // bone with dmgBits bit 2 gives 0.7 × 0.4 = 0.28, and a cut on a construct gives 1.0 ×
        // 0.35 = 0.35.
        if (material == BONE) k *= kind == BLUNT ? 1.5f : kind == PIERCE ? 0.4f : kind == CHOP ? 1.2f : 0.7f;
        else if (material == CONSTRUCT) k *= kind == BLUNT ? 1.0f : kind == CHOP ? 0.6f : 0.35f;
        // Limb indices 0 and 1 are legs, 2 and 3 are arms.
        boolean leg = limb <= R_LEG;
        // armor: a limb is shielded by its own armor slot (leg slots protect the legs, boots count
        // a little there, the chest piece guards the arms)
        float shield = leg ? armor(mob, EquipmentSlot.LEGS) + 0.5f * armor(mob, EquipmentSlot.FEET)
                           : armor(mob, EquipmentSlot.CHEST);
        // natural armor: whatever armor value the mob has beyond its worn pieces
        float soak = Math.max(0, mob.m_21230_() - armor(mob, EquipmentSlot.HEAD) - armor(mob, EquipmentSlot.CHEST)
            - armor(mob, EquipmentSlot.LEGS) - armor(mob, EquipmentSlot.FEET));
        // A point of slot shield weighs three times a point of natural soak: shield 8 with soak 0
        // gives 1 + 1.44 = 2.44, so the hit keeps about 41 percent.
        float resilience = 1.0f + 0.18f * shield + 0.06f * soak;
        k /= resilience;
        // slim mobs take limb damage more easily, wide ones less
        k *= Mth.m_14036_((float) Math.sqrt(0.6f / Math.max(0.2f, mob.m_20205_())), 0.4f, 1.2f);
        // The hit counts as a share of m_21233_, floored at 1, and power 0 gives 0.7× while
        // power 1 gives 1.3×: 6 damage with m_21233_ at 20, a chop on unarmored flesh and power
        // 0.5 gives 0.3 × 1.8 × 1.3 × 1.0 = 0.702 before the width factor.
        float added = (amount / Math.max(1f, mob.m_21233_())) * 1.8f * k * (0.7f + 0.6f * power);
        lastLimb = limb;
        lastAdded = added;
        float before = l[limb];
        // Damage stops at 1, and severing requires exactly that full value.
        l[limb] = Math.min(1f, l[limb] + added);
        // Heavy mobs, with m_21233_ of 80 or more or attribute f_22278_ of 0.9 or more, never lose
        // an arm.
        boolean big = mob.m_21233_() >= 80f || mob.m_21133_(Attributes.f_22278_) >= 0.9;
        // SEVERING — only arms of light, non-construct mobs, once the arm is full and was already badly
        // hurt before this hit: a strong chop, or a blunt hit or chop on bone
        boolean sever = !leg && !big && material != CONSTRUCT && l[limb] >= 1f && before >= 0.5f
            && ((kind == CHOP && power >= 0.55f) || (material == BONE && (kind == BLUNT || kind == CHOP)));
        // An arm at 0.6 that a strong chop carries to 1 is severed; the same arm starting at 0.4
        // only fills up, and a leg is never severed.
        if (sever) {
            // With the bit set, out() is true for this arm from now on whatever its damage; the
            // sound differs for bone and flesh.
            cut |= (1 << limb);
            ((ServerLevel) mob.m_9236_()).m_6263_(null, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6, mob.m_20189_(),
                material == BONE ? SoundEvents.f_12381_ : SoundEvents.f_12313_,
                SoundSource.HOSTILE, 0.8f, material == BONE ? 0.6f : 0.7f);
        }
        // a leg giving way is audible
        if (before < OUT && l[limb] >= OUT && leg) {
            ((ServerLevel) mob.m_9236_()).m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                material == CONSTRUCT ? SoundEvents.f_12058_ : SoundEvents.f_12381_, SoundSource.HOSTILE, 0.5f, 0.55f);
        }
        // Written before apply so the tag already holds the new state; write removes the tag if
        // every limb is at or below 0.01 and nothing is lost.
        write(mob, l, cut);
        // whether this hit just took the limb out or off
        boolean finish = (before < OUT && l[limb] >= OUT) || (cut & (1 << limb)) != 0;
        // apply refreshes the hitbox and modifiers, releases items held by an out arm and syncs to
        // tracking clients.
        apply(mob, l, cut, finish, true);
        // The m_46467_ stamp is what tick measures the 200 against before it heals flesh.
        mob.getPersistentData().m_128469_(KEY).m_128356_("at", mob.m_9236_().m_46467_());
    }

    /** sets limb damage directly and applies it, synced to clients */
    public static void debugSet(Mob mob, float[] l, byte cut) { write(mob, l, cut); apply(mob, l, cut, true, true); }

    static float armor(LivingEntity mob, EquipmentSlot slot) {
        ItemStack s = mob.m_6844_(slot);
        // A slot without an ArmorItem gives 0; otherwise the shield is m_40404_ plus half of
        // m_40405_.
        return s.m_41720_() instanceof ArmorItem a ? a.m_40404_() + 0.5f * a.m_40405_() : 0;
    }

    // ---------------- data + application ----------------

    public static byte read(LivingEntity mob, float[] out) {
        CompoundTag pd = mob.getPersistentData();
        // Without the tag every limb is 0 and the mask is 0, so callers needn't check first.
        if (!pd.m_128441_(KEY)) { Arrays.fill(out, 0f); return 0; }
        CompoundTag t = pd.m_128469_(KEY);
        // Keys l0..l3 follow the limb index constants.
        for (int i = 0; i < 4; i++) out[i] = t.m_128457_("l" + i);
        return t.m_128445_("lost");
    }

    static void write(LivingEntity mob, float[] l, byte cut) {
        CompoundTag pd = mob.getPersistentData();
        CompoundTag t = pd.m_128469_(KEY);
        // A lost limb alone keeps the tag, even once all damage has healed.
        boolean any = cut != 0;
        // Values at or below 0.01 count as healed, so a small remainder left by healing doesn't
        // keep the tag alive.
        for (int i = 0; i < 4; i++) { t.m_128350_("l" + i, l[i]); any |= l[i] > 0.01f; }
        t.m_128344_("lost", cut);
        // clean mobs carry nothing — keep the wounded population small
        if (any) pd.m_128365_(KEY, t); else pd.m_128473_(KEY);
    }

    /** whether both legs are out, read from the mob's persistent data */
    public static boolean lying(LivingEntity mob) {
        // Mobs that carry no tag skip the read.
        if (!mob.getPersistentData().m_128441_(KEY)) return false;
        float[] l = new float[4];
        byte c = read(mob, l);
        return out(l, c, L_LEG) && out(l, c, R_LEG);
    }

    /**
     * A lost limb is out whatever its stored damage; otherwise damage at or above OUT (0.85) makes
     * it out.
     */
    public static boolean out(float[] l, byte cut, int limb) { return (cut & (1 << limb)) != 0 || l[limb] >= OUT; }

    static void apply(Mob mob, float[] l, byte cut, boolean force, boolean sync) {
        // Everything is recomputed from the passed state, so apply can be repeated; modifier skips
        // writes whose amount hasn't changed.
        boolean lL = out(l, cut, L_LEG), rL = out(l, cut, R_LEG);
        // hitbox: only when both legs are out the body crawls; refresh the size when that state and
        // the current height disagree. partial (one leg) = no body change, just speed.
        if ((lL && rL) != (mob.m_20206_() < mob.m_6095_().m_20680_().f_20378_ * mob.m_6134_() - 0.05f)) mob.m_6210_();
        // legs: composite slowdown — both out = crawling; more damage = slower overall, even with
        // the other leg sound
        float d = Math.max(l[L_LEG], l[R_LEG]), d2 = Math.min(l[L_LEG], l[R_LEG]);
        // Neither leg out with the worse leg at 0.575 gives 0.2 + 0.125 = 0.325, plus 0.15 if the
        // better leg is also at HURT or more; a worse leg under 0.30 gives 0.
        float slow = (lL && rL) ? 0.75f : (!lL && !rL) ? (d < HURT ? 0f : 0.2f + 0.25f * (d - HURT) / (OUT - HURT) + (d2 >= HURT ? 0.15f : 0f))
            : 0.60f + 0.15f * Mth.m_14036_((d2 - HURT) / (OUT - HURT), 0, 1); // one leg out: slow, growing with the other leg's damage
        // MULTIPLY_TOTAL scales by 1 plus the amount, so speed ends up at the square root of 1 −
        // slow: slow 0.75 gives −0.5, halving speed, and slow 0.325 gives about −0.18.
        modifier(mob.m_21051_(Attributes.f_22279_), SPEED, "Recrafted wounded legs", -(1f - (float) Math.sqrt(1f - slow)));
        // arms: a hurt or out arm weakens the attack; both out caps the loss at half
        boolean aL = out(l, cut, L_ARM), aR = out(l, cut, R_ARM);
        float arms = 0;
        // One out arm with the other only hurt gives 0.37, so attack damage is scaled by 0.63.
        for (int i = 2; i <= 3; i++) arms += out(l, cut, i) ? 0.25f : l[i] >= HURT ? 0.12f : 0f;
        if (aL && aR) arms = 0.5f;
        modifier(mob.m_21051_(Attributes.f_22281_), ATTACK, "Recrafted wounded arms", -arms);
        // an out main arm hands its weapon to the other arm if that one still works; otherwise, or for
        // a weapon that needs both arms, the weapon is dropped
        boolean leftHanded = mob.m_21526_();
        // m_21526_ picks the main arm: L_ARM when true, R_ARM otherwise.
        int limb = leftHanded ? L_ARM : R_ARM, other = leftHanded ? R_ARM : L_ARM;
        ItemStack held = mob.m_21205_();
        // A weapon needing both arms is let go as soon as either arm is out.
        boolean twoHand = held.m_41720_() instanceof ProjectileWeaponItem; // bows and crossbows need both arms
        if (!held.m_41619_() && (out(l, cut, limb) || (twoHand && out(l, cut, other)))) {
            // Dropped when it needs both arms or when the other arm is out too, since then nothing
            // can take it over.
            if (twoHand || out(l, cut, other)) letGo(mob, EquipmentSlot.MAINHAND);
            else {
                // Afterwards other names the out arm, which now holds the offhand: a right-handed
                // mob with its right arm out keeps its sword in the left, and any offhand item is
                // let go just below.
                mob.m_21559_(!leftHanded); // the out arm yields the weapon to the sound one
                limb = other;
                other = leftHanded ? L_ARM : R_ARM;
            }
        }
        if (out(l, cut, other) && !mob.m_21206_().m_41619_()) letGo(mob, EquipmentSlot.OFFHAND); // an out off arm won't hold a shield — or a torch
        // The tick re-apply passes false and syncs only when healing changed the values.
        if (sync) sync(mob, l, cut, null);
    }

    /** empties a hand slot; an item with a drop chance above 1 is spawned into the world */
    static void letGo(Mob mob, EquipmentSlot slot) {
        ItemStack held = mob.m_6844_(slot);
        // An empty slot is left as is.
        if (held.m_41619_()) return;
        // The slot is emptied before anything drops, so the item is never both held and in the
        // world; held still refers to the removed stack.
        mob.m_8061_(slot, ItemStack.f_41583_);
        boolean playerGiven = dropChance(mob, slot) > 1f;
        if (playerGiven) {
            // Spawned at half of m_20206_, with m_32010_(20) set before it joins the level.
            ItemEntity ie = new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(), held);
            ie.m_32010_(20);
            mob.m_9236_().m_7967_(ie);
        } else {
            // Any other item goes through m_21166_ for the slot.
            mob.m_21166_(slot);
        }
    }

    static float dropChance(Mob mob, EquipmentSlot slot) {
        try {
            // The field is looked up once and cached in HAND_CHANCES; any reflective or runtime
            // failure makes the chance 0, so letGo takes the m_21166_ path.
            if (HAND_CHANCES == null) HAND_CHANCES = ObfuscationReflectionHelper.findField(Mob.class, "f_21347_");
            float[] chances = (float[]) HAND_CHANCES.get(mob);
            return chances[slot.m_20749_()]; // hand drop chances, indexed per slot
        } catch (ReflectiveOperationException | RuntimeException e) { return 0f; }
    }

    private static Field HAND_CHANCES;

    static void modifier(AttributeInstance inst, UUID id, String name, float amount) {
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // A modifier within 1e-3 of the wanted amount is kept, so repeated apply calls don't
        // replace modifiers needlessly.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1e-3) return;
        inst.m_22120_(id);
        // Only a reduction larger than 1e-3 is added back, so an amount of zero just removes the
        // previous modifier by id.
        if (amount < -1e-3f) inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * The 0.001 keeps a float product such as 0.29 × 100, which lands just under 29, from flooring
     * to 28.
     */
    static byte pct(float v) { return (byte) Math.floor(Mth.m_14036_(v, 0, 1) * 100f + 0.001f); }

    /** push the limb state to clients that track this mob (or to one player) */
    static void sync(LivingEntity mob, float[] l, byte cut, ServerPlayer only) {
        // Damage travels as whole percents, with the lost mask and the material alongside.
        MovePackets.Limbs msg = new MovePackets.Limbs(
            mob.m_19879_(), pct(l[L_LEG]), pct(l[R_LEG]), pct(l[L_ARM]), pct(l[R_ARM]),
            cut, material(mob));
        // A single player is targeted from the start-tracking hook; otherwise every tracking
        // client gets the packet.
        if (only != null) MovesNetwork.toPlayer(only, msg);
        else MovesNetwork.toTracking(mob, msg);
    }

    // ---------------- hooks ----------------

    /**
     * a mob with both legs out gets a low crawl hitbox — never lower than 0.5 or its width, and
     * widened towards half its standing height. The client decides through {@link #clientDown},
     * the server from the stored limb state.
     */
    @SubscribeEvent
    public static void size(EntityEvent.Size e) {
        // Only mobs that have a level are resized.
        if (!(e.getEntity() instanceof Mob m) || m.m_9236_() == null) return;
        boolean drop;
        if (m.m_9236_().f_46443_) drop = clientDown.test(m);
        else {
            float[] l = new float[4];
            byte c = read(m, l);
            // The same both-legs-out rule as lying(), done inline.
            drop = out(l, c, L_LEG) && out(l, c, R_LEG);
        }
        if (!drop) return;
        var dims = e.getNewSize();
        // With f_20377_ 0.6 and f_20378_ 1.95 the height becomes min(1.95, 0.6) = 0.6, the width
        // max(0.6, min(0.72, 0.975)) = 0.72 and the eye height 0.51; the min with f_20378_ keeps
        // the crawl box from ever being taller than before.
        float h = Math.min(dims.f_20378_, Math.max(0.5f, dims.f_20377_));
        e.setNewSize(EntityDimensions.m_20395_(Math.max(dims.f_20377_, Math.min(0.72f, dims.f_20378_ * 0.5f)), h), false);
        e.setNewEyeHeight(h * 0.85f);
    }

    /** client-side test whether a mob is down; false unless replaced */
    public static Predicate<Entity> clientDown = e -> false;

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        LivingEntity l = e.getEntity();
        // Server only, mobs only, and only when f_19797_ & 31 equals 7, so each mob runs this once
        // in every 32 of its ticks.
        if (l.m_9236_().f_46443_ || !(l instanceof Mob mob) || (l.f_19797_ & 31) != 7) return;
        // Clean mobs carry no tag and cost nothing further.
        if (!l.getPersistentData().m_128441_(KEY)) return;
        CompoundTag pd = l.getPersistentData().m_128469_(KEY);
        float[] a = new float[4];
        byte cut = read(l, a);
        // Re-applies without syncing, so the hitbox, modifiers and held items follow the stored
        // state even when no hit or heal happened.
        apply(mob, a, cut, false, false);
        // living flesh heals slowly once the mob hasn't been wounded for a while; lost limbs stay lost
        byte mat = material(l);
        // Healing needs FLESH, at least 200 of m_46467_ since the "at" stamp, and m_6084_.
        if (mat != FLESH || l.m_9236_().m_46467_() - pd.m_128454_("at") < 200 || !l.m_6084_()) return;
        boolean dirty = false;
        // Each pass takes 0.025 off every intact wounded limb: a limb at 0.85 needs 34 passes,
        // about 1088 ticks at one pass per 32.
        for (int i = 0; i < 4; i++) if (a[i] > 0 && (cut & (1 << i)) == 0) { a[i] = Math.max(0, a[i] - 0.025f); dirty = true; }
        // Only changed values are written and synced; write removes the tag once everything is
        // clean.
        if (dirty) { write(l, a, cut); apply(mob, a, cut, false, true); }
    }

    /** healing mends limb damage in proportion to the share of max health healed */
    @SubscribeEvent
    public static void healed(LivingHealEvent e) {
        LivingEntity l = e.getEntity();
        if (l.m_9236_().f_46443_ || !(l instanceof Mob mob)) return;
        // Unwounded mobs and heals of zero or less are ignored.
        if (!l.getPersistentData().m_128441_(KEY) || e.getAmount() <= 0) return;
        float[] a = new float[4];
        byte cut = read(l, a);
        // Healing 4 with m_21233_ at 20 takes 0.3 off every intact limb.
        float amt = (e.getAmount() / Math.max(1f, l.m_21233_())) * 1.5f;
        for (int i = 0; i < 4; i++) if ((cut & (1 << i)) == 0) a[i] = Math.max(0, a[i] - amt); // lost limbs don't grow back
        write(l, a, cut);
        // Syncs at once, unlike the periodic re-apply.
        apply(mob, a, cut, false, true);
    }

    /** a player starting to track a wounded mob gets its limb state */
    @SubscribeEvent
    public static void seen(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof Mob m) || !(e.getEntity() instanceof ServerPlayer sp)) return;
        // Untagged mobs send nothing.
        if (m.getPersistentData().m_128441_(KEY)) { float[] a = new float[4]; byte cut = read(m, a); sync(m, a, cut, sp); }
    }
}
