// Stand-in for Minecraft's BuiltInRegistries: real maps, filled by the stand-in's constant classes before the first look-up; not the real game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * The game fills these registries at bootstrap; here they fill only when one is first read, which
 * loads the five constant classes once.
 */
public class BuiltInRegistries {
    public static final Registry<Item> ITEM = create(Registries.f_256913_);
    public static final Registry<Block> BLOCK = create(Registries.f_256747_);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.f_256939_);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.f_256840_);
    public static final Registry<Fluid> FLUID = create(Registries.f_256808_);
    public static final Registry<Block> f_256975_ = BLOCK;
    public static final Registry<Item> f_257033_ = ITEM;

    private static boolean loaded;

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        return new Registry<>(key) {
            @Override protected void beforeRead() { bootstrap(); }
        };
    }

    /**
     * loaded is set before the classes load, so a read made while they initialise returns at once
     * instead of loading them again.
     */
    private static synchronized void bootstrap() {
        if (loaded) return;
        loaded = true;
        for (String c : new String[] {"net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType", "net.minecraft.sounds.SoundEvents"}) {
            try {
                Class.forName(c, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
