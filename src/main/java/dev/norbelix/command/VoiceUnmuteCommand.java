/*
 * Takes exactly one name, resolves it asynchronously and calls PunishmentService.voiceUnmute on
 * the server's main thread. The command and its tab completion both check norbelix.voiceunmute.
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
 * Lifts a voice mute from one resolved target, gated by norbelix.voiceunmute.
 */
public final class VoiceUnmuteCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final PunishmentService punishments;

    public VoiceUnmuteCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.punishments = punishments;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.voiceunmute")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Exactly one name is allowed; no reason is accepted.
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        // The callback runs on whichever thread completes the resolve future, and runTask defers
        // voiceUnmute to the main thread.
        resolver.resolve(args[0]).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> punishments.voiceUnmute(sender, target)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, and only for senders who could run the command.
        if (args.length == 1 && CommandUtils.can(sender, "norbelix.voiceunmute")) {
            List<String> active = punishments.activeVoiceMuteNames(args[0]);
            // Names with an active voice mute for the typed text are offered first; when there are
            // none, general player names are offered instead.
            return active.isEmpty() ? CommandUtils.playerNames(args[0]) : active;
        }
        return List.of();
    }
}
