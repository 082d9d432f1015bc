/*
 * Carries a finisher hit as a living-entity event whose entity is the target, with the attacking
 * server player and the style string kept in final fields. Because the base event's entity is the
 * target, listeners get the attacker from getPlayer.
 */
package net.evviria.recrafted.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired on the Forge event bus when a finisher by {@link #getPlayer() the player} hits
 * its target. Cancellable to stop the finisher's action. The {@link #getStyle() style}
 * names the kind of finisher.
 */
@Cancelable
public class FinisherEvent extends LivingEvent {
    private final ServerPlayer player;
    private final String style;

    public FinisherEvent(LivingEntity target, ServerPlayer player, String style) {
        super(target);
        this.player = player;
        this.style = style;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getStyle() {
        return style;
    }
}
