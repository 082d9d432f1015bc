// Stand-in for the Paraglider mod's Movement: a player's movement state and stamina recovery delay; not the real mod.
package tictim.paraglider.api.movement;

import net.minecraft.world.entity.player.Player;
import tictim.paraglider.ParagliderMod;

public interface Movement {
    static Movement get(Player player) { return ParagliderMod.instance().movement(player); }

    PlayerState state();

    int recoveryDelay();

    void setRecoveryDelay(int ticks);
}
