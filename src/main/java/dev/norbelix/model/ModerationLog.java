package dev.norbelix.model;

/**
 * targetName and detail may be null or blank.
 */
public record ModerationLog(long id, String action, String targetName, String staffName, String detail, long createdAt) {
}
