// Stand-in for Forge's ForgeRegistries: only the registries this mod uses; not the real game.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(new ResourceLocation("minecraft", "sound_event"));

    /** In the order the start fires registration. */
    public static List<IForgeRegistry<?>> all() {
        return List.of(SOUND_EVENTS);
    }
}
