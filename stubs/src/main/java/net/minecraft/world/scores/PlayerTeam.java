// Stand-in for Minecraft's PlayerTeam: a named scoreboard team with a colour; not the real game.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

public class PlayerTeam {
    private final String name;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public void m_83351_(ChatFormatting color) { this.color = color; }

    @Override public String toString() { return "PlayerTeam{" + name + ", " + color + "}"; }
}
