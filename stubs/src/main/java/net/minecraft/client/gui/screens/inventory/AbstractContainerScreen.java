// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu, its 176x166 frame centred on init, the slot under the mouse; draws nothing; not the real game.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private final T menu;
    private int leftPos;
    private int topPos;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void m_7856_() {
        leftPos = (f_96543_ - 176) / 2;
        topPos = (f_96544_ - 166) / 2;
    }

    public int getGuiLeft() { return leftPos; }

    public int getGuiTop() { return topPos; }

    public int getYSize() { return 166; }

    public Slot getSlotUnderMouse() { return hoveredSlot; }

    private Slot hoveredSlot;

    // A container screen does not pause the game.
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = null;
        for (Slot s : menu.f_38839_) {
            int x = leftPos + s.f_40220_, y = topPos + s.f_40221_;
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) hoveredSlot = s;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Closing the screen closes the player's menu. */
    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    /** The inventory key closes a container screen too. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (super.m_7933_(key, scanCode, modifiers)) return true;
        if (!f_96541_.f_91066_.f_92092_.m_90832_(key, scanCode)) return false;
        m_7379_();
        return true;
    }
}
