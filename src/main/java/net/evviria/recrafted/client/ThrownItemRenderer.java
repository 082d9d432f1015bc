/*
 * Draws a thrown item entity by posing its item model on the pose stack and handing it to the item
 * renderer. The render override reads the entity's state byte and picks one of three poses: stuck
 * against a block face with a decaying wobble (state 2), easing down flat onto the ground over six
 * ticks (state 3), or in-flight rotation chosen by the spin kind (any other value). A final branch
 * picks the scale and display context by item kind: trident, 3D block, or flat item, with
 * tool-like items tilted diagonally. Each frame pushes one pose, applies all transforms, draws,
 * then pops it before delegating to the superclass.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.moves.ThrownItemEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.phys.Vec3;

/** Renders a {@link ThrownItemEntity} as the actual item model. */
public final class ThrownItemRenderer extends EntityRenderer<ThrownItemEntity> {

    /**
     * Taken from the provider context in the constructor and used both to look up the baked model
     * and to draw the stack.
     */
    private final ItemRenderer itemRenderer;

    /**
     * Also sets two inherited renderer fields to fixed values (0.18 and 0.65).
     */
    public ThrownItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.itemRenderer = ctx.m_174025_();
        this.f_114477_ = 0.18f;
        this.f_114478_ = 0.65f;
    }

    /** Items that are drawn tilted like a held tool. */
    private static boolean isDiagonalHandheld(ItemStack stack) {
        // Matches by item class, by the BLADES tag or by a fixed set of specific items; any match
        // gets the larger scale and the diagonal tilt in the flat-item branch.
        Item item = stack.m_41720_();
        return item instanceof TieredItem || item instanceof SwordItem
                || item instanceof ArrowItem || item instanceof ShearsItem
                || stack.m_204117_(RecraftedMovesApi.BLADES)
                || item == Items.f_42398_
                || item == Items.f_42585_
                || item == Items.f_42500_
                || item == Items.f_151049_
                || item == Items.f_42695_
                || item == Items.f_220224_
                || item == Items.f_42484_;
    }

    @Override
    public void m_7392_(ThrownItemEntity entity, float entityYaw, float pt, PoseStack ps,
                       MultiBufferSource buf, int light) {
        ItemStack stack = entity.getItem();
        // An empty stack draws nothing, and the superclass render is skipped too.
        if (stack.m_41619_()) return;

        // The model is needed before drawing: its 3D flag selects the block path, and the trident
        // path reads its third-person transform.
        BakedModel model = itemRenderer.m_174264_(stack, entity.m_9236_(), null, entity.m_19879_());
        boolean trident = stack.m_41720_() instanceof TridentItem;
        // Torches are excluded even when their model reports 3D, so they take the flat-item path.
        boolean block3d = model.m_7539_() && stack.m_41720_() instanceof BlockItem bi
                && !(bi.m_40614_() instanceof TorchBlock);
        boolean diagonal = isDiagonalHandheld(stack);

        // When f_19794_ is set, the stored state and spin kind are ignored and the entity is posed
        // as in flight with spin kind 1.
        byte state = entity.f_19794_ ? (byte) 0 : entity.getState();
        byte spinKind = entity.f_19794_ ? (byte) 1 : entity.getSpinKind();

        // All angles are interpolated between the previous and current tick values by the partial
        // tick, so motion stays smooth between ticks.
        float yaw = Mth.m_14189_(pt, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(pt, entity.f_19860_, entity.m_146909_());
        float spin = Mth.m_14179_(pt, entity.spinDegO, entity.spinDeg);
        float roll = Mth.m_14179_(pt, entity.rollDegO, entity.rollDeg);

        ps.m_85836_();
        if (state == 2) {
            // Ticks since the hit divided by 20 gives seconds. At 0.1 s the wobble is
            // exp(-0.85)·sin(4.8) ≈ 0.427·(-0.996) ≈ -0.43, times 9 on max power, so about -3.8
            // degrees; past 0.45 s it is forced to 0.
            float dt = Math.max(0f, (entity.f_19797_ + pt - entity.getHitTick()) / 20f);
            float vib = dt < 0.45f
                    ? (float) (Math.exp(-dt * 8.5f) * Math.sin(dt * 48f))
                    * (entity.isMaxPower() ? 9f : 5f) : 0f;
            var face = entity.getStuckFace();
            // Up and down faces both use the ground yaw and differ only in height and tilt (-142
            // versus -38 degrees); tridents get larger offsets on every face.
            if (face == Direction.UP) {
                ps.m_252880_(0f, trident ? 0.52f : 0.24f, 0f);
                ps.m_252781_(Axis.f_252436_.m_252977_(entity.getGroundYaw() - 180f));
                ps.m_252781_(Axis.f_252529_.m_252977_(-142f + vib));
                ps.m_252781_(Axis.f_252403_.m_252977_(vib * 0.45f));
            } else if (face == Direction.DOWN) {
                ps.m_252880_(0f, trident ? -0.32f : -0.06f, 0f);
                ps.m_252781_(Axis.f_252436_.m_252977_(entity.getGroundYaw() - 180f));
                ps.m_252781_(Axis.f_252529_.m_252977_(-38f + vib));
                ps.m_252781_(Axis.f_252403_.m_252977_(vib * 0.45f));
            } else {
                // On a side face the item is pushed out along the face normal and turned to face
                // away from the block before the -102 degree tilt.
                Vec3 normal = Vec3.m_82528_(face.m_122436_());
                float outDist = trident ? 0.42f : 0.18f;
                ps.m_85837_(normal.f_82479_ * outDist, 0.18f, normal.f_82481_ * outDist);
                ps.m_252781_(Axis.f_252436_.m_252977_(-face.m_122435_()));
                ps.m_252781_(Axis.f_252529_.m_252977_(-102f + vib));
                ps.m_252781_(Axis.f_252403_.m_252977_(vib * 0.45f));
            }
        } else if (state == 3) {
            // Dividing by 6 makes the settle last six ticks; clamping keeps s at its end value
            // afterwards, so the pose holds once settled.
            float dt = Math.max(0f, (entity.f_19797_ + pt - entity.getHitTick()) / 6f);
            float s = PlayerAnim.smooth(Mth.m_14036_(dt, 0f, 1f));
            // The item drops from the flight height 0.18 to its resting height, which is higher
            // for 3D blocks so they sit on the ground rather than sink.
            float targetY = block3d ? 0.14f : 0.045f;
            ps.m_252880_(0f, Mth.m_14179_(s, 0.18f, targetY), 0f);
            ps.m_252781_(Axis.f_252436_.m_252977_(entity.getGroundYaw() - 180f));
            if (block3d) {
                // Spin and roll are wrapped to -180..180 first, so the remaining angle shrinks to
                // 0 the short way instead of unwinding whole turns. Spin turns the same way as in
                // flight (-spin), so the settle starts from the last flight angle.
                float remSpin = Mth.m_14177_(-spin) * (1f - s);
                float remRoll = Mth.m_14177_(roll) * (1f - s);
                ps.m_252781_(Axis.f_252529_.m_252977_(remSpin));
                ps.m_252781_(Axis.f_252403_.m_252977_(remRoll));
            } else {
                float targetFlatPitch = -90f;
                // Flat items blend from the last wrapped flight spin toward -90 degrees so they
                // end lying flat, while roll still decays to 0.
                float curSpin = Mth.m_14189_(s, Mth.m_14177_(-spin), targetFlatPitch);
                float remRoll = Mth.m_14177_(roll) * (1f - s);
                ps.m_252781_(Axis.f_252529_.m_252977_(curSpin));
                ps.m_252781_(Axis.f_252403_.m_252977_(remRoll));
            }
        } else {
            // Flight pose: the base yaw is turned by 180 degrees, then the spin kind chooses which
            // axes carry pitch, spin and roll; kinds 1 and 3 point the item along its pitch.
            ps.m_252880_(0f, 0.18f, 0f);
            ps.m_252781_(Axis.f_252436_.m_252977_(yaw - 180f));
            if (spinKind == 1) {
                ps.m_252781_(Axis.f_252529_.m_252977_(-90f - pitch));
                ps.m_252781_(Axis.f_252436_.m_252977_(roll));
            } else if (spinKind == 3) {
                ps.m_252781_(Axis.f_252529_.m_252977_(-90f - pitch));
                ps.m_252781_(Axis.f_252403_.m_252977_(spin));
            } else if (spinKind == 2) {
                ps.m_252781_(Axis.f_252529_.m_252977_(-spin));
                ps.m_252781_(Axis.f_252403_.m_252977_(roll));
            } else {
                ps.m_252781_(Axis.f_252529_.m_252977_(-spin));
            }
        }
        // Tridents keep one fixed scale of 0.85 in every state and do not shrink while settling.
        if (trident) {
            // Cancel the third-person hand offset so the trident sits centered.
            ps.m_85841_(0.85f, 0.85f, 0.85f);
            ItemTransform tf = model.m_7442_().m_269404_(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            ps.m_252880_(-tf.f_111756_.x(), -tf.f_111756_.y() - 0.35f, -tf.f_111756_.z());
            itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    light, OverlayTexture.f_118083_, ps, buf, entity.m_9236_(), entity.m_19879_());
        } else if (block3d) {
            // Blocks shrink slightly while settling.
            float s = state == 3
                    ? PlayerAnim.smooth(Mth.m_14036_((entity.f_19797_ + pt - entity.getHitTick()) / 6f, 0f, 1f))
                    : 0f;
            // With s going 0 to 1 the scale goes from 0.48 to 0.44; outside state 3 s is 0, so
            // blocks draw at 0.48.
            float sc = Mth.m_14179_(s, 0.48f, 0.44f);
            ps.m_85841_(sc, sc, sc);
            itemRenderer.m_269128_(stack, ItemDisplayContext.NONE,
                    light, OverlayTexture.f_118083_, ps, buf, entity.m_9236_(), entity.m_19879_());
        } else {
            float sc = diagonal ? 0.72f : 0.58f;
            ps.m_85841_(sc, sc, sc);
            if (diagonal) {
                // The diagonal tilt fades out while the item settles.
                float flatBlend = state == 3
                        ? 1f - PlayerAnim.smooth(Mth.m_14036_((entity.f_19797_ + pt - entity.getHitTick()) / 6f, 0f, 1f))
                        : 1f;
                // Below this threshold the tilt is effectively gone, so both rotations are
                // skipped.
                if (flatBlend > 0.001f) {
                    ps.m_252781_(Axis.f_252436_.m_252977_(-90f * flatBlend));
                    ps.m_252781_(Axis.f_252403_.m_252977_(45f * flatBlend));
                }
            }
            itemRenderer.m_269128_(stack, ItemDisplayContext.FIXED,
                    light, OverlayTexture.f_118083_, ps, buf, entity.m_9236_(), entity.m_19879_());
        }
        // Popping here undoes every transform above, so the superclass render call below works in
        // the entity's untransformed pose.
        ps.m_85849_();
        super.m_7392_(entity, entityYaw, pt, ps, buf, light);
    }

    @Override
    public ResourceLocation m_5478_(ThrownItemEntity entity) {
        // Returns a constant atlas location for every entity; this class draws through the item
        // renderer instead.
        return TextureAtlas.f_118259_;
    }
}
