package dev.norbelix.listener;

import dev.norbelix.service.FreezeService;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Holds frozen players in place and hands every quit but a kick to FreezeService, which checks
 * the freeze.
 */
public final class FreezeListener implements Listener {
    private final FreezeService freeze;

    public FreezeListener(FreezeService freeze) {
        this.freeze = freeze;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Looking around changes only yaw and pitch and stays allowed.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }
        if (freeze.isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            freeze.block(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A kick (or a ban) by staff is not the player logging out, so it brings no logout ban.
        if (event.getReason() != PlayerQuitEvent.QuitReason.KICKED) {
            freeze.handleLogout(event.getPlayer());
        }
    }
}
