// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has; not the real game.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** Done when every requirement group has at least one completed criterion. */
    public boolean isDone() {
        for (List<String> group : advancement.requirements()) {
            if (group.stream().noneMatch(done::contains)) return false;
        }
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        for (String c : advancement.criteria()) if (!done.contains(c)) out.add(c);
        return out;
    }

    public boolean grantProgress(String criterion) {
        return advancement.criteria().contains(criterion) && done.add(criterion);
    }
}
