// Stand-in for Forge's ShieldBlockEvent: posted when a raised shield is about to block damage; cancel to let it through; not the real game.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source) {
        super(blocker);
        this.source = source;
    }

    public DamageSource getDamageSource() { return source; }
}
