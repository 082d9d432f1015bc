// Stand-in for the Paraglider mod's in-game stamina wheel: the current stamina as one segment; not the real mod.
package tictim.paraglider.client.render;

import net.minecraft.world.entity.player.Player;
import tictim.paraglider.api.stamina.Stamina;

public class InGameStaminaWheelRenderer extends StaminaWheelRenderer {
    @Override
    protected void makeWheel(Player player, Wheel wheel) {
        Stamina st = Stamina.get(player);
        wheel.fill(0, Math.min(st.stamina(), st.maxStamina()), st.isDepleted() ? 0xFFD02020 : 0xFF30C030);
    }
}
