// Stand-in for Minecraft's CreativeModeInventoryScreen: only the type here; not the real game.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(new InventoryMenu(), Component.m_237113_(""));
    }
}
