// Stand-in for the Paraglider mod's stamina of one player; not the real mod.
package tictim.paraglider.impl.stamina;

import tictim.paraglider.api.stamina.Stamina;
import tictim.paraglider.config.Cfg;

public class PlayerStamina implements Stamina {
    private final int max = Cfg.get().startingStamina();
    private int stamina = max;
    private boolean depleted;

    @Override public int stamina() { return stamina; }
    @Override public int maxStamina() { return max; }
    @Override public boolean isDepleted() { return depleted; }
    @Override public void setDepleted(boolean depleted) { this.depleted = depleted; }

    public void set(int stamina) { this.stamina = Math.max(0, Math.min(max, stamina)); }

    @Override
    public int takeStamina(int amount, boolean simulate, boolean ignoreDepletion) {
        if (depleted && !ignoreDepletion) return 0;
        int taken = Math.max(0, Math.min(amount, stamina));
        if (!simulate) stamina -= taken;
        return taken;
    }

    @Override
    public int giveStamina(int amount, boolean simulate) {
        int given = Math.max(0, Math.min(amount, max - stamina));
        if (!simulate) stamina += given;
        return given;
    }

    @Override public boolean renderStaminaWheel() { return depleted || stamina < max; }
}
