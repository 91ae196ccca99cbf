// Stand-in for Bukkit's org.bukkit.Material: the item types the plug-in uses.
package org.bukkit;

import java.util.Locale;

public enum Material {
    ARROW, BARRIER, BOOK, CHEST, CLOCK, COMPARATOR, COMPASS, EMERALD_BLOCK, ENDER_CHEST, ENDER_EYE, ENDER_PEARL, ICE,
    IRON_BARS, IRON_SWORD, LIME_CONCRETE, NOTE_BLOCK, PAPER, RED_CONCRETE, WRITABLE_BOOK;

    /**
     * Any type missing from this enum gives null here, where Bukkit would find it.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        key = key.startsWith("MINECRAFT:") ? key.substring(10) : key;
        try {
            return valueOf(key.replaceAll("\\s+", "_").replaceAll("[^A-Z0-9_]", ""));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
