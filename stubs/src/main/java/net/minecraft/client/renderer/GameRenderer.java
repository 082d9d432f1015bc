// Stand-in for Minecraft's GameRenderer: per frame the hit pick, the camera, every entity with a renderer, Forge's view/render events and the HUD; draws nothing; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Unlike the game's renderer, this one adds no view bobbing or hurt tilt and culls no entity. It
 * lights every entity and the hands full bright. It posts each level stage once, in order, after
 * all entities are drawn, where the game posts each stage between its own passes.
 */
public class GameRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;

    public final ItemInHandRenderer f_109055_ = new ItemInHandRenderer();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() { return mainCamera; }

    /** The perspective projection for a field of view in degrees, at the GUI's aspect. */
    public org.joml.Matrix4f m_253088_(double fov) {
        // The aspect comes from the GUI size and the far plane is fixed at 256, where the game
        // uses the window size and a far plane set by render distance.
        return new org.joml.Matrix4f().perspective((float) Math.toRadians(fov), (float) Minecraft.GUI_WIDTH / Minecraft.GUI_HEIGHT, 0.05f, 256f);
    }

    public void m_109087_(float partialTick) {
        LocalPlayer p = minecraft.f_91074_;
        if (p == null || minecraft.f_91073_ == null) return;
        // Blocks within 4.5, entities within the player's entity reach, as Forge's pick does.
        double entityReach = p.getEntityReach(), reach = Math.max(4.5, entityReach);
        Vec3 eye = p.m_20299_(partialTick), look = p.m_20252_(1f), end = eye.m_82549_(look.m_82490_(reach));
        HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(4.5)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double best = hit.m_6662_() == HitResult.Type.MISS ? reach * reach : hit.m_82450_().m_82546_(eye).m_82556_();
        AABB area = p.m_20191_().expandTowards(look.x * reach, look.y * reach, look.z * reach).m_82377_(1, 1, 1);
        for (Entity e : minecraft.f_91073_.m_6249_(p, area, e -> !e.m_5833_())) {
            double t = rayEnters(eye, end, e.m_20191_());
            if (t < 0) continue;
            Vec3 at = eye.m_82549_(end.m_82546_(eye).m_82490_(t));
            double d = at.m_82546_(eye).m_82556_();
            if (d <= entityReach * entityReach && d < best) {
                best = d;
                hit = new EntityHitResult(e, at);
            }
        }
        minecraft.f_91077_ = hit;
    }

    private static double rayEnters(Vec3 from, Vec3 to, AABB b) {
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {b.minX, b.minY, b.minZ}, max = {b.maxX, b.maxY, b.maxZ};
        double enter = 0, exit = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < min[i] || o[i] > max[i]) return -1;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return -1;
        }
        return enter;
    }

    private double fov(float partialTick, boolean useFovSetting) {
        double fov = useFovSetting ? minecraft.f_91066_.fov : 70;
        ViewportEvent.ComputeFov e = new ViewportEvent.ComputeFov(mainCamera, partialTick, fov, useFovSetting);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getFOV();
    }

    public void render(float partialTick) {
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            renderLevel(partialTick);
            if (!minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) minecraft.f_91065_.render(new GuiGraphics(), partialTick);
        }
        // Forge's drawScreen: the pre event may skip the screen.
        if (minecraft.f_91080_ != null) {
            GuiGraphics g = new GuiGraphics();
            // No Post event follows the screen's render, unlike Forge's drawScreen.
            if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Render.Pre(minecraft.f_91080_, g)))
                minecraft.f_91080_.m_88315_(g, minecraft.standInMouseX, minecraft.standInMouseY, partialTick);
        }
    }

    private void renderLevel(float partialTick) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        m_109087_(partialTick);
        CameraType type = minecraft.f_91066_.m_92176_();
        mainCamera.m_90575_(level, player, !type.m_90612_(), type.m_90613_(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0);
        MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        PoseStack ps = new PoseStack();
        ps.m_252781_(Axis.f_252403_.m_252977_(angles.getRoll()));
        ps.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        ps.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180f));
        fov(partialTick, true);

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 cam = mainCamera.m_90583_();
        for (Entity p : level.allEntities()) {
            if (p == mainCamera.m_90592_() && !mainCamera.m_90594_()) continue;
            EntityRenderer<? super Entity> r = minecraft.m_91290_().m_114382_(p);
            if (r == null) continue;
            Vec3 at = p.m_20318_(partialTick);
            ps.m_85836_();
            ps.m_85837_(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            r.m_7392_(p, Mth.m_14179_(partialTick, p.f_19859_, p.m_146908_()), partialTick, ps, buffers, FULL_BRIGHT);
            ps.m_85849_();
        }
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, ps, partialTick, mainCamera));

        fov(partialTick, false);
        if (type.m_90612_() && !minecraft.f_91066_.f_92062_ && !player.m_5833_())
            f_109055_.m_109314_(partialTick, new PoseStack(), buffers, player, FULL_BRIGHT);
    }
}
