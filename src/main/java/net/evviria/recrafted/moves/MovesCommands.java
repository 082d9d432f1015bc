/*
 * Registers one /recraftedmoves command tree with unlock, lock, xp, reset and list branches, each
 * ending in a static handler here. A handler resolves its player targets and a name argument,
 * turns the name into a technique bitmask or attribute index, lets MoveProgression change each
 * player, then sends one summary message to the source. Tab completion, name matching and the
 * unknown-name errors all read MoveProgression.TECH_KEYS and ATTR_KEYS, so they list the same
 * choices. register must receive the command registration event for any of this to be installed.
 */
package net.evviria.recrafted.moves;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import net.evviria.recrafted.MovesConfig;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /recraftedmoves — operator command set. Thin shell over {@link MoveProgression}: argument parsing
 * and messaging live here, the unlock model itself does not.
 */
public final class MovesCommands {
    /**
     * Offers "all" ahead of every technique key; "all" is not one of TECH_KEYS, so it is added
     * here and handled on its own in techMask.
     */
    private static final SuggestionProvider<CommandSourceStack> TECHS =
        (c, b) -> SharedSuggestionProvider.m_82981_(
            Stream.concat(Stream.of("all"), Arrays.stream(MoveProgression.TECH_KEYS)), b);

    /**
     * Offers exactly ATTR_KEYS with no "all" entry, because xp takes a single attribute.
     */
    private static final SuggestionProvider<CommandSourceStack> ATTRS =
        (c, b) -> SharedSuggestionProvider.m_82967_(MoveProgression.ATTR_KEYS, b);

    /**
     * The list of valid choices is built by joining TECH_KEYS each time the error is created, and
     * "all" is written into the fallback text by hand.
     */
    private static final DynamicCommandExceptionType UNKNOWN_TECH = new DynamicCommandExceptionType(s ->
        Component.m_264642_("commands.recrafted_moves.unknown_technique",
                               "Unknown technique: %s (one of: all, %s)", s,
                               String.join(", ", MoveProgression.TECH_KEYS)));

    private static final DynamicCommandExceptionType UNKNOWN_ATTR = new DynamicCommandExceptionType(s ->
        Component.m_264642_("commands.recrafted_moves.unknown_attribute",
                               "Unknown attribute: %s (one of: %s)", s,
                               String.join(", ", MoveProgression.ATTR_KEYS)));

    private MovesCommands() {}

    /**
     * Every branch hangs under one requires predicate, so it gates all subcommands at once.
     * unlock, lock, xp and reset take a multi-player selector, list takes a single one, and the xp
     * amount is bounded to 1..100000 by its argument type, so xp never sees zero or a negative
     * amount.
     */
    public static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("recraftedmoves")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("unlock")
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                    .then(Commands.m_82129_("technique", StringArgumentType.word()).suggests(TECHS)
                        .executes(c -> grant(c, true)))))
            .then(Commands.m_82127_("lock")
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                    .then(Commands.m_82129_("technique", StringArgumentType.word()).suggests(TECHS)
                        .executes(c -> grant(c, false)))))
            .then(Commands.m_82127_("xp")
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                    .then(Commands.m_82129_("attribute", StringArgumentType.word()).suggests(ATTRS)
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 100000))
                            .executes(MovesCommands::xp)))))
            .then(Commands.m_82127_("reset")
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                    .executes(MovesCommands::reset)))
            .then(Commands.m_82127_("list")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(MovesCommands::list))));
    }

    /** Resolve a named technique (or "all") to its bitmask, or throw a localised error. */
    public static int techMask(String name) throws CommandSyntaxException {
        // "all" gives the low 12 bits set (4095 = (1 << 12) - 1), one bit for each index the loop
        // below checks; both paths ignore case.
        if ("all".equalsIgnoreCase(name)) return 4095;
        // Technique index tech maps to bit 1 << tech, e.g. index 3 gives mask 8; the loop reads
        // the first 12 entries of TECH_KEYS.
        for (int tech = 0; tech < MoveProgression.TECH_COUNT; tech++)
            if (MoveProgression.TECH_KEYS[tech].equalsIgnoreCase(name)) return 1 << tech;
        // Reached only when no name matched; the syntax exception aborts the command before any
        // player is changed.
        throw UNKNOWN_TECH.create(name);
    }

    /**
     * techMask runs before the loop, so a bad name changes no player. changed counts players for
     * whom MoveProgression.grant returned nonzero, while the message always reports the full
     * target count.
     */
    private static int grant(CommandContext<CommandSourceStack> c, boolean unlock) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "targets");
        String name = StringArgumentType.getString(c, "technique");
        int mask = techMask(name);

        int changed = 0;
        for (ServerPlayer sp : targets)
            if (MoveProgression.grant(sp, mask, unlock) != 0) changed++;

        int n = targets.size();
        c.getSource().m_288197_(() -> unlock
            ? Component.m_264642_("commands.recrafted_moves.unlocked", "Unlocked %s for %s player(s)", name, n)
            : Component.m_264642_("commands.recrafted_moves.locked", "Locked %s for %s player(s)", name, n), true);
        // Never returns less than 1: three targets that were all already unlocked give changed 0,
        // and the command still returns 1.
        return Math.max(1, changed);
    }

    private static int xp(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "targets");
        String name = StringArgumentType.getString(c, "attribute");
        // The name is lowercased with the root locale and then matched exactly, so only lowercase
        // entries in ATTR_KEYS can ever match.
        int attr = java.util.Arrays.asList(MoveProgression.ATTR_KEYS).indexOf(name.toLowerCase(java.util.Locale.ROOT));
        // An unknown name throws before the amount is read or any player is changed.
        if (attr < 0) throw UNKNOWN_ATTR.create(name);
        int amount = IntegerArgumentType.getInteger(c, "amount");

        // Every target gets the same amount and the same fixed trailing arguments; the result is
        // the target count, not the XP given.
        for (ServerPlayer sp : targets) MoveProgression.award(sp, attr, amount, -1, 0);
        int n = targets.size();
        c.getSource().m_288197_(() -> Component.m_264642_("commands.recrafted_moves.xp",
            "Gave %s %s experience to %s player(s)", amount, name, n), true);
        return n;
    }

    private static int reset(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "targets");
        // Each target is reset in turn, and the command returns the number of targets.
        for (ServerPlayer sp : targets) MoveProgression.resetAll(sp);
        int n = targets.size();
        c.getSource().m_288197_(() -> Component.m_264642_("commands.recrafted_moves.reset",
            "Reset the progress of %s player(s)", n), true);
        return n;
    }

    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = EntityArgument.m_91474_(c, "target");
        // The mask only feeds the return value, Integer.bitCount(mask), e.g. mask 0b101 returns 2;
        // the open and shut lists come from isTechUnlocked, asked once per index.
        int mask = MoveProgression.getUnlockedMask(sp);

        java.util.List<String> open = new java.util.ArrayList<>();
        java.util.List<String> shut = new java.util.ArrayList<>();
        for (int tech = 0; tech < MoveProgression.TECH_COUNT; tech++)
            (MoveProgression.isTechUnlocked(sp, tech) ? open : shut).add(MoveProgression.TECH_KEYS[tech]);

        // Mode label priority: the global unlockByCommands setting wins, then the player's own
        // progression mode, otherwise "full".
        String mode = MovesConfig.unlockByCommands() ? "commands"
                    : (MoveProgression.isProgressionMode(sp) ? "progression" : "full");
        // An empty list is shown as "-" so the brackets are never blank.
        String o = open.isEmpty() ? "-" : String.join(", ", open);
        String s = shut.isEmpty() ? "-" : String.join(", ", shut);
        c.getSource().m_288197_(() -> Component.m_264642_("commands.recrafted_moves.list",
            "%s (%s mode): unlocked [%s], locked [%s]", sp.m_5446_(), mode, o, s), false);
        return Integer.bitCount(mask);
    }
}
