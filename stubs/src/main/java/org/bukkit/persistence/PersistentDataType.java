// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType: the STRING and LONG value types.
package org.bukkit.persistence;

public record PersistentDataType<P, C>(Class<P> primitiveType, Class<C> complexType) {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class, String.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class, Long.class);
}
