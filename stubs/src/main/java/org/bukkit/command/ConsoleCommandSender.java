// Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender: the console, which holds every permission.
package org.bukkit.command;

import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class ConsoleCommandSender implements CommandSender {
    private final Consumer<Component> output;

    public ConsoleCommandSender(Consumer<Component> output) {
        this.output = output;
    }

    @Override
    public void sendMessage(Component message) {
        output.accept(message);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    /**
     * Grants every node, where Bukkit's console is denied registered permissions whose default is
     * false.
     */
    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
