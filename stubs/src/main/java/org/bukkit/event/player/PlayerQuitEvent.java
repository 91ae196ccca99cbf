// Stand-in for Bukkit's org.bukkit.event.player.PlayerQuitEvent: carries the quit message broadcast after it and why the player left.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public final class PlayerQuitEvent extends PlayerEvent {
    public enum QuitReason { DISCONNECTED, KICKED }

    private Component quitMessage;
    private final QuitReason reason;

    public PlayerQuitEvent(Player player, Component quitMessage, QuitReason reason) {
        super(player);
        this.quitMessage = quitMessage;
        this.reason = reason;
    }

    public QuitReason getReason() {
        return reason;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component message) {
        quitMessage = message;
    }
}
