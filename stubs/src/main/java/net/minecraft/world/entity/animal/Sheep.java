// Stand-in for Minecraft's Sheep: only what this mod calls; not the real game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Wool colour and shearing are plain unsaved fields here, while the game syncs and saves them.
 */
public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    private boolean sheared;

    public boolean m_29875_() { return sheared; }
    public void m_29878_(boolean sheared) { this.sheared = sheared; }

    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;

    public net.minecraft.world.item.DyeColor m_29874_() { return color; }
    public void m_29855_(net.minecraft.world.item.DyeColor color) { this.color = color; }
}
