// Stand-in for Minecraft's CreativeModeTabs: the keys of the vanilla tabs this mod fills; not the real game.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    private static final Map<ResourceKey<CreativeModeTab>, CreativeModeTab> TABS = new LinkedHashMap<>();

    public static final ResourceKey<CreativeModeTab> f_256869_ = tab("tools_and_utilities");

    private static ResourceKey<CreativeModeTab> tab(String name) {
        ResourceKey<CreativeModeTab> key = new ResourceKey<>(Registries.f_279569_.location(), new ResourceLocation(name));
        TABS.put(key, new CreativeModeTab());
        return key;
    }

    /** Every tab by key, in the game's order; the start fills them once the mods are set up. */
    public static Map<ResourceKey<CreativeModeTab>, CreativeModeTab> tabs() { return TABS; }
}
