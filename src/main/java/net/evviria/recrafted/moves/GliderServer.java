package net.evviria.recrafted.moves;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.compat.ParagliderCompat;
import net.evviria.recrafted.glider.GliderItem;
import net.evviria.recrafted.glider.Gliders;
import net.minecraft.server.level.ServerPlayer;

/**
 * Recrafted's own glider, server-authoritative. The glider may be held in either hand; the
 * glide ends as soon as no usable glider is in hand.
 */
public final class GliderServer {
    private GliderServer() {}

    public static boolean isGliding(ServerPlayer sp) {
        MoveServer.S s = MoveServer.STATE.get(sp.m_20148_());
        // A player with no state entry counts as not gliding.
        return s != null && s.gliding;
    }

    /** Per-tick stamina cost of a glide; rising costs more. Read from config, with a fallback. */
    public static float drainPerTick(boolean rising) {
        float perSecond;
        try { perSecond = MovesConfig.GLIDER_STAMINA.get().floatValue(); }
        catch (Exception e) { perSecond = 6f; }
        // At the default 6 per second this costs 0.3 per tick, or 0.405 per tick while rising.
        return perSecond / 20f * (rising ? 1.35f : 1f);
    }

    public static void request(ServerPlayer sp, boolean on) {
        MoveServer.S s = MoveServer.state(sp);
        if (!on) {
            stop(sp, false);
        } else {
            // A repeated open request during a glide is ignored.
            if (s.gliding) return;
            if (!canGlide(sp, s)) {
                // The client is told the request was refused, so its own glide state can be reset.
                net.evviria.recrafted.network.MovesNetwork.toPlayer(sp, new net.evviria.recrafted.network.MovePackets.Glide(false));
                return;
            }
            s.gliding = true;
            // The counters start fresh, so durability and updraft timing count from this glide.
            s.glideTicks = 0; s.glideGround = 0; s.updraftTicks = 0;
            sp.m_183634_(); // opening the glider clears accumulated fall distance
            net.minecraft.world.item.ItemStack held = Gliders.getOwnGliderStack(sp);
            if (!held.m_41619_()) GliderItem.setOpen(held, true);
            sp.m_9236_().m_6263_(sp, sp.m_20185_(), sp.m_20186_() + 1.6, sp.m_20189_(),
                net.minecraft.sounds.SoundEvents.f_11674_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.15f);
            MoveTraining.grant(sp, "glide");
        }
    }

    private static boolean canGlide(ServerPlayer sp, MoveServer.S s) {
        // The glider may be in either hand.
        net.minecraft.world.item.ItemStack held = Gliders.getOwnGliderStack(sp);
        if (held.m_41619_() || !GliderItem.usable(held)) return false;
        if (sp.m_5833_() || !sp.m_6084_() || sp.m_20159_() || sp.m_21255_() || sp.m_150110_().f_35935_)
            return false;
        if (sp.m_20069_() || sp.m_20077_()) return false;
        if (sp.m_6117_() || sp.f_146808_) return false;
        if (sp.m_9236_().m_8055_(sp.m_20183_()).m_60713_(net.minecraft.world.level.block.Blocks.f_50033_))
            return false;
        // Creative players skip the stamina check; otherwise an empty pool blocks the glide.
        if (!sp.m_7500_() && staminaOn()) {
            if (ParagliderCompat.usesParagliderStamina(sp)) return !ParagliderCompat.isDepleted(sp);
            // Own stamina must exceed 0.5 and must not be locked. The lock is set when a glide
            // runs the pool to zero.
            return !s.glideLock && s.stamina > 0.5f;
        }
        return true;
    }

    public static void stop(ServerPlayer sp, boolean exhausted) {
        MoveServer.S s = MoveServer.STATE.get(sp.m_20148_());
        // Calling this again, or for a player with no state, does nothing.
        if (s == null || !s.gliding) return;
        s.gliding = false; s.glideTicks = 0; s.updraftTicks = 0;
        // Close our glider in either hand (foreign paraglider items are left to their own mod).
        net.minecraft.world.item.ItemStack main = sp.m_21205_();
        if (Gliders.isOwnGlider(main)) GliderItem.setOpen(main, false);
        net.minecraft.world.item.ItemStack off = sp.m_21206_();
        if (Gliders.isOwnGlider(off)) GliderItem.setOpen(off, false);
        sp.m_9236_().m_6263_(sp, sp.m_20185_(), sp.m_20186_() + 1.6, sp.m_20189_(),
            net.minecraft.sounds.SoundEvents.f_11678_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f);
        // Only an exhausted stop sends the client a closing packet.
        if (exhausted) net.evviria.recrafted.network.MovesNetwork.toPlayer(sp, new net.evviria.recrafted.network.MovePackets.Glide(false));
    }

    static void tick(ServerPlayer sp, MoveServer.S s, long now) {
        // The lock lifts at full stamina, or whenever Paraglider owns the stamina.
        if (s.glideLock && (s.stamina >= 99.5f || ParagliderCompat.usesParagliderStamina(sp)))
            s.glideLock = false;
        if (!s.gliding) return;
        net.minecraft.world.InteractionHand hand = Gliders.findOwnGliderHand(sp);
        net.minecraft.world.item.ItemStack held = hand != null ? sp.m_21120_(hand) : net.minecraft.world.item.ItemStack.f_41583_;
        // The same conditions that prevent starting a glide end a running one.
        if (hand == null || !GliderItem.usable(held) || !sp.m_6084_() || sp.m_20159_()
                || sp.m_21255_() || sp.m_150110_().f_35935_ || sp.m_20069_() || sp.m_20077_()
                || sp.m_6117_() || sp.f_146808_
                || sp.m_9236_().m_8055_(sp.m_20183_()).m_60713_(net.minecraft.world.level.block.Blocks.f_50033_)) {
            stop(sp, false); return;
        }
        // Spectators cannot glide.
        if (sp.m_5833_()) { stop(sp, false); return; }
        // The counter counts consecutive ticks spent on m_20096_. The glide ends on the fourth.
        s.glideGround = sp.m_20096_() ? s.glideGround + 1 : 0;
        if (s.glideGround > 3) { stop(sp, false); return; }
        if (!GliderItem.isOpen(held)) GliderItem.setOpen(held, true);
        // The main hand has priority, so an open off-hand glider is closed here.
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && Gliders.isOwnGlider(sp.m_21206_())
                && GliderItem.isOpen(sp.m_21206_()))
            GliderItem.setOpen(sp.m_21206_(), false); // only one glider open at a time
        s.glideTicks++;
        // Fall distance is cleared every tick while gliding.
        sp.m_183634_();
        keepAirborneLegal(sp.f_8906_);

        // Rising is decided server-side from the blocks below the player.
        boolean rising = net.evviria.recrafted.glider.Gliders.lift(sp.m_9236_(), sp) > 0f;
        // Stamina and durability are only spent outside creative and with stamina enabled.
        if (!sp.m_7500_() && staminaOn()) {
            if (ParagliderCompat.usesParagliderStamina(sp)) {
                // Paraglider stamina is drained every other tick at twice the rate.
                if (s.glideTicks % 2 == 0) ParagliderCompat.consumeStamina(sp, drainPerTick(rising) * 2f);
                s.stamina = ParagliderCompat.toRecraftedPercent(sp); // mirrored for reference; regeneration stays with Paraglider
                if (ParagliderCompat.isDepleted(sp)) {
                    stop(sp, true);
                    return;
                }
            } else {
                s.stamina = Math.max(0f, s.stamina - drainPerTick(rising));
                // This is renewed every gliding tick, so regeneration starts 14 ticks after the
                // glide ends.
                s.regenAt = now + 14; // regeneration pauses while gliding
                // Stamina is sent only after it moves by 3 or reaches zero. At 0.3 per tick that
                // is roughly every 10 ticks.
                if (Math.abs(s.stamina - s.sentStamina) >= 3f || s.stamina <= 0f) {
                    s.sentStamina = s.stamina;
                    net.evviria.recrafted.network.MovesNetwork.toPlayer(sp, new net.evviria.recrafted.network.MovePackets.Stamina(s.stamina, s.stamina <= 0f));
                }
                if (s.stamina <= 0f) { s.glideLock = true; stop(sp, true); return; }
            }
            // One point of durability per second aloft; the glide ends once the glider is no longer usable.
            if (s.glideTicks % 20 == 0) {
                held.m_41622_(1, sp, p -> p.m_21190_(hand));
                // The hand's break callback runs here too, and the glide ends as exhausted so the
                // client is told.
                if (!GliderItem.usable(held)) { sp.m_21190_(hand); stop(sp, true); return; }
            }
        }
        // The updraft training is granted once after 8 consecutive rising ticks.
        if (rising) {
            // Comparing with == grants the training once per rising streak. Any non-rising tick
            // resets the count.
            if (++s.updraftTicks == 8) MoveTraining.grant(sp, "updraft");
        } else s.updraftTicks = 0;
    }

    // Resets the connection's airborne tick counter so a glide isn't kicked for flying. The field
    // is looked up once and cached; after a failure it is never tried again.
    private static java.lang.reflect.Field floating;
    private static boolean floatingFailed;
    public static void keepAirborneLegal(net.minecraft.server.network.ServerGamePacketListenerImpl c) {
        // After one failure the lookup is never retried, so it costs nothing on later ticks.
        if (floatingFailed || c == null) return;
        try {
            if (floating == null)
                floating = net.minecraftforge.fml.util.ObfuscationReflectionHelper
                    .findField(net.minecraft.server.network.ServerGamePacketListenerImpl.class, "f_9737_");
            // The counter is zeroed every gliding tick.
            floating.setInt(c, 0);
        } catch (Throwable t) { floatingFailed = true; }
    }

    private static boolean staminaOn() {
        // If the config cannot be read, stamina counts as enabled.
        try { return net.evviria.recrafted.MovesConfig.STAMINA.get(); } catch (Exception e) { return true; }
    }
}
