/*
 * Decides each client tick whether the overlays in BARS stay on screen, and slides and fades them
 * out when not. tick moves a slide factor: changed compares the player against values cached from
 * the previous tick, and keepReason names states that hold the overlays up; either one pushes
 * shownUntil 70 ticks ahead. pre and post wrap each overlay's render, reading the interpolated
 * factor through hidden, and must stay paired through the pushed counter.
 */
package net.evviria.recrafted.client;

/**
 * Slides the vanilla status overlays (hotbar, health, armor, hunger, air, xp...)
 * off screen while nothing about them is changing, and brings them back the
 * moment something does.
 */
public final class ContextHud {
    private ContextHud() {}

    /** The bars that slide away. */
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> BARS =
        java.util.Set.of(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.PLAYER_HEALTH.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.ARMOR_LEVEL.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.FOOD_LEVEL.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.AIR_LEVEL.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.MOUNT_HEALTH.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.JUMP_BAR.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.EXPERIENCE_BAR.id(),
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.ITEM_NAME.id());

    /** Why the hud was last kept up. */
    static String why = "";

    static final float HOLD = 3.5f;   // seconds a change keeps the hud up

    private static int shownUntil;            // clientTick up to which it's forced visible
    private static float out, outO;           // slide-off factor [0..1] + previous
    /**
     * A value of -1 means no previous sample, so the first tick after a reset records values
     * without reporting a change.
     */
    private static float lastHealth = -1, lastAbsorb;
    private static int lastFood = -1, lastArmor = -1, lastXp = -1, lastSlot = -1;
    private static net.minecraft.world.item.ItemStack lastMain = net.minecraft.world.item.ItemStack.f_41583_;
    private static int lastCount;

    /** A reason to stay up right now, or null. */
    static String keepReason(net.minecraft.client.player.LocalPlayer p) {
        if (p.m_21223_() <= p.m_21233_() * 0.5f) return "low health";
        if (p.m_36324_().m_38702_() <= 12) return "hungry";
        if (p.m_20146_() < p.m_6062_()) return "air";
        if (p.m_20159_() && p.m_20202_() instanceof net.minecraft.world.entity.LivingEntity) return "riding";
        if (LockOn.locked()) return "locked on";
        if (p.m_6047_() && p.m_20096_()) return "crouching";
        if (p.m_6117_()) return "using";
        return null;
    }

    /** Did a meaningful change happen this tick? (health/food/armor/gear/slot/xp) */
    static boolean changed(net.minecraft.client.player.LocalPlayer p) {
        boolean ch = false;
        float h = p.m_21223_();
        // Both tests sit under the first-sample guard, so a reset reports no absorption change.
        if (lastHealth >= 0 && (Math.abs(h - lastHealth) > 0.01f
                || Math.abs(p.m_6103_() - lastAbsorb) > 0.01f)) {
            ch = true; why = "health " + lastHealth + " -> " + h;
        }
        int food = p.m_36324_().m_38702_();
        if (lastFood >= 0 && food != lastFood) { ch = true; why = "food"; }
        int armor = p.m_21230_();
        if (lastArmor >= 0 && armor != lastArmor) { ch = true; why = "armor"; }
        int xp = p.f_36079_;
        if (lastXp >= 0 && xp != lastXp) { ch = true; why = "xp"; }
        int slot = p.m_150109_().f_35977_;
        net.minecraft.world.item.ItemStack main = p.m_21205_();
        // A count that shrinks alone, for example from 10 to 9, does not count as a change; a
        // growing count, a slot change or an m_41656_ mismatch does.
        if (lastSlot >= 0 && (slot != lastSlot || !net.minecraft.world.item.ItemStack.m_41656_(main, lastMain)
                || main.m_41613_() > lastCount)) { ch = true; why = "item"; }
        // The cache updates on every call, so each comparison is always against the tick just
        // before.
        lastHealth = h; lastAbsorb = p.m_6103_(); lastFood = food;
        lastArmor = armor; lastXp = xp; lastSlot = slot;
        lastMain = main.m_41777_(); lastCount = main.m_41613_();
        return ch;
    }

    static void tick(net.minecraft.client.Minecraft mc, int clientTick) {
        // outO keeps the previous factor so hidden can blend between ticks within a frame.
        outO = out;
        var p = mc.f_91074_;
        if (p == null || !PlayerAnimConfig.contextHud() || p.m_7500_() || p.m_5833_()) {
            out = 0f; outO = 0f; shownUntil = clientTick;
            lastHealth = -1; lastSlot = -1; lastFood = -1; lastArmor = -1; lastXp = -1;   // reset on re-enable so no false "changes"
            return;
        }
        boolean ch = changed(p);
        if (!ch && keepReason(p) != null) why = keepReason(p);   // changed() already set a reason otherwise
        else if (!ch) {
            if (p.f_20916_ > 0) why = "hurt";    // hurt flash
            else if (mc.f_91080_ != null) why = "screen " + mc.f_91080_.getClass().getSimpleName();
        }
        if (ch || keepReason(p) != null || p.f_20916_ > 0 || mc.f_91080_ != null)
            shownUntil = Math.max(shownUntil, clientTick + Math.round(HOLD * 20f));
        boolean show = clientTick < shownUntil;
        // While shown, out drops by 0.25 per tick, so fully hidden overlays return in 4 ticks;
        // while hidden it rises by 0.085, reaching 1 on the 12th tick (11 steps give 0.935).
        out = show ? Math.max(0f, out - 0.25f) : Math.min(1f, out + 0.085f);
    }

    /** smoothstepped slide factor (0 = on screen, 1 = off). */
    static float hidden(float pt) {
        // Linear blend by partial tick, then smoothstep: t = 0.25 gives 0.15625 and t = 0.5 stays
        // 0.5, so the motion eases at both ends.
        float t = outO + (out - outO) * pt;
        return t * t * (3f - 2f * t);
    }

    private static final float SLIDE = 64f;   // px
    private static int pushed;                // matched pre/post pairs

    static void pre(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre e) {
        if (!BARS.contains(e.getOverlay().id()) || !PlayerAnimConfig.contextHud()) return;
        float h = hidden(e.getPartialTick());
        if (h <= 0.001f) return;                  // visible: untouched
        // Fully hidden overlays are cancelled without a push, so pushed is unchanged.
        if (h >= 0.999f) { e.setCanceled(true); return; }
        var g = e.getGuiGraphics();
        g.m_280168_().m_85836_();
        // At h = 0.5 the overlay moves 32 px down and draws at alpha 0.5.
        g.m_280168_().m_252880_(0, SLIDE * h, 0);
        float a = 1f - h;
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, a);
        pushed++;
    }

    static void post(net.minecraftforge.client.event.RenderGuiOverlayEvent.Post e) {
        // Popping only while pushed is positive keeps pops from outnumbering the pushes made in
        // pre.
        if (pushed <= 0 || !BARS.contains(e.getOverlay().id())) return;
        pushed--;
        e.getGuiGraphics().m_280168_().m_85849_();
        // Restoring opaque white stops the alpha set in pre from carrying into later draws.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** A one-shot show that slides in + out like the rest. */
    static void show(int clientTick) {
        // Uses the same 70-tick deadline as tick; the slide itself still happens in tick.
        shownUntil = Math.max(shownUntil, clientTick + Math.round(HOLD * 20f));
    }

    /** Slide-off progress [0..1]. */
    static float out() { return out; }
}
