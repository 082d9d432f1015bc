// Stand-in for the Paraglider mod's branch condition: whether a player leaves a state for a branch's target; not the real mod.
package tictim.paraglider.api.movement;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface PlayerStateCondition {
    boolean test(Player player, PlayerState prevState, boolean canDoPanicParagliding, double accumulatedFallDistance);
}
