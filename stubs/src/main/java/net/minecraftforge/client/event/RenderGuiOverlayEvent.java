// Stand-in for Forge's RenderGuiOverlayEvent: posted around each HUD overlay's draw; cancelling Pre skips it; not the real game.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Wraps an overlay, graphics and partial tick; the one-argument constructor leaves graphics null
 * and the tick 0, while Forge's event is built only with all of them.
 */
public abstract class RenderGuiOverlayEvent extends Event {
    private final NamedGuiOverlay overlay;
    private final GuiGraphics graphics;
    private final float partialTick;

    protected RenderGuiOverlayEvent(NamedGuiOverlay overlay) {
        this(null, 0f, overlay);
    }

    protected RenderGuiOverlayEvent(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) {
        this.overlay = overlay;
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public NamedGuiOverlay getOverlay() { return overlay; }
    public GuiGraphics getGuiGraphics() { return graphics; }
    public float getPartialTick() { return partialTick; }

    @Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        public Pre(NamedGuiOverlay overlay) {
            super(overlay);
        }

        public Pre(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) {
            super(graphics, partialTick, overlay);
        }
    }

    public static class Post extends RenderGuiOverlayEvent {
        public Post(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) {
            super(graphics, partialTick, overlay);
        }
    }
}
