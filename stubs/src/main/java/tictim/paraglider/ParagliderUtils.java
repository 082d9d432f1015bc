// Stand-in for the Paraglider mod's ParagliderUtils: only what this mod calls; not the real mod.
package tictim.paraglider;

import net.minecraft.world.entity.player.Player;

public final class ParagliderUtils {
    private ParagliderUtils() {}

    public static long ms() { return System.currentTimeMillis(); }

    /** Removes Paraglider's exhaustion effect; the stand-in gives none, so there is nothing to remove. */
    public static void removeExhaustion(Player player) {}
}
