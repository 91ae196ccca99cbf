/*
 * Serves two team chat commands from one class, chosen by the toggle flag. In toggle mode a
 * player's team chat mode is switched by TeamChatService.toggle; otherwise all arguments are
 * joined into one message and sent through TeamChatService.send. Both modes need
 * norbelix.teamchat.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.TeamChatService;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TeamChatCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final TeamChatService teamChat;
    /**
     * When true, arguments are ignored and only players may use the command; when false any
     * sender, console included, can send a message.
     */
    private final boolean toggle;

    public TeamChatCommand(MessageService messages, TeamChatService teamChat, boolean toggle) {
        this.messages = messages;
        this.teamChat = teamChat;
        this.toggle = toggle;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.teamchat")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (toggle) {
            if (sender instanceof Player player) {
                teamChat.toggle(player);
                return true;
            }
            messages.send(sender, "players-only");
            return true;
        }
        if (args.length == 0) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <message>"));
            return true;
        }
        // All words from index 0 on form the message, so /<label> hello team sends hello team.
        teamChat.send(sender, CommandUtils.join(args, 0));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }
}
