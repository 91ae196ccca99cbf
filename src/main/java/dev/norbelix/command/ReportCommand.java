/*
 * Handles /report for both sides of the report flow. Staff holding norbelix.report.manage pass
 * accept, close or deny with a numeric report id, and any other first word is taken as a player to
 * report. Subcommand words are compared in lowercase before the player branch, so a first argument
 * of accept, close or deny in any case is never read as a player name. Creating a report needs no
 * permission here but works only for a Player; the target is resolved asynchronously and
 * ReportService.create then runs on the server's main thread.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.ReportService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.util.CommandUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReportCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final ReportService reports;

    public ReportCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, ReportService reports) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.reports = reports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player> [reason]"));
            return true;
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("accept")) {
            if (!CommandUtils.can(sender, "norbelix.report.manage")) {
                messages.send(sender, "no-permission");
                return true;
            }
            // accept takes no reason, so extra words are a usage error rather than being ignored.
            if (args.length != 2) {
                messages.send(sender, "usage", Map.of("usage", "/" + label + " accept <id>"));
                return true;
            }
            // Boxed Long so that null can signal that parseId has already told the sender about
            // bad input.
            Long id = parseId(sender, args[1]);
            if (id != null) {
                reports.accept(sender, id);
            }
            return true;
        }
        if (subcommand.equals("close")) {
            if (!CommandUtils.can(sender, "norbelix.report.manage")) {
                messages.send(sender, "no-permission");
                return true;
            }
            if (args.length < 2) {
                messages.send(sender, "usage", Map.of("usage", "/" + label + " close <id> [reason]"));
                return true;
            }
            Long id = parseId(sender, args[1]);
            if (id != null) {
                // Words from index 2 on, joined by CommandUtils, form the reason; without them the
                // default text is used, and deny below follows the same rule.
                reports.close(sender, id, args.length > 2 ? CommandUtils.join(args, 2) : "No reason specified");
            }
            return true;
        }
        if (subcommand.equals("deny")) {
            if (!CommandUtils.can(sender, "norbelix.report.manage")) {
                messages.send(sender, "no-permission");
                return true;
            }
            if (args.length < 2) {
                messages.send(sender, "usage", Map.of("usage", "/" + label + " deny <id> [reason]"));
                return true;
            }
            Long id = parseId(sender, args[1]);
            if (id != null) {
                reports.deny(sender, id, args.length > 2 ? CommandUtils.join(args, 2) : "No reason specified");
            }
            return true;
        }
        // The pattern variable is captured by the lambda below; senders that are not players fall
        // through to players-only.
        if (sender instanceof Player reporter) {
            // Example: /report name flying fast gives the reason "flying fast"; a bare /report
            // name uses the default.
            String reason = args.length > 1 ? CommandUtils.join(args, 1) : "No reason specified";
            resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> reports.create(reporter, target, reason)));
            return true;
        }
        messages.send(sender, "players-only");
        return true;
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Copied into an ArrayList so the manage words can be appended; names are offered to
            // everyone, and the three subcommands only to managers, whatever has been typed.
            List<String> suggestions = new ArrayList<>(CommandUtils.playerNames(args[0]));
            if (CommandUtils.can(sender, "norbelix.report.manage")) {
                suggestions.add("accept");
                suggestions.add("close");
                suggestions.add("deny");
            }
            return suggestions;
        } else return List.of();
    }
    /**
     * A non-numeric id sends the report-not-found message with the raw input and yields null.
     */
    private Long parseId(CommandSender sender, String input) {
        // Long.parseLong also rejects values beyond the long range, but accepts a sign such as -5,
        // which then reaches the service as an id.
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException exception) {
            messages.send(sender, "report-not-found", Map.of("id", input));
            return null;
        }
    }
}
