/*
 * Lifts a ban or a mute depending on the ban flag fixed at construction. The flag picks the
 * permission node, the argument passed to PunishmentService.unpunish, and which active names tab
 * completion offers. The target name is resolved asynchronously, and unpunish runs on the server's
 * main thread.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.PunishmentService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class UnpunishCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final PunishmentService punishments;
    /**
     * true means unban behaviour under norbelix.unban; false means unmute under norbelix.unmute.
     */
    private final boolean ban;

    public UnpunishCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments, boolean ban) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.punishments = punishments;
        this.ban = ban;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String permission = ban ? "norbelix.unban" : "norbelix.unmute";
        if (!CommandUtils.can(sender, permission)) {
            messages.send(sender, "no-permission");
            return true;
        }

        // Exactly one name is allowed; extra words are rejected rather than being read as a
        // reason.
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }

        // The sender is captured here and used later on the main thread, once resolution finishes.
        resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> punishments.unpunish(sender, target, ban)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {

            // Same node as onCommand, so senders who cannot run the command get no suggestions.
            String permission = ban ? "norbelix.unban" : "norbelix.unmute";
            if (!CommandUtils.can(sender, permission)) return List.of();

            List<String> active = ban ? punishments.activeBanNames(args[0]) : punishments.activeMuteNames(args[0]);
            // Prefers the names the service reports as actively banned or muted for the typed
            // text, and falls back to general player names when it returns none.
            return active.isEmpty() ? CommandUtils.playerNames(args[0]) : active;
        }

        return List.of();
    }
}
