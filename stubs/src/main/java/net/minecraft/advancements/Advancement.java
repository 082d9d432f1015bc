// Stand-in for Minecraft's Advancement: an id, its criteria and the groups of them that complete it; not the real game.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;
    private final List<List<String>> requirements;

    public Advancement(ResourceLocation id, List<String> criteria, List<List<String>> requirements) {
        this.id = id;
        this.criteria = criteria;
        this.requirements = requirements;
    }

    public List<String> criteria() { return criteria; }
    public List<List<String>> requirements() { return requirements; }

    @Override public String toString() { return "Advancement{" + id + "}"; }
}
