/*
 * Adds or lists notes on a player. The first argument is resolved asynchronously. Back on the main
 * thread, a second argument of "list" in any case lists notes, and anything else becomes note
 * text.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.NoteService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class NoteCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final NoteService notes;

    public NoteCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, NoteService notes) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.notes = notes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.note")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Both a player and either text or "list" are required, so a bare "/note Steve" shows
        // usage.
        if (args.length < 2) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player> <text|list>"));
            return true;
        }
        resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Only args[1] is checked, so "/note Steve list of issues" lists notes rather than
            // adding text that starts with "list".
            if (args[1].equalsIgnoreCase("list")) {
                notes.list(sender, target);
            } else {
                // The note text is taken from the second argument onward, so multi-word notes need
                // no quoting.
                notes.add(sender, target, CommandUtils.join(args, 1));
            }
        }));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return CommandUtils.playerNames(args[0]);
        // Only "list" is offered for the second position, since free text has nothing to complete.
        if (args.length == 2) return List.of("list");
        return List.of();
    }
}
