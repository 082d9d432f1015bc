// Stand-in for Forge's IForgeRegistry: only what this mod calls; not the real game.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getRegistryName();
    void register(ResourceLocation key, V value);
    ResourceLocation getKey(V value);
    V getValue(ResourceLocation key);
    boolean containsKey(ResourceLocation key);
    Collection<V> getValues();
}
