// Stand-in for the Paraglider mod's map of movement states: idle and paragliding; not the real mod.
package tictim.paraglider.impl.movement;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import tictim.paraglider.api.movement.ParagliderPlayerStates;
import tictim.paraglider.api.movement.PlayerState;

public class PlayerStateMap {
    private final Map<ResourceLocation, PlayerState> states = Map.of(
            ParagliderPlayerStates.IDLE, new PlayerState(ParagliderPlayerStates.IDLE, Set.of()),
            ParagliderPlayerStates.PARAGLIDING, new PlayerState(ParagliderPlayerStates.PARAGLIDING, Set.of(ParagliderPlayerStates.Flags.FLAG_PARAGLIDING)));

    public PlayerState getIdleState() { return getState(ParagliderPlayerStates.IDLE); }

    public PlayerState getState(ResourceLocation id) { return states.get(id); }
}
