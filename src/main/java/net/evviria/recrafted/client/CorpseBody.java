package net.evviria.recrafted.client;

/** Client-only dummy corpse: a fake RemotePlayer carrying the Pose. */
final class CorpseBody extends net.minecraft.client.player.RemotePlayer {
    final Ragdoll.Pose pose = new Ragdoll.Pose();

    CorpseBody(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile prof,
               net.minecraft.client.player.AbstractClientPlayer src,
               net.minecraft.world.item.ItemStack[] gear) {
        super(level, prof);
        // copy the actual player's skin bits (the model renders these) + main arm + gear.
        this.m_20088_().m_135381_(
            net.minecraft.world.entity.player.Player.f_36089_,
            src.m_20088_().m_135370_(net.minecraft.world.entity.player.Player.f_36089_));
        this.m_36163_(src.m_5737_());
        var slots = net.minecraft.world.entity.EquipmentSlot.values();
        // gear is matched to slots by the order of EquipmentSlot.values(), and only as far as the
        // shorter of the two arrays; null and empty entries leave the slot unset.
        for (int i = 0; i < slots.length && i < gear.length; i++)
            if (gear[i] != null && !gear[i].m_41619_()) this.m_8061_(slots[i], gear[i].m_41777_());
        // fixed yaw of 180 for body and head
        this.m_146922_(180f); this.f_19859_ = 180f; this.f_20883_ = this.f_20884_ = this.f_20885_ = this.f_20886_ = 180f;
        this.m_146926_(0f); this.f_19860_ = 0f;   // head forward; pitch lives in the Pose
    }

    /** Teleport the dummy + reset the renderer's lerp targets (else it tweens). */
    void at(double x, double y, double z) {
        // Every position and previous-position field gets the same value, so interpolation has
        // nothing to tween between.
        this.m_6034_(x, y, z);
        this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z;
        this.f_19790_ = x; this.f_19791_ = y; this.f_19792_ = z;
        this.f_36105_ = x; this.f_36106_ = y; this.f_36075_ = z;
        this.f_36102_ = x; this.f_36103_ = y; this.f_36104_ = z;
    }

    /** Model part poses from the composed corpse pose. */
    void apply(net.minecraft.client.model.PlayerModel<?> m) {
        var p = pose;
        m.f_102808_.f_104203_ = p.headX; m.f_102808_.f_104204_ = p.headY; m.f_102808_.f_104205_ = p.headZ;
        // The body part is always zeroed, so the whole-body orientation has to come from outside
        // this model; only head, arms and legs take angles from the Pose.
        m.f_102810_.f_104203_ = 0f; m.f_102810_.f_104204_ = 0f; m.f_102810_.f_104205_ = 0f;
        m.f_102811_.f_104203_ = p.rArmX; m.f_102811_.f_104204_ = p.rArmY; m.f_102811_.f_104205_ = p.rArmZ;
        m.f_102812_.f_104203_ = p.lArmX; m.f_102812_.f_104204_ = p.lArmY; m.f_102812_.f_104205_ = p.lArmZ;
        m.f_102813_.f_104203_ = p.rLegX; m.f_102813_.f_104204_ = p.rLegY; m.f_102813_.f_104205_ = p.rLegZ;
        m.f_102814_.f_104203_ = p.lLegX; m.f_102814_.f_104204_ = p.lLegY; m.f_102814_.f_104205_ = p.lLegZ;
    }
}
