// Stand-in for Minecraft's EntityRenderDispatcher: player renderers by skin model, the zombie's and the pig's, and those mods register; not the real game.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();

    public EntityRenderDispatcher(EntityModelSet models) {
        playerRenderers.put("default", new PlayerRenderer(models, false));
        playerRenderers.put("slim", new PlayerRenderer(models, true));
        renderers.put(EntityType.f_20501_, new ZombieRenderer(models));
        renderers.put(EntityType.f_20510_, new PigRenderer(models));
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    /** A mod's renderer for its entity type. */
    public void register(EntityType<?> type, EntityRenderer<?> renderer) { renderers.put(type, renderer); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (!(entity instanceof AbstractClientPlayer p)) return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
        EntityRenderer<? extends Player> r = playerRenderers.get(p.m_108564_());
        return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
    }

    private final net.minecraft.client.renderer.ItemInHandRenderer itemInHand = new net.minecraft.client.renderer.ItemInHandRenderer();
    private boolean shadows = true;

    public net.minecraft.client.renderer.ItemInHandRenderer m_234586_() { return itemInHand; }

    /**
     * Stored but read by nothing here, so no shadow is ever drawn; vanilla's render consults it
     * before drawing shadows.
     */
    public void m_114468_(boolean shadows) { this.shadows = shadows; }

    /** No light engine here: everything is lit fully. */
    public <T extends Entity> int m_114394_(T entity, float partialTick) { return 0xF000F0; }

    /** Draws an entity with its renderer at an offset from the pose stack's origin. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack ps, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        // Unlike vanilla, no render offset, fire, shadow or hitbox is added, and an entity with no
        // renderer is skipped rather than failing.
        EntityRenderer<? super E> r = m_114382_(entity);
        if (r == null) return;
        ps.m_85836_();
        ps.m_85837_(x, y, z);
        r.m_7392_(entity, yaw, partialTick, ps, buffers, light);
        ps.m_85849_();
    }
}
