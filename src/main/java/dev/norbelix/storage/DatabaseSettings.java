package dev.norbelix.storage;

import java.nio.file.Path;

/**
 * sqlitePath is used only by SQLITE; the connection fields and poolSize only by MYSQL.
 */
public record DatabaseSettings(
    DatabaseType type,
    Path sqlitePath,
    String host,
    int port,
    String database,
    String username,
    String password,
    int poolSize
) {
    public static DatabaseSettings sqlite(Path path) {
        return new DatabaseSettings(DatabaseType.SQLITE, path, null, 0, null, null, null, 1);
    }

    // For log lines: never includes the password.
    public String describe() {
        if (type == DatabaseType.MYSQL) {
            return "MYSQL " + host + ":" + port + "/" + database + " as user " + username + " (pool " + poolSize + ")";
        }
        return "SQLITE file " + sqlitePath;
    }
}
