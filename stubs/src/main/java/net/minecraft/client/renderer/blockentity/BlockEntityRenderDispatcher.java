// Stand-in for Minecraft's BlockEntityRenderDispatcher: draws block entities, which does nothing here; not the real game.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    public <E extends BlockEntity> void m_112272_(E blockEntity, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {}
}
