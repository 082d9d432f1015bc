// Stand-in for Minecraft's EntityModelSet: bakes the player layers into fresh part trees; not the real game.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.PlayerModel;

public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.f_171162_)) return PlayerModel.createRoot(false);
        if (layer.equals(ModelLayers.f_171166_)) return PlayerModel.createRoot(true);
        throw new IllegalArgumentException("No model for layer " + layer);
    }
}
