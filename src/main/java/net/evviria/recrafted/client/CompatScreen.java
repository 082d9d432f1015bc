/*
 * Settings screen where the player cycles a compatibility mode for four subsystems and toggles the
 * IK combat option, saving the config spec after each click. m_7856_ builds one button per Row.
 * Each click reads the current mode, advances it with next(), saves, and rebuilds that button's
 * label and tooltip from the new value. Text comes from translation keys built from the row key
 * and mode key, with extra notes when the other mod is absent or cannot be switched off. The done
 * button and m_7379_ return to the parent screen.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.compat.CompatMode;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.common.ForgeConfigSpec;

/** Per-subsystem compatibility modes + IK toggle. */
public class CompatScreen extends Screen {
    private final Screen parent;

    public CompatScreen(Screen parent) {
        super(Component.m_237115_("screen.recrafted_moves.compat.title"));
        this.parent = parent;
    }

    /**
     * present says whether the other mod was detected, modes is the cycle order, and otherName
     * fills the other-mod label.
     */
    private record Row(ForgeConfigSpec.EnumValue<CompatMode> value, String key, boolean present,
                       CompatMode[] modes, String otherName) {}

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        int doneY = this.f_96544_ - 25;
        // Example: height 240 gives doneY 215 and (215-126)/2 = 44, which is raised to y 50; step
        // (215-50-24)/5 = 28 clamps to 24, so rows sit at 50, 74, 98 and 122 and the IK button at
        // 152.
        int y = Math.max(50, Math.min(56, (doneY - 126) / 2));
        // Dividing by 5 leaves room for the four rows plus the IK toggle.
        int step = Mth.m_14045_((doneY - y - 24) / 5, 21, 24);
        int ikGap = step >= 24 ? 6 : 2;

        CompatMode[] three = {CompatMode.RECRAFTED, CompatMode.MIXED, CompatMode.OTHER_MOD};
        Row[] rows = {
            new Row(PlayerAnimConfig.COMPAT_FP_HANDS, "fp_hands",
                    AnimCompat.hasExternalFpArmMod(), three, fpHandsName()),
            new Row(PlayerAnimConfig.COMPAT_PLAYER_ANIMATOR, "player_animator",
                    AnimCompat.isPlayerAnimatorPresent(), three, playerAnimatorName()),
            new Row(PlayerAnimConfig.COMPAT_PARCOOL, "parcool",
                    AnimCompat.isParCoolLoaded(), three, "ParCool"),
            new Row(PlayerAnimConfig.COMPAT_GUNS, "guns",
                    AnimCompat.isTaczLoaded(), three, "TACZ"),
        };
        for (Row row : rows) {
            Button btn = Button.m_253074_(label(row), b -> {
                // Saving happens before the label refresh, so the button shows the stored value.
                row.value.set(next(row.modes, current(row)));
                PlayerAnimConfig.SPEC.save();
                b.m_93666_(label(row));
                b.m_257544_(tooltip(row));
            }).m_252987_(cx - 160, y, 320, 20).m_257505_(tooltip(row)).m_253136_();
            m_142416_(btn);
            y += step;
        }

        ForgeConfigSpec.BooleanValue ik = PlayerAnimConfig.IK_COMBAT;
        m_142416_(Button.m_253074_(ikLabel(ik.get()), b -> {
            ik.set(!ik.get());
            PlayerAnimConfig.SPEC.save();
            b.m_93666_(ikLabel(ik.get()));
        }).m_252987_(cx - 160, y + ikGap, 320, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.recrafted_moves.compat.ik.tip")))
                .m_253136_());

        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_())
                .m_252987_(cx - 50, doneY, 100, 20).m_253136_());
    }

    private static String fpHandsName() {
        if (AnimCompat.isPunchyLoaded() && AnimCompat.isHoldMyItemsLoaded()) return "Punchy / Hold My Items";
        return AnimCompat.isHoldMyItemsLoaded() ? "Hold My Items" : "Punchy";
    }

    private static String playerAnimatorName() {
        if (AnimCompat.isSittingPlusLoaded() && !AnimCompat.isBetterCombatLoaded()) return "Sitting+ / Emotecraft";
        return AnimCompat.isSittingPlusLoaded() ? "Better Combat / Sitting+" : "Better Combat / Emotecraft";
    }

    private static CompatMode current(Row row) {
        CompatMode m;
        // A failed read falls back to the default, and a value outside this row's modes is shown
        // as OTHER_MOD.
        try { m = row.value.get(); } catch (Exception e) { m = row.value.getDefault(); }
        for (CompatMode allowed : row.modes) if (allowed == m) return m;
        return CompatMode.OTHER_MOD;
    }

    private static CompatMode next(CompatMode[] modes, CompatMode cur) {
        for (int i = 0; i < modes.length; i++) {
            // The modulo wraps the last mode back to the first; an unknown current mode restarts
            // at modes[0].
            if (modes[i] == cur) return modes[(i + 1) % modes.length];
        }
        return modes[0];
    }

    private static Component modeName(CompatMode m, String otherName) {
        return switch (m) {
            case RECRAFTED -> Component.m_237115_("screen.recrafted_moves.compat.mode.recrafted").m_130940_(ChatFormatting.GOLD);
            case MIXED -> Component.m_237115_("screen.recrafted_moves.compat.mode.mixed").m_130940_(ChatFormatting.AQUA);
            case OTHER_MOD -> Component.m_237110_("screen.recrafted_moves.compat.mode.other", otherName).m_130940_(ChatFormatting.GREEN);
        };
    }

    private static Component label(Row row) {
        MutableComponent c = Component.m_237115_("screen.recrafted_moves.compat." + row.key)
                .m_130946_(": ").m_7220_(modeName(current(row), row.otherName));
        // For an absent mod, the normal text goes inside a new empty component followed by a
        // dark-gray not-installed note.
        if (!row.present) {
            c = Component.m_237119_().m_7220_(c)
                    .m_7220_(Component.m_237115_("screen.recrafted_moves.compat.not_installed")
                            .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return c;
    }

    private static Tooltip tooltip(Row row) {
        CompatMode m = current(row);
        MutableComponent t = Component.m_237115_("screen.recrafted_moves.compat." + row.key + ".tip")
                .m_130946_("\n\n")
                .m_7220_(modeName(m, row.otherName))
                .m_130946_(": ")
                .m_7220_(Component.m_237115_("screen.recrafted_moves.compat." + row.key + "." + m.key()));
        // The red warning appears only when this mod's mode keeps it active, the other mod is
        // present, and it cannot be suppressed.
        if ((m == CompatMode.RECRAFTED || m == CompatMode.MIXED)
                && row.present
                && !canSwitchOff(row.key)) {
            t.m_130946_("\n").m_7220_(Component.m_237115_("screen.recrafted_moves.compat.cannot_switch")
                    .m_130940_(ChatFormatting.RED));
        }
        return Tooltip.m_257550_(t);
    }

    private static boolean canSwitchOff(String key) {
        return switch (key) {
            case "fp_hands" -> AnimCompat.canSuppressFpHandMods();
            // Counts as switchable when no player animator is present at all.
            case "player_animator" -> AnimCompat.canSuppressPlayerAnimator() || !AnimCompat.isPlayerAnimatorPresent();
            default -> true;
        };
    }

    private static Component ikLabel(boolean on) {
        return Component.m_237115_("screen.recrafted_moves.compat.ik").m_130946_(": ")
                .m_7220_(on ? CommonComponents.f_130653_ : CommonComponents.f_130654_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The title at y 10, the detected line at 24 and the hint at 38 all sit above the first
        // row (y at least 50); super draws the buttons last.
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        g.m_280653_(this.f_96547_,
                Component.m_237110_("screen.recrafted_moves.compat.detected", AnimCompat.describe()),
                this.f_96543_ / 2, 24, 0x9FB4C0);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.recrafted_moves.compat.hint"), this.f_96543_ / 2, 38, 0x808080);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        // Switches back to the parent only when the client field is set.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }
}
