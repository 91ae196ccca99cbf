/*
 * Turns clicks inside the reports GUI into report actions. The GUI is recognised by its plain-text
 * title, and every click in it is cancelled so items cannot be moved out. The report id, action
 * and target name are read from the clicked item through StaffToolService. Actions starting with
 * "reports:" change the per-player view (page, sort, status or server filter) and reopen the GUI.
 * Other actions act on one report: claim, close, teleport to the target, or open the moderation
 * menu for the target. Teleport and punish need the target to be online under its exact name.
 */
package dev.norbelix.listener;

import dev.norbelix.config.MessageService;
import dev.norbelix.model.ReportView;
import dev.norbelix.service.ReportService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.util.CommandUtils;

import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class ReportGuiListener implements Listener {
    private final MessageService messages;
    private final ReportService reports;
    private final StaffToolService staffTools;

    /**
     * Creates the report GUI listener.
     *
     * @param messages message service
     * @param reports report service
     * @param staffTools staff tool service
     */
    public ReportGuiListener(MessageService messages, ReportService reports, StaffToolService staffTools) {
        this.messages = messages;
        this.reports = reports;
        this.staffTools = staffTools;
    }

    /**
     * Handles report GUI clicks.
     *
     * @param event inventory click event
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Only the title identifies the GUI, so any inventory whose title StaffToolService accepts
        // is handled here.
        if (!staffTools.isReportsGui(PlainTextComponentSerializer.plainText().serialize(event.getView().title()))) {
            return;
        }
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        Long reportId = staffTools.reportId(item);
        String action = staffTools.reportAction(item);
        String target = staffTools.targetName(item);
        // An item without an action does nothing beyond the cancelled click.
        if (action == null) {
            return;
        }
        // Controls are dispatched before the report-id check, so they work on items that carry no
        // report id.
        if (action.startsWith("reports:")) {
            handleReportsControl(player, action, target);
            return;
        }
        if (reportId == null) {
            return;
        }
        // Claiming and closing need the node of /report accept|close, and the moderation menu that
        // of /mod.
        if (!action.equals("teleport") && !CommandUtils.can(player, action.equals("punish") ? "norbelix.mod" : "norbelix.report.manage")) {
            messages.send(player, "no-permission");
            return;
        }
        switch (action) {
            case "claim" -> reports.accept(player, reportId);
            case "close" -> reports.close(player, reportId, "Closed from GUI");
            case "teleport" -> {
                // Only an online player whose name matches exactly is found; otherwise the staff
                // member is told the target is offline.
                Player targetPlayer = Bukkit.getPlayerExact(target);
                if (targetPlayer == null) {
                    messages.send(player, "target-offline");
                    return;
                }
                player.teleport(targetPlayer.getLocation());
                messages.send(player, "report-teleported", Map.of("target", targetPlayer.getName()));
            }
            case "punish" -> {
                Player targetPlayer = Bukkit.getPlayerExact(target);
                if (targetPlayer == null) {
                    messages.send(player, "target-offline");
                    return;
                }
                staffTools.openModGui(player, targetPlayer);
            }
            // Unrecognised actions are ignored silently.
            default -> {
            }
        }
    }

    /**
     * Applies a paging, sorting or filter control and reopens the reports GUI, or closes it.
     *
     * @param player clicking staff member
     * @param action control action
     * @param value filter value carried by the clicked item
     */
    private void handleReportsControl(Player player, String action, String value) {
        ReportView current = staffTools.reportView(player);
        // The view is immutable-style: each control derives a new view from the current one. For
        // example, reports:prev on page 2 asks for page 1, with any bounding left to withPage.
        ReportView next = switch (action) {
            case "reports:prev" -> current.withPage(current.page() - 1);
            case "reports:next" -> current.withPage(current.page() + 1);
            case "reports:sort" -> current.toggleSort();
            // A blank or missing value resets the status filter to "ACTIVE", and the server filter
            // below to "ALL".
            case "reports:status" -> current.withStatus(value == null || value.isBlank() ? "ACTIVE" : value);
            case "reports:server" -> current.withServer(value == null || value.isBlank() ? "ALL" : value);
            case "reports:close" -> null;
            // An unknown control reopens the GUI with the view unchanged.
            default -> current;
        };
        if (next == null) {
            player.closeInventory();
            return;
        }
        // The new view is stored before reopening, so the next control click starts from it. The
        // GUI is then rebuilt with a fresh report list for that view.
        staffTools.setReportView(player, next);
        staffTools.openReportsGui(player, reports.reports(next), next, reports.reportServers());
    }
}
