// Stand-in for Forge's EntityRenderersEvent: AddLayers hands mods the player renderers by skin and the model set, RegisterRenderers takes their renderers; not the real game.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * AddLayers looks up player renderers by skin name; RegisterRenderers builds renderers straight
 * into a dispatcher.
 */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, EntityRenderer<? extends Player>> skins;
        private final EntityModelSet models;

        public AddLayers(Map<String, EntityRenderer<? extends Player>> skins, EntityModelSet models) {
            this.skins = skins;
            this.models = models;
        }

        public Set<String> getSkins() { return skins.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String skin) { return (R) skins.get(skin); }

        public EntityModelSet getEntityModels() { return models; }
    }

    /** Mods give their entity types' renderer makers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final EntityRenderDispatcher dispatcher;
        private final EntityRendererProvider.Context context;

        public RegisterRenderers(EntityRenderDispatcher dispatcher, EntityRendererProvider.Context context) {
            this.dispatcher = dispatcher;
            this.context = context;
        }

        /**
         * Builds the renderer at once from the stored context, whereas Forge only records the
         * provider and the game builds it later.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            dispatcher.register(type, provider.m_174009_(context));
        }
    }
}
