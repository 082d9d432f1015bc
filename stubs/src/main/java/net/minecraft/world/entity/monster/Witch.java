// Stand-in for Minecraft's Witch: a monster that may be drinking a potion; not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Witch extends Monster {
    private boolean drinking;

    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    public boolean m_34161_() { return drinking; }
    public void m_34163_(boolean drinking) { this.drinking = drinking; }
}
