// Stand-in for Minecraft's Player: inventory, abilities, food, attack strength and Forge's player tick events; not the real game.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/**
 * Keeps inventory, abilities, food, item cooldowns and attack strength, and posts Forge's start
 * and end tick events around each tick.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    public int f_36093_;
    public int f_36079_;
    public double f_36102_, f_36103_, f_36104_, f_36105_, f_36106_, f_36075_;
    /** The shown skin layers, one bit per layer. */
    public static final net.minecraft.network.syncher.EntityDataAccessor<Byte> f_36089_ = new net.minecraft.network.syncher.EntityDataAccessor<>(17, (byte) 0);
    private net.minecraft.world.entity.HumanoidArm mainArm = net.minecraft.world.entity.HumanoidArm.RIGHT;
    private final net.minecraft.world.SimpleContainer enderChest = new net.minecraft.world.SimpleContainer(27);
    public final net.minecraft.world.inventory.InventoryMenu f_36095_ = new net.minecraft.world.inventory.InventoryMenu();
    /** The readable name a few of the mod's files use; the same menu as f_36095_. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = f_36095_;
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_ = f_36095_;
    /** The readable name a few of the mod's files use; kept in step with f_36096_ by standInMenu. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = f_36095_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        m_7678_(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0);
        m_21051_(Attributes.f_22281_).m_22100_(1);
        m_21051_(Attributes.f_22279_).m_22100_(0.1);
    }

    public GameProfile m_36316_() { return gameProfile; }
    @Override public net.minecraft.world.entity.HumanoidArm m_5737_() { return mainArm; }
    public void m_36163_(net.minecraft.world.entity.HumanoidArm arm) { mainArm = arm; }
    public Component m_5446_() { return Component.m_237113_(gameProfile.getName()); }
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    /** Secondary use (sneaking) changes what a use does. */
    public boolean m_36341_() { return m_6144_(); }
    public net.minecraft.world.SimpleContainer m_36327_() { return enderChest; }

    /** Opens a menu; only a server player does. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }

    /** Back to the player's own inventory menu. */
    public void m_6915_() { standInMenu(f_36095_); }

    /** Host hook: the open menu, set under both its names. */
    public void standInMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) { f_36096_ = containerMenu = menu; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    public void m_36399_(float exhaustion) { if (!abilities.f_35934_) foodData.m_38703_(exhaustion); }

    public boolean m_7500_() { return abilities.f_35937_; }
    /**
     * Always false in this stub, whereas the game's player reports true in spectator mode.
     */
    @Override public boolean m_5833_() { return false; }
    /**
     * Always true in this stub, whereas the game refuses when both players are on a team that
     * disallows friendly fire.
     */
    public boolean m_7099_(Player other) { return true; }
    /**
     * Every part shows in this stub, whereas the game reads the part's bit from the f_36089_ data.
     */
    public boolean m_36170_(PlayerModelPart part) { return true; }
    public boolean m_150108_() { return m_6117_() && m_21211_().m_41780_() == UseAnim.SPYGLASS; }
    @Override public SoundSource m_5720_() { return SoundSource.PLAYERS; }
    @Override public float m_20192_() { return m_6047_() ? 1.27f : 1.62f; }

    public void m_5661_(Component message, boolean actionBar) {
    }

    /** Picking an entity up: the game shows the item flying into the player; nothing to show here. */
    public void m_7938_(Entity entity, int count) {
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    private static final SoundEvent HURT = hurt("entity.player.hurt"), HURT_DROWN = hurt("entity.player.hurt_drown"),
            HURT_ON_FIRE = hurt("entity.player.hurt_on_fire");

    private static SoundEvent hurt(String name) {
        return SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation(name));
    }

    @Override
    protected SoundEvent standInHurtSound(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268581_)) return HURT_DROWN;
        return source.m_269533_(DamageTypeTags.f_268745_) ? HURT_ON_FIRE : HURT;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Unlike the game, the gamerules that turn off drowning, fall, fire or freeze damage are
        // not checked.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    // ---- equipment lives in the inventory

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, stack);
        }
    }

    // ---- shield and attack

    @Override
    public void m_6672_(InteractionHand hand) {
        if (m_21120_(hand).m_41720_() instanceof ShieldItem && cooldowns.m_41519_(m_21120_(hand).m_41720_())) return;
        super.m_6672_(hand);
    }

    public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }

    /** A broken guard: the shield (the one raised, else one held) drops and cannot be raised for 5 seconds. */
    public void m_36384_(boolean sprinting) {
        // The sprinting flag is ignored and the guard always breaks, whereas the game breaks only
        // the raised shield, by chance, and surely when sprinting.
        ItemStack shield = m_6117_() ? m_21211_() : m_21206_().m_41720_() instanceof ShieldItem ? m_21206_() : m_21205_();
        if (!shield.m_41619_()) cooldowns.m_41524_(shield.m_41720_(), 100);
        if (m_21254_()) m_5810_();
    }

    /** Forge's entity reach: the reach attribute, plus 2 in creative. */
    public double getEntityReach() {
        return m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()) + (m_7500_() ? 2 : 0);
    }

    public void m_36334_() { f_36093_ = 0; }
    public float m_36333_() { return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0); }
    public float m_36403_(float pt) { return Math.max(0f, Math.min(1f, (f_36093_ + pt) / m_36333_())); }

    /** Forge's AttackEntityEvent, then damage scaled by attack strength (critical when falling). */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Unlike the game's attack, there is no sweep, knockback or enchantment bonus, and the
        // critical hit does not check sprinting or blindness.
        float scale = m_36403_(0.5f);
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2f + scale * scale * 0.8f);
        if (scale > 0.9f && f_19789_ > 0 && !m_20096_() && !m_6147_() && !m_20069_() && !m_20159_()) damage *= 1.5f;
        m_36334_();
        target.m_6469_(m_269291_().m_269075_(this), damage);
    }

    // ---- tick

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        inventory.m_36068_();
        cooldowns.m_41518_();
        f_36093_++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
