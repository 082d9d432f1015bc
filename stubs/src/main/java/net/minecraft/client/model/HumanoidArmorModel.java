// Stand-in for Minecraft's HumanoidArmorModel: the humanoid shape an armour layer draws, a little larger than the body; not the real game.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(ModelPart root) {
        super(root);
    }

    // The armour part tree (64x32 texture), every box grown by grow pixels; the legs by 0.1 less.
    public static ModelPart createRoot(float grow) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        put(parts, "head", new ModelPart.Cube(0, 0, -4, -8, -4, 8, 8, 8, grow, false, 64, 32), 0, 0);
        put(parts, "hat", new ModelPart.Cube(32, 0, -4, -8, -4, 8, 8, 8, grow + 0.5f, false, 64, 32), 0, 0);
        put(parts, "body", new ModelPart.Cube(16, 16, -4, 0, -2, 8, 12, 4, grow, false, 64, 32), 0, 0);
        put(parts, "right_arm", new ModelPart.Cube(40, 16, -3, -2, -2, 4, 12, 4, grow, false, 64, 32), -5, 2);
        put(parts, "left_arm", new ModelPart.Cube(40, 16, -1, -2, -2, 4, 12, 4, grow, true, 64, 32), 5, 2);
        put(parts, "right_leg", new ModelPart.Cube(0, 16, -2, 0, -2, 4, 12, 4, grow - 0.1f, false, 64, 32), -1.9f, 12);
        put(parts, "left_leg", new ModelPart.Cube(0, 16, -2, 0, -2, 4, 12, 4, grow - 0.1f, true, 64, 32), 1.9f, 12);
        return new ModelPart(parts);
    }

    private static void put(Map<String, ModelPart> parts, String name, ModelPart.Cube cube, float x, float y) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        PartPose pose = PartPose.m_171419_(x, y, 0);
        part.m_233560_(pose);
        part.m_171322_(pose);
        parts.put(name, part);
    }
}
