// Stand-in for the Paraglider mod's movement of a player on the client: it takes what the server syncs; not the real mod.
package tictim.paraglider.impl.movement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import tictim.paraglider.network.SyncMovementHandle;

public class ClientPlayerMovement extends PlayerMovement implements SyncMovementHandle {
    public ClientPlayerMovement(Player player) {
        super(player);
    }

    @Override
    public void syncMovement(ResourceLocation state, int stamina, boolean depleted, int recoveryDelay, double accumulatedFallDistance) {
        applyState(state);
        stamina().set(stamina);
        stamina().setDepleted(depleted);
        setRecoveryDelay(recoveryDelay);
    }
}
