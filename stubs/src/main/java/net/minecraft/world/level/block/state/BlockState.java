// Stand-in for Minecraft's BlockState: a block with its property values; not the real game.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block m_60734_() { return block; }
    /** The light the block gives off; the stand-in's blocks give none. */
    public int m_60791_() { return 0; }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_60795_() { return block.properties.air; }
    public boolean m_247087_() { return block.properties.replaceable; }
    public boolean isFlammable(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return block.properties.flammable; }
    public boolean m_60710_(BlockGetter level, BlockPos pos) { return block.canSurvive(this, level, pos); }
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }
    /**
     * Every block sounds alike here, whereas in the game each block sets its own sound type.
     */
    public net.minecraft.world.level.block.SoundType m_60827_() { return net.minecraft.world.level.block.SoundType.f_56742_; }
    /** The note block sound under the block; the stand-in's blocks all give the default harp. */
    public net.minecraft.world.level.block.state.properties.NoteBlockInstrument m_280603_() { return net.minecraft.world.level.block.state.properties.NoteBlockInstrument.HARP; }
    public FluidState m_60819_() { return block.properties.fluid.m_76145_(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.collisionShape(this); }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return block.shape(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return m_60808_(level, pos); }
    public net.minecraft.world.level.block.RenderShape m_60799_() { return block.renderShape(this); }
    /** A full solid cube conducts redstone (and so blocks a chest lid above it). */
    public boolean m_60796_(BlockGetter level, BlockPos pos) { return Block.m_49916_(getCollisionShape(level, pos)); }
    /** Drawn as a solid full cube; here, any full collision cube. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_60796_(level, pos); }
    public Block getBlock() { return m_60734_(); }

    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }
    public boolean is(TagKey<Block> tag) { return m_204336_(tag); }

    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
    public boolean hasProperty(Property<?> p) { return m_61138_(p); }
    public <T extends Comparable<T>> T getValue(Property<T> p) { return m_61143_(p); }

    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.type().cast(values.get(p));
    }

    /**
     * Unlike the game, which hands back one shared cached state and rejects values the property
     * does not allow, this builds a new BlockState on each call and takes any value, so states
     * must be compared with equals, not ==.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(p, value);
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : values); }
}
