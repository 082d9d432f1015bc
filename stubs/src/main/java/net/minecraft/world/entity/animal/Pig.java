// Stand-in for Minecraft's Pig: a rideable animal with 10 health; not the real game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        m_21051_(Attributes.f_22276_).m_22100_(10);
        m_21153_(10);
    }
}
