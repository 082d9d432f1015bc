// Stand-in for Minecraft's DeathScreen: the screen shown when the local player dies; draws nothing; not the real game.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237113_("Game Over"));
        this.hardcore = hardcore;
    }

    @Override public boolean m_7043_() { return false; }
}
