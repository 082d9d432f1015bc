// Stand-in for Minecraft's Brain: a mob's memories, each with its expiry; not the real game.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    public record Memory(Object value, long ttl) {}

    public final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();

    public <U> void m_21882_(MemoryModuleType<U> type, U value, long ttl) {
        memories.put(type, new Memory(value, ttl));
    }
}
