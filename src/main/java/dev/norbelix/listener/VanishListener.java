/*
 * Keeps vanished players out of mob targeting and reapplies vanish handling after a world change,
 * asking VanishService in both cases.
 */
package dev.norbelix.listener;

import dev.norbelix.service.VanishService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public final class VanishListener implements Listener {
    private final VanishService vanish;

    public VanishListener(VanishService vanish) {
        this.vanish = vanish;
    }

    @EventHandler
    public void onMobTarget(EntityTargetLivingEntityEvent event) {
        if (event.getTarget() instanceof Player player && vanish.isVanished(player.getUniqueId())) {
            event.setCancelled(true);
            // Besides cancelling, the target is cleared so the mob is not left aimed at the
            // vanished player.
            event.setTarget(null);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // A world change is treated like a join, so the service's join logic runs again for the
        // new world.
        vanish.handleJoin(event.getPlayer());
    }
}
