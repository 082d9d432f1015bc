// Stand-in for the Paraglider mod's PlayerState: a movement state and its flags; not the real mod.
package tictim.paraglider.api.movement;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record PlayerState(ResourceLocation id, Set<ResourceLocation> flags) {
    public boolean has(ResourceLocation flag) { return flags.contains(flag); }
}
