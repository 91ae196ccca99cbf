/*
 * Gives staff two outputs: a player sender first gets the reports GUI, and then every permitted
 * sender, player or console, gets the text list from ReportService.list. The GUI is filled from
 * the sender's current ReportView obtained from StaffToolService, the reports ReportService
 * returns for that view, and ReportService's server list.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.model.ReportView;
import dev.norbelix.service.ReportService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.util.CommandUtils;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Lists reports for anyone holding norbelix.report.view.
 */
public final class ReportsCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final ReportService reports;
    private final StaffToolService staffTools;

    public ReportsCommand(MessageService messages, ReportService reports, StaffToolService staffTools) {
        this.messages = messages;
        this.reports = reports;
        this.staffTools = staffTools;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, "norbelix.report.view")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (sender instanceof Player player) {
            // The view is read once so the report list passed in and the GUI's own view agree.
            ReportView view = staffTools.reportView(player);
            staffTools.openReportsGui(player, reports.reports(view), view, reports.reportServers());
        }
        reports.list(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // No arguments are read, so nothing is suggested.
        return List.of();
    }
}
