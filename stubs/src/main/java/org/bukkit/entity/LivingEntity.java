// Stand-in for Bukkit's org.bukkit.entity.LivingEntity: what a mob can target.
package org.bukkit.entity;

import java.util.UUID;

public interface LivingEntity {
    UUID getUniqueId();

    String getName();
}
