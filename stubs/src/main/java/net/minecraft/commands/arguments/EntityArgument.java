// Stand-in for Minecraft's EntityArgument (player forms only): resolves a player name or @a @p @s against the server's players; not the real game.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
        new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(
        new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
    private static final SimpleCommandExceptionType INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
        new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown selector type '" + s + "'"));

    public record Selector(String kind, String name) {
        List<ServerPlayer> find(CommandSourceStack source) throws CommandSyntaxException {
            if (kind != null && !source.m_6761_(2)) throw NOT_ALLOWED.create();
            if (kind == null) {
                ServerPlayer named = source.m_81377_().m_6846_().m_11255_(name);
                return named == null ? List.of() : List.of(named);
            }
            List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
            if (kind.equals("a")) return all;
            if (kind.equals("s")) return source.m_81373_() instanceof ServerPlayer self ? List.of(self) : List.of();
            // With no entity behind the source, @p takes the first listed player unsorted; the
            // game measures from the source's position instead, so a command block still gets its
            // nearest player.
            if (source.m_81373_() != null) all.sort(Comparator.comparingDouble(p -> p.m_20280_(source.m_81373_())));
            return all.isEmpty() ? List.of() : List.of(all.get(0));
        }
    }

    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument m_91466_() { return new EntityArgument(true); }

    public static EntityArgument m_91470_() { return new EntityArgument(false); }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.size() != 1) throw NO_PLAYERS.create();
        return found.get(0);
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.canRead() ? String.valueOf(reader.read()) : "";
            // @r is rejected as unknown here, unlike the game, where it picks a random player;
            // bracketed selector arguments such as limits or names are not parsed either.
            if (kind.isEmpty() || "apse".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
            if (kind.equals("e") || single && kind.equals("a")) {
                reader.setCursor(start);
                throw (kind.equals("e") ? ONLY_PLAYERS : NOT_SINGLE_PLAYER).createWithContext(reader);
            }
            return new Selector(kind, null);
        }
        // Only a player name is read; the game also accepts a UUID in this place.
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return new Selector(null, name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof CommandSourceStack source)) return Suggestions.empty();
        Stream<String> names = source.m_81377_().m_6846_().m_11314_().stream().map(p -> p.m_36316_().getName());
        Stream<String> selectors = source.m_6761_(2) ? Stream.of(single ? new String[] {"@p", "@s"} : new String[] {"@a", "@p", "@s"}) : Stream.empty();
        return SharedSuggestionProvider.m_82981_(Stream.concat(selectors, names), builder);
    }
}
