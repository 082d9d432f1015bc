// Stand-in for Minecraft's Creeper: keeps its swell direction (it never explodes here); not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public int m_32310_() { return swellDir; }
    public void m_32283_(int dir) { swellDir = dir; }

    private boolean ignited;

    public boolean m_32311_() { return ignited; }
    public void m_32312_() { ignited = true; }
}
