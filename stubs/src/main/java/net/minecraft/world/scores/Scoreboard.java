// Stand-in for Minecraft's Scoreboard: teams and who is on them; not the real game.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> members = new HashMap<>();

    public PlayerTeam m_83489_(String team) { return teams.get(team); }

    public PlayerTeam m_83492_(String team) {
        if (teams.containsKey(team)) throw new IllegalArgumentException("A team with the name '" + team + "' already exists!");
        PlayerTeam t = new PlayerTeam(team);
        teams.put(team, t);
        return t;
    }

    public PlayerTeam m_83500_(String member) { return members.get(member); }

    /** Moves the member onto the team, off any other. */
    public boolean m_6546_(String member, PlayerTeam team) {
        members.put(member, team);
        return true;
    }

    public void m_6519_(String member, PlayerTeam team) {
        if (members.get(member) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        members.remove(member);
    }
}
