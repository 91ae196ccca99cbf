/*
 * Per-punishment options; the defaults are not silent, an empty evidence URL and not IP-based.
 */
package dev.norbelix.model;

public record PunishmentOptions(boolean silent, String evidenceUrl, boolean ipPunishment) {
    public static PunishmentOptions defaults() {
        return new PunishmentOptions(false, "", false);
    }
}
