// Stand-in for Minecraft's Entity: only what this mod calls; not the real game.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    protected final RandomSource f_19796_ = new RandomSource(System.nanoTime() ^ id);
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private float yRot, xRot;
    private boolean onGround, removed, shiftKeyDown, sprinting;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private Pose currentPose = Pose.STANDING;
    private int airSupply = 300;
    private boolean invisible, onFireFlag, glowing;
    private int remainingFire;
    private EntityDimensions dimensions;
    protected final net.minecraft.network.syncher.SynchedEntityData f_19804_ = new net.minecraft.network.syncher.SynchedEntityData();

    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    public float f_19789_;
    public int f_19797_;
    /** The readable name a few of the mod's files use; kept in step with f_19797_ by the tick. */
    public int tickCount;
    public int f_19802_;
    public boolean f_19812_, f_19864_;
    public boolean horizontalCollision;
    public boolean f_19862_, f_19863_;
    // Nothing in the stand-in holds powder snow.
    public boolean f_146808_;
    /** No physics: moves straight through blocks. */
    public boolean f_19794_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        m_6034_(0, 0, 0);
        m_8097_();
    }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    public boolean m_7578_() { return false; }
    public MinecraftServer getServer() { return level.m_7654_(); }
    public MinecraftServer m_20194_() { return getServer(); }
    public int m_19879_() { return id; }
    public int getId() { return m_19879_(); }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return m_20148_(); }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public RandomSource m_217043_() { return f_19796_; }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    public boolean m_20310_(int level) { return false; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Set<String> m_19880_() { return tags; }
    /**
     * Adds tags without limit; the game refuses a new tag once the entity already has 1024.
     */
    public boolean m_20049_(String tag) { return tags.add(tag); }

    // ---- position, motion, rotation, size

    public double m_20185_() { return position.x; }
    public double m_20186_() { return position.y; }
    public double m_20189_() { return position.z; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public Vec3 m_20182_() { return position; }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return BlockPos.containing(position.x, position.y, position.z); }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = m_20205_() / 2;
        bb = new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    /** Places the entity and its previous position and rotation, as a spawn or teleport does. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_20219_(Vec3 pos) { m_7678_(pos.x, pos.y, pos.z, m_146908_(), m_146909_()); }

    public Vec3 m_20318_(float pt) {
        return new Vec3(Mth.m_14139_(pt, f_19854_, position.x), Mth.m_14139_(pt, f_19855_, position.y), Mth.m_14139_(pt, f_19856_, position.z));
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void m_20256_(Vec3 v) { deltaMovement = v; }

    public float m_146908_() { return yRot; }
    public float getYRot() { return m_146908_(); }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public float getViewYRot(float pt) { return m_5675_(pt); }
    public float getViewXRot(float pt) { return m_5686_(pt); }
    public float m_5675_(float pt) { return pt == 1f ? yRot : Mth.m_14179_(pt, f_19859_, yRot); }
    public float m_5686_(float pt) { return pt == 1f ? xRot : Mth.m_14179_(pt, f_19860_, xRot); }

    /** Mouse-style turn: both deltas scaled by 0.15, pitch held within ±90. */
    public void m_19884_(double dYaw, double dPitch) {
        float dx = (float) dPitch * 0.15f, dy = (float) dYaw * 0.15f;
        xRot = Mth.m_14036_(xRot + dx, -90f, 90f);
        yRot += dy;
        f_19860_ = Mth.m_14036_(f_19860_ + dx, -90f, 90f);
        f_19859_ += dy;
    }

    public net.minecraft.network.syncher.SynchedEntityData m_20088_() {
        return f_19804_;
    }

    /** Asks Forge's size event for the entity's size, then rebuilds the bounding box from it. */
    public void m_6210_() {
        // Starts from the type's size whatever the pose; the game starts from the size the entity
        // reports for its current pose.
        net.minecraftforge.event.entity.EntityEvent.Size e = new net.minecraftforge.event.entity.EntityEvent.Size(this, type.m_20680_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
        dimensions = e.getNewSize();
        m_6034_(position.x, position.y, position.z);
    }

    public float m_20205_() { return (dimensions == null ? type.m_20680_() : dimensions).width(); }
    public float m_20206_() { return (dimensions == null ? type.m_20680_() : dimensions).height(); }
    public float getBbHeight() { return m_20206_(); }
    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return m_20191_(); }

    public float m_20192_() { return m_20206_() * 0.85f; }
    public double m_20188_() { return position.y + m_20192_(); }
    public Vec3 m_146892_() { return position.m_82520_(0, m_20192_(), 0); }
    public Vec3 m_20299_(float pt) { return m_20318_(pt).m_82520_(0, m_20192_(), 0); }
    public Vec3 getEyePosition(float pt) { return m_20299_(pt); }
    public Vec3 getPosition(float pt) { return m_20318_(pt); }

    public Vec3 m_20252_(float pt) {
        float pitch = (pt == 1f ? xRot : Mth.m_14179_(pt, f_19860_, xRot)) * ((float) Math.PI / 180f);
        float yaw = -(pt == 1f ? yRot : Mth.m_14179_(pt, f_19859_, yRot)) * ((float) Math.PI / 180f);
        float cp = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cp, -Mth.sin(pitch), Mth.cos(yaw) * cp);
    }

    public Vec3 m_20154_() { return m_20252_(1f); }

    /** The horizontal facing nearest the yaw. */
    public Direction m_6350_() {
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[(int) Math.floor(yRot / 90f + 0.5f) & 3];
    }

    public double m_20238_(Vec3 v) { return position.m_82546_(v).m_82556_(); }
    public double m_20275_(double x, double y, double z) { return m_20238_(new Vec3(x, y, z)); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }
    public double m_20280_(Entity e) { return m_20238_(e.position); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    // ---- state

    public boolean m_20096_() { return onGround; }
    public boolean onGround() { return m_20096_(); }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_6084_() { return !removed; }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removed; }
    /**
     * Only sets the removed flag; the game's discard also makes the entity and its passengers stop
     * riding and tells the level to drop it.
     */
    public void m_146870_() { removed = true; }

    public enum RemovalReason { DISCARDED }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public void m_20260_(boolean down) { shiftKeyDown = down; }
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6069_() { return sprinting && m_20069_() && m_204029_(FluidTags.f_13131_); }
    public boolean m_6067_() { return m_6069_(); }
    public boolean m_20143_() { return false; }
    // Alight while fire ticks remain or the shared on-fire flag is set; nothing in the stand-in holds lava.
    public boolean m_6060_() { return remainingFire > 0 || onFireFlag; }
    public void m_146868_(boolean onFire) { onFireFlag = onFire; }
    public void m_7311_(int ticks) { remainingFire = ticks; }
    /**
     * Uses the full 20 ticks a second; the game first shortens a living entity's burn time by its
     * fire protection enchantments.
     */
    public void m_20254_(int seconds) { m_7311_(Math.max(remainingFire, seconds * 20)); }
    public int m_20094_() { return remainingFire; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    /** Sets one of the entity's shared flags; only flag 6, the glowing outline, is read here. */
    protected void m_20115_(int flag, boolean on) {
        if (flag == 6) glowing = on;
    }
    public boolean m_142038_() { return glowing; }
    /** The name the scoreboard knows the entity by: its UUID. */
    public String m_6302_() { return uuid.toString(); }
    /**
     * Always false here; the game reads the entity's no-gravity synced flag.
     */
    public boolean m_20068_() { return false; }
    public boolean m_20077_() { return m_204036_(FluidTags.f_13132_) > 0; }
    /**
     * Always false, so burning, lava and fire blocks act on every entity here; the game asks the
     * entity's type whether it is fire immune.
     */
    public boolean m_5825_() { return false; }
    public boolean m_20071_() { return m_20070_(); }
    public boolean m_20070_() { return m_20069_() || level.m_46758_(m_20183_()); }
    /** In any fluid: water or lava. */
    public boolean isInFluidType() { return m_20069_() || m_20077_(); }
    /** How far the fluid of the tag reaches up the entity's box, from its feet. */
    public double m_204036_(TagKey<Fluid> tag) {
        double top = 0;
        for (int x = Mth.m_14107_(bb.minX); x <= Mth.m_14107_(bb.maxX - 1e-7); x++)
            for (int y = Mth.m_14107_(bb.minY); y <= Mth.m_14107_(bb.maxY - 1e-7); y++)
                for (int z = Mth.m_14107_(bb.minZ); z <= Mth.m_14107_(bb.maxZ - 1e-7); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    var fluid = level.m_8055_(p).m_60819_();
                    if (fluid.m_205070_(tag)) top = Math.max(top, y + fluid.m_76155_(level, p) - bb.minY);
                }
        return top;
    }
    /** Brightness at the entity from 0 to 1: the sky light here. */
    public float m_213856_() { return level.m_45517_(net.minecraft.world.level.LightLayer.SKY, m_20183_()) / 15f; }
    public int m_20146_() { return airSupply; }
    public int m_6062_() { return 300; }
    /**
     * Always false here; the game says whether the two entities are on the same team.
     */
    public boolean m_7307_(Entity other) { return false; }
    public boolean m_6673_(DamageSource source) { return removed; }

    public boolean m_20069_() {
        return level.m_8055_(m_20183_()).m_60819_().m_205070_(FluidTags.f_13131_);
    }

    public boolean m_204029_(TagKey<Fluid> tag) {
        Vec3 eye = m_146892_();
        return level.m_8055_(BlockPos.containing(eye.x, eye.y, eye.z)).m_60819_().m_205070_(tag);
    }

    public Pose m_20089_() { return currentPose; }
    public void m_20124_(Pose pose) { currentPose = pose; }

    /** Every entity riding this one gets off. */
    public void m_20153_() {
        for (Entity e : level.allEntities()) if (e.vehicle == this) e.m_8127_();
    }

    public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() { return vehicle == null ? this : vehicle.m_20201_(); }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }
    public boolean m_20159_() { return vehicle != null; }
    /** Something in the level rides it. */
    public boolean m_20160_() {
        for (Entity e : level.allEntities()) if (e.m_20202_() == this) return true;
        return false;
    }
    /**
     * Always mounts and returns true; the game first checks that the vehicle can take this rider
     * and returns false when it cannot.
     */
    public boolean m_20329_(Entity vehicle) { this.vehicle = vehicle; return true; }
    public void m_8127_() { vehicle = null; }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    /** Defines the synced values; the constructor calls it, as the game's does. */
    protected void m_8097_() {}

    /** A player touching the entity; most entities ignore it. */
    public void m_6123_(net.minecraft.world.entity.player.Player player) {}

    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** The stand-in's client sees the server's entities directly, so the spawn packet carries nothing. */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return new net.minecraft.network.protocol.Packet<>() {};
    }

    // ---- saving

    protected void m_7380_(CompoundTag tag) {}

    protected void m_7378_(CompoundTag tag) {}

    /** Position, motion, rotation and id, then the entity's own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes single keys and a string UUID; the game writes Pos, Motion and Rotation lists and
        // an int-array UUID, and also saves fire, air, fall distance, tags and persistent data,
        // none of which this stub keeps.
        tag.m_128347_("X", position.x);
        tag.m_128347_("Y", position.y);
        tag.m_128347_("Z", position.z);
        tag.m_128347_("MotionX", deltaMovement.x);
        tag.m_128347_("MotionY", deltaMovement.y);
        tag.m_128347_("MotionZ", deltaMovement.z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128359_("UUID", uuid.toString());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        if (tag.m_128425_("UUID", 8)) uuid = UUID.fromString(tag.m_128461_("UUID"));
        m_7378_(tag);
    }

    // ---- tick and movement

    /** Base tick; a passenger rides along on its vehicle. Living entities move in their own tick. */
    public void m_8119_() {
        m_6075_();
        if (vehicle != null && vehicle.m_213877_()) vehicle = null;
        if (vehicle != null) m_6034_(vehicle.m_20185_(), vehicle.m_20186_() + vehicle.m_20206_() * 0.75, vehicle.m_20189_());
    }

    public void m_6075_() {
        f_19854_ = position.x;
        f_19855_ = position.y;
        f_19856_ = position.z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        tickCount = ++f_19797_;
        // Here every entity's air changes and only stops at -20; in the game only living entities
        // run out of air, in their own tick, and they take drowning damage at -20.
        if (m_204029_(FluidTags.f_13131_)) airSupply = Math.max(-20, airSupply - 1);
        else airSupply = Math.min(m_6062_(), airSupply + 4);
        // Nothing happens on the client here; the game's base tick clears the fire on the client
        // side.
        if (!level.f_46443_) fire();
    }

    /** As the game's base tick and fire blocks do: burning hurts once a second, lava and fire blocks set alight and hurt. */
    private void fire() {
        if (remainingFire > 0) {
            if (m_5825_()) remainingFire = Math.max(0, remainingFire - 4);
            else {
                if (remainingFire % 20 == 0 && !m_20077_()) m_6469_(m_269291_().standIn("on_fire"), 1f);
                remainingFire--;
            }
        }
        if (m_20077_() && !m_5825_()) {
            m_20254_(15);
            // The game also halves the fall distance each tick the entity is in lava; this stub
            // does not.
            m_6469_(m_269291_().standIn("lava"), 4f);
        }
        AABB in = bb.m_82406_(1.0E-3);
        for (BlockPos p : BlockPos.m_121976_(Mth.m_14107_(in.minX), Mth.m_14107_(in.minY), Mth.m_14107_(in.minZ),
                Mth.m_14107_(in.maxX), Mth.m_14107_(in.maxY), Mth.m_14107_(in.maxZ))) {
            if (!(level.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.BaseFireBlock)) continue;
            if (!m_5825_()) {
                if (remainingFire <= 0) m_20254_(8);
                else remainingFire++;
            }
            m_6469_(m_269291_().standIn("in_fire"), 1f);
            break;
        }
    }

    /** Moves by the offset, stopping at block collision boxes (Y first, then X, then Z), and tracks falling. */
    public void m_6478_(MoverType type, Vec3 delta) { move(delta); }

    /**
     * Reached from m_6478_ without its mover type, which the game uses to limit piston pushes;
     * there is also no stepping up onto blocks and no collision with entity boxes, both of which
     * the game's move has.
     */
    public void move(Vec3 delta) {
        if (f_19794_) {
            m_6034_(position.x + delta.x, position.y + delta.y, position.z + delta.z);
            return;
        }
        AABB box = bb;
        List<AABB> blocks = level.blockCollisions(box.expandTowards(delta.x, delta.y, delta.z));
        double dy = delta.y;
        for (AABB b : blocks) dy = clip(b, box, dy, 1);
        box = box.move(0, dy, 0);
        double dx = delta.x;
        for (AABB b : blocks) dx = clip(b, box, dx, 0);
        box = box.move(dx, 0, 0);
        double dz = delta.z;
        for (AABB b : blocks) dz = clip(b, box, dz, 2);
        box = box.move(0, 0, dz);
        horizontalCollision = dx != delta.x || dz != delta.z;
        boolean verticalCollision = dy != delta.y;
        f_19862_ = horizontalCollision;
        f_19863_ = verticalCollision;
        onGround = verticalCollision && delta.y < 0;
        m_6034_((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2);
        if (horizontalCollision || verticalCollision)
            deltaMovement = new Vec3(dx != delta.x ? 0 : deltaMovement.x, verticalCollision ? 0 : deltaMovement.y, dz != delta.z ? 0 : deltaMovement.z);
        if (onGround) {
            if (f_19789_ > 0) m_142535_(f_19789_, 1f, m_269291_().m_268989_());
            f_19789_ = 0;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
        if (m_20069_()) f_19789_ = 0;
    }

    /** How far the box may move along the axis (0 x, 1 y, 2 z) before it meets the block box. */
    private static double clip(AABB b, AABB box, double d, int axis) {
        double[] bmin = {b.minX, b.minY, b.minZ}, bmax = {b.maxX, b.maxY, b.maxZ};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        for (int i = 0; i < 3; i++) if (i != axis && (max[i] <= bmin[i] + 1e-7 || min[i] >= bmax[i] - 1e-7)) return d;
        if (d > 0 && max[axis] <= bmin[axis] + 1e-7) return Math.min(d, bmin[axis] - max[axis]);
        if (d < 0 && min[axis] >= bmax[axis] - 1e-7) return Math.max(d, bmax[axis] - min[axis]);
        return d;
    }

    public void m_183634_() { f_19789_ = 0; }

    /**
     * Always false and passes nothing on; the game's base version first applies the fall to each
     * passenger.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + String.format("%.2f, %.2f, %.2f", position.x, position.y, position.z) + "]";
    }
}
