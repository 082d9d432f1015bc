// Stand-in for Forge's FMLJavaModLoadingContext: hands a mod its own event bus; not the real game.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private final IEventBus modBus = new EventBus();

    public IEventBus getModEventBus() { return modBus; }
}
