/*
 * Toggles vanish for any sender holding norbelix.vanish. Unlike the staff and team chat toggles
 * there is no player check here, so how a non-player sender is treated is left to
 * VanishService.toggle.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.VanishService;
import dev.norbelix.util.CommandUtils;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class VanishCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final VanishService vanish;

    public VanishCommand(MessageService messages, VanishService vanish) {
        this.messages = messages;
        this.vanish = vanish;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.vanish")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Arguments are ignored, so no other player can be named.
        vanish.toggle(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }
}
