/*
 * Takes exactly one player name and resolves it asynchronously through TargetResolver. Once the
 * name is resolved, it hands the sender and target to PunishmentService.sendVoiceCheck on the
 * server's main thread.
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

/**
 * Sends a voice check to one resolved target, gated by norbelix.voicecheck.
 */
public final class VoiceCheckCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final PunishmentService punishments;

    public VoiceCheckCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.punishments = punishments;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.voicecheck")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Extra words are a usage error, so the check carries no message text.
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        // runTask moves the service call from whichever thread completes the resolve future onto
        // the main thread.
        resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> punishments.sendVoiceCheck(sender, target)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions cover only the first argument and, unlike VoiceUnmuteCommand, are not gated
        // by the permission.
        return args.length == 1 ? CommandUtils.playerNames(args[0]) : List.of();
    }
}
