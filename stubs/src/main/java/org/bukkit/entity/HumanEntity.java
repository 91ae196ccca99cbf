// Stand-in for Bukkit's org.bukkit.entity.HumanEntity: who clicks in an inventory view.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
