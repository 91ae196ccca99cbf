/*
 * Detects optional integrations when detect is called. LuckPerms and PlaceholderAPI each count as
 * available only if enabled in config and also enabled on the server. When PlaceholderAPI is
 * available, a placeholder expansion is created and registered, and close later unregisters it. A
 * configured Redis URL only produces a log line here.
 */
package dev.norbelix.service;

import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.integration.NorbeLixPlaceholderExpansion;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class IntegrationService implements AutoCloseable {
    private final JavaPlugin plugin;
    private final NorbeLixConfig config;
    private final NorbeLixDatabase database;
    /**
     * Both flags stay false until detect runs.
     */
    private boolean luckPermsAvailable;
    private boolean placeholderApiAvailable;
    private NorbeLixPlaceholderExpansion placeholderExpansion;

    public IntegrationService(JavaPlugin plugin, NorbeLixConfig config, NorbeLixDatabase database) {
        this.plugin = plugin;
        this.config = config;
        this.database = database;
    }

    public void detect() {
        luckPermsAvailable = config.luckPermsContextEnabled() && Bukkit.getPluginManager().isPluginEnabled("LuckPerms");
        placeholderApiAvailable = config.placeholderApiEnabled() && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        if (luckPermsAvailable) {
            plugin.getLogger().info("LuckPerms detected; NorbeLix permissions can be scoped by your LuckPerms contexts.");
        }
        if (placeholderApiAvailable) {
            // The expansion is kept in the field whether or not registration succeeds, and close
            // acts on whatever is stored.
            placeholderExpansion = new NorbeLixPlaceholderExpansion(plugin, database, config);
            if (placeholderExpansion.register()) {
                plugin.getLogger().info("PlaceholderAPI detected; registered NorbeLix placeholders.");
            } else {
                plugin.getLogger().warning("PlaceholderAPI detected, but NorbeLix placeholders could not be registered.");
            }
        }
        if (config.redisUrl() != null && !config.redisUrl().isBlank()) {
            plugin.getLogger().info("Redis URL configured. Redis Pub/Sub is reserved for large-network sync; plugin messaging remains active.");
        }
    }

    /**
     * Either the mapped admin or the mapped bypass node is enough.
     */
    public boolean canBypassVoiceMute(Player player) {
        // Any mapping of this node to other nodes is left to CommandUtils.can; only the bypass
        // node name is passed.
        return CommandUtils.can(player, "norbelix.voicemute.bypass");
    }

    @Override
    public void close() {
        // Null when PlaceholderAPI was not available or detect never ran.
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
    }
}
