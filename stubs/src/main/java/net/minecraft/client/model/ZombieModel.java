// Stand-in for Minecraft's ZombieModel: the humanoid with the zombie's arms held out in front; not the real game.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.monster.Zombie;

/**
 * The arms are always held at the calm reach with a slight bob. The game raises them further when
 * the zombie is aggressive and adds the attack swing, which this stub never does.
 */
public class ZombieModel<T extends Zombie> extends HumanoidModel<T> {
    public ZombieModel(ModelPart root) {
        super(root);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float bob = (float) Math.sin(ageInTicks * 0.067f) * 0.05f;
        f_102811_.m_171327_(-(float) Math.PI / 2.25f + bob, -0.1f, 0.05f);
        f_102812_.m_171327_(-(float) Math.PI / 2.25f - bob, 0.1f, -0.05f);
    }

    // The zombie part tree (64x64 texture): an 8x8x8 head with its hat, a 8x12x4 body, and 4x12x4 arms and legs.
    public static ModelPart createRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        put(parts, "head", new ModelPart.Cube(0, 0, -4, -8, -4, 8, 8, 8, 0, false, 64, 64), 0, 0);
        put(parts, "hat", new ModelPart.Cube(32, 0, -4, -8, -4, 8, 8, 8, 0.5f, false, 64, 64), 0, 0);
        put(parts, "body", new ModelPart.Cube(16, 16, -4, 0, -2, 8, 12, 4, 0, false, 64, 64), 0, 0);
        put(parts, "right_arm", new ModelPart.Cube(40, 16, -3, -2, -2, 4, 12, 4, 0, false, 64, 64), -5, 2);
        put(parts, "left_arm", new ModelPart.Cube(40, 16, -1, -2, -2, 4, 12, 4, 0, true, 64, 64), 5, 2);
        put(parts, "right_leg", new ModelPart.Cube(0, 16, -2, 0, -2, 4, 12, 4, 0, false, 64, 64), -1.9f, 12);
        put(parts, "left_leg", new ModelPart.Cube(0, 16, -2, 0, -2, 4, 12, 4, 0, true, 64, 64), 1.9f, 12);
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
