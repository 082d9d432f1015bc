// Stand-in for Forge's ForgeGui: the in-game HUD as an ordered list of overlays, drawn in order; not the real game.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui {
    private final Minecraft minecraft;
    private final Map<ResourceLocation, IGuiOverlay> overlays = new HashMap<>();
    private final List<ResourceLocation> order = new ArrayList<>();

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) {
            overlays.put(v.id(), (gui, g, pt, w, h) -> {});
            order.add(v.id());
        }
    }

    public Minecraft getMinecraft() { return minecraft; }

    public Map<ResourceLocation, IGuiOverlay> overlays() { return overlays; }

    public List<ResourceLocation> order() { return order; }

    public void render(GuiGraphics graphics, float partialTick) {
        int w = Minecraft.GUI_WIDTH, h = Minecraft.GUI_HEIGHT;
        for (ResourceLocation id : List.copyOf(order)) overlays.get(id).render(this, graphics, partialTick, w, h);
    }
}
