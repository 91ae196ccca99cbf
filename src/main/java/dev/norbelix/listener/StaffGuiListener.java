/*
 * Handles clicks in the plugin's staff menus. It reads the plain-text title of the clicked view
 * and ignores views that are not plugin GUIs; the reports GUI is returned from early, before any
 * cancelling. Otherwise the click is cancelled, and StaffToolService reads an action and a target
 * name from the clicked item. Preset and confirm actions run the item's stored command with
 * %player% filled in and close the menu, and category opens a sub-menu of presets. The other
 * actions either run fixed commands or teleport to, or open the inventories of, the online target,
 * and every command is dispatched as the clicking player.
 */
package dev.norbelix.listener;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.service.StaffToolService;

import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class StaffGuiListener implements Listener {
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final StaffToolService staffTools;

    public StaffGuiListener(MessageService messages, NorbeLixConfig config, StaffToolService staffTools) {
        this.messages = messages;
        this.config = config;
        this.staffTools = staffTools;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!staffTools.isNorbeLixGui(title)) {
            return;
        }

        // Returning before setCancelled leaves clicks in the reports GUI uncancelled by this
        // listener.
        if (staffTools.isReportsGui(title)) {
            return;
        }

        // The click is cancelled before the item is inspected, so menu items cannot be moved even
        // when the item carries no action.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        String action = staffTools.action(item);
        String targetName = staffTools.targetName(item);
        if (action == null) {
            return;
        }

        if (action.equals("preset")) {
            String command = staffTools.presetCommand(item);
            // A missing preset command becomes an empty string, which dispatch skips, but the menu
            // still closes.
            dispatch(player, command == null ? "" : command.replace("%player%", targetName));
            player.closeInventory();
            return;
        }
        // Confirm runs its stored command exactly like a preset.
        if (action.equals("confirm")) {
            String command = staffTools.presetCommand(item);
            dispatch(player, command == null ? "" : command.replace("%player%", targetName));
            player.closeInventory();
            return;
        }
        if (action.equals("category")) {
            String category = staffTools.presetCategory(item);
            // Opening a category needs both a target name and a category name, and does nothing if
            // either is missing or blank.
            if (targetName == null || targetName.isBlank() || category == null || category.isBlank()) {
                return;
            }
            staffTools.openPresetCategoryGui(player, targetName, category, config.punishmentPresetCategory(category));
            return;
        }
        // Every remaining action needs a target name. The exact-name lookup below gives null when
        // that player is offline.
        if (targetName == null || targetName.isBlank()) {
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);
        // Warn, freeze and history are sent as commands even for an offline target. Teleport,
        // invsee and enderchest need the online Player object. Unknown actions do nothing.
        switch (action) {
            case "warn" -> dispatch(player, "warn " + targetName + " Moderation warning");
            case "freeze" -> dispatch(player, "freeze " + targetName);
            case "history" -> dispatch(player, "history " + targetName);
            case "teleport" -> {
                if (target == null) {
                    messages.send(player, "target-offline");
                    return;
                }
                player.teleport(target.getLocation());
                messages.send(player, "report-teleported", Map.of("target", target.getName()));
            }
            case "invsee" -> {
                if (target == null) {
                    messages.send(player, "target-offline");
                    return;
                }
                player.openInventory(target.getInventory());
            }
            case "enderchest" -> {
                if (target == null) {
                    messages.send(player, "target-offline");
                    return;
                }
                player.openInventory(target.getEnderChest());
            }
            default -> {
            }
        }
    }

    /**
     * A null or blank command is dropped rather than dispatched.
     */
    private static void dispatch(CommandSender sender, String command) {
        if (command == null || command.isBlank()) {
            return;
        }
        Bukkit.dispatchCommand(sender, command);
    }
}
