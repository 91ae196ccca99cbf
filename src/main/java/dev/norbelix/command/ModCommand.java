/*
 * Handles a command that takes one player name. It checks the "norbelix.mod" permission, then the
 * argument count, then that the named player is online, and only then hands sender and target to
 * StaffToolService.openModGui. Each failed check sends one message key and stops. Tab completion
 * offers player names for the first argument only.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Opens the moderation GUI for an online player. openModGui answers the console itself.
 */
public final class ModCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final StaffToolService staffTools;

    public ModCommand(MessageService messages, StaffToolService staffTools) {
        this.messages = messages;
        this.staffTools = staffTools;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.mod")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Both zero arguments and two or more get the usage message.
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            messages.send(sender, "target-offline");
            return true;
        }
        staffTools.openModGui(sender, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Past the first argument nothing is suggested.
        return args.length == 1 ? CommandUtils.playerNames(args[0]) : List.of();
    }
}
