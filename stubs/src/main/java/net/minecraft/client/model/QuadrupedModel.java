// Stand-in for Minecraft's QuadrupedModel: a head, a body lying along z and four legs that walk in pairs, drawn part by part; not the real game.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * Young models are not scaled when drawn, unlike the game, whose quadruped shrinks the body and
 * moves the head for babies.
 */
public class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    private static final float DEG = (float) Math.PI / 180f;

    protected final ModelPart f_103492_;
    protected final ModelPart f_103493_;
    protected final ModelPart f_170852_;
    protected final ModelPart f_170853_;
    protected final ModelPart f_170854_;
    protected final ModelPart f_170855_;

    protected QuadrupedModel(ModelPart root) {
        f_103492_ = root.m_171324_("head");
        f_103493_ = root.m_171324_("body");
        f_170852_ = root.m_171324_("right_hind_leg");
        f_170853_ = root.m_171324_("left_hind_leg");
        f_170854_ = root.m_171324_("right_front_leg");
        f_170855_ = root.m_171324_("left_front_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_103492_.f_104203_ = headPitch * DEG;
        f_103492_.f_104204_ = netHeadYaw * DEG;
        float walk = limbSwing * 0.6662f;
        f_170852_.f_104203_ = (float) Math.cos(walk) * 1.4f * limbSwingAmount;
        f_170853_.f_104203_ = (float) Math.cos(walk + Math.PI) * 1.4f * limbSwingAmount;
        f_170854_.f_104203_ = (float) Math.cos(walk + Math.PI) * 1.4f * limbSwingAmount;
        f_170855_.f_104203_ = (float) Math.cos(walk) * 1.4f * limbSwingAmount;
    }

    public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart p : new ModelPart[]{f_103492_, f_103493_, f_170852_, f_170853_, f_170854_, f_170855_})
            p.m_104306_(ps, vc, light, overlay, r, g, b, a);
    }
}
