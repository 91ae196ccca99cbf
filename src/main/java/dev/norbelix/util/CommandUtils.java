package dev.norbelix.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Permission checks, name completion and argument joining shared by the commands.
 */
public final class CommandUtils {
    // Maps a logical key to the node configured in permissions.yml; identity until the plugin binds it.
    private static Function<String, String> permissionResolver = Function.identity();

    private CommandUtils() {
    }

    public static void setPermissionResolver(Function<String, String> resolver) {
        permissionResolver = resolver;
    }

    public static boolean can(CommandSender sender, String key) {
        return sender.hasPermission(permissionResolver.apply(key))
                || sender.hasPermission(permissionResolver.apply("norbelix.admin"));
    }

    public static List<String> playerNames(String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }

    public static String join(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }
}
