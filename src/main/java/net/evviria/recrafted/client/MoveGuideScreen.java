package net.evviria.recrafted.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evviria.recrafted.moves.Moves;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

/** Scrollable icon-less move guide. How line uses the player's live key names. */
public class MoveGuideScreen extends Screen {
    private final Screen parent;
    private double scroll;
    /**
     * Rows are untyped arrays: id -1 marks a section header and -2 a rule; headers hold only three
     * entries, so any code that reads index 3 or 4 must first check for -1.
     */
    private final List<Object[]> rows = new ArrayList<>(); // [idOrTag, title|how, what|null, howLines, whatLines]
    private int contentH;
    /** Move whose row the guide opens on, with its doll playing (-1 none); see setPreviewMove. */
    private int previewMove = -1;
    private int previewOffset;
    // The preview doll's loop restarts whenever another move is previewed.
    private static int dollMove = -1;
    private static long dollStart;

    // section -> move ids
    private static final byte[][] SECTIONS = {
        { 0, 15, 1, 16, 2, 3, 5 },      // kick roundhouse fly_kick jump_kick sweep stomp finisher
        { 6, 14, 9 },        // shove shield_bash parry
        { 7, 8, 13 },        // dodge roll land_roll
        { 11, 12 }           // wall_kick mantle
    };
    // indexed by move id, same order as the Moves tables
    private static final String[] NAMES = {
        "kick", "fly_kick", "sweep", "stomp", "stomp_land", "finisher",
        "shove", "dodge", "roll", "parry", "riposte",
        "wall_kick", "mantle", "land_roll", "shield_bash", "roundhouse", "jump_kick"
    };

    public MoveGuideScreen(Screen parent) {
        super(Component.m_237115_("screen.recrafted_moves.guide.title"));
        this.parent = parent;
    }

    /**
     * Opens the guide scrolled to this move's row, offset pixels below the top of the list, with
     * the preview doll beside it. A move without a row here leaves the guide at its top.
     */
    public void setPreviewMove(int move, int offset) {
        this.previewMove = move;
        this.previewOffset = offset;
    }

    /**
     * Draws the player as a small doll at x, y (feet) for a move preview and returns how far the
     * move has played, 0..1. The loop is the move's length plus half a second of rest; moves this
     * table has no length for use 0.6 s.
     */
    public static float renderMovePreviewDoll(GuiGraphics g, int x, int y, int scale, int move, Player p) {
        long now = System.currentTimeMillis();
        if (move != dollMove) { dollMove = move; dollStart = now; }
        float len = Moves.len((byte) move);
        if (len <= 0) len = 0.6F;
        float t = (now - dollStart) / 1000F % (len + 0.5F);
        InventoryScreen.m_274545_(g, x, y, scale, 30, 0, p);
        return Math.min(1F, t / len);
    }

    @Override
    protected void m_7856_() {
        // Layout is rebuilt on every init, including resize, so wrapped lines and contentH always
        // match the current width.
        rows.clear();
        // The same formula is repeated in render; the two must stay equal or the wrapped lines
        // will not fit the boxes.
        int wrap = Math.min(this.f_96543_ - 60, 420);
        for (int s = 0; s < SECTIONS.length; s++) {
            rows.add(new Object[]{ -1, Component.m_237115_("screen.recrafted_moves.guide.section." + s), null });
            for (byte m : SECTIONS[s]) {
                String n = NAMES[m];
                // The key names go in as format arguments in a fixed order; translation strings
                // refer to them by position, so reordering keys() breaks every how line.
                Component how = Component.m_237110_("guide.recrafted_moves." + n + ".how", keys());
                Component what = Component.m_237115_("guide.recrafted_moves." + n + ".what");
                rows.add(new Object[]{ (int) m, how, what,
                    this.f_96547_.m_92923_(how, wrap - 10), this.f_96547_.m_92923_(what, wrap - 10) });
            }
        }
        rows.add(new Object[]{ -1, Component.m_237115_("screen.recrafted_moves.guide.section.rules"), null });
        // The five rule rows assume translation keys rule.0 to rule.4.
        for (int i = 0; i < 5; i++) {
            Component r = Component.m_237115_("guide.recrafted_moves.rule." + i);
            rows.add(new Object[]{ -2, r, null, this.f_96547_.m_92923_(r, wrap - 10), List.of() });
        }
        contentH = 0;
        int previewY = -1;
        for (Object[] r : rows) {
            if (previewMove >= 0 && (int) r[0] == previewMove) previewY = contentH;
            contentH += height(r);
        }
        // The previewed move's row opens at the top of the list (less the offset), within the
        // same scroll range as the wheel.
        if (previewY >= 0) scroll = Math.max(0, Math.min(Math.max(0, contentH - (this.f_96544_ - 70)), previewY - previewOffset));
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 26, 200, 20).m_253136_());
    }

    /**
     * Read fresh on each init so rebound keys show up after the screen reopens.
     */
    private static Object[] keys() {
        Minecraft mc = Minecraft.m_91087_();
        KeyMapping[] k = { MoveClient.KICK, MoveClient.DODGE, MoveClient.SHOVE, MoveClient.PARRY,
            mc.f_91066_.f_92089_, mc.f_91066_.f_92090_, mc.f_91066_.f_92091_, mc.f_91066_.f_92095_ };
        Object[] o = new Object[k.length];
        for (int i = 0; i < k.length; i++) {
            o[i] = k[i].m_90863_().m_6881_().m_130940_(ChatFormatting.YELLOW);
        }
        return o;
    }

    private int height(Object[] r) {
        int id = (int) r[0];
        if (id == -1) return 18;
        if (id == -2) return 2 + ((List<?>) r[3]).size() * 10;
        // 12 for the title line, 10 per wrapped line, and 6 of spacing; render draws the box 3
        // pixels shorter than this height, leaving the gap between cards.
        return 12 + ((List<?>) r[3]).size() * 10 + ((List<?>) r[4]).size() * 10 + 6;
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // Each wheel step moves 24 pixels, and scroll is clamped between 0 and the overflow, which
        // is 0 when all content fits.
        scroll = Math.max(0, Math.min(Math.max(0, contentH - (this.f_96544_ - 70)), scroll - d * 24));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237115_("screen.recrafted_moves.guide.sub"),
            this.f_96543_ / 2, 22, 0x9FB4C0);

        int top = 36, bottom = this.f_96544_ - 32;
        int wrap = Math.min(this.f_96543_ - 60, 420);
        int x = this.f_96543_ / 2 - wrap / 2;
        g.m_280588_(0, top, this.f_96543_, bottom);
        int y = top - (int) scroll;
        for (Object[] r : rows) {
            int h = height(r);
            int id = (int) r[0];
            // Rows fully outside the scissored area are skipped, but y still advances so the rows
            // after them stay placed correctly.
            if (y + h < top || y > bottom) { y += h; continue; }
            if (id == -1) {
                g.m_280509_(x, y + 13, x + wrap, y + 14, 0x40FFFFFF);
                g.m_280430_(this.f_96547_, (Component) r[1], x, y + 3, 0xF0C060);
            } else if (id == -2) {
                int yy = y;
                for (FormattedCharSequence l : (List<FormattedCharSequence>) r[3]) {
                    g.m_280648_(this.f_96547_, l, x + 6, yy, 0xB8C4CC); yy += 10;
                }
            } else {
                byte m = (byte) id;
                g.m_280509_(x, y, x + wrap, y + h - 3, 0x30000000);
                g.m_280430_(this.f_96547_, Component.m_237115_("guide.recrafted_moves." + NAMES[m]), x + 4, y + 2, 0xFFFFFF);
                String stats = stats(m);
                g.m_280488_(this.f_96547_, stats, x + wrap - 4 - this.f_96547_.m_92895_(stats), y + 2, 0x8FE3F0);
                int yy = y + 13;
                for (FormattedCharSequence l : (List<FormattedCharSequence>) r[3]) {
                    g.m_280648_(this.f_96547_, l, x + 8, yy, 0xE0E0E0); yy += 10;
                }
                for (FormattedCharSequence l : (List<FormattedCharSequence>) r[4]) {
                    g.m_280648_(this.f_96547_, l, x + 8, yy, 0x9AA8B0); yy += 10;
                }
                if (previewMove >= 0 && id == previewMove && this.f_96541_.f_91074_ != null)
                    renderMovePreviewDoll(g, x - 14, y + h - 6, 12, id, this.f_96541_.f_91074_);
            }
            y += h;
        }
        g.m_280618_();
        if (contentH > bottom - top) {
            // The thumb is sized to the visible fraction with a 16 pixel minimum; e.g. a 200 view
            // over 800 content gives 50.
            int bh = Math.max(16, (bottom - top) * (bottom - top) / contentH);
            // Max with 1 guards the division; this branch runs only when content overflows, so the
            // divisor is already positive.
            int by = top + (int) ((bottom - top - bh) * scroll / Math.max(1, contentH - (bottom - top)));
            g.m_280509_(x + wrap + 6, by, x + wrap + 8, by + bh, 0x80FFFFFF);
        }
        super.m_88315_(g, mx, my, pt);
    }

    private static String stats(byte m) {
        StringBuilder b = new StringBuilder();
        if (Moves.STAMINA[m] > 0) b.append('\u26A1').append(Moves.STAMINA[m]);
        if (Moves.DAMAGE[m] > 0) b.append("  \u2694").append(fmt(Moves.DAMAGE[m]));
        // Stun and i-frame values are in ticks; dividing by 20 shows seconds, e.g. 30 ticks shows
        // 1.5s.
        if (Moves.STUN[m] > 0) b.append("  \u2605").append(fmt(Moves.STUN[m] / 20f)).append('s');
        if (Moves.IFRAMES[m] > 0) b.append("  \u25CB").append(fmt(Moves.IFRAMES[m] / 20f)).append('s');
        return b.toString();
    }

    private static String fmt(float v) {
        // Whole numbers print without decimals; Locale.ROOT keeps a dot as the decimal separator
        // in every language.
        return v == (int) v ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }
}
