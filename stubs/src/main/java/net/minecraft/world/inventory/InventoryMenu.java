// Stand-in for Minecraft's InventoryMenu: the menu of the player's own inventory screen (id 0); not the real game.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
