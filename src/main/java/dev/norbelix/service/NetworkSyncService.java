/*
 * Broadcasts sync events to other servers over two paths. Redis Pub/Sub is used when a Redis URL
 * is set and connecting succeeds, and the plugin messaging channel is used when config enables it.
 * Redis messages are "type|server|payload" strings. Incoming ones from other servers are shown on
 * the main thread to players with the team chat permission. close shuts down the Redis connection
 * if one exists.
 */
package dev.norbelix.service;

import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.storage.RedisPubSubService;
import dev.norbelix.util.CommandUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NetworkSyncService {
    public static final String CHANNEL = "norbelix:sync";
    private final JavaPlugin plugin;
    private final NorbeLixConfig config;
    /**
     * Null when no URL is set or Redis setup threw; send and close check for this.
     */
    private RedisPubSubService redis;

    public NetworkSyncService(JavaPlugin plugin, NorbeLixConfig config) {
        this.plugin = plugin;
        this.config = config;
        // Registered whatever the setting, since send() reads it live and a reload can turn it on.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        if (config.redisUrl() != null && !config.redisUrl().isBlank()) {
            try {
                redis = new RedisPubSubService(config.redisUrl());
                redis.subscribe(this::handleRedisMessage);
                plugin.getLogger().info("Redis Pub/Sub sync enabled.");
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Redis Pub/Sub disabled: " + exception.getMessage());
            }
        }
    }

    public void send(String type, String payload) {
        // For example, type BAN, server lobby and payload Steve give "BAN|lobby|Steve".
        String redisPayload = type + "|" + config.serverName() + "|" + payload;
        if (redis != null) {
            // A refused or lost publish is only logged, so the action that sends it and the plug-in
            // message still go ahead.
            try {
                redis.publish(redisPayload);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not publish NorbeLix sync message: " + exception.getMessage());
            }
        }
        if (!config.pluginMessagingEnabled()) {
            return;
        }
        // A plugin message has to travel over some online player's connection. With nobody online
        // this path is skipped, although the Redis publish above has already happened.
        Player carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (carrier == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Three length-prefixed UTF strings are written in the order type, server, payload; a
            // reader has to read them in that same order.
            output.writeUTF(type);
            output.writeUTF(config.serverName());
            output.writeUTF(payload);
            carrier.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not send NorbeLix sync message: " + exception.getMessage());
        }
    }

    public void close() {
        if (redis != null) {
            redis.close();
        }
    }

    private void handleRedisMessage(String message) {
        // Splitting with a limit of 3 keeps pipes inside the payload, so "BAN|lobby|a|b" gives
        // payload "a|b". Messages carrying this server's own name, compared case-insensitively,
        // are ignored so the server does not echo its own publishes.
        String[] parts = message.split("\\|", 3);
        if (parts.length < 3 || parts[1].equalsIgnoreCase(config.serverName())) {
            return;
        }
        // The broadcast is scheduled onto the server's main thread before any player is messaged.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Component component = Component.text("[NorbeLix:" + parts[1] + "] ", NamedTextColor.RED)
                .append(Component.text(parts[0] + " " + parts[2], NamedTextColor.GRAY));
            Bukkit.getOnlinePlayers().stream()
                .filter(player -> CommandUtils.can(player, "norbelix.teamchat"))
                .forEach(player -> player.sendMessage(component));
        });
    }
}
