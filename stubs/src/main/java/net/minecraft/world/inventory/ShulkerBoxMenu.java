// Stand-in for Minecraft's ShulkerBoxMenu: a shulker box's 27 slots over the player's inventory; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int id, Inventory inventory, Container container) {
        super(id);
        addSlots(container, 3, inventory);
    }
}
