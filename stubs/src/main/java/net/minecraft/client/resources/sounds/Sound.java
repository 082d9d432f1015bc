// Stand-in for Minecraft's Sound: the sound a sound event resolved to; not the real game.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_119787_() { return location; }
}
