/*
 * Registers the glider item, puts it in one creative tab and adds it to the cauldron interaction
 * map. init must run on the mod bus first, because setup calls GLIDER.get(), which only works once
 * registration has happened. That is why setup belongs in common setup and not in init.
 */
package net.evviria.recrafted;

import net.evviria.recrafted.glider.GliderItem;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Item registry for Recrafted Moves (glider). */
public final class MovesItems {

    private MovesItems() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "recrafted_moves");

    public static final RegistryObject<Item> GLIDER =
            ITEMS.register("glider", () -> new GliderItem(
                    new Item.Properties()
                            .m_41487_(1)
                            .m_41503_(432)
                            .m_41497_(Rarity.UNCOMMON)));

    /**
     * Registers the deferred items and attaches the tab listener to the same bus, so both are
     * handled by one call from mod construction.
     */
    public static void init(IEventBus bus) {
        ITEMS.register(bus);
        bus.addListener(MovesItems::tabs);
    }

    /** Cauldron rules (common setup). */
    public static void setup() {
        // Reuses an existing cauldron behaviour for the glider key in a shared map, so the glider
        // acts like the items already using that behaviour.
        CauldronInteraction.f_175607_.put(GLIDER.get(), CauldronInteraction.f_175615_);
    }

    private static void tabs(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.f_256869_) e.accept(GLIDER);
    }
}
