// Stand-in for Minecraft's Level: block states, entities, game time and rules in plain maps; not the real game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    /** What a server level and the client level beside it share: blocks, entities, time and rules. */
    protected static final class World {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new HashMap<>();
        final Map<Integer, Entity> entities = new LinkedHashMap<>();
        final GameRules rules = new GameRules();
        long time;
        /** Weather: rain, and thunder on top of it. */
        boolean raining, thundering;
        final net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
        /** The client level beside the server's, if one joined. */
        Level client;
    }

    public record Sound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    protected final World world;
    public final boolean f_46443_;
    /** The readable name a few of the mod's files use; always equal to f_46443_. */
    public final boolean isClientSide;
    public final RandomSource f_46441_ = new RandomSource(System.nanoTime());
    /** The last sounds played in this level, oldest first. */
    public final List<Sound> sounds = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    protected Level(boolean clientSide) {
        this.world = new World();
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
    }

    /** A level that sees the same blocks, entities and time as the shared one. */
    protected Level(Level shared, boolean clientSide) {
        this.world = shared.world;
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
        if (clientSide) world.client = this;
    }

    /** Host: true when the other level shows the same world (a client level and the server level it wraps). */
    public boolean standInSameWorld(Level other) { return other.world == world; }

    public MinecraftServer m_7654_() { return null; }
    public boolean m_5776_() { return f_46443_; }
    public net.minecraft.world.Difficulty m_46791_() { return world.difficulty; }
    public long m_46467_() { return world.time; }

    /** Light at the position: no block gives light here, and the sky is fully lit by day. */
    public int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }
    /** How much the sky is darkened (0 by day); the stand-in's sky stays bright. */
    public int m_7445_() { return 0; }
    public boolean m_46461_() { return m_7445_() < 4; }
    public GameRules m_46469_() { return world.rules; }
    public DamageSources m_269111_() { return damageSources; }

    // ---- blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        synchronized (world) {
            return world.blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
        }
    }

    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        synchronized (world) {
            BlockState old = state.m_60795_() ? world.blocks.remove(pos) : world.blocks.put(pos, state);
            // A new block brings its block entity; a changed state of the same block keeps it.
            var be = world.blockEntities.get(pos);
            if (be != null && (old == null || old.m_60734_() != state.m_60734_())) world.blockEntities.remove(pos);
            if (!world.blockEntities.containsKey(pos) && state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb)
                world.blockEntities.put(pos.m_7949_(), eb.m_142194_(pos, state));
            return !state.equals(old == null ? Blocks.f_50016_.m_49966_() : old);
        }
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos pos) {
        synchronized (world) {
            return world.blockEntities.get(pos);
        }
    }

    public boolean m_46953_(BlockPos pos, boolean drop, Entity by) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Collision boxes of the blocks that touch the area, in world coordinates. */
    public List<AABB> blockCollisions(AABB area) {
        List<AABB> out = new ArrayList<>();
        for (int x = (int) Math.floor(area.minX); x < Math.ceil(area.maxX); x++)
            for (int y = (int) Math.floor(area.minY); y < Math.ceil(area.maxY); y++)
                for (int z = (int) Math.floor(area.minZ); z < Math.ceil(area.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = m_8055_(pos).getCollisionShape(this, pos);
                    if (!shape.isEmpty()) out.add(shape.m_83215_().move(x, y, z));
                }
        return out;
    }

    /** The collision shapes of the blocks that touch the area, moved to their world positions. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB area) {
        List<VoxelShape> out = new ArrayList<>();
        for (AABB b : blockCollisions(area)) out.add(Shapes.m_83064_(b));
        return out;
    }

    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean isLoaded(BlockPos pos) { return m_46805_(pos); }
    public boolean m_46749_(BlockPos pos) { return isLoaded(pos); }
    /** Whether the player may change the block: the stand-in has no spawn protection or border. */
    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    /** A vibration at the position: on the server Forge's VanillaGameEvent comes first; nothing listens after it. */
    public void m_142346_(Entity cause, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
        if (!f_46443_) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.VanillaGameEvent(event, cause));
    }

    public net.minecraft.world.scores.Scoreboard m_6188_() { return scoreboard; }
    // The overworld's floor.
    public int m_141937_() { return -64; }

    /** Open sky: no block at or above the position in its column. */
    public boolean m_45527_(BlockPos pos) {
        synchronized (world) {
            for (Map.Entry<BlockPos, BlockState> e : world.blocks.entrySet()) {
                BlockPos b = e.getKey();
                if (b.getX() == pos.getX() && b.getZ() == pos.getZ() && b.getY() >= pos.getY() && !e.getValue().m_60795_()) return false;
            }
        }
        return true;
    }

    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public boolean noCollision(Entity entity, AABB box) {
        for (AABB b : blockCollisions(box)) if (b.intersects(box)) return false;
        return true;
    }

    public boolean m_45756_(Entity entity, AABB box) { return noCollision(entity, box); }
    public boolean m_45772_(AABB box) { return noCollision(null, box); }

    /** Whether any block touching the box holds a fluid. */
    public boolean m_46855_(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (!m_6425_(new BlockPos(x, y, z)).m_76178_()) return true;
        return false;
    }

    /** Whether rain falls on the spot: it rains and the spot sees the sky. */
    public boolean m_46758_(BlockPos pos) { return world.raining && m_45527_(pos); }
    /** The stand-in's one dimension is an overworld: not ultra-warm. */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() { return OVERWORLD; }
    private static final net.minecraft.world.level.dimension.DimensionType OVERWORLD = new net.minecraft.world.level.dimension.DimensionType(false);

    /** A thunderstorm: thunder only rolls while it rains. */
    public boolean m_46470_() { return world.raining && world.thundering; }

    /** Sets the weather, as the /weather command does; it holds until set again (the durations are not counted here). */
    protected void setWeather(boolean raining, boolean thundering) {
        synchronized (world) {
            world.raining = raining;
            world.thundering = thundering;
        }
    }

    /** A voxel walk from the start to the end of the ray; the first block box it enters stops it. */
    public BlockHitResult clip(ClipContext ctx) { return m_45547_(ctx); }

    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx), tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy),
                tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos, from, dx, dy, dz);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += tdx; }
            else if (ty <= tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Vec3 d = new Vec3(dx, dy, dz);
        return BlockHitResult.m_82426_(to, facing(d), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return null;
        VoxelShape shape = ctx.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, pos) : Shapes.m_83144_();
        // A ray that stops at fluids meets a fluid block at its surface.
        if (shape.isEmpty() && ctx.fluid() != ClipContext.Fluid.NONE && !state.m_60819_().m_76178_())
            shape = Shapes.m_83064_(new AABB(0, 0, 0, 1, state.m_60819_().m_76155_(this, pos), 1));
        if (shape.isEmpty()) return null;
        AABB b = shape.m_83215_().move(pos.getX(), pos.getY(), pos.getZ());
        double[] min = {b.minX, b.minY, b.minZ}, max = {b.maxX, b.maxY, b.maxZ}, o = {from.x, from.y, from.z}, d = {dx, dy, dz};
        double enter = 0, exit = 1;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < min[i] || o[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > enter) { enter = t1; axis = i; }
            exit = Math.min(exit, t2);
            if (enter > exit) return null;
        }
        Vec3 at = new Vec3(o[0] + d[0] * enter, o[1] + d[1] * enter, o[2] + d[2] * enter);
        Direction face = axis < 0 ? facing(new Vec3(-dx, -dy, -dz))
                : Direction.fromAxis(Direction.Axis.values()[axis], d[axis] < 0);
        return new BlockHitResult(at, face, pos, axis < 0);
    }

    private static Direction facing(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return v.y > 0 ? Direction.UP : Direction.DOWN;
        return v.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities

    /** Entity by id; a client level overrides this to answer with its own player. */
    public Entity getEntity(int id) { return m_6815_(id); }

    public Entity m_6815_(int id) {
        synchronized (world) {
            return world.entities.get(id);
        }
    }

    /** Every entity, each as this level's m_6815_ answers for its id. */
    public List<Entity> allEntities() {
        List<Integer> ids;
        synchronized (world) {
            ids = new ArrayList<>(world.entities.keySet());
        }
        List<Entity> out = new ArrayList<>();
        for (int id : ids) {
            Entity e = m_6815_(id);
            if (e != null) out.add(e);
        }
        return out;
    }

    /** Forge's join event comes first (cancelling keeps the entity out), then again on the client that sees it. */
    public boolean m_7967_(Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
        synchronized (world) {
            world.entities.put(entity.m_19879_(), entity);
        }
        Level client = world.client;
        if (client != null && client != this)
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, client));
        return true;
    }

    protected void advanceTime() {
        synchronized (world) {
            world.time++;
        }
    }

    protected void removeRemoved() {
        synchronized (world) {
            world.entities.values().removeIf(Entity::m_213877_);
        }
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** The nearest player (not spectating) within the distance of the entity, or null. */
    public Player m_45930_(Entity from, double distance) {
        Player best = null;
        double bestSq = distance * distance;
        for (Player p : m_6907_()) {
            if (p.m_5833_()) continue;
            double sq = p.m_20280_(from);
            if (sq < bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().intersects(area) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) { return m_6443_(type, area, e -> true); }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) { return m_6249_(except, area, filter); }

    public List<Entity> m_45933_(Entity except, AABB area) { return m_6249_(except, area, e -> true); }

    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, area, e -> e != except && filter.test(e));
    }

    // ---- sounds and particles

    /** A level event (a sound or particles that clients play by number); the stand-in shows nothing. */
    public void m_46796_(int event, BlockPos pos, int data) {}

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Forge asks the game bus first: listeners may cancel the sound or change its volume and pitch.
        net.minecraftforge.event.PlayLevelSoundEvent.AtPosition e =
                new net.minecraftforge.event.PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), source, volume, pitch);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e)) return;
        volume = e.getNewVolume();
        pitch = e.getNewPitch();
        Sound heard = new Sound(except, x, y, z, sound, source, volume, pitch);
        synchronized (sounds) {
            sounds.add(heard);
            if (sounds.size() > 256) sounds.remove(0);
        }
        played(heard);
    }

    /** A sound that went through; the client level plays it. */
    protected void played(Sound sound) {
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        m_6263_(null, x, y, z, sound, source, volume, pitch);
    }

    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        m_7785_(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, delayed);
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** An entity event (a status byte) for the clients to show; the stand-in shows nothing. */
    public void m_7605_(Entity entity, byte event) {
    }
}
