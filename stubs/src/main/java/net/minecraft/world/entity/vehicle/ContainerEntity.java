// Stand-in for Minecraft's ContainerEntity: an entity that holds item slots (chest boats, storage minecarts); not the real game.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.Container;

public interface ContainerEntity extends Container {
}
