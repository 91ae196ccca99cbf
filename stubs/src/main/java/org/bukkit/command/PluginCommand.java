// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command run through its executor and tab completer.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, JavaPlugin plugin) {
        super(name);
        this.usage = usage;
        this.plugin = plugin;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor == null ? plugin : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * Skips the permission check Bukkit's PluginCommand makes before running the executor, and
     * returns true even when the executor returns false, where Bukkit returns the executor's
     * result.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            // Bukkit throws a CommandException here instead of messaging the sender.
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled."));
            return false;
        }
        try {
            if (!getExecutor().onCommand(sender, this, label, args) && usage != null && !usage.isEmpty()) {
                sender.sendMessage(Component.text(usage.replace("<command>", label)));
            }
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().severe("Unhandled exception executing command '" + label + "' in plugin " + plugin.getName() + ": " + exception);
            exception.printStackTrace();
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        TabCompleter tabCompleter = completer != null ? completer : getExecutor() instanceof TabCompleter own ? own : null;
        List<String> result = null;
        try {
            result = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, label, args);
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Unhandled exception during tab completion for command '" + label + "': " + exception);
            return List.of();
        }
        if (result != null) {
            return result;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> !(sender instanceof Player viewer) || viewer.canSee(player))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
