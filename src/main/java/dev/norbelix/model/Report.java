package dev.norbelix.model;

import java.util.UUID;

/**
 * location is the reporter's block position, formatted "x,y,z".
 */
public record Report(
    long id,
    UUID targetUuid,
    String targetName,
    String reporterName,
    String reason,
    long createdAt,
    String serverName,
    String worldName,
    String location,
    ReportStatus status
) {
}
