// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: the parsed plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(Map<?, ?> yml) {
        this.yml = yml;
    }

    /**
     * A missing key gives the text "null" from getName, getVersion and getMain, where Bukkit
     * refuses such a plugin.yml when loading.
     */
    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>(list(yml.get("author")));
        authors.addAll(list(yml.get("authors")));
        return authors;
    }

    public List<String> getSoftDepend() {
        return list(yml.get("softdepend"));
    }

    public Map<?, ?> getCommands() {
        return yml.get("commands") instanceof Map<?, ?> map ? map : Map.of();
    }

    public Map<?, ?> getPermissions() {
        return yml.get("permissions") instanceof Map<?, ?> map ? map : Map.of();
    }

    /** A YAML value that may be one string or a list of them, as a list. */
    public static List<String> list(Object value) {
        if (value instanceof List<?> items) {
            return items.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(value.toString());
    }
}
