package net.evviria.recrafted;

import com.mojang.logging.LogUtils;

import net.evviria.recrafted.client.PlayerClient;
import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.moves.Archery;
import net.evviria.recrafted.moves.Burn;
import net.evviria.recrafted.moves.Finishers;
import net.evviria.recrafted.moves.FistComboServer;
import net.evviria.recrafted.moves.Glory;
import net.evviria.recrafted.moves.HeavyAttackGoal;
import net.evviria.recrafted.moves.Impact;
import net.evviria.recrafted.moves.Launch;
import net.evviria.recrafted.moves.Limbs;
import net.evviria.recrafted.moves.MobKnock;
import net.evviria.recrafted.moves.MobTactics;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.MovesCommands;
import net.evviria.recrafted.moves.Posture;
import net.evviria.recrafted.moves.RummageServer;
import net.evviria.recrafted.moves.StanceServer;
import net.evviria.recrafted.moves.StealthServer;
import net.evviria.recrafted.moves.WeaponProfiles;
import net.evviria.recrafted.moves.WildServer;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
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
        MovesItems.init(bus);
        MovesEntities.init(bus);
        // The cauldron map is shared with other mods, so it is written on the main thread.
        bus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(MovesItems::setup));
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MovesConfig.SPEC);
        // Network registration goes through enqueueWork so it runs on the main thread after common
        // setup instead of in parallel with other mods.
        bus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(MovesNetwork::register));
        MinecraftForge.EVENT_BUS.register(MoveServer.class);
        MinecraftForge.EVENT_BUS.register(RummageServer.class);
        MinecraftForge.EVENT_BUS.register(Finishers.class);
        MinecraftForge.EVENT_BUS.register(Posture.class);
        MinecraftForge.EVENT_BUS.register(StanceServer.class);
        MinecraftForge.EVENT_BUS.register(WeaponProfiles.class);
        Glory.register();
        StealthServer.init();
        Archery.register();
        MinecraftForge.EVENT_BUS.register(FistComboServer.class);
        // Hits on mobs: where they land, limb wounds, living fire and the knockback policy.
        MinecraftForge.EVENT_BUS.register(Impact.class);
        MinecraftForge.EVENT_BUS.register(Limbs.class);
        MinecraftForge.EVENT_BUS.register(Burn.class);
        MinecraftForge.EVENT_BUS.register(MobKnock.class);
        MinecraftForge.EVENT_BUS.register(Launch.class);
        // Tagged mobs: guards, hops and telegraphed heavy attacks; wild animals and storms.
        MinecraftForge.EVENT_BUS.register(MobTactics.class);
        MinecraftForge.EVENT_BUS.register(HeavyAttackGoal.class);
        WildServer.register();
        MinecraftForge.EVENT_BUS.addListener(MovesCommands::register);
        // Progression lives in the player's persistent data: carried over to the respawned player,
        // and sent to the client on login (award, grant and the resets sync on change).
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.Clone e) -> MoveProgression.copyOnClone(e.getOriginal(), e.getEntity()));
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) MoveProgression.sync(sp, -1);
        });
        AnimCompat.registerParCoolCommonHooks();
        // The double supplier keeps PlayerClient from loading on a dedicated server, where its
        // client classes would fail to resolve.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerClient.init(bus));
    }
}
