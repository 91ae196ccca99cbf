package dev.norbelix.config;

import dev.norbelix.storage.DatabaseSettings;
import dev.norbelix.storage.DatabaseType;
import dev.norbelix.util.DurationParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Facade over config.yml and the split files database.yml, discord.yml, punishments.yml and
 * permissions.yml. For database and some Discord keys, the split file wins and config.yml only
 * supplies the fallback.
 */
public final class NorbeLixConfig {
    private final JavaPlugin plugin;
    private YamlConfiguration database;
    private YamlConfiguration discord;
    private YamlConfiguration punishments;
    private YamlConfiguration defaultPunishments;
    private YamlConfiguration permissions;

    /**
     * Creates the config facade and loads all sibling configuration files.
     *
     * @param plugin owning plugin
     */
    public NorbeLixConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        // Loads at construction so no getter ever sees a null document.
        reload();
    }

    /** Reloads config.yml and every split configuration document. */
    public void reload() {
        // Re-reads every file from disk on each call. A missing file loads as an empty document,
        // so every getter falls back to its default.
        plugin.reloadConfig();
        database = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "database.yml"));
        discord = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "discord.yml"));
        punishments = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "punishments.yml"));
        // Bundled copy of punishments.yml, kept only as the fallback for presets the user file
        // lacks.
        defaultPunishments = loadDefaultYaml(plugin, "punishments.yml");
        permissions = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "permissions.yml"));
    }

    /**
     * Returns the plugin message prefix.
     *
     * @return message prefix
     */
    public String prefix() {
        return config().getString("prefix", "&8[&cNorbeLix&8]");
    }

    /**
     * Returns the report resubmission cooldown.
     *
     * @return cooldown in seconds
     */
    public int reportCooldownSeconds() {
        return config().getInt("reports.cooldown-seconds", 60);
    }

    /**
     * Returns the configured report GUI page size.
     *
     * @return GUI page size clamped to chest-inventory sized bounds
     */
    public int reportPageSize() {
        // Clamped to 9..45, so 100 becomes 45, 0 becomes 9, and 36 stays 36.
        return Math.max(9, Math.min(45, config().getInt("reports.gui-page-size", 36)));
    }

    /**
     * Checks whether staff should be notified about new reports.
     *
     * @return true when staff notifications are enabled
     */
    public boolean notifyStaffReports() {
        return config().getBoolean("reports.notify-staff", true);
    }

    /**
     * Checks whether self-reporting is blocked.
     *
     * @return true when reporters cannot report themselves
     */
    public boolean preventSelfReport() {
        return config().getBoolean("reports.prevent-self-report", true);
    }

    /**
     * Checks whether freeze mode should ban players who quit while frozen.
     *
     * @return true when logout-while-frozen bans are enabled
     */
    public boolean freezeBanOnLogout() {
        return config().getBoolean("freeze.ban-on-logout", true);
    }

    /**
     * Returns the duration used for logout-while-frozen bans.
     *
     * @return ban duration
     */
    public Duration freezeBanDuration() {
        // Falls back to "7d" only when the key is absent; the string is handed to DurationParser
        // as is.
        return DurationParser.parse(config().getString("freeze.ban-duration", "7d"));
    }

    /**
     * Returns the reason used for logout-while-frozen bans.
     *
     * @return ban reason
     */
    public String freezeBanReason() {
        return config().getString("freeze.ban-reason", "Logged out while frozen");
    }

    /**
     * Returns the Discord link used for freeze mode, falling back to the appeal link.
     *
     * @return freeze Discord/appeal link
     */
    public String freezeDiscordLink() {
        // The appeal link is used only when freeze.discord-link is unset.
        return config().getString("freeze.discord-link", appealDiscord());
    }

    /**
     * Returns the general appeal Discord URL.
     *
     * @return Discord appeal link
     */
    public String appealDiscord() {
        return config().getString("appeal-discord", "https://discord.example.com");
    }

    /**
     * Checks whether vanish should send fake quit/join messages.
     *
     * @return true when fake join/leave messages should be sent
     */
    public boolean vanishFakeJoinLeave() {
        return config().getBoolean("vanish.fake-join-leave", true);
    }

    /**
     * Checks whether vanished players should be hidden from TAB lists.
     *
     * @return true when TAB hiding is enabled
     */
    public boolean vanishHideFromTablist() {
        return config().getBoolean("vanish.hide-from-tablist", true);
    }

    /**
     * Checks whether spectator mode should also hide players from the TAB list.
     *
     * @return true when spectator-mode TAB hiding is enabled
     */
    public boolean spectatorHideFromTablist() {
        return config().getBoolean("spectator.hide-from-tablist", false);
    }

    /**
     * Checks whether Simple Voice Chat support is enabled globally.
     *
     * @return true when voice mute enforcement is enabled
     */
    public boolean voiceChatEnabled() {
        return config().getBoolean("voice-chat.enabled", true);
    }

    /**
     * Checks whether voice mute requires the Simple Voice Chat plugin at runtime.
     *
     * @return true when runtime detection is required
     */
    public boolean voiceChatRequirePlugin() {
        return config().getBoolean("voice-chat.require-simple-voice-chat", true);
    }

    /**
     * Checks whether muted players are blocked from speaking.
     *
     * @return true when speaking is blocked
     */
    public boolean voiceChatBlockSpeaking() {
        return config().getBoolean("voice-chat.block-speaking", true);
    }

    /**
     * Checks whether muted players should also be muted for listening.
     *
     * @return true when listening is muted
     */
    public boolean voiceChatMuteListening() {
        return config().getBoolean("voice-chat.mute-listening", false);
    }

    /**
     * Checks whether staff should receive notices for blocked voice-chat events.
     *
     * @return true when staff notices are enabled
     */
    public boolean voiceChatNotifyStaff() {
        return config().getBoolean("voice-chat.notify-staff", true);
    }

    /**
     * Checks whether Discord logging is enabled.
     *
     * @return true when webhook logging may run
     */
    public boolean discordEnabled() {
        // discord.yml takes precedence. config.yml's value is used only when discord.yml lacks the
        // key, and false when neither has it.
        return discord.getBoolean("discord.enabled", config().getBoolean("discord.enabled", false));
    }

    /**
     * Returns the configured Discord webhook URL.
     *
     * @return webhook URL
     */
    public String discordWebhookUrl() {
        return discord.getString("discord.webhook-url", config().getString("discord.webhook-url", ""));
    }

    /**
     * Checks whether a Discord log category should be sent.
     *
     * @param category log category suffix
     * @return true when that category is enabled
     */
    public boolean discordLog(String category) {
        // Each category defaults to enabled and is read from discord.yml only, with no config.yml
        // fallback.
        return discord.getBoolean("discord.log-" + category, true);
    }

    /**
     * Checks whether buttons should be appended to Discord embeds.
     *
     * @return true when Discord buttons are enabled
     */
    public boolean discordButtonsEnabled() {
        return discord.getBoolean("discord.buttons", config().getBoolean("discord.buttons", true));
    }

    /**
     * Returns this server's name.
     *
     * @return server name
     */
    public String serverName() {
        return config().getString("server-name", "paper");
    }

    /**
     * Returns a permission node by logical command name.
     *
     * @param key permission key from permissions.yml
     * @return configured node, or {@code key} when no mapping exists
     */
    public String permission(String key) {
        // An unmapped key is returned unchanged, so logical keys such as "norbelix.admin" double
        // as the default permission nodes.
        return permissions.getString("permissions." + key, key);
    }

    /**
     * Builds SQLite or MySQL connection settings.
     *
     * @return configured database settings
     */
    public DatabaseSettings databaseSettings() {
        // Resolution order is database.yml, then config.yml, then "sqlite". Every field of the
        // MySQL branch repeats the same two-file fallback.
        String typeName = database.getString("database.type", config().getString("database.type", "sqlite"));
        DatabaseType type = DatabaseType.from(typeName);
        if (type == DatabaseType.MYSQL) {
            return new DatabaseSettings(
                    DatabaseType.MYSQL,
                    null,
                    database.getString("database.host", config().getString("database.host", "localhost")),
                    database.getInt("database.port", config().getInt("database.port", 3306)),
                    database.getString("database.database", config().getString("database.database", "norbelix")),
                    database.getString("database.username", config().getString("database.username", "root")),
                    database.getString("database.password", config().getString("database.password", "password")),
                    database.getInt("database.pool-size", config().getInt("database.pool-size", 10))
            );
        }
        // Any type other than MYSQL uses a fixed norbelix.db in the data folder; the SQLite path
        // is not configurable.
        return DatabaseSettings.sqlite(plugin.getDataFolder().toPath().resolve("norbelix.db"));
    }

    /**
     * Checks whether IP punishments are enabled.
     *
     * @return true when IP ban/mute enforcement is enabled
     */
    public boolean ipPunishmentsEnabled() {
        return config().getBoolean("ip-punishments.enabled", false);
    }

    /**
     * Returns the warnings threshold for join alerts.
     *
     * @return warning count that triggers staff alerts
     */
    public int staffAlertWarningThreshold() {
        return config().getInt("staff-alerts.warning-threshold", 3);
    }

    /**
     * Returns the staff-note threshold for join alerts.
     *
     * @return note count that triggers staff alerts
     */
    public int staffAlertNoteThreshold() {
        return config().getInt("staff-alerts.note-threshold", 1);
    }

    /**
     * Checks whether alt detection should include join alerts.
     *
     * @return true when same-IP active ban matches should alert staff
     */
    public boolean staffAlertAltDetection() {
        return config().getBoolean("staff-alerts.alt-detection", true);
    }

    /**
     * Checks whether Velocity plugin messaging is enabled.
     *
     * @return true when messaging should be used when available
     */
    public boolean pluginMessagingEnabled() {
        return config().getBoolean("velocity.plugin-messaging", true);
    }

    /**
     * Returns the optional Redis URL.
     *
     * @return Redis URL or an empty string
     */
    public String redisUrl() {
        return config().getString("redis.url", "");
    }

    /**
     * Checks whether LuckPerms context should be used if present at runtime.
     *
     * @return true when LuckPerms context is enabled
     */
    public boolean luckPermsContextEnabled() {
        return config().getBoolean("integrations.luckperms-context", true);
    }

    /**
     * Checks whether PlaceholderAPI placeholders should be registered if present.
     *
     * @return true when PlaceholderAPI expansion is enabled
     */
    public boolean placeholderApiEnabled() {
        return config().getBoolean("integrations.placeholderapi", true);
    }

    /**
     * Checks whether punishment announcements should be broadcast to staff.
     *
     * @return true when staff broadcasts are enabled
     */
    public boolean punishmentBroadcastToStaff() {
        return config().getBoolean("punishments.broadcast-to-staff", true);
    }

    /**
     * Checks whether punishment announcements should also broadcast publicly.
     *
     * @return true when normal public broadcasts are enabled
     */
    public boolean punishmentPublicBroadcast() {
        return config().getBoolean("punishments.public-broadcast", false);
    }

    /**
     * Returns a configured warn escalation command for the given warning count.
     *
     * @param warningCount warning count
     * @return command template, or null when no action is configured
     */
    public String warnActionCommand(int warningCount) {
        // Looks up the exact count, e.g. warn-actions.3.command for a third warning. Returns null
        // when that count has no entry.
        return punishments.getString("warn-actions." + warningCount + ".command");
    }

    /**
     * Returns reusable punishment preset definitions.
     *
     * @return configuration section containing preset documents
     */
    public ConfigurationSection punishmentPresets() {
        // A user "presets" section replaces the bundled one whole; individual presets are not
        // merged.
        ConfigurationSection userConfigured = punishments.getConfigurationSection("presets");
        return userConfigured == null ? defaultPunishments.getConfigurationSection("presets") : userConfigured;
    }

    /**
     * Returns one punishment preset category.
     *
     * @param category preset category
     * @return category section, or null when it is missing
     */
    public ConfigurationSection punishmentPresetCategory(String category) {
        // Null returns null rather than querying "presets.null".
        if (category == null) {
            return null;
        }
        // Unlike punishmentPresets, this falls back per category. A category missing from the user
        // file still comes from the bundled defaults even when the user defines others.
        ConfigurationSection userConfigured = punishments.getConfigurationSection("presets." + category);
        return userConfigured == null ? defaultPunishments.getConfigurationSection("presets." + category) : userConfigured;
    }

    /**
     * Checks whether a sender may apply a preset definition.
     *
     * @param sender command sender
     * @param preset preset definition
     * @return true when the preset has no permission or the sender can use it
     */
    public boolean canUsePreset(CommandSender sender, ConfigurationSection preset) {
        // A null preset, or one with no or a blank permission, is usable by anyone.
        String permission = preset == null ? "" : preset.getString("permission", "");
        if (permission == null || permission.isBlank()) {
            return true;
        }
        // Holders of the mapped admin node bypass every preset permission.
        return sender.hasPermission(permission) || sender.hasPermission(permission("norbelix.admin"));
    }

    /**
     * Returns the root configuration used for general settings.
     *
     * @return root plugin configuration
     */
    private FileConfiguration config() {
        return plugin.getConfig();
    }

    /**
     * Loads a bundled YAML resource for default preset values.
     *
     * @param plugin owning plugin
     * @param fileName bundled resource name
     * @return bundled YAML, or an empty YAML document when it cannot be read
     */
    private static YamlConfiguration loadDefaultYaml(JavaPlugin plugin, String fileName) {
        // getResource yields null when the jar has no such resource. That case and any read
        // failure both give an empty document, so bundled preset lookups then return null.
        try (InputStream stream = plugin.getResource(fileName)) {
            if (stream == null) {
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            );
        } catch (Exception exception) {
            return new YamlConfiguration();
        }
    }
}
