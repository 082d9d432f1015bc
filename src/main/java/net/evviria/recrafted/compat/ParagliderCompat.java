package net.evviria.recrafted.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.client.PlayerAnimConfig;
import net.evviria.recrafted.client.PlayerClient;
import net.evviria.recrafted.client.PlayerMotion;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.Moves;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import tictim.paraglider.ParagliderMod;
import tictim.paraglider.ParagliderUtils;
import tictim.paraglider.api.item.Paraglider;
import tictim.paraglider.api.movement.Movement;
import tictim.paraglider.api.movement.ParagliderPlayerStates;
import tictim.paraglider.api.movement.PlayerState;
import tictim.paraglider.api.stamina.Stamina;
import tictim.paraglider.client.ParagliderClientSettings;
import tictim.paraglider.client.render.InGameStaminaWheelRenderer;
import tictim.paraglider.client.render.StaminaWheelConstants;
import tictim.paraglider.client.render.StaminaWheelRenderer;
import tictim.paraglider.client.screen.DisableStaminaRender;
import tictim.paraglider.config.Cfg;
import tictim.paraglider.impl.movement.PlayerMovement;
import tictim.paraglider.impl.movement.ServerPlayerMovement;
import tictim.paraglider.network.SyncMovementHandle;

/**
 * Soft-compat bridge to the optional {@code paraglider} mod.
 *
 * <p>When Paraglider is installed and its stamina is enabled in {@link MovesConfig}, Recrafted's
 * stamina costs and refunds are applied to Paraglider's own {@link Stamina}/{@link Movement}
 * capabilities. Every entry point falls back to a neutral result when the mod is absent or a
 * call fails.</p>
 *
 * <p>Recrafted amounts are on a 0–100 percentage scale and are converted to Paraglider units
 * through {@code Impl.unitScale()}.</p>
 *
 * <p>The wrapper touches Paraglider types only inside {@link Impl}, which executes solely when
 * {@link #LOADED} is true, so Recrafted never even links the optional mod's classes otherwise.</p>
 */
public final class ParagliderCompat {
    public static final String MOD_ID = "paraglider";

    /**
     * Evaluated once at class initialisation, so ModList must already be populated when this class
     * is first touched.
     */
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);

    private ParagliderCompat() {}

    public static boolean isLoaded() {
        return LOADED;
    }

    /**
     * True when Paraglider should carry Recrafted's stamina. On the client this follows the local
     * wheel toggle; on the server it follows {@link MoveServer}'s per-player setting.
     */
    public static boolean usesParagliderStamina(Player p) {
        // LOADED is checked first so Impl is never reached, and Paraglider classes never load,
        // when the mod is absent.
        if (!LOADED || p == null || !MovesConfig.paragliderStamina()) return false;
        try {
            // Both the client and the server branch also require Paraglider to report a positive
            // maximum stamina. A player that is neither client-side nor a ServerPlayer depends on
            // that alone.
            return p.level().isClientSide
                    ? PlayerAnimConfig.paragliderWheel() && Impl.hasStamina(p)
                    : p instanceof ServerPlayer sp
                            ? MoveServer.usesParagliderStamina(sp) && Impl.hasStamina(p)
                            : Impl.hasStamina(p);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Refills Paraglider's stamina to its maximum and clears depletion and exhaustion. */
    public static void refillInternalStamina(Player p) {
        if (!LOADED || p == null) return;
        try {
            Impl.refillInternalStamina(p);
        } catch (Throwable ignored) {}
    }

    /** Client-only: whether the Paraglider-themed wheel should be drawn. */
    @OnlyIn(Dist.CLIENT)
    public static boolean usesParagliderWheel(Player p) {
        return usesParagliderStamina(p) && PlayerAnimConfig.paragliderWheel();
    }

    public static boolean hasEnoughStamina(Player p, float recraftedCost) {
        // A zero or negative cost is always affordable. Any failure also returns true, so
        // Recrafted moves are never blocked by a broken bridge.
        if (recraftedCost <= 0f || !usesParagliderStamina(p)) return true;
        try {
            return Impl.hasEnoughStamina(p, recraftedCost);
        } catch (Throwable t) {
            return true;
        }
    }

    public static void consumeStamina(Player p, float recraftedCost) {
        if (recraftedCost <= 0f || !usesParagliderStamina(p)) return;
        try {
            Impl.consumeStamina(p, recraftedCost);
        } catch (Throwable ignored) {}
    }

    public static void giveStamina(Player p, float recraftedAmount) {
        if (recraftedAmount <= 0f || !usesParagliderStamina(p)) return;
        try {
            Impl.giveStamina(p, recraftedAmount);
        } catch (Throwable ignored) {}
    }

    public static boolean isDepleted(Player p) {
        if (!usesParagliderStamina(p)) return false;
        try {
            return Impl.isDepleted(p);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void keepWheelVisible(Player p) {
        if (!usesParagliderStamina(p)) return;
        try {
            Impl.keepWheelVisible(p);
            // The deny flash is client state, so the server only extends the recovery delay.
            if (p.level().isClientSide) ClientImpl.triggerDenyFlash();
        } catch (Throwable ignored) {}
    }

    /**
     * Folds any open paraglider in either hand and returns Paraglider's movement state to idle,
     * resetting its fall tracking.
     */
    public static void foldParaglider(Player p) {
        if (!LOADED || p == null) return;
        try {
            Impl.foldParaglider(p);
        } catch (Throwable ignored) {}
    }

    /**
     * Lets Paraglider open again after Recrafted folds it. Moving Paraglider's fall baseline
     * above the player makes Paraglider's own open condition pass, without touching the player
     * position directly.
     */
    public static void allowReopen(Player p) {
        if (!LOADED || p == null) return;
        try {
            Impl.allowReopen(p);
        } catch (Throwable ignored) {}
    }

    /** Paraglider's live stamina expressed on Recrafted's 0–100 scale; 0 while depleted. */
    public static float toRecraftedPercent(Player p) {
        // 100 is the neutral "full" value when Paraglider does not carry stamina or the call
        // fails.
        if (!usesParagliderStamina(p)) return 100f;
        try {
            return Impl.toRecraftedPercent(p);
        } catch (Throwable t) {
            return 100f;
        }
    }

    /** Paraglider's stamina as a 0..1 fraction of its maximum; 0 while depleted. */
    public static float staminaRatio(Player p) {
        if (!usesParagliderStamina(p)) return 1f;
        try {
            return Impl.staminaRatio(p);
        } catch (Throwable t) {
            return 1f;
        }
    }

    public static boolean isParagliderItem(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()) return false;
        try {
            return Impl.isParagliderItem(stack);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isDekuLeaf(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()) return false;
        try {
            return Impl.isDekuLeaf(stack);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isItemParagliding(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()) return false;
        try {
            return Impl.isItemParagliding(stack);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True while the player is airborne and Paraglider's movement state or a held paraglider
     * item reports gliding.
     */
    public static boolean isParagliding(Player p) {
        // A grounded player short-circuits to false before any Paraglider state is read.
        if (!LOADED || p == null || p.onGround()) return false;
        try {
            return Impl.isParagliding(p);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True while the player is airborne and Paraglider reports ascending, or while paragliding
     * with upward velocity.
     */
    public static boolean isAscending(Player p) {
        if (!LOADED || p == null || p.onGround()) return false;
        try {
            return Impl.isAscending(p);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Predicate used by Paraglider's state plugin: true while sneaking in the air, or while one
     * of Recrafted's own moves or a wall slide is active on this side.
     */
    public static boolean blocksParagliding(Player p) {
        if (p == null) return false;
        // Sneaking in midair blocks gliding on both sides, before any side-specific check.
        if (!p.onGround() && p.isShiftKeyDown()) return true;
        if (p.level().isClientSide) return ClientCheck.blocks(p);
        return p instanceof ServerPlayer sp && MoveServer.hasActiveMoveOrWallSlide(sp);
    }

    /**
     * Draws Paraglider's stamina wheel with Recrafted's lag and deny-flash overlays.
     * No-op when Paraglider is absent.
     */
    @OnlyIn(Dist.CLIENT)
    public static void renderHudIfNeeded(GuiGraphics g, int w, int h) {
        if (!LOADED) return;
        try {
            ClientImpl.renderHudIfNeeded(g, w, h);
        } catch (Throwable ignored) {}
    }

    /** Client-side view of whether a Recrafted move or wall slide is currently active. */
    @OnlyIn(Dist.CLIENT)
    private static final class ClientCheck {
        static boolean blocks(Player p) {
            if (p instanceof AbstractClientPlayer cp) {
                PlayerMotion m = PlayerMotion.of(cp);
                // Move timing is measured against the client tick counter.
                int now = PlayerClient.ticks();
                // Move kind 3 counts as active for as long as it is set, regardless of its length.
                boolean move = Moves.valid(m.moveKind)
                        && (m.moveSeconds(0.0F, now) <= Moves.len(m.moveKind) || m.moveKind == 3);
                // A wall slide counts only above 0.1, so tiny residual values do not block
                // gliding.
                return move || m.wallSlide > 0.1f;
            }
            return false;
        }
    }

    /**
     * Renders the wheel only when no screen is open, and only while Paraglider wants it shown,
     * the lag bar is still catching up, or a deny flash is fading.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class ClientImpl {
        /**
         * -1 marks "not yet initialised", so the first frame snaps the lag bar to the current
         * stamina.
         */
        private static float lagUnits = -1f;
        private static float denyFlash = 0f;
        private static final RecraftedWheelRenderer WHEEL = new RecraftedWheelRenderer();

        static void triggerDenyFlash() { denyFlash = 1f; }

        static void renderHudIfNeeded(GuiGraphics g, int w, int h) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.screen != null || mc.screen instanceof DisableStaminaRender) return;
            Stamina st = Stamina.get(mc.player);
            int cur = Math.min(st.maxStamina(), st.stamina());
            if (lagUnits < 0f) lagUnits = cur;
            else if (cur < lagUnits) lagUnits = Math.max(cur, lagUnits - Math.max(3.5f, (lagUnits - cur) * 0.14f));
            else lagUnits = cur;
            // The flash fades 0.06 per frame, so a full flash lasts about 17 frames.
            if (denyFlash > 0f) denyFlash = Math.max(0f, denyFlash - 0.06f);
            // Drawing continues past Paraglider's own visibility while the lag is more than 1 unit
            // behind or a flash remains.
            if (!st.renderStaminaWheel() && lagUnits <= cur + 1f && denyFlash <= 0f) return;

            ParagliderClientSettings settings = ParagliderClientSettings.get();
            double wx = settings.staminaWheelX();
            // In third person, with the wheel configured near the screen centre (0.3 to 0.55 of
            // the width), it is moved 52 px right of centre.
            int x = (!mc.options.getCameraType().isFirstPerson() && wx >= 0.3 && wx <= 0.55)
                    ? Mth.clamp(w / 2 + 52, 11, w - 12)
                    : Mth.clamp((int) Math.round(wx * w), 11, w - 12);
            int y = Mth.clamp((int) Math.round(settings.staminaWheelY() * h), 11, h - 12);
            WHEEL.renderStamina(g, x, y, 25D);
        }

        private static final class RecraftedWheelRenderer extends InGameStaminaWheelRenderer {
            @Override
            protected void makeWheel(Player player, StaminaWheelRenderer.Wheel wheel) {
                super.makeWheel(player, wheel);
                Stamina st = Stamina.get(player);
                int max = st.maxStamina();
                int cur = Math.min(max, st.stamina());
                long ms = ParagliderUtils.ms();
                // lagUnits is shared static state advanced by renderHudIfNeeded, so it is one
                // frame's value here.
                int lag = Math.min(max, Math.round(lagUnits));

                if (st.isDepleted() && cur <= 0) {
                    // A depleted wheel blinks over at least 28 Recrafted points, or further if the
                    // lag is longer. For example, startingStamina 1000 gives a scale of 10 and 280
                    // units.
                    int flashEnd = Math.max(lag, Math.min(max, Math.round(Impl.unitScale() * 28f)));
                    wheel.fill(0, flashEnd, StaminaWheelConstants.getBlinkColor(ms, true));
                } else if (!st.isDepleted() && lag > cur + 2) {
                    wheel.fill(cur, lag, StaminaWheelConstants.getBlinkColor(ms, false));
                }
                if (denyFlash > 0f && !st.isDepleted()) {
                    // The deny flash highlights 20 Recrafted points beyond current stamina, capped
                    // at the maximum.
                    int flashTo = Math.min(max, cur + Math.round(Impl.unitScale() * 20f));
                    wheel.fill(cur, flashTo, StaminaWheelConstants.getBlinkColor(ms, true));
                }
            }
        }
    }

    /**
     * Direct (possibly Paraglider-typed) code. Every method here is only invoked when
     * {@link #LOADED} is true, so referring to Paraglider classes is safe — the JVM resolves the
     * references lazily and never touches this class otherwise.
     */
    private static final class Impl {
        /** Paraglider's private {@code PlayerMovement.setState}. */
        private static Method setStateM;
        /** Paraglider's private fall-tracking fields on {@code ServerPlayerMovement}. */
        private static Field accFallF;
        private static Field prevYF;
        private static boolean reflInit;

        /**
         * The flag is set before the lookups, so a failed lookup is never retried. Failed members
         * stay null, and every caller checks for null.
         */
        private static void initReflection() {
            if (reflInit) return;
            reflInit = true;
            try {
                setStateM = PlayerMovement.class.getDeclaredMethod("setState", PlayerState.class);
                setStateM.setAccessible(true);
            } catch (Throwable ignored) {}
            try {
                accFallF = ServerPlayerMovement.class.getDeclaredField("accumulatedFallDistance");
                accFallF.setAccessible(true);
                prevYF = ServerPlayerMovement.class.getDeclaredField("prevY");
                prevYF.setAccessible(true);
            } catch (Throwable ignored) {}
        }

        /** Paraglider stamina units per Recrafted percentage point. */
        static float unitScale() {
            int start = Cfg.get().startingStamina();
            // For example, startingStamina 1000 gives 10 units per point. A non-positive setting
            // falls back to 10.
            return start > 0 ? start / 100f : 10f;
        }

        /** Cost-stable conversion so repeated partial refunds cannot round to zero. */
        static int toUnits(float recraftedAmount) {
            if (recraftedAmount <= 0f) return 0;
            // Any positive amount yields at least 1 unit. For example, 0.04 × 10 = 0.4 would round
            // to 0 but becomes 1.
            return Math.max(1, Math.round(recraftedAmount * unitScale()));
        }

        static boolean hasStamina(Player p) {
            Stamina st = Stamina.get(p);
            return st != null && st.maxStamina() > 0;
        }

        static boolean hasEnoughStamina(Player p, float recraftedCost) {
            Stamina st = Stamina.get(p);
            if (st.isDepleted()) return false;
            // Only 60% of the cost has to be available for the move to start.
            int needed = toUnits(recraftedCost * 0.60f);
            return st.stamina() >= needed;
        }

        static void consumeStamina(Player p, float recraftedCost) {
            Stamina st = Stamina.get(p);
            Movement mv = Movement.get(p);
            int units = toUnits(recraftedCost);
            if (units <= 0) return;
            st.takeStamina(units, false, false);
            // Spending holds recovery off for at least 18 ticks, and at least 24 when stamina is
            // drained.
            int delay = Math.max(mv.recoveryDelay(), 18);
            mv.setRecoveryDelay(delay);
            if (st.stamina() <= 0) {
                st.setDepleted(true);
                mv.setRecoveryDelay(Math.max(delay, 24));
                if (mv instanceof ServerPlayerMovement spm) spm.resetPanicParaglidingState();
            }
            // Server-side changes are flagged so Paraglider syncs them to the client.
            if (mv instanceof ServerPlayerMovement spm) spm.markMovementChanged();
        }

        static void giveStamina(Player p, float recraftedAmount) {
            Stamina st = Stamina.get(p);
            Movement mv = Movement.get(p);
            int units = toUnits(recraftedAmount);
            if (units <= 0) return;
            st.giveStamina(units, false);
            // Reaching the cap clears depletion.
            if (st.isDepleted() && st.stamina() >= st.maxStamina()) st.setDepleted(false);
            if (mv instanceof ServerPlayerMovement spm) spm.markMovementChanged();
        }

        static void refillInternalStamina(Player p) {
            Stamina st = Stamina.get(p);
            if (st == null) return;

            boolean changed = false;
            if (st.isDepleted()) {
                st.setDepleted(false);
                // A full refill also removes the exhaustion effect.
                ParagliderUtils.removeExhaustion(p);
                changed = true;
            }
            // Tops stamina up by exactly the missing amount. Nothing is given when stamina is
            // already at or above the maximum.
            int diff = st.maxStamina() - st.stamina();
            if (diff > 0) {
                st.giveStamina(diff, false);
                changed = true;
            }
            // Only the server movement implementation is flagged for syncing, and only when
            // something actually changed.
            if (changed && Movement.get(p) instanceof ServerPlayerMovement spm) {
                spm.markMovementChanged();
            }
        }

        static boolean isDepleted(Player p) {
            Stamina st = Stamina.get(p);
            // Zero stamina counts as depleted even if the flag is not yet set.
            return st.isDepleted() || st.stamina() <= 0;
        }

        /** Extends Paraglider's recovery delay so its wheel stays visible. */
        static void keepWheelVisible(Player p) {
            Movement mv = Movement.get(p);
            mv.setRecoveryDelay(Math.max(mv.recoveryDelay(), 14));
        }

        static void foldParaglider(Player p) {
            ItemStack main = p.getMainHandItem();
            if (main.getItem() instanceof Paraglider pg && pg.isParagliding(main)) {
                pg.setParagliding(main, false);
            }
            ItemStack off = p.getOffhandItem();
            if (off.getItem() instanceof Paraglider pg && pg.isParagliding(off)) {
                pg.setParagliding(off, false);
            }
            Movement mv = Movement.get(p);
            Stamina st = Stamina.get(p);
            // Movement objects that support SyncMovementHandle are forced to IDLE directly, with
            // the current stamina, depletion and delay kept.
            if (mv instanceof SyncMovementHandle smh && st != null) {
                smh.syncMovement(ParagliderPlayerStates.IDLE, st.stamina(), st.isDepleted(),
                        mv.recoveryDelay(), 0d);
            } else if (mv instanceof ServerPlayerMovement spm) {
                initReflection();
                try {
                    // setState is private in Paraglider and is reached through reflection, only
                    // while the paragliding flag is set.
                    if (setStateM != null && mv.state().has(ParagliderPlayerStates.Flags.FLAG_PARAGLIDING)) {
                        setStateM.invoke(spm, ParagliderMod.instance().getLocalPlayerStateMap().getIdleState());
                        spm.markMovementChanged();
                    }
                    if (accFallF != null) accFallF.setDouble(spm, 0d);
                    // The fall accumulator is zeroed and the previous height is placed 2 blocks
                    // below the player.
                    if (prevYF != null) prevYF.setDouble(spm, p.getY() - 2d);
                } catch (Throwable ignored) {}
                // This runs even if the reflective steps above failed.
                spm.resetPanicParaglidingState();
            }
        }

        static void allowReopen(Player p) {
            // Only the server movement holds the fall-tracking fields.
            if (!(Movement.get(p) instanceof ServerPlayerMovement spm)) return;
            initReflection();
            try {
                // Small offsets rather than a large instantaneous height change.
                if (accFallF != null) accFallF.setDouble(spm, 1.6d);
                // The baseline is placed 1.6 blocks above the player, with a matching accumulated
                // fall.
                if (prevYF != null) prevYF.setDouble(spm, p.getY() + 1.6d);
            } catch (Throwable ignored) {}
        }

        static float toRecraftedPercent(Player p) {
            Stamina st = Stamina.get(p);
            if (st.isDepleted()) return 0f;
            float scale = unitScale();
            return Mth.clamp(st.stamina() / scale, 0f, 100f);
        }

        static float staminaRatio(Player p) {
            Stamina st = Stamina.get(p);
            if (st.isDepleted()) return 0f;
            // A floor of 1 avoids division by zero when the maximum is 0.
            int max = Math.max(1, st.maxStamina());
            return Mth.clamp(st.stamina() / (float) max, 0f, 1f);
        }

        static boolean isParagliderItem(ItemStack stack) {
            return stack.getItem() instanceof Paraglider;
        }

        /** A Deku Leaf is a paraglider item whose registry path contains {@code deku_leaf}. */
        static boolean isDekuLeaf(ItemStack stack) {
            if (!(stack.getItem() instanceof Paraglider)) return false;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.getItem());
            // An unregistered item has a null key and is not treated as a Deku Leaf.
            return key != null && key.getPath().contains("deku_leaf");
        }

        static boolean isItemParagliding(ItemStack stack) {
            return stack.getItem() instanceof Paraglider pg && pg.isParagliding(stack);
        }

        static boolean isParagliding(Player p) {
            Movement mv = Movement.get(p);
            if (mv.state().has(ParagliderPlayerStates.Flags.FLAG_PARAGLIDING)) return true;
            // Fall back to the held item's own paragliding flag.
            return isItemParagliding(p.getMainHandItem()) || isItemParagliding(p.getOffhandItem());
        }

        static boolean isAscending(Player p) {
            Movement mv = Movement.get(p);
            if (mv.state().has(ParagliderPlayerStates.Flags.FLAG_ASCENDING)) return true;
            // Upward motion while gliding also counts as ascending.
            return isParagliding(p) && p.getDeltaMovement().y > 0.05D;
        }
    }
}
