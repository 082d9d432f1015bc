// Stand-in for Minecraft's SnowGolem: only what this mod calls; not the real game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SnowGolem extends AbstractGolem {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }

    private boolean pumpkin = true;

    public boolean m_29930_() { return pumpkin; }
    public void m_29936_(boolean pumpkin) { this.pumpkin = pumpkin; }
}
