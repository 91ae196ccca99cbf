/*
 * Tracks frozen players in an in-memory concurrent UUID set, seeded from the database's stored
 * freezes when the service is constructed. freeze, unfreeze and toggle change the set and the
 * database row together, write a moderation log entry and message the staff member. handleLogout
 * clears a frozen player's freeze and can issue a system temp ban from config. isFrozen answers
 * from the set alone, and block shows a frozen player the blocked screen.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.storage.NorbeLixDatabase;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class FreezeService {
    private final NorbeLixDatabase database;
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final LoggingService logging;
    private final PunishmentService punishments;
    /**
     * This set is what isFrozen reads; database rows feed it only in the constructor.
     */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    public FreezeService(
        JavaPlugin plugin,
        NorbeLixDatabase database,
        MessageService messages,
        NorbeLixConfig config,
        LoggingService logging,
        PunishmentService punishments
    ) {
        this.database = database;
        this.messages = messages;
        this.config = config;
        this.logging = logging;
        this.punishments = punishments;
        frozen.addAll(database.loadFreezes().keySet());
    }

    public boolean isFrozen(UUID uuid) {
        return frozen.contains(uuid);
    }

    public void toggle(CommandSender staff, Player target) {
        // remove returns true only if the player was frozen, so one call both tests and clears the
        // set entry before the rest of the unfreeze.
        if (frozen.remove(target.getUniqueId())) {
            unfreezeExisting(staff, target);
            return;
        }
        freeze(staff, target);
    }

    public void freeze(CommandSender staff, Player target) {
        // For a player who is already frozen, the enabled message is repeated without writing a
        // new database row or log entry.
        if (frozen.contains(target.getUniqueId())) {
            messages.send(staff, "freeze-enabled", Map.of("target", target.getName()));
            return;
        }
        frozen.add(target.getUniqueId());
        // The staff UUID is null for non-player senders such as the console.
        database.saveFreeze(target.getUniqueId(), target.getName(), LoggingService.staffUuid(staff), LoggingService.staffName(staff), "Manual freeze", System.currentTimeMillis());
        logging.log("FREEZE_ADD", target.getUniqueId(), target.getName(), staff, "Frozen");
        messages.send(staff, "freeze-enabled", Map.of("target", target.getName()));
        messages.send(target, "freeze-target-screen", Map.of("discord", config.freezeDiscordLink()));
    }

    public void unfreeze(CommandSender staff, Player target) {
        // A player who is not frozen only gets the not-frozen message; nothing is written.
        if (!frozen.remove(target.getUniqueId())) {
            messages.send(staff, "freeze-not-frozen", Map.of("target", target.getName()));
            return;
        }
        unfreezeExisting(staff, target);
    }

    public void block(Player player) {
        messages.send(player, "freeze-blocked-screen", Map.of("discord", config.freezeDiscordLink()));
    }

    public void handleLogout(Player player) {
        // Only players who were frozen are affected. They are unfrozen in memory and in the
        // database before any ban, so they end up banned but no longer frozen.
        if (!frozen.remove(player.getUniqueId())) {
            return;
        }
        database.removeFreeze(player.getUniqueId());
        logging.logSystem("FREEZE_LOGOUT", player.getUniqueId(), player.getName(), "Logged out while frozen");
        if (config.freezeBanOnLogout()) {
            Duration duration = config.freezeBanDuration();
            punishments.systemTempBan(player.getUniqueId(), player.getName(), duration, config.freezeBanReason());
        }
    }

    /**
     * Expects the caller to have already removed the UUID from the set.
     */
    private void unfreezeExisting(CommandSender staff, Player target) {
        database.removeFreeze(target.getUniqueId());
        logging.log("FREEZE_REMOVE", target.getUniqueId(), target.getName(), staff, "Unfrozen");
        messages.send(staff, "freeze-disabled", Map.of("target", target.getName()));
    }
}
