// Stand-in for Minecraft's MobRenderer: a living renderer for mobs with a texture; draws nothing; not the real game.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    protected MobRenderer(M model) {
        super(model);
    }
}
