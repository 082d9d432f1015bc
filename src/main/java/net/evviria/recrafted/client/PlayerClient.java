package net.evviria.recrafted.client;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.evviria.recrafted.MovesEntities;
import net.evviria.recrafted.RecraftedMoves;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.moves.WeaponProfiles;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Client glue: model swap, per-player tick and render hooks, first-person hands, camera feel,
 * hit effects, the toggle keybind and the config button.
 */
public final class PlayerClient {

    // ---- time & shared feel state (read by fx/overlay) ----------------------------------------

    private static int ticks;
    /** Render-frame counter, bumped once per render tick. */
    private static long frame;
    private static float kick, kickPrev;
    private static int stop;

    private PlayerClient() {}

    public static int ticks() { return ticks; }

    /** Monotonic render-frame index. */
    public static long frame() { return frame; }

    // ---- registration --------------------------------------------------------------------------

    public static void init(IEventBus mod) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, PlayerAnimConfig.SPEC);
        // Config screen opened from the mods list.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new PlayerAnimScreen(parent)));

        mod.addListener(PlayerClient::addLayers);
        GliderClient.init(mod);
        SpearFp.init(mod);
        mod.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(MovesEntities.THROWN_ITEM.get(), ThrownItemRenderer::new));
        // The compat modes reach AnimCompat when the client config loads and whenever it changes.
        mod.addListener((ModConfigEvent e) -> { if (e.getConfig().getSpec() == PlayerAnimConfig.SPEC) AnimCompat.setClientModes(PlayerAnimConfig.COMPAT_FP_HANDS.get(), PlayerAnimConfig.COMPAT_PLAYER_ANIMATOR.get(), PlayerAnimConfig.COMPAT_PARCOOL.get(), PlayerAnimConfig.COMPAT_GUNS.get()); });
        mod.addListener((RegisterKeyMappingsEvent e) -> { e.register(TOGGLE); e.register(ThirdPersonCamera.SWAP); e.register(MoveClient.KICK); e.register(MoveClient.DODGE); e.register(MoveClient.SHOVE); e.register(MoveClient.PARRY); e.register(EmoteClient.EMOTE); e.register(EmoteClient.INSPECT); e.register(EmoteClient.SIT); e.register(LockOn.KEY); });
        mod.addListener((RegisterGuiOverlaysEvent e) -> {
            // Each below-all overlay goes in front of the ones before it: the player effects stay first, the death fade draws over them.
            e.registerBelowAll("recrafted_death_fade", DeathCam.FADE);
            e.registerBelowAll("recrafted_player_fx", PlayerFx.OVERLAY);
            e.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "recrafted_stamina", MoveClient.STAMINA);
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "recrafted_hints", MoveHints.OVERLAY);
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "recrafted_third_crosshair", ThirdPersonCamera.CROSSHAIR);
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "recrafted_glory_bars", GloryCam.BARS);
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "recrafted_lock_on", LockOn.OVERLAY);
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "recrafted_bow_sight", BowSight.OVERLAY);
        });

        MinecraftForge.EVENT_BUS.addListener(PlayerClient::tick);
        MinecraftForge.EVENT_BUS.addListener(PlayerClient::renderTick);
        // Lowest priority lets other listeners cancel first, and the cancel check then skips the
        // animation.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerClient::renderPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerClient::renderPost);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, PlayerClient::renderHand);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, PlayerClient::camera);
        MinecraftForge.EVENT_BUS.addListener(PlayerClient::fov);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, ThirdPersonCamera::camera);
        // The death camera runs after the third-person one, from where that placed the camera.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ViewportEvent.ComputeCameraAngles e) -> DeathCam.camera(e, ThirdPersonCamera.active() ? e.getCamera().m_90583_() : null));
        // A glory move's cinematic shots take the camera last, and trim the HUD while they play.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, GloryCam::camera);
        MinecraftForge.EVENT_BUS.addListener(GloryCam::hud);
        MinecraftForge.EVENT_BUS.addListener(DeathCam::hand);
        MinecraftForge.EVENT_BUS.addListener(DeathCam::hud);
        // Hand the final configured FOV to the third-person camera.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ViewportEvent.ComputeFov e) -> { if (e.usedConfiguredFov()) ThirdPersonCamera.fov((float) e.getFOV()); });
        MinecraftForge.EVENT_BUS.addListener(PlayerClient::attack);
        MinecraftForge.EVENT_BUS.addListener(PlayerClient::optionsButton);
        // The progression sheet's icon on the inventory screen.
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> { if (e.getScreen() instanceof InventoryScreen inv) e.addListener(ProgressionScreen.createInventoryButton(inv)); });
        MinecraftForge.EVENT_BUS.addListener(PlayerFx::renderWorld);
        // Footprints drawn on the ground.
        MinecraftForge.EVENT_BUS.addListener(WorldFx::render);
        // A use click on a door, lever, button, chest or bell reaches for it (and tells the trackers).
        MinecraftForge.EVENT_BUS.addListener(ImmersionState::click);
        // Rummaging: the use click, the container screen's lead-in gate, the name tag, the fists over the
        // screen, the side view and the first-person camera.
        MinecraftForge.EVENT_BUS.addListener(RummageClient::click);
        MinecraftForge.EVENT_BUS.addListener(RummageClient::screenRenderPre);
        MinecraftForge.EVENT_BUS.addListener(RummageClient::screenMousePre);
        MinecraftForge.EVENT_BUS.addListener(RummageClient::screenKeyPre);
        MinecraftForge.EVENT_BUS.addListener(RummageClient::nameTag);
        MinecraftForge.EVENT_BUS.addListener(RummageView::render);
        MinecraftForge.EVENT_BUS.addListener(RummageFp::gui);
        MinecraftForge.EVENT_BUS.addListener(RummageFp::camera);
        MinecraftForge.EVENT_BUS.addListener(EmoteClient::clickBlock);
        MinecraftForge.EVENT_BUS.addListener(EmoteClient::camera);
        MinecraftForge.EVENT_BUS.addListener(EmoteClient::renderLevel);
        // Lock-on turns the view each frame; the bow assist then lifts the pitch onto the target.
        MinecraftForge.EVENT_BUS.addListener(LockOn::frame);
        MinecraftForge.EVENT_BUS.addListener(PlayerClient::bowAssist);
        MinecraftForge.EVENT_BUS.addListener(ContextHud::pre);
        MinecraftForge.EVENT_BUS.addListener(ContextHud::post);
        MinecraftForge.EVENT_BUS.addListener(BowSight::render);
        MinecraftForge.EVENT_BUS.addListener(BowSight::joined);
        MinecraftForge.EVENT_BUS.addListener(Gamepad::tick);
        MinecraftForge.EVENT_BUS.addListener(Gamepad::input);
        MinecraftForge.EVENT_BUS.addListener(Gamepad::frame);
        MinecraftForge.EVENT_BUS.addListener(MountAnim::camera);
        // The effort voice replaces the vanilla hurt sounds; its lines get room filters as they start.
        MinecraftForge.EVENT_BUS.addListener(VoiceClient::playSound);
        MinecraftForge.EVENT_BUS.addListener(VoiceFx::sourceStarted);
        // Parkour reads the movement input (and blanks it while holding on) before it moves the player.
        MinecraftForge.EVENT_BUS.addListener(ParkourClient::input);
        // Executions and glory moves hold the player in place while they play.
        MinecraftForge.EVENT_BUS.addListener(FinisherClient::input);
        // The attack click may become an execution or a glory move, the pick-block click a silent takedown;
        // a click neither takes goes to the weapon stance (combo input or lunge).
        MinecraftForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            PlayerMotion m = PlayerMotion.of(mc.f_91074_);
            if (!FinisherClient.click(mc, mc.f_91074_, m, e) && !GloryClient.pick(mc, mc.f_91074_, m, e)) StanceClient.click(mc, mc.f_91074_, m, e);
        });
        // Mob and player corpses are drawn after entities; the dying bodies they stand in for are hidden.
        MinecraftForge.EVENT_BUS.addListener(MobCorpses::render);
        MinecraftForge.EVENT_BUS.addListener(MobCorpses::hide);
        MinecraftForge.EVENT_BUS.addListener(MobCorpses::nameTag);
        MinecraftForge.EVENT_BUS.addListener(Corpses::render);
        MinecraftForge.EVENT_BUS.addListener(Corpses::hide);
        MinecraftForge.EVENT_BUS.addListener(Corpses::nameTag);
        MinecraftForge.EVENT_BUS.addListener(Corpses::opening);
        // Limb wounds and living fire on mobs; the burn draws before the wounds move on to the next frame.
        LimbClient.init();
        BurnClient.init();
        MinecraftForge.EVENT_BUS.addListener(BurnClient::render);
        MinecraftForge.EVENT_BUS.addListener(LimbClient::render);
        // A rigged mob's parts are turned, curled, thinned and recorded for it as its model draws.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, Rig::drawing);
        MinecraftForge.EVENT_BUS.addListener(Rig::done);
        // A knocked-down mob takes its fall pose for the frame; the push made here is popped after it renders.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderLivingEvent.Pre<?, ?> e) -> { if (fallPose(e.getEntity(), e.getPoseStack(), e.getPartialTick())) FALL_POSED.add(e.getEntity()); });
        MinecraftForge.EVENT_BUS.addListener((RenderLivingEvent.Post<?, ?> e) -> { if (FALL_POSED.remove(e.getEntity())) e.getPoseStack().m_85849_(); });
        AnimCompat.registerParCoolClientHooks();

        // On login, tell the player once (after ~3s) when the server lacks the mod; parkour starts idle.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> { noticeIn = 60; ParkourClient.reset(); FinisherClient.reset(); EmoteClient.reset(); RummageClient.reset(); LimbClient.clear(); BurnClient.clear(); WorldFx.reset(); });
        // Leaving a server drops its weapon profiles; the built-in set answers until the next server syncs its own.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> WeaponProfiles.clearClient());
    }

    // ---- model swap — every skin's player renderer gets the animated model -------------------

    private static void addLayers(EntityRenderersEvent.AddLayers e) {
        for (String skin : e.getSkins()) {
            PlayerRenderer r = e.getSkin(skin);
            if (r == null) continue;
            boolean slim = "slim".equals(skin);
            r.m_115326_(new RummageClient.ItemLayer(r));
            try {
                var m = new RecraftedPlayerModel(e.getEntityModels().m_171103_(
                        slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim);
                // The swap goes through reflection by field name; any failure is logged for that
                // skin and the vanilla model stays in place.
                ObfuscationReflectionHelper.setPrivateValue(LivingEntityRenderer.class, r, m, "f_115290_");
                // Armour and elytra follow the animated body: their layers get our models.
                List<?> layers = ObfuscationReflectionHelper.getPrivateValue(LivingEntityRenderer.class, r, "f_115291_");
                for (Object layer : layers) {
                    if (layer instanceof HumanoidArmorLayer<?, ?, ?> armor) {
                        RecraftedArmorModel.install(armor, m, e.getEntityModels(), slim);
                    } else if (layer instanceof ElytraLayer<?, ?> elytra) {
                        ObfuscationReflectionHelper.setPrivateValue(ElytraLayer.class, elytra,
                                new RecraftedElytraModel(e.getEntityModels().m_171103_(ModelLayers.f_171157_)), "f_116936_");
                    }
                }
            } catch (Exception ex) {
                RecraftedMoves.LOGGER.warn("Recrafted player model swap failed for '{}': {}", skin, ex.toString());
            }
        }
    }

    // ---- ticking -----------------------------------------------------------------------------

    // Ticks left until the "server lacks the mod" notice; shown once.
    private static int noticeIn;

    private static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drains every queued press, so several presses in one tick each flip the setting.
        while (TOGGLE.m_90859_()) {
            PlayerAnimConfig.ENABLED.set(!PlayerAnimConfig.ENABLED.get());
            PlayerAnimConfig.SPEC.save();
            if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237115_(
                    PlayerAnimConfig.ENABLED.get() ? "message.recrafted_moves.anim.on" : "message.recrafted_moves.anim.off"), true);
        }
        ThirdPersonCamera.tick(mc);
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // Counts down only while a world is loaded and not paused, then checks the mod once when
        // it reaches zero.
        if (noticeIn > 0 && --noticeIn == 0 && mc.f_91074_ != null && !MovesNetwork.serverHasMod()) {
            mc.f_91074_.m_5661_(Component.m_237115_("message.recrafted_moves.client_only")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
        }
        ticks++;

        kickPrev = kick;
        // Decays before the new tick's MoveClient logic, so any kick it adds shows at full
        // strength for one frame.
        kick *= 0.55f;
        if (stop > 0) stop--;

        MoveClient.tick(mc, ticks);
        FinisherClient.tick(mc);
        GliderClient.tick(mc, ticks);
        if (mc.f_91074_ != null) ParkourClient.tick(mc, mc.f_91074_, PlayerMotion.of(mc.f_91074_), ticks);
        MoveClient.tickFx(ticks);
        MoveHints.tick(mc, ticks);
        if (mc.f_91074_ != null) EmoteClient.tick(mc, mc.f_91074_, PlayerMotion.of(mc.f_91074_), ticks);
        RummageClient.tick(mc, ticks);
        LockOn.tick(mc);
        ContextHud.tick(mc, ticks);
        BowSight.tick(mc, ticks);
        MountAnim.tick(mc, ticks);
        MountClient.tick(mc);
        VoiceClient.tick(mc, ticks);
        MobFall.tick(mc);
        MobDown.tick(mc);
        MobCorpses.tick(mc);
        Corpses.tick(mc);
        LimbClient.tick(mc);
        BurnClient.tick(mc);
        BargeClient.tick(mc);
        SenseClient.tick(mc, ticks);

        for (Player p : mc.f_91073_.m_6907_()) {
            // Compared against 96 squared, which skips the square root; players 96 blocks or more
            // from the camera are not ticked.
            if (!(p instanceof AbstractClientPlayer cp) || p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) >= 96 * 96)
                continue;
            PlayerMotion m = PlayerMotion.of(cp);
            m.tick(cp, ticks);
            if (PlayerAnimConfig.enabled()) PlayerFx.tickPlayer(cp, m, ticks);
        }
        // World effects read the immersion state the players were just ticked with.
        WorldFx.tick(mc, ticks);
        PlayerFx.tick(ticks);
        // Every 100 ticks, about five seconds, stale per-player motion is pruned.
        if (ticks % 100 == 0) PlayerMotion.cleanup(ticks);
    }

    /** Mobs whose pose stack got a fall pose pushed this frame. */
    private static final java.util.Set<net.minecraft.world.entity.LivingEntity> FALL_POSED =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Pushes the pose stack and applies a downed mob's body, or else its fall, or else its limbs' whole-body warp; false when none shapes it. */
    private static boolean fallPose(net.minecraft.world.entity.LivingEntity le, PoseStack ps, float pt) {
        boolean down = MobDown.has(le), falls = !down && MobFall.active(le);
        float[] w = down || falls ? null : LimbClient.whole(le, pt);
        if (!down && !falls && w == null) return false;
        ps.m_85836_();
        if (down) MobDown.apply(le, ps, pt);
        else if (falls) MobFall.apply(le, ps, pt);
        else {
            // In the body's own frame (+x its right, -z its front), in degrees and blocks: moved by the third offset
            // along z, rolled about its front (toward its right when positive) and pitched about its side (forward
            // when negative), both about the point the lift sits up its length, which is set where the feet stand.
            float yaw = 180f - Mth.m_14189_(pt, le.f_20884_, le.f_20883_);
            ps.m_252781_(Axis.f_252436_.m_252977_(yaw));
            ps.m_252880_(0, 0, w[2]);
            ps.m_252781_(Axis.f_252403_.m_252977_(-w[1]));
            ps.m_252781_(Axis.f_252529_.m_252977_(w[0]));
            ps.m_252880_(0, -w[3], 0);
            ps.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        }
        return true;
    }

    private static void renderTick(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) frame++;
    }

    // ---- per-player animation ----------------------------------------------------------------

    /**
     * Fill {@code m.o3} with the third-person pose for a player, honouring the swing, movement
     * and intensity settings.
     */
    public static void compute(AbstractClientPlayer p, PlayerMotion m, float limbSwing, float limbAmount) {
        float pt = Minecraft.m_91087_().m_91296_();
        PlayerAnim.In in = m.input(p, pt, ticks, limbSwing, limbAmount);
        if (!PlayerAnimConfig.swings()) {
            in.swingKind = -1;
            in.swingT = -1f;
        }
        if (!PlayerAnimConfig.movement()) {
            in.sprint = in.air = in.land = in.strafe = in.back = in.accel = 0;
        }
        in.intensity = PlayerAnimConfig.intensity();
        PlayerAnim.third(in, m.o3);
        m.frame = frame;
    }

    /** Limb phase/speed of a player's walk animation. */
    private static float limbPos(AbstractClientPlayer p, float pt) { return p.f_267362_.m_267590_(pt); }
    private static float limbSpeed(AbstractClientPlayer p, float pt) { return Math.min(1f, p.f_267362_.m_267711_(pt)); }

    /** Poses vanilla owns (sleeping, spectating and the like) keep vanilla animation; a corpse body keeps its ragdoll's. */
    private static boolean animated(Player p) { return PlayerAnimConfig.enabled() && !p.m_5803_()
            && !p.m_6069_() && !p.m_20143_() && !p.m_5833_() && !(p instanceof CorpseBody); }

    private static void renderPre(RenderPlayerEvent.Pre e) {
        // Cancelled events are skipped here but renderPost still runs for them, so renderPost must
        // not rely on this push having happened.
        if (e.isCanceled() || !(e.getEntity() instanceof AbstractClientPlayer p) || !(e.getRenderer().m_7200_() instanceof RecraftedPlayerModel)) return;
        PoseStack ps = e.getPoseStack();
        // Pushed before the animated check so renderPost's pop always has a matching push, even
        // when vanilla keeps the pose.
        ps.m_85836_();
        if (!animated(p)) return;
        float pt = e.getPartialTick();
        PlayerMotion m = PlayerMotion.of(p);
        // A backpack set down to rummage in leaves the back for this render.
        Backpacks.hideLayers(e.getRenderer(), p, pt);
        lockBody(p, m, pt);
        compute(p, m, limbPos(p, pt), limbSpeed(p, pt));
        MountAnim.offset(p, pt, ps);
        lean(ps, p, m, pt);
    }

    private static void renderPost(RenderPlayerEvent.Post e) {
        if (!(e.getEntity() instanceof AbstractClientPlayer p) || !(e.getRenderer().m_7200_() instanceof RecraftedPlayerModel model)) return;
        // Pops the push made in renderPre; renderPre returns before pushing only on cases this
        // method also skips.
        e.getPoseStack().m_85849_();
        if (animated(p) && model.active()) PlayerFx.sampleThird(p, PlayerMotion.of(p), model, e.getPartialTick());
        unlockBody(p);
        // Rummaging: the pack on its way down or up, and the items on a station's top.
        Backpacks.restoreLayers();
        if (animated(p)) {
            RummageState st = PlayerMotion.of(p).rm;
            Backpacks.render(p, st, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), e.getPartialTick());
            Stations.renderSurface(p, st, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), e.getPartialTick());
        }
    }

    /** Swap in the visual body yaw for this render; {@link #unlockBody} restores the real one. */
    static void lockBody(AbstractClientPlayer p, PlayerMotion m, float pt) {
        // Restores any player still swapped from a render whose Post never ran, so at most one
        // player ever holds a borrowed yaw.
        unlockBody(swapped);
        // Only swaps when the body yaw still equals the value recorded at tick time; if something
        // else moved it since, the real yaw is left alone.
        if (m.visActive && p.f_20883_ == m.tickBody) {
            swapped = p;
            keepO = p.f_20884_; keep = p.f_20883_;
            p.f_20884_ = m.visYawO;
            p.f_20883_ = m.visYaw;
        }
    }

    static void unlockBody(AbstractClientPlayer p) {
        // Restores only the player that was swapped, so a Post for another player cannot write
        // this player's saved yaw onto it.
        if (p != null && swapped == p) { p.f_20884_ = keepO; p.f_20883_ = keep; swapped = null; }
    }

    private static AbstractClientPlayer swapped;
    private static float keep, keepO;

    /**
     * Apply the lean in the body's yaw frame, rotating around the shoulder pivot so the shoulders
     * sweep with the lean.
     */
    static void lean(PoseStack ps, AbstractClientPlayer p, PlayerMotion m, float pt) {
        float yaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        float[] o = m.o3;
        float piv = o[PlayerAnim.PIVOT]; // shoulder pivot height
        org.joml.Matrix4f before = new org.joml.Matrix4f(ps.m_85850_().m_252922_());
        // Turns into the body's yaw frame so the lean offsets act along the body's own axes; the
        // rotate below turns back after.
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        // Moves to the shoulder pivot, plus the body offsets, before rotating so the lean swings
        // the shoulders around that point.
        ps.m_252880_(o[26], o[16] + piv, -o[27]);
        if (o[25] != 0f) ps.m_252781_(Axis.f_252436_.m_252977_(-o[25]));
        ps.m_252781_(Axis.f_252529_.m_252977_(-o[14]));
        ps.m_252781_(Axis.f_252403_.m_252977_(-o[15]));
        // Drops back down by the pivot height so the rest of the model renders from its usual
        // origin.
        ps.m_252880_(0, -piv, 0);
        ps.m_252781_(Axis.f_252436_.m_252977_(-(180f - yaw)));
        // The lean's inverse, for what is drawn later in this frame and must not lean (the name tag).
        m.leanInv.set(ps.m_85850_().m_252922_()).invert().mul(before);
        m.leanFrame = frame;
    }

    // ---- first-person -------------------------------------------------------------------------

    private static void renderHand(RenderHandEvent e) {
        if (e.isCanceled() || !PlayerAnimConfig.firstPerson()) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || p.m_5833_() || p.m_150108_()) return;

        float pt = e.getPartialTick();
        PlayerMotion m = PlayerMotion.of(p);
        PlayerAnim.In in = m.input(p, pt, ticks, limbPos(p, pt), limbSpeed(p, pt));
        if (!PlayerAnimConfig.movement()) {
            in.sprint = in.air = in.land = in.strafe = in.back = in.accel = 0;
            in.turnYaw = in.turnPitch = 0;
            in.lagRZ = in.lagRX = in.lagZ = in.lagY = in.lagX = 0;
        }
        boolean swingsOn = PlayerAnimConfig.swings();
        HumanoidArm arm = e.getHand() == InteractionHand.MAIN_HAND ? p.m_5737_() : p.m_5737_().m_20828_();
        boolean left = arm == HumanoidArm.LEFT;
        boolean main = e.getHand() == InteractionHand.MAIN_HAND;
        // While rummaging, the animated fists take the place of the hands.
        if (RummageFp.worldHand(p, in, main, pt, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight())) {
            e.setCanceled(true);
            return;
        }
        boolean useAnim = p.m_6117_() && p.m_7655_() == e.getHand();
        boolean mine = swingsOn && in.swingKind != -1 && m.swingLeft == left && !useAnim;

        // Base pose without any swing; the swinging hand then gets its own pose on top.
        byte keepKind = in.swingKind; float keepT = in.swingT; boolean keepLeft = in.left;
        // The base pose is built with no swing and with this hand's side, so a hand that is not
        // swinging matches the swinging one's rest pose.
        in.left = left; in.swingKind = -1; in.swingT = -1f;
        PlayerAnim.first(in, BASE);
        float[] o = main ? m.o1 : OFF;
        if (mine) {
            in.swingKind = keepKind; in.swingT = keepT;
            PlayerAnim.first(in, o);
        } else System.arraycopy(BASE, 0, o, 0, o.length);
        // Restores the shared input so later readers of in see the real swing and side, not this
        // hand's overrides.
        in.swingKind = keepKind; in.swingT = keepT; in.left = keepLeft;

        // Intensity scales the base pose; the swing's deviation from it stays at full strength.
        float k = PlayerAnimConfig.intensity();
        // Only the first six slots (offsets and rotations) are blended; for example, with
        // intensity 0.5, a base of 10 and a swung value of 16, the result is 5 + 6 = 11.
        for (int i = 0; i < 6; i++) o[i] = BASE[i] * k + (o[i] - BASE[i]);
        // Busy hands stay steady while using an item; bows and crossbows keep their motion.
        if (useAnim && !(p.m_21211_().m_41720_() instanceof net.minecraft.world.item.BowItem)
                && !(p.m_21211_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem))
            for (int i = 0; i < 6; i++) o[i] *= 0.35f;

        // The leg and guard arm only count as active above a small threshold, which avoids drawing
        // them on near-zero residue.
        boolean moveOn = o[PlayerAnim.GH_W] > .01f || o[PlayerAnim.LEG_W] > .01f;
        float side = left ? -1f : 1f;
        float equip = e.getEquipProgress();
        float hx = side * 0.56f, hy = -0.52f + equip * -0.6f, hz = -0.72f;

        ItemStack stack = e.getItemStack();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource buf = e.getMultiBufferSource();
        int light = e.getPackedLight();
        boolean body = PlayerAnimConfig.fpBody();

        // Body parts drawn alongside the main hand: the leg and the bare guard arm.
        if (main && body) {
            float pitch = e.getInterpolatedPitch();
            if (o[10] > .01f)
                drawLeg(p, FpRig.legOps(o, pitch, o[13] < 0), o[13] < 0, ps, buf, light);
            // The guard arm only draws when the off hand is empty.
            if (o[18] > .01f && p.m_21206_().m_41619_())
                drawArm(p, FpRig.guardArm(o, p.m_5737_() == HumanoidArm.LEFT, slim(p)),
                        p.m_5737_() != HumanoidArm.LEFT, ps, buf, light);
        }

        // The empty off hand is hidden while the guard arm replaces it.
        if (!main && body && m.o1[18] > .01f && stack.m_41619_()) { e.setCanceled(true); return; }
        // A held trident takes TridentFp's carry, raise and draw pose, with the free hand guiding it.
        if (body && TridentFp.wants(mc, p, stack) && TridentFp.draw(mc, p, stack, o, left, equip, pt,
                p.m_21120_(main ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).m_41619_(), ps, buf, light)) {
            e.setCanceled(true);
            return;
        }
        ps.m_85836_();
        ps.m_252880_(hx + o[0], hy + o[1], hz + o[2]);
        ps.m_252781_(Axis.f_252436_.m_252977_(o[4]));
        ps.m_252781_(Axis.f_252529_.m_252977_(o[3]));
        ps.m_252781_(Axis.f_252403_.m_252977_(o[5]));
        // Undoes the rest offset after rotating, so the rotations pivot around the hand's rest
        // point and not the camera.
        ps.m_252880_(-hx, -hy, -hz);
        // Held items (except maps) get the hold pose on top of the animated hand.
        boolean holdPose = body && !stack.m_41619_() && !useAnim
                && !(stack.m_41720_() instanceof net.minecraft.world.item.MapItem);
        if (holdPose) {
            ps.m_252880_(side * FpRig.HOLD[0], FpRig.HOLD[1], FpRig.HOLD[2]);
            ps.m_252781_(Axis.f_252436_.m_252977_(side * FpRig.HOLD[3]));
            ps.m_252781_(Axis.f_252529_.m_252977_(FpRig.HOLD[4]));
            ps.m_252781_(Axis.f_252403_.m_252977_(side * FpRig.HOLD[5]));
        }

        // Crossbows that are loading, aiming, in use or charged are drawn by our own hand
        // transform instead of the vanilla pass.
        boolean xb = stack.m_41720_() instanceof net.minecraft.world.item.CrossbowItem
                && (m.xbLoad > 0 || m.xbAim > 0 || m.xbLoadO > 0 || m.xbAimO > 0
                    || (p.m_6117_() && p.m_7655_() == e.getHand())
                    || net.minecraft.world.item.CrossbowItem.m_40932_(stack));
        if (xb && (in.xbLeft == left || (p.m_6117_() && p.m_7655_() == e.getHand()))) {
            // Pops the hand transform pushed above, because renderItem applies its own full
            // matrix from h.
            ps.m_85849_();
            float eq = xbEquip(m, e.getHand(), equip);
            float[] h = FpRig.crossbowHand(o, left, eq, in.xbLoad, in.xbAim, in.pull,
                    body && !(stack.m_41720_() instanceof net.minecraft.world.item.MapItem));
            if (renderItem(mc, p, stack, left, h, ps, buf, light)) {
                if (body) {
                    // Arm placed in the item's own frame, from its display transform.
                    float[] frame = FpRig.crossbowFrame(o, left, eq, in.xbLoad, in.xbAim, in.pull,
                            true, displayOf(mc, p, stack, left));
                    drawArm(p, FpRig.crossbowArm(frame, o, left, slim(p), in.xbLoad, in.xbAim),
                            left, ps, buf, light);
                    InteractionHand other = e.getHand() == InteractionHand.MAIN_HAND
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                    if ((in.xbLoad > .01f || in.xbAim > .01f) && p.m_21120_(other).m_41619_())
                        drawArm(p, FpRig.crossbowFreeArm(frame, left, slim(p),
                                in.xbLoad, in.xbAim, in.pull), !left, ps, buf, light);
                }
                // The item and arms are already drawn, so the vanilla hand pass is cancelled to
                // avoid drawing it twice.
                e.setCanceled(true);
                return;
            }
            // Item renderer unavailable: redo the hand transform for the vanilla pass.
            ps.m_85836_();
            ps.m_252880_(hx + o[0], hy + o[1], hz + o[2]);
            ps.m_252781_(Axis.f_252436_.m_252977_(o[4]));
            ps.m_252781_(Axis.f_252529_.m_252977_(o[3]));
            ps.m_252781_(Axis.f_252403_.m_252977_(o[5]));
            ps.m_252880_(-hx, -hy, -hz);
            if (holdPose) {
                ps.m_252880_(side * FpRig.HOLD[0], FpRig.HOLD[1], FpRig.HOLD[2]);
                ps.m_252781_(Axis.f_252436_.m_252977_(side * FpRig.HOLD[3]));
                ps.m_252781_(Axis.f_252529_.m_252977_(FpRig.HOLD[4]));
                ps.m_252781_(Axis.f_252403_.m_252977_(side * FpRig.HOLD[5]));
            }
        }

        // With our swings on, vanilla's swing is blanked so only the equip drop remains;
        // otherwise vanilla gets its own swing progress.
        boolean drawn;
        if (swingsOn && !useAnim) {
            // A swing progress of 0 keeps vanilla from adding its own swing on top of ours.
            drawn = callRenderArm(mc, p, pt, e.getInterpolatedPitch(), e.getHand(), 0f, stack, equip, ps, buf, light);
        } else {
            drawn = callRenderArm(mc, p, pt, e.getInterpolatedPitch(), e.getHand(), e.getSwingProgress(), stack, equip, ps, buf, light);
        }

        // Pops the push above (first or fallback); both paths reach here with exactly one push open.
        ps.m_85849_();
        // Draw the holding arm for held items, except bows and charged crossbows.
        if (drawn && holdPose
                && !(stack.m_41720_() instanceof net.minecraft.world.item.BowItem)
                && !(stack.m_41720_() instanceof net.minecraft.world.item.CrossbowItem
                    && net.minecraft.world.item.CrossbowItem.m_40932_(stack))) {
            float[] frame = FpRig.itemFrame(o, left, equip, displayOf(mc, p, stack, left),
                    (!mine && !swingsOn) ? e.getSwingProgress() : 0f, (byte) 0, 0f);
            drawArm(p, FpRig.holdingArm(frame, gripOf(stack), o, left, slim(p)), left, ps, buf, light);
        }
        if (drawn) {
            e.setCanceled(true);
            if (mine && PlayerAnimConfig.trails() && PlayerAnim.bladed(m.item))
                PlayerFx.firstPersonTrail(ps, buf, m, o, left, equip, in, pt, displayOf(mc, p, stack, left), holdPose);
        } else {
            // Applied after the pop, so this half-strength drift reaches whatever renders the hand
            // next.
            ps.m_252880_(o[0] * .5f, o[1] * .5f, o[2] * .5f); // fallback: at least drift the vanilla pass
        }
    }

    // ---- structured first-person hands ---------------------------------------------------------

    private static final float[] OFF = new float[PlayerAnim.N1], BASE = new float[PlayerAnim.N1];

    static boolean slim(AbstractClientPlayer p) { return "slim".equals(p.m_108564_()); }

    /** First-person right-hand display transform of a stack: translation, rotation, scale. */
    private static float[] displayOf(Minecraft mc, LocalPlayer p, ItemStack s, boolean left) {
        try {
            // Seed 0 gives a fixed model lookup for the display transform.
            var model = mc.m_91291_().m_174264_(s, p.m_9236_(), p, 0);
            var tf = model.m_7442_().m_269404_(
                    net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            return new float[]{
                    tf.f_111755_.x(), tf.f_111755_.y(), tf.f_111755_.z(),
                    tf.f_111756_.x(), tf.f_111756_.y(), tf.f_111756_.z(),
                    tf.f_111757_.x(), tf.f_111757_.y(), tf.f_111757_.z()};
        } catch (Throwable t) {
            // Fall back to the handheld default rather than the identity.
            return FpRig.handheldDisplay();
        }
    }

    private static byte gripOf(ItemStack s) {
        var i = s.m_41720_();
        // Plants, torches and ladders skip the block grip and fall through to the checks below.
        if (i instanceof net.minecraft.world.item.BlockItem bi
                && !(bi.m_40614_() instanceof net.minecraft.world.level.block.BushBlock
                    || bi.m_40614_() instanceof net.minecraft.world.level.block.TorchBlock
                    || bi.m_40614_() instanceof net.minecraft.world.level.block.LadderBlock)) return 2;
        if (i instanceof net.minecraft.world.item.TieredItem
                || i instanceof net.minecraft.world.item.TridentItem
                || i instanceof net.minecraft.world.item.FishingRodItem
                || i instanceof net.minecraft.world.item.ShearsItem
                || s.m_204117_(RecraftedMovesApi.BLADES)
                || i instanceof net.minecraft.world.item.FlintAndSteelItem) return 0;
        if (i instanceof net.minecraft.world.item.CrossbowItem) return 4;
        if (i instanceof net.minecraft.world.item.ShieldItem) return 1;
        // Codes: 0 tool or blade, 1 shield, 2 block, 3 other, 4 crossbow; the order matters
        // because the earlier checks win.
        return 3;
    }

    /** The rig's arm and sleeve, posed by the given ops. */
    static void drawArm(AbstractClientPlayer p, FpRig.Ops ops, boolean leftArm,
                                PoseStack ps, MultiBufferSource buf, int light) {
        if (!(net.minecraft.client.Minecraft.m_91087_().m_91290_().m_114382_(p)
                instanceof PlayerRenderer r)) return;
        PlayerModel<AbstractClientPlayer> m = r.m_7200_();
        net.minecraft.client.model.geom.ModelPart arm =
                leftArm ? m.f_102812_ : m.f_102811_;
        net.minecraft.client.model.geom.ModelPart sleeve =
                leftArm ? m.f_103374_ : m.f_103375_;
        ps.m_85836_();
        apply(ps, ops);
        // Park the arm at the origin and copy it onto the sleeve so the ops place both; the
        // previous poses and visibility are restored afterwards.
        net.minecraft.client.model.geom.PartPose keep = arm.m_171308_();
        net.minecraft.client.model.geom.PartPose keepS = sleeve.m_171308_();
        boolean vis = arm.f_104207_, visS = sleeve.f_104207_;
        // Zeroes the part's own offset and rotation so the ops alone place the part.
        arm.m_104227_(0, 0, 0);
        arm.m_171327_(0, 0, 0);
        // The sleeve copies the arm's zeroed pose so the overlay lines up with it exactly.
        sleeve.m_104315_(arm);
        arm.f_104207_ = true;
        sleeve.f_104207_ = p.m_36170_(leftArm
                ? net.minecraft.world.entity.player.PlayerModelPart.LEFT_SLEEVE
                : net.minecraft.world.entity.player.PlayerModelPart.RIGHT_SLEEVE);
        net.minecraft.resources.ResourceLocation skin = p.m_108560_();
        int ov = net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;
        // The arm goes through the solid cutout type and the sleeve through the translucent one,
        // as for layered skin overlays.
        arm.m_104301_(ps, buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110446_(skin)),
                light, ov);
        sleeve.m_104301_(ps, buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(skin)),
                light, ov);
        // Model parts are shared by every player render, so the pose and visibility must be put
        // back or the next body draw would be wrong.
        arm.m_171322_(keep);
        sleeve.m_171322_(keepS);
        arm.f_104207_ = vis;
        sleeve.f_104207_ = visS;
        ps.m_85849_();
    }

    /** The rig's leg and pants layer, posed by the given ops. */
    private static void drawLeg(AbstractClientPlayer p, FpRig.Ops ops, boolean leftLeg,
                                PoseStack ps, MultiBufferSource buf, int light) {
        if (!(net.minecraft.client.Minecraft.m_91087_().m_91290_().m_114382_(p)
                instanceof PlayerRenderer r)) return;
        PlayerModel<AbstractClientPlayer> m = r.m_7200_();
        net.minecraft.client.model.geom.ModelPart leg =
                leftLeg ? m.f_102814_ : m.f_102813_;
        net.minecraft.client.model.geom.ModelPart pants =
                leftLeg ? m.f_103376_ : m.f_103377_;
        ps.m_85836_();
        apply(ps, ops);
        // Same as drawArm: leg parked at the origin, pants copied from it, state restored after.
        net.minecraft.client.model.geom.PartPose keep = leg.m_171308_();
        net.minecraft.client.model.geom.PartPose keepP = pants.m_171308_();
        boolean vis = leg.f_104207_, visP = pants.f_104207_;
        // Same reset as in drawArm, for the leg and pants.
        leg.m_104227_(0, 0, 0);
        leg.m_171327_(0, 0, 0);
        pants.m_104315_(leg);
        leg.f_104207_ = true;
        pants.f_104207_ = p.m_36170_(leftLeg
                ? net.minecraft.world.entity.player.PlayerModelPart.LEFT_PANTS_LEG
                : net.minecraft.world.entity.player.PlayerModelPart.RIGHT_PANTS_LEG);
        net.minecraft.resources.ResourceLocation skin = p.m_108560_();
        int ov = net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;
        leg.m_104301_(ps, buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110446_(skin)),
                light, ov);
        pants.m_104301_(ps, buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(skin)),
                light, ov);
        // Restored for the same reason as in drawArm.
        leg.m_171322_(keep);
        pants.m_171322_(keepP);
        leg.f_104207_ = vis;
        pants.f_104207_ = visP;
        ps.m_85849_();
    }

    /** Replay an ops log (translate, rotate X/Y/Z, scale) onto the pose stack. */
    static void apply(PoseStack ps, FpRig.Ops ops) {
        float[] a = ops.a;
        // Entries are four floats long: a type code and three values. Rotations use only x, in
        // degrees, and codes other than 0 to 3 mean scale.
        for (int i = 0; i < ops.n; i += 4) {
            int t = (int) a[i];
            float x = a[i + 1], y = a[i + 2], z = a[i + 3];
            switch (t) {
                case 0 -> ps.m_252880_(x, y, z);
                case 1 -> ps.m_252781_(Axis.f_252529_.m_252977_(x));
                case 2 -> ps.m_252781_(Axis.f_252436_.m_252977_(x));
                case 3 -> ps.m_252781_(Axis.f_252403_.m_252977_(x));
                default -> ps.m_85841_(x, y, z);
            }
        }
    }

    /** No equip drop for 12 ticks after the crossbow's state changed. */
    private static float xbEquip(PlayerMotion m, InteractionHand hand, float equip) {
        // For example, if the state changed at tick 100, the equip drop is 0 through tick 111 and
        // follows equip again from tick 112.
        return ticks - m.xbStateTick < 12 ? 0f : equip;
    }

    /** Render the item through the vanilla item-in-hand renderer with the given hand matrix.
     *  False when the renderer method can't be reached; the caller then redoes the vanilla pass. */
    private static boolean renderItem(Minecraft mc, AbstractClientPlayer p, ItemStack stack,
                                      boolean left, float[] hand, PoseStack ps,
                                      MultiBufferSource buf, int light) {
        // After one failure the method is never looked up again, which avoids throwing and logging
        // every frame.
        if (renderItemFailed) return false;
        try {
            if (renderItemM == null) renderItemM = ObfuscationReflectionHelper.findMethod(
                    net.minecraft.client.renderer.ItemInHandRenderer.class, "m_269530_",
                    net.minecraft.world.entity.LivingEntity.class, net.minecraft.world.item.ItemStack.class,
                    net.minecraft.world.item.ItemDisplayContext.class, boolean.class,
                    PoseStack.class, MultiBufferSource.class, int.class);
            ps.m_85836_();
            // Replaces the current matrix with the rig's full hand matrix, so the translations
            // pushed earlier have no effect inside it.
            ps.m_252931_(new org.joml.Matrix4f().set(hand));
            renderItemM.invoke(mc.f_91063_.f_109055_, p, stack,
                    left ? net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                         : net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    left, ps, buf, light);
            ps.m_85849_();
            return true;
        } catch (Throwable t) {
            renderItemFailed = true;
            RecraftedMoves.LOGGER.warn("Recrafted crossbow hands disabled: {}", t.toString());
            return false;
        }
    }

    private static boolean renderItemFailed;

    private static java.lang.reflect.Method renderArm;
    private static java.lang.reflect.Method renderItemM;
    private static boolean renderArmFailed;

    private static boolean callRenderArm(Minecraft mc, AbstractClientPlayer p, float pt, float pitch, InteractionHand hand,
                                         float swing, ItemStack stack, float equip, PoseStack ps,
                                         MultiBufferSource buf, int light) {
        // The first failure turns off the structured hands for the session; renderHand then falls
        // back to the vanilla pass with a drift.
        if (renderArmFailed) return false;
        try {
            if (renderArm == null) renderArm = ObfuscationReflectionHelper.findMethod(
                    net.minecraft.client.renderer.ItemInHandRenderer.class, "m_109371_",
                    AbstractClientPlayer.class, float.class, float.class, InteractionHand.class,
                    float.class, ItemStack.class, float.class, PoseStack.class, MultiBufferSource.class, int.class);
            renderArm.invoke(mc.f_91063_.f_109055_, p, pt, pitch, hand, swing, stack, equip, ps, buf, light);
            return true;
        } catch (Throwable t) {
            renderArmFailed = true;
            RecraftedMoves.LOGGER.warn("Recrafted first-person hands disabled: {}", t.toString());
            return false;
        }
    }

    // ---- camera motion (first person) ----------------------------------------------------------

    private static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (!PlayerAnimConfig.camera()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) return;
        float pt = (float) e.getPartialTick();
        float k = PlayerAnimConfig.intensity();
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        // Smoothed recoil kick plus the hit-stop shake on pitch and roll.
        float kk = Mth.m_14179_(pt, kickPrev, kick);
        // st falls from 1 toward 0 across the stop. For example, with stopLen 4, stop 4 and pt
        // 0.5, st = 0.875.
        float st = stop > 0 ? (stop - pt) / stopLen : 0f; // hit-pause shake
        // sin(st·π) is 0 at both ends of the stop, so the shake starts and ends without a jump.
        float shake = st > 0 ? (float) Math.sin(st * Math.PI) * st * 0.9f * stopPow : 0f;
        // Only the smoothed pose and the kick are scaled by intensity; the o1[15] and o1[16] terms
        // and the shake are not.
        e.setPitch(e.getPitch() + ((m.o1[PlayerAnim.CAM_PITCH] * 0.6f + kk) * k + m.o1[PlayerAnim.MV_CP] * 0.7f + shake));
        e.setRoll(e.getRoll() + m.o1[PlayerAnim.CAM_ROLL] * 0.8f * k + m.o1[PlayerAnim.MV_CR] * 0.8f + shake * 0.6f);
    }

    private static void fov(ViewportEvent.ComputeFov e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        PlayerMotion m = PlayerMotion.of(mc.f_91074_);
        if (PlayerAnimConfig.camera() && m.o1[PlayerAnim.FOV] != 0f && e.usedConfiguredFov()) {
            // The scale is clamped to ±0.1, so this zoom changes the FOV by at most ten percent.
            e.setFOV(e.getFOV() * (1 + Mth.m_14036_(m.o1[PlayerAnim.FOV] * PlayerAnimConfig.intensity(), -0.1f, 0.1f)));
        }
        // A glory move eases the view in and punches it on its blows.
        if (e.usedConfiguredFov()) e.setFOV(e.getFOV() * GloryClient.fovScale((float) e.getPartialTick()));
        // Bow aim: ease the FOV in over the first second of drawing.
        if (!PlayerAnimConfig.bowFocus()) return;
        if (m.drawTicks >= 0) {
            // Twenty ticks make one second; for example, draw tick 10 with partial 0 gives
            // smooth(0.5).
            float d = PlayerAnim.smooth(((float) m.drawTicks + (float) e.getPartialTick()) / 20f);
            e.setFOV(e.getFOV() * (1 - 0.07f * d * PlayerAnimConfig.intensity()));
        }
    }

    /** Bow aim assist: while the lock steers and a shot is ready, the pitch lifts so the arc lands on the target. */
    private static void bowAssist(TickEvent.RenderTickEvent e) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (e.phase != TickEvent.Phase.START || p == null || !LockOn.steering(p)) return;
        float pitch = BowSight.liftedPitch(p, LockOn.aimAt(LockOn.target(), e.renderTickTime));
        if (Float.isNaN(pitch)) return;
        p.m_146926_(pitch);
        p.f_19860_ = pitch;
    }

    /** Raw recoil kick in degrees; {@link #camera} applies the intensity scaling. */
    public static void kick(float s) {
        // Keeps the stronger kick; the tick handler decays it by 0.55 each tick, so 10 becomes 5.5
        // and then about 3.
        if (PlayerAnimConfig.camera()) kick = Math.max(kick, s);
    }

    // ---- local strike effects: hit-stop + combat particles --------------------------------------

    /** The decaying shake behind {@link #hitStop}. */
    private static int stopLen = 1;
    private static float stopPow;

    /** Start a hit-stop shake of {@code t} ticks unless a longer one is already running. */
    public static void hitStop(int t) {
        // A shake of equal or greater length restarts it; a shorter one never cuts off a running
        // shake.
        if (PlayerAnimConfig.camera() && t >= stop) {
            stop = t;
            // Kept at least 1 so the division in camera() never divides by zero.
            stopLen = Math.max(1, t);
            // For example, t = 2 gives 1.3 and t = 5 reaches the 2.2 cap.
            stopPow = Math.min(2.2f, 0.6f + t * 0.35f);
        }
    }

    private static void attack(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
        // Client-side strike bookkeeping for the hit effects; combat itself stays vanilla.
        if (!e.getEntity().m_9236_().f_46443_ || !PlayerAnimConfig.enabled()) return;
        var p = e.getEntity();
        PlayerMotion m = PlayerMotion.of(p);
        float charge = p.m_36403_(0.5f);
        // Mirrors vanilla's critical conditions: a near-full charge, falling, airborne, not
        // climbing and not in water.
        boolean crit = charge > 0.9f && p.f_19789_ > 0 && !p.m_20096_()
                && !p.m_6147_() && !p.m_20069_();
        m.hitTick = ticks;
        m.hitPow = crit ? 1.3f : 0.45f + 0.55f * charge;
        // A hit right after a swing marks that swing as connected.
        if (ticks - m.swingTick <= 1) m.swingHit = true;
        PlayerFx.hit(p, e.getTarget(), m, charge, crit);
    }

    // ---- config button on the vanilla options screen ------------------------------------------

    private static void optionsButton(ScreenEvent.Init.Post e) {
        if (!(e.getScreen() instanceof OptionsScreen s) || !showButton()) return;
        int w = 128;
        e.addListener(Button.m_253074_(Component.m_237115_("screen.recrafted_moves.anim.button"),
                b -> Minecraft.m_91087_().m_91152_(new PlayerAnimScreen(s)))
                .m_252987_(s.f_96543_ - w - 6, 6, w, 20).m_253136_());
    }

    private static net.minecraft.client.model.PlayerModel<?> unused() { return null; }

    private static boolean showButton() {
        // If the config is not loaded yet, the button is shown.
        try { return PlayerAnimConfig.SHOW_BUTTON.get(); } catch (Exception e) { return true; }
    }

    // ---- keybind ------------------------------------------------------------------------------

    public static final KeyMapping TOGGLE = new KeyMapping("key.recrafted_moves.anim_toggle",
            InputConstants.f_84822_.m_84873_(), "key.categories.recrafted_moves");
}
