// Stand-in for Minecraft's EntityRenderDispatcher: player renderers by skin model; other entities have none; not the real game.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();

    public EntityRenderDispatcher(EntityModelSet models) {
        playerRenderers.put("default", new PlayerRenderer(models, false));
        playerRenderers.put("slim", new PlayerRenderer(models, true));
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (!(entity instanceof AbstractClientPlayer p)) return null;
        EntityRenderer<? extends Player> r = playerRenderers.get(p.m_108564_());
        return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
    }
}
