// Stand-in for Forge's LivingChangeTargetEvent: posted when a mob picks a new target; not the real game.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    public enum LivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private final LivingTargetType targetType;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget, LivingTargetType targetType) {
        super(entity);
        this.newTarget = newTarget;
        this.targetType = targetType;
    }

    public LivingEntity getNewTarget() { return newTarget; }
    /**
     * Overwrites the only copy here; Forge also keeps the original target for getOriginalTarget.
     */
    public void setNewTarget(LivingEntity target) { newTarget = target; }
    public LivingTargetType getTargetType() { return targetType; }
}
