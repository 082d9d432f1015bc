// Stand-in for Forge's NamedGuiOverlay: a HUD overlay with its id; not the real game.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {}
