// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs with a plain look, walk, breathe and crouch pose, drawn part by part; not the real game.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Poses only the look, the walk swing, the breathing sway and the crouch. The game's model also
 * handles arm poses, attack swings, riding and swimming, none of which this stub does.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float DEG = (float) Math.PI / 180f;

    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    /** Moves the pose stack onto the arm's part, where a held item is drawn. */
    public void m_6002_(net.minecraft.world.entity.HumanoidArm arm, com.mojang.blaze3d.vertex.PoseStack ps) {
        (arm == net.minecraft.world.entity.HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(ps);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        ModelPart head = f_102808_, body = f_102810_, ra = f_102811_, la = f_102812_, rl = f_102813_, ll = f_102814_;
        head.m_171327_(headPitch * DEG, netHeadYaw * DEG, 0);
        body.m_171327_(0, 0, 0);
        float walk = limbSwing * 0.6662f;
        ra.m_171327_((float) Math.cos(walk + Math.PI) * limbSwingAmount, 0, 0);
        la.m_171327_((float) Math.cos(walk) * limbSwingAmount, 0, 0);
        rl.m_171327_((float) Math.cos(walk) * 1.4f * limbSwingAmount, 0, 0);
        ll.m_171327_((float) Math.cos(walk + Math.PI) * 1.4f * limbSwingAmount, 0, 0);
        float breathe = (float) Math.cos(ageInTicks * 0.09f) * 0.05f + 0.05f;
        float sway = (float) Math.sin(ageInTicks * 0.067f) * 0.05f;
        ra.f_104205_ += breathe; la.f_104205_ -= breathe;
        ra.f_104203_ += sway; la.f_104203_ -= sway;
        if (entity.m_6047_()) {
            body.f_104203_ = 0.5f;
            ra.f_104203_ += 0.4f; la.f_104203_ += 0.4f;
            head.f_104201_ = 4.2f; body.f_104201_ = 3.2f;
            ra.f_104201_ = la.f_104201_ = 5.2f;
            rl.f_104201_ = ll.f_104201_ = 12.2f;
            rl.f_104202_ = ll.f_104202_ = 4f;
        } else {
            head.f_104201_ = 0; body.f_104201_ = 0;
            ra.f_104201_ = la.f_104201_ = 2f;
            rl.f_104201_ = ll.f_104201_ = 12f;
            rl.f_104202_ = ll.f_104202_ = 0.1f;
        }
        f_102809_.m_104315_(head);
    }

    protected Iterable<ModelPart> m_5607_() {
        return List.of(f_102808_);
    }

    protected Iterable<ModelPart> m_5608_() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    /**
     * The young flag is ignored here, so nothing is scaled for a baby, unlike the game, whose list
     * model shrinks young bodies and moves their heads.
     */
    public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart p : m_5607_()) p.m_104306_(ps, vc, light, overlay, r, g, b, a);
        for (ModelPart p : m_5608_()) p.m_104306_(ps, vc, light, overlay, r, g, b, a);
    }

    // Hands this model's pose to another humanoid model (an armour layer's, say).
    public void m_102872_(HumanoidModel<T> other) {
        other.f_102610_ = f_102610_;
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }
}
