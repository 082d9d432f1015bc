// Stand-in for Minecraft's client singleton: player, level, options, screen and renderers, plus the host's hooks
// (standInLoad, standInJoin, standInTick, standInFrame) that load, join, tick and draw like the game loop; not the real game.
package net.minecraft.client;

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
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class Minecraft {
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;

    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final ForgeGui f_91065_ = new ForgeGui(this);
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private Vec3 synced;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private float frameTime;

    private Minecraft() {}

    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    public float m_91296_() { return frameTime; }

    public ClientPacketListener m_91403_() { return connection; }

    public ItemRenderer m_91291_() { return itemRenderer; }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    public RenderBuffers m_91269_() { return renderBuffers; }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    // ---- host hooks

    /** The client-side mod-bus events of startup: key mappings, HUD overlays, then renderer layers. */
    public void standInLoad(IEventBus modBus, String modId) {
        modBus.post(new RegisterKeyMappingsEvent(f_91066_));
        modBus.post(new RegisterGuiOverlaysEvent(modId, f_91065_.overlays(), f_91065_.order()));
        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderDispatcher.getSkinMap(), entityModels));
    }

    /** Joins the server level as singleplayer does: a client level over the same world and a local player twin of the server player. */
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
        synced = player.m_20182_();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(p));
    }

    public void standInLeave() {
        f_91074_ = null;
        f_91073_ = null;
        f_91072_ = null;
        f_91077_ = null;
        connection = null;
        serverPlayer = null;
        m_91152_(null);
    }

    /** One client tick: Forge's START, screen tick, hit pick, key bindings, the local player's tick and move, Forge's END. */
    public void standInTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null && f_91073_ != null) {
            f_91063_.m_109087_(1f);
            if (f_91080_ == null) handleKeybinds();
            if (!m_91104_()) tickPlayer();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One drawn frame at the given partial tick. */
    public void standInFrame(float partialTick) {
        frameTime = partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        f_91063_.render(partialTick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    private void handleKeybinds() {
        while (f_91066_.f_92096_.m_90859_()) {
            if (f_91077_ instanceof EntityHitResult hit) f_91072_.m_105223_(f_91074_, hit.m_82443_());
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        if (f_91066_.f_92096_.m_90857_() && f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                && !f_91073_.m_8055_(hit.m_82425_()).m_60795_()) {
            f_91072_.m_105283_(hit.m_82425_(), hit.m_82434_());
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        } else {
            f_91072_.m_105276_();
        }
    }

    /** The server twin's news first (a teleport, a knockback), then the local player's tick, then its move sent back as the move packets would. */
    private void tickPlayer() {
        LocalPlayer p = f_91074_;
        ServerPlayer sp = serverPlayer;
        boolean placed = !sp.m_20182_().equals(synced) && (sp.f_19854_ != synced.x || sp.f_19855_ != synced.y || sp.f_19856_ != synced.z);
        if (placed) p.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
        if (sp.f_19864_) {
            p.m_20256_(sp.m_20184_());
            sp.f_19864_ = false;
        }
        p.m_8119_();
        sp.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        sp.m_20256_(p.m_20184_());
        sp.m_6853_(p.m_20096_());
        sp.m_146922_(p.m_146908_());
        sp.m_146926_(p.m_146909_());
        sp.f_20885_ = p.f_20885_;
        sp.f_20883_ = p.f_20883_;
        sp.m_20260_(p.m_6144_());
        sp.m_6858_(p.m_20142_());
        synced = sp.m_20182_();
    }
}
