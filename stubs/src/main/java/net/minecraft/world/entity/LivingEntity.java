// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, item use, elytra glide, and hurt firing Forge's living events; not the real game.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;
    private DamageSource lastDamageSource;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public int f_20916_, f_20917_;
    public int f_20919_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public boolean f_20899_;
    public float f_20900_, f_20902_;
    private float oAttackAnim, attackAnim;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // ---- health and attributes

    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0, m_21233_()); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return health <= 0; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0; }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    public int m_21230_() {
        int armor = (int) m_21133_(Attributes.f_22284_);
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (m_6844_(slot).m_41720_() instanceof ArmorItem a && a.m_40402_() == slot) armor += a.m_40404_();
        return armor;
    }

    public LivingEntity m_21188_() { return lastHurtByMob; }
    public float m_6080_() { return f_20885_; }
    public int m_21213_() { return lastHurtByMobTime; }
    public DamageSource m_21225_() { return lastDamageSource; }
    // Nothing in the stand-in grants absorption hearts.
    public float m_6103_() { return 0f; }
    @Override public boolean m_6087_() { return !m_213877_(); }

    public boolean m_6162_() { return false; }
    public float m_6134_() { return m_6162_() ? 0.5f : 1f; }
    public MobType m_6336_() { return MobType.f_21640_; }

    // ---- effects

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old == null) {
            effects.put(effect.m_19544_(), effect);
            return true;
        }
        return old.m_19558_(effect);
    }

    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }

    // ---- equipment and item use

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    /** The armour worn, feet to head. */
    public Iterable<ItemStack> m_6168_() {
        return java.util.List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    /** The break of a held item: the game shows it to watchers; the stand-in has nothing to show. */
    public void m_21190_(InteractionHand hand) {}
    /**
     * Always RIGHT here, even for a left-handed mob; in the game Mob answers LEFT when it is
     * left-handed.
     */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public HumanoidArm getMainArm() { return m_5737_(); }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        // A duration the Start event sets is ignored here; Forge uses the event's duration.
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start(this))) return;
        useItem = stack;
        useItemRemaining = stack.m_41779_();
        usedHand = hand;
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }
    public ItemStack m_21211_() { return useItem; }
    public InteractionHand m_7655_() { return usedHand; }
    public int m_21212_() { return useItemRemaining; }
    public int m_21252_() { return m_6117_() ? useItem.m_41779_() - useItemRemaining : 0; }

    public boolean m_21254_() {
        return m_6117_() && useItem.m_41780_() == UseAnim.BLOCK && m_21252_() >= 5;
    }

    public void m_6674_(InteractionHand hand) {
        // Swing length is fixed at 6 ticks here, so Haste and Mining Fatigue change nothing, and
        // no swing packet is sent, unlike the game.
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    private boolean fallFlying;

    public boolean m_21255_() { return fallFlying; }

    // Starts or ends an elytra glide (the game's shared flag 7): the client starts it, the move sync hands it to the server.
    public void standInFallFlying(boolean on) { fallFlying = on; }
    /**
     * Never sleeping here; the game checks for a sleeping position.
     */
    public boolean m_5803_() { return false; }
    public boolean m_6147_() { return !m_5833_() && m_9236_().m_8055_(m_20183_()).m_60734_() instanceof LadderBlock; }

    public boolean m_142582_(Entity other) {
        if (!other.m_9236_().standInSameWorld(m_9236_()) || other.m_20280_(this) > 128 * 128) return false;
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- damage

    /** Host: the client's side of the damage event packet; the source is remembered and the hurt sound played. */
    public void standInDamageEvent(DamageSource source) {
        lastDamageSource = source;
        net.minecraft.sounds.SoundEvent s = standInHurtSound(source);
        if (s != null) m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(), s, m_5720_(), 1f, 1f, false);
    }

    protected net.minecraft.sounds.SoundEvent standInHurtSound(DamageSource source) { return null; }

    /** Forge's order: LivingAttackEvent (cancel: no damage), shield, LivingHurtEvent, LivingDamageEvent, health, knockback, LivingDeathEvent. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        boolean blocked = false;
        if (amount > 0 && blocks(source) && !MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.ShieldBlockEvent(this, source))) {
            // All damage is blocked and the shield takes no wear here; Forge subtracts the event's
            // blocked damage and damages the shield.
            amount = 0;
            blocked = true;
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1f, 1f);
        }
        f_267362_.m_267771_(1.5f);
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        if (source.m_7639_() instanceof LivingEntity by) {
            lastHurtByMob = by;
            lastHurtByMobTime = f_19797_;
        }
        lastDamageSource = source;
        if (fresh) {
            f_19864_ = true;
            Entity by = source.m_7639_();
            if (by != null && !source.m_269533_(DamageTypeTags.f_268415_)) m_147240_(0.4, by.m_20185_() - m_20185_(), by.m_20189_() - m_20189_());
        }
        if (m_21224_()) m_6667_(source);
        return !blocked;
    }

    /** A raised shield blocks damage whose source stands in front. */
    private boolean blocks(DamageSource source) {
        Vec3 from = source.m_7270_();
        if (!m_21254_() || from == null) return false;
        Vec3 toMe = m_20182_().m_82546_(from).m_82541_();
        Vec3 look = m_20252_(1f);
        return toMe.x * look.x + toMe.z * look.z < 0;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0) return;
        // Armour, enchantments, Resistance and absorption never lessen the amount here, unlike the
        // game.
        m_21153_(health - damage.getAmount());
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        dead = true;
        if (!m_9236_().f_46443_) {
            // What the entity lets fall is offered to Forge's drops event, then spawned.
            java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
            // Only these stacks drop; no loot table or experience, unlike the game.
            for (ItemStack s : standInDrops()) drops.add(new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), s));
            if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, drops))) drops.forEach(m_9236_()::m_7967_);
        }
    }

    /** The stacks the entity drops on death; none unless a kind says so. */
    protected java.util.List<ItemStack> standInDrops() { return java.util.List.of(); }

    public void m_147240_(double strength, double x, double z) {
        net.minecraftforge.event.entity.living.LivingKnockBackEvent e = new net.minecraftforge.event.entity.living.LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(e)) return;
        strength = e.getStrength();
        strength *= 1 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19812_ = true;
        Vec3 v = m_20184_();
        Vec3 d = new Vec3(x, 0, z).m_82541_().m_82490_(strength);
        m_20334_(v.x / 2 - d.x, m_20096_() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - d.z);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent e = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(e)) return false;
        // Jump Boost doesn't shorten the fall here; the game also returns true for any positive
        // damage, not hurt's answer.
        int damage = Mth.m_14045_((int) Math.ceil((e.getDistance() - 3) * e.getDamageMultiplier()), 0, Integer.MAX_VALUE);
        return damage > 0 && m_6469_(source, damage);
    }

    // ---- tick and movement

    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    /** A stack that changed in a slot takes its attribute modifiers off and the new one's on, as the game does each tick. */
    private void equipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot), was = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            // No LivingEquipmentChangeEvent fires here, unlike Forge.
            if (ItemStack.m_150942_(now, was)) continue;
            was.m_41638_(slot).forEach((a, m) -> m_21051_(a).m_22120_(m.m_22209_()));
            now.m_41638_(slot).forEach((a, m) -> { m_21051_(a).m_22120_(m.m_22209_()); m_21051_(a).m_22118_(m); });
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        equipmentChanges();
        super.m_8119_();
        if (m_6117_()) {
            // When the countdown reaches zero, the use is only cleared here; the game completes it
            // with the item's finish and Forge's Finish event.
            if (m_21120_(usedHand) != useItem || --useItemRemaining <= 0) m_5810_();
        }
        oAttackAnim = attackAnim;
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20913_ = 0;
            f_20911_ = false;
        } else if (!f_20911_) {
            f_20913_ = 0;
        }
        attackAnim = f_20913_ / 6f;
        if (!m_20159_()) m_8107_();
    }

    @Override
    public void m_6075_() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_6075_();
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        // Spent effects are only dropped here; the game also undoes their changes and fires
        // MobEffectEvent.Expired.
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) if (!it.next().tickDown()) it.remove();
        // Removes on either side here; the game removes the dead only on the server.
        if (m_21224_() && ++f_20919_ >= 20 && !(this instanceof Player)) m_146870_();
    }

    public float m_21324_(float pt) {
        float d = attackAnim - oAttackAnim;
        if (d < 0) d++;
        return oAttackAnim + d * pt;
    }

    public void m_8107_() {
        if (m_21224_()) {
            f_20899_ = false;
            f_20900_ = f_20902_ = 0;
        }
        // No 10-tick delay between jumps and no jumping in water or lava here, unlike the game.
        if (f_20899_ && m_20096_()) m_6135_();
        // A glide ends on the ground, when riding, or without an elytra in the chest slot.
        if (fallFlying && (m_20096_() || m_20159_() || !m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_))) fallFlying = false;
        m_7023_(new Vec3(f_20900_, 0, f_20902_));
    }

    protected void m_6135_() {
        Vec3 v = m_20184_();
        // Jump power is fixed at 0.42 here, ignoring Jump Boost, and Forge's LivingJumpEvent never
        // fires.
        m_20334_(v.x, 0.42, v.z);
        if (m_20142_()) {
            float yaw = m_146908_() * ((float) Math.PI / 180f);
            m_20334_(v.x - Mth.sin(yaw) * 0.2, 0.42, v.z + Mth.cos(yaw) * 0.2);
        }
        f_19812_ = true;
    }

    /** The input (strafe, up, forward) accelerates along the facing, then the entity moves; gravity and friction follow, weaker in water. */
    public void m_7023_(Vec3 input) {
        boolean water = m_20069_();
        double speed = m_21133_(Attributes.f_22279_) * (m_20142_() ? 1.3 : 1);
        float accel = water ? 0.02f : m_20096_() ? (float) (speed * 0.216 / (0.546 * 0.546 * 0.546)) : m_20142_() ? 0.026f : 0.02f;
        double len = input.m_82556_();
        if (len > 1.0E-7) {
            Vec3 in = (len > 1 ? input.m_82541_() : input).m_82490_(accel);
            float yaw = m_146908_() * ((float) Math.PI / 180f), sin = Mth.sin(yaw), cos = Mth.cos(yaw);
            Vec3 v = m_20184_();
            m_20334_(v.x + in.x * cos - in.z * sin, v.y, v.z + in.z * cos + in.x * sin);
        }
        double x = m_20185_(), z = m_20189_();
        move(m_20184_());
        Vec3 v = m_20184_();
        if (water) m_20334_(v.x * 0.8, v.y * 0.8 - 0.02, v.z * 0.8);
        else {
            // Ground friction is fixed at a normal block's 0.6 × 0.91 here, so ice doesn't slide;
            // gliding, lava, levitation and slow falling have no motion of their own, unlike the
            // game.
            double friction = m_20096_() ? 0.546 : 0.91;
            m_20334_(v.x * friction, (v.y - 0.08) * 0.98, v.z * friction);
        }
        f_267362_.m_267566_(Math.min((float) Math.hypot(m_20185_() - x, m_20189_() - z) * 4f, 1f), 0.4f);
    }
}
