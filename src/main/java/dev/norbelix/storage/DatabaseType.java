package dev.norbelix.storage;

import java.util.Locale;

public enum DatabaseType {
    SQLITE,
    MYSQL;

    // "mysql" in any case selects MySQL (MariaDB included); anything else, or null, falls back to SQLite.
    public static DatabaseType from(String name) {
        return name != null && name.trim().toLowerCase(Locale.ROOT).equals("mysql") ? MYSQL : SQLITE;
    }
}
