// Stand-in for Forge's ForgeRegistries: only the registries this mod uses; not the real game.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new GameRegistryView<>(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(new ResourceLocation("minecraft", "sound_event"));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new GameRegistryView<>(BuiltInRegistries.ENTITY_TYPE);

    /** In the order the start fires registration. */
    public static List<IForgeRegistry<?>> all() {
        return List.of(ITEMS, SOUND_EVENTS, ENTITY_TYPES);
    }
}
