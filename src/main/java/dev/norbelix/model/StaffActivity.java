package dev.norbelix.model;

/**
 * Mutes include voice mutes; total counts every logged action, not only the listed kinds.
 */
public record StaffActivity(int bans, int mutes, int reports, int warns, int kicks, int total) {
}
