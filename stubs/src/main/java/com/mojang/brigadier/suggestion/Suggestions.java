// Stand-in for Brigadier's Suggestions: only what this mod and the stand-in call; not the real library.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = List.copyOf(list); }

    public List<Suggestion> getList() { return list; }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /**
     * Even a single input is re-sorted here, and duplicates are dropped by text alone; Brigadier
     * returns a single input unchanged.
     */
    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions s : all)
            for (Suggestion one : s.list) byText.putIfAbsent(one.getText(), one);
        List<Suggestion> sorted = new ArrayList<>(byText.values());
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(sorted);
    }

    @Override public String toString() { return list.toString(); }
}
