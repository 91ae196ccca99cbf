/*
 * Shows a player's punishment history. The name is resolved through TargetResolver's future, then
 * work moves back to the server thread. Every sender gets the chat listing; a player sender also
 * gets a GUI of up to 54 entries.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.PunishmentService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class HistoryCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final PunishmentService punishments;
    private final StaffToolService staffTools;

    public HistoryCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments, StaffToolService staffTools) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.punishments = punishments;
        this.staffTools = staffTools;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.history")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        // The command returns at once. runTask moves the callback from whatever thread completed
        // the lookup onto the main server thread, where messaging and inventory opening take
        // place.
        resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            punishments.sendHistory(sender, target);
            if (sender instanceof Player player) {
                // History is fetched a second time here, capped at 54 entries, just for the GUI.
                // Console senders never reach this branch.
                staffTools.openHistoryGui(player, target.name(), punishments.history(target, 54));
            }
        }));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument, the player name, is completed.
        if (args.length == 1) return CommandUtils.playerNames(args[0]);
        return List.of();
    }
}
