/*
 * Draws a full-screen progression sheet for the moves system, plus the small inventory icon that
 * opens it. Everything it shows comes from MoveProgression's client snapshots: XP per attribute,
 * quest counters, the unlocked bitmask and the mode flag. The init method fixes the layout once.
 * Each frame, render walks the tier-and-card sequence again to measure the content height, find
 * the hovered card and draw; it stores hover indices and tab bounds that the mouse handlers read
 * afterwards. Entry animations run from animStartMs, which init, mode toggles, filter changes and
 * resets all restart, and mode or reset actions change client state first and are sent to the
 * server only when it has the mod.
 */
package net.evviria.recrafted.client;

import java.util.Locale;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.moves.MoveProgression;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Every technique is addressed by an index from 0 to 11. That index is used both as an array index
 * into the MoveProgression tables and as a bit position in unlockedMask and highlightedMask, so
 * twelve is hard-coded in every loop below.
 */
public class ProgressionScreen extends Screen {
    /**
     * Screen that m_7379_ switches back to; for the inventory icon this is the container screen
     * that created the button.
     */
    private final Screen parent;
    /**
     * Kept so that render can subtract the button's real width when it trims the header text, and
     * so the click handler can relabel it.
     */
    private Button modeBtn;
    /**
     * Vertical offset of the right-hand card list in pixels. It is a double so wheel and drag
     * input keep fractions, and render clamps it to 0..maxScroll every frame.
     */
    private double scroll;
    /**
     * Set by render as content height minus view height, floored at 0. A value of 0 disables the
     * wheel handler, the scrollbar and the scrollbar click zone.
     */
    private int maxScroll;
    /**
     * Vertical bounds of both panels, fixed in init: the top is 30 and the bottom is the screen
     * height minus 25.
     */
    private int listTop;
    private int listBottom;
    /**
     * Horizontal bounds of the right-hand ledger panel. render derives the left panel width back
     * from rightX, so init must run before the first frame.
     */
    private int rightX;
    private int rightW;

    /**
     * Set by a left click in the scrollbar strip and cleared on any mouse release; while set,
     * drags move the list.
     */
    private boolean draggingScrollbar;
    /**
     * Hover indices are recomputed from -1 on every frame in render and read later by the click
     * and tooltip code, so clicks act on what the last frame saw.
     */
    private int hoveredAttr = -1;
    private int hoveredTech = -1;
    /**
     * A value of -1 means no frame has recorded the pointer yet. The first render stores the
     * position, and later frames compare against it.
     */
    private int lastMouseX = -1;
    private int lastMouseY = -1;
    /**
     * Hover highlights, tooltips and card clicks stay off until the pointer moves or any click
     * happens. Without this, a cursor already resting over a card when the screen opens would show
     * a tooltip straight away.
     */
    private boolean mouseMovedSinceOpen = false;

    // Filtro por categoría (0 = Todo, 1 = Combate, 2 = Parkour)
    private int filterTab = 0;
    /**
     * Left edge and width of each filter tab, written during render and hit-tested in m_6375_. A
     * click before the first frame finds zeros here.
     */
    private final int[] tabBoundsX = new int[3];
    private final int[] tabBoundsW = new int[3];

    // El reset requiere un segundo click dentro de una ventana de 4s
    private long resetConfirmUntil = 0L;

    // Animaciones UI: timestamp de apertura (barras de progreso se "llenan" desde 0)
    private long animStartMs = 0L;
    // Cards recién desbloqueadas — se resaltan al re-entrar al sheet
    private int highlightedMask = 0;

    // Colores por atributo: resistencia, boxeo, artes marciales, defensa, agilidad
    public static final int[] ATTR_COLORS = {0xFF34D399, 0xFFF59E0B, 0xFFF43F5E, 0xFF38BDF8, 0xFFA78BFA};
    /**
     * Lighter text variants, indexed by the same attribute number as ATTR_COLORS.
     */
    public static final int[] ATTR_TEXT_COLORS = {0xFF6EE7B7, 0xFFFDE68A, 0xFFFDA4AF, 0xFFBAE6FD, 0xFFDDD6FE};

    public ProgressionScreen(Screen parent) {
        super(Component.m_237115_("screen.recrafted_moves.prog.title"));
        this.parent = parent;
    }

    /**
     * Builds the 13x13 icon button placed at a fixed offset inside a container screen; pressing it
     * opens this sheet with that container as parent.
     */
    public static Button createInventoryButton(AbstractContainerScreen<?> inv) {
        Button btn = new Button(inv.getGuiLeft() + 61, inv.getGuiTop() + 9, 13, 13, Component.m_237119_(),
                b -> Minecraft.m_91087_().m_91152_(new ProgressionScreen(inv)),
                supplier -> supplier.get()) {
            // The widget draw is overridden completely, so nothing of the default button look is
            // drawn.
            @Override
            public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
                // Position is reapplied from the container's current gui left and top every frame,
                // so the icon follows the container if it moves after the button was made.
                this.m_252865_(inv.getGuiLeft() + 61);
                this.m_253211_(inv.getGuiTop() + 9);
                // Hover is recomputed by hand because the default draw path, which would normally
                // update it, is replaced here.
                this.f_93622_ = mx >= this.m_252754_() && my >= this.m_252907_()
                        && mx < this.m_252754_() + this.f_93618_ && my < this.m_252907_() + this.f_93619_;
                int x = this.m_252754_();
                int y = this.m_252907_();
                boolean prog = MoveProgression.isClientProgressionMode();
                int[] xp = MoveProgression.clientXpSnapshot();
                int mask = MoveProgression.clientUnlockedMaskSnapshot();
                // In full mode the icon always shows 100 percent rather than an XP-based figure.
                int pct = prog ? MoveProgression.overallCompletionPct(xp, mask) : 100;
                boolean unread = MoveProgression.hasUnreadUnlock();
                // Icono gráfico: marco + barras coloreadas + progreso global.
                // Marco dorado al hover, color por modo, punto parpadeante si hay
                // cambios sin revisar.
                int bg = this.f_93622_ ? 0xF01E293B : 0xE80F172A;
                int border = this.f_93622_ ? 0xFFFFD166
                        : unread ? 0xFFF59E0B : prog ? 0xFF34D399 : 0xFF64748B;
                g.m_280509_(x, y, x + 13, y + 13, bg);
                drawBorder(g, x, y, 13, 13, border);
                int barCol1 = prog ? 0xFF38BDF8 : 0xFF94A3B8;
                int barCol2 = prog ? 0xFF34D399 : 0xFFCBD5E1;
                int barCol3 = 0xFFFFD166;
                g.m_280509_(x + 2, y + 6, x + 4, y + 9, barCol1);
                g.m_280509_(x + 2, y + 6, x + 4, y + 7, 0xFFBAE6FD);
                g.m_280509_(x + 5, y + 4, x + 7, y + 9, barCol2);
                g.m_280509_(x + 5, y + 4, x + 7, y + 5, 0xFFA7F3D0);
                g.m_280509_(x + 8, y + 2, x + 10, y + 9, barCol3);
                g.m_280509_(x + 8, y + 2, x + 10, y + 3, 0xFFFEF08A);
                g.m_280509_(x + 2, y + 10, x + 11, y + 11, 0xFF070B12);
                // The nine-pixel bottom bar maps percent to pixels and keeps at least one pixel
                // filled. For example, 50 percent gives round(4.5) = 5 pixels, and 0 percent still
                // gives 1.
                int fillW = Mth.m_14045_(Math.round(pct * 9f / 100f), 1, 9);
                g.m_280509_(x + 2, y + 10, x + 2 + fillW, y + 11, prog ? 0xFF34D399 : 0xFFFFD166);
                if (unread) {
                    // PlayerClient.ticks() divided by 5 flips parity every five ticks, so the dot
                    // alternates between two colours at that rate.
                    boolean pulse = (PlayerClient.ticks() / 5 % 2) == 0;
                    int dotCol = pulse ? 0xFFFFEA79 : 0xFFF59E0B;
                    g.m_280509_(x + 9, y - 1, x + 14, y + 4, 0xFF090D16);
                    g.m_280509_(x + 10, y, x + 13, y + 3, dotCol);
                }
            }
        };
        // The tooltip component is computed once, when the button is built, so its mode name and
        // percent reflect the state at that moment.
        btn.m_257544_(Tooltip.m_257550_(inventoryButtonTooltip()));
        return btn;
    }

    // Tooltip del icono — construido con translatables para localizar y traducir.
    private static Component inventoryButtonTooltip() {
        // Uses the same rule as the icon: the completion percent is XP-based only in progression
        // mode, otherwise it is fixed at 100.
        boolean prog = MoveProgression.isClientProgressionMode();
        int pct = prog ? MoveProgression.overallCompletionPct(
                MoveProgression.clientXpSnapshot(), MoveProgression.clientUnlockedMaskSnapshot()) : 100;
        Component modeName = Component.m_237115_(prog
                ? "screen.recrafted_moves.prog.mode.progression"
                : "screen.recrafted_moves.prog.mode.full")
                .m_130940_(prog ? ChatFormatting.GREEN : ChatFormatting.AQUA);
        // The percent is passed as a preformatted string such as "42%", so the translation only
        // places it.
        return Component.m_237110_("screen.recrafted_moves.prog.inv_button.tip", modeName, pct + "%");
    }

    // Toggle compartido: optimista en cliente; se envía al servidor si tiene el mod,
    // si no se guarda en la config local.
    public static void toggleProgressionMode() {
        // The local flag flips before any network or config work, so the UI updates at once
        // whatever the server does.
        boolean next = !MoveProgression.isClientProgressionMode();
        MoveProgression.setClientProgressionModeOptimistic(next);
        if (MovesNetwork.serverHasMod()) {
            // A mod-enabled server gets the new value as a ProgressionModeToggle packet; the local
            // config is left untouched in that case.
            MovesNetwork.toServer(new MovePackets.ProgressionModeToggle(next));
        } else {
            // Without the mod on the server, the choice goes into the local config and is saved.
            // Any exception from set or save is swallowed, leaving only the optimistic flag
            // changed.
            try {
                MovesConfig.PROGRESSION_MODE.set(next);
                MovesConfig.SPEC.save();
            } catch (Exception ignored) {}
        }
    }

    // Etiqueta canónica del botón modo — usada también desde el screen al togglear.
    public static Component modeButtonLabel() {
        // Called again after every toggle so that the button text reflects the flag that
        // toggleProgressionMode just flipped.
        boolean prog = MoveProgression.isClientProgressionMode();
        return Component.m_237110_("screen.recrafted_moves.prog.mode", Component.m_237115_(prog
                ? "screen.recrafted_moves.prog.mode.progression"
                : "screen.recrafted_moves.prog.mode.full")
                .m_130940_(prog ? ChatFormatting.GREEN : ChatFormatting.AQUA));
    }

    // Categorías de filtro sobre el atributo (Endurance/Boxing/Martial/Defense/Agility):
    // Combate = Boxing+Martial+Defense (attr 1,2,3), Parkour = Endurance+Agility (attr 0,4)
    // más la técnica 3.
    public static boolean matchesFilterTab(int techId, int tab) {
        // Tab 1 keeps techniques whose attribute is 1, 2 or 3. Any other tab value except 2,
        // including 0, passes every technique.
        if (tab == 1) {
            int attr = MoveProgression.TECH_ATTR[techId];
            return attr == 2 || attr == 1 || attr == 3;
        }
        if (tab == 2) {
            int attr = MoveProgression.TECH_ATTR[techId];
            // Tab 2 keeps attributes 0 and 4 and also technique 3 whatever its attribute. The same
            // grouping appears as the evasion flag in formatTechMasteryLine.
            return attr == 0 || attr == 4 || techId == 3;
        }
        return true;
    }

    // Título de rango del personaje según el progreso global (0-100%).
    public static int rankIndexForPct(int pct) {
        // Thresholds are inclusive lower bounds: 17 gives 0, 18 gives 1, 40 gives 2, 65 gives 3,
        // 90 and above give 4. The result picks the prog.recrafted_moves.rank.N key.
        return pct >= 90 ? 4 : pct >= 65 ? 3 : pct >= 40 ? 2 : pct >= 18 ? 1 : 0;
    }

    /**
     * Runs whenever the screen is initialised. It consumes the unread and recently-unlocked flags,
     * resets the per-session interaction state, lays out the panels and adds the buttons.
     */
    @Override
    protected void m_7856_() {
        // Al revisar la pantalla se consume el indicador de "cambio pendiente".
        MoveProgression.clearUnreadUnlock();
        // Los desbloqueos recientes se resaltan y se auto-scrollea a su card una vez.
        int recent = MoveProgression.recentlyUnlockedMask();
        if (recent != 0) {
            // Recent unlocks are ORed in, so highlights pile up across re-openings of the same
            // screen object. Only the reset action clears them.
            highlightedMask |= recent;
            MoveProgression.clearRecentlyUnlockedMask();
        }
        animStartMs = System.currentTimeMillis();
        draggingScrollbar = false;
        resetConfirmUntil = 0L;
        lastMouseX = -1;
        lastMouseY = -1;
        mouseMovedSinceOpen = false;

        int cx = this.f_96543_ / 2;
        // Ancho total limitado a 468 px; el panel izquierdo ocupa ~40% (entre 150 y 180 px).
        int totalW = Math.min(this.f_96543_ - 16, 468);
        int leftX = cx - totalW / 2;
        int leftW = Math.min(180, Math.max(150, (int)(totalW * 0.40f)));
        this.rightX = leftX + leftW + 8;
        this.rightW = totalW - leftW - 8;
        this.listTop = 30;
        this.listBottom = this.f_96544_ - 25;

        // The mode button takes at most 156 pixels, or half the total width if that is smaller,
        // and sits 4 pixels in from the right edge of the header.
        int modeW = Math.min(156, totalW / 2);
        // The click handler toggles the mode, restarts the fill animation because the shown
        // percentages change between modes, then relabels the button from the new flag.
        this.modeBtn = this.m_142416_(Button.m_253074_(modeButtonLabel(), b -> {
            toggleProgressionMode();
            // Re-trigger fill-in de barras al switchear modo (el % cambia).
            this.animStartMs = System.currentTimeMillis();
            b.m_93666_(modeButtonLabel());
        }).m_252987_(leftX + totalW - modeW - 4, 6, modeW, 18)
          .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.recrafted_moves.prog.mode.tip")))
          .m_253136_());
        // The three bottom buttons are 100 pixels wide at cx-155, cx-50 and cx+55, leaving 5-pixel
        // gaps centred on the screen.
        int by = this.f_96544_ - 22;
        // Fila inferior: guía, cerrar y reset (100 px cada uno).
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.recrafted_moves.guide.button"),
                b -> this.f_96541_.m_91152_(new MoveGuideScreen(this)))
                .m_252987_(cx - 155, by, 100, 19).m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_())
                .m_252987_(cx - 50, by, 100, 19).m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.recrafted_moves.prog.reset"),
                b -> {
                    // Reset is a two-step action. The first click arms a 4000 ms window and shows
                    // the confirm label; a second click inside that window performs the reset. A
                    // click after the window simply re-arms it.
                    long nowMs = System.currentTimeMillis();
                    if (nowMs < this.resetConfirmUntil) {
                        // On confirm, the highlights are cleared and the animation restarts.
                        // Client progression is reset optimistically, and a mod-enabled server is
                        // sent a ProgressionModeToggle carrying the current mode and a true second
                        // argument.
                        this.resetConfirmUntil = 0L;
                        this.highlightedMask = 0;
                        this.animStartMs = nowMs;
                        MoveProgression.resetClientProgressionOptimistic();
                        if (MovesNetwork.serverHasMod()) {
                            MovesNetwork.toServer(new MovePackets.ProgressionModeToggle(MoveProgression.isClientProgressionMode(), true));
                        }
                        b.m_93666_(Component.m_237115_("screen.recrafted_moves.prog.reset"));
                    } else {
                        this.resetConfirmUntil = nowMs + 4000L;
                        b.m_93666_(Component.m_237115_("screen.recrafted_moves.prog.reset.confirm").m_130940_(ChatFormatting.YELLOW));
                    }
                })
                .m_252987_(cx + 55, by, 100, 19)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.recrafted_moves.prog.reset.tip")))
                .m_253136_());

        // Auto-scroll a la primera card resaltada: recorre tiers+cards igual que el render
        // y la centra en la vista si no cabe desde arriba.
        if (recent != 0) {
            // The filter is forced back to "all" because the position walk below does not apply
            // matchesFilterTab and must match the order render will draw.
            this.filterTab = 0;
            int unlockedMask = MoveProgression.clientUnlockedMaskSnapshot();
            int targetY = 0;
            int prevTier = -1;
            // This walk must stay in step with render: 15 pixels per tier change, then each card's
            // height plus 2. It stops at the lowest-indexed highlighted technique.
            for (int t = 0; t < MoveProgression.TECH_COUNT; t++) {
                int tier = MoveProgression.techTier(t);
                if (tier != prevTier) { targetY += 15; prevTier = tier; }
                int ch = cardHeight(t, (unlockedMask & (1 << t)) != 0);
                if ((this.highlightedMask & (1 << t)) != 0) {
                    int viewH = Math.max(40, (this.listBottom - (this.listTop + 14) - 3));
                    // A card that fits within the first view height leaves scroll at 0; otherwise
                    // the card is centred. For example, with viewH = 168, targetY = 300 and ch =
                    // 26, scroll becomes 300 - (168 - 26) * 0.5 = 229, and render later clamps
                    // this to maxScroll.
                    this.scroll = targetY + ch <= viewH ? 0 : Math.max(0, targetY - (viewH - ch) * 0.5);
                    break;
                }
                targetY += ch + 2;
            }
        }
    }

    /**
     * Both arguments are ignored and every card is 26 pixels tall. All height walks call this, so
     * changing it here keeps them consistent.
     */
    private int cardHeight(int techId, boolean unlocked) {
        // Altura uniforme para todas las cards.
        return 26;
    }

    // ease-out cubic: empieza rápido, desacelera al acercarse al target.
    private static float easeOutCubic(float u) {
        // Input is clamped to 0..1, so the negative values produced by staggered delays stay at 0
        // until their delay passes. For example, u = 0.5 gives 1 - 0.5³ = 0.875.
        float c = Mth.m_14036_(u, 0f, 1f);
        float inv = 1f - c;
        return 1f - inv * inv * inv;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        this.hoveredAttr = -1;
        this.hoveredTech = -1;

        // A first frame with sentinel values only records the pointer position; any later
        // difference marks the pointer as moved for the rest of the session.
        if (this.lastMouseX == -1 && this.lastMouseY == -1) {
            this.lastMouseX = mx;
            this.lastMouseY = my;
        } else if (mx != this.lastMouseX || my != this.lastMouseY) {
            this.mouseMovedSinceOpen = true;
        }

        // Progreso de entrada: 0 -> 1 durante ~520ms, y su curva ease-out aplicada a
        // barras + números. Las barras se hidratan visualmente sin alterar el snapshot real
        // del jugador; al terminar muestran su valor exacto.
        long nowMs = System.currentTimeMillis();
        long elapsedMs = Math.max(0L, nowMs - this.animStartMs);
        // With 260 ms elapsed, openEase = easeOutCubic(0.5) = 0.875, so a target of 80 percent
        // displays as round(70.0) = 70.
        float openEase = easeOutCubic(elapsedMs / 520f);
        // Taking the time modulo 60000 before the sine keeps the float argument small. pulseWave
        // swings between 0 and 1 with a period of roughly 1.6 seconds.
        float pulseWave = 0.5f + 0.5f * Mth.m_14031_((nowMs % 60_000L) / 260f);

        int cx = this.f_96543_ / 2;
        int totalW = Math.min(this.f_96543_ - 16, 468);
        int leftX = cx - totalW / 2;
        // Derived back from rightX so it always matches the left panel width chosen in init:
        // totalW - leftW - 8 was assigned to rightW, and rightX = leftX + leftW + 8.
        int leftW = this.rightX - leftX - 8;

        // Header — título + subtítulo (y=3..28) a la izquierda del modeBtn.
        // El ancho de texto depende del ancho real del modeBtn posicionado en m_7856_.
        g.m_280509_(leftX, 3, leftX + totalW, 28, 0xD40B101B);
        drawBorder(g, leftX, 3, totalW, 25, 0xFF26354D);
        g.m_280509_(leftX + 1, 4, leftX + totalW - 1, 5, 0x1AFFFFFF);
        g.m_280509_(leftX, 3, leftX + 3, 28, 0xFFFFD166);
        // Header text is trimmed to the space left of the mode button plus an 18-pixel margin,
        // with 80 pixels as the floor. If modeBtn is null, a fixed 168 is subtracted. With totalW
        // 464 and a 156-pixel button the limit is 290.
        int maxHeaderTextW = Math.max(80, totalW - (this.modeBtn != null ? this.modeBtn.m_5711_() + 18 : 168));
        g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, this.f_96539_.getString(), maxHeaderTextW), leftX + 8, 6, 0xFFF8FAFC);
        String subStr = Component.m_237115_("screen.recrafted_moves.prog.sub").getString();
        g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, subStr, maxHeaderTextW), leftX + 8, 16, 0xFF94A3B8);

        // Snapshots + overall
        int[] xp = MoveProgression.clientXpSnapshot();
        int[] quests = MoveProgression.clientQuestsSnapshot();
        boolean progMode = MoveProgression.isClientProgressionMode();
        int unlockedMask = MoveProgression.clientUnlockedMaskSnapshot();
        // La barra de progreso global respeta el modo: en modo completo el jugador
        // tiene todos los moves, así que muestra 100% en vez del overall basado en XP.
        int targetOverallPct = progMode ? MoveProgression.overallCompletionPct(xp, unlockedMask) : 100;
        // The displayed overall figure animates, while targetOverallPct stays exact for the rank
        // badge, so the rank never changes during the fill-in.
        int overallPct = Math.round(targetOverallPct * openEase);

        int listInnerTop = this.listTop + 14;
        // Altura total del contenido para el scroll (cada cambio de tier suma un
        // separador de 15 px; cada card suma h+2).
        int contentH = 0;
        int prevMeasTier = -1;
        for (int t = 0; t < MoveProgression.TECH_COUNT; t++) {
            if (!matchesFilterTab(t, this.filterTab)) continue;
            int tier = MoveProgression.techTier(t);
            if (tier != prevMeasTier) { contentH += 15; prevMeasTier = tier; }
            contentH += cardHeight(t, (unlockedMask & (1 << t)) != 0) + 2;
        }
        if (contentH > 0) contentH -= 2;
        // For a 240-pixel-tall screen, listBottom = 215 and listInnerTop = 44, so viewH = 168 and,
        // with the 379 above, maxScroll = 211.
        int viewH = Math.max(20, this.listBottom - listInnerTop - 3);
        this.maxScroll = Math.max(0, contentH - viewH);
        this.scroll = Mth.m_14008_(this.scroll, 0, this.maxScroll);

        // Cards narrow by 4 extra pixels when a scrollbar is needed, keeping them clear of the
        // 3-pixel thumb.
        int cardW = this.rightW - (this.maxScroll > 0 ? 12 : 8);
        int cardX = this.rightX + 4;

        if (this.mouseMovedSinceOpen) {
            // The hover scan starts at the same scrolled y as the draw loop and mirrors its tier
            // and card spacing, so the hit box matches the drawn card. It also requires the
            // pointer to be inside the visible list area, so cards scrolled under the header
            // cannot be hovered.
            int scanY = listInnerTop + 1 - (int) Math.round(this.scroll);
            int prevScanTier = -1;
            for (int t = 0; t < MoveProgression.TECH_COUNT; t++) {
                if (!matchesFilterTab(t, this.filterTab)) continue;
                int tier = MoveProgression.techTier(t);
                if (tier != prevScanTier) { scanY += 15; prevScanTier = tier; }
                int ch = cardHeight(t, (unlockedMask & (1 << t)) != 0);
                if (my >= listInnerTop && my <= this.listBottom && mx >= cardX && mx <= cardX + cardW
                        && my >= scanY && my < scanY + ch) {
                    this.hoveredTech = t;
                    break;
                }
                scanY += ch + 2;
            }
        }
        // Preview: la card con hover manda; sin hover, se muestra la técnica resaltada
        // de mayor índice.
        int previewTech = this.hoveredTech;
        // With nothing hovered, the highest-index highlighted technique is previewed, because the
        // loop runs downward from 11.
        if (previewTech < 0 && this.highlightedMask != 0) {
            for (int t = MoveProgression.TECH_COUNT - 1; t >= 0; t--) {
                if ((this.highlightedMask & (1 << t)) != 0) { previewTech = t; break; }
            }
        }

        int topCardH = 53;
        g.m_280509_(leftX, this.listTop, leftX + leftW, this.listTop + topCardH, 0xDF0F172A);
        drawBorder(g, leftX, this.listTop, leftW, topCardH, 0xFF2E3F59);
        g.m_280509_(leftX + 1, this.listTop + 1, leftX + leftW - 1, this.listTop + 2, 0x24FFFFFF);

        int vpX = leftX + 4;
        int vpY = this.listTop + 4;
        int vpW = 38;
        int vpH = topCardH - 8;
        // The viewport border takes the previewed technique's attribute colour, or a neutral
        // colour when nothing is previewed.
        int vpBorder = previewTech >= 0 ? ATTR_COLORS[MoveProgression.TECH_ATTR[previewTech]] : 0xFF26354D;
        g.m_280509_(vpX, vpY, vpX + vpW, vpY + vpH, 0xF2070B12);
        drawBorder(g, vpX, vpY, vpW, vpH, vpBorder);
        // El pedestal pulsa y usa el color de atributo del preview.
        int pedPad = 5 + Math.round(pulseWave * 1.5f);
        // Masking with 0x00FFFFFF drops the alpha byte so that the two pedestal layers can OR in
        // their own alpha values.
        int pedCol = previewTech >= 0 ? (ATTR_COLORS[MoveProgression.TECH_ATTR[previewTech]] & 0x00FFFFFF) : 0x34D399;
        g.m_280509_(vpX + pedPad, vpY + vpH - 5, vpX + vpW - pedPad, vpY + vpH - 3, 0x44000000 | pedCol);
        g.m_280509_(vpX + pedPad + 3, vpY + vpH - 4, vpX + vpW - pedPad - 3, vpY + vpH - 3, 0x99000000 | pedCol);
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        float previewProg = 0f;
        if (p != null) {
            int dollX = vpX + vpW / 2;
            int dollY = vpY + vpH - 4;
            if (previewTech >= 0) {
                // Clip al rect del viewport mientras el doll anima, así no se desborda
                // del marco. Luego se pinta la progress bar bajo el pedestal para indicar
                // el avance de la animación.
                g.m_280588_(vpX + 1, vpY + 1, vpX + vpW - 1, vpY + vpH - 1);
                // The return value is used as the preview animation's progress; it is clamped to
                // 0..1 and scaled to vpW - 4, giving a 34-pixel bar.
                previewProg = MoveGuideScreen.renderMovePreviewDoll(g, dollX, dollY, 18,
                        MoveProgression.TECH_PREVIEW_MOVE[previewTech], p);
                g.m_280618_();
                int pFill = Math.round((vpW - 4) * Mth.m_14036_(previewProg, 0f, 1f));
                g.m_280509_(vpX + 2, vpY + vpH - 2, vpX + vpW - 2, vpY + vpH - 1, 0x88050811);
                if (pFill > 0) {
                    g.m_280509_(vpX + 2, vpY + vpH - 2, vpX + 2 + pFill, vpY + vpH - 1, 0xFF000000 | pedCol);
                }
            } else {
                // Without a preview, the player model is drawn instead, with look offsets taken
                // from the mouse position relative to the doll.
                InventoryScreen.m_274545_(g, dollX, dollY, 19, dollX - mx, dollY - 28 - my, p);
            }
        }

        int infoX = vpX + vpW + 6;
        int infoW = leftX + leftW - infoX - 5;
        // Título de rango del personaje (badge en la esquina derecha) según progreso global.
        int rankIdx = rankIndexForPct(targetOverallPct);
        String rankName = Component.m_237115_("prog.recrafted_moves.rank." + rankIdx).getString();
        // The rank badge is right-aligned within the info column, and the overall line is trimmed
        // to whatever space remains to its left, at least 40 pixels.
        int rankW = this.f_96547_.m_92895_(rankName) + 6;
        int rankX = infoX + infoW - rankW;
        g.m_280509_(rankX, this.listTop + 4, rankX + rankW, this.listTop + 14, 0x661E293B);
        drawBorder(g, rankX, this.listTop + 4, rankW, 10, 0x88FFD166);
        g.m_280488_(this.f_96547_, rankName, rankX + 3, this.listTop + 5, 0xFFFFD166);
        String overallStr = Component.m_237110_("screen.recrafted_moves.prog.overall", overallPct + "%").getString();
        g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, overallStr, Math.max(40, rankX - infoX - 3)),
                infoX, this.listTop + 5, 0xFFF8FAFC);
        // Contador de techs desbloqueadas.
        int unlockedCount = 0;
        // Counts set bits 0..11 of the unlocked mask; any bits above 11 are not counted.
        for (int i = 0; i < MoveProgression.TECH_COUNT; i++) {
            if ((unlockedMask & (1 << i)) != 0) unlockedCount++;
        }
        String unlStr = Component.m_237110_("screen.recrafted_moves.prog.unlocked_count", unlockedCount, MoveProgression.TECH_COUNT).getString();
        g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, unlStr, infoW), infoX, this.listTop + 17, 0xFFCBD5E1);
        int oBarY = this.listTop + 29;
        // The overall bar uses the animated percent and glowEdge true, so a partly filled bar
        // shows the bright end marker.
        drawSegmentedBar(g, infoX, oBarY, infoW, 5, overallPct, 6, progMode ? 0xFF34D399 : 0xFFFFD166, true);
        // Línea inferior: nombre de la técnica del preview si hay una; si no, el estado
        // del modo actual.
        String bottomHeroLine;
        int bottomHeroCol;
        if (previewTech >= 0) {
            String hKey = MoveProgression.TECH_KEYS[previewTech];
            bottomHeroLine = "▶ " + Component.m_237115_("prog.recrafted_moves.tech." + hKey).getString();
            bottomHeroCol = 0xFFFFD166;
        } else {
            bottomHeroLine = Component.m_237115_(progMode
                    ? "screen.recrafted_moves.prog.status.progression"
                    : "screen.recrafted_moves.prog.status.full").getString();
            bottomHeroCol = 0xFF94A3B8;
        }
        g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, bottomHeroLine, infoW),
                infoX, this.listTop + 39, bottomHeroCol);

        // The five attribute cards fill the space from just below the hero card down to
        // listBottom.
        int attrTop = this.listTop + topCardH + 3;
        // Las 5 categorías se reparten hasta el fondo del área (mínimo 105 px en total,
        // 20 px por card).
        int availAttrH = Math.max(105, this.listBottom - attrTop + 1);
        int attrStep = availAttrH / 5;
        int attrH = Math.max(20, attrStep - 2);
        for (int a = 0; a < MoveProgression.ATTR_COUNT; a++) {
            int ay = attrTop + a * attrStep;
            // Hover needs the session-moved flag and a pointer inside the card's own height; the
            // 2-pixel gaps between cards do not count.
            boolean hov = this.mouseMovedSinceOpen && mx >= leftX && mx <= leftX + leftW && my >= ay && my < ay + attrH;
            if (hov) this.hoveredAttr = a;
            int accent = ATTR_COLORS[a];
            int titleCol = ATTR_TEXT_COLORS[a];
            g.m_280509_(leftX, ay, leftX + leftW, ay + attrH, hov ? 0xE21E293B : 0xD40F172A);
            drawBorder(g, leftX, ay, leftW, attrH, hov ? accent : 0xFF223047);
            g.m_280509_(leftX, ay, leftX + (hov ? 4 : 3), ay + attrH, accent);
            // Cada card abre con su pequeño delay para que se lea como barrida, no como salto brusco.
            float attrEase = easeOutCubic((elapsedMs - a * 35L) / 480f);
            int aXp = xp[a];
            // Full mode shows every attribute at level 10 and 100 percent, and its bonus text is
            // computed at maxXp instead of the player's XP.
            int lv = progMode ? MoveProgression.levelFromXp(aXp) : MoveProgression.MAX_LEVEL;
            int targetLvPct = progMode ? MoveProgression.levelProgressPct(aXp) : 100;
            int lvPct = Math.round(targetLvPct * attrEase);
            String aKey = MoveProgression.ATTR_KEYS[a];
            drawAttrIcon(g, a, leftX + 6, ay + 3, accent);
            // Badge LV X/10 alineado a la derecha.
            String lvBadge = Component.m_237110_("screen.recrafted_moves.prog.lv_short",
                    lv, MoveProgression.MAX_LEVEL).getString();
            int lvBadgeW = this.f_96547_.m_92895_(lvBadge);
            g.m_280488_(this.f_96547_, lvBadge, leftX + leftW - 5 - lvBadgeW, ay + 2, 0xFFF8FAFC);
            String aTitle = Component.m_237115_("prog.recrafted_moves.attr." + aKey).getString();
            int maxAttrTitleW = Math.max(40, leftW - 26 - lvBadgeW);
            g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, aTitle, maxAttrTitleW), leftX + 18, ay + 2, titleCol);
            if (attrH >= 20) {
                String pctStr = lvPct + "%";
                int pctW = this.f_96547_.m_92895_(pctStr);
                g.m_280488_(this.f_96547_, pctStr, leftX + leftW - 5 - pctW, ay + 11, titleCol);
                // In full mode the bonus text is computed as if at maximum XP, matching the level
                // 10 display.
                String bonus = formatAttrBonus(a, progMode ? aXp : MoveProgression.maxXp());
                int maxBonusW = Math.max(36, leftW - 26 - pctW);
                g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, bonus, maxBonusW), leftX + 18, ay + 11, 0xFF94A3B8);
            }
            // Progress bar delgada (3px) en el baseline de cada card, segmentada para leer pasos.
            int barY = ay + attrH - 4;
            // The end glow stays on while the card is still animating or hovered, and otherwise
            // turns off.
            drawSegmentedBar(g, leftX + 5, barY, leftW - 10, 3, lvPct, 5, accent, (attrEase < 0.99f) || hov);
        }

        // Panel derecho: quest ledger con tabs de categoría (Todo / Combate / Parkour)
        // arriba a la derecha — el filtro acota las cards por pilar principal del atributo.
        g.m_280509_(this.rightX, this.listTop, this.rightX + this.rightW, this.listBottom, 0xC4090D16);
        drawBorder(g, this.rightX, this.listTop, this.rightW, this.listBottom - this.listTop, 0xFF2E3F59);
        g.m_280509_(this.rightX + 1, this.listTop + 1, this.rightX + this.rightW - 1, listInnerTop, 0xEE111827);
        g.m_280509_(this.rightX + 1, listInnerTop - 1, this.rightX + this.rightW - 1, listInnerTop, 0xFF26354D);
        String[] tabKeys = {"all", "combat", "parkour"};
        int tabRight = this.rightX + this.rightW - 4;
        // Tabs are laid out right to left, from tab 2 down to tab 0. Each tab's bounds are
        // recorded for the click handler, and tabRight ends just left of tab 0, which then caps
        // the ledger header width.
        for (int tab = 2; tab >= 0; tab--) {
            String tLbl = Component.m_237115_("screen.recrafted_moves.prog.tab." + tabKeys[tab]).getString();
            int tw = this.f_96547_.m_92895_(tLbl) + 8;
            int tx = tabRight - tw;
            this.tabBoundsX[tab] = tx;
            this.tabBoundsW[tab] = tw;
            boolean activeTab = this.filterTab == tab;
            // Tab hover uses the header strip's vertical range only while the session-moved flag
            // is set; the active tab keeps its own colour whether or not it is hovered.
            boolean hovTab = this.mouseMovedSinceOpen && mx >= tx && mx < tx + tw
                    && my >= this.listTop + 2 && my < listInnerTop - 1;
            g.m_280509_(tx, this.listTop + 2, tx + tw, listInnerTop - 1,
                    activeTab ? 0xFF1E3A5F : (hovTab ? 0xFF1E293B : 0x880B0F19));
            drawBorder(g, tx, this.listTop + 2, tw, listInnerTop - this.listTop - 3,
                    activeTab ? 0xFF38BDF8 : 0xFF334155);
            g.m_280488_(this.f_96547_, tLbl, tx + 4, this.listTop + 3,
                    activeTab ? 0xFFF8FAFC : 0xFF94A3B8);
            tabRight = tx - 2;
        }
        String ledgerHdr = Component.m_237115_("screen.recrafted_moves.prog.ledger_header").getString();
        int maxLedgerHdrW = Math.max(40, tabRight - (this.rightX + 6) - 4);
        g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, ledgerHdr, maxLedgerHdrW),
                this.rightX + 6, this.listTop + 3, 0xFFE2E8F0);

        // Enable scissor for the scrolled card list. Covers the zone between the panel header and
        // listBottom so cards never leak above the panel when scrolling.
        g.m_280588_(this.rightX + 1, listInnerTop, this.rightX + this.rightW - 1, this.listBottom - 1);
        int y = listInnerTop + 1 - (int) Math.round(this.scroll);
        int visibleIdx = 0;
        int prevRenderTier = -1;
        for (int t = 0; t < MoveProgression.TECH_COUNT; t++) {
            if (!matchesFilterTab(t, this.filterTab)) continue;
            int tier = MoveProgression.techTier(t);
            // Per-tier totals are recounted under the current filter, so a header's
            // "unlocked/total" shows only the cards visible in that tab.
            if (tier != prevRenderTier) {
                int tierTotal = 0, tierUnl = 0;
                for (int ti = 0; ti < MoveProgression.TECH_COUNT; ti++) {
                    if (MoveProgression.techTier(ti) == tier && matchesFilterTab(ti, this.filterTab)) {
                        tierTotal++;
                        if ((unlockedMask & (1 << ti)) != 0) tierUnl++;
                    }
                }
                // Off-screen headers are skipped but y still advances by 15, which keeps later
                // cards at the same positions the hover scan used.
                if (y + 13 >= listInnerTop && y <= this.listBottom) {
                    // Conector con el tier anterior y caja de cabecera coloreada según progreso.
                    if (prevRenderTier != -1) {
                        // The connector above a header is drawn only when a tier precedes it in
                        // this filtered list.
                        g.m_280509_(cardX + 10, y - 2, cardX + 12, y, tierUnl > 0 ? 0xFF34D399 : 0xFF334155);
                    }
                    // Three states decide the header look: every card in the tier unlocked, some
                    // unlocked, or none unlocked.
                    int tierBg = tierUnl == tierTotal ? 0xD80F242A
                            : tierUnl > 0 ? 0xD8131E30 : 0xD8111520;
                    int tierBrd = tierUnl == tierTotal ? 0xFF10B981
                            : tierUnl > 0 ? 0xFF38BDF8 : 0xFF334155;
                    g.m_280509_(cardX, y, cardX + cardW, y + 13, tierBg);
                    drawBorder(g, cardX, y, cardW, 13, tierBrd);
                    g.m_280509_(cardX, y, cardX + 3, y + 13, tierBrd);
                    String tierTitle = Component.m_237115_("screen.recrafted_moves.prog.tier." + tier).getString();
                    // El contador se alinea a la derecha y el título ocupa el resto recortado;
                    // así el header no empuja el borde en GUI scale=2 o en idiomas más largos.
                    String tierCount = tierUnl + "/" + tierTotal;
                    int tcW = this.f_96547_.m_92895_(tierCount);
                    g.m_280488_(this.f_96547_, tierCount, cardX + cardW - 5 - tcW, y + 2,
                            tierUnl == tierTotal ? 0xFF34D399 : 0xFF94A3B8);
                    g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, "◆ " + tierTitle, Math.max(40, cardW - tcW - 16)),
                            cardX + 6, y + 2, 0xFFFDE68A);
                }
                y += 15;
                prevRenderTier = tier;
            }

            boolean unlocked = (unlockedMask & (1 << t)) != 0;
            int ch = cardHeight(t, unlocked);
            // Cards outside the visible band are not drawn, yet still advance y and visibleIdx
            // below, so the stagger index counts all filtered cards, not only visible ones.
            if (y + ch >= listInnerTop && y <= this.listBottom) {
                // Conector vertical con la card anterior.
                g.m_280509_(cardX + 10, y - 2, cardX + 12, y, unlocked ? 0xFF10B981 : 0xFF334155);
                // The "new" highlight lasts 5.5 s counted from animStartMs. Because filter and
                // mode changes restart that clock, they also restart the highlight window.
                boolean newlyUnlocked = (this.highlightedMask & (1 << t)) != 0 && elapsedMs < 5500L;
                boolean hov = this.hoveredTech == t;
                int attr = MoveProgression.TECH_ATTR[t];
                int attrCol = ATTR_COLORS[attr];
                // Stagger 32ms por card para que la apertura se lea como barrido por la lista.
                float cardEase = easeOutCubic((elapsedMs - visibleIdx * 32L) / 500f);

                int bg = hov ? 0xE81E293B : newlyUnlocked ? 0xE0162C2B
                        : (unlocked ? 0xCC0D1821 : 0xCC13111C);
                int brd = hov ? 0xFFFFD166 : newlyUnlocked ? 0xFFFFD166
                        : (unlocked ? 0xFF1E4E4A : 0xFF2D3748);
                g.m_280509_(cardX, y, cardX + cardW, y + ch, bg);
                drawBorder(g, cardX, y, cardW, ch, brd);
                g.m_280509_(cardX + 1, y + 1, cardX + cardW - 1, y + 2, 0x16FFFFFF);
                // Left accent: thicker on hover, attr-colored when unlocked, amber otherwise.
                g.m_280509_(cardX, y, cardX + (hov ? 4 : 3), y + ch, unlocked ? attrCol : 0xFFD97706);

                if (newlyUnlocked) {
                    // The rim shimmer slides a 32-pixel strip along the top and bottom edges of
                    // the card once every 1400 ms, capped at the card's right edge.
                    float shU = (elapsedMs % 1400L) / 1400f;
                    int shX = cardX + 4 + Math.round(shU * Math.max(1, cardW - 36));
                    int rimCol = 0xCCFFF3B0;
                    g.m_280509_(shX, y, Math.min(cardX + cardW - 2, shX + 32), y + 1, rimCol);
                    g.m_280509_(shX, y + ch - 1, Math.min(cardX + cardW - 2, shX + 32), y + ch, rimCol);
                }

                // Icono del attr en una caja 10x10 con borde del color del attr.
                int ibX = cardX + 6, ibY = y + 2;
                g.m_280509_(ibX, ibY, ibX + 10, ibY + 10, unlocked ? 0xFF10262C : 0xFF1A1829);
                drawBorder(g, ibX, ibY, 10, 10, unlocked ? attrCol : 0xFF475569);
                drawAttrIcon(g, attr, ibX, ibY, unlocked ? attrCol : 0xFF94A3B8);

                // Unlocked → barra al 100%. Locked → readiness (quest + nivel), que también
                // se hidrata desde 0 al abrir.
                int unlockPct = MoveProgression.techUnlockProgressPct(t, xp, quests, unlockedMask);
                // Unlocked cards always target a full bar; locked cards target their readiness
                // percent, and both fill in with cardEase.
                int rawBarPct = unlocked ? 100 : unlockPct;
                int barPct = Math.round(rawBarPct * cardEase);
                int qIdx = MoveProgression.TECH_QUEST_IDX[t];
                int qGoal = MoveProgression.TECH_QUEST_GOAL[t];
                // A quest index outside the quests array counts as zero progress, and progress is
                // capped at the goal, so the displayed count never exceeds qGoal.
                int qCur = qIdx >= 0 && qIdx < quests.length ? Math.min(qGoal, quests[qIdx]) : 0;
                // Technique 0 always shows its quest as done, as does any technique already
                // unlocked.
                boolean questDone = t == 0 || qCur >= qGoal || unlocked;

                // Pill top-right con el estado de la técnica.
                String badge = formatTechBadge(t, unlocked, newlyUnlocked, progMode, xp, qCur, qGoal,
                        Math.round(unlockPct * cardEase));
                int badgeTextW = this.f_96547_.m_92895_(badge);
                int pillW = badgeTextW + 6;
                int pillX = cardX + cardW - 4 - pillW;
                int pillBg = unlocked ? (newlyUnlocked ? 0x8878350F : 0x66064E3B) : 0x66451A03;
                int pillCol = unlocked ? (newlyUnlocked ? 0xFFFFD166 : 0xFF34D399) : 0xFFFBBF24;
                g.m_280509_(pillX, y + 2, pillX + pillW, y + 12, pillBg);
                drawBorder(g, pillX, y + 2, pillW, 10, (pillCol & 0x00FFFFFF) | 0x55000000);
                g.m_280488_(this.f_96547_, badge, pillX + 3, y + 3, pillCol);

                String tKey = MoveProgression.TECH_KEYS[t];
                // Pill de input a la izquierda del badge; se oculta si no queda sitio
                // para el título.
                String inputKey = Component.m_237115_(
                        "prog.recrafted_moves.tech." + tKey + ".input").getString();
                int inputPillW = this.f_96547_.m_92895_(inputKey) + 6;
                int inputPillX = pillX - 2 - inputPillW;
                // The input pill is shown only if it still leaves more than 76 pixels after the
                // card's left edge for the title; otherwise the title may run up to the status
                // pill.
                boolean showInputPill = inputPillX > cardX + 76;
                if (showInputPill) {
                    g.m_280509_(inputPillX, y + 2, inputPillX + inputPillW, y + 12, 0xCC090D16);
                    drawBorder(g, inputPillX, y + 2, inputPillW, 10, 0xFF26354D);
                    g.m_280488_(this.f_96547_, inputKey, inputPillX + 3, y + 3, 0xFF93C5FD);
                }
                String tTitle = Component.m_237115_("prog.recrafted_moves.tech." + tKey).getString();
                int rightLimitX = showInputPill ? inputPillX : pillX;
                // Title space runs from the text start at cardX+19 up to whichever pill is
                // leftmost, minus 3 pixels, with a 48-pixel floor.
                int maxTitleW = Math.max(48, rightLimitX - (cardX + 19) - 3);
                g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, tTitle, maxTitleW), cardX + 19, y + 3, unlocked ? 0xFFF8FAFC : 0xFFE2E8F0);

                // Checkbox: check verde si la quest está hecha, mini barra si está pendiente.
                int chkX = cardX + 7, chkY = y + 13;
                g.m_280509_(chkX, chkY, chkX + 8, chkY + 8, questDone ? 0xFF064E3B : 0xFF1E293B);
                drawBorder(g, chkX, chkY, 8, 8, questDone ? 0xFF34D399 : 0xFFF59E0B);
                if (questDone) drawCheckmark(g, chkX + 1, chkY + 1, 0xFF34D399);
                else {
                    // The pending-quest mini bar maps progress onto 1..4 pixels. For example, 3 of
                    // 10 gives round(1.2) = 1 and 7 of 10 gives round(2.8) = 3. Dividing by max(1,
                    // qGoal) avoids division by zero when the goal is 0.
                    int miniFill = Mth.m_14045_(Math.round(qCur * 4f / Math.max(1, qGoal)), 1, 4);
                    g.m_280509_(chkX + 2, chkY + 3, chkX + 2 + miniFill, chkY + 5, 0xFFFBBF24);
                }

                int ry = y + 13;
                // Status text may use the card width minus 24 pixels, but never less than 80.
                int wrapW = Math.max(80, cardW - 24);
                if (unlocked) {
                    // Línea única de mastery, recortada al ancho.
                    String masteryLine = formatTechMasteryLine(t, progMode, xp);
                    g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, masteryLine, wrapW), cardX + 19, ry, 0xFF86EFAC);
                } else {
                    int reqLv = MoveProgression.TECH_REQ_LEVEL[t];
                    String reqStr = MoveProgression.requirement(t, qCur, qGoal, reqLv).getString();
                    g.m_280488_(this.f_96547_, trimToWidth(this.f_96547_, reqStr, wrapW), cardX + 19, ry, 0xFFCBD5E1);
                }

                // Bottom progress bar: hidrata visualmente al nivel de unlockPct.
                // Unlocked: llena al 100% con la misma animación.
                int segs = unlocked ? 5 : Math.min(12, Math.max(2, qGoal));
                int barCol = unlocked ? 0xFF10B981 : 0xFFF59E0B;
                // Locked cards keep the glowing end marker permanently; unlocked ones show it only
                // while animating or newly unlocked.
                drawSegmentedBar(g, cardX + 6, y + ch - 4, cardW - 11, 2, barPct, segs, barCol, (cardEase < 0.99f) || newlyUnlocked || !unlocked);
            }
            y += ch + 2;
            visibleIdx++;
        }
        g.m_280618_(); // disable scissor

        if (this.maxScroll > 0) {
            // The scrollbar is drawn after clipping ends, in a 3-pixel strip 5 pixels in from the
            // panel's right edge.
            int sbX = this.rightX + this.rightW - 5;
            int trackTop = listInnerTop + 2;
            int trackH = this.listBottom - listInnerTop - 4;
            g.m_280509_(sbX, trackTop, sbX + 3, trackTop + trackH, 0x66000000);
            // The thumb height is proportional to view/content, at least 18 pixels. With trackH
            // 167, viewH 168 and contentH 379, it comes out at 74; halfway through the scroll it
            // sits round(0.5 × 93) = 47 pixels below trackTop.
            int thumbH = Math.max(18, (trackH * viewH) / Math.max(1, contentH));
            int thumbY = trackTop + (int) Math.round(this.scroll / this.maxScroll * (trackH - thumbH));
            g.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFF94A3B8);
        }

        // Widgets are drawn after the custom panels so the buttons appear on top, and the tooltips
        // below are drawn after the widgets.
        super.m_88315_(g, mx, my, pt);

        if (this.mouseMovedSinceOpen && this.hoveredAttr >= 0) {
            // The attribute tooltip always uses the real XP snapshot, even in full mode where the
            // card shows level 10.
            String aKey = MoveProgression.ATTR_KEYS[this.hoveredAttr];
            int aXp = xp[this.hoveredAttr];
            int lv = MoveProgression.levelFromXp(aXp);
            // Below level 10, the next target is read from XP_THRESHOLDS at the current level; at
            // level 10 or above it is maxXp.
            int nextXp = lv >= MoveProgression.MAX_LEVEL ? MoveProgression.maxXp() : MoveProgression.XP_THRESHOLDS[lv];
            Component tip = Component.m_237110_("prog.recrafted_moves.attr." + aKey + ".tip",
                    aXp, nextXp, formatAttrBonus(this.hoveredAttr, aXp));
            g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(tip, 220), mx, my);
        } else if (this.mouseMovedSinceOpen && this.hoveredTech >= 0) {
            String tKey = MoveProgression.TECH_KEYS[this.hoveredTech];
            Component tip = Component.m_237115_("prog.recrafted_moves.tech." + tKey + ".tip");
            g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(tip, 230), mx, my);
        }
    }

    /**
     * Formato del pill top-right de cada card en ambos modos (Progresión/Completo).
     * Unlocked → "✓ Rank II" (progresión) o "✓ 100%" (completo).
     * Locked → "🔒 qCur/qGoal (pct%)". Prefijo ★ si newlyUnlocked.
     */
    public static String formatTechBadge(int techId, boolean unlocked, boolean newlyUnlocked,
                                   boolean progMode, int[] xp, int qCur, int qGoal, int animUnlockPct) {
        // A locked card shows quest progress and readiness, for example "3/10 (45%)" after the
        // lock glyph, and mode does not change this case.
        if (!unlocked) return "🔒 " + qCur + "/" + qGoal + " (" + animUnlockPct + "%)";
        String prefix = newlyUnlocked ? "★ " : "✓ ";
        // Full mode never consults mastery rank; an unlocked technique simply reads 100 percent.
        if (!progMode) return prefix + "100%";
        int rank = MoveProgression.techMasteryRank(techId, xp, true);
        return prefix + "Rank " + MoveProgression.romanRank(rank);
    }

    /**
     * Línea de status de una card unlocked: bonus del atributo (⚔ daño, 🛡 defensa,
     * con %.2f) y ahorro de stamina (⚡), seguido del nivel del siguiente rango o del
     * aviso de rango máximo. La técnica 0 muestra su requisito base + stamina.
     */
    public static String formatTechMasteryLine(int techId, boolean progMode, int[] xp) {
        int attr = MoveProgression.TECH_ATTR[techId];
        // In full mode every XP input is taken as maxXp and rank as 5, so the line always ends in
        // the max-rank text.
        int effXp = progMode ? xp[attr] : MoveProgression.maxXp();
        int endXp = progMode ? xp[0] : MoveProgression.maxXp();
        int agiXp = progMode ? xp[4] : MoveProgression.maxXp();
        int rank = progMode ? MoveProgression.techMasteryRank(techId, xp, true) : 5;
        // The evasion flag uses the same grouping as the Parkour filter tab: attributes 0 and 4,
        // plus technique 3.
        boolean evasion = attr == 4 || attr == 0 || techId == 3; // Agility, Endurance o técnica 3
        // Saving is one minus the cost multiplier, in percent. A multiplier of 0.85 gives "-15%",
        // and 1.10 gives -10, shown as "+10%".
        int stamSave = Math.round((1.0f - MoveProgression.staminaCostMultiplier(endXp, agiXp, evasion)) * 100f);
        // Signo explícito (−/+) para distinguir ahorro de sobrecosto.
        String stamStr = (stamSave >= 0 ? "-" : "+") + Math.abs(stamSave) + "% ⚡";
        // Technique 0 returns early with its base requirement text and stamina only, with no rank
        // or bonus.
        if (techId == 0) return Component.m_237115_("prog.recrafted_moves.tech.basics.req").getString() + " • " + stamStr;
        String bonusStr = switch (attr) {
            // Locale.ROOT keeps the decimal separator a dot whatever the player's system locale.
            case 1 -> String.format(Locale.ROOT, "⚔ x%.2f, %s", MoveProgression.unarmedDamageMultiplier(effXp), stamStr);
            case 2 -> String.format(Locale.ROOT, "⚔ x%.2f, %s", MoveProgression.kickDamageMultiplier(effXp), stamStr);
            case 3 -> String.format(Locale.ROOT, "🛡 x%.2f, %s",
                    MoveProgression.defenseDamageMultiplier(effXp), stamStr);
            default -> stamStr;
        };
        // Rank 5 or more uses the max-mastery text; lower ranks append the level needed for the
        // next rank, looked up through nextRankReqLevel.
        if (rank >= 5) return Component.m_237110_("prog.recrafted_moves.tech.mastery_max", bonusStr).getString();
        int nextLv = MoveProgression.nextRankReqLevel(rank);
        return Component.m_237110_("prog.recrafted_moves.tech.mastery_line", bonusStr, nextLv).getString();
    }

    public static String trimToWidth(Font font, String text, int maxW) {
        // Text that is null, empty or already narrow enough comes back unchanged. Otherwise it is
        // cut to maxW minus the width of "..." and the dots are appended, so the result fits
        // within maxW.
        if (text == null || text.isEmpty() || font.m_92895_(text) <= maxW) return text;
        String dots = "...";
        int target = Math.max(0, maxW - font.m_92895_(dots));
        return font.m_92834_(text, target) + dots;
    }

    /**
     * Iconos por attr pintados con cajas (fondos planos sin esquinas redondeadas).
     * 10x10 con la esquina superior izquierda en (x,y).
     * 0 Endurance: corazón   1 Boxing: guante
     * 2 Karate: pierna       3 Defensa: escudo
     * 4 Agilidad
     */
    public static void drawAttrIcon(GuiGraphics g, int attr, int x, int y, int col) {
        // Each icon is made only of filled rectangles inside the 10x10 box; any attribute number
        // other than 0 to 3 draws the agility shape.
        switch (attr) {
            case 0 -> {
                // Corazón
                g.m_280509_(x+5, y+1, x+8, y+3, col);
                g.m_280509_(x+3, y+3, x+7, y+5, col);
                g.m_280509_(x+2, y+5, x+8, y+6, col);
                g.m_280509_(x+3, y+6, x+6, y+8, col);
                g.m_280509_(x+2, y+8, x+4, y+9, col);
            }
            case 1 -> {
                // Guante
                g.m_280509_(x+2, y+2, x+8, y+4, col);   // dedos
                g.m_280509_(x+1, y+4, x+9, y+7, col);   // palma
                g.m_280509_(x+3, y+7, x+7, y+9, col);   // muñeca
            }
            case 2 -> {
                // Pierna / patada
                g.m_280509_(x+1, y+6, x+8, y+8, col);
                g.m_280509_(x+6, y+3, x+9, y+8, col);
                g.m_280509_(x+2, y+2, x+5, y+3, col);
                g.m_280509_(x+1, y+3, x+3, y+4, col);
            }
            case 3 -> {
                // Escudo
                g.m_280509_(x+2, y+1, x+8, y+3, col);
                g.m_280509_(x+1, y+3, x+9, y+6, col);
                g.m_280509_(x+2, y+6, x+8, y+8, col);
                g.m_280509_(x+4, y+8, x+6, y+9, col);
            }
            default -> {
                // Agilidad
                g.m_280509_(x+4, y+1, x+6, y+2, col);
                g.m_280509_(x+2, y+2, x+8, y+4, col);
                g.m_280509_(x+4, y+5, x+6, y+6, col);
                g.m_280509_(x+2, y+6, x+8, y+8, col);
            }
        }
    }

    /**
     * Builds the bonus line for one attribute at a given XP; callers pass maxXp in full mode.
     */
    private static String formatAttrBonus(int attr, int xp) {
        return switch (attr) {
            case 0 -> {
                // Resistencia: ahorro de stamina y regeneración.
                int drainSave = Math.round((1.0f - MoveProgression.staminaCostMultiplier(xp, xp, false)) * 100f);
                // Regen bonus is multiplier minus one, in percent, with a plus sign added only
                // when it is non-negative; a negative value keeps its own minus sign.
                int regenPlus = Math.round((MoveProgression.staminaRegenMultiplier(xp) - 1.0f) * 100f);
                yield Component.m_237110_("prog.recrafted_moves.attr.endurance.bonus",
                        (drainSave >= 0 ? "-" : "+") + Math.abs(drainSave) + "%",
                        (regenPlus >= 0 ? "+" : "") + regenPlus + "%").getString();
            }
            case 1 -> Component.m_237110_("prog.recrafted_moves.attr.boxing.bonus",
                    String.format(Locale.ROOT, "x%.2f", MoveProgression.unarmedDamageMultiplier(xp))).getString();
            case 2 -> Component.m_237110_("prog.recrafted_moves.attr.martial.bonus",
                    String.format(Locale.ROOT, "x%.2f", MoveProgression.kickDamageMultiplier(xp))).getString();
            case 3 -> Component.m_237110_("prog.recrafted_moves.attr.defense.bonus",
                    String.format(Locale.ROOT, "x%.2f", MoveProgression.defenseDamageMultiplier(xp)),
                    String.format(Locale.ROOT, "x%.2f", MoveProgression.parryWindowMultiplier(xp))).getString();
            default -> {
                // Agility uses the same XP in both roles but with evasion true, matching the cost
                // used for parkour techniques.
                int agiSave = Math.round((1.0f - MoveProgression.staminaCostMultiplier(xp, xp, true)) * 100f);
                yield Component.m_237110_("prog.recrafted_moves.attr.agility.bonus",
                        (agiSave >= 0 ? "-" : "+") + Math.abs(agiSave) + "%").getString();
            }
        };
    }

    // Barra segmentada — fill proporcional al % con un brillo que recorre el fill.
    // Si `glowEdge` está activo y la barra no está llena, marca el borde final del fill.
    public static void drawSegmentedBar(GuiGraphics g, int x, int y, int w, int h, int pct, int segs, int color, boolean glowEdge) {
        g.m_280509_(x, y, x + w, y + h, 0xFF060911);
        // Percent maps to pixels and is kept between 0 and w. For example, 50 percent of 100
        // pixels is 50, and values above 100 percent fill the bar exactly.
        int fillW = Mth.m_14045_(Math.round(pct * w / 100f), 0, w);
        if (fillW > 0) {
            g.m_280509_(x, y, x + fillW, y + h, color);
            // Highlight top del fill (sensación metallic).
            if (h >= 3) g.m_280509_(x, y, x + fillW, y + 1, 0x48FFFFFF);
            // Shimmer wave: franja clara que se desplaza a lo largo del fill.
            if (fillW > 14) {
                float waveU = (System.currentTimeMillis() % 1800L) / 1800f;
                int wx = x + Math.round(waveU * (fillW - 10));
                g.m_280509_(wx, y, Math.min(x + fillW, wx + 10), y + Math.max(1, h - 1), 0x38FFFFFF);
            }
            // The end glow is skipped on a full bar, and it starts no further left than x.
            if (glowEdge && fillW < w) {
                g.m_280509_(Math.max(x, x + fillW - 2), y, x + fillW, y + h, 0xFFFFF3B0);
            }
        }
        // Tick marks entre segmentos para leer pasos. Sólo si la barra es lo bastante ancha.
        if (segs > 1 && w >= segs * 4) {
            for (int i = 1; i < segs; i++) {
                int sx = x + w * i / segs;
                g.m_280509_(sx, y, sx + 1, y + h, 0xB8050811);
            }
        }
    }

    // Checkmark pixelado de 6x5.
    public static void drawCheckmark(GuiGraphics g, int x, int y, int col) {
        g.m_280509_(x + 0, y + 2, x + 1, y + 4, col);
        g.m_280509_(x + 1, y + 3, x + 3, y + 5, col);
        g.m_280509_(x + 3, y + 2, x + 4, y + 4, col);
        g.m_280509_(x + 4, y + 1, x + 5, y + 3, col);
        g.m_280509_(x + 5, y + 0, x + 6, y + 2, col);
    }

    /**
     * Draws four one-pixel edges inside the w by h box; corners are painted twice, which matters
     * only for translucent colours.
     */
    public static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.m_280509_(x, y, x + w, y + 1, col);
        g.m_280509_(x, y + h - 1, x + w, y + h, col);
        g.m_280509_(x, y, x + 1, y + h, col);
        g.m_280509_(x + w - 1, y, x + w, y + h, col);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel unit moves 22 pixels, clamped to the scroll range. The event is consumed only
        // when there is something to scroll.
        if (this.maxScroll > 0) { this.scroll = Mth.m_14008_(this.scroll - delta * 22, 0, this.maxScroll); return true; }
        return super.m_6050_(mx, my, delta);
    }

    /**
     * Checks run in this order: filter tabs, attribute cards, scrollbar strip, technique cards,
     * then default widget handling. The first match wins and consumes the click.
     */
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Cualquier click cuenta como intención de inspección — habilita los tooltips de la sesión.
        this.mouseMovedSinceOpen = true;
        // Click en tabs de filtro (header del panel derecho) — cambian el set visible de cards.
        // El filtro no resetea el highlightedMask para seguir mostrando el "NEW".
        if (btn == 0 && my >= this.listTop + 1 && my <= this.listTop + 14) {
            for (int tab = 0; tab < 3; tab++) {
                if (mx >= this.tabBoundsX[tab] && mx <= this.tabBoundsX[tab] + this.tabBoundsW[tab]) {
                    // Clicking the tab that is already active does nothing, but the click is still
                    // consumed.
                    if (this.filterTab != tab) {
                        this.filterTab = tab;
                        this.scroll = 0;
                        this.animStartMs = System.currentTimeMillis();
                    }
                    return true;
                }
            }
        }
        // Click en un atributo — filtra combate (Boxing/Martial/Defense) o parkour (Agility/Endurance).
        // Click dos veces sobre la misma categoría vuelve a "Todo" (toggle).
        if (btn == 0 && this.hoveredAttr >= 0) {
            // Attributes 0 and 4 map to the Parkour tab and all others to Combat. Clicking the
            // same group again returns to "all", and scroll and animation restart either way.
            int targetTab = (this.hoveredAttr == 0 || this.hoveredAttr == 4) ? 2 : 1;
            this.filterTab = this.filterTab == targetTab ? 0 : targetTab;
            this.scroll = 0;
            this.animStartMs = System.currentTimeMillis();
            return true;
        }
        // The hit zone is the rightmost 7 pixels of the panel below the header, wider than the
        // 3-pixel thumb drawn there, and it is active only when the list can scroll.
        if (btn == 0 && this.maxScroll > 0 && mx >= this.rightX + this.rightW - 7 && mx <= this.rightX + this.rightW
            && my >= this.listTop + 14 && my <= this.listBottom) {
            this.draggingScrollbar = true;
            scrollFromMouse(my);
            return true;
        }
        // Click en una card de técnica — abre la guía con el preview de esa técnica.
        if (btn == 0 && this.hoveredTech >= 0) {
            MoveGuideScreen guide = new MoveGuideScreen(this);
            // The guide opens with this screen as its parent and preview argument 0, showing the
            // clicked technique's preview move.
            guide.setPreviewMove(MoveProgression.TECH_PREVIEW_MOVE[this.hoveredTech], 0);
            this.f_96541_.m_91152_(guide);
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        // Dragging continues only while the flag set by a scrollbar click is on; the release
        // handler below clears it.
        if (this.draggingScrollbar && btn == 0) { scrollFromMouse(my); return true; }
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) { this.draggingScrollbar = false; return super.m_6348_(mx, my, btn); }

    /**
     * Maps the pointer's y onto the scroll range, with the 18-pixel minimum thumb height removed
     * from the track and the thumb centred under the cursor.
     */
    private void scrollFromMouse(double my) {
        int top = this.listTop + 14;
        // Se descuenta la altura mínima del thumb (18 px) y se centra en el cursor.
        int trackH = Math.max(1, this.listBottom - top - 18);
        // For example, with top 44 and listBottom 215, trackH is 153; a pointer at y 53 gives 0
        // and one at y 206 gives the full maxScroll, with anything outside clamped.
        double u = Mth.m_14008_((my - top - 9) / trackH, 0, 1);
        this.scroll = u * this.maxScroll;
    }

    /**
     * Closing returns to the parent screen, such as the inventory, instead of leaving the menus.
     */
    @Override
    public void m_7379_() { this.f_96541_.m_91152_(this.parent); }
}
