/*
 * Resolves message keys to chat text. Each lookup tries the server's messages.yml, then the copy
 * bundled in the plugin jar, and finally falls back to the key itself. The found text gets the
 * configured prefix and the caller's placeholders substituted, is parsed from '&' colour codes
 * into an Adventure Component, and is then either sent to a CommandSender or re-serialised with
 * section signs. The constructor calls reload(), which replaces both configurations, so lookups
 * work from the start.
 */
package dev.norbelix.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Texts from messages.yml, with the bundled copy for keys the file lacks. Texts use '&' colour
 * codes and %name% placeholders; %prefix% is the configured prefix.
 */
public final class MessageService {
    private final JavaPlugin plugin;
    private final NorbeLixConfig config;
    private YamlConfiguration messages;
    private YamlConfiguration defaults;

    public MessageService(JavaPlugin plugin, NorbeLixConfig config) {
        this.plugin = plugin;
        this.config = config;
        reload();
    }

    public void reload() {
        // The file is read afresh on each reload, so edits apply without a restart.
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        try (InputStream bundled = plugin.getResource("messages.yml")) {
            // Without a bundled resource, defaults stays null and text() skips the second lookup.
            defaults = bundled == null ? null : YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8));
        } catch (IOException closeFailure) {
            // Only closing can fail here, after the bundled copy has been read.
        }
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(component(key, placeholders));
    }

    public Component component(String key, Map<String, String> placeholders) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text(key, placeholders));
    }

    /** Section-sign form, for the pre-login kick message. */
    public String legacy(String key, Map<String, String> placeholders) {
        return LegacyComponentSerializer.legacySection().serialize(component(key, placeholders));
    }

    /**
     * Example: "%prefix%&c%player% is offline" with prefix "[N] " and {player=Steve} becomes "[N]
     * &cSteve is offline". An unknown key comes back as its own name, with no substitution.
     */
    private String text(String key, Map<String, String> placeholders) {
        String text = messages.getString(key);
        if (text == null && defaults != null) {
            text = defaults.getString(key);
        }
        if (text == null) {
            return key;
        }
        // The prefix goes in before the caller's placeholders, so a placeholder value holding
        // "%prefix%" stays literal.
        text = text.replace("%prefix%", config.prefix());
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        }
        return text;
    }
}
