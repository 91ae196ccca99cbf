/*
 * Writes moderation log rows to the database and reads them back for target, staff and
 * recent-activity views. Every logging overload ends in the six-argument log, which stamps the
 * current time. Senders become a staff UUID (players only) and a name, "NorbeLix" for a null
 * sender. staffActivity counts from local midnight to now, and sendLogs renders rows through
 * message keys.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.model.ModerationLog;
import dev.norbelix.model.ResolvedTarget;
import dev.norbelix.model.StaffActivity;
import dev.norbelix.storage.NorbeLixDatabase;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LoggingService {
    /**
     * Dates are formatted in the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());
    private final NorbeLixDatabase database;

    public LoggingService(NorbeLixDatabase database) {
        this.database = database;
    }

    public void log(String action, ResolvedTarget target, CommandSender staff, String detail) {
        log(action, target.uuid(), target.name(), staffUuid(staff), staffName(staff), detail);
    }

    public void log(String action, UUID targetUuid, String targetName, CommandSender staff, String detail) {
        log(action, targetUuid, targetName, staffUuid(staff), staffName(staff), detail);
    }

    public void logSystem(String action, UUID targetUuid, String targetName, String detail) {
        // System actions have no staff UUID and use the same "NorbeLix" name as a null sender.
        log(action, targetUuid, targetName, null, "NorbeLix", detail);
    }

    public void log(String action, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String detail) {
        database.addLog(action, targetUuid, targetName, staffUuid, staffName, detail, System.currentTimeMillis());
    }

    public List<ModerationLog> targetLogs(ResolvedTarget target, int limit) {
        return database.listLogsForTarget(target.uuid(), target.name(), limit);
    }

    public List<ModerationLog> staffLogs(ResolvedTarget staff, int limit) {
        return database.listLogsForStaff(staff.uuid(), staff.name(), limit);
    }

    public List<ModerationLog> recentLogs(int limit) {
        return database.listRecentLogs(limit);
    }

    public StaffActivity staffActivity(ResolvedTarget staff) {
        long now = System.currentTimeMillis();
        // The window runs from local midnight today up to now. At 14:30, for example, it covers
        // 00:00 to 14:30 as epoch milliseconds.
        ZonedDateTime startOfDay = ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.systemDefault());
        return database.staffActivity(staff.uuid(), staff.name(), startOfDay.toInstant().toEpochMilli(), now);
    }

    public void sendLogs(CommandSender sender, MessageService messages, List<ModerationLog> logs) {
        // An empty list sends only the empty message, with no header.
        if (logs.isEmpty()) {
            messages.send(sender, "logs-empty");
            return;
        }
        messages.send(sender, "logs-header");
        for (ModerationLog log : logs) {
            // Map.of throws on null values, so nullable columns go through value(). The ID and
            // action are used as they are.
            messages.send(sender, "logs-line", Map.of(
                "id", Long.toString(log.id()),
                "action", log.action(),
                "staff", value(log.staffName()),
                "target", value(log.targetName()),
                "detail", value(log.detail()),
                "date", DATE_FORMAT.format(Instant.ofEpochMilli(log.createdAt()))
            ));
        }
    }

    public static UUID staffUuid(CommandSender sender) {
        // Only players have a UUID; the console and other senders give null.
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    public static String staffName(CommandSender sender) {
        return sender == null ? "NorbeLix" : sender.getName();
    }

    private static String value(String value) {
        // Null or blank values display as "-".
        return value == null || value.isBlank() ? "-" : value;
    }
}
