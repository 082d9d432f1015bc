/*
 * Handles attack clicks with a stance weapon on the client. A click on a combat target records the
 * combo input locally and sends it to the server. A click elsewhere may start a lunge, which is
 * sent to the server, pushes the player and cancels vanilla's swing. blow plays stance blows
 * reported for other players.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.moves.ComboGraph;
import net.evviria.recrafted.moves.WeaponProfile;
import net.evviria.recrafted.moves.WeaponProfiles;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;

public final class StanceClient {
    private StanceClient() {}

    /**
     * Tick of the last lunge. Starting at -1000 lets the first lunge pass the 30-tick cooldown.
     */
    static int lastLunge = -1000;

    /** The attack click with a stance weapon. On a combat target it queues the combo input and
     *  lets vanilla's attack proceed; otherwise it may start a sprint lunge toward a target in
     *  reach, cancelling vanilla's swing when it does. */
    static void click(Minecraft mc, LocalPlayer me, PlayerMotion m, InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isAttack() || e.getHand() != InteractionHand.MAIN_HAND || me.m_5833_()) return;
        var r = WeaponProfiles.resolve(me.m_21205_(), true);
        if (!r.weapon() || r.graph == null) return; // non-stance items keep vanilla behaviour
        int now = PlayerClient.ticks();
        var hr = mc.f_91077_;
        if (hr instanceof EntityHitResult ehr
                && PlayerMotion.combatTarget(ehr.m_82443_())) {
            // The combo input is built from the player's current movement state and stored with
            // its tick. It is sent only when the server runs the mod.
            byte in = ComboGraph.input(
                    me.m_20096_(), me.m_20142_(), me.m_6047_(), me.f_19789_, me.m_20069_());
            m.pendingInput = in;
            m.pendingTick = now;
            if (MovesNetwork.serverHasMod()) MovesNetwork.toServer(new MovePackets.StanceInput(in));
            return; // untouched: vanilla's attack goes ahead
        }
        // no target under the crosshair → stance lunge
        if (lunge(mc, me, m, r, hr, now)) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    private static boolean lunge(Minecraft mc, LocalPlayer me, PlayerMotion m, WeaponProfiles.Resolved r, HitResult hr,
            int now) {
        float reach = r.tune(WeaponProfile.T_LUNGE_REACH);
        // Every gate must pass: positive reach, a lunge node in the graph, sprinting, on the
        // ground, not riding, m_36403_(0.5F) of at least 0.9, 30 ticks since the last lunge, a
        // modded server and not stunned.
        if (reach <= 0 || r.graph.lungeNode() < 0 || !me.m_20142_() || !me.m_20096_() || me.m_20159_()
                || me.m_36403_(0.5F) < 0.9F || now - lastLunge < 30
                || !MovesNetwork.serverHasMod() || MoveClient.stunned(me)) return false;
        Vec3 eye = me.m_146892_();
        var look = me.m_20252_(1.0F);
        double max = reach;
        if (hr != null && hr.m_6662_() == HitResult.Type.BLOCK) {
            // Example: a reach of 5 with a block hit 3.2 away limits the search to 3.2.
            max = Math.min(max, hr.m_82450_().m_82554_(eye)); // a block in the way shortens the reach
        }
        Vec3 end = eye.m_82549_(look.m_82490_(max));
        // The player's box, swept along the look ray and grown by 1, covers the candidates. max *
        // max is the squared distance limit.
        AABB area = me.m_20191_().m_82369_(look.m_82490_(max)).m_82400_(1.0);
        EntityHitResult target = ProjectileUtil.m_37287_(me, eye, end, area,
                x -> x instanceof LivingEntity && x.m_6084_() && !x.m_5833_() && PlayerMotion.combatTarget(x),
                max * max);
        if (target == null) return false; // nobody in reach: the sprint is never spent on a miss
        Entity t = target.m_82443_();
        MovesNetwork.toServer(new MovePackets.Lunge(t.m_19879_()));
        lastLunge = now;
        m.lungeTick = now;
        m.pendingInput = ComboGraph.IN_SPRINT;
        m.pendingTick = now;
        // Only the horizontal look is used, renormalised, so pitch doesn't weaken the push.
        // Looking almost straight up or down skips the push.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() > 1e-4) {
            flat = flat.m_82541_().m_82490_(r.tune(WeaponProfile.T_LUNGE_PUSH)); // horizontal push along the gaze
            Vec3 vel = me.m_20184_();
            me.m_20334_(vel.f_82479_ + flat.f_82479_, vel.f_82480_, vel.f_82481_ + flat.f_82481_);
        }
        me.m_6674_(InteractionHand.MAIN_HAND); // visible swing + attack cooldown reset
        me.m_36334_();
        PlayerClient.kick(0.25F);
        return true;
    }

    /** Plays another player's stance blow. */
    public static void blow(int entity, byte node, byte kind, byte variant, byte flags) {
        var mc = Minecraft.m_91087_();
        // Unknown ids, a missing level and entities that are not players are ignored.
        var e = mc.f_91073_ != null ? mc.f_91073_.m_6815_(entity) : null;
        if (e instanceof AbstractClientPlayer other) {
            PlayerMotion.of(other).stanceBlow(other, PlayerClient.ticks(), node, kind, variant, flags);
        }
    }
}
