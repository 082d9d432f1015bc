// Stand-in for Minecraft's Endermite: only what this mod calls; not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
