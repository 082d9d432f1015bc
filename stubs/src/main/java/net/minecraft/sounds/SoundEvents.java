// Stand-in for Minecraft's SoundEvents: only the vanilla sounds this mod and the stand-in play; not the real game.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11873_ = register("block.fence_gate.open");
    public static final SoundEvent f_12629_ = register("block.wooden_trapdoor.open");
    public static final SoundEvent f_12347_ = register("item.shield.break");
    public static final SoundEvent f_12346_ = register("item.shield.block");
    public static final SoundEvent f_12317_ = register("entity.player.attack.weak");
    public static final SoundEvent f_11699_ = register("block.bell.use");
    public static final SoundEvent f_12001_ = register("block.wooden_door.open");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.m_262824_(id));
    }
}
