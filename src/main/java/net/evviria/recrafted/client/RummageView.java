/*
 * Renders a small 3D diorama of the player, the opened box and the ground under them into a framed
 * panel left of the container screen. render checks that the panel fits, draws the frame, clips to
 * it, and always ends the clip after scene. scene builds one pose pivoting on the midpoint between
 * player and box, then draws ground blocks, the box blocks with their block entities, the opened
 * entity and the player, and flushes. Both read the player's RummageState, whose opening must be
 * present.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/** Rummage scene view: draws the ground, the opened box and the entities into a framed panel beside
 *  the container GUI while the box screen is open. */
public final class RummageView {
    private RummageView() {}

    private static final float DEG = 0.017453292F;
    static int drawn; // views actually drawn (verification)

    static void render(ScreenEvent.BackgroundRendered e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || !PlayerAnimConfig.rummageView()
                || !(e.getScreen() instanceof AbstractContainerScreen<?> s)
                || !RummageClient.isBoxScreen(s)
                || !RummageClient.isBoxGuiVisible(mc)) return;
        RummageState st = PlayerMotion.of(p).rm;
        // opening() must be non-null because scene reads its box and entity.
        if (!st.isOpen() || st.opening() == null) return;

        // Placed left of the container panel, sized to fit the gap.
        int left = s.getGuiLeft();
        // Example: guiLeft 150 gives room 140, w = 140, h = min(ySize − 28, 132), and the panel
        // spans x 4..144; under 80 pixels of room nothing is drawn.
        int room = left - 10;
        if (room < 80) return;
        int w = Math.min(room, 142);
        int h = Math.min(s.getYSize() - 28, Math.round(w * 0.94f));
        int x0 = left - 6 - w;
        int y0 = s.getGuiTop() + 2;

        GuiGraphics g = e.getGuiGraphics();
        // Dark translucent panel with a light outline.
        g.m_280509_(x0, y0, x0 + w, y0 + h, 0xC0141820);
        g.m_280637_(x0, y0, w, h, 0x50FFFFFF);
        g.m_280588_(x0 + 1, y0 + 1, x0 + w - 1, y0 + h - 1); // keep the 3D scene inside the frame
        try {
        scene(g, mc, p, st, x0, y0, w, h);
        } finally {
        g.m_280618_(); // balanced pop even if the scene throws mid-draw
        }
        // Counted only when scene returns normally, since an exception skips this line after the
        // finally block.
        drawn++;
    }

    private static void scene(GuiGraphics g, Minecraft mc, LocalPlayer p, RummageState st,
                              int x0, int y0, int w, int h) {
        float pt = mc.m_91296_();
        Vec3 pp = p.m_20318_(pt);
        AABB box = st.opening().box();
        Vec3 bc = box.m_82399_();
        // Scene spans the player and the box; scale fitted to that span.
        double dx = bc.f_82479_ - pp.f_82479_, dz = bc.f_82481_ - pp.f_82481_;
        // dist is floored at 0.6, so an overlapping player and box still give a usable span.
        double dist = Math.max(0.6, Math.hypot(dx, dz));
        Vec3 mid = new Vec3((pp.f_82479_ + bc.f_82479_) * 0.5, pp.f_82480_ + 0.75, (pp.f_82481_ + bc.f_82481_) * 0.5); // view pivots on the scene's center
        float span = (float) (dist + Math.max(box.m_82362_(), box.m_82385_()) * 0.5 + 1.1);
        // span adds half the box's larger horizontal extent plus 1.1 blocks of margin, and sc is
        // pixels per block, capped so 2.5 blocks fit vertically. Example: dist 2 and a 1-wide box
        // give span 3.6; w 140 gives 38.9 against 132/2.5 = 52.8, so sc = 38.9.
        float sc = Math.min(w / span, h / 2.5f);

        // Orbit angle derived from the player → box direction.
        float alpha = (float) Math.atan2(dz, dx);
        float beta = -0.55850536f;
        // phi offsets the orbit by the player-to-box heading, so the view keeps the same angle to
        // that line whatever the world direction.
        float phi = alpha - (float) Math.atan2(-Math.sin(beta), -Math.cos(beta));

        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(x0 + w * 0.5f, y0 + h * 0.5f, 120f); // pop the scene above the panels
        ps.m_252931_(new Matrix4f().scaling(sc, sc, -sc)); // blocks → GUI pixels, z flipped
        // The 180° turn about z works with the z-flipped scale to set the scene's orientation on
        // screen, then the −26° tilt gives a downward view before the orbit turn.
        ps.m_252781_(Axis.f_252403_.m_252977_(180f));
        ps.m_252781_(Axis.f_252529_.m_252977_(-26f));
        ps.m_252781_(Axis.f_252436_.m_252961_(phi));

        Lighting.m_166384_();
        MultiBufferSource.BufferSource buf = g.m_280091_();
        int light = 15728880; // full bright
        BlockRenderDispatcher blocks = mc.m_91289_();

        // Ground layer under the player and the box.
        int fy = Mth.m_14107_(pp.f_82480_ - 0.01);
        // The ground range covers both the player and the box with 0.6 blocks of margin, bounds
        // inclusive.
        int ax = Mth.m_14107_(Math.min(pp.f_82479_, box.f_82288_) - 0.6), bx = Mth.m_14107_(Math.max(pp.f_82479_, box.f_82291_) + 0.6);
        int az = Mth.m_14107_(Math.min(pp.f_82481_, box.f_82290_) - 0.6), bz = Mth.m_14107_(Math.max(pp.f_82481_, box.f_82293_) + 0.6);
        for (int x = ax; x <= bx; x++)
            for (int z = az; z <= bz; z++) {
                BlockPos bp = new BlockPos(x, fy, z);
                BlockState bs = mc.f_91073_.m_8055_(bp);
                // Only MODEL-shaped states go through the block renderer; other shapes are skipped
                // here.
                if (bs.m_60799_() == RenderShape.MODEL) block(ps, blocks, bs, bp, mid, buf, light);
            }

        // The box block(s) themselves; barrels are always drawn open.
        for (BlockPos bp : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_ - 1e-4), Mth.m_14107_(box.f_82292_ - 1e-4), Mth.m_14107_(box.f_82293_ - 1e-4))) {
            // The max corners were reduced by 1e-4 before flooring, so a box ending exactly on a
            // block edge (e.g. maxX 11.0 → 10) leaves out the next block.
            BlockState bs = mc.f_91073_.m_8055_(bp);
            // Only the drawn copy is opened; the returned state is separate, and the world keeps
            // its own.
            if (bs.m_60734_() instanceof BarrelBlock && bs.m_61138_(BarrelBlock.f_49043_)) bs = bs.m_61124_(BarrelBlock.f_49043_, true);
            BlockEntity be = mc.f_91073_.m_7702_(bp);
            // The block entity is drawn on top of any model, at the same offset from mid that
            // block() uses.
            if (bs.m_60799_() == RenderShape.MODEL) block(ps, blocks, bs, bp.m_7949_(), mid, buf, light);
            if (be != null) {
                ps.m_85836_();
                ps.m_85837_(bp.m_123341_() - mid.f_82479_, bp.m_123342_() - mid.f_82480_, bp.m_123343_() - mid.f_82481_);
                mc.m_167982_().m_112272_(be, ps, buf, light, OverlayTexture.f_118083_);
                ps.m_85849_();
            }
        }

        // The opened entity (if any) and the player, without shadows.
        EntityRenderDispatcher d = mc.m_91290_();
        // Shadows are turned off for the two entity draws and turned back on right after.
        d.m_114468_(false);
        Entity on = st.opening().entity();
        if (on != null) {
            Vec3 op = on.m_20318_(pt);
            // The opened entity's yaw is lerped by partial tick, while the player is drawn with
            // yaw 0.
            RenderSystem.runAsFancy(() -> d.m_114384_(on, op.f_82479_ - mid.f_82479_, op.f_82480_ - mid.f_82480_, op.f_82481_ - mid.f_82481_,
                    Mth.m_14179_(pt, on.f_19859_, on.m_146908_()), pt, ps, buf, light));
        }
        RenderSystem.runAsFancy(() -> d.m_114384_(p, pp.f_82479_ - mid.f_82479_,
                pp.f_82480_ - mid.f_82480_, pp.f_82481_ - mid.f_82481_, 0f, pt, ps, buf, light));
        d.m_114468_(true);

        // Flushing before the pose pop and lighting reset draws the whole scene under this frame's
        // lighting.
        buf.m_109911_();
        ps.m_85849_();
        Lighting.m_84931_();
        RenderSystem.clear(256, Minecraft.f_91002_); // depth buffer
    }

    private static void block(PoseStack ps, BlockRenderDispatcher blocks, BlockState bs, BlockPos bp,
                              Vec3 mid, MultiBufferSource buf, int light) {
        ps.m_85836_();
        // Every block is placed relative to mid, so all parts share the scene pivot that the
        // rotations turn about.
        ps.m_85837_(bp.m_123341_() - mid.f_82479_, bp.m_123342_() - mid.f_82480_, bp.m_123343_() - mid.f_82481_);
        blocks.renderSingleBlock(bs, ps, buf, light, OverlayTexture.f_118083_, ModelData.EMPTY, null);
        ps.m_85849_();
    }
}
