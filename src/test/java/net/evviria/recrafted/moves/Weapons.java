package net.evviria.recrafted.moves;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/** Weapons for the stance tests, registered once so they resolve by id (profiles, tags) as well as by class. */
final class Weapons {
    static final Item SWORD = item("recrafted_moves_test:sword", () -> new SwordItem(new Item.Properties()));
    static final Item TRIDENT = item("recrafted_moves_test:spear", () -> new TridentItem(new Item.Properties()));
    static final Item AXE = item("recrafted_moves_test:axe", () -> new AxeItem(new Item.Properties()));
    static final Item SHIELD = item("recrafted_moves_test:shield", () -> new ShieldItem(new Item.Properties()));
    /** Named by the test data pack's war_pick profile. */
    static final Item WAR_PICK = item("recrafted_moves_test:war_pick", () -> new Item(new Item.Properties()));
    /** In the heavy_weapons tag by id, though a plain item. */
    static final Item CLUB = item("minecraft:stone_axe", () -> new Item(new Item.Properties()));

    private Weapons() {}

    private static Item item(String id, Supplier<Item> make) {
        ResourceLocation key = new ResourceLocation(id);
        return BuiltInRegistries.ITEM.containsKey(key) ? BuiltInRegistries.ITEM.get(key) : Registry.register(BuiltInRegistries.ITEM, key, make.get());
    }

    /** The player holds the item in the main hand on both sides, charged for a full swing. */
    static void hold(ServerPlayer p, Item item) {
        p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        p.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        var lp = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        lp.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        lp.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        p.f_36093_ = 100;
        lp.f_36093_ = 100;
    }
}
