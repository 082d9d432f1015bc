package net.evviria.recrafted.compat;

import tictim.paraglider.api.movement.MovementPlugin;
import tictim.paraglider.api.movement.ParagliderPlayerStates;
import tictim.paraglider.api.plugin.ParagliderPlugin;

/**
 * Registers a branch in Paraglider's movement state machine that moves a player from
 * PARAGLIDING back to IDLE while {@link ParagliderCompat#blocksParagliding} holds.
 */
@ParagliderPlugin
public final class RecraftedParagliderPlugin implements MovementPlugin {
    @Override
    public void registerStateConnections(PlayerStateConnectionRegister register) {
        // Only the player argument is consulted. The other lambda inputs are ignored, and 10d is
        // the value this branch is registered with in Paraglider.
        register.addBranch(
                ParagliderPlayerStates.PARAGLIDING,
                (player, prevState, canDoPanicParagliding, fallDistance) -> ParagliderCompat.blocksParagliding(player),
                ParagliderPlayerStates.IDLE,
                10d);
    }
}
