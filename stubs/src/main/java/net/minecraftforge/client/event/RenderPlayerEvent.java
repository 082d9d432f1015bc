// Stand-in for Forge's RenderPlayerEvent: around each player render; Pre may be cancelled; not the real game.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Player render events that carry the renderer, timing, pose stack, buffers and light they are
 * given; the short constructors fill in buffers and light.
 */
public abstract class RenderPlayerEvent extends PlayerEvent {
    private final PlayerRenderer renderer;
    private final float partialTick;
    private final PoseStack poseStack;
    private final net.minecraft.client.renderer.MultiBufferSource buffers;
    private final int packedLight;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack) {
        // Uses a new buffer source and a fixed packed light of 0xF000F0; Forge's event always gets
        // the renderer's own buffers and light.
        this(player, renderer, partialTick, poseStack, new net.minecraft.client.renderer.MultiBufferSource.BufferSource(), 0xF000F0);
    }

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
        super(player);
        this.renderer = renderer;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.packedLight = packedLight;
    }

    public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return buffers; }

    public int getPackedLight() { return packedLight; }

    public PlayerRenderer getRenderer() { return renderer; }

    public float getPartialTick() { return partialTick; }

    public PoseStack getPoseStack() { return poseStack; }

    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack) {
            super(player, renderer, partialTick, poseStack);
        }

        public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
                net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
            super(player, renderer, partialTick, poseStack, buffers, packedLight);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack) {
            super(player, renderer, partialTick, poseStack);
        }

        public Post(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
                net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
            super(player, renderer, partialTick, poseStack, buffers, packedLight);
        }
    }
}
