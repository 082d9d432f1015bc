// Stand-in for Minecraft's ZombieRenderer: the zombie drawn with its model; draws nothing; not the real game.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieRenderer extends MobRenderer<Zombie, ZombieModel<Zombie>> {
    public ZombieRenderer(EntityModelSet models) {
        super(new ZombieModel<>(models.m_171103_(ModelLayers.f_171223_)));
    }
}
