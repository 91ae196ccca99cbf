/*
 * Relays staff team-chat messages and tracks which players have team-chat mode switched on. The
 * toggle set is loaded from the database at construction, and each toggle updates memory and the
 * database together, so isToggled never has to query storage. send shows one formatted message to
 * every online player with the norbelix.teamchat permission and to the console, then passes it on
 * through NetworkSyncService.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeamChatService {

    private final JavaPlugin plugin;
    private final NorbeLixDatabase database;
    private final MessageService messages;
    private final NetworkSyncService sync;
    /**
     * UUIDs whose team-chat mode is on; isToggled reads only this set.
     */
    private final Set<UUID> toggled = ConcurrentHashMap.newKeySet();

    public TeamChatService(JavaPlugin plugin, NorbeLixDatabase database, MessageService messages, NetworkSyncService sync) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        this.sync = sync;
        toggled.addAll(database.loadTeamChatToggles());
    }

    public boolean isToggled(UUID uuid) {
        return toggled.contains(uuid);
    }

    public void toggle(Player player) {
        // remove returns true only when the UUID was present, so this one call both tests for the
        // on state and clears it.
        if (toggled.remove(player.getUniqueId())) {
            database.setTeamChatToggled(player.getUniqueId(), false);
            messages.send(player, "teamchat-disabled");
            return;
        }
        toggled.add(player.getUniqueId());
        database.setTeamChatToggled(player.getUniqueId(), true);
        messages.send(player, "teamchat-enabled");
    }

    public void send(CommandSender sender, String message) {
        Bukkit.getOnlinePlayers().stream()
                .filter(player -> CommandUtils.can(player, "norbelix.teamchat"))
                .forEach(player -> messages.send(player, "teamchat-format", Map.of(
                        "staff", sender.getName(),
                        "message", message
                )));
        // The console gets the same teamchat-format text as players, built as a component.
        plugin.getServer().getConsoleSender().sendMessage(messages.component("teamchat-format", Map.of(
                "staff", sender.getName(),
                "message", message
        )));
        // The payload joins the sender name and the raw message with a bar under the TEAMCHAT
        // channel; this server has already shown the message above.
        sync.send("TEAMCHAT", sender.getName() + "|" + message);
    }
}
