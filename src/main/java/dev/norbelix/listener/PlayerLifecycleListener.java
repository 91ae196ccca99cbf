/*
 * Keeps the database's record of each player's name and IP address current on join and on quit,
 * and hands the player to the vanish service so that vanished players join and leave without a
 * message. On join it also gathers the player's warning and note counts and, when alt detection is
 * on, the names of actively banned players on the same IP, then alerts online staff if any of
 * these passes its configured threshold. Alerts go only to players who pass the "norbelix.logs"
 * check.
 */
package dev.norbelix.listener;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.service.VanishService;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerLifecycleListener implements Listener {
    private final NorbeLixDatabase database;
    private final VanishService vanish;
    private final NorbeLixConfig config;
    private final MessageService messages;

    /**
     * Creates the lifecycle listener.
     *
     * @param database storage provider
     * @param vanish vanish service
     * @param config plugin config
     * @param messages message service
     */
    public PlayerLifecycleListener(NorbeLixDatabase database, VanishService vanish, NorbeLixConfig config, MessageService messages) {
        this.database = database;
        this.vanish = vanish;
        this.config = config;
        this.messages = messages;
    }

    /**
     * Caches players on join.
     *
     * @param event join event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        database.cachePlayer(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        // The address can be null, so the IP is only cached when one is present; the name and UUID
        // are cached regardless.
        if (event.getPlayer().getAddress() != null) {
            database.cachePlayerIp(event.getPlayer().getUniqueId(), event.getPlayer().getName(), event.getPlayer().getAddress().getAddress().getHostAddress());
        }
        vanish.handleJoin(event.getPlayer());
        // The vanish check runs after handleJoin, so it sees whatever state handleJoin has set for
        // this player.
        if (vanish.isVanished(event.getPlayer().getUniqueId())) {
            event.joinMessage(null);
        }
        sendStaffAlerts(event);
    }

    /**
     * Caches players on quit.
     *
     * @param event quit event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        database.cachePlayer(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        if (event.getPlayer().getAddress() != null) {
            database.cachePlayerIp(event.getPlayer().getUniqueId(), event.getPlayer().getName(), event.getPlayer().getAddress().getAddress().getHostAddress());
        }
        // Here the vanish state is read before handleQuit is called, the reverse of the join
        // order.
        if (vanish.isVanished(event.getPlayer().getUniqueId())) {
            event.quitMessage(null);
        }
        vanish.handleQuit(event.getPlayer());
    }

    /**
     * Sends optional staff alerts for players with notable moderation history or IP overlap.
     *
     * @param event join event
     */
    private void sendStaffAlerts(PlayerJoinEvent event) {
        int warnings = database.countWarnings(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        int notes = database.countNotes(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        // "-" marks that no banned names were found; it is the shown value in the alert and is
        // also compared against below to decide whether alts count toward an alert.
        String alts = "-";
        if (config.staffAlertAltDetection() && event.getPlayer().getAddress() != null) {
            // Asks for at most 5 actively banned names on the joining IP, passing the joining
            // player's UUID along with the address.
            List<String> altNames = database.listActiveBannedNamesByIp(
                    event.getPlayer().getAddress().getAddress().getHostAddress(),
                    event.getPlayer().getUniqueId(),
                    5
            );
            if (!altNames.isEmpty()) {
                alts = String.join(", ", altNames);
            }
        }
        // Any single condition is enough: with the default thresholds of 3 warnings and 1 note, a
        // player with 0 warnings and 1 note triggers an alert even without alts.
        boolean high = warnings >= config.staffAlertWarningThreshold()
                || notes >= config.staffAlertNoteThreshold()
                || !"-".equals(alts);
        if (!high) {
            return;
        }
        // The lambda below needs an effectively final copy, since alts may be reassigned above.
        String finalAlts = alts;
        Bukkit.getOnlinePlayers().stream()
                .filter(player -> CommandUtils.can(player, "norbelix.logs"))
                .forEach(player -> messages.send(player, "staff-join-alert", Map.of(
                        "player", event.getPlayer().getName(),
                        "warnings", Integer.toString(warnings),
                        "notes", Integer.toString(notes),
                        "alts", finalAlts
                )));
    }
}
