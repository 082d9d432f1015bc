// Stand-in for Minecraft's ChestMenu: rows of nine container slots over the player's inventory; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int id, Inventory inventory, Container container, int rows) {
        super(id);
        addSlots(container, rows, inventory);
    }
}
