/*
 * One executor serves three labels, told apart by Mode. TARGET shows logs about a player, STAFF
 * shows logs recorded by a staff member, and RECENT shows the latest entries without needing a
 * name. Name-based modes resolve the name asynchronously, then return to the main thread. Every
 * path ends in send, which prints to chat and, for players, opens a GUI.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.model.ModerationLog;
import dev.norbelix.service.LoggingService;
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

public final class LogsCommand implements CommandExecutor, TabCompleter {
    /**
     * Fixed per registered label: logs uses TARGET, stafflogs STAFF, recentlogs RECENT.
     */
    public enum Mode {
        TARGET,
        STAFF,
        RECENT
    }

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final LoggingService logging;
    private final StaffToolService staffTools;
    private final Mode mode;

    public LogsCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, LoggingService logging, StaffToolService staffTools, Mode mode) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.logging = logging;
        this.staffTools = staffTools;
        this.mode = mode;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.logs")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // RECENT ignores any arguments and runs synchronously on the calling thread without
        // touching the resolver.
        if (mode == Mode.RECENT) {
            send(sender, "NorbeLix Recent Logs", logging.recentLogs(54));
            return true;
        }
        // TARGET and STAFF need exactly one name; zero or two arguments both produce the usage
        // message.
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        // Results are capped at 54 entries in both branches; the title carries the resolved name,
        // e.g. "NorbeLix Logs: Steve".
        resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (mode == Mode.TARGET) {
                send(sender, "NorbeLix Logs: " + target.name(), logging.targetLogs(target, 54));
            } else {
                send(sender, "NorbeLix Staff Logs: " + target.name(), logging.staffLogs(target, 54));
            }
        }));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // RECENT takes no argument, so it never completes names.
        if (mode != Mode.RECENT && args.length == 1) return CommandUtils.playerNames(args[0]);
        return List.of();
    }

    /**
     * The chat listing is always sent, empty or not. The GUI opens only for player senders and
     * only when there is at least one entry, so no blank inventory appears.
     */
    private void send(CommandSender sender, String title, List<ModerationLog> logs) {
        logging.sendLogs(sender, messages, logs);
        if (sender instanceof Player player && !logs.isEmpty()) {
            staffTools.openLogsGui(player, title, logs);
        }
    }
}
