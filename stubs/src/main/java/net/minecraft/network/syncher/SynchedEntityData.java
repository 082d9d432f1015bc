// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor id; not the real game.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynchedEntityData {
    // Above the ids that the stand-in gives by hand.
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger(100);

    private final Map<Integer, Object> values = new TreeMap<>();

    public record DataValue<T>(int id, T value) {}

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return values.containsKey(key.id()) ? (T) values.get(key.id()) : key.fallback();
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }

    /** A new synced value for an entity class; ids count up across all classes, so they never clash. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), null);
    }

    /** Gives the value its starting value, as an entity's defineSynchedData does. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }

    /** The values set away from their defaults, or null when there are none. */
    public List<DataValue<?>> m_252804_() {
        if (values.isEmpty()) return null;
        List<DataValue<?>> out = new ArrayList<>();
        values.forEach((id, v) -> out.add(new DataValue<>(id, v)));
        return out;
    }

    public void m_135356_(List<DataValue<?>> list) {
        for (DataValue<?> v : list) values.put(v.id(), v.value());
    }
}
