/*
 * One punishment row as read back from the database.
 */
package dev.norbelix.model;

import java.util.UUID;

/**
 * expiresAt is null for a permanent punishment.
 */
public record Punishment(
    long id,
    PunishmentType type,
    UUID targetUuid,
    String targetName,
    String staffName,
    String reason,
    long createdAt,
    Long expiresAt,
    boolean active,
    String serverName,
    String evidenceUrl
) {
    /**
     * Expiry counts as reached: one expiring at 1000 is expired when now is 1000; permanent ones
     * never expire.
     */
    public boolean isExpired(long now) {
        return expiresAt != null && expiresAt <= now;
    }
}
