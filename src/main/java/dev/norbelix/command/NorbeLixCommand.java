/*
 * Dispatches /norbelix subcommands. reload re-reads the plugin's configuration and records a
 * CONFIG_RELOAD log entry. activity shows a staff member's action counts, either for a named
 * player resolved asynchronously or for the calling player directly. Each subcommand checks its
 * own permission, so the bare usage message needs none.
 */
package dev.norbelix.command;

import dev.norbelix.NorbeLixPlugin;
import dev.norbelix.config.MessageService;
import dev.norbelix.model.ResolvedTarget;
import dev.norbelix.model.StaffActivity;
import dev.norbelix.service.LoggingService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class NorbeLixCommand implements CommandExecutor, TabCompleter {
    private final NorbeLixPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final LoggingService logging;

    public NorbeLixCommand(NorbeLixPlugin plugin, MessageService messages, TargetResolver resolver, LoggingService logging) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.logging = logging;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No subcommand shows usage without any permission check.
        if (args.length == 0) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <reload|activity>"));
            return true;
        }
        // Subcommand names match case-insensitively, so "RELOAD" works too.
        if (args[0].equalsIgnoreCase("reload")) {
            if (!CommandUtils.can(sender, "norbelix.admin")) {
                messages.send(sender, "no-permission");
                return true;
            }
            plugin.reloadNorbeLix();
            messages.send(sender, "norbelix-reloaded");
            // Logged only after the reload call returns, recording the sender with the entry.
            logging.log("CONFIG_RELOAD", null, "-", sender, "Reloaded configs, messages, presets, and discord settings");
            return true;
        }
        if (args[0].equalsIgnoreCase("activity")) {
            if (!CommandUtils.can(sender, "norbelix.activity")) {
                messages.send(sender, "no-permission");
                return true;
            }
            // A name is resolved asynchronously, and anything after args[1] is ignored. The result
            // is handled back on the main thread via runTask.
            if (args.length >= 2) {
                resolver.resolve(args[1]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> sendActivity(sender, target)));
            } else if (sender instanceof Player player) {
                // Without a name, a player sees their own activity; their online Player is wrapped
                // directly, so no lookup or thread hop is needed.
                sendActivity(sender, new ResolvedTarget(player.getUniqueId(), player.getName(), player));
            } else {
                // Console has no self to fall back on, so a name is required.
                messages.send(sender, "usage", Map.of("usage", "/" + label + " activity <staff>"));
            }
            return true;
        }
        // Any unrecognised subcommand gets the same usage as an empty call.
        messages.send(sender, "usage", Map.of("usage", "/" + label + " <reload|activity>"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // The input is lowercased before prefix matching, so "AC" still suggests "activity";
            // an empty argument suggests both.
            return List.of("reload", "activity").stream().filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("activity")) {
            return CommandUtils.playerNames(args[1]);
        }
        return List.of();
    }

    /**
     * Converts each count to a string for placeholder substitution. Map.of rejects null values, so
     * a null staff name would throw before anything is sent.
     */
    private void sendActivity(CommandSender sender, ResolvedTarget staff) {
        StaffActivity activity = logging.staffActivity(staff);
        messages.send(sender, "staff-activity", Map.of(
                "staff", staff.name(),
                "bans", Integer.toString(activity.bans()),
                "mutes", Integer.toString(activity.mutes()),
                "reports", Integer.toString(activity.reports()),
                "warns", Integer.toString(activity.warns()),
                "kicks", Integer.toString(activity.kicks()),
                "total", Integer.toString(activity.total())
        ));
    }
}
