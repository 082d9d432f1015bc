// Stand-in for Forge's VanillaGameEvent: posted when a vibration is raised; not the real game.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class VanillaGameEvent extends Event {
    private final GameEvent event;
    private final Entity cause;

    public VanillaGameEvent(GameEvent event, Entity cause) {
        this.event = event;
        this.cause = cause;
    }

    public Entity getCause() { return cause; }
    public GameEvent getVanillaEvent() { return event; }
}
