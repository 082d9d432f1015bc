// Stand-in for Minecraft's CompoundTag: a map of named values; not the real game.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values are plain boxed Java objects in a LinkedHashMap rather than the game's Tag objects, and
 * only the kinds the putters cover can be stored, so no shorts, lists or arrays ever occur.
 */
public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void m_128356_(String key, long v) { values.put(key, v); }
    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public void m_128405_(String key, int v) { values.put(key, v); }
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public void m_128379_(String key, boolean v) { values.put(key, v); }
    public void m_128344_(String key, byte v) { values.put(key, v); }
    public byte m_128445_(String key) { return values.get(key) instanceof Number n ? n.byteValue() : 0; }
    public void m_128350_(String key, float v) { values.put(key, v); }
    public float m_128457_(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0f; }
    public boolean m_128471_(String key) { return Boolean.TRUE.equals(values.get(key)); }
    public boolean m_128441_(String key) { return values.containsKey(key); }
    public void m_128473_(String key) { values.remove(key); }
    public void m_128359_(String key, String v) { values.put(key, v); }
    public String m_128461_(String key) { return values.get(key) instanceof String v ? v : ""; }
    public void m_128347_(String key, double v) { values.put(key, v); }
    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0; }
    public boolean m_128456_() { return values.isEmpty(); }
    public void m_128365_(String key, CompoundTag tag) { values.put(key, tag); }
    /** The stored compound, or a new empty one (not stored) when there is none. */
    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** Whether the key holds a value of the tag type id (1 byte/boolean, 3 int, 4 long, 5 float, 6 double, 8 string, 10 compound; 99 any number). */
    public boolean m_128425_(String key, int type) {
        Object v = values.get(key);
        int id = v instanceof Boolean || v instanceof Byte ? 1 : v instanceof Integer ? 3 : v instanceof Long ? 4 : v instanceof Float ? 5
                : v instanceof Double ? 6 : v instanceof String ? 8 : v instanceof CompoundTag ? 10 : 0;
        return id != 0 && (id == type || type == 99 && id != 10 && id != 8);
    }

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof CompoundTag c ? c.m_6426_() : v));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
