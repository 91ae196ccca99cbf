/*
 * Looks up one online player by exact name and hands them to FreezeService. The unfreezeOnly flag,
 * fixed at construction, decides whether the call unfreezes or toggles.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.service.FreezeService;
import dev.norbelix.util.CommandUtils;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /freeze toggles the target's state, while /unfreeze can only unfreeze. Both require
 * norbelix.freeze.
 */
public final class FreezeCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final FreezeService freeze;
    /**
     * Set once per registered label: false for /freeze, true for /unfreeze.
     */
    private final boolean unfreezeOnly;

    public FreezeCommand(MessageService messages, FreezeService freeze) {
        this(messages, freeze, false);
    }

    public FreezeCommand(MessageService messages, FreezeService freeze, boolean unfreezeOnly) {
        this.messages = messages;
        this.freeze = freeze;
        this.unfreezeOnly = unfreezeOnly;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before arguments, so an unauthorised sender sees no-permission
        // even when the usage is wrong.
        if (!CommandUtils.can(sender, "norbelix.freeze")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (args.length != 1) {
            messages.send(sender, "usage", Map.of("usage", "/" + label + " <player>"));
            return true;
        }
        // getPlayerExact needs the full name with no prefix matching, and returns null for offline
        // players, who therefore cannot be frozen here.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            messages.send(sender, "target-offline");
            return true;
        }
        if (unfreezeOnly) {
            freeze.unfreeze(sender, target);
        } else {
            freeze.toggle(sender, target);
        }
        // Always returns true so Bukkit never prints the plugin.yml usage; usage errors go through
        // MessageService instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the single player argument is completed; further positions get an empty list.
        if (args.length == 1) return CommandUtils.playerNames(args[0]);
        return List.of();
    }
}
