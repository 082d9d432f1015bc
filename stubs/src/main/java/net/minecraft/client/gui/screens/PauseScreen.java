// Stand-in for Minecraft's PauseScreen: the game menu; draws nothing; not the real game.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showMenu) {
        super(Component.m_237113_("Game Menu"));
    }
}
