// Stand-in for Minecraft's PlayerModel: the humanoid plus its outer skin layers, and the default part tree; not the real game.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

/**
 * The part tree built here has no boxes, so it draws nothing. Its sleeves, pants and jacket are
 * also left out of the drawn parts, unlike the game's skin model.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }

    public static ModelPart createRoot(boolean slim) {
        float armY = slim ? 2.5f : 2f;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String n : new String[]{"head", "hat", "body", "jacket"}) put(parts, n, 0, 0, 0);
        for (String n : new String[]{"right_arm", "right_sleeve"}) put(parts, n, -5, armY, 0);
        for (String n : new String[]{"left_arm", "left_sleeve"}) put(parts, n, 5, armY, 0);
        for (String n : new String[]{"right_leg", "right_pants"}) put(parts, n, -1.9f, 12, 0);
        for (String n : new String[]{"left_leg", "left_pants"}) put(parts, n, 1.9f, 12, 0);
        return new ModelPart(parts);
    }

    private static void put(Map<String, ModelPart> parts, String name, float x, float y, float z) {
        ModelPart part = new ModelPart(Map.of());
        PartPose pose = PartPose.m_171419_(x, y, z);
        part.m_233560_(pose);
        part.m_171322_(pose);
        parts.put(name, part);
    }
}
