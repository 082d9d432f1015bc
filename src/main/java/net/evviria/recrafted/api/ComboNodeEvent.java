/*
 * Carries one server player's combo-node move against a living target as a fixed payload. The
 * constructor hands the player to PlayerEvent and keeps the rest in final fields, and listeners
 * read them back through the getters. Nothing here interprets the profile, node and move strings,
 * the flags bits or the charge.
 */
package net.evviria.recrafted.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired on the Forge event bus for a combo node's move against a target.
 * Cancellable to stop the move's action.
 */
@Cancelable
public class ComboNodeEvent extends PlayerEvent {
    private final LivingEntity target;
    private final String profile;
    private final String node;
    private final String move;
    /**
     * Stored exactly as passed; no bit meanings are defined here.
     */
    private final int flags;
    private final float charge;

    public ComboNodeEvent(ServerPlayer player, LivingEntity target, String profile, String node, String move, int flags, float charge) {
        super(player);
        this.target = target;
        this.profile = profile;
        this.node = node;
        this.move = move;
        this.flags = flags;
        this.charge = charge;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public String getProfile() {
        return profile;
    }

    public String getNode() {
        return node;
    }

    public String getMove() {
        return move;
    }

    public int getFlags() {
        return flags;
    }

    public float getCharge() {
        return charge;
    }
}
