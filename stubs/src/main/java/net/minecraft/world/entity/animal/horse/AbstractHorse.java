// Stand-in for Minecraft's AbstractHorse: horses, donkeys, camels; not the real game.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** Nothing tames horses in the stand-in. */
    public boolean m_30614_() { return false; }
}
