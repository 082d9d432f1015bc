// Stand-in for Minecraft's CraftingMenu: result slot 0 and a 3x3 grid over the player's inventory, without recipes; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int id, Inventory inventory) {
        super(id);
        addSlots(new SimpleContainer(10), 3, inventory);
    }
}
