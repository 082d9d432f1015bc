// Stand-in for Minecraft's client singleton: player, level, options, screen, renderers and the host's load/join/tick/frame hooks; not the real game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class Minecraft {
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;

    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final ForgeGui f_91065_ = new ForgeGui();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public final MouseHandler f_91067_ = new MouseHandler();
    // The readable names that a few of the mod's files use; kept in step with the fields above.
    public final Options options = f_91066_;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private Vec3 synced;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final ItemColors itemColors = new ItemColors();
    private final Window window = new Window();
    private float frameTime;
    public final net.minecraft.client.particle.ParticleEngine f_91061_ = new net.minecraft.client.particle.ParticleEngine();
    // The death screen is opened once for each death, as the kill packet does.
    private boolean deathShown;

    private Minecraft() {}

    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public static Minecraft getInstance() { return m_91087_(); }

    public SoundManager m_91106_() { return soundManager; }

    public ItemColors getItemColors() { return itemColors; }

    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    /** Opens the game menu unless a screen is already open. */
    public void m_91358_(boolean pauseOnly) {
        if (f_91080_ == null) m_91152_(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }

    public float m_91296_() { return frameTime; }

    public ClientPacketListener m_91403_() { return connection; }

    public net.minecraft.world.entity.Entity m_91288_() { return f_91074_; }

    public ItemRenderer m_91291_() { return itemRenderer; }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    public RenderBuffers m_91269_() { return renderBuffers; }

    public Window m_91268_() { return window; }

    /** Whether the game runs on macOS (never here). */
    public static final boolean f_91002_ = false;
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderer = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderer; }

    public void m_91152_(Screen screen) {
        if (screen != null && MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen))) return;
        f_91080_ = screen;
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    // ---- host hooks

    // The client-side mod-bus events of startup: key mappings, item colours, HUD overlays, entity renderers, then renderer layers.
    public void standInLoad(IEventBus modBus, String modId) {
        modBus.post(new RegisterKeyMappingsEvent(f_91066_));
        modBus.post(new RegisterColorHandlersEvent.Item(itemColors));
        modBus.post(new RegisterGuiOverlaysEvent(modId, f_91065_.overlays(), f_91065_.order()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(entityRenderDispatcher, new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(itemRenderer)));
        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderDispatcher.getSkinMap(), entityModels));
    }

    // Joins the server level as singleplayer does: a client level over the same world and a local player twin of the server player.
    public void standInJoin(ServerLevel level, ServerPlayer player) {
        serverPlayer = player;
        Connection link = player.f_8906_.f_9742_;
        link.local = true;
        connection = new ClientPacketListener(link);
        f_91072_ = new MultiPlayerGameMode(connection);
        f_91073_ = new ClientLevel(level);
        LocalPlayer p = new LocalPlayer(this, f_91073_, connection);
        p.m_20234_(player.m_19879_());
        p.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        f_91073_.addPlayer(p);
        f_91074_ = p;
        this.player = p;
        this.level = f_91073_;
        synced = player.m_20182_();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(p));
        Connection.run(link.pending);
    }

    public void standInLeave() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        f_91074_ = null;
        player = null;
        f_91073_ = null;
        level = null;
        f_91072_ = null;
        f_91077_ = null;
        connection = null;
        serverPlayer = null;
        m_91152_(null);
    }

    // The server opened a menu for this client's player: the client builds its own copy from the same provider, over
    // its own slots, and shows it on a container screen.
    public void standInOpenMenu(net.minecraft.world.MenuProvider provider, int id) {
        if (f_91074_ == null) return;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(id, f_91074_.m_150109_(), f_91074_);
        if (menu == null) return;
        f_91074_.standInMenu(menu);
        syncMenu();
        m_91152_(new net.minecraft.client.gui.screens.inventory.ContainerScreen(menu, net.minecraft.network.chat.Component.m_237113_("")));
    }

    // As the server's menu updates do: what the twin's open menu holds reaches the client copy's slots that are not
    // shared with it, and its cursor; a menu the server closed closes here.
    private void syncMenu() {
        LocalPlayer p = f_91074_;
        if (p == null || serverPlayer == null || p.f_36096_ == p.f_36095_) return;
        net.minecraft.world.inventory.AbstractContainerMenu served = serverPlayer.f_36096_;
        if (served == serverPlayer.f_36095_ || served.f_38840_ != p.f_36096_.f_38840_) {
            p.standInMenu(p.f_36095_);
            if (f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) m_91152_(null);
            return;
        }
        for (int i = 0; i < Math.min(served.f_38839_.size(), p.f_36096_.f_38839_.size()); i++) {
            net.minecraft.world.inventory.Slot from = served.m_38853_(i), to = p.f_36096_.m_38853_(i);
            if (from.f_40218_ != to.f_40218_) to.m_5852_(from.m_7993_().m_41777_());
        }
        p.f_36096_.m_142503_(served.m_142621_().m_41777_());
    }

    /** Host hook: where the mouse points on the GUI, as the mouse handler tracks it. */
    public int standInMouseX, standInMouseY;

    // A mouse button pressed over the open screen: Forge's pre event may swallow it.
    public void standInClick(int button) {
        Screen s = f_91080_;
        if (s == null || MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.MouseButtonPressed.Pre(s, standInMouseX, standInMouseY, button))) return;
        s.m_6375_(standInMouseX, standInMouseY, button);
    }

    // A key pressed while a screen is open: Forge's pre event may swallow it.
    public void standInKey(int key, int scanCode, int modifiers) {
        Screen s = f_91080_;
        if (s == null || MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.KeyPressed.Pre(s, key, scanCode, modifiers))) return;
        s.m_7933_(key, scanCode, modifiers);
    }

    // One client tick: the packets received since the last, Forge's START, screen tick, hit pick, key bindings, the local player's tick and move, Forge's END.
    public void standInTick() {
        if (connection != null) Connection.run(connection.m_104910_().pending);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        syncMenu();
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null && f_91073_ != null) {
            f_91063_.m_109087_(1f);
            if (f_91080_ == null) handleKeybinds();
            if (!m_91104_()) tickPlayer();
        }
        soundManager.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // One drawn frame at the given partial tick.
    public void standInFrame(float partialTick) {
        frameTime = partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        f_91063_.render(partialTick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    private void handleKeybinds() {
        // Each click asks Forge first (InputEvent.InteractionKeyMappingTriggered); a cancelled one only swings if asked.
        while (f_91066_.f_92096_.m_90859_()) {
            if (clickCancelled(0, f_91066_.f_92096_)) continue;
            if (f_91077_ instanceof EntityHitResult hit) f_91072_.m_105223_(f_91074_, hit.m_82443_());
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        while (f_91066_.f_92097_.m_90859_()) clickCancelled(2, f_91066_.f_92097_);
        if (f_91066_.f_92096_.m_90857_() && f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                && !f_91073_.m_8055_(hit.m_82425_()).m_60795_()) {
            f_91072_.m_105283_(hit.m_82425_(), hit.m_82434_());
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        } else {
            f_91072_.m_105276_();
        }
        // The use key on a block: Forge's right-click event, as the game mode's use does.
        while (f_91066_.f_92095_.m_90859_()) {
            if (clickCancelled(1, f_91066_.f_92095_)) continue;
            if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                    && !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(f_91074_, InteractionHand.MAIN_HAND, hit.m_82425_())))
                f_91072_.m_233732_(f_91074_, InteractionHand.MAIN_HAND, hit);
        }
    }

    private boolean clickCancelled(int button, KeyMapping key) {
        net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered e =
                new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(button, key, InteractionHand.MAIN_HAND);
        if (!MinecraftForge.EVENT_BUS.post(e)) return false;
        if (e.shouldSwingHand()) f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        return true;
    }

    // The server twin's news first (a teleport, a knockback), then the local player's tick and the twin's health and
    // hurt time, then the move sent back as the move packets would.
    private void tickPlayer() {
        LocalPlayer p = f_91074_;
        ServerPlayer sp = serverPlayer;
        boolean placed = !sp.m_20182_().equals(synced) && (sp.f_19854_ != synced.x || sp.f_19855_ != synced.y || sp.f_19856_ != synced.z);
        if (placed) {
            p.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
            p.m_20256_(Vec3.f_82478_);
        }
        if (sp.f_19864_) {
            p.m_20256_(sp.m_20184_());
            sp.f_19864_ = false;
        }
        p.m_8119_();
        p.m_21153_(sp.m_21223_());
        if (!p.m_21224_()) deathShown = false;
        else if (!deathShown) {
            deathShown = true;
            m_91152_(new net.minecraft.client.gui.screens.DeathScreen(null, false));
        }
        // A fresh hurt on the server reaches the client as its damage event: the source and the hurt sound.
        if (sp.f_20916_ > p.f_20916_ && sp.m_21225_() != null) p.standInDamageEvent(sp.m_21225_());
        p.f_20916_ = sp.f_20916_;
        p.f_20917_ = sp.f_20917_;
        sp.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        sp.m_20256_(p.m_20184_());
        sp.m_6853_(p.m_20096_());
        sp.m_146922_(p.m_146908_());
        sp.m_146926_(p.m_146909_());
        sp.f_20885_ = p.f_20885_;
        sp.f_20883_ = p.f_20883_;
        sp.m_20260_(p.m_6144_());
        sp.m_6858_(p.m_20142_());
        sp.standInFallFlying(p.m_21255_());
        synced = sp.m_20182_();
    }
}
