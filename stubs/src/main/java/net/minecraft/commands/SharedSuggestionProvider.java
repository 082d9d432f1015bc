// Stand-in for Minecraft's SharedSuggestionProvider: only the suggestion helpers this mod and the command stand-in call; not the real game.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> m_82981_(Stream<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        values.filter(v -> matchesSubStr(typed, v.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) {
        return m_82981_(Arrays.stream(values), builder);
    }

    private static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }
}
