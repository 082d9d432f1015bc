package net.evviria.recrafted.client;

import java.util.Arrays;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the player with the animation module's pose while it has full control.
 *
 * <p>Setup is vanilla; then we read the pose out of the six limb parts, let
 * {@link PlayerAnim} replace them, write the results back and sync the outer
 * layers to their parts.</p>
 */
public class RecraftedPlayerModel extends PlayerModel<AbstractClientPlayer> {
    /**
     * Six floats per limb part (rotation x, y, z, then position x, y, z) for head, body, right
     * arm, left arm, right leg, left leg, in that order; offsets 0, 6, 12, 18, 24, 30.
     */
    private final float[] parts = new float[PlayerAnim.NP];
    private boolean active;
    /**
     * Knee and elbow bends in radians (right leg, left leg, right arm, left arm), shared with the
     * armour models; 0 is straight.
     */
    final float[] bends = new float[4];
    /** Our armour models in the armour layer, once installed. */
    RecraftedArmorModel armorInner, armorOuter;

    public RecraftedPlayerModel(final ModelPart root, final boolean thinArms) {
        super(root, thinArms);
    }

    @Override
    public void m_6973_(final AbstractClientPlayer entity, final float limbSwing, final float limbSwingAmount,
                        final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Reset before vanilla setup so a pose written last frame never leaks into this one when
        // the animation is skipped below.
        this.resetAnimationPose();
        // Straight limbs unless this frame's pose bends them.
        Arrays.fill(this.bends, 0.0F);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        this.active = false;
        // A corpse body lies in its ragdoll's pose, outer layers included.
        if (entity instanceof CorpseBody body) {
            body.apply(this);
            copyLayers();
            return;
        }
        // All four inputs at zero marks a static render call rather than a live player, so the
        // vanilla pose is kept and active stays false.
        if (ageInTicks == 0.0F && limbSwing == 0.0F && limbSwingAmount == 0.0F && netHeadYaw == 0.0F) {
            return;
        }

        if (!PlayerAnimConfig.enabled() || entity.m_5803_() || entity.m_6069_()
                || entity.m_20143_() || entity.m_5833_()) {
            return;
        }

        final PlayerMotion m = PlayerMotion.of(entity);
        // Computed at most once per frame per player; later render calls in the same frame reuse
        // the cached motion.
        if (m.frame != PlayerClient.frame()) PlayerClient.compute(entity, m, limbSwing, limbSwingAmount);
        final PlayerAnim.In in = m.in;

        // Read, apply and write must stay in this order: the animation starts from the vanilla
        // pose read out of the parts.
        this.read();
        PlayerAnim.apply(in, m.o3, parts);
        // Knees and elbows bend, the feet stand on the probed ground; the drop the lower foot needs
        // goes back to the rig, which springs the pelvis toward it.
        m.rig.pelvisWant = BodyIK.legs(in, m.o3, parts, in.sneakW, 1f - m.o3[PlayerAnim.MV_W], this.bends);
        BodyIK.arms(in, m.o3, parts, in.sneakW, this.bends);
        MountAnim.pose(entity, parts, net.minecraft.client.Minecraft.m_91087_().m_91296_());
        this.write();
        this.active = true;

        copyLayers();

        // The finished body and leg pose, for the elytra model.
        m.modelBodyYRot = this.f_102810_.f_104204_;
        m.modelBodyXRot = this.f_102810_.f_104203_;
        m.modelBodyY = this.f_102810_.f_104201_;
        m.modelRLegXRot = this.f_102813_.f_104203_;
        m.modelLLegXRot = this.f_102814_.f_104203_;
        m.modelRLegZ = this.f_102813_.f_104202_;
        m.modelLLegZ = this.f_102814_.f_104202_;
    }

    private void resetAnimationPose() {
        this.f_102808_.m_233569_();
        this.f_102809_.m_233569_();
        this.f_102810_.m_233569_();
        this.f_103378_.m_233569_();
        this.f_102811_.m_233569_();
        this.f_102812_.m_233569_();
        this.f_103375_.m_233569_();
        this.f_103374_.m_233569_();
        this.f_102813_.m_233569_();
        this.f_102814_.m_233569_();
        this.f_103377_.m_233569_();
        this.f_103376_.m_233569_();
    }

    /** Copy the animated pose onto the outer layers (hat, jacket, sleeves, pants). */
    private void copyLayers() {
        this.f_102809_.m_104315_(this.f_102808_);
        this.f_103378_.m_104315_(this.f_102810_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103376_.m_104315_(this.f_102814_);
        this.f_103377_.m_104315_(this.f_102813_);
    }

    private void read() {
        this.put(this.f_102808_, PlayerAnim.P_HEAD, true);
        this.put(this.f_102810_, PlayerAnim.P_BODY, true);
        this.put(this.f_102811_, PlayerAnim.P_RARM, true);
        this.put(this.f_102812_, PlayerAnim.P_LARM, true);
        this.put(this.f_102813_, PlayerAnim.P_RLEG, true);
        this.put(this.f_102814_, PlayerAnim.P_LLEG, true);
    }

    private void write() {
        this.put(this.f_102808_, PlayerAnim.P_HEAD, false);
        this.put(this.f_102810_, PlayerAnim.P_BODY, false);
        this.put(this.f_102811_, PlayerAnim.P_RARM, false);
        this.put(this.f_102812_, PlayerAnim.P_LARM, false);
        // Legs take rotation only; their written position values are dropped.
        this.f_102813_.f_104203_ = parts[24];
        this.f_102813_.f_104204_ = parts[25];
        this.f_102813_.f_104205_ = parts[26];
        this.f_102814_.f_104203_ = parts[30];
        this.f_102814_.f_104204_ = parts[31];
        this.f_102814_.f_104205_ = parts[32];
    }

    private void put(final ModelPart part, final int o, final boolean read) {
        if (read) {
            parts[o] = part.f_104203_; parts[o + 1] = part.f_104204_; parts[o + 2] = part.f_104205_;
            parts[o + 3] = part.f_104200_; parts[o + 4] = part.f_104201_; parts[o + 5] = part.f_104202_;
        } else {
            part.f_104203_ = parts[o]; part.f_104204_ = parts[o + 1]; part.f_104205_ = parts[o + 2];
            // Only the arms (offsets 12 and 18) take position back, and only x and z; the y
            // position and all body and head positions keep their vanilla values.
            if (o == PlayerAnim.P_RARM || o == PlayerAnim.P_LARM) {
                part.f_104200_ = parts[o + 3];
                part.f_104202_ = parts[o + 5];
            }
        }
    }

    /** Whether the animation moved parts during this render call. */
    public boolean active() {
        return this.active;
    }

    @Override
    public void m_6839_(final AbstractClientPlayer entity, final float limbSwing, final float limbSwingAmount,
                       final float partialTick) {
        super.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
    }

    private static boolean isPlayer(final LivingEntity entity) {
        return entity instanceof AbstractClientPlayer;
    }
}
