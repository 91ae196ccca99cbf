package dev.norbelix.listener;

import dev.norbelix.model.Punishment;
import dev.norbelix.service.PunishmentService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Enforces bans at pre-login and mutes for chat and private-message commands.
 */
public final class PunishmentListener implements Listener {
    /**
     * Matched against the root after the slash, namespace and case are stripped, so
     * "/minecraft:MSG" matches "msg".
     */
    private static final Set<String> MUTED_COMMANDS = Set.of("msg", "tell", "w", "whisper", "reply", "r", "me");
    private final JavaPlugin plugin;
    private final PunishmentService punishments;

    /**
     * Creates the punishment enforcement listener.
     *
     * @param plugin owner plugin
     * @param punishments punishment service
     */
    public PunishmentListener(JavaPlugin plugin, PunishmentService punishments) {
        this.plugin = plugin;
        this.punishments = punishments;
    }

    /**
     * Blocks banned players before join completion.
     *
     * @param event pre-login event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // The UUID/name ban is checked first; IP bans are consulted only when it finds nothing,
        // and only when an address is known.
        Optional<Punishment> ban = punishments.activeBan(event.getUniqueId(), event.getName());
        if (ban.isEmpty() && event.getAddress() != null) {
            ban = punishments.activeIpBan(event.getAddress().getHostAddress());
        }
        // HIGHEST priority lets this decision override results set by lower-priority listeners.
        ban.ifPresent(found -> event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, punishments.banKickMessage(found)));
    }

    /**
     * Blocks chat from muted players.
     *
     * @param event chat event
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // LOWEST priority cancels before other chat listeners handle the message.
        if (punishments.activeMute(event.getPlayer()).isEmpty()) {
            return;
        }
        event.setCancelled(true);
        // AsyncChatEvent fires off the main thread, so the muted feedback is scheduled onto the
        // main thread. Its return value is not needed here.
        plugin.getServer().getScheduler().runTask(plugin, () -> punishments.blockMuted(event.getPlayer()));
    }

    /**
     * Blocks messaging commands from muted players.
     *
     * @param event command event
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String command = rootCommand(event.getMessage());
        if (!MUTED_COMMANDS.contains(command)) {
            return;
        }
        // blockMuted decides whether the player is muted; the command is cancelled only when it
        // returns true.
        if (punishments.blockMuted(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Extracts a lowercase root command without slash or namespace.
     *
     * @param message raw command message
     * @return root command
     */
    private static String rootCommand(String message) {
        // Example: "/Minecraft:MSG Bob hi" gives "msg". An empty message, or one ending in ":",
        // gives "".
        String command = message.startsWith("/") ? message.substring(1) : message;
        String root = command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        return namespace >= 0 ? root.substring(namespace + 1) : root;
    }
}
