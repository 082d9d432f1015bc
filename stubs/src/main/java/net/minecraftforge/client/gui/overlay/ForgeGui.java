// Stand-in for Forge's ForgeGui: the in-game HUD as an ordered list of overlays, drawn in order; not the real game.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Seeds the order with every vanilla overlay, each an empty draw here unlike Forge's real HUD
 * parts; render posts Pre and Post around each overlay and skips cancelled ones.
 */
public class ForgeGui {
    private final Map<ResourceLocation, IGuiOverlay> overlays = new HashMap<>();
    private final List<ResourceLocation> order = new ArrayList<>();

    public ForgeGui() {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) {
            overlays.put(v.id(), (gui, g, pt, w, h) -> {});
            order.add(v.id());
        }
    }

    public Map<ResourceLocation, IGuiOverlay> overlays() { return overlays; }

    public List<ResourceLocation> order() { return order; }

    public void render(GuiGraphics graphics, float partialTick) {
        int w = Minecraft.GUI_WIDTH, h = Minecraft.GUI_HEIGHT;
        for (ResourceLocation id : List.copyOf(order)) {
            NamedGuiOverlay named = new NamedGuiOverlay(id, overlays.get(id));
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre(graphics, partialTick, named))) continue;
            named.overlay().render(this, graphics, partialTick, w, h);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiOverlayEvent.Post(graphics, partialTick, named));
        }
    }
}
