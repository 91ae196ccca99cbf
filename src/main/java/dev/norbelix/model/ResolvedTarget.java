/*
 * A player identity as UUID and name, plus the Player when one was found online.
 */
package dev.norbelix.model;

import java.util.UUID;

import org.bukkit.entity.Player;

public record ResolvedTarget(UUID uuid, String name, Player online) {
    public boolean isOnline() {
        // Both a non-null Player and a still-online check are required.
        return online != null && online.isOnline();
    }
}
