/*
 * Toggles staff mode for a player holding norbelix.staff by calling
 * StaffToolService.toggleStaffMode. The permission is checked before the sender type, so a sender
 * lacking it gets no-permission even if it is not a player.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.util.CommandUtils;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class StaffCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final StaffToolService staffTools;

    public StaffCommand(MessageService messages, StaffToolService staffTools) {
        this.messages = messages;
        this.staffTools = staffTools;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.staff")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Any arguments are ignored, and each run calls the toggle exactly once.
        if (sender instanceof Player player) {
            staffTools.toggleStaffMode(player);
            return true;
        }
        messages.send(sender, "players-only");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }
}
