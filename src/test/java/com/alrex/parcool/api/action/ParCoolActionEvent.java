// Test double of ParCool's action event: the two members AnimCompat reads by reflection.
package com.alrex.parcool.api.action;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Cancelable, so a listener can cancel a TryToStart post; the outer event carries no such mark.
 */
public class ParCoolActionEvent extends Event {
    private final Player player;
    /**
     * Typed as Object, so any value serves as the action, and callers reading it through getAction
     * must cast.
     */
    private final Object action;

    public ParCoolActionEvent(Player player, Object action) {
        this.player = player;
        this.action = action;
    }

    public Player getPlayer() { return player; }
    public Object getAction() { return action; }

    @Cancelable
    public static class TryToStart extends ParCoolActionEvent {
        public TryToStart(Player player, Object action) { super(player, action); }
    }
}
