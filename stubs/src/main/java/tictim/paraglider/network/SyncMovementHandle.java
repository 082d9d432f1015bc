// Stand-in for the Paraglider mod's SyncMovementHandle: a client movement that takes the server's state; not the real mod.
package tictim.paraglider.network;

import net.minecraft.resources.ResourceLocation;

public interface SyncMovementHandle {
    void syncMovement(ResourceLocation state, int stamina, boolean depleted, int recoveryDelay, double accumulatedFallDistance);
}
