/*
 * Opens the punishment-preset GUI for a named target. It is available only to players holding
 * norbelix.punish. The name is passed through as typed, without resolving it or checking that the
 * player is online.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PunishCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final StaffToolService staffTools;

    public PunishCommand(MessageService messages, NorbeLixConfig config, StaffToolService staffTools) {
        this.messages = messages;
        this.config = config;
        this.staffTools = staffTools;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before sender type, so a console without the node sees
        // no-permission rather than players-only.
        if (!CommandUtils.can(sender, "norbelix.punish")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        // Presets are read from config on each call rather than captured at construction.
        staffTools.openPunishGui(player, args[0], config.punishmentPresets());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completes the one name argument only.
        return args.length == 1 ? CommandUtils.playerNames(args[0]) : List.of();
    }
}
