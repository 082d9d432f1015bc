// Stand-in for Minecraft's FurnaceMenu: a furnace's input, fuel and result over the player's inventory; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(int id, Inventory inventory, Container container) {
        super(id);
        addSlots(container, 1, inventory);
    }
}
