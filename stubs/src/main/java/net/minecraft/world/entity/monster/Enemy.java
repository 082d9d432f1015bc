// Stand-in for Minecraft's Enemy: marks hostile mobs; not the real game.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
