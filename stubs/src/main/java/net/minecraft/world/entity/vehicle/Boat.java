// Stand-in for Minecraft's Boat: a vehicle whose paddles do not move here; not the real game.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public float m_38315_(int side, float pt) { return 0f; }
}
