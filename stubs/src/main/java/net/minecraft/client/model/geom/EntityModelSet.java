// Stand-in for Minecraft's EntityModelSet: bakes the player, armour, elytra, zombie and pig layers into fresh part trees; not the real game.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;

/**
 * Only the layers listed here are known, and any other throws, where the game bakes every
 * registered layer.
 */
public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.f_171162_)) return PlayerModel.createRoot(false);
        if (layer.equals(ModelLayers.f_171166_)) return PlayerModel.createRoot(true);
        if (layer.equals(ModelLayers.f_171164_) || layer.equals(ModelLayers.f_171167_)) return HumanoidArmorModel.createRoot(0.5f);
        if (layer.equals(ModelLayers.f_171165_) || layer.equals(ModelLayers.f_171168_)) return HumanoidArmorModel.createRoot(1f);
        if (layer.equals(ModelLayers.f_171157_)) return ElytraModel.createRoot();
        if (layer.equals(ModelLayers.f_171223_)) return net.minecraft.client.model.ZombieModel.createRoot();
        if (layer.equals(ModelLayers.f_171205_)) return net.minecraft.client.model.PigModel.createRoot();
        throw new IllegalArgumentException("No model for layer " + layer);
    }
}
