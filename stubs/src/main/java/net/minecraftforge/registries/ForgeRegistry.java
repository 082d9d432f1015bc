// Stand-in for Forge's ForgeRegistry: ids and values mapped both ways; not the real game.
package net.minecraftforge.registries;

import java.util.Collection;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final BiMap<ResourceLocation, V> entries = HashBiMap.create();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    @Override public ResourceLocation getRegistryName() { return name; }

    /**
     * Only a duplicate key is refused here, while Forge also throws when an entry is added after
     * the registry is locked.
     */
    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (entries.containsKey(key)) throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        entries.put(key, value);
    }

    @Override public synchronized ResourceLocation getKey(V value) { return entries.inverse().get(value); }
    @Override public synchronized V getValue(ResourceLocation key) { return entries.get(key); }
    @Override public synchronized boolean containsKey(ResourceLocation key) { return entries.containsKey(key); }
    @Override public synchronized Collection<V> getValues() { return java.util.List.copyOf(entries.values()); }
}
