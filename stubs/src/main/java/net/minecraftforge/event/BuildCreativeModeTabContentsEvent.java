// Stand-in for Forge's BuildCreativeModeTabContentsEvent: the mod bus event that adds items to a creative tab; not the real game.
package net.minecraftforge.event;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> key;
    private final CreativeModeTab tab;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> key, CreativeModeTab tab) {
        this.key = key;
        this.tab = tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return key; }

    public void accept(Supplier<? extends Item> item) { tab.getDisplayItems().add(new ItemStack(item.get())); }
}
