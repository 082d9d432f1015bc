// Stand-in for Minecraft's Entity: only what this mod calls; not the real game.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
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
    private final RandomSource random = new RandomSource(System.nanoTime() ^ id);
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private float yRot, xRot;
    private boolean onGround, removed, shiftKeyDown, sprinting;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private int airSupply = 300;

    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    public float f_19789_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19812_, f_19864_;
    public boolean horizontalCollision;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        m_6034_(0, 0, 0);
    }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public MinecraftServer getServer() { return level.m_7654_(); }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public RandomSource m_217043_() { return random; }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Set<String> m_19880_() { return tags; }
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

    public Vec3 m_20318_(float pt) {
        return new Vec3(Mth.m_14139_(pt, f_19854_, position.x), Mth.m_14139_(pt, f_19855_, position.y), Mth.m_14139_(pt, f_19856_, position.z));
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void m_20256_(Vec3 v) { deltaMovement = v; }

    public float m_146908_() { return yRot; }
    public float getYRot() { return m_146908_(); }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }

    public float m_20205_() { return type.m_20680_().width(); }
    public float m_20206_() { return type.m_20680_().height(); }
    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return m_20191_(); }

    public float m_20192_() { return m_20206_() * 0.85f; }
    public Vec3 m_146892_() { return position.m_82520_(0, m_20192_(), 0); }
    public Vec3 m_20299_(float pt) { return m_20318_(pt).m_82520_(0, m_20192_(), 0); }

    public Vec3 m_20252_(float pt) {
        float pitch = (pt == 1f ? xRot : Mth.m_14179_(pt, f_19860_, xRot)) * ((float) Math.PI / 180f);
        float yaw = -(pt == 1f ? yRot : Mth.m_14179_(pt, f_19859_, yRot)) * ((float) Math.PI / 180f);
        float cp = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cp, -Mth.sin(pitch), Mth.cos(yaw) * cp);
    }

    public double m_20238_(Vec3 v) { return position.m_82546_(v).m_82556_(); }
    public double m_20280_(Entity e) { return m_20238_(e.position); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    // ---- state

    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }
    public void m_146870_() { removed = true; }
    public boolean m_5833_() { return false; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { shiftKeyDown = down; }
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6069_() { return sprinting && m_20069_() && m_204029_(FluidTags.f_13131_); }
    public boolean m_6067_() { return m_6069_(); }
    public boolean m_20143_() { return false; }
    public int m_20146_() { return airSupply; }
    public int m_6062_() { return 300; }
    public boolean m_7307_(Entity other) { return false; }
    public boolean m_6673_(DamageSource source) { return removed; }

    public boolean m_20069_() {
        return level.m_8055_(m_20183_()).m_60819_().m_205070_(FluidTags.f_13131_);
    }

    public boolean m_204029_(TagKey<Fluid> tag) {
        Vec3 eye = m_146892_();
        return level.m_8055_(BlockPos.containing(eye.x, eye.y, eye.z)).m_60819_().m_205070_(tag);
    }

    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20329_(Entity vehicle) { this.vehicle = vehicle; return true; }
    public void m_8127_() { vehicle = null; }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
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
        f_19797_++;
        if (m_204029_(FluidTags.f_13131_)) airSupply = Math.max(-20, airSupply - 1);
        else airSupply = Math.min(m_6062_(), airSupply + 4);
    }

    /** Moves by the offset, stopping at block collision boxes (Y first, then X, then Z), and tracks falling. */
    public void move(Vec3 delta) {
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

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + String.format("%.2f, %.2f, %.2f", position.x, position.y, position.z) + "]";
    }
}
