// Stand-in for the Paraglider mod's Stamina: a player's stamina pool; not the real mod.
package tictim.paraglider.api.stamina;

import net.minecraft.world.entity.player.Player;
import tictim.paraglider.ParagliderMod;

public interface Stamina {
    static Stamina get(Player player) { return ParagliderMod.instance().movement(player).stamina(); }

    int stamina();

    int maxStamina();

    boolean isDepleted();

    void setDepleted(boolean depleted);

    /** Takes up to the amount (nothing while depleted unless told to ignore it) and returns what was taken. */
    int takeStamina(int amount, boolean simulate, boolean ignoreDepletion);

    /** Gives up to the amount (never past the maximum) and returns what was given. */
    int giveStamina(int amount, boolean simulate);

    boolean renderStaminaWheel();
}
