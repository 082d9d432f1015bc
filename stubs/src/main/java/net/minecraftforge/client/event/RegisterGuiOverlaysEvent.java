// Stand-in for Forge's RegisterGuiOverlaysEvent: places a mod's HUD overlays in the overlay order; not the real game.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Stores each overlay under this event's namespace in the shared map; registerBelowAll puts its id
 * at index 0 of the order, so it is drawn first, and registerAbove puts it just after the anchor.
 */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final String namespace;
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> order;

    public RegisterGuiOverlaysEvent(String namespace, Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> order) {
        this.namespace = namespace;
        this.overlays = overlays;
        this.order = order;
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        order.add(0, add(id, overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = order.indexOf(other);
        if (at < 0) throw new IllegalArgumentException("No overlay " + other);
        order.add(at + 1, add(id, overlay));
    }

    private ResourceLocation add(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        if (overlays.putIfAbsent(key, overlay) != null) throw new IllegalStateException("Overlay already registered: " + key);
        return key;
    }
}
