// Stand-in for Minecraft's Screen: title, size, widgets, init on open and mouse clicks routed to widgets; not the real game.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Clears the widget lists, runs the init hook and then posts only Forge's Init.Post, where the
 * game also posts a cancellable Init.Pre first.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        renderables.clear();
        children.clear();
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
    }

    protected void m_7856_() {}

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    private void addEventWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.add(r);
        children.add(widget);
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** The dimmed background; Forge tells listeners it was drawn. */
    public void m_280273_(GuiGraphics graphics) {
        // This draws no background and only posts the event, unlike the game, which also dims the
        // screen.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, graphics));
    }

    public void m_86600_() {}

    public boolean m_7043_() { return true; }

    public void m_7379_() { f_96541_.m_91152_(null); }

    /** A key press; Escape (256) closes the screen. */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Escape closes the screen here without asking shouldCloseOnEsc, as the game does first.
        if (key != 256) return false;
        m_7379_();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) if (child.m_6375_(mouseX, mouseY, button)) return true;
        return false;
    }
}
