// Stand-in for Minecraft's PigModel: the quadruped with six-pixel legs and a snout; not the real game.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.Entity;

public class PigModel<T extends Entity> extends QuadrupedModel<T> {
    public PigModel(ModelPart root) {
        super(root);
    }

    // The pig part tree (64x32 texture): head with snout, a body turned to lie along z, and 4x6x4 legs.
    public static ModelPart createRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        put(parts, "head", List.of(new ModelPart.Cube(0, 0, -4, -4, -8, 8, 8, 8, 0, false, 64, 32),
                new ModelPart.Cube(16, 16, -2, 0, -9, 4, 3, 1, 0, false, 64, 32)), PartPose.m_171419_(0, 12, -6));
        put(parts, "body", List.of(new ModelPart.Cube(28, 8, -5, -10, -7, 10, 16, 8, 0, false, 64, 32)),
                PartPose.m_171423_(0, 11, 2, (float) Math.PI / 2f, 0, 0));
        ModelPart.Cube leg = new ModelPart.Cube(0, 16, -2, 0, -2, 4, 6, 4, 0, false, 64, 32);
        put(parts, "right_hind_leg", List.of(leg), PartPose.m_171419_(-3, 18, 7));
        put(parts, "left_hind_leg", List.of(leg), PartPose.m_171419_(3, 18, 7));
        put(parts, "right_front_leg", List.of(leg), PartPose.m_171419_(-3, 18, -5));
        put(parts, "left_front_leg", List.of(leg), PartPose.m_171419_(3, 18, -5));
        return new ModelPart(parts);
    }

    private static void put(Map<String, ModelPart> parts, String name, List<ModelPart.Cube> cubes, PartPose pose) {
        ModelPart part = new ModelPart(cubes, Map.of());
        part.m_233560_(pose);
        part.m_171322_(pose);
        parts.put(name, part);
    }
}
