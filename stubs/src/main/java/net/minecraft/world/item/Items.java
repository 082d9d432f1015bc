// Stand-in for Minecraft's Items: only the vanilla items this mod names, plus air; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42000_ = register("torch", new BlockItem(Blocks.f_50081_, new Item.Properties()));
    public static final Item f_42053_ = register("soul_torch", new Item(new Item.Properties()));
    public static final Item f_41978_ = register("redstone_torch", new Item(new Item.Properties()));
    public static final Item f_42778_ = register("lantern", new Item(new Item.Properties()));
    public static final Item f_42779_ = register("soul_lantern", new Item(new Item.Properties()));
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, new ResourceLocation(name), item);
    }
}
