/*
 * Settings page for the player animations, writing each change straight into PlayerAnimConfig and
 * saving it at once. Building the screen adds a master switch, a two-column grid of twelve boolean
 * toggles, an intensity slider and a footer with guide, done and tutorial-reset buttons. refresh
 * ties the grid's enabled state to the master switch, both at build time and after each master
 * click. Closing returns to the screen that opened this one.
 */
package net.evviria.recrafted.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Dedicated page for the animation settings. A master switch first (to drop back to the
 * classic vanilla look), then one toggle per motion so players can keep the feel they like.
 */
public class PlayerAnimScreen extends Screen {
    private final Screen parent;
    private Button master;
    /**
     * Only the grid buttons, so refresh can reach them; cleared at the start of each build so
     * rebuilt buttons do not pile up.
     */
    private final List<Button> toggles = new ArrayList<>();

    public PlayerAnimScreen(Screen parent) {
        super(Component.m_237115_("screen.recrafted_moves.anim.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        toggles.clear();
        int cx = this.f_96543_ / 2;
        // Starts at a sixth of the height plus 6, but never above 40.
        int y = Math.max(40, this.f_96544_ / 6 + 6);

        // Flips the master, saves, relabels itself and re-applies the grid's enabled state.
        this.master = m_142416_(Button.m_253074_(masterLabel(), b -> {
            PlayerAnimConfig.ENABLED.set(!PlayerAnimConfig.ENABLED.get());
            save();
            b.m_93666_(masterLabel());
            refresh();
        }).m_252987_(cx - 155, y, 310, 20)
                .m_257505_(Tooltip.m_257550_(
                        Component.m_237115_("screen.recrafted_moves.anim.master.tip"))).m_253136_());
        y += 26;

        // Each row pairs a config value with the key suffix used for both its label and its
        // tooltip; even indices land in the left column, odd ones in the right.
        Object[][] rows = {
                {PlayerAnimConfig.FIRST_PERSON, "first_person"},
                {PlayerAnimConfig.FP_BODY, "fp_body"},
                {PlayerAnimConfig.SWINGS, "swings"},
                {PlayerAnimConfig.MOVEMENT, "movement"},
                {PlayerAnimConfig.TRAILS, "trails"},
                {PlayerAnimConfig.BOW_FOCUS, "bow"},
                {PlayerAnimConfig.SPEED_LINES, "speed"},
                {PlayerAnimConfig.CAMERA, "camera"},
                {PlayerAnimConfig.IDLE_SCENES, "idle"},
                {PlayerAnimConfig.THIRD_CAM, "third_cam"},
                {PlayerAnimConfig.HINTS, "hints"},
                {PlayerAnimConfig.SHOW_BUTTON, "button_show"},
        };
        // Rounds up, so 12 rows make 6 lines.
        int lines = (rows.length + 1) / 2;
        // Spreads the lines over the space left above the footer and slider, clamped to 21..24;
        // for example, a height of 240 gives y = 46 and a step of (240-62-46)/6 = 22.
        int step = Mth.m_14045_((this.f_96544_ - 34 - 28 - y) / lines, 21, 24);
        for (int i = 0; i < rows.length; i++) {
            var value = (ForgeConfigSpec.BooleanValue) rows[i][0];
            String key = (String) rows[i][1];
            // The left column is at cx-155 and the right at cx+5: 150-pixel buttons with a
            // 10-pixel gap.
            int x = cx - 155 + (i % 2) * 160;
            int rowY = y + (i / 2) * step;
            Button b = Button.m_253074_(label(key, value.get()), btn -> {
                        value.set(!value.get());
                        save();
                        btn.m_93666_(label(key, value.get()));
                    }).m_252987_(x, rowY, 150, 20)
                    .m_257505_(Tooltip.m_257550_(
                            Component.m_237115_("screen.recrafted_moves.anim." + key + ".tip")))
                    .m_253136_();
            toggles.add(m_142416_(b));
        }
        y += lines * step + 2;

        // Maps intensity 0.25..1.5 onto the slider's 0..1; for example, 1.0 becomes 0.6, which
        // shows as 100%.
        m_142416_(new AbstractSliderButton(cx - 155, y, 310, 20,
                Component.m_237119_(), (PlayerAnimConfig.INTENSITY.get() - 0.25) / 1.25) {
            {
                // Sets the label once at construction so the percentage shows before the first
                // drag.
                m_5695_();
            }

            @Override
            protected void m_5695_() {
                m_93666_(Component.m_237110_("screen.recrafted_moves.anim.intensity",
                        Math.round((0.25 + this.f_93577_ * 1.25) * 100) + "%"));
            }

            @Override
            protected void m_5697_() {
                // The clamp keeps the stored value inside the config's own range.
                PlayerAnimConfig.INTENSITY.set(Mth.m_14008_(0.25 + this.f_93577_ * 1.25, 0.25, 1.5));
                save();
            }
        });

        int by = this.f_96544_ - 28;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.recrafted_moves.guide.button"),
                        b -> this.f_96541_.m_91152_(new MoveGuideScreen(this))).m_252987_(cx - 155, by, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(cx - 50, by, 100, 20).m_253136_());
        // Sets the stored step to 0 and saves it, then restart makes the first tip appear 40 ticks
        // later. The button's flag is then set to false, as refresh does for the toggles, until
        // the screen is rebuilt.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.recrafted_moves.anim.tutorial_reset"), b -> {
            PlayerAnimConfig.TUTORIAL_STEP.set(0);
            save();
            MoveHints.restart();
            b.f_93623_ = false;
        }).m_252987_(cx + 55, by, 100, 20)
                .m_257505_(Tooltip.m_257550_(
                        Component.m_237115_("screen.recrafted_moves.anim.tutorial_reset.tip")))
                .m_253136_());

        // Run last so a master switch already off greys out the freshly built toggles.
        refresh();
    }

    /** The per-feature toggles are pointless while the master switch is off. */
    private void refresh() {
        // Reads the value directly with no fallback, unlike PlayerAnimConfig.enabled().
        boolean on = PlayerAnimConfig.ENABLED.get();
        for (Button b : toggles) {
            b.f_93623_ = on;
        }
    }

    private static Component masterLabel() {
        return Component.m_237110_("screen.recrafted_moves.anim.master",
                Component.m_237115_(PlayerAnimConfig.ENABLED.get()
                        ? "screen.recrafted_moves.anim.recrafted" : "screen.recrafted_moves.anim.classic"));
    }

    /**
     * Builds the label as the translated name followed by ": " and the on or off text.
     */
    private static Component label(String key, boolean on) {
        return Component.m_237115_("screen.recrafted_moves.anim." + key).m_130946_(": ")
                .m_7220_(on ? CommonComponents.f_130653_ : CommonComponents.f_130654_);
    }

    private static void save() {
        // Persists to the player's local config.
        PlayerAnimConfig.SPEC.save();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background first, then the title at y 15 and the subtitle at y 28, then the widgets on
        // top.
        m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237115_("screen.recrafted_moves.anim.sub"),
                this.f_96543_ / 2, 28, 0x9FB4C0);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Returns to the parent only when a client is set.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }
}
