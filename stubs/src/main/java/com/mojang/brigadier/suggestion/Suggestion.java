// Stand-in for Brigadier's Suggestion: only what this mod and the stand-in call; not the real library.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() { return start; }
    public String getText() { return text; }

    @Override public String toString() { return text; }
}
