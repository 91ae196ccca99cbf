/*
 * Takes player reports, lists and pages them, and moves them through claimed, closed and denied
 * states. create enforces a per-reporter cooldown held in an in-memory map and optionally blocks
 * self-reports. It then stores the report with the reporter's world and block position, notifies
 * staff, posts to the Discord service and sends a network sync message. The three status methods
 * funnel into update, which checks that the report exists before writing and logging. The cooldown
 * map is this instance's only state; it is not persisted here and is read and written only in
 * create.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.model.Report;
import dev.norbelix.model.ReportStatus;
import dev.norbelix.model.ReportView;
import dev.norbelix.model.ResolvedTarget;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReportService {
    private final JavaPlugin plugin;
    private final NorbeLixDatabase database;
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final LoggingService logging;
    private final DiscordWebhookService discord;
    private final NetworkSyncService sync;
    /**
     * Maps reporter UUID to the epoch millisecond when their next report is allowed; a missing
     * entry reads as 0, meaning no wait.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public ReportService(
        JavaPlugin plugin,
        NorbeLixDatabase database,
        MessageService messages,
        NorbeLixConfig config,
        LoggingService logging,
        DiscordWebhookService discord,
        NetworkSyncService sync
    ) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        this.config = config;
        this.logging = logging;
        this.discord = discord;
        this.sync = sync;
    }

    public void create(Player reporter, ResolvedTarget target, String reason) {
        long now = System.currentTimeMillis();
        long cooldownEnds = cooldowns.getOrDefault(reporter.getUniqueId(), 0L);
        // Holders of norbelix.admin skip the wait, though their cooldown is still recorded below.
        if (!CommandUtils.can(reporter, "norbelix.admin") && cooldownEnds > now) {
            // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
            // left gives 1.
            messages.send(reporter, "report-cooldown", Map.of("seconds", Long.toString((cooldownEnds - now + 999L) / 1000L)));
            return;
        }
        if (config.preventSelfReport() && target.uuid().equals(reporter.getUniqueId())) {
            // A self-report gets the player-not-found message, not a message of its own.
            messages.send(reporter, "player-not-found", Map.of("player", target.name()));
            return;
        }

        Location location = reporter.getLocation();
        // Block coordinates joined by commas, for example 12,64,-30.
        String locationText = "%d,%d,%d".formatted(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        long id = database.createReport(
            target.uuid(),
            target.name(),
            reporter.getUniqueId(),
            reporter.getName(),
            reason,
            now,
            config.serverName(),
            reporter.getWorld().getName(),
            locationText
        );
        // Set only once the report is stored, so a rejected attempt starts no cooldown; 60 seconds
        // gives now + 60,000 ms.
        cooldowns.put(reporter.getUniqueId(), now + config.reportCooldownSeconds() * 1000L);
        logging.log("REPORT_CREATE", target, reporter, reason);
        messages.send(reporter, "report-created", Map.of("id", Long.toString(id), "target", target.name()));
        // Staff notification depends on config; the Discord entry and sync message are always
        // sent.
        if (config.notifyStaffReports()) {
            notifyStaff(id, reporter.getName(), target.name(), reason);
        }
        discord.log("reports", "**Report #" + id + "** `" + reporter.getName() + "` reported `" + target.name() + "`: " + reason);
        sync.send("REPORT", id + "|" + reporter.getName() + "|" + target.name() + "|" + reason);
    }

    public void list(CommandSender sender) {
        List<Report> reports = activeReports();
        if (reports.isEmpty()) {
            messages.send(sender, "reports-empty");
            return;
        }

        messages.send(sender, "reports-header");
        for (Report report : reports) {
            messages.send(sender, "reports-line", Map.of(
                "id", Long.toString(report.id()),
                "status", report.status().name(),
                "target", report.targetName(),
                "reporter", report.reporterName(),
                "server", report.serverName(),
                "reason", report.reason()
            ));
        }
    }

    public List<Report> activeReports() {
        return database.listActiveReports();
    }

    public List<Report> reports(ReportView view) {
        // One report per 9-slot row, so the default 36 slots give 4 reports a page and 45 the five
        // rows above the controls. Pages are zero-based: page 2 of 4 starts at offset 8.
        int pageSize = config.reportPageSize() / 9;
        // Integer division drops spare slots, so 40 configured slots still give 4 reports a page;
        // the offset is page times page size.
        return database.listReports(
            view.status(),
            view.server(),
            view.newestFirst(),
            view.page() * pageSize,
            pageSize
        );
    }

    public List<String> reportServers() {
        return database.listReportServers();
    }

    public void accept(CommandSender staff, long id) {
        // Claiming stores the fixed reason Claimed, while close and deny store the staff member's
        // reason.
        update(staff, id, ReportStatus.CLAIMED, "Claimed");
    }

    public void close(CommandSender staff, long id, String reason) {
        update(staff, id, ReportStatus.CLOSED, reason);
    }

    public void deny(CommandSender staff, long id, String reason) {
        update(staff, id, ReportStatus.DENIED, reason);
    }

    private void update(CommandSender staff, long id, ReportStatus status, String reason) {
        // Looking the report up first lets a missing id be answered, and it supplies the target
        // details used for logging.
        Report report = database.findReport(id).orElse(null);
        if (report == null) {
            messages.send(staff, "report-not-found", Map.of("id", Long.toString(id)));
            return;
        }

        boolean updated = database.updateReport(
            id,
            status,
            LoggingService.staffUuid(staff),
            LoggingService.staffName(staff),
            reason,
            System.currentTimeMillis()
        );
        // When updateReport returns false, nothing is logged and staff get no message.
        if (updated) {
            // Any status other than CLAIMED or DENIED, CLOSED included, logs as REPORT_CLOSE.
            String action = switch (status) {
                case CLAIMED -> "REPORT_CLAIM";
                case DENIED -> "REPORT_DENY";
                default -> "REPORT_CLOSE";
            };
            logging.log(action, report.targetUuid(), report.targetName(), staff, reason);
            messages.send(staff, "report-updated", Map.of("id", Long.toString(id), "status", status.name()));
        }
    }

    private void notifyStaff(long id, String reporter, String target, String reason) {
        // Goes to online players with norbelix.report.view, and the console always gets its own
        // copy.
        Bukkit.getOnlinePlayers().stream()
            .filter(player -> CommandUtils.can(player, "norbelix.report.view"))
            .forEach(player -> messages.send(player, "report-notify", Map.of(
                "id", Long.toString(id),
                "reporter", reporter,
                "target", target,
                "reason", reason
            )));
        plugin.getServer().getConsoleSender().sendMessage(messages.component("report-notify", Map.of(
            "id", Long.toString(id),
            "reporter", reporter,
            "target", target,
            "reason", reason
        )));
    }
}
