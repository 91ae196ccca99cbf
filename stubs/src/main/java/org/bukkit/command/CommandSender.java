// Stand-in for Bukkit's org.bukkit.command.CommandSender: shared by players and the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    void sendMessage(String message);

    boolean hasPermission(String node);

    String getName();
}
