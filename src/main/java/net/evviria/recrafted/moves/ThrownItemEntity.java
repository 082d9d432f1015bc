/*
 * A single thrown item flies as a projectile, then bounces, sticks in a block or settles on the
 * ground, and is finally caught or picked up again. The throwing constructor trims the stack to
 * one item, clamps the charge power, picks a spin style and launches from a point beside the
 * throwing hand. Each tick dispatches on the synced state byte to one of four tick methods, then
 * on the server tries a loyalty pull and nearby pickup. Entity hits compute damage, knockback,
 * stun and effects before rebounding, while block hits ring bells, shatter glass, embed sharp
 * items or reflect off the face. Potions, pearls, eggs, snowballs, fire charges and experience
 * bottles are used up on impact instead.
 */
package net.evviria.recrafted.moves;

import com.google.common.collect.Multimap;

import java.util.List;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.MovesEntities;
import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.SpectralArrowItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TippedArrowItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

/**
 * The four state bytes and four spin kinds live in synced data alongside the item, power and hit
 * tick, so every copy of the entity steps through the same states. setState is the one path that
 * also stamps the hit tick. The tick methods and the hit handlers move between states, while
 * tryLoyaltyReturn and giveToPlayer can end the entity from any non-flying state.
 */
public class ThrownItemEntity extends Projectile {
    /**
     * Flying moves by an explicit ray clip each tick, bouncing and settled move through the
     * entity's own movement call with gravity, and stuck holds still. Any byte other than 0, 1 or
     * 2 is handled by tickSettled, because the dispatch in the tick uses a plain else.
     */
    public static final byte STATE_FLYING = 0;
    public static final byte STATE_BOUNCING = 1;
    public static final byte STATE_STUCK = 2;
    public static final byte STATE_SETTLED = 3;

    /**
     * The spin kind is fixed once by classifySpinKind in the throwing constructor and saved with
     * the entity. It only changes how fast spinDeg and rollDeg grow while flying.
     */
    public static final byte SPIN_END_OVER_END = 0;
    public static final byte SPIN_POINT_FIRST = 1;
    public static final byte SPIN_TUMBLE_3D = 2;
    public static final byte SPIN_FLAT_DISC = 3;

    /**
     * Each key is registered against this class. m_8097_ gives each one a starting value, and the
     * constructor and load then overwrite them.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Float> DATA_POWER =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_MAX =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_SPIN_KIND =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> DATA_GROUND_YAW =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> DATA_STUCK_FACE =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Holds this entity's own age counter at the last setState, not world time, so the delays in
     * tickStuck and tryLoyaltyReturn are measured as age minus this value.
     */
    private static final EntityDataAccessor<Integer> DATA_HIT_TICK =
            SynchedEntityData.m_135353_(ThrownItemEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Set only when a block hit embeds the item. tickStuck watches this position and releases the
     * item once the block there is air or has an empty collision shape.
     */
    private BlockPos stuckPos;

    /**
     * When set, a catch gives nothing back to the player and only removes the entity.
     */
    private boolean creativeThrow;
    /**
     * Decides which hand a catch refills first, and which hand flag goes into the catch packet.
     */
    private boolean thrownFromOffhand;
    /**
     * Counts ticks survived. The server discards the entity once it passes 6000, and the pickup
     * delays (8 and 18) and the owner hit grace (14 or 24) all read it.
     */
    private int age;
    /**
     * Limits tickBouncing to two real bounces. It is never reset or saved, so later landings go
     * straight to sliding friction.
     */
    private int bounceCount;

    /**
     * These angles grow without bound. Each one has an O copy taken at the start of every tick,
     * before any increment, so the previous and current values always differ by one tick's spin.
     */
    public float spinDeg;
    public float spinDegO;
    public float rollDeg;
    public float rollDegO;

    /**
     * Builds an entity with only the defaults from m_8097_. Position, item and motion come later,
     * from load or from the caller.
     */
    public ThrownItemEntity(EntityType<? extends ThrownItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Throws one item from owner: power sets the speed unless max is set, creative stops the item
     * from being returned, and offhand chooses the launch side and the return hand.
     */
    public ThrownItemEntity(
            Level level,
            LivingEntity owner,
            ItemStack stack,
            float power,
            boolean max,
            boolean creative,
            boolean offhand
    ) {
        super(MovesEntities.THROWN_ITEM.get(), level);
        m_5602_(owner);
        this.creativeThrow = creative;
        this.thrownFromOffhand = offhand;

        // The entity always carries a count of one, whatever the size of the passed stack.
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        setItem(copy);
        // Clamping keeps even a zero charge at 0.05. For example, a charge of 0.5 gives a speed of
        // 0.95 + 0.88 × 0.5 = 1.39, while max power is a flat 2.15 whatever the charge.
        float clampedPower = Mth.m_14036_(power, 0.05F, 1.0F);
        this.f_19804_.m_135381_(DATA_POWER, clampedPower);
        this.f_19804_.m_135381_(DATA_MAX, max);
        this.f_19804_.m_135381_(DATA_STATE, STATE_FLYING);
        this.f_19804_.m_135381_(DATA_SPIN_KIND, classifySpinKind(copy, max));
        this.f_19804_.m_135381_(DATA_GROUND_YAW, owner.m_146908_());

        Vec3 look = owner.m_20252_(1.0F);
        // Builds a horizontal vector at right angles to the look direction from its x and z parts.
        // Looking straight up or down gives a zero vector, which is left unnormalized so the side
        // offset below adds nothing.
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        if (right.m_82556_() > 0.0001) {
            right = right.m_82541_();
        }

        // An offhand throw uses the arm opposite the owner's main arm. A left arm gives -1,
        // shifting the start point to the left side.
        double sideSign = (offhand
                ? owner.m_5737_().m_20828_()
                : owner.m_5737_()) == HumanoidArm.LEFT ? -1.0 : 1.0;

        // The start point sits 0.35 forward along the look vector, 0.22 toward the throwing side
        // and 0.14 below the owner position read here.
        Vec3 start = owner.m_146892_()
                .m_82549_(look.m_82490_(0.35))
                .m_82549_(right.m_82490_(sideSign * 0.22))
                .m_82520_(0.0, -0.14, 0.0);
        m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);

        // A heavy item keeps 78% of the speed. A max throw of an anvil leaves at 2.15 × 0.78 ≈
        // 1.68.
        float heavyFactor = isHeavyItem(copy) ? 0.78F : 1.0F;
        float speed = (max ? 2.15F : 0.95F + 0.88F * clampedPower) * heavyFactor;

        // While the owner rides a vehicle, the vehicle's motion is inherited instead of the
        // owner's own.
        Vec3 baseVel = owner.m_20159_() && owner.m_20201_() != null
                ? owner.m_20201_().m_20184_()
                : owner.m_20184_();

        // Under the owner condition tested here, 85% of horizontal and 75% of vertical motion
        // carries over; otherwise 35% and 25%. A grounded or riding owner adds a flat 0.04 upward.
        // An owner moving 0.2 forward thus adds 0.07 to a normal throw.
        double inheritXZ = owner.m_21255_() ? 0.85 : 0.35;
        double inheritY = owner.m_20096_() || owner.m_20159_()
                ? 0.04
                : owner.m_21255_() ? baseVel.f_82480_ * 0.75 : baseVel.f_82480_ * 0.25;

        Vec3 vel = look.m_82490_(speed).m_82520_(baseVel.f_82479_ * inheritXZ, inheritY, baseVel.f_82481_ * inheritXZ);
        m_20256_(vel);
        // The rotation is derived from the launch vector, and the fields assigned next take that
        // same yaw and pitch, so both rotation pairs start equal.
        updateRotationFromVelocity(vel);
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    @Override
    protected void m_8097_() {
        // These defaults hold for any entity built by the registry constructor until load or the
        // throwing constructor overwrites them. The stuck face defaults to UP.
        this.f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_POWER, 0.5F);
        this.f_19804_.m_135372_(DATA_MAX, false);
        this.f_19804_.m_135372_(DATA_STATE, STATE_FLYING);
        this.f_19804_.m_135372_(DATA_SPIN_KIND, SPIN_END_OVER_END);
        this.f_19804_.m_135372_(DATA_GROUND_YAW, 0.0F);
        this.f_19804_.m_135372_(DATA_STUCK_FACE, (byte) Direction.UP.ordinal());
        this.f_19804_.m_135372_(DATA_HIT_TICK, 0);
    }

    public ItemStack getItem() {
        return this.f_19804_.m_135370_(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        // Stores a copy, so later changes to the caller's stack do not reach the synced entry.
        this.f_19804_.m_135381_(DATA_ITEM, stack.m_41777_());
    }

    public float getPower() {
        return this.f_19804_.m_135370_(DATA_POWER);
    }

    public boolean isMaxPower() {
        return this.f_19804_.m_135370_(DATA_MAX);
    }

    public byte getState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    public void setState(byte state) {
        this.f_19804_.m_135381_(DATA_STATE, state);
        // Every state change stamps the entity's own age, which stuck and loyalty timing measure
        // against (age is saved, so a hit after a reload still waits its delay).
        this.f_19804_.m_135381_(DATA_HIT_TICK, this.age);
    }

    public byte getSpinKind() {
        return this.f_19804_.m_135370_(DATA_SPIN_KIND);
    }

    public float getGroundYaw() {
        return this.f_19804_.m_135370_(DATA_GROUND_YAW);
    }

    public Direction getStuckFace() {
        // The saved byte is clamped into the range of Direction ordinals, so a bad value falls
        // back to the first or last direction instead of indexing past the array.
        int ord = Mth.m_14045_(this.f_19804_.m_135370_(DATA_STUCK_FACE).byteValue(), 0, Direction.values().length - 1);
        return Direction.values()[ord];
    }

    public int getHitTick() {
        return this.f_19804_.m_135370_(DATA_HIT_TICK);
    }

    /**
     * The checks run in priority order: the point-first list, then shields and records as discs,
     * then other block items as 3D tumbles. Swords and items in the BLADES tag fly point first
     * only at max power, and torch block items fall through to end over end, as does an empty
     * stack.
     */
    public static byte classifySpinKind(ItemStack s, boolean maxPower) {
        if (s.m_41619_()) return SPIN_END_OVER_END;
        Item i = s.m_41720_();
        if (i instanceof TridentItem || i instanceof ArrowItem
                || i == Items.f_42585_ || i == Items.f_42001_ || i == Items.f_42500_
                || i == Items.f_42398_ || i == Items.f_151049_ || i == Items.f_42695_
                || i == Items.f_220224_
                || (i instanceof BlockItem bi && (bi.m_40614_() instanceof PointedDripstoneBlock || bi.m_40614_() == Blocks.f_50489_))
                || ((i instanceof SwordItem || s.m_204117_(RecraftedMovesApi.BLADES)) && maxPower)) {
            return SPIN_POINT_FIRST;
        }
        if (i instanceof ShieldItem || i instanceof RecordItem) {
            return SPIN_FLAT_DISC;
        }
        if (i instanceof BlockItem bi && !(bi.m_40614_() instanceof TorchBlock)) {
            return SPIN_TUMBLE_3D;
        }
        return SPIN_END_OVER_END;
    }

    /**
     * A weak throw never sticks: power 0.3 without max returns false even for a sword. Shovels and
     * hoes stick only at max power. An empty stack never sticks.
     */
    public static boolean canStickInBlock(ItemStack s, float power, boolean maxPower) {
        if (s.m_41619_()) return false;
        if (power < 0.35F && !maxPower) return false;
        Item i = s.m_41720_();
        if (i instanceof SwordItem || i instanceof AxeItem || i instanceof PickaxeItem
                || i instanceof TridentItem || i instanceof ArrowItem || i instanceof ShearsItem
                || s.m_204117_(RecraftedMovesApi.BLADES)
                || i == Items.f_151049_ || i == Items.f_42695_ || i == Items.f_42484_) {
            return true;
        }
        if (i instanceof BlockItem bi && bi.m_40614_() instanceof PointedDripstoneBlock) return true;
        if (i instanceof ShovelItem || i instanceof HoeItem) return maxPower;
        return false;
    }

    /**
     * Besides the listed blocks, anvils and bells, a block item counts as heavy when the block's
     * float read below is at least 3 or negative. Of non-block items, only the two compared here
     * are heavy.
     */
    public static boolean isHeavyItem(ItemStack s) {
        if (s.m_41619_()) return false;
        Item i = s.m_41720_();
        if (i instanceof BlockItem bi) {
            Block b = bi.m_40614_();
            if (b instanceof AnvilBlock || b == Blocks.f_50080_
                    || b == Blocks.f_50723_ || b == Blocks.f_50721_
                    || b == Blocks.f_50722_ || b == Blocks.f_50075_
                    || b == Blocks.f_50074_ || b == Blocks.f_50090_
                    || b == Blocks.f_50729_ || b instanceof BellBlock) return true;
            // For example, a value of 1.5 is not heavy, 3.0 is heavy, and -1 is heavy.
            float dt = b.m_155943_();
            return dt >= 3.0F || dt < 0.0F;
        }
        return i == Items.f_42418_ || i == Items.f_42146_;
    }

    /**
     * Sums only the ADDITION modifiers of the attribute read here for the main-hand slot. Any
     * exception leaves that sum at 0, and the enchantment bonus uses the target's mob type, or a
     * fixed type when no target is given.
     */
    public static float computeBaseDamage(ItemStack stack, LivingEntity target) {
        if (stack.m_41619_()) return 1.0F;
        Item item = stack.m_41720_();
        double attrAttack = 0.0;

        try {
            Multimap<Attribute, AttributeModifier> map = stack.m_41638_(EquipmentSlot.MAINHAND);
            for (AttributeModifier mod : map.get(Attributes.f_22281_)) {
                if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) {
                    attrAttack += mod.m_22218_();
                }
            }
        } catch (Exception ignored) {}

        float enchBonus = target != null
                ? EnchantmentHelper.m_44833_(stack, target.m_6336_())
                : EnchantmentHelper.m_44833_(stack, MobType.f_21640_);

        // A trident never drops below 8.5 before enchantments. With a modifier sum of 8, it gets
        // max(8.5, 1.5 + 7.2) = 8.7.
        if (item instanceof TridentItem) {
            return Math.max(8.5F, 1.5F + (float) attrAttack * 0.9F) + enchBonus;
        }
        // Any positive modifier sum wins over the item-type table below. A sum of 6 gives 1.5 +
        // 5.1 = 6.6 plus the enchantment bonus.
        if (attrAttack > 0.0) {
            return 1.5F + (float) attrAttack * 0.85F + enchBonus;
        }
        if (item instanceof BlockItem bi) {
            Block b = bi.m_40614_();
            if (b instanceof AnvilBlock) return 11.5F + enchBonus;
            if (b instanceof PointedDripstoneBlock) return 7.5F + enchBonus;
            if (b == Blocks.f_50080_ || b == Blocks.f_50723_
                    || b == Blocks.f_50721_ || b == Blocks.f_50722_
                    || b == Blocks.f_50075_ || b == Blocks.f_50074_
                    || b == Blocks.f_50090_ || b == Blocks.f_50268_
                    || b instanceof BellBlock) {
                return 7.5F + enchBonus;
            }
            if (b instanceof CactusBlock || b instanceof SweetBerryBushBlock
                    || b instanceof MagmaBlock || b instanceof CampfireBlock) {
                return 4.2F + enchBonus;
            }
            // The same block float as in isHeavyItem scales the damage. A value of 3 gives 3.5 +
            // 1.95 = 5.45, any value of about 6.9 or more caps at 3.5 + 4.5 = 8.0, and a negative
            // value gives a flat 8.0.
            float dt = b.m_155943_();
            if (dt < 0.0F) return 8.0F + enchBonus;
            if (dt >= 1.5F) return 3.5F + Mth.m_14036_(dt * 0.65F, 0.0F, 4.5F) + enchBonus;
            if (dt >= 0.4F) return 2.8F + enchBonus;
            return 1.8F + enchBonus;
        }
        if (item instanceof ArrowItem) return 4.5F + enchBonus;
        if (item instanceof ShearsItem || item == Items.f_42484_ || item == Items.f_151049_
                || item == Items.f_42695_ || item == Items.f_220224_ || item == Items.f_42692_) {
            return 4.0F + enchBonus;
        }
        if (item == Items.f_42416_ || item == Items.f_42417_ || item == Items.f_151052_
                || item == Items.f_42418_ || item == Items.f_42460_
                || item == Items.f_42691_ || item == Items.f_151050_
                || item == Items.f_151053_ || item == Items.f_151051_) {
            return 4.2F + enchBonus;
        }
        if (item instanceof FireChargeItem || item instanceof FlintAndSteelItem || item == Items.f_42585_) {
            return 3.8F + enchBonus;
        }
        if (item instanceof ShieldItem) return 4.5F + enchBonus;
        // This case returns its 4.5 without adding enchBonus, unlike every other branch.
        if (item instanceof SnowballItem && target instanceof Blaze) return 4.5F;
        return 2.0F + enchBonus;
    }

    /**
     * The charge scale runs from 0.65 at zero power to 1.0 at full power, and max adds ×1.35. For
     * example, a base of 6.6 at power 0.5 gives 6.6 × 0.825 = 5.445, times the config value, which
     * stays 1 if reading it throws.
     */
    public static float computeTotalDamage(ItemStack stack, float power, boolean maxPower, LivingEntity target) {
        float base = computeBaseDamage(stack, target);
        float chargeScale = 0.65F + 0.35F * Mth.m_14036_(power, 0.0F, 1.0F);
        float maxBonus = maxPower ? 1.35F : 1.0F;
        float configMult = 1.0F;
        try {
            configMult = MovesConfig.DAMAGE.get().floatValue();
        } catch (Exception ignored) {}
        return base * chargeScale * maxBonus * configMult;
    }

    @Override
    public void m_8119_() {
        // The O copies are taken before any tick method adds spin, so each pair holds exactly one
        // tick's change.
        super.m_8119_();
        ++this.age;
        this.spinDegO = this.spinDeg;
        this.rollDegO = this.rollDeg;

        byte state = getState();
        ItemStack stack = getItem();
        // Only the server discards the entity. A client just skips the rest of the tick and waits
        // for the removal to reach it.
        if (stack.m_41619_()) {
            if (!this.m_9236_().f_46443_) this.m_146870_();
            return;
        }
        if (!this.m_9236_().f_46443_ && this.age > 6000) {
            this.m_146870_();
            return;
        }

        // Every dispatch target may change the state or discard the entity, so the loyalty and
        // pickup checks below first confirm it is still alive.
        if (state == STATE_FLYING) tickFlying(stack);
        else if (state == STATE_BOUNCING) tickBouncing(stack);
        else if (state == STATE_STUCK) tickStuck(stack);
        else tickSettled(stack);

        if (!this.m_9236_().f_46443_ && m_6084_()) {
            tryLoyaltyReturn(stack);
            tryPickupByNearbyPlayer(stack);
        }
    }

    /**
     * Clips from the current position to the position one motion step ahead against block
     * colliders, ignoring fluids. The entity search then stops at the clip end point, so an entity
     * behind the struck block is not picked.
     */
    private void tickFlying(ItemStack stack) {
        Vec3 pos = this.m_20182_();
        Vec3 vel = this.m_20184_();
        Vec3 next = pos.m_82549_(vel);

        BlockHitResult blockHit = this.m_9236_().m_45547_(
                new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 clipEnd = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : next;

        // The search box is the entity box stretched along the motion and grown by 0.32, and each
        // candidate must pass m_5603_.
        EntityHitResult entityHit = ProjectileUtil.m_37304_(
                this.m_9236_(), this, pos, clipEnd,
                this.m_20191_().m_82369_(vel).m_82400_(0.32),
                this::m_5603_);

        // An entity hit takes priority over a block hit found on the same step.
        HitResult hit = entityHit != null ? entityHit : blockHit;
        // Impact handling runs only when the Forge impact event does not cancel it. A cancelled
        // impact lets the item move straight through.
        if (hit.m_6662_() != HitResult.Type.MISS
                && !ForgeEventFactory.onProjectileImpact(this, hit)) {
            this.m_6532_(hit);
            // The hit handlers set their own position and motion when they change the state, so
            // moving again here would undo them. If the item is still flying, as after shattering
            // glass, the motion is read again and travel continues.
            if (!this.m_6084_() || getState() != STATE_FLYING) return;
            vel = this.m_20184_();
            next = this.m_20182_().m_82549_(vel);
        }

        this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        updateRotationFromVelocity(vel);

        // Spin grows with speed. For example, an end-over-end non-max throw at speed 1.39 turns 26
        // × 1.39 ≈ 36 degrees per tick, and the 0.4 floor keeps slow items turning at least 10.4
        // degrees.
        float speed = (float) vel.m_82553_();
        byte spinKind = getSpinKind();
        if (spinKind == SPIN_POINT_FIRST) {
            spinDeg += 6.0F;
            rollDeg += (isMaxPower() ? 26.0F : 16.0F) * Math.min(1.5F, speed);
        } else if (spinKind == SPIN_FLAT_DISC) {
            spinDeg += (isMaxPower() ? 42.0F : 28.0F) * Math.max(0.4F, speed);
        } else if (spinKind == SPIN_TUMBLE_3D) {
            spinDeg += (isMaxPower() ? 28.0F : 20.0F) * Math.max(0.35F, speed);
            rollDeg += 14.0F * Math.max(0.35F, speed);
        } else {
            spinDeg += (isMaxPower() ? 38.0F : 26.0F) * Math.max(0.4F, speed);
        }

        // Trail particles are spawned only where the level flag read here is set. Max throws leave
        // a trail every tick, while other throws do so every second tick and only above speed
        // 0.65.
        if (this.m_9236_().f_46443_) {
            if (isMaxPower()) {
                this.m_9236_().m_7106_(ParticleTypes.f_123797_,
                        this.m_20185_() - vel.f_82479_ * 0.25,
                        this.m_20186_() + 0.1 - vel.f_82480_ * 0.25,
                        this.m_20189_() - vel.f_82481_ * 0.25,
                        -vel.f_82479_ * 0.08, -vel.f_82480_ * 0.08, -vel.f_82481_ * 0.08);
            } else if (age % 2 == 0 && speed > 0.65F) {
                this.m_9236_().m_7106_(ParticleTypes.f_123759_,
                        this.m_20185_() - vel.f_82479_ * 0.2,
                        this.m_20186_() + 0.1,
                        this.m_20189_() - vel.f_82481_ * 0.2,
                        0.0, 0.0, 0.0);
            }
        }

        // Drag and gravity act after the move, so they shape the next step. A light non-max item
        // starting level drops 0.05 after one tick, and under the condition tested here drag rises
        // to 0.78 and bubble particles trail behind.
        float drag = this.m_20069_() ? 0.78F : 0.99F;
        if (this.m_20069_()) {
            for (int i = 0; i < 3; i++) {
                this.m_9236_().m_7106_(ParticleTypes.f_123795_,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        -vel.f_82479_ * 0.2, -vel.f_82480_ * 0.2, -vel.f_82481_ * 0.2);
            }
        }
        // Heavy items fall fastest at 0.068 per tick, then non-max at 0.05, and max throws fall
        // slowest at 0.036.
        float grav = isHeavyItem(stack) ? 0.068F : (isMaxPower() ? 0.036F : 0.05F);
        this.m_20334_(vel.f_82479_ * drag, vel.f_82480_ * drag - grav, vel.f_82481_ * drag);
    }

    /**
     * Skipped once tryLoyaltyReturn has set the flag checked here, since the loyalty pull then
     * moves the entity itself.
     */
    private void tickBouncing(ItemStack stack) {
        if (this.f_19794_) return;
        Vec3 vel = this.m_20184_();
        // The vertical speed is taken before moving, because landing zeroes the vertical motion
        // and the bounce height must come from the fall speed.
        double prevVy = vel.f_82480_;
        this.m_6478_(MoverType.SELF, vel);
        vel = this.m_20184_();

        float speed = (float) vel.m_82553_();
        spinDeg += speed * 26.0F;
        rollDeg += speed * 14.0F;

        if (this.m_20096_()) {
            // A real bounce needs a fall faster than 0.14 and fewer than two earlier bounces. For
            // example, a light item landing at -0.5 rebounds at 0.15, a heavy one at 0.07, and
            // horizontal motion keeps 58%.
            if (prevVy < -0.14 && bounceCount < 2) {
                ++bounceCount;
                double rest = isHeavyItem(stack) ? 0.14 : 0.30;
                this.m_20334_(vel.f_82479_ * 0.58, -prevVy * rest, vel.f_82481_ * 0.58);
                if (!this.m_9236_().f_46443_) {
                    playSurfaceSound(stack, this.m_20183_().m_7495_(), 0.35F, 1.15F);
                }
            } else {
                // Without a bounce, ground friction keeps 52% of horizontal motion. Settling
                // happens only on the server, and only once the squared measure of the motion read
                // before friction drops below 0.0022, which records the current yaw for the ground
                // pose.
                this.m_20334_(vel.f_82479_ * 0.52, 0.0, vel.f_82481_ * 0.52);
                if (vel.m_165925_() < 0.0022 && !this.m_9236_().f_46443_) {
                    this.f_19804_.m_135381_(DATA_GROUND_YAW, this.m_146908_());
                    setState(STATE_SETTLED);
                    this.m_20256_(Vec3.f_82478_);
                }
            }
        } else {
            // Airborne bouncing uses weaker drag than flight (0.96, or 0.80 under the tested
            // condition) and a stronger gravity of 0.055.
            float drag = this.m_20069_() ? 0.80F : 0.96F;
            this.m_20334_(vel.f_82479_ * drag, vel.f_82480_ * drag - 0.055, vel.f_82481_ * drag);
        }
    }

    /**
     * Motion is held at zero unless the loyalty flag is set. The release checks run only on the
     * server, and not during a loyalty pull.
     */
    private void tickStuck(ItemStack stack) {
        if (!this.f_19794_) this.m_20256_(Vec3.f_82478_);
        if (this.m_9236_().f_46443_ || this.f_19794_) return;

        if (stuckPos != null) {
            BlockState st = this.m_9236_().m_8055_(stuckPos);
            // If the embedded block is gone or has no collision, the item drops loose with a small
            // downward push and can then bounce or settle.
            if (st.m_60795_() || st.m_60812_(this.m_9236_(), stuckPos).m_83281_()) {
                stuckPos = null;
                setState(STATE_BOUNCING);
                this.m_20334_(0.0, -0.08, 0.0);
            }
        } else if (this.age - getHitTick() > 2) {
            if (this.m_9236_().m_8055_(this.m_20183_()).m_60795_()) {
                boolean anySolid = false;
                for (Direction dir : Direction.values()) {
                    if (!this.m_9236_().m_8055_(this.m_20183_().m_121945_(dir)).m_60795_()) {
                        anySolid = true;
                        break;
                    }
                }
                if (anySolid) return;
                setState(STATE_BOUNCING);
                this.m_20334_(0.0, -0.08, 0.0);
            }
        }
    }

    /**
     * While not grounded, the item falls with 80% horizontal motion and 0.055 gravity, capped at
     * -0.8 per tick, and zeroes its motion the moment it lands.
     */
    private void tickSettled(ItemStack stack) {
        if (this.f_19794_) return;
        if (!this.m_20096_()) {
            Vec3 v = this.m_20184_();
            this.m_6478_(MoverType.SELF, new Vec3(v.f_82479_ * 0.8, Math.max(v.f_82480_ - 0.055, -0.8), v.f_82481_ * 0.8));
            if (this.m_20096_()) this.m_20256_(Vec3.f_82478_);
        } else {
            this.m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * Needs a loyalty level above zero, a non-flying state, and at least 10 ticks since the last
     * state change. The owner must be a living entity that is alive and in this level.
     */
    private void tryLoyaltyReturn(ItemStack stack) {
        int loyalty = EnchantmentHelper.m_44928_(stack);
        if (loyalty <= 0 || getState() == STATE_FLYING) return;
        if (age - getHitTick() < 10) return;

        Entity owner = this.m_19749_();
        if (!(owner instanceof LivingEntity le) || !le.m_6084_() || le.m_9236_() != this.m_9236_()) return;

        // This flag freezes tickBouncing, tickSettled and tickStuck, and it makes giveToPlayer
        // report the catch as a loyalty return. It is never cleared afterwards.
        this.f_19794_ = true;
        Vec3 to = le.m_146892_().m_82546_(this.m_20182_());
        double dist = to.m_82553_();
        // Within 1.5 of the owner's eye position a player owner catches the item at once. A
        // non-player owner is never handed the item and keeps pulling it.
        if (dist < 1.5 && le instanceof Player p) {
            giveToPlayer(p, stack);
            return;
        }

        // Each tick keeps 92% of the old motion and adds a unit vector toward the owner's eyes
        // scaled by 0.09 per level, so level 3 adds 0.27. The position is changed directly,
        // without collision.
        double pull = 0.09 * loyalty;
        Vec3 v = this.m_20184_().m_82490_(0.92).m_82549_(to.m_82541_().m_82490_(pull));
        this.m_6034_(this.m_20185_() + v.f_82479_, this.m_20186_() + v.f_82480_, this.m_20189_() + v.f_82481_);
        this.m_20256_(v);
        updateRotationFromVelocity(v);

        // A return sound plays every 8 ticks of age while the pull continues.
        if (this.age % 8 == 0) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12516_, SoundSource.PLAYERS, 0.7F, 1.0F);
        }
    }

    /**
     * The search box is the entity box grown by 1.35 sideways and 0.95 vertically. Alive,
     * non-spectator players qualify, the owner after 8 ticks and others after 18, with ownership
     * compared by UUID, and the first successful catch ends the search.
     */
    private void tryPickupByNearbyPlayer(ItemStack stack) {
        if (getState() == STATE_FLYING) return;
        Entity owner = this.m_19749_();
        int minAgeOwner = 8;
        int minAgeOther = 18;
        if (age < minAgeOwner) return;

        List<Player> players = this.m_9236_().m_6443_(Player.class,
                this.m_20191_().m_82377_(1.35, 0.95, 1.35),
                candidate -> candidate.m_6084_() && !candidate.m_5833_());

        for (Player p : players) {
            boolean isOwner = owner != null && p.m_20148_().equals(owner.m_20148_());
            if (!isOwner && age < minAgeOther) continue;
            if (giveToPlayer(p, stack)) return;
        }
    }

    @Override
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_ || !this.m_6084_()) return;
        if (getState() == STATE_FLYING) return;
        Entity owner = this.m_19749_();
        boolean isOwner = owner != null && player.m_20148_().equals(owner.m_20148_());
        if ((isOwner && age >= 8) || age >= 18) {
            giveToPlayer(player, getItem());
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (getState() == STATE_FLYING) return InteractionResult.PASS;
        if (!this.m_9236_().f_46443_ && this.m_6084_() && giveToPlayer(player, getItem())) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public boolean m_6087_() {
        return getState() != STATE_FLYING;
    }

    /**
     * Returns false only when the stack is empty, the entity is dead, or the player has no room.
     * In those cases the entity stays in the world for a later try.
     */
    private boolean giveToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_() || !this.m_6084_()) return false;
        boolean isLoyalty = EnchantmentHelper.m_44928_(stack) > 0 && this.f_19794_;

        // A creative throw gives nothing back. It still plays the catch effects, sends the packet
        // with the original hand, and removes the entity.
        if (this.creativeThrow) {
            player.m_7938_(this, 1);
            this.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12019_, SoundSource.PLAYERS, 0.25F,
                    ((this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.7F + 1.4F));
            if (player instanceof ServerPlayer sp) {
                MovesNetwork.toTracking(sp, new MovePackets.CatchItem(sp.m_19879_(), this.thrownFromOffhand, isLoyalty));
            }
            this.m_146870_();
            return true;
        }

        ItemStack toGive = stack.m_41777_();
        boolean added = false;
        boolean toOffhand = false;
        // The item goes back into the hand it left when that hand is empty. Otherwise it goes to
        // the inventory, and toOffhand is worked out from the hands after that insert for the
        // catch packet.
        if (this.thrownFromOffhand && player.m_21206_().m_41619_()) {
            player.m_21008_(InteractionHand.OFF_HAND, toGive);
            added = true;
            toOffhand = true;
        } else if (!this.thrownFromOffhand && player.m_21205_().m_41619_()) {
            player.m_21008_(InteractionHand.MAIN_HAND, toGive);
            added = true;
            toOffhand = false;
        } else {
            if (player.m_150109_().m_36054_(toGive)) {
                added = true;
                toOffhand = this.thrownFromOffhand && !player.m_21206_().m_41619_() && player.m_21205_().m_41619_();
            }
        }

        if (!added) return false;
        player.m_7938_(this, stack.m_41613_());
        this.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 0.25F,
                ((this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.7F + 1.4F));
        if (player instanceof ServerPlayer sp) {
            MovesNetwork.toTracking(sp, new MovePackets.CatchItem(sp.m_19879_(), toOffhand, isLoyalty));
        }
        this.m_146870_();
        return true;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        if (!super.m_5603_(target) || !target.m_6084_() || target.m_5833_()) return false;
        Entity owner = this.m_19749_();
        if (owner != null
                && (age < 14 || owner instanceof LivingEntity le && le.m_21255_() && age < 24)
                && (target == owner
                || target == owner.m_20202_()
                || target == owner.m_20201_()
                || owner.m_20365_(target))) {
            return false;
        }
        return target.m_6087_() || target instanceof LivingEntity;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (this.m_9236_().f_46443_) return;

        Entity target = hit.m_82443_();
        Entity owner = this.m_19749_();
        ItemStack stack = getItem();
        float power = getPower();
        boolean max = isMaxPower();
        LivingEntity livingTarget = target instanceof LivingEntity le ? le : null;
        float dmg = computeTotalDamage(stack, power, max, livingTarget);

        // Under the owner effect checked here, each amplifier level adds 1.5 damage, ×1.35 at max
        // power. Amplifier 0 therefore adds 1.5, or about 2.03 on a max throw.
        if (owner instanceof LivingEntity livingOwner && livingOwner.m_21023_(MobEffects.f_19600_)) {
            dmg += 1.5F * (livingOwner.m_21124_(MobEffects.f_19600_).m_19564_() + 1) * (max ? 1.35F : 1.0F);
        }

        boolean stealthHit = false;
        if (livingTarget != null && owner instanceof LivingEntity lo) {
            // A crouching or prone owner hitting an unaware target deals ×1.65 damage. The
            // target's persistent data also records game time plus 30 under the silent key.
            if ((lo.m_6047_() || lo instanceof Player p && StealthServer.isProne(p))
                    && StealthServer.isUnaware(livingTarget, lo)) {
                dmg *= 1.65F;
                stealthHit = true;
                livingTarget.getPersistentData().m_128356_("recrafted_moves_silent", this.m_9236_().m_46467_() + 30L);
            }
        }

        byte hitFlags = 0;
        if (target instanceof Player tp && tp.m_21254_()) {
            Item it = stack.m_41720_();
            // Against a blocking player, only max throws, axes, heavy items and tridents make this
            // call on the player, set bit 0x02 in the hit flags, and play the sound.
            if (max || it instanceof AxeItem || isHeavyItem(stack) || it instanceof TridentItem) {
                tp.m_36384_(true);
                hitFlags |= 0x02;
                this.m_9236_().m_6263_(null, tp.m_20185_(), tp.m_20186_() + 1.0, tp.m_20189_(),
                        SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

        // Damage is attributed to the projectile with a player or living owner. Any other owner,
        // or none, falls to the source from m_269264_.
        DamageSource src = owner instanceof Player p
                ? this.m_269291_().m_269390_(this, p)
                : owner instanceof LivingEntity le
                ? this.m_269291_().m_269390_(this, le)
                : this.m_269291_().m_269264_();

        target.f_19802_ = 0;
        // All the effects below need the hurt call to succeed on a living target, but the impact
        // sound, consumable handling and rebound still run after a failed hurt.
        boolean hurt = target.m_6469_(src, dmg);

        if (hurt && livingTarget != null) {
            int fireAspect = EnchantmentHelper.m_44843_(Enchantments.f_44981_, stack);
            if (fireAspect > 0 || isFireItem(stack)) {
                // Fire lasts max(4, 4 × level), so level 2 gives 8, and a fire item without the
                // enchantment still gives 4.
                livingTarget.m_20254_(Math.max(4, fireAspect * 4));
            }
            if (stack.m_41720_() instanceof TippedArrowItem) {
                for (MobEffectInstance eff : PotionUtils.m_43547_(stack)) {
                    // Tipped-arrow effects last one eighth as long, but at least 1. A 3600-tick
                    // effect becomes 450.
                    livingTarget.m_7292_(new MobEffectInstance(eff.m_19544_(),
                            Math.max(eff.m_19557_() / 8, 1), eff.m_19564_()));
                }
            } else if (stack.m_41720_() instanceof SpectralArrowItem) {
                livingTarget.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
            } else if (stack.m_41720_() instanceof SnowballItem && max) {
                livingTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 1));
            }

            // Knockback follows the horizontal part of the projectile's motion. When that is near
            // zero, it falls back to the direction from the owner to the target.
            Vec3 knockDir = this.m_20184_().m_82542_(1.0, 0.0, 1.0);
            if (knockDir.m_82556_() < 0.0001 && owner != null) {
                knockDir = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            }

            if (knockDir.m_82556_() > 0.0001) {
                knockDir = knockDir.m_82541_();
                int kbEnch = EnchantmentHelper.m_44843_(Enchantments.f_44980_, stack);
                // Strength is the sum of the charge, max, heavy and enchantment terms, reduced by
                // the clamped attribute read from the target. A full non-max light throw gives
                // 0.38 + 0.35 = 0.73, and a target value of 1 cancels it entirely.
                double kbStrength = (0.38 + 0.35 * power + (max ? 0.32 : 0.0) + (isHeavyItem(stack) ? 0.28 : 0.0) + kbEnch * 0.25)
                        * (1.0 - Mth.m_14008_(livingTarget.m_21133_(Attributes.f_22278_), 0.0, 1.0));
                Vec3 tv = livingTarget.m_20184_();
                // The target keeps 30% of its own horizontal motion, loses any downward motion,
                // and is lifted by 0.14, or 0.24 on a max throw.
                livingTarget.m_20334_(tv.f_82479_ * 0.3 + knockDir.f_82479_ * kbStrength,
                        Math.max(tv.f_82480_, 0.0) + (max ? 0.24 : 0.14),
                        tv.f_82481_ * 0.3 + knockDir.f_82481_ * kbStrength);
                livingTarget.f_19864_ = true;
                livingTarget.f_19812_ = true;
            }

            int stunTicks = 0;
            if (max || isHeavyItem(stack)) {
                // Only max or heavy throws stun: 28 ticks for a heavy max throw, 14 for heavy
                // alone, and 16 for a light max throw. The tick count sent below is whatever
                // MoveServer.stun returns.
                int baseStun = isHeavyItem(stack) ? (max ? 28 : 14) : 16;
                stunTicks = MoveServer.stun(livingTarget, baseStun);
            }

            if (owner instanceof ServerPlayer sp) {
                Vec3 hitPos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
                byte effectMove = (byte) (max ? 5 : 0);
                // Bit 0x40 marks a stealth hit, next to the blocking bit set earlier, and the
                // packet is sent only when the owner is a server player.
                if (stealthHit) hitFlags |= 0x40;
                MovesNetwork.toTracking(sp, new MovePackets.Hit(
                        sp.m_19879_(), target.m_19879_(), effectMove,
                        hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, hitFlags, stunTicks));
            }
        }

        playEntityImpactSound(stack, target, max);

        // Consumables end here after striking an entity, so they never rebound or take durability
        // damage.
        if (handleSpecialConsumableImpact(stack, hit)) {
            this.m_146870_();
            return;
        }

        // Damageable items lose one point unless the owner is a player whose ability flag checked
        // here is set. A break plays a sound, bursts item particles and ends the entity.
        if (stack.m_41763_() && !(owner instanceof Player p2 && p2.m_150110_().f_35937_)) {
            if (stack.m_220157_(1, this.f_19796_, owner instanceof ServerPlayer sp ? sp : null)) {
                this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_12018_, SoundSource.PLAYERS, 0.9F, 1.0F);
                if (this.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, stack),
                            this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(), 12, 0.15, 0.15, 0.15, 0.08);
                }
                this.m_146870_();
                return;
            }
            // The damaged stack is stored again through setItem, so the synced entry is set with
            // the new damage value.
            setItem(stack);
        }

        // The rebound reverses 24% of the horizontal motion plus a random nudge of up to ±0.07 per
        // axis, pops up by 0.16, and turns the ground yaw 140 degrees from the flight yaw.
        Vec3 v = this.m_20184_();
        double rx = -v.f_82479_ * 0.24 + (this.f_19796_.m_188500_() - 0.5) * 0.14;
        double rz = -v.f_82481_ * 0.24 + (this.f_19796_.m_188500_() - 0.5) * 0.14;
        this.m_20334_(rx, 0.16, rz);
        this.f_19804_.m_135381_(DATA_GROUND_YAW, this.m_146908_() + 140.0F);
        setState(STATE_BOUNCING);
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (this.m_9236_().f_46443_) return;

        ItemStack stack = getItem();
        BlockPos pos = hit.m_82425_();
        BlockState state = this.m_9236_().m_8055_(pos);
        boolean max = isMaxPower();
        float power = getPower();

        if (state.m_60734_() instanceof BellBlock bell) {
            bell.m_152188_(this.m_19749_(), this.m_9236_(), pos, hit.m_82434_());
        } else if (max && (state.m_204336_(Tags.Blocks.GLASS_PANES) || state.m_204336_(Tags.Blocks.GLASS))) {
            boolean canBreak = false;
            try {
                // Breaking needs both the config switch and the game rule read here, and any
                // exception leaves it off. The block's float must also lie in [0, 1).
                canBreak = MovesConfig.BREAK_BLOCKS.get()
                        && this.m_9236_().m_46469_().m_46207_(GameRules.f_46132_);
            } catch (Exception ignored) {}
            if (canBreak && state.m_60800_(this.m_9236_(), pos) >= 0.0F
                    && state.m_60800_(this.m_9236_(), pos) < 1.0F) {
                this.m_9236_().m_46953_(pos, false, this.m_19749_());
                // After breaking glass the state stays flying, so tickFlying keeps the item moving
                // through the gap.
                return;
            }
        }

        if (handleSpecialConsumableImpact(stack, hit)) {
            this.m_146870_();
            return;
        }

        Vec3 hitLoc = hit.m_82450_();
        StealthServer.onThrownItemBlockHit(this, hitLoc, max, power);
        Direction face = hit.m_82434_();
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        Vec3 v = this.m_20184_();
        double speed = v.m_82553_();

        if (this.m_9236_() instanceof ServerLevel sl && !state.m_60795_()) {
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    hitLoc.f_82479_ + normal.f_82479_ * 0.05, hitLoc.f_82480_ + normal.f_82480_ * 0.05, hitLoc.f_82481_ + normal.f_82481_ * 0.05,
                    max ? 12 : 6, 0.08, 0.08, 0.08, 0.06);
        }

        // Embedding needs an eligible item, a speed above 0.65 and a block with collision. The
        // item is placed 0.08 out from the face along its normal, with zero motion, and the stuck
        // face and yaw are recorded for the resting pose.
        if (canStickInBlock(stack, power, max) && speed > 0.65 && !state.m_60812_(this.m_9236_(), pos).m_83281_()) {
            stuckPos = pos;
            this.f_19804_.m_135381_(DATA_STUCK_FACE, (byte) face.ordinal());
            this.f_19804_.m_135381_(DATA_GROUND_YAW, this.m_146908_());
            Vec3 embedPos = hitLoc.m_82549_(normal.m_82490_(0.08));
            this.m_6034_(embedPos.f_82479_, embedPos.f_82480_, embedPos.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            setState(STATE_STUCK);
            SoundEvent snd = stack.m_41720_() instanceof TridentItem
                    ? SoundEvents.f_12515_ : SoundEvents.f_11685_;
            this.m_9236_().m_6263_(null, hitLoc.f_82479_, hitLoc.f_82480_, hitLoc.f_82481_, snd, SoundSource.PLAYERS, max ? 0.9F : 0.65F, 0.85F + this.f_19796_.m_188501_() * 0.2F);
            // Swords, axes and BLADES items play a second blade sound on top of the embed sound.
            if (stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem || stack.m_204117_(RecraftedMovesApi.BLADES)) {
                this.m_9236_().m_6263_(null, hitLoc.f_82479_, hitLoc.f_82480_, hitLoc.f_82481_, MovesSounds.P_IDLE_BLADE.get(), SoundSource.PLAYERS, 0.55F, 1.15F);
            }
            return;
        }

        playSurfaceSound(stack, pos, max ? 0.85F : 0.55F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        // Pushing 0.14 out along the face normal keeps the next movement step from starting inside
        // the block.
        Vec3 safePos = hitLoc.m_82549_(normal.m_82490_(0.14));
        this.m_6034_(safePos.f_82479_, safePos.f_82480_, safePos.f_82481_);

        double dot = v.m_82526_(normal);
        double restitution = isHeavyItem(stack) ? 0.15 : 0.34;
        // Reflection removes (1 + e) times the normal part of the motion. For example, light item
        // (0.5, -1, 0) on a floor: dot -1 gives (0.5, 0.34, 0), then 55% horizontal gives (0.275,
        // 0.34, 0).
        Vec3 reflected = v.m_82546_(normal.m_82490_((1.0 + restitution) * dot));
        // Top faces always give at least 0.14 upward. Other faces cap the downward motion at
        // -0.10, so side and ceiling hits drop slowly.
        reflected = new Vec3(reflected.f_82479_ * 0.55,
                Math.max(reflected.f_82480_, face == Direction.UP ? 0.14 : -0.10),
                reflected.f_82481_ * 0.55);
        this.m_20256_(reflected);
        this.f_19804_.m_135381_(DATA_GROUND_YAW, this.m_146908_());
        setState(STATE_BOUNCING);
    }

    /**
     * Returns true when the item was used up. Both hit handlers then discard the entity, and a
     * client level always returns false.
     */
    private boolean handleSpecialConsumableImpact(ItemStack stack, HitResult hit) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;

        Item item = stack.m_41720_();
        Vec3 loc = hit.m_82450_();
        // Splash potions always burst, while drinkable ones burst only at max power, after being
        // turned into the item used here with their tag copied over. The level event id depends on
        // the potion's comparison with the constant used here.
        if (item instanceof ThrowablePotionItem || item instanceof PotionItem && isMaxPower()) {
            ItemStack splashStack = stack.m_41777_();
            if (!(item instanceof ThrowablePotionItem)) {
                splashStack = new ItemStack(Items.f_42736_);
                if (stack.m_41782_()) splashStack.m_41751_(stack.m_41783_().m_6426_());
            }
            this.m_9236_().m_46796_(PotionUtils.m_43579_(splashStack) == Potions.f_43599_ ? 2002 : 2007,
                    BlockPos.m_274446_(loc), PotionUtils.m_43575_(splashStack));
            for (LivingEntity le : this.m_9236_().m_45976_(LivingEntity.class,
                    this.m_20191_().m_82377_(4.0, 2.0, 4.0))) {
                // Only entities within distance 4 count, and the effect scales as 1 − d/4. At
                // distance 2 the scale is 0.5, so a 3600-tick effect lasts 1800 ticks, and scaled
                // durations of 20 or less are dropped.
                double distSq = this.m_20280_(le);
                if (distSq < 16.0) {
                    double scale = 1.0 - Math.sqrt(distSq) / 4.0;
                    for (MobEffectInstance eff : PotionUtils.m_43547_(splashStack)) {
                        // Effects that pass this check are applied at once with the scale. All
                        // others become a new instance with the scaled duration.
                        if (eff.m_19544_().m_8093_()) {
                            eff.m_19544_().m_19461_(this, this.m_19749_(), le, eff.m_19564_(), scale);
                        } else {
                            int dur = (int) (scale * eff.m_19557_() + 0.5);
                            if (dur > 20) {
                                le.m_7292_(new MobEffectInstance(eff.m_19544_(), dur, eff.m_19564_(), eff.m_19571_(), eff.m_19572_()));
                            }
                        }
                    }
                }
            }
            return true;
        }

        if (item instanceof ExperienceBottleItem) {
            this.m_9236_().m_46796_(2002, BlockPos.m_274446_(loc), PotionUtils.m_43559_(Potions.f_43599_));
            // Gives 3 plus two rolls of 0 to 4, so 3 to 11. Max power multiplies by 1.35 and
            // rounds, so 11 becomes 15.
            int xp = 3 + this.f_19796_.m_188503_(5) + this.f_19796_.m_188503_(5);
            if (isMaxPower()) xp = Math.round(xp * 1.35F);
            ExperienceOrb.m_147082_(sl, loc, xp);
            return true;
        }

        if (item instanceof EnderpearlItem) {
            sl.m_8767_(ParticleTypes.f_123760_, loc.f_82479_, loc.f_82480_ + 0.5, loc.f_82481_, 32, 0.25, 0.5, 0.25, 0.2);
            // Only a server-player owner that passes the checks here and is in this level moves to
            // the impact point, through a separate call when riding. The pearl is used up even
            // when nobody moves.
            if (this.m_19749_() instanceof ServerPlayer sp && sp.f_8906_.m_6198_()
                    && sp.m_9236_() == this.m_9236_() && !sp.m_5803_()) {
                if (sp.m_20159_()) {
                    sp.m_142098_(loc.f_82479_, loc.f_82480_, loc.f_82481_);
                } else {
                    sp.m_6021_(loc.f_82479_, loc.f_82480_, loc.f_82481_);
                }
                sp.m_183634_();
                this.m_9236_().m_6263_(null, loc.f_82479_, loc.f_82480_, loc.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.85F, 1.0F);
            }
            return true;
        }

        if (item instanceof EggItem) {
            // One throw in 8 hatches. Of those, one in 32 hatches four chicks, each set to -24000
            // by m_146762_ and facing the item's yaw.
            if (this.f_19796_.m_188503_(8) == 0) {
                int count = this.f_19796_.m_188503_(32) == 0 ? 4 : 1;
                for (int i = 0; i < count; i++) {
                    Chicken chick = EntityType.f_20555_.m_20615_(this.m_9236_());
                    if (chick != null) {
                        chick.m_146762_(-24000);
                        chick.m_7678_(loc.f_82479_, loc.f_82480_, loc.f_82481_, this.m_146908_(), 0.0F);
                        this.m_9236_().m_7967_(chick);
                    }
                }
            }
            sl.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, stack), loc.f_82479_, loc.f_82480_, loc.f_82481_, 8, 0.08, 0.08, 0.08, 0.06);
            this.m_9236_().m_6263_(null, loc.f_82479_, loc.f_82480_, loc.f_82481_, SoundEvents.f_11877_, SoundSource.PLAYERS, 0.6F, 1.3F);
            return true;
        }

        // Snowballs and fire charges only produce particles and a sound here. Their effects on
        // entities come from computeBaseDamage, isFireItem and the slowness on max snowball hits.
        if (item instanceof SnowballItem) {
            sl.m_8767_(ParticleTypes.f_123754_, loc.f_82479_, loc.f_82480_, loc.f_82481_, 10, 0.08, 0.08, 0.08, 0.04);
            this.m_9236_().m_6263_(null, loc.f_82479_, loc.f_82480_, loc.f_82481_, SoundEvents.f_12482_, SoundSource.PLAYERS, 0.6F, 1.2F);
            return true;
        }

        if (item instanceof FireChargeItem) {
            sl.m_8767_(ParticleTypes.f_123744_, loc.f_82479_, loc.f_82480_, loc.f_82481_, 18, 0.20, 0.20, 0.20, 0.06);
            sl.m_8767_(ParticleTypes.f_123755_, loc.f_82479_, loc.f_82480_, loc.f_82481_, 6, 0.15, 0.15, 0.15, 0.02);
            this.m_9236_().m_6263_(null, loc.f_82479_, loc.f_82480_, loc.f_82481_, SoundEvents.f_11874_, SoundSource.PLAYERS, 0.85F, 1.0F);
            return true;
        }

        return false;
    }

    /**
     * Marks items whose hit sets the target on fire, whatever their fire aspect level.
     */
    private static boolean isFireItem(ItemStack stack) {
        Item i = stack.m_41720_();
        if (i instanceof FireChargeItem || i == Items.f_42585_ || i == Items.f_42593_
                || i == Items.f_42542_ || i == Items.f_42448_) {
            return true;
        }
        if (i instanceof BlockItem bi) {
            Block b = bi.m_40614_();
            return b instanceof TorchBlock || b instanceof CampfireBlock || b instanceof MagmaBlock;
        }
        return false;
    }

    /**
     * Anvils use a fixed pitch of 0.85. Otherwise the pitch is randomized by up to +0.15 from a
     * base of 0.88 for max throws or 1.0 for others, and the checks run in order, so a heavy sword
     * still gets the blade sound.
     */
    private void playEntityImpactSound(ItemStack stack, Entity target, boolean max) {
        Item i = stack.m_41720_();
        float pitch = (max ? 0.88F : 1.0F) + this.f_19796_.m_188501_() * 0.15F;
        SoundEvent snd;
        if (i instanceof BlockItem bi && bi.m_40614_() instanceof AnvilBlock) {
            snd = SoundEvents.f_11668_;
            pitch = 0.85F;
        } else if (i instanceof TridentItem) {
            snd = SoundEvents.f_12514_;
        } else if (i instanceof SwordItem || i instanceof AxeItem || i instanceof PickaxeItem || stack.m_204117_(RecraftedMovesApi.BLADES)) {
            snd = max ? MovesSounds.P_FINISHER.get() : SoundEvents.f_12313_;
        } else if (isHeavyItem(stack)) {
            snd = MovesSounds.P_WALL_SLAM.get();
        } else {
            snd = max ? MovesSounds.P_KICK_HIT.get() : SoundEvents.f_12316_;
        }
        this.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + 0.8, target.m_20189_(),
                snd, SoundSource.PLAYERS, max ? 1.0F : 0.78F, pitch);
    }

    /**
     * A block item plays its own block's sound, with anvils using a fixed pitch of 0.9. Other
     * items play the sound of the struck block, or a mod sound when that position is air.
     */
    private void playSurfaceSound(ItemStack stack, BlockPos pos, float vol, float pitch) {
        if (stack.m_41720_() instanceof BlockItem bi) {
            Block b = bi.m_40614_();
            if (b instanceof AnvilBlock) {
                this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11668_, SoundSource.BLOCKS, vol, 0.9F);
                return;
            }
            SoundEvent place = b.m_49966_().m_60827_().m_56777_();
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), place, SoundSource.BLOCKS, vol, pitch);
            return;
        }
        BlockState surface = this.m_9236_().m_8055_(pos);
        SoundEvent step = surface.m_60795_()
                ? MovesSounds.P_IDLE_GRIP.get()
                : surface.m_60827_().m_56776_();
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), step, SoundSource.PLAYERS, vol, pitch);
    }

    /**
     * Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), in degrees. A
     * near-zero vector leaves the last rotation unchanged, so a stopped item keeps facing the same
     * way.
     */
    private void updateRotationFromVelocity(Vec3 v) {
        double h = v.m_165924_();
        if (h > 0.0001 || Math.abs(v.f_82480_) > 0.0001) {
            this.m_146922_((float) (Mth.m_14136_(v.f_82479_, v.f_82481_) * (180.0 / Math.PI)));
            this.m_146926_((float) (Mth.m_14136_(v.f_82480_, h) * (180.0 / Math.PI)));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ItemStack stack = getItem();
        if (!stack.m_41619_()) tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        tag.m_128350_("Power", getPower());
        tag.m_128379_("Max", isMaxPower());
        tag.m_128344_("State", getState());
        tag.m_128344_("SpinKind", getSpinKind());
        tag.m_128350_("GroundYaw", getGroundYaw());
        tag.m_128344_("StuckFace", this.f_19804_.m_135370_(DATA_STUCK_FACE));
        tag.m_128379_("Creative", this.creativeThrow);
        tag.m_128379_("Offhand", this.thrownFromOffhand);
        tag.m_128405_("Age", this.age);
        if (stuckPos != null) {
            tag.m_128405_("StuckX", stuckPos.m_123341_());
            tag.m_128405_("StuckY", stuckPos.m_123342_());
            tag.m_128405_("StuckZ", stuckPos.m_123343_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("Item", 10)) setItem(ItemStack.m_41712_(tag.m_128469_("Item")));
        this.f_19804_.m_135381_(DATA_POWER, tag.m_128457_("Power"));
        this.f_19804_.m_135381_(DATA_MAX, tag.m_128471_("Max"));
        this.f_19804_.m_135381_(DATA_STATE, tag.m_128445_("State"));
        this.f_19804_.m_135381_(DATA_SPIN_KIND, tag.m_128445_("SpinKind"));
        this.f_19804_.m_135381_(DATA_GROUND_YAW, tag.m_128457_("GroundYaw"));
        this.f_19804_.m_135381_(DATA_STUCK_FACE, tag.m_128445_("StuckFace"));
        this.creativeThrow = tag.m_128471_("Creative");
        this.thrownFromOffhand = tag.m_128471_("Offhand");
        this.age = tag.m_128451_("Age");
        // A stuck block position is restored only when its x key exists. Otherwise tickStuck uses
        // its neighbour scan.
        if (tag.m_128441_("StuckX")) {
            stuckPos = new BlockPos(tag.m_128451_("StuckX"), tag.m_128451_("StuckY"), tag.m_128451_("StuckZ"));
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
