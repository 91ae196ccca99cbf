// Stand-in for Bukkit's org.bukkit.event.entity.EntityTargetLivingEntityEvent: a mob choosing a target.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Only the target; Bukkit's also has entity and reason.
 */
public final class EntityTargetLivingEntityEvent extends Event implements Cancellable {
    private LivingEntity target;

    public EntityTargetLivingEntityEvent(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
