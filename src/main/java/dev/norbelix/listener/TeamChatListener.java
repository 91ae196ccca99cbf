package dev.norbelix.listener;

import dev.norbelix.service.TeamChatService;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Routes the chat of players with team chat toggled on to the staff channel instead of public chat.
 */
public final class TeamChatListener implements Listener {
    private final JavaPlugin plugin;
    private final TeamChatService teamChat;

    public TeamChatListener(JavaPlugin plugin, TeamChatService teamChat) {
        this.plugin = plugin;
        this.teamChat = teamChat;
    }

    // Runs after the mute check at LOWEST; a chat it cancelled is skipped.
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!teamChat.isToggled(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        // The event is asynchronous; the team chat is sent from the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> teamChat.send(player, text));
    }
}
