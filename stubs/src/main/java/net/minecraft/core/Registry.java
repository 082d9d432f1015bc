// Stand-in for Minecraft's Registry: ids and values mapped both ways, in registration order; not the real game.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registration is accepted at any time here; the game freezes its registries once loading
     * ends, and registering after that throws.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate " + id + " in " + registry.key.location());
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /** Runs before every look-up; the built-in registries load their constant classes here. */
    protected void beforeRead() {}

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T get(ResourceLocation id) { beforeRead(); synchronized (this) { return byId.get(id); } }
    public ResourceLocation m_7981_(T value) { return getKey(value); }
    public ResourceLocation getKey(T value) { beforeRead(); synchronized (this) { return byValue.get(value); } }
    public boolean containsKey(ResourceLocation id) { beforeRead(); synchronized (this) { return byId.containsKey(id); } }
    public Set<ResourceLocation> keySet() { beforeRead(); synchronized (this) { return Set.copyOf(byId.keySet()); } }
    @Override public Iterator<T> iterator() { beforeRead(); synchronized (this) { return List.copyOf(byId.values()).iterator(); } }
}
