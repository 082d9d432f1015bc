// Stand-in for the Paraglider mod's MovementPlugin: a plug-in that adds branches to the movement state machine; not the real mod.
package tictim.paraglider.api.movement;

import net.minecraft.resources.ResourceLocation;

public interface MovementPlugin {
    default void registerStateConnections(PlayerStateConnectionRegister register) {}

    interface PlayerStateConnectionRegister {
        /** From the parent state to the target while the condition holds; higher priorities are tried first. */
        void addBranch(ResourceLocation parent, PlayerStateCondition condition, ResourceLocation target, double priority);
    }
}
