// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: YAML read through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (NoSuchFileException missing) {
            return new YamlConfiguration();
        } catch (IOException exception) {
            System.err.println("Cannot load " + file + ": " + exception);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            // Content whose top level is not a map leaves the configuration empty with no message,
            // where Bukkit logs that error.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                configuration.load(map);
            }
        } catch (RuntimeException exception) {
            System.err.println("Cannot load configuration: " + exception);
        }
        return configuration;
    }
}
