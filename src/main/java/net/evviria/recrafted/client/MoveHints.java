/*
 * Runs the move tutorial and the crosshair move cues for the local player. tick runs once per
 * client tick. It reads the stored tutorial step, shows the current tip at intervals and advances
 * the step. A step advances when used() has flagged the tip's move or when a timeout passes. The
 * same tick finds a dazed target in front of the player, checks the kick chain window and the
 * player's own dazed state. It plays sounds when these start and eases three fade values. OVERLAY
 * only reads that shared static state each frame to draw the finisher corners, the chain brackets
 * and the amber edge frame.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.Moves;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * First-steps coaching. A small ordered list of tips the player works through:
 *   kick -> chain -> dodge -> shove -> parry -> air -> finisher -> guide.
 *   The progress is remembered (TUTORIAL_STEP in the config) so finished tips do not return.
 *
 * Also draws the finisher marker, the chain marker and the dazed frame, and plays their cues.
 * All of it can be turned off in the settings.
 */
public final class MoveHints {
    private MoveHints() {
    }

    /**
     * Entity id of the current finisher target, -1 when there is none; a different id counts as a
     * new appearance.
     */
    private static int lastTarget = -1;
    /**
     * Tick when the current target appeared; OVERLAY closes the marker in over the 6 ticks after
     * it.
     */
    private static int finisherSince = -1000;
    /**
     * Tick of the last chain sound, so the sound plays at most once per 10 ticks; -1000 lets the
     * first one play at once.
     */
    private static int lastChainCue = -1000;
    /**
     * Appearance counters; the text labels show only while chainShown is at most 3 and
     * finisherShown at most 5, and restart zeroes both.
     */
    private static int chainShown, finisherShown;
    // tutorial state
    private static int tipAt = -1;
    /**
     * Tick the tip text was last sent; -1000 lets a new tip show as soon as its tipAt is reached.
     */
    private static int tipShownAt = -1000;
    /**
     * Values from the previous tick, so sounds fire only on the tick a state starts or ends.
     */
    private static boolean chainWas, dazedWas;
    private static boolean usedSinceTip;   // did the player do the current tip's move yet
    /**
     * Each stays within 0..1, moving by a fixed step per tick; OVERLAY draws only while a fade is
     * above 0, so markers fade out after their cause ends.
     */
    private static float finisherFade, chainFade, dazedFade;

    /** Stored step value once all tips are done. */
    private static final int TIP_DONE = 99;
    // step index -> (i18n suffix, the move byte that "completes" it, -1 = none). 0 = kick.
    private static final Object[][] TIPS = {
            {"kick", (byte) 0},
            {"chain", (byte) 15},
            {"dodge", (byte) 7},    // also satisfied by move 8 (handled below)
            {"shove", (byte) 6},
            {"parry", (byte) 9},
            {"air", (byte) -1},
            {"finisher", (byte) -1},
            {"guide", (byte) -1},
    };

    /** (Re)start the tutorial from the beginning, e.g. after resetting progress. */
    public static void restart() {
        // Schedules the first tip 40 ticks from now; the stored step is not touched here, so the
        // caller sets it.
        tipAt = PlayerClient.ticks() + 40;
        tipShownAt = -1000;
        usedSinceTip = false;
        chainShown = 0;
        finisherShown = 0;
    }

    /** Notify the tutorial that the local player performed a move. */
    static void used(byte move) {
        // Any step at or past the end, including TIP_DONE, records nothing.
        int step = step();
        if (step >= TIPS.length) {
            return;
        }
        byte want = (Byte) TIPS[step][1];
        // A roll also satisfies the dodge tip; a move made during the delay before a tip appears
        // still counts, since only the step is checked.
        if (move == want || (move == Moves.ROLL && want == Moves.DODGE)) {
            usedSinceTip = true;
        }
    }

    /**
     * A config that cannot be read counts as finished, so no tips show.
     */
    private static int step() {
        try {
            return PlayerAnimConfig.TUTORIAL_STEP.get();
        } catch (Exception e) {
            return TIP_DONE;
        }
    }

    /**
     * Failures are ignored; in that case step() keeps returning whatever the config holds.
     */
    private static void advance(int step) {
        try {
            PlayerAnimConfig.TUTORIAL_STEP.set(step);
            PlayerAnimConfig.SPEC.save();
        } catch (Exception e) {
        }
    }

    private static Component key(KeyMapping mapping) {
        return mapping.m_90863_();
    }

    /**
     * Returns early when there is no player or level, leaving every fade and counter as it was.
     */
    static void tick(Minecraft mc, int now) {
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            return;
        }
        boolean on = PlayerAnimConfig.hints() && MoveServer.enabled()
                && MovesNetwork.serverHasMod() && !player.m_5833_();
        // -- tutorial flow
        int step = step();
        if (on && step < TIPS.length && mc.f_91080_ == null) {
            // tipAt starts at -1, so the first eligible tick schedules the first tip 100 ticks
            // later.
            if (tipAt < 0) {
                tipAt = now + 100;
            }
            // The text is re-sent every 71 ticks or more while a tip is active, for example at
            // 200, then 271.
            if (now >= tipAt && now - tipShownAt > 70) {
                String id = (String) TIPS[step][0];
                // The bound key texts become the translation arguments; "air" takes two, and
                // "guide" takes none.
                Object[] a = switch (id) {
                    case "kick", "chain", "finisher" -> new Object[]{key(MoveClient.KICK)};
                    case "dodge" -> new Object[]{key(MoveClient.DODGE)};
                    case "shove" -> new Object[]{key(MoveClient.SHOVE)};
                    case "parry" -> new Object[]{key(MoveClient.PARRY)};
                    case "air" -> new Object[]{key(mc.f_91066_.f_92089_), key(MoveClient.DODGE)};
                    default -> new Object[0];
                };
                player.m_5661_(Component.m_237110_("hint.recrafted_moves." + id, a)
                        .m_130940_(ChatFormatting.GRAY), true);
                tipShownAt = now;
            }
            // advance once the move was done, or after a timeout (long for tips that wait for a
            // move, short for tips that are just a nudge)
            boolean waits = (Byte) TIPS[step][1] != (byte) -1;
            // For example, with tipAt at 300, a move tip gives up at tick 1501 (1201 > 1200), and
            // a nudge tip at tick 441.
            int since = tipAt > 0 ? now - tipAt : 0;
            if (now >= tipAt && (waits && usedSinceTip || since > (waits ? 1200 : 140))) {
                // After the last tip the stored value becomes TIP_DONE rather than TIPS.length.
                // The next tip waits 50 ticks, and only tips completed by a move play the chime.
                advance(step + 1 >= TIPS.length ? TIP_DONE : step + 1);
                usedSinceTip = false;
                tipAt = now + 50;
                tipShownAt = -1000;
                if (waits) {
                    player.m_6330_(MovesSounds.P_CHAIN_READY.get(), SoundSource.PLAYERS, 0.35F, 1.4F);
                }
            }
        }

        // -- crosshair / chain / finisher: constant cues, independent of the tutorial
        boolean dazedSelf = MoveClient.DAZED.getOrDefault(player.m_19879_(), 0L) > now;
        // No target while the cues are off or the player is dazed; otherwise front() gets the
        // range 3.2, the value 0.5 and a filter for entities whose dazed-until tick is still
        // ahead.
        LivingEntity target = on && !dazedSelf
                ? MoveServer.front(player, 3.2, 0.5,
                        e -> MoveClient.DAZED.getOrDefault(e.m_19879_(), 0L) > now) : null;
        if (target != null) {
            // Only a change of target restarts the marker, counts an appearance and plays the
            // sound; the same target over many ticks stays silent.
            if (target.m_19879_() != lastTarget) {
                lastTarget = target.m_19879_();
                finisherSince = now;
                finisherShown++;
                player.m_6330_(MovesSounds.P_FINISHER_READY.get(), SoundSource.PLAYERS, 0.55F, 1.0F);
            }
        } else {
            lastTarget = -1;
        }
        // Fades in over 4 ticks and out over 5.
        finisherFade = Mth.m_14036_(finisherFade + (target != null ? 0.25F : -0.2F), 0.0F, 1.0F);

        PlayerMotion motion = PlayerMotion.of(player);
        // chain window: a kick past its impact point, or a kick that ended at most 14 ticks ago
        boolean chain = on && (motion.moveKind == Moves.KICK && motion.moveSeconds(0.0F, now) >= Moves.IMPACT[Moves.KICK]
                || motion.lastMove == Moves.KICK && now - motion.lastMoveEnd <= 14 && motion.moveKind == -1);
        // The counter grows on every start of the window, but the sound is throttled to one per 10
        // ticks.
        if (chain && !chainWas) {
            chainShown++;
            if (now - lastChainCue > 10) {
                lastChainCue = now;
                player.m_6330_(MovesSounds.P_CHAIN_READY.get(), SoundSource.PLAYERS, 0.4F, 1.1F);
            }
        }
        chainWas = chain;
        // Fades in over 2 ticks and out over 4.
        chainFade = Mth.m_14036_(chainFade + (chain ? 0.5F : -0.25F), 0.0F, 1.0F);

        // recovery chime: the moment you come out of the dazed state
        if (dazedWas && !dazedSelf && player.m_6084_()) {
            player.m_6330_(MovesSounds.P_RECOVER.get(), SoundSource.PLAYERS, 0.6F, 1.0F);
        }
        dazedWas = dazedSelf;
        // Fades in over 5 ticks and out over about 13.
        dazedFade = Mth.m_14036_(dazedFade + (dazedSelf ? 0.2F : -0.08F), 0.0F, 1.0F);
    }

    /**
     * Drawn each frame from what tick left behind; partialTick smooths the pulses between ticks.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        // Only the two crosshair markers need firstPerson; the dazed frame is drawn in any view.
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        int cx = PlayerFx.crossX(width), cy = PlayerFx.crossY(height);
        int now = PlayerClient.ticks();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (finisherFade > 0.0F && firstPerson) {
            float alpha = finisherFade;
            // beat swings between 0 and 1 at 0.32 radians per tick, a period of about 20 ticks.
            float beat = 0.5F + 0.5F * Mth.m_14031_((now + partialTick) * 0.32F);
            // close goes from 1 to 0 over 6 ticks, so the corners start about 6 pixels wider and
            // settle at a radius of 7 to 8.
            float close = 1.0F - PlayerAnim.smooth(Math.min(1.0F, (now - finisherSince + partialTick) / 6.0F));
            int r = 7 + (int) (close * 6.0F + beat * 1.5F);
            // The alpha peaks at 240 when fully faded in on a full beat, ORed onto a fixed colour.
            int col = ((int) (alpha * (150.0F + 90.0F * beat)) << 24) | 0xD83A2E;
            // sx and sy take -1 and 1, giving four corners. Each corner has a horizontal and a
            // vertical 4-pixel stroke pointing back toward the centre, and min/max keep each
            // rectangle ordered whatever the sign.
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    int x = cx + sx * r, y = cy + sy * r;
                    graphics.m_280509_(Math.min(x, x - sx * 3), y, Math.max(x, x - sx * 3) + 1, y + 1, col);
                    graphics.m_280509_(x, Math.min(y, y - sy * 3), x + 1, Math.max(y, y - sy * 3) + 1, col);
                }
            }
            if (finisherShown <= 5) {
                graphics.m_280653_(mc.f_91062_,
                        Component.m_237110_("hint.recrafted_moves.finisher_cue", key(MoveClient.KICK)),
                        cx, cy + r + 6, ((int) (alpha * 220.0F)) << 24 | 0xF06A55);
            }
        }
        if (chainFade > 0.0F && firstPerson) {
            // Brackets 11 pixels either side of the crosshair: a 9-pixel bar with 3-pixel arms at
            // its top and bottom.
            int alpha = ((int) (chainFade * 190.0F)) << 24;
            int col = alpha | 0xFFFFFF;
            int r = 11;
            graphics.m_280509_(cx - r, cy - 4, cx - r + 1, cy + 5, col);
            graphics.m_280509_(cx - r, cy - 4, cx - r + 3, cy - 3, col);
            graphics.m_280509_(cx - r, cy + 4, cx - r + 3, cy + 5, col);
            graphics.m_280509_(cx + r, cy - 4, cx + r + 1, cy + 5, col);
            graphics.m_280509_(cx + r - 2, cy - 4, cx + r + 1, cy - 3, col);
            graphics.m_280509_(cx + r - 2, cy + 4, cx + r + 1, cy + 5, col);
            if (chainShown <= 3) {
                graphics.m_280653_(mc.f_91062_,
                        Component.m_237110_("hint.recrafted_moves.chain_cue", key(MoveClient.KICK)),
                        cx, cy - 18, alpha | 0xE8F4F8);
            }
        }
        // dazed vignette: a pulsing amber frame around the screen edges
        if (dazedFade > 0.0F) {
            float pulse = 0.6F + 0.4F * Mth.m_14031_((now + partialTick) * 0.25F);
            // Frame thickness is 1/22 of the smaller screen side, at least 4; for example, a
            // height of 480 gives 21 rows.
            int band = Math.max(4, Math.min(width, height) / 22);
            graphics.m_286007_(() -> {
                for (int i = 0; i < band; i++) {
                    // The falloff is quadratic from the edge inward: row 0 gets full strength (38
                    // × pulse × fade), and rows near the inner end approach 0.
                    int rowAlpha = (int) (dazedFade * pulse * 38.0F * (band - i) * (band - i) / (band * band));
                    int col = (rowAlpha << 24) | 0xE0A030;
                    graphics.m_280509_(0, i, width, i + 1, col);
                    graphics.m_280509_(0, height - i - 1, width, height - i, col);
                    // The side columns start at i+1 and stop at height-i-1, so they do not overlap
                    // the top and bottom rows drawn for the same i.
                    graphics.m_280509_(i, i + 1, i + 1, height - i - 1, col);
                    graphics.m_280509_(width - i - 1, i + 1, width - i, height - i - 1, col);
                }
            });
        }
        RenderSystem.disableBlend();
    };
}
