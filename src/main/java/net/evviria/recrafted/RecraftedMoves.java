package net.evviria.recrafted;

import com.mojang.logging.LogUtils;

import net.evviria.recrafted.client.PlayerClient;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Recrafted Moves: player movement and combat moves (kicks, shoves, dodges, rolls, parry,
 * wall kick, mantle, breakfall).
 */
@Mod(RecraftedMoves.MOD_ID)
public final class RecraftedMoves {
    public static final String MOD_ID = "recrafted_moves";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RecraftedMoves(FMLJavaModLoadingContext ctx) {
        IEventBus bus = ctx.getModEventBus();
        // The deferred register has to join the mod bus here in the constructor, before registry
        // events fire, or none of the sounds exist.
        MovesSounds.SOUNDS.register(bus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MovesConfig.SPEC);
        // Network registration goes through enqueueWork so it runs on the main thread after common
        // setup instead of in parallel with other mods.
        bus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(MovesNetwork::register));
        MinecraftForge.EVENT_BUS.register(MoveServer.class);
        // The double supplier keeps PlayerClient from loading on a dedicated server, where its
        // client classes would fail to resolve.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerClient.init(bus));
    }
}
