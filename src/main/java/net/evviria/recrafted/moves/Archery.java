/*
 * Forge event handlers for bow play, hooked up by one register() call. loose() and spawned() act
 * only while focused() holds; together they raise short draws to full draws and mark the arrow
 * that is created. hurt() works on its own: when headshots are enabled, it checks any arrow owned
 * by a server player against the upper quarter of the target's height. It then scales the damage
 * and plays particles and sounds.
 */
package net.evviria.recrafted.moves;

import net.evviria.recrafted.MovesConfig;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Arrow focus: while in the focus state, short draws count as full draws and fired arrows are
 * marked critical. Arrows hitting the upper quarter of a target deal +50% as a headshot.
 */
public final class Archery {

    /** Persistent-data key marking arrows fired from the focus state. */
    static final String FOCUS = "recrafted_moves_focus_arrow";

    private Archery() {}

    public static void register() {
        // Registering the class object attaches the static @SubscribeEvent methods. None of these
        // handlers run until this has been called.
        MinecraftForge.EVENT_BUS.register(Archery.class);
    }

    /** The focus state: a server player in parkour state 7 while airborne. */
    static boolean focused(Player p) {
        // Only a ServerPlayer can pass, so any other Player always counts as unfocused. The move
        // system must also be enabled, and the player must be in parkour state 7.
        return p instanceof ServerPlayer sp
                && MoveServer.enabled()
                && MoveServer.state(sp).parkour == 7
                && !sp.m_20096_();
    }

    public static boolean holdsBow(Player p) {
        return p.m_21205_().m_41720_() instanceof BowItem
                || p.m_21206_().m_41720_() instanceof BowItem;
    }

    /** From focus, any draw of at least 3 ticks is raised to a full draw. */
    @SubscribeEvent
    public static void loose(ArrowLooseEvent e) {
        if (!focused(e.getEntity())) return;
        // A draw of 5 becomes 20 and a draw of 25 stays 25, because Math.max keeps the larger
        // value. A draw of 2 stays 2, below the 3-tick threshold.
        if (e.getCharge() >= 3) e.setCharge(Math.max(e.getCharge(), 20));
    }

    /** Marks arrows fired while the shooter is focused as critical and tags them. */
    @SubscribeEvent
    public static void spawned(EntityJoinLevelEvent e) {
        // Non-arrow entities are ignored, and so is the level that fails the flag check.
        if (e.getLevel().f_46443_ || !(e.getEntity() instanceof AbstractArrow a)) return;
        if (!(a.m_19749_() instanceof Player owner) || !focused(owner)) return;
        if (a.f_19797_ != 0) return; // only the arrow born this tick
        // The critical flag and the FOCUS tag are written together, so other code can later tell a
        // focus arrow by its persistent data.
        a.m_36762_(true);
        a.getPersistentData().m_128379_(FOCUS, true);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        if (!MovesConfig.headshots()) return;
        // Only arrows count as the direct source, and the owner must be a ServerPlayer. The focus
        // tag is not read here, so any player arrow can score a headshot.
        if (!(e.getSource().m_7640_() instanceof AbstractArrow a)) return;
        if (!(a.m_19749_() instanceof ServerPlayer shooter)) return;
        if (e.getEntity().m_9236_().f_46443_) return;
        LivingEntity t = e.getEntity();
        // The head starts three quarters of the way up the body: 64 + 1.8 × 0.75 = 65.35. The
        // arrow may sit up to 0.05 below that, so 65.30 still counts. Targets shorter than 0.6
        // never take headshots.
        double headFrom = t.m_20186_() + t.m_20206_() * 0.75;
        if (t.m_20206_() < 0.6f || a.m_20186_() < headFrom - 0.05) return;
        // Headshot: extra damage, crit particles and sounds for the shooter.
        e.setAmount(e.getAmount() * 1.5f);
        ServerLevel lvl = shooter.m_284548_();
        // The effect height is raised to at least headFrom, so an arrow in the 0.05 tolerance band
        // still shows the burst at the head line.
        Vec3 at = new Vec3(a.m_20185_(), Math.max(a.m_20186_(), headFrom), a.m_20189_());
        lvl.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.12, 0.12, 0.12, 0.25);
        // One sound goes through the shooter. The other plays in the level at the impact point
        // with no excluded player.
        shooter.m_6330_(SoundEvents.f_11686_, SoundSource.PLAYERS, 0.6f, 1.6f);
        lvl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12346_, SoundSource.PLAYERS, 0.35f, 1.9f);
    }
}
