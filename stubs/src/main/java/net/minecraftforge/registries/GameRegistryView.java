// Stand-in for Forge's registry over one of the game's built-in registries (one store, as in Forge); not the real game.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class GameRegistryView<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public GameRegistryView(Registry<V> registry) {
        this.registry = registry;
    }

    @Override public ResourceLocation getRegistryName() { return registry.key().location(); }
    @Override public void register(ResourceLocation key, V value) { Registry.register(registry, key, value); }
    @Override public ResourceLocation getKey(V value) { return registry.getKey(value); }
    @Override public V getValue(ResourceLocation key) { return registry.get(key); }
    @Override public boolean containsKey(ResourceLocation key) { return registry.containsKey(key); }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        registry.forEach(out::add);
        return out;
    }
}
