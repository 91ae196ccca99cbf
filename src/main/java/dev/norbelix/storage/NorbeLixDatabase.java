/*
 * init() must run before any other call. It opens either a HikariCP pool or a single SQLite
 * connection, then creates every table that is absent. Public methods build SQL and pass it to the
 * private plumbing at the end: update, upsert, insert, query and count all go through
 * withConnection, bind turns UUIDs, enums and collections into parameters, and the static mappers
 * rebuild records from rows. Most lookups about a player match its UUID or, case-insensitively,
 * its name. close() ends whichever backend was opened.
 */
package dev.norbelix.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.norbelix.model.CachedPlayer;
import dev.norbelix.model.ModerationLog;
import dev.norbelix.model.PlayerNote;
import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.Report;
import dev.norbelix.model.ReportStatus;
import dev.norbelix.model.StaffActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.sqlite.SQLiteDataSource;

/**
 * All persistent NorbeLix data. SQLite uses one connection guarded by this object's monitor;
 * MySQL/MariaDB borrows from a HikariCP pool per call. Both share the same SQL, apart from the
 * auto-increment id column. Data-access failures surface as IllegalStateException.
 */
public final class NorbeLixDatabase {
    /**
     * bind expands this set into as many parameters as marks writes placeholders, so the two
     * always agree in count.
     */
    private static final Set<PunishmentType> BAN_TYPES = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);
    /**
     * These column lists match the names read by punishment, report and log below; a column read
     * by a mapper must also appear here.
     */
    private static final String PUNISHMENT_COLUMNS =
        "id, type, target_uuid, target_name, staff_name, reason, created_at, expires_at, active, server_name, evidence_url";
    private static final String REPORT_COLUMNS =
        "id, target_uuid, target_name, reporter_name, reason, created_at, server_name, world_name, location, status";
    private static final String LOG_COLUMNS = "id, action, target_name, staff_name, detail, created_at";

    private final DatabaseSettings settings;
    /**
     * init() sets exactly one of sqlite and pool; withConnection uses the pool when it is non-null
     * and the SQLite connection otherwise.
     */
    private Connection sqlite;
    private HikariDataSource pool;

    public NorbeLixDatabase(DatabaseSettings settings) {
        this.settings = settings;
    }

    /**
     * Any failure surfaces as SQLException. On MySQL the message names the target through
     * describe(), without the password, and adds the innermost cause's message.
     */
    public void init() throws SQLException {
        String idColumn;
        if (settings.type() == DatabaseType.MYSQL) {
            HikariConfig config = new HikariConfig();
            config.setPoolName("NorbeLix");
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl("jdbc:mysql://" + settings.host() + ":" + settings.port() + "/" + settings.database());
            config.setUsername(settings.username());
            config.setPassword(settings.password());
            // A pool size of zero or below is raised to 1.
            config.setMaximumPoolSize(Math.max(1, settings.poolSize()));
            // An unreachable server must fail init() within seconds, not hang the server start.
            config.setConnectionTimeout(5000L);
            // connectTimeout is the driver's own connect limit, set to match the pool's 5 s wait.
            config.addDataSourceProperty("connectTimeout", "5000");
            try {
                pool = new HikariDataSource(config);
            } catch (RuntimeException exception) {
                throw new SQLException("Could not connect to " + settings.describe() + ": " + rootMessage(exception), exception);
            }
            // MySQL spelling of the auto-increment id column, substituted for %ID% in
            // createSchema.
            idColumn = "BIGINT PRIMARY KEY AUTO_INCREMENT";
        } else {
            // The path is made absolute so getParent() is not null for a bare file name such as
            // "norbelix.db".
            Path path = settings.sqlitePath().toAbsolutePath();
            try {
                // createDirectories does nothing when the folders already exist.
                Files.createDirectories(path.getParent());
            } catch (IOException exception) {
                throw new SQLException("Could not create " + path.getParent(), exception);
            }
            SQLiteDataSource dataSource = new SQLiteDataSource();
            dataSource.setUrl("jdbc:sqlite:" + path);
            // This one SQLite connection stays open until close().
            sqlite = dataSource.getConnection();
            // SQLite spelling: INTEGER PRIMARY KEY with AUTOINCREMENT.
            idColumn = "INTEGER PRIMARY KEY AUTOINCREMENT";
        }
        createSchema(idColumn);
    }

    /**
     * Every CREATE TABLE IF NOT EXISTS runs through one statement on one connection. Existing
     * tables are never altered. Columns such as staff_uuid, ip_address and removed_by_name are
     * written by the methods below but not read into the records.
     */
    private void createSchema(String idColumn) throws SQLException {
        String[] tables = {
            """
            CREATE TABLE IF NOT EXISTS norbelix_players (
                uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                name VARCHAR(64) NOT NULL,
                last_seen BIGINT NOT NULL
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_player_ips (
                uuid VARCHAR(36) NOT NULL,
                ip_address VARCHAR(64) NOT NULL,
                name VARCHAR(64) NOT NULL,
                last_seen BIGINT NOT NULL,
                PRIMARY KEY (uuid, ip_address)
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_punishments (
                id %ID%,
                type VARCHAR(32) NOT NULL,
                target_uuid VARCHAR(36) NOT NULL,
                target_name VARCHAR(64) NOT NULL,
                staff_uuid VARCHAR(36),
                staff_name VARCHAR(64),
                reason TEXT,
                created_at BIGINT NOT NULL,
                expires_at BIGINT,
                active BOOLEAN NOT NULL,
                server_name VARCHAR(64),
                evidence_url TEXT,
                ip_address VARCHAR(64),
                removed_by_uuid VARCHAR(36),
                removed_by_name VARCHAR(64),
                removed_at BIGINT
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_notes (
                id %ID%,
                target_uuid VARCHAR(36) NOT NULL,
                target_name VARCHAR(64) NOT NULL,
                staff_uuid VARCHAR(36),
                staff_name VARCHAR(64),
                note TEXT,
                server_name VARCHAR(64),
                created_at BIGINT NOT NULL
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_reports (
                id %ID%,
                target_uuid VARCHAR(36) NOT NULL,
                target_name VARCHAR(64) NOT NULL,
                reporter_uuid VARCHAR(36),
                reporter_name VARCHAR(64),
                reason TEXT,
                created_at BIGINT NOT NULL,
                server_name VARCHAR(64),
                world_name VARCHAR(128),
                location VARCHAR(64),
                status VARCHAR(16) NOT NULL,
                handler_uuid VARCHAR(36),
                handler_name VARCHAR(64),
                handler_reason TEXT,
                updated_at BIGINT
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_logs (
                id %ID%,
                action VARCHAR(64) NOT NULL,
                target_uuid VARCHAR(36),
                target_name VARCHAR(64),
                staff_uuid VARCHAR(36),
                staff_name VARCHAR(64),
                detail TEXT,
                created_at BIGINT NOT NULL
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_freezes (
                uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                name VARCHAR(64),
                staff_uuid VARCHAR(36),
                staff_name VARCHAR(64),
                reason TEXT,
                created_at BIGINT NOT NULL
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_vanishes (
                uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                name VARCHAR(64),
                created_at BIGINT NOT NULL
            )""",
            """
            CREATE TABLE IF NOT EXISTS norbelix_teamchat_toggles (
                uuid VARCHAR(36) NOT NULL PRIMARY KEY
            )"""
        };
        try {
            withConnection(connection -> {
                try (Statement statement = connection.createStatement()) {
                    for (String table : tables) {
                        // Example: on MySQL, "id %ID%" becomes "id BIGINT PRIMARY KEY
                        // AUTO_INCREMENT".
                        statement.executeUpdate(table.replace("%ID%", idColumn));
                    }
                }
                return null;
            });
        } catch (IllegalStateException exception) {
            // withConnection wraps only SQLException, so the cause is one and is rethrown as the
            // checked type init() declares.
            throw (SQLException) exception.getCause();
        }
    }

    /**
     * The pool is closed first. The SQLite connection is closed under the same monitor
     * withConnection holds, so a running SQLite call finishes before its connection closes. When
     * neither backend was opened, nothing happens.
     */
    public void close() {
        if (pool != null) {
            pool.close();
        }
        synchronized (this) {
            if (sqlite != null) {
                try {
                    sqlite.close();
                } catch (SQLException exception) {
                    throw new IllegalStateException("Could not close the NorbeLix database", exception);
                }
            }
        }
    }

    // Player cache

    public void cachePlayer(UUID uuid, String name) {
        long now = System.currentTimeMillis();
        // Refreshes the name and last-seen time of a known UUID, or adds the row the first time
        // that UUID is seen.
        upsert("UPDATE norbelix_players SET name = ?, last_seen = ? WHERE uuid = ?", new Object[] {name, now, uuid},
            "INSERT INTO norbelix_players (uuid, name, last_seen) VALUES (?, ?, ?)", new Object[] {uuid, name, now});
    }

    public void cachePlayerIp(UUID uuid, String name, String ip) {
        long now = System.currentTimeMillis();
        // The key is UUID and IP together, so each address a player used keeps its own row and
        // last-seen time.
        upsert("UPDATE norbelix_player_ips SET name = ?, last_seen = ? WHERE uuid = ? AND ip_address = ?", new Object[] {name, now, uuid, ip},
            "INSERT INTO norbelix_player_ips (uuid, ip_address, name, last_seen) VALUES (?, ?, ?, ?)", new Object[] {uuid, ip, name, now});
    }

    public Optional<CachedPlayer> findCachedPlayerByName(String name) {
        // Several UUIDs may share a name; the one seen most recently wins.
        return first(query(
            "SELECT uuid, name, last_seen FROM norbelix_players WHERE LOWER(name) = LOWER(?) ORDER BY last_seen DESC LIMIT 1",
            row -> new CachedPlayer(uuid(row.getString("uuid")), row.getString("name"), row.getLong("last_seen")),
            name
        ));
    }

    // Punishments

    public long createPunishment(
        PunishmentType type,
        UUID targetUuid,
        String targetName,
        UUID staffUuid,
        String staffName,
        String reason,
        long createdAt,
        Long expiresAt,
        boolean active,
        String serverName
    ) {
        // Stores an empty evidence URL and IP address. findActiveIpPunishment refuses a blank IP,
        // so these records are found only by UUID or name.
        return createPunishment(type, targetUuid, targetName, staffUuid, staffName, reason, createdAt, expiresAt, active, serverName, "", "");
    }

    public long createPunishment(
        PunishmentType type,
        UUID targetUuid,
        String targetName,
        UUID staffUuid,
        String staffName,
        String reason,
        long createdAt,
        Long expiresAt,
        boolean active,
        String serverName,
        String evidenceUrl,
        String ipAddress
    ) {
        // Returns the generated id. A null expiresAt leaves expires_at NULL, which punishment()
        // reads back as permanent.
        return insert("""
            INSERT INTO norbelix_punishments (type, target_uuid, target_name, staff_uuid, staff_name, reason, created_at,
                expires_at, active, server_name, evidence_url, ip_address)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            type, targetUuid, targetName, staffUuid, staffName, reason, createdAt, expiresAt, active, serverName, evidenceUrl, ipAddress);
    }

    // The one that holds longest comes first (permanent, then the latest expiry), so a lapsed newer
    // timed record never hides an older one that still holds.
    private static final String LONGEST_FIRST = "CASE WHEN expires_at IS NULL THEN 1 ELSE 0 END DESC, expires_at DESC, id DESC";
    // Holds until its expiry, if it has one; takes now as its parameter.
    private static final String NOT_EXPIRED = "(expires_at IS NULL OR expires_at > ?)";

    // Matches the uuid or, case-insensitively, the name, so records stored under an older UUID still count.
    public Optional<Punishment> findActivePunishment(UUID uuid, String name, Set<PunishmentType> types) {
        // An empty set would give an empty IN list from marks, so the method answers with no match
        // instead of querying.
        if (types.isEmpty()) {
            return Optional.empty();
        }
        // Expired rows are not filtered out here. With LONGEST_FIRST the first row is the one that
        // holds longest, so a caller checking isExpired on it learns whether anything of these
        // types still holds. Parameters bind as true, then one per type, then uuid and name; e.g.
        // {MUTE, TEMP_MUTE} gives "type IN (?, ?)" filled at positions 2 and 3.
        return first(query(
            "SELECT " + PUNISHMENT_COLUMNS + " FROM norbelix_punishments WHERE active = ? AND type IN (" + marks(types) + ")"
                + " AND (target_uuid = ? OR LOWER(target_name) = LOWER(?)) ORDER BY " + LONGEST_FIRST + " LIMIT 1",
            NorbeLixDatabase::punishment, true, types, uuid, name
        ));
    }

    public Optional<Punishment> findActiveIpPunishment(String ip, Set<PunishmentType> types) {
        // Rows match on the stored ip_address only; a null or blank ip gets no match.
        if (ip == null || ip.isBlank() || types.isEmpty()) {
            return Optional.empty();
        }
        return first(query(
            "SELECT " + PUNISHMENT_COLUMNS + " FROM norbelix_punishments WHERE active = ? AND type IN (" + marks(types) + ")"
                + " AND ip_address = ? ORDER BY " + LONGEST_FIRST + " LIMIT 1",
            NorbeLixDatabase::punishment, true, types, ip
        ));
    }

    public void expirePunishment(long id) {
        // Only the active flag is cleared and the removed_by columns stay empty, unlike a staff
        // removal through deactivateActivePunishments.
        update("UPDATE norbelix_punishments SET active = ? WHERE id = ?", false, id);
    }

    /**
     * Returns how many rows were lifted. now is bound twice, as removed_at and as the NOT_EXPIRED
     * bound, so rows already past their expiry keep active = true and are not counted.
     */
    public int deactivateActivePunishments(UUID uuid, String name, Set<PunishmentType> types, UUID staffUuid, String staffName, long now) {
        if (types.isEmpty()) {
            return 0;
        }
        return update(
            "UPDATE norbelix_punishments SET active = ?, removed_by_uuid = ?, removed_by_name = ?, removed_at = ?"
                + " WHERE active = ? AND " + NOT_EXPIRED + " AND type IN (" + marks(types) + ")"
                + " AND (target_uuid = ? OR LOWER(target_name) = LOWER(?))",
            false, staffUuid, staffName, now, true, now, types, uuid, name
        );
    }

    /**
     * Covers every type, active or not, newest first; ties on created_at fall back to the higher
     * id.
     */
    public List<Punishment> listHistory(UUID uuid, String name, int limit) {
        return query(
            "SELECT " + PUNISHMENT_COLUMNS + " FROM norbelix_punishments WHERE target_uuid = ? OR LOWER(target_name) = LOWER(?)"
                + " ORDER BY created_at DESC, id DESC LIMIT ?",
            NorbeLixDatabase::punishment, uuid, name, limit
        );
    }

    /**
     * Returns distinct names, alphabetically, of records that are active and not past expiry at
     * the moment of the call.
     */
    public List<String> listActivePunishmentNames(Set<PunishmentType> types, int limit) {
        if (types.isEmpty()) {
            return List.of();
        }
        return query(
            "SELECT DISTINCT target_name FROM norbelix_punishments WHERE active = ? AND " + NOT_EXPIRED
                + " AND type IN (" + marks(types) + ") ORDER BY target_name LIMIT ?",
            row -> row.getString(1), true, System.currentTimeMillis(), types, limit
        );
    }

    public int countWarnings(UUID uuid, String name) {
        // Counts every WARN row whatever its active flag.
        return count("SELECT COUNT(*) FROM norbelix_punishments WHERE type = ? AND (target_uuid = ? OR LOWER(target_name) = LOWER(?))",
            PunishmentType.WARN, uuid, name);
    }

    /**
     * Names of other accounts seen on this IP, or banned with it, that hold a ban which has not run
     * out yet.
     */
    public List<String> listActiveBannedNamesByIp(String ip, UUID exclude, int limit) {
        // A null or blank ip yields an empty list without querying.
        if (ip == null || ip.isBlank()) {
            return List.of();
        }
        // A name is found by either of two routes: a ban stored with this IP, or a ban on any UUID
        // that norbelix_player_ips has seen on it. Parameters bind as true, both ban types, now,
        // the excluded UUID, the IP twice, then limit. A null exclude is replaced by a non-null
        // string because target_uuid <> NULL is never true in SQL and would drop every row.
        return query(
            "SELECT DISTINCT target_name FROM norbelix_punishments WHERE active = ? AND type IN (" + marks(BAN_TYPES) + ")"
                + " AND " + NOT_EXPIRED + " AND target_uuid <> ?"
                + " AND (ip_address = ? OR target_uuid IN (SELECT uuid FROM norbelix_player_ips WHERE ip_address = ?))"
                + " ORDER BY target_name LIMIT ?",
            row -> row.getString(1), true, BAN_TYPES, System.currentTimeMillis(), exclude == null ? "" : exclude, ip, ip, limit
        );
    }

    // Notes

    public long createNote(UUID uuid, String name, UUID staffUuid, String staffName, String note, String serverName, long createdAt) {
        // Returns the generated note id.
        return insert(
            "INSERT INTO norbelix_notes (target_uuid, target_name, staff_uuid, staff_name, note, server_name, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            uuid, name, staffUuid, staffName, note, serverName, createdAt
        );
    }

    public List<PlayerNote> listNotes(UUID uuid, String name, int limit) {
        // Newest first, with the higher id first among equal created_at values.
        return query(
            "SELECT id, staff_name, note, created_at FROM norbelix_notes WHERE target_uuid = ? OR LOWER(target_name) = LOWER(?)"
                + " ORDER BY created_at DESC, id DESC LIMIT ?",
            row -> new PlayerNote(row.getLong("id"), row.getString("staff_name"), row.getString("note"), row.getLong("created_at")),
            uuid, name, limit
        );
    }

    public int countNotes(UUID uuid, String name) {
        // Uses the same UUID-or-name match as listNotes, without its limit.
        return count("SELECT COUNT(*) FROM norbelix_notes WHERE target_uuid = ? OR LOWER(target_name) = LOWER(?)", uuid, name);
    }

    // Reports

    public long createReport(
        UUID targetUuid,
        String targetName,
        UUID reporterUuid,
        String reporterName,
        String reason,
        long createdAt,
        String serverName,
        String worldName,
        String location
    ) {
        // Every report starts OPEN; updateReport changes the status later.
        return insert("""
            INSERT INTO norbelix_reports (target_uuid, target_name, reporter_uuid, reporter_name, reason, created_at, server_name,
                world_name, location, status)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            targetUuid, targetName, reporterUuid, reporterName, reason, createdAt, serverName, worldName, location, ReportStatus.OPEN);
    }

    public Optional<Report> findReport(long id) {
        // Empty when no row has this id.
        return first(query("SELECT " + REPORT_COLUMNS + " FROM norbelix_reports WHERE id = ?", NorbeLixDatabase::report, id));
    }

    public boolean updateReport(long id, ReportStatus status, UUID staffUuid, String staffName, String reason, long now) {
        // True when a row with this id exists; on MySQL matched rows count, so an unchanged write
        // still returns true.
        return update(
            "UPDATE norbelix_reports SET status = ?, handler_uuid = ?, handler_name = ?, handler_reason = ?, updated_at = ? WHERE id = ?",
            status, staffUuid, staffName, reason, now, id
        ) > 0;
    }

    public List<Report> listActiveReports() {
        // OPEN and CLAIMED reports, newest first, with no limit.
        return query(
            "SELECT " + REPORT_COLUMNS + " FROM norbelix_reports WHERE status IN (?, ?) ORDER BY created_at DESC, id DESC",
            NorbeLixDatabase::report, ReportStatus.OPEN, ReportStatus.CLAIMED
        );
    }

    /**
     * status is ACTIVE (open or claimed), ALL, or a ReportStatus name; server is ALL or a server
     * name, matched case-insensitively.
     */
    public List<Report> listReports(String status, String server, boolean newestFirst, int offset, int limit) {
        // null means ACTIVE. The name is trimmed and upper-cased, so " claimed " filters on
        // CLAIMED, and a name that is no status matches no row.
        String statusFilter = status == null ? "ACTIVE" : status.trim().toUpperCase(Locale.ROOT);
        // WHERE 1 = 1 lets every optional filter start with AND.
        StringBuilder sql = new StringBuilder("SELECT " + REPORT_COLUMNS + " FROM norbelix_reports WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (statusFilter.equals("ACTIVE")) {
            sql.append(" AND status IN (?, ?)");
            args.add(ReportStatus.OPEN);
            args.add(ReportStatus.CLAIMED);
        } else if (!statusFilter.equals("ALL")) {
            sql.append(" AND status = ?");
            // Bound as the upper-cased string, the same form text() gives a ReportStatus.
            args.add(statusFilter);
        }
        if (server != null && !server.equalsIgnoreCase("ALL")) {
            sql.append(" AND LOWER(server_name) = LOWER(?)");
            args.add(server);
        }
        String direction = newestFirst ? "DESC" : "ASC";
        // Paging example: offset 20 and limit 10 give rows 21 to 30 in the chosen order. id breaks
        // created_at ties, so the order is the same on every call.
        sql.append(" ORDER BY created_at ").append(direction).append(", id ").append(direction).append(" LIMIT ? OFFSET ?");
        args.add(limit);
        // A negative offset is raised to 0; limit is bound as given.
        args.add(Math.max(0, offset));
        return query(sql.toString(), NorbeLixDatabase::report, args.toArray());
    }

    public List<String> listReportServers() {
        // Returns distinct non-null server names, alphabetically.
        return query(
            "SELECT DISTINCT server_name FROM norbelix_reports WHERE server_name IS NOT NULL ORDER BY server_name",
            row -> row.getString(1)
        );
    }

    // Moderation logs

    public void addLog(String action, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String detail, long createdAt) {
        // Goes through update rather than insert because the generated id is not needed.
        update(
            "INSERT INTO norbelix_logs (action, target_uuid, target_name, staff_uuid, staff_name, detail, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            action, targetUuid, targetName, staffUuid, staffName, detail, createdAt
        );
    }

    public List<ModerationLog> listLogsForTarget(UUID uuid, String name, int limit) {
        // Matches the target by UUID or name, newest first.
        return query(
            "SELECT " + LOG_COLUMNS + " FROM norbelix_logs WHERE target_uuid = ? OR LOWER(target_name) = LOWER(?)"
                + " ORDER BY created_at DESC, id DESC LIMIT ?",
            NorbeLixDatabase::log, uuid, name, limit
        );
    }

    public List<ModerationLog> listLogsForStaff(UUID uuid, String name, int limit) {
        // Matches the acting staff member by UUID or name, newest first.
        return query(
            "SELECT " + LOG_COLUMNS + " FROM norbelix_logs WHERE staff_uuid = ? OR LOWER(staff_name) = LOWER(?)"
                + " ORDER BY created_at DESC, id DESC LIMIT ?",
            NorbeLixDatabase::log, uuid, name, limit
        );
    }

    public List<ModerationLog> listRecentLogs(int limit) {
        // Newest entries across all players.
        return query("SELECT " + LOG_COLUMNS + " FROM norbelix_logs ORDER BY created_at DESC, id DESC LIMIT ?", NorbeLixDatabase::log, limit);
    }

    // Counts this staff member's logged actions in [from, to], grouped by action.
    public StaffActivity staffActivity(UUID staffUuid, String staffName, long from, long to) {
        // Local record holding one GROUP BY row.
        record ActionCount(String action, int count) {
        }
        // Both ends of the time range are inclusive.
        List<ActionCount> counts = query(
            "SELECT action, COUNT(*) FROM norbelix_logs WHERE (staff_uuid = ? OR LOWER(staff_name) = LOWER(?))"
                + " AND created_at >= ? AND created_at <= ? GROUP BY action",
            row -> new ActionCount(row.getString(1), row.getInt(2)), staffUuid, staffName, from, to
        );
        int bans = 0;
        int mutes = 0;
        int reports = 0;
        int warns = 0;
        int kicks = 0;
        int total = 0;
        for (ActionCount entry : counts) {
            String action = entry.action();
            // Example: rows BAN 2, TEMP_MUTE 1, VOICE_MUTE 1 and one other action with 4 give bans
            // 2, mutes 2 and total 8. Only an action starting with "REPORT_" counts toward
            // reports.
            switch (action) {
                case "BAN", "TEMP_BAN" -> bans += entry.count();
                case "MUTE", "TEMP_MUTE", "VOICE_MUTE", "TEMP_VOICE_MUTE" -> mutes += entry.count();
                case "WARN" -> warns += entry.count();
                case "KICK" -> kicks += entry.count();
                default -> {
                    if (action.startsWith("REPORT_")) {
                        reports += entry.count();
                    }
                }
            }
            // Added for every action, whether or not it matched a bucket.
            total += entry.count();
        }
        return new StaffActivity(bans, mutes, reports, warns, kicks, total);
    }

    // Freezes, vanishes and team chat toggles

    public Map<UUID, String> loadFreezes() {
        // Returns a map keyed by UUID, in row order.
        return nameMap("SELECT uuid, name FROM norbelix_freezes");
    }

    public void saveFreeze(UUID uuid, String name, UUID staffUuid, String staffName, String reason, long createdAt) {
        // Saving again for the same UUID overwrites name, staff, reason and time.
        upsert(
            "UPDATE norbelix_freezes SET name = ?, staff_uuid = ?, staff_name = ?, reason = ?, created_at = ? WHERE uuid = ?",
            new Object[] {name, staffUuid, staffName, reason, createdAt, uuid},
            "INSERT INTO norbelix_freezes (uuid, name, staff_uuid, staff_name, reason, created_at) VALUES (?, ?, ?, ?, ?, ?)",
            new Object[] {uuid, name, staffUuid, staffName, reason, createdAt}
        );
    }

    public void removeFreeze(UUID uuid) {
        // Deleting a missing row changes nothing.
        update("DELETE FROM norbelix_freezes WHERE uuid = ?", uuid);
    }

    public Map<UUID, String> loadVanishes() {
        return nameMap("SELECT uuid, name FROM norbelix_vanishes");
    }

    public void saveVanish(UUID uuid, String name, long createdAt) {
        upsert("UPDATE norbelix_vanishes SET name = ?, created_at = ? WHERE uuid = ?", new Object[] {name, createdAt, uuid},
            "INSERT INTO norbelix_vanishes (uuid, name, created_at) VALUES (?, ?, ?)", new Object[] {uuid, name, createdAt});
    }

    public void removeVanish(UUID uuid) {
        update("DELETE FROM norbelix_vanishes WHERE uuid = ?", uuid);
    }

    public Set<UUID> loadTeamChatToggles() {
        // Returns a mutable HashSet of the stored UUIDs.
        return new HashSet<>(query("SELECT uuid FROM norbelix_teamchat_toggles", row -> uuid(row.getString(1))));
    }

    public void setTeamChatToggled(UUID uuid, boolean toggled) {
        // Turning the toggle off deletes the row; turning it on ends with exactly one row.
        if (!toggled) {
            update("DELETE FROM norbelix_teamchat_toggles WHERE uuid = ?", uuid);
            return;
        }
        // The no-op update still matches an existing row, so the insert only runs when it is missing.
        upsert("UPDATE norbelix_teamchat_toggles SET uuid = ? WHERE uuid = ?", new Object[] {uuid, uuid},
            "INSERT INTO norbelix_teamchat_toggles (uuid) VALUES (?)", new Object[] {uuid});
    }

    // Row mapping

    private static Punishment punishment(ResultSet row) throws SQLException {
        // getLong gives 0 for SQL NULL, so wasNull, read right after it, tells a permanent record
        // apart from one that expires at 0.
        long expiresAt = row.getLong("expires_at");
        boolean permanent = row.wasNull();
        return new Punishment(
            row.getLong("id"),
            PunishmentType.valueOf(row.getString("type")),
            uuid(row.getString("target_uuid")),
            row.getString("target_name"),
            row.getString("staff_name"),
            row.getString("reason"),
            row.getLong("created_at"),
            permanent ? null : expiresAt,
            row.getBoolean("active"),
            row.getString("server_name"),
            row.getString("evidence_url")
        );
    }

    /**
     * status must hold a ReportStatus name, or valueOf throws IllegalArgumentException.
     */
    private static Report report(ResultSet row) throws SQLException {
        return new Report(
            row.getLong("id"),
            uuid(row.getString("target_uuid")),
            row.getString("target_name"),
            row.getString("reporter_name"),
            row.getString("reason"),
            row.getLong("created_at"),
            row.getString("server_name"),
            row.getString("world_name"),
            row.getString("location"),
            ReportStatus.valueOf(row.getString("status"))
        );
    }

    /**
     * target_uuid and staff_uuid are not part of ModerationLog and are not read.
     */
    private static ModerationLog log(ResultSet row) throws SQLException {
        return new ModerationLog(
            row.getLong("id"),
            row.getString("action"),
            row.getString("target_name"),
            row.getString("staff_name"),
            row.getString("detail"),
            row.getLong("created_at")
        );
    }

    private static UUID uuid(String value) {
        // null stays null; any other text must be a valid UUID string, or fromString throws.
        return value == null ? null : UUID.fromString(value);
    }

    private Map<UUID, String> nameMap(String sql) {
        Map<UUID, String> result = new LinkedHashMap<>();
        // String.valueOf turns a null name into "null", which Map.entry accepts where it would
        // reject null. LinkedHashMap keeps the row order.
        for (Map.Entry<UUID, String> entry : query(sql, row -> Map.entry(uuid(row.getString(1)), String.valueOf(row.getString(2))))) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    // JDBC plumbing

    @FunctionalInterface
    private interface SqlWork<T> {
        /**
         * Lets lambdas throw SQLException, which withConnection converts.
         */
        T run(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    private interface RowMapper<T> {
        /**
         * The same for row mappers, which query calls once per row.
         */
        T map(ResultSet row) throws SQLException;
    }

    /**
     * The pool path borrows a connection and returns it when the work ends. The SQLite path runs
     * the work on the single connection under this object's monitor, so SQLite calls run one at a
     * time. An SQLException from opening or from the work becomes IllegalStateException, keeping
     * the message and cause.
     */
    private <T> T withConnection(SqlWork<T> work) {
        try {
            if (pool != null) {
                try (Connection connection = pool.getConnection()) {
                    return work.run(connection);
                }
            }
            synchronized (this) {
                return work.run(sqlite);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("NorbeLix database error: " + exception.getMessage(), exception);
        }
    }

    private int update(String sql, Object... args) {
        // Returns the affected row count reported by executeUpdate.
        return withConnection(connection -> execute(connection, sql, args));
    }

    // UPDATE first and INSERT only when no row matched; one connection (and, for SQLite, one lock)
    // for both. MySQL Connector/J reports matched rather than changed rows, so an unchanged row counts.
    private void upsert(String updateSql, Object[] updateArgs, String insertSql, Object[] insertArgs) {
        withConnection(connection -> execute(connection, updateSql, updateArgs) > 0 ? 0 : execute(connection, insertSql, insertArgs));
    }

    private long insert(String sql, Object... args) {
        return withConnection(connection -> {
            // RETURN_GENERATED_KEYS asks the driver to return the new id.
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(statement, args).executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // An insert that yields no key raises SQLException, which withConnection turns
                    // into IllegalStateException.
                    if (!keys.next()) {
                        throw new SQLException("No id generated for: " + sql);
                    }
                    return keys.getLong(1);
                }
            }
        });
    }

    private <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
        return withConnection(connection -> {
            // All rows are mapped into a list before the statement, result set and connection
            // close, so a mapper never sees a closed ResultSet.
            try (PreparedStatement statement = bind(connection.prepareStatement(sql), args); ResultSet rows = statement.executeQuery()) {
                List<T> result = new ArrayList<>();
                while (rows.next()) {
                    result.add(mapper.map(rows));
                }
                return result;
            }
        });
    }

    private int count(String sql, Object... args) {
        // COUNT(*) without GROUP BY returns exactly one row, so get(0) exists.
        return query(sql, row -> row.getInt(1), args).get(0);
    }

    private static <T> Optional<T> first(List<T> rows) {
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    private static int execute(Connection connection, String sql, Object[] args) throws SQLException {
        try (PreparedStatement statement = bind(connection.prepareStatement(sql), args)) {
            return statement.executeUpdate();
        }
    }

    // UUIDs and enums are stored as text; a collection fills one placeholder per element (see marks).
    private static PreparedStatement bind(PreparedStatement statement, Object[] args) throws SQLException {
        // Example: args (true, {MUTE, TEMP_MUTE}, uuid) set parameter 1 to true, 2 and 3 to the
        // two type names, and 4 to the UUID text.
        int index = 1;
        for (Object arg : args) {
            if (arg instanceof Collection<?> values) {
                for (Object value : values) {
                    statement.setObject(index++, text(value));
                }
            } else {
                statement.setObject(index++, text(arg));
            }
        }
        return statement;
    }

    private static Object text(Object value) {
        // Enums go in as name(), which valueOf reads back; UUIDs go in as toString(), which
        // fromString reads back; other values pass through unchanged.
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        return value instanceof UUID ? value.toString() : value;
    }

    private static String marks(Collection<?> values) {
        // Example: three values give "?, ?, ?"; an empty collection gives an empty string.
        return String.join(", ", Collections.nCopies(values.size(), "?"));
    }

    private static String rootMessage(Throwable throwable) {
        // Follows getCause to the innermost throwable and returns its message, which may be null.
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root.getMessage();
    }
}
