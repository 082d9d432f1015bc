// Stand-in for Minecraft's MenuProvider: what makes the menu a player opens; only what this mod calls; not the real game.
package net.minecraft.world;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player);
}
