/*
 * Records staff punishments and answers whether a player is currently banned, muted or voice
 * muted. punish validates the target and writes the row to get its id. It then logs, acts on the
 * online target, confirms to staff, broadcasts unless silent, posts to the Discord service, sends
 * a network sync message and, last, runs any warn escalation command. Lookups go through
 * activePunishment or activeIpPunishment, which expire an overdue row in the database when they
 * find it, so expiry happens on read. The Player overloads add an IP lookup only when IP
 * punishments are enabled in config.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentOptions;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.ResolvedTarget;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;
import dev.norbelix.util.DurationParser;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PunishmentService {
    /**
     * Each set pairs the permanent and temporary variant, so lookups and removals treat both
     * alike.
     */
    private static final Set<PunishmentType> BAN_TYPES = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);
    private static final Set<PunishmentType> MUTE_TYPES = Set.of(PunishmentType.MUTE, PunishmentType.TEMP_MUTE);
    private static final Set<PunishmentType> VOICE_MUTE_TYPES = Set.of(
        PunishmentType.VOICE_MUTE,
        PunishmentType.TEMP_VOICE_MUTE
    );
    /**
     * Minute precision in the server's default time zone, used only for history lines.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final NorbeLixDatabase database;
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final LoggingService logging;
    private final DiscordWebhookService discord;
    private final NetworkSyncService sync;

    public PunishmentService(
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

    public void punish(CommandSender staff, ResolvedTarget target, PunishmentType type, String reason, Duration duration) {
        punish(staff, target, type, reason, duration, PunishmentOptions.defaults());
    }

    /**
     * Both guards return before anything is stored: a kick needs a live connection, and so does an
     * IP punishment, because the address is read from that connection.
     */
    public void punish(CommandSender staff, ResolvedTarget target, PunishmentType type, String reason, Duration duration, PunishmentOptions options) {
        if (type == PunishmentType.KICK && !target.isOnline()) {
            messages.send(staff, "target-offline");
            return;
        }
        if (options.ipPunishment() && !target.isOnline()) {
            messages.send(staff, "ip-target-online-required");
            return;
        }

        long now = System.currentTimeMillis();
        // Null means permanent; a one-hour duration gives now + 3,600,000 ms.
        Long expiresAt = duration == null ? null : now + duration.toMillis();
        boolean active = type.isActiveState();
        // Empty unless this is an IP punishment and the socket address is known, so ordinary rows
        // carry no address.
        String ipAddress = options.ipPunishment() && target.isOnline() && target.online().getAddress() != null
            ? target.online().getAddress().getAddress().getHostAddress()
            : "";

        // The returned row id is shown on the ban screen and sent with the Discord entry.
        long id = database.createPunishment(
            type,
            target.uuid(),
            target.name(),
            LoggingService.staffUuid(staff),
            LoggingService.staffName(staff),
            reason,
            now,
            expiresAt,
            active,
            config.serverName(),
            options.evidenceUrl(),
            ipAddress
        );

        logging.log(type.name(), target, staff, reason + evidenceSuffix(options));

        // Only one branch runs. KICK needs no online check here because the guard above already
        // returned for offline targets; for the other types an offline target is only recorded and
        // gets no message.
        if (type == PunishmentType.KICK) {
            target.online().kick(messages.component("kick-target", Map.of("reason", reason)));
        } else if (type == PunishmentType.WARN && target.isOnline()) {
            messages.send(target.online(), "warn-target", Map.of("staff", staff.getName(), "reason", reason));
        } else if (type.isBan() && target.isOnline()) {
            // Disconnects an online player right away, using the same screen and fields that
            // banKickMessage builds.
            target.online().kick(messages.component("ban-kick-screen", Map.of(
                "reason", reason,
                "expires", expiresText(expiresAt, now),
                "staff", staff.getName(),
                "id", Long.toString(id),
                "appeal", config.appealDiscord()
            )));
        } else if (type.isMute() && target.isOnline()) {
            messages.send(target.online(), "mute-active", Map.of("reason", reason, "expires", expiresText(expiresAt, now)));
        } else if (type.isVoiceMute() && target.isOnline()) {
            messages.send(target.online(), "voice-mute-target", Map.of(
                "reason", reason,
                "duration", expiresText(expiresAt, now),
                "staff", staff.getName()
            ));
        }

        // The staff confirmation, Discord entry, sync message and warn actions happen even for
        // silent punishments; silent only suppresses the broadcast.
        messages.send(staff, "punishment-created", Map.of("type", type.displayName(), "target", target.name(), "reason", reason));
        if (!options.silent()) {
            broadcastPunishment(staff, type, target, reason);
        }
        discord.logPunishment(type, target.name(), staff.getName(), reason, id, expiresText(expiresAt, now), options.evidenceUrl(), config.serverName());
        // Pipe-separated payload in the order type, target, staff, reason.
        sync.send("PUNISHMENT", type.name() + "|" + target.name() + "|" + staff.getName() + "|" + reason);
        // Runs after createPunishment so the warning just stored is included in the count.
        runWarnActions(staff, target, type);
    }

    /**
     * A console-style temp ban with a null staff UUID and the staff name "NorbeLix". No kick,
     * message, broadcast or sync is sent. The duration must be non-null.
     */
    public void systemTempBan(UUID targetUuid, String targetName, Duration duration, String reason) {
        long now = System.currentTimeMillis();
        long expiresAt = now + duration.toMillis();
        database.createPunishment(
            PunishmentType.TEMP_BAN,
            targetUuid,
            targetName,
            null,
            "NorbeLix",
            reason,
            now,
            expiresAt,
            true,
            config.serverName()
        );
        // logSystem is used because there is no CommandSender to log against.
        logging.logSystem("TEMP_BAN", targetUuid, targetName, reason);
    }

    public void unpunish(CommandSender staff, ResolvedTarget target, boolean ban) {
        // false means chat mutes; voice mutes go through voiceUnmute with their own set, action
        // and label.
        unpunish(staff, target, ban ? BAN_TYPES : MUTE_TYPES, ban ? "UNBAN" : "UNMUTE", ban ? "ban" : "mute");
    }

    public void voiceUnmute(CommandSender staff, ResolvedTarget target) {
        unpunish(staff, target, VOICE_MUTE_TYPES, "VOICE_UNMUTE", "voice mute");
    }

    private void unpunish(
        CommandSender staff,
        ResolvedTarget target,
        Set<PunishmentType> types,
        String action,
        String label
    ) {
        // Deactivates every active row of the given types for this player and returns how many
        // there were; zero is reported to staff as a normal success with count 0.
        int count = database.deactivateActivePunishments(
            target.uuid(),
            target.name(),
            types,
            LoggingService.staffUuid(staff),
            LoggingService.staffName(staff),
            System.currentTimeMillis()
        );
        logging.log(action, target, staff, "Removed " + count + " active punishment(s)");
        messages.send(staff, "unpunish-success", Map.of("count", Integer.toString(count), "type", label, "target", target.name()));
    }

    public Optional<Punishment> activeBan(UUID uuid, String name) {
        return activePunishment(uuid, name, BAN_TYPES);
    }

    public Optional<Punishment> activeIpBan(String ipAddress) {
        return activeIpPunishment(ipAddress, BAN_TYPES);
    }

    public Optional<Punishment> activeMute(UUID uuid, String name) {
        return activePunishment(uuid, name, MUTE_TYPES);
    }

    public Optional<Punishment> activeIpMute(String ipAddress) {
        return activeIpPunishment(ipAddress, MUTE_TYPES);
    }

    public Optional<Punishment> activeVoiceMute(UUID uuid, String name) {
        return activePunishment(uuid, name, VOICE_MUTE_TYPES);
    }

    public Optional<Punishment> activeIpVoiceMute(String ipAddress) {
        return activeIpPunishment(ipAddress, VOICE_MUTE_TYPES);
    }

    /**
     * Builds the same ban screen as a legacy string, with the remaining time recomputed from the
     * stored expiry at the moment of the call.
     */
    public String banKickMessage(Punishment punishment) {
        return messages.legacy("ban-kick-screen", Map.of(
            "reason", punishment.reason(),
            "expires", expiresText(punishment.expiresAt(), System.currentTimeMillis()),
            "staff", punishment.staffName(),
            "id", Long.toString(punishment.id()),
            "appeal", config.appealDiscord()
        ));
    }

    /**
     * Checks the player's UUID and name first, and falls back to their current IP only when
     * nothing is found, IP punishments are enabled and the address is known.
     */
    public Optional<Punishment> activeMute(Player player) {
        Optional<Punishment> mute = activeMute(player.getUniqueId(), player.getName());
        if (mute.isEmpty() && config.ipPunishmentsEnabled() && player.getAddress() != null) {
            mute = activeIpMute(player.getAddress().getAddress().getHostAddress());
        }
        return mute;
    }

    /**
     * Returns true after sending the player the mute reason and remaining time; false sends
     * nothing.
     */
    public boolean blockMuted(Player player) {
        Optional<Punishment> mute = activeMute(player);
        if (mute.isEmpty()) {
            return false;
        }

        Punishment punishment = mute.get();
        messages.send(player, "mute-active", Map.of(
            "reason", punishment.reason(),
            "expires", expiresText(punishment.expiresAt(), System.currentTimeMillis())
        ));
        return true;
    }

    public boolean isVoiceMuted(UUID uuid, String name) {
        return activeVoiceMute(uuid, name).isPresent();
    }

    /**
     * Unlike the UUID overload, this also matches an IP voice mute when IP punishments are
     * enabled.
     */
    public boolean isVoiceMuted(Player player) {
        if (activeVoiceMute(player.getUniqueId(), player.getName()).isPresent()) {
            return true;
        }
        return config.ipPunishmentsEnabled()
            && player.getAddress() != null
            && activeIpVoiceMute(player.getAddress().getAddress().getHostAddress()).isPresent();
    }

    public List<String> activeBanNames(String prefix) {
        return activeNames(BAN_TYPES, prefix);
    }

    public List<String> activeMuteNames(String prefix) {
        return activeNames(MUTE_TYPES, prefix);
    }

    public List<String> activeVoiceMuteNames(String prefix) {
        return activeNames(VOICE_MUTE_TYPES, prefix);
    }

    public void sendVoiceCheck(CommandSender sender, ResolvedTarget target) {
        // Checks UUID and name only, not IP. The connected field is false whenever no voice
        // checker is installed or the checker throws.
        Optional<Punishment> voiceMute = activeVoiceMute(target.uuid(), target.name());
        if (voiceMute.isEmpty()) {
            messages.send(sender, "voice-check-clear", Map.of("target", target.name()));
            return;
        }
        Punishment punishment = voiceMute.get();
        messages.send(sender, "voice-check-muted", Map.of(
            "target", target.name(),
            "reason", punishment.reason(),
            "staff", punishment.staffName(),
            "expires", expiresText(punishment.expiresAt(), System.currentTimeMillis()),
            "id", Long.toString(punishment.id()),
            "connected", Boolean.toString(OptionalVoiceChatIntegration.isConnected(target.uuid()))
        ));
    }

    public void sendHistory(CommandSender sender, ResolvedTarget target) {
        // Shows at most 15 rows from the database.
        List<Punishment> history = database.listHistory(target.uuid(), target.name(), 15);
        if (history.isEmpty()) {
            messages.send(sender, "history-empty", Map.of("target", target.name()));
            return;
        }

        messages.send(sender, "history-header", Map.of("target", target.name()));
        long now = System.currentTimeMillis();
        for (Punishment punishment : history) {
            String status;
            // Order matters: a row switched off reads inactive, and a row still flagged active
            // whose expiry has passed reads expired, since this listing does not expire it in the
            // database.
            if (!punishment.active()) {
                status = "inactive";
            } else if (punishment.isExpired(now)) {
                status = "expired";
            } else {
                status = "active";
            }
            messages.send(sender, "history-line", Map.of(
                "id", Long.toString(punishment.id()),
                "type", punishment.type().displayName(),
                "staff", punishment.staffName(),
                "date", DATE_FORMAT.format(Instant.ofEpochMilli(punishment.createdAt())),
                "reason", punishment.reason(),
                "status", status
            ));
        }
    }

    public List<Punishment> history(ResolvedTarget target, int limit) {
        return database.listHistory(target.uuid(), target.name(), limit);
    }

    /**
     * If the matching row's expiry has passed, it is marked expired in the database and the caller
     * sees no punishment, so later lookups no longer return that row.
     */
    private Optional<Punishment> activePunishment(UUID uuid, String name, Set<PunishmentType> types) {
        Optional<Punishment> punishment = database.findActivePunishment(uuid, name, types);
        if (punishment.isEmpty()) {
            return Optional.empty();
        }

        Punishment active = punishment.get();
        if (active.isExpired(System.currentTimeMillis())) {
            database.expirePunishment(active.id());
            return Optional.empty();
        }
        return punishment;
    }

    private Optional<Punishment> activeIpPunishment(String ipAddress, Set<PunishmentType> types) {
        Optional<Punishment> punishment = database.findActiveIpPunishment(ipAddress, types);
        // Same expiry on read as activePunishment, keyed by address instead of player.
        if (punishment.isPresent() && punishment.get().isExpired(System.currentTimeMillis())) {
            database.expirePunishment(punishment.get().id());
            return Optional.empty();
        }
        return punishment;
    }

    /**
     * Case-insensitive prefix match on up to 50 names from the database; a null prefix becomes
     * empty and matches every name. With prefix "St", lower is "st" and "Steve" passes. The limit
     * applies before filtering, so matches beyond those 50 are never seen.
     */
    private List<String> activeNames(Set<PunishmentType> types, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return database.listActivePunishmentNames(types, 50).stream()
            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lower))
            .toList();
    }

    private void broadcastPunishment(CommandSender staff, PunishmentType type, ResolvedTarget target, String reason) {
        // The public broadcast replaces the staff-only path; returning here keeps staff from
        // getting a second copy.
        if (config.punishmentPublicBroadcast()) {
            Bukkit.broadcast(messages.component("punishment-staff-broadcast", Map.of(
                "staff", staff.getName(),
                "type", type.displayName(),
                "target", target.name(),
                "reason", reason
            )));
            return;
        }

        if (!config.punishmentBroadcastToStaff()) {
            return;
        }

        // Staff means anyone with the mapped norbelix.admin or norbelix.logs node. The console gets its own copy.
        Bukkit.getOnlinePlayers().stream()
            .filter(player -> CommandUtils.can(player, "norbelix.logs"))
            .forEach(player -> messages.send(player, "punishment-staff-broadcast", Map.of(
                "staff", staff.getName(),
                "type", type.displayName(),
                "target", target.name(),
                "reason", reason
            )));
        plugin.getServer().getConsoleSender().sendMessage(messages.component("punishment-staff-broadcast", Map.of(
            "staff", staff.getName(),
            "type", type.displayName(),
            "target", target.name(),
            "reason", reason
        )));
    }

    /**
     * Counts WARN entries among at most 100 history rows and asks config for the command tied to
     * that count, so a third warning looks up 3.
     */
    private void runWarnActions(CommandSender staff, ResolvedTarget target, PunishmentType type) {
        if (type != PunishmentType.WARN) {
            return;
        }
        long warnings = database.listHistory(target.uuid(), target.name(), 100).stream()
            .filter(punishment -> punishment.type() == PunishmentType.WARN)
            .count();
        String command = config.warnActionCommand((int) warnings);
        if (command == null || command.isBlank()) {
            return;
        }

        // %player% is the only placeholder filled in; with target Alex, "tempban %player% 1d"
        // becomes "tempban Alex 1d".
        String expanded = command.replace("%player%", target.name());
        // runTask dispatches the command as the console on the server's main thread at the next
        // tick.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), expanded));
        // Logged right away with the expanded command, before the scheduled command has run.
        logging.log("WARN_ACTION", target, staff, expanded);
    }

    /**
     * A null expiry reads Permanent; otherwise the text is the time left from now until expiresAt.
     */
    private static String expiresText(Long expiresAt, long now) {
        return expiresAt == null ? "Permanent" : DurationParser.formatRemaining(expiresAt, now);
    }

    /**
     * Blank evidence adds nothing; otherwise " Evidence: " and the URL are appended to the logged
     * reason.
     */
    private static String evidenceSuffix(PunishmentOptions options) {
        return options.evidenceUrl().isBlank() ? "" : " Evidence: " + options.evidenceUrl();
    }
}
