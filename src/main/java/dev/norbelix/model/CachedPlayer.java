/*
 * A player's UUID, last known name and last-seen epoch millis.
 */
package dev.norbelix.model;

import java.util.UUID;

public record CachedPlayer(UUID uuid, String name, long lastSeen) {
}
