// Stand-in for Forge's ModList: the mod ids the start loaded; not the real game.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Start and tests: report a mod id as present. */
    public void add(String modId) { loaded.add(modId); }
}
