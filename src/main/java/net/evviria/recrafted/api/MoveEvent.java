/*
 * Abstract base for player move events: the constructor hands the player to PlayerEvent and stores
 * the move name and integer direction for the getters. The base class carries no Cancelable
 * annotation, so only the nested Start can be cancelled.
 */
package net.evviria.recrafted.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Posted to the Forge event bus for a player's move, with the move's name and direction.
 */
public abstract class MoveEvent extends PlayerEvent {
    private final String move;
    private final int direction;

    protected MoveEvent(ServerPlayer player, String move, int direction) {
        super(player);
        this.move = move;
        this.direction = direction;
    }

    public String getMove() {
        return move;
    }

    public int getDirection() {
        return direction;
    }

    /** Fired when a move starts. Cancellable. */
    @Cancelable
    public static class Start extends MoveEvent {
        public Start(ServerPlayer player, String move, int direction) {
            super(player, move, direction);
        }
    }
}
