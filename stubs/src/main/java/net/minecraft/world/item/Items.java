// Stand-in for Minecraft's Items: only the vanilla items this mod names, plus air; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /**
     * This is a plain BlockItem here, while the game's torch item also places the wall torch.
     */
    public static final Item f_42000_ = register("torch", new BlockItem(Blocks.f_50081_, new Item.Properties()));
    /**
     * These four are plain items here, whereas the game makes them block items.
     */
    public static final Item f_42053_ = register("soul_torch", new Item(new Item.Properties()));
    public static final Item f_41978_ = register("redstone_torch", new Item(new Item.Properties()));
    public static final Item f_42778_ = register("lantern", new Item(new Item.Properties()));
    public static final Item f_42779_ = register("soul_lantern", new Item(new Item.Properties()));
    /**
     * This stacks to 64 here; the game's totem stacks to one.
     */
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42649_ = register("rabbit_hide", new Item(new Item.Properties()));
    public static final Item f_42714_ = register("phantom_membrane", new Item(new Item.Properties()));
    /**
     * This is a plain item with no durability here, unlike the game's elytra.
     */
    public static final Item f_42741_ = register("elytra", new Item(new Item.Properties()));
    public static final Item f_42688_ = register("firework_rocket", new Item(new Item.Properties()));
    // Items whose rummage sound the mod picks, and the enchanting table's lapis, registered under their field names.
    public static final Item f_42416_ = register("f_42416_", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("f_42417_", new Item(new Item.Properties()));
    public static final Item f_42418_ = register("f_42418_", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("f_151052_", new Item(new Item.Properties()));
    public static final Item f_42749_ = register("f_42749_", new Item(new Item.Properties()));
    public static final Item f_42587_ = register("f_42587_", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("f_42590_", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("f_42534_", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("f_151049_", new Item(new Item.Properties()));
    public static final Item f_151050_ = register("f_151050_", new Item(new Item.Properties()));
    public static final Item f_151051_ = register("f_151051_", new Item(new Item.Properties()));
    public static final Item f_151053_ = register("f_151053_", new Item(new Item.Properties()));
    public static final Item f_220224_ = register("f_220224_", new Item(new Item.Properties()));
    public static final Item f_42001_ = register("f_42001_", new Item(new Item.Properties()));
    public static final Item f_42146_ = register("f_42146_", new Item(new Item.Properties()));
    public static final Item f_42398_ = register("f_42398_", new Item(new Item.Properties()));
    public static final Item f_42448_ = register("f_42448_", new Item(new Item.Properties()));
    public static final Item f_42460_ = register("f_42460_", new Item(new Item.Properties()));
    public static final Item f_42484_ = register("f_42484_", new Item(new Item.Properties()));
    public static final Item f_42500_ = register("f_42500_", new Item(new Item.Properties()));
    public static final Item f_42542_ = register("f_42542_", new Item(new Item.Properties()));
    public static final Item f_42585_ = register("f_42585_", new Item(new Item.Properties()));
    public static final Item f_42593_ = register("f_42593_", new Item(new Item.Properties()));
    public static final Item f_42691_ = register("f_42691_", new Item(new Item.Properties()));
    public static final Item f_42692_ = register("f_42692_", new Item(new Item.Properties()));
    public static final Item f_42695_ = register("f_42695_", new Item(new Item.Properties()));
    /**
     * This stacks to 64 here; the game's splash potion stacks to one.
     */
    public static final Item f_42736_ = register("splash_potion", new ThrowablePotionItem(new Item.Properties()));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, new ResourceLocation(name), item);
    }
}
