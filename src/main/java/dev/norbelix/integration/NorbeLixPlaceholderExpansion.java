package dev.norbelix.integration;

import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.storage.NorbeLixDatabase;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Resolves %norbelix_<key>% placeholders. Per-player results are cached briefly so repeated
 * requests don't query the database each time.
 */
public final class NorbeLixPlaceholderExpansion extends PlaceholderExpansion {
    private static final Set<PunishmentType> BAN_TYPES = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);
    private static final Set<PunishmentType> MUTE_TYPES = Set.of(PunishmentType.MUTE, PunishmentType.TEMP_MUTE);
    private static final Set<PunishmentType> VOICE_MUTE_TYPES = Set.of(PunishmentType.VOICE_MUTE, PunishmentType.TEMP_VOICE_MUTE);
    /**
     * Placeholder values may lag a new or lifted punishment by up to 5 seconds.
     */
    private static final long CACHE_MILLIS = 5_000L;

    private final JavaPlugin plugin;
    private final NorbeLixDatabase database;
    private final NorbeLixConfig config;
    private final Map<UUID, CachedPlaceholders> cache = new ConcurrentHashMap<>();

    /**
     * Creates the PlaceholderAPI expansion.
     *
     * @param plugin owner plugin
     * @param database storage provider
     * @param config plugin config
     */
    public NorbeLixPlaceholderExpansion(JavaPlugin plugin, NorbeLixDatabase database, NorbeLixConfig config) {
        this.plugin = plugin;
        this.database = database;
        this.config = config;
    }

    /**
     * Returns the placeholder identifier.
     *
     * @return identifier
     */
    @Override
    public String getIdentifier() {
        return "norbelix";
    }

    /**
     * Returns plugin authors.
     *
     * @return author string
     */
    @Override
    public String getAuthor() {
        return plugin.getDescription().getAuthors().isEmpty() ? "NorbeLix" : String.join(", ", plugin.getDescription().getAuthors());
    }

    /**
     * Returns expansion version.
     *
     * @return version string
     */
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Keeps the expansion registered across PlaceholderAPI reloads.
     *
     * @return true
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Resolves supported NorbeLix placeholders.
     *
     * @param player target player
     * @param identifier placeholder suffix
     * @return resolved value, or empty string for unknown placeholders
     */
    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // Keys are case-insensitive. A null identifier resolves to the empty string like any
        // unknown key.
        String key = identifier == null ? "" : identifier.toLowerCase(Locale.ROOT);
        // Answered before the player check so it works without a player context.
        if ("server".equals(key)) {
            return config.serverName();
        }
        if (player == null || player.getUniqueId() == null) {
            return "";
        }
        CachedPlaceholders cached = placeholders(player);
        return switch (key) {
            case "active_ban" -> yesNo(cached.activeBan());
            case "active_mute" -> yesNo(cached.activeMute());
            case "active_voice_mute" -> yesNo(cached.activeVoiceMute());
            case "warnings" -> Integer.toString(cached.warningCount());
            case "history_count" -> Integer.toString(cached.historyCount());
            case "recent_punishment" -> cached.recentPunishment();
            default -> "";
        };
    }

    /**
     * Loads or reuses short-lived placeholder data for one player.
     *
     * @param player target player
     * @return cached placeholder snapshot
     */
    private CachedPlaceholders placeholders(OfflinePlayer player) {
        long now = System.currentTimeMillis();
        CachedPlaceholders cached = cache.get(player.getUniqueId());
        // A snapshot is reused until its validUntil time is reached.
        if (cached != null && cached.validUntil() > now) {
            return cached;
        }
        String name = player.getName() == null ? "" : player.getName();
        // Warnings, history_count and recent_punishment all come from this one call, so they are
        // bounded by what it returns for the 100 argument.
        List<Punishment> history = database.listHistory(player.getUniqueId(), name, 100);
        // All three checks use the same now as the snapshot, so a fetched but already expired
        // punishment reports "no".
        boolean activeBan = active(player.getUniqueId(), name, BAN_TYPES, now);
        boolean activeMute = active(player.getUniqueId(), name, MUTE_TYPES, now);
        boolean activeVoiceMute = active(player.getUniqueId(), name, VOICE_MUTE_TYPES, now);
        int warnings = (int) history.stream().filter(punishment -> punishment.type() == PunishmentType.WARN).count();
        // Takes the first returned entry, formatted "#<id> <type display name>", or "None" when
        // the history is empty.
        String recent = history.isEmpty() ? "None" : "#" + history.get(0).id() + " " + history.get(0).type().displayName();
        CachedPlaceholders value = new CachedPlaceholders(
                now + CACHE_MILLIS,
                activeBan,
                activeMute,
                activeVoiceMute,
                warnings,
                history.size(),
                recent
        );
        // Two threads missing at once may both query; the last put wins, and both snapshots are
        // equally fresh.
        cache.put(player.getUniqueId(), value);
        return value;
    }

    /**
     * Checks whether a player has an active punishment of the supplied types.
     *
     * @param uuid player UUID
     * @param name current player name
     * @param types candidate punishment types
     * @param now current epoch milliseconds
     * @return true when an active punishment exists
     */
    private boolean active(UUID uuid, String name, Set<PunishmentType> types, long now) {
        // findActivePunishment's result is re-checked for expiry, so an entry past its end time
        // counts as inactive.
        return database.findActivePunishment(uuid, name, types)
                .filter(punishment -> !punishment.isExpired(now))
                .isPresent();
    }

    /**
     * Formats a boolean placeholder value.
     *
     * @param value boolean value
     * @return yes/no string
     */
    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /** Short-lived placeholder snapshot. */
    private record CachedPlaceholders(
            long validUntil,
            boolean activeBan,
            boolean activeMute,
            boolean activeVoiceMute,
            int warningCount,
            int historyCount,
            String recentPunishment
    ) {
    }
}
