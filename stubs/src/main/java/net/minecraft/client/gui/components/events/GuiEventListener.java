// Stand-in for Minecraft's GuiEventListener: mouse input a screen or widget may take; not the real game.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }
}
