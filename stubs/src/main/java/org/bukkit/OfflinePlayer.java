// Stand-in for Bukkit's org.bukkit.OfflinePlayer: a player known by id and name, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();
}
