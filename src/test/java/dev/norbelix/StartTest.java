/*
 * Starts one server and checks that the plugin enables, writes its config files and the
 * norbelix.db database into its data folder, answers every command declared in the built
 * plugin.yml and is disabled once the server closes.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path root;

    @Test
    void enablesWritesItsFilesRegistersEveryCommandAndStops() throws Exception {
        TestServer test = new TestServer(root);
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("NorbeLix"));
        for (String file : List.of("config.yml", "messages.yml", "permissions.yml", "punishments.yml", "database.yml", "discord.yml", "norbelix.db")) {
            assertTrue(Files.exists(root.resolve("plugins/NorbeLix/" + file)), file);
        }
        String pluginYml = Files.readString(Path.of("target/classes/plugin.yml"));
        // Only the text between the commands: and permissions: keys is scanned.
        String commands = pluginYml.substring(pluginYml.indexOf("commands:"), pluginYml.indexOf("permissions:"));
        for (String line : commands.split("\n")) {
            // A lowercase name at a two-space indent followed by a colon is a command; "Unknown
            // command" in its output would mean it is not registered.
            if (line.matches("  [a-z]+:")) {
                String name = line.trim().replace(":", "");
                assertFalse(test.run(null, name).stream().anyMatch(out -> out.contains("Unknown command")), name);
            }
        }
        test.close();
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("NorbeLix"));
    }
}
