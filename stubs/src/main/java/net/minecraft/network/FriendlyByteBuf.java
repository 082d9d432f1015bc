// Stand-in for Minecraft's FriendlyByteBuf: a growable byte array with reader and writer indices; not the real game.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A byte array that doubles when full takes the place of the game's Netty buffer.
 */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;

    public int readableBytes() { return writerIndex - readerIndex; }

    private void put(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) b;
    }

    private int take() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        return data[readerIndex++] & 0xFF;
    }

    public FriendlyByteBuf writeByte(int b) { put(b); return this; }
    public byte readByte() { return (byte) take(); }

    public FriendlyByteBuf writeBoolean(boolean b) { put(b ? 1 : 0); return this; }
    public boolean readBoolean() { return take() != 0; }

    public FriendlyByteBuf writeInt(int v) {
        for (int s = 24; s >= 0; s -= 8) put(v >>> s);
        return this;
    }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = v << 8 | take();
        return v;
    }

    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >>> 32)); writeInt((int) v); return this; }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            put(v & 0x7F | 0x80);
            v >>>= 7;
        }
        put(v);
        return this;
    }

    public int m_130242_() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = take();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    public int[] m_130100_() {
        int[] values = new int[m_130242_()];
        for (int i = 0; i < values.length; i++) values[i] = m_130242_();
        return values;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public byte[] m_130052_() {
        byte[] bytes = new byte[m_130242_()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = readByte();
        return bytes;
    }

    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        for (byte b : bytes) put(b);
        return this;
    }

    /**
     * This read has no 32767-character cap, unlike the game's readUtf.
     */
    public String m_130277_() {
        int n = m_130242_();
        if (n > readableBytes()) throw new IndexOutOfBoundsException("String longer than the buffer");
        String s = new String(data, readerIndex, n, StandardCharsets.UTF_8);
        readerIndex += n;
        return s;
    }

    /**
     * The position goes out as three VarInts here; the game packs it into a single long.
     */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        m_130130_(pos.getX());
        m_130130_(pos.getY());
        return m_130130_(pos.getZ());
    }

    public BlockPos m_130135_() { return new BlockPos(m_130242_(), m_130242_(), m_130242_()); }

    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** Item id and count; an empty stack is a single false. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        if (stack.m_41619_()) return this;
        // The item is written as its id text with a VarInt count and no tag data; the game writes
        // the numeric registry id, a count byte and the stack's tag.
        m_130070_(BuiltInRegistries.ITEM.getKey(stack.m_41720_()).toString());
        return m_130130_(stack.m_41613_());
    }

    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        return new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation(m_130277_())), m_130242_());
    }
}
