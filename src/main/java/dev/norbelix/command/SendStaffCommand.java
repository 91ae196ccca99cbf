/*
 * Relays a staff alert through NetworkSyncService as a STAFF_ALERT message whose payload joins the
 * target server, the sender's name and the text with pipe characters. The permission check comes
 * first, then the argument count.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.NetworkSyncService;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class SendStaffCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final NetworkSyncService sync;

    public SendStaffCommand(MessageService messages, NetworkSyncService sync) {
        this.messages = messages;
        this.sync = sync;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.sendstaff")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // A server and at least one message word are both required.
        if (args.length < 2) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <server> <message>"));
            return true;
        }
        // Example: /sendstaff lobby need help from a sender named admin sends lobby|admin|need
        // help; the confirmation goes out as soon as sync.send returns.
        sync.send("STAFF_ALERT", args[0] + "|" + sender.getName() + "|" + CommandUtils.join(args, 1));
        messages.send(sender, "staff-alert-sent");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }
}
