// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: typed values stored under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;

/**
 * Unlike Bukkit's, there is no has, remove, getOrDefault or getKeys, and values are kept as given,
 * not converted.
 */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.complexType().cast(Objects.requireNonNull(value, "value")));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.complexType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance cannot store " + type.complexType().getSimpleName());
        }
        return type.complexType().cast(value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
