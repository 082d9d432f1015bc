// Stand-in for Minecraft's PigRenderer: the pig drawn with its model; draws nothing; not the real game.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.animal.Pig;

public class PigRenderer extends MobRenderer<Pig, PigModel<Pig>> {
    public PigRenderer(EntityModelSet models) {
        super(new PigModel<>(models.m_171103_(ModelLayers.f_171205_)));
    }
}
