// Stand-in for Minecraft's Animal: a passive mob; not the real game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    /** Below zero: a baby for that many ticks. */
    private int age;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public void m_146762_(int age) { this.age = age; }
    public boolean m_6162_() { return age < 0; }
    /** Breeding isn't modelled here: no animal is ever in love. */
    public boolean m_27593_() { return false; }
    /** Food that tempts it; the stand-in's animals eat nothing in particular. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack stack) { return false; }
}
