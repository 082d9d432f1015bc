// Stand-in for Minecraft's AnvilMenu: two inputs and a result over the player's inventory, without repairs; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends AbstractContainerMenu {
    public AnvilMenu(int id, Inventory inventory) {
        super(id);
        addSlots(new SimpleContainer(3), 1, inventory);
    }
}
