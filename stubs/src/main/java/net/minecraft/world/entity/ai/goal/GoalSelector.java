// Stand-in for Minecraft's GoalSelector: a mob's goals, started, ticked and stopped each AI step; not the real game.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> m_148105_() { return goals; }

    /** The goals running now. */
    public Stream<WrappedGoal> m_25386_() { return goals.stream().filter(WrappedGoal::m_7620_); }

    /**
     * One AI step: running goals that may not go on stop; idle goals start, by priority, when they can and
     * no running goal holds their flags (a lower-priority interruptible one gives way); then running goals tick.
     */
    public void m_25373_() {
        List<WrappedGoal> all = new ArrayList<>(goals);
        all.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal w : all) if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        for (WrappedGoal w : all) {
            if (w.m_7620_() || !free(w, all) || !w.m_8036_()) continue;
            for (WrappedGoal o : all)
                if (o != w && o.m_7620_() && shares(o, w)) o.m_8041_();
            w.m_8056_();
        }
        for (WrappedGoal w : all) if (w.m_7620_()) w.m_8037_();
    }

    private static boolean free(WrappedGoal w, List<WrappedGoal> all) {
        for (WrappedGoal o : all)
            if (o != w && o.m_7620_() && shares(o, w) && (o.m_26012_() <= w.m_26012_() || !o.m_6767_())) return false;
        return true;
    }

    private static boolean shares(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag f : a.m_7684_()) if (b.m_7684_().contains(f)) return true;
        return false;
    }
}
