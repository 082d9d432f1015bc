/*
 * An armour model and its installer. install() uses reflection to replace the layer's plain
 * HumanoidArmorModel fields with instances of this class, and sorts each one into the inner or
 * outer slot by measuring its geometry. During rendering, the four part bends from the player
 * model decide whether the parent's render runs unchanged or whether four specific parts go
 * through BendMesh.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

/**
 * Armour model that bends its arms and legs with the bend values shared with
 * RecraftedPlayerModel, rendering the bent parts through BendMesh.
 */
final class RecraftedArmorModel extends HumanoidArmorModel<AbstractClientPlayer> {
   private final float[] bends; // the player model's arm/leg bends, shared

   RecraftedArmorModel(ModelPart root, float[] bends) {
      super(root);
      this.bends = bends;
   }

   @Override
   public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
      float[] bd = this.bends;
      // When f_102610_ is set or all four bends are exactly 0, the parent render runs unchanged.
      if (this.f_102610_ || (bd[0] == 0.0F && bd[1] == 0.0F && bd[2] == 0.0F && bd[3] == 0.0F)) {
         super.m_7695_(ps, vc, light, overlay, r, g, b, a);
         return;
      }

      for (ModelPart p : this.m_5607_()) {
         p.m_104306_(ps, vc, light, overlay, r, g, b, a);
      }

      // Parts are matched by identity. bd[0] and bd[1] use 6.0, bd[2] and bd[3] use 4.0, and all
      // other parts render without bending.
      for (ModelPart p : this.m_5608_()) {
         if (p == this.f_102813_) {
            BendMesh.render(p, 6.0F, bd[0], ps, vc, light, overlay, r, g, b, a);
         } else if (p == this.f_102814_) {
            BendMesh.render(p, 6.0F, bd[1], ps, vc, light, overlay, r, g, b, a);
         } else if (p == this.f_102811_) {
            BendMesh.render(p, 4.0F, bd[2], ps, vc, light, overlay, r, g, b, a);
         } else if (p == this.f_102812_) {
            BendMesh.render(p, 4.0F, bd[3], ps, vc, light, overlay, r, g, b, a);
         } else {
            p.m_104306_(ps, vc, light, overlay, r, g, b, a);
         }
      }
   }

   /** Swap the vanilla armour models of the layer (HumanoidModel fields) for ours on the same bases. */
   static void install(HumanoidArmorLayer<?, ?, ?> layer, RecraftedPlayerModel parent, EntityModelSet models, boolean slim)
      throws IllegalAccessException {
      // Only non-static fields whose declared type is a HumanoidModel are considered.
      for (Field f : HumanoidArmorLayer.class.getDeclaredFields()) {
         if (Modifier.isStatic(f.getModifiers()) || !HumanoidModel.class.isAssignableFrom(f.getType())) continue;
         f.setAccessible(true);
         Object old = f.get(layer);
         // The exact-class test skips fields that already hold this class or any subclass, so
         // calling install() again replaces nothing.
         if (old == null || old.getClass() != HumanoidArmorModel.class) continue; // ours already / third-party — don't touch
         // inner/outer by the geometry itself: the largest |x| of the body part's vertices
         float half = 0.0F;
         float[] q = BendMesh.quads(((HumanoidModel)old).f_102810_);
         // Reads records of 23 floats and, in each, the first float of four 5-float groups. The
         // widest absolute value becomes half.
         for (int i = 0; i + 23 <= q.length; i += 23) {
            for (int v = 0; v < 4; v++) {
               half = Math.max(half, Math.abs(q[i + v * 5]));
            }
         }
         // Widths below this threshold select the inner layers and wider ones select the outer
         // layers. slim then picks the variant.
         boolean inner = half < 0.296875F;
         RecraftedArmorModel am = new RecraftedArmorModel(models.m_171103_(inner
            ? (slim ? ModelLayers.f_171167_ : ModelLayers.f_171164_)
            : (slim ? ModelLayers.f_171168_ : ModelLayers.f_171165_)), parent.bends);
         f.set(layer, am);
         // If two fields classify the same way, the later one overwrites the parent's reference.
         if (inner) {
            parent.armorInner = am;
         } else {
            parent.armorOuter = am;
         }
      }
   }
}
