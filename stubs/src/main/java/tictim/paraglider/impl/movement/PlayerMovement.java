// Stand-in for the Paraglider mod's PlayerMovement: a player's state, stamina and recovery delay, and the state machine that the
// server runs each tick (branches from plug-ins first, then paragliding while airborne with a paraglider in hand); not the real mod.
package tictim.paraglider.impl.movement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import tictim.paraglider.ParagliderMod;
import tictim.paraglider.api.item.Paraglider;
import tictim.paraglider.api.movement.Movement;
import tictim.paraglider.api.movement.ParagliderPlayerStates;
import tictim.paraglider.api.movement.PlayerState;
import tictim.paraglider.impl.stamina.PlayerStamina;

public class PlayerMovement implements Movement {
    /** Stamina spent per paragliding tick, and won back per tick once the recovery delay is over. */
    static final int PARAGLIDING_COST = 3, RECOVERY = 20;

    protected final Player player;
    private final PlayerStamina stamina = new PlayerStamina();
    private PlayerState state = ParagliderMod.instance().getLocalPlayerStateMap().getIdleState();
    private int recoveryDelay;

    public PlayerMovement(Player player) {
        this.player = player;
    }

    public PlayerStamina stamina() { return stamina; }
    @Override public PlayerState state() { return state; }
    @Override public int recoveryDelay() { return recoveryDelay; }
    @Override public void setRecoveryDelay(int ticks) { recoveryDelay = Math.max(0, ticks); }

    private void setState(PlayerState state) { this.state = state; }

    protected void applyState(ResourceLocation id) { setState(ParagliderMod.instance().getLocalPlayerStateMap().getState(id)); }

    protected double fallDistance() { return player.f_19789_; }

    protected void markChanged() {}

    /** The paraglider in hand (main hand first), or null. */
    private ItemStack paraglider() {
        for (ItemStack s : new ItemStack[] {player.m_21205_(), player.m_21206_()})
            if (s.getItem() instanceof Paraglider) return s;
        return null;
    }

    public void update() {
        PlayerState next = state;
        ItemStack held = paraglider();
        if (state.has(ParagliderPlayerStates.Flags.FLAG_PARAGLIDING)) {
            for (ParagliderMod.Branch b : ParagliderMod.instance().branches(state.id())) {
                if (b.condition().test(player, state, false, fallDistance())) {
                    next = ParagliderMod.instance().getLocalPlayerStateMap().getState(b.target());
                    break;
                }
            }
            if (next == state && (player.m_20096_() || held == null || stamina.isDepleted()))
                next = ParagliderMod.instance().getLocalPlayerStateMap().getIdleState();
        } else if (!player.m_20096_() && held != null && !stamina.isDepleted() && fallDistance() > 1.5) {
            next = ParagliderMod.instance().getLocalPlayerStateMap().getState(ParagliderPlayerStates.PARAGLIDING);
        }
        if (next != state) {
            setState(next);
            markChanged();
        }
        boolean gliding = state.has(ParagliderPlayerStates.Flags.FLAG_PARAGLIDING);
        if (held != null && ((Paraglider) held.getItem()).isParagliding(held) != gliding) ((Paraglider) held.getItem()).setParagliding(held, gliding);
        if (gliding) {
            stamina.takeStamina(PARAGLIDING_COST, false, true);
            if (stamina.stamina() <= 0) stamina.setDepleted(true);
            markChanged();
        } else if (recoveryDelay > 0) {
            recoveryDelay--;
        } else if (stamina.stamina() < stamina.maxStamina() || stamina.isDepleted()) {
            stamina.giveStamina(RECOVERY, false);
            if (stamina.stamina() >= stamina.maxStamina()) stamina.setDepleted(false);
            markChanged();
        }
    }
}
