/*
 * Wraps the trident's in-hand model once models are baked. While begin marks a hand as holding a
 * spear stance, the wrapper bends that hand's first-person transform. Callers use wants to decide,
 * call begin before rendering and end after, because the active flags are static and
 * applyTransform reads them.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The spear's first-person pose: the trident's in-hand model is wrapped so that, while a spear
 * stance is active for a hand, the first-person transform of that hand is rotated about a grip
 * pivot ({@link FpRig#SPEAR_PIVOT}) by the rig's yaw and tilt, then slid along its length.
 * Other display contexts and the other hand pass straight through.
 */
public final class SpearFp {
    static final ModelResourceLocation TRIDENT_IN_HAND =
            new ModelResourceLocation("minecraft", "trident_in_hand", "inventory");

    /** Support point along the shaft. */
    static final float SUPPORT_ALONG = 0.45F;

    /** Whether the spear pose is active, and for which hand. */
    private static boolean active, activeLeft;
    private SpearFp() {}

    static boolean wants(PlayerAnim.In in, ItemStack s, boolean using) {
        // All four must hold: the item is not in use, it is a trident, the stance is 2 and the
        // weapon-stance setting is on.
        return !using && s.m_41720_() instanceof TridentItem && in.stance == 2 && PlayerAnimConfig.weaponStances();
    }

    /**
     * Sets the hand that applyTransform bends. It stays in effect until end, so every first-person
     * trident rendered in that hand meanwhile is bent.
     */
    static void begin(boolean on, boolean left) {
        active = on;
        activeLeft = left;
    }

    static void end() {
        active = false;
    }

    static void init(IEventBus modBus) {
        modBus.addListener(SpearFp::bake);
    }

    /**
     * The Held check keeps a second baking pass from wrapping the wrapper again.
     */
    private static void bake(ModelEvent.ModifyBakingResult e) { // mutate the modifiable map in place
        Map<ResourceLocation, BakedModel> models = e.getModels();
        BakedModel m = models.get(TRIDENT_IN_HAND);
        if (m != null && !(m instanceof Held)) models.put(TRIDENT_IN_HAND, new Held(m));
    }

    /** The trident's in-hand model, pivoting the active first-person spear only. */
    static final class Held extends BakedModelWrapper<BakedModel> {
        Held(BakedModel m) {
            super(m);
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack ps, boolean left) {
            BakedModel r = super.applyTransform(ctx, ps, left); // base sets the display transforms
            // only the first-person view of the active hand bends
            if (active && ctx.m_269069_() && left == activeLeft) {
                // side mirrors yaw and tilt, so the left hand bends as the mirror image of the
                // right.
                float side = left ? -1 : 1;
                float[] g = FpRig.SPEAR_PIVOT; // rotate about the grip pivot
                // Translating to the pivot, rotating, then translating back makes both rotations
                // turn about the grip instead of the model origin.
                ps.m_252880_(g[0], g[1], g[2]); // our transform sits on the base's result
                ps.m_252781_(Axis.f_252436_.m_252977_(side * FpRig.SPEAR_YAW));
                ps.m_252781_(Axis.f_252403_.m_252977_(side * FpRig.SPEAR_TILT));
                ps.m_252880_(-g[0], -g[1], -g[2]);
                // Because it comes after the rotations, this slide runs along the rotated spear's
                // own axis.
                ps.m_252880_(0, FpRig.SPEAR_SLIDE, 0); // slide the whole spear, applied
                // after the rotation
            }
            return r;
        }
    }
}
