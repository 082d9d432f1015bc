// Stand-in for Minecraft's BlockRenderDispatcher: draws single block models, which does nothing here; not the real game.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack ps, MultiBufferSource buffers, int light, int overlay,
            ModelData data, RenderType type) {}
}
