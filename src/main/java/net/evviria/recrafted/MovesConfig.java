package net.evviria.recrafted;

import java.util.List;

import net.evviria.recrafted.moves.MoveToggles;
import net.minecraftforge.common.ForgeConfigSpec;

public final class MovesConfig {
    public static final ForgeConfigSpec SPEC;

    /** Master switch: kicks, shoves, dodges/rolls, parry, wall-kick/mantle, breakfall. */
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    /** Player-vs-player combat (also requires server pvp). */
    public static final ForgeConfigSpec.BooleanValue PVP;
    /** Moves consume stamina. */
    public static final ForgeConfigSpec.BooleanValue STAMINA;
    public static final ForgeConfigSpec.BooleanValue BREAK_BLOCKS;
    /** Kick/shove/finisher damage multiplier. */
    public static final ForgeConfigSpec.DoubleValue DAMAGE;
    /** Stun multiplier for players (vs full mob stun). */
    public static final ForgeConfigSpec.DoubleValue PVP_STUN;
    /** Move groups switched off for everyone (names from MoveToggles.KEYS). */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_MOVES;

    static {
        // All keys sit under the "moves" section, so the config file paths are moves.enabled,
        // moves.pvp and so on; renaming a key drops the value a user saved under it.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("moves");
        ENABLED = b.comment("Recrafted player moves: kicks, shoves, dodges, rolls, parry, wall kick, mantle, breakfall")
                .define("enabled", true);
        PVP = b.comment("Moves can hit other players (also requires pvp)").define("pvp", true);
        STAMINA = b.comment("Moves cost stamina (regenerates over time)").define("stamina", true);
        DAMAGE = b.comment("Damage multiplier for kicks / shoves / finishers")
                .defineInRange("damageMultiplier", 1.0, 0.0, 5.0);
        PVP_STUN = b.comment("Stun length on players (PvP) relative to mobs. Stuns on the same "
                + "target also have diminishing returns (no stun-lock by a group)")
                .defineInRange("pvpStunScale", 0.6, 0.0, 1.0);
        BREAK_BLOCKS = b.comment("Kicks smash glass panes / doors open, the ground pound breaks grass & flowers (respects mobGriefing)")
                .define("environment", true);
        DISABLED_MOVES = b.comment("Moves switched off for everyone: " + String.join(", ", MoveToggles.KEYS))
                .defineList("disabledMoves", List.of(), o -> o instanceof String);
        b.pop();
        // SPEC must be built after every define and after pop(), since the builder is finished
        // here and the values read from it.
        SPEC = b.build();
    }

    private MovesConfig() {}

    /** The disabled moves as a MoveToggles mask; none while the config cannot be read. */
    public static int disabledMoves() {
        try {
            return MoveToggles.mask(DISABLED_MOVES.get());
        } catch (Exception e) {
            return 0;
        }
    }
}
