/*
 * Works through the client player's renderer to check that its armour and elytra layers use the
 * mod's models. The armour test reads the armour layer's model fields by reflection, then compares
 * rendered meshes with and without a knee bend. The elytra test watches PlayerMotion's elytraLZ
 * folded on the ground and then spread after a jump in mid-air. Both share the one booted game, so
 * each restores camera, equipment and player state when done.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;

import net.evviria.recrafted.Game;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

class ArmourElytraTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    private static LivingEntityRenderer<?, ?> renderer() {
        Minecraft mc = Minecraft.m_91087_();
        return (LivingEntityRenderer<?, ?>) mc.m_91290_().m_114382_(mc.f_91074_);
    }

    private static Object layer(Class<?> type) {
        List<?> layers = ObfuscationReflectionHelper.getPrivateValue(LivingEntityRenderer.class, renderer(), "f_115291_");
        // Takes the first layer of the given class and throws if none is present, failing the
        // test.
        return layers.stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    /** Ticks with the player in view (third person) and the given item worn. */
    private static void worn(ServerPlayer p, EquipmentSlot slot, ItemStack stack, Runnable run) {
        Minecraft mc = Minecraft.m_91087_();
        // The camera mode is saved and restored in finally, so a failing assertion inside run
        // still leaves the previous mode and an empty slot for later tests.
        CameraType was = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        p.m_8061_(slot, stack);
        try {
            run.run();
        } finally {
            p.m_8061_(slot, ItemStack.f_41583_);
            mc.f_91066_.m_92157_(was);
        }
    }

    @Test
    void armourLayerGetsBendingModelsThatFollowTheBodyAndItsKnee() throws IllegalAccessException {
        RecraftedPlayerModel body = (RecraftedPlayerModel) renderer().m_7200_();
        Object armour = layer(HumanoidArmorLayer.class);
        List<Object> models = new ArrayList<>();
        // Collects every declared field whose type is a HumanoidModel; exactly two are expected,
        // the inner and outer models.
        for (Field f : HumanoidArmorLayer.class.getDeclaredFields()) {
            if (!HumanoidModel.class.isAssignableFrom(f.getType())) continue;
            f.setAccessible(true);
            models.add(f.get(armour));
        }
        assertEquals(2, models.size());
        assertTrue(models.contains(body.armorInner) && models.contains(body.armorOuter) && body.armorInner != body.armorOuter,
                "inner and outer are ours, sorted by size");

        ServerPlayer p = Game.player();
        Item leggings = new ArmorItem(ArmorItem.Type.LEGGINGS, 5, new Item.Properties());
        worn(p, EquipmentSlot.LEGS, new ItemStack(leggings), () -> {
            Game.ticks(2);
            assertEquals(body.f_102813_.f_104203_, body.armorInner.f_102813_.f_104203_, "leggings take the animated leg pose");
        });

        // A bent right knee reaches the leggings through the shared bends.
        List<float[]> straight = new ArrayList<>(), bent = new ArrayList<>();
        // The frame's own bends (BodyIK's knees and elbows) cleared: straight limbs first.
        java.util.Arrays.fill(body.bends, 0f);
        body.armorInner.m_7695_(new PoseStack(), BendMeshTest.recorder(straight), 0, 0, 1, 1, 1, 1);
        // bends is shared with the armour model, so setting index 0 bends its right knee; the
        // reset in finally keeps the array clean for later renders.
        body.bends[0] = 0.9f;
        try {
            body.armorInner.m_7695_(new PoseStack(), BendMeshTest.recorder(bent), 0, 0, 1, 1, 1, 1);
        } finally {
            body.bends[0] = 0f;
        }
        // The bent mesh must hold exactly 2 * 4 * 4 = 32 more vertices than the straight one, the
        // split the message describes for both legs' sides.
        assertEquals(straight.size() + 2 * 4 * 4, bent.size(), "both legs' sides split at the knee, the left one straight");
        // The largest z among recorded vertices marks how far back the shin reaches; the bend must
        // push it past the straight value by more than 0.1.
        float backStraight = (float) straight.stream().mapToDouble(v -> v[2]).max().orElseThrow();
        float backBent = (float) bent.stream().mapToDouble(v -> v[2]).max().orElseThrow();
        assertTrue(backBent > backStraight + 0.1f, "the shin swings back");
    }

    @Test
    void elytraRestsOnTheGroundAndSpreadsInFlight() {
        Object elytraLayer = layer(ElytraLayer.class);
        assertInstanceOf(RecraftedElytraModel.class,
                ObfuscationReflectionHelper.getPrivateValue(ElytraLayer.class, (ElytraLayer<?, ?>) elytraLayer, "f_116936_"));

        ServerPlayer p = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer lp = mc.f_91074_;
        PlayerMotion m = PlayerMotion.of(lp);
        worn(p, EquipmentSlot.CHEST, new ItemStack(Items.f_42741_), () -> {
            try {
                Game.ticks(10);
                // elytraLZ is negated, so a folded wing must read as a small positive value
                // between 0.2 and 0.6.
                float ground = -m.elytraLZ;
                assertTrue(ground > 0.2f && ground < 0.6f, "folded on the ground: " + ground);

                // Raised to height 40 and given four ticks so the player is airborne before the
                // jump key goes down.
                p.m_7678_(0.5, 40, 0.5, 0, 0);
                Game.ticks(4);
                // Held for exactly one tick and then released, so a single press opens the elytra.
                mc.f_91066_.f_92089_.setDown(true);
                Game.ticks(1);
                mc.f_91066_.f_92089_.setDown(false);
                assertTrue(lp.m_21255_(), "jump in the air opens the elytra");
                Game.ticks(15);
                float flight = -m.elytraLZ;
                assertTrue(flight > 1.0f && flight > ground + 0.6f, "spread in flight: " + flight);
                assertEquals(m.elytraLZ, lp.f_108544_, 1e-6f, "the player's wing angle is the model's");
            } finally {
                mc.f_91066_.f_92089_.setDown(false);
                lp.m_183634_();
                p.m_183634_();
            }
        });
        // Resets position and motion after the flight, so later tests start from the ground.
        Game.player();
    }
}
