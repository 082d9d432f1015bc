// Stand-in for Minecraft's MemoryModuleType: a named kind of brain memory; only the ones this mod sets; not the real game.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.util.Unit;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Boolean> f_26373_ = new MemoryModuleType<>("attack_cooling_down");
    public static final MemoryModuleType<Unit> f_217770_ = new MemoryModuleType<>("f_217770_");
    public static final MemoryModuleType<Unit> f_217775_ = new MemoryModuleType<>("f_217775_");
    public static final MemoryModuleType<Unit> f_217776_ = new MemoryModuleType<>("f_217776_");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
