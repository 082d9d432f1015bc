// Stand-in for Minecraft's ItemCooldowns: items a player cannot use again until their cooldown ends; not the real game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) { return until.getOrDefault(item, 0) > tickCount; }
    public void m_41524_(Item item, int ticks) { until.put(item, tickCount + ticks); }
    /** One tick passes; ended cooldowns are dropped. */
    public void m_41518_() {
        tickCount++;
        until.values().removeIf(end -> end <= tickCount);
    }
}
