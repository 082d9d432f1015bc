// Stand-in for Minecraft's ElytraModel: two wings that rest folded, fold further when crouching and spread when gliding; not the real game.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ElytraModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart leftWing;
    private final ModelPart rightWing;

    public ElytraModel(ModelPart root) {
        leftWing = root.m_171324_("left_wing");
        rightWing = root.m_171324_("right_wing");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        float x = 0.26f, y = 0, z = -0.26f, yRot = 0;
        if (entity.m_21255_()) {
            // Spread flat in a level glide, folding back toward the resting pose in a steep dive.
            Vec3 v = entity.m_20184_();
            float spread = v.f_82480_ < 0 ? 1 - (float) Math.pow(-v.m_82541_().f_82480_, 1.5) : 1;
            x += (0.35f - x) * spread;
            z += (-(float) Math.PI / 2 - z) * spread;
        } else if (entity.m_6047_()) {
            x = 0.7f; y = 3; z = -(float) Math.PI / 4; yRot = 0.09f;
        }
        if (entity instanceof AbstractClientPlayer p) {
            // Players ease their wings toward the target and keep the angles between frames.
            p.f_108542_ += (x - p.f_108542_) * 0.1f;
            p.f_108543_ += (yRot - p.f_108543_) * 0.1f;
            p.f_108544_ += (z - p.f_108544_) * 0.1f;
            x = p.f_108542_; yRot = p.f_108543_; z = p.f_108544_;
        }
        leftWing.m_104227_(5, y, 0);
        leftWing.m_171327_(x, yRot, z);
        rightWing.m_104227_(-5, y, 0);
        rightWing.m_171327_(x, -yRot, -z);
    }

    public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
        leftWing.m_104306_(ps, vc, light, overlay, r, g, b, a);
        rightWing.m_104306_(ps, vc, light, overlay, r, g, b, a);
    }

    // The wing part tree (64x32 texture).
    public static ModelPart createRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("left_wing", wing(new ModelPart.Cube(22, 0, -10, 0, 0, 10, 20, 2, 1, false, 64, 32), 5, 0.26f));
        parts.put("right_wing", wing(new ModelPart.Cube(22, 0, 0, 0, 0, 10, 20, 2, 1, true, 64, 32), -5, -0.26f));
        return new ModelPart(parts);
    }

    private static ModelPart wing(ModelPart.Cube cube, float x, float zRot) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        PartPose pose = PartPose.m_171423_(x, 0, 0, 0.26f, 0, -zRot);
        part.m_233560_(pose);
        part.m_171322_(pose);
        return part;
    }
}
