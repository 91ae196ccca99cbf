/*
 * Hides vanished staff from other players while letting holders of the norbelix.vanish permission
 * still see them. The vanished set is loaded from the database at construction, and toggle writes
 * each change to the database, logs it, and can broadcast a fake join or leave line to those who
 * cannot see vanished players. applyVanish recomputes one player's visibility for every viewer;
 * handleJoin runs it for every online player so a newcomer both sees and is seen correctly, and
 * handleQuit makes a leaving vanished player visible again.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VanishService {

    private final JavaPlugin plugin;
    private final NorbeLixDatabase database;
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final LoggingService logging;
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public VanishService(JavaPlugin plugin, NorbeLixDatabase database, MessageService messages, NorbeLixConfig config, LoggingService logging) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        this.config = config;
        this.logging = logging;
        vanished.addAll(database.loadVanishes().keySet());
    }

    public boolean isVanished(UUID uuid) {
        return vanished.contains(uuid);
    }

    public void toggle(CommandSender sender) {
        // Console and other non-player senders cannot vanish.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return;
        }

        // remove returns true only when the player was vanished, so this branch turns vanish off.
        if (vanished.remove(player.getUniqueId())) {
            database.removeVanish(player.getUniqueId());
            showToEveryone(player);
            // Passing true sends "joined the game", since the player reappears to ordinary
            // viewers.
            fakeJoinLeave(player, true);
            logging.log("VANISH_DISABLE", player.getUniqueId(), player.getName(), sender, "Vanish disabled");
            messages.send(player, "vanish-disabled");
            return;
        }

        vanished.add(player.getUniqueId());
        // The vanish start time is stored alongside the UUID and name.
        database.saveVanish(player.getUniqueId(), player.getName(), System.currentTimeMillis());
        applyVanish(player);
        fakeJoinLeave(player, false);
        logging.log("VANISH_ENABLE", player.getUniqueId(), player.getName(), sender, "Vanish enabled");
        messages.send(player, "vanish-enabled");
    }

    public void handleJoin(Player player) {
        // The joiner is online, so this loop also covers them both as a vanished candidate and as
        // a viewer of everyone else.
        Bukkit.getOnlinePlayers().forEach(this::applyVanish);
        if (isVanished(player.getUniqueId())) {
            applyVanish(player);
        }
    }

    public void handleQuit(Player player) {
        if (isVanished(player.getUniqueId())) {
            showToEveryone(player);
        }
    }

    public void applyVanish(Player vanishedPlayer) {
        // A player who is not vanished is shown and listed to all, so calling this for any player
        // leaves their visibility matching the set.
        if (!isVanished(vanishedPlayer.getUniqueId())) {
            showToEveryone(vanishedPlayer);
            return;
        }

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(vanishedPlayer)) {
                continue;
            }

            // Viewers with the vanish permission keep seeing and listing the vanished player.
            if (canSeeVanished(viewer)) {
                viewer.showPlayer(plugin, vanishedPlayer);
                viewer.listPlayer(vanishedPlayer);
            } else {
                viewer.hidePlayer(plugin, vanishedPlayer);
                // With tab-list hiding off, the player stays in the tab list even though their
                // entity is hidden.
                if (config.vanishHideFromTablist()) {
                    viewer.unlistPlayer(vanishedPlayer);
                } else {
                    viewer.listPlayer(vanishedPlayer);
                }
            }
        }
    }

    private void showToEveryone(Player player) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!viewer.equals(player)) {
                viewer.showPlayer(plugin, player);
                viewer.listPlayer(player);
            }
        }
    }

    private boolean canSeeVanished(Player player) {
        return CommandUtils.can(player, "norbelix.vanish");
    }

    private void fakeJoinLeave(Player player, boolean join) {
        // The config switch turns off both the fake join and the fake leave line.
        if (!config.vanishFakeJoinLeave()) {
            return;
        }

        Component message = Component.text(player.getName() + (join ? " joined the game" : " left the game"), NamedTextColor.YELLOW);
        // Only viewers who cannot see vanished players get the fake line; those with the
        // permission never lost sight of the player.
        Bukkit.getOnlinePlayers().stream()
                .filter(viewer -> !viewer.equals(player))
                .filter(viewer -> !canSeeVanished(viewer))
                .forEach(viewer -> viewer.sendMessage(message));
    }
}
