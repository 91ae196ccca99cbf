/*
 * Checks the optional integrations, each test on a fresh server built in its own temporary folder.
 * Config files are written into that folder before the server starts, so each test picks its own
 * settings. The tests cover webhook posts, the placeholder expansion, permission context detection
 * and voice chat muting, as well as each integration staying off when disabled. Try-with-resources
 * closes each server, so the next test starts clean.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationTest {
    /**
     * Seven placeholders resolved in one string. The expected results list their values
     * space-separated, in this same order.
     */
    static final String ALL = "%norbelix_active_ban% %norbelix_active_mute% %norbelix_active_voice_mute% %norbelix_warnings% "
            + "%norbelix_history_count% %norbelix_recent_punishment% %norbelix_server%";
    @TempDir
    Path root;

    /**
     * Starts from the built default config and swaps in a single setting, so a test changes only
     * what it needs. String.replace edits every occurrence of the text.
     */
    static String config(String from, String to) throws Exception {
        return Files.readString(Path.of("target/classes/config.yml")).replace(from, to);
    }

    @Test
    void discordGetsPunishmentEmbedsAndReportsOfEnabledKinds() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port. The handler queues each request body and
        // answers 204 with no body, so the test reads posts in the order they arrive.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        // The webhook URL points at the local server, and log-mutes is off, so the mute issued
        // below must post nothing.
        TestServer.write(root, "discord.yml", "discord:\n  enabled: true\n  webhook-url: http://127.0.0.1:" + http.getAddress().getPort() + "/hook\n  log-mutes: false\n");
        try (TestServer test = new TestServer(root)) {
            test.join("Steve", "127.0.0.5");
            test.join("Bob", "127.0.0.6");
            test.run("Bob", "/report Steve flying");
            String report = bodies.poll(10, TimeUnit.SECONDS);
            // The report is sent as plain content with an empty mention-parse list, so names in it
            // ping no one.
            assertEquals("{\"content\":\"**Report #1** `Bob` reported `Steve`: flying\",\"allowed_mentions\":{\"parse\":[]}}", report);
            // The mute is issued before the ban; because mutes are not logged, the next body
            // received must be the ban embed.
            test.run(null, "mute Steve spam");
            test.run(null, "ban Steve x-ray \"mod\"");
            String embed = bodies.poll(10, TimeUnit.SECONDS);
            // Quotes in the reason arrive escaped inside the JSON field value.
            assertTrue(embed != null && embed.contains("\"title\":\"NorbeLix Ban\"") && embed.contains("{\"name\":\"Target\",\"value\":\"Steve\"")
                    && embed.contains("{\"name\":\"Reason\",\"value\":\"x-ray \\\"mod\\\"\""), embed);
            // Half a second with nothing further confirms that the mute produced no post.
            assertNull(bodies.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void aWebhookUrlWithoutASchemeIsLoggedAndThePunishmentStillSyncs() throws Exception {
        // A URL with no scheme cannot be requested, so the failure is only logged as a warning.
        TestServer.write(root, "discord.yml", "discord:\n  enabled: true\n  webhook-url: discord.example/hook\n");
        try (TestServer test = new TestServer(root)) {
            test.join("Steve", "127.0.0.5");
            test.join("Bob", "127.0.0.6");
            List<String> out = test.run(null, "ban Steve griefing");
            assertTrue(out.contains("[NorbeLix] WARNING: Discord webhook failed: URI with undefined scheme"), out.toString());
            // The ban still goes out as a plugin message on the sync channel through an online
            // player, so the webhook error did not stop it.
            assertTrue(out.contains("[plugin message norbelix:sync via Bob] ..PUNISHMENT..paper..BAN|Steve|CONSOLE|griefing"), out.toString());
        }
    }

    @Test
    void placeholdersResolveAndLuckPermsIsDetected() {
        // Starts the server with the named plugins available, which triggers the detection
        // message.
        try (TestServer test = new TestServer(root, "PlaceholderAPI", "LuckPerms")) {
            assertTrue(test.lines.contains("[NorbeLix] INFO: LuckPerms detected; NorbeLix permissions can be scoped by your LuckPerms contexts."), test.lines.toString());
            test.join("Steve", "127.0.0.5");
            test.join("Bob", "127.0.0.6");
            // Four records in issue order: the voice mute is #3, and the ban on the other player
            // is #4, as the recent-punishment values show.
            test.run(null, "warn Steve one");
            test.run(null, "mute Steve two");
            test.run(null, "voicemute Steve three");
            test.run(null, "ban Bob four");
            // For the target: no ban, an active mute and voice mute, one warning, three records,
            // the newest being #3, then the server name.
            assertEquals("no yes yes 1 3 #3 Voice Mute paper", test.server.papi("Steve", ALL));
            // Placeholders also resolve through an OfflinePlayer lookup, here for the banned
            // player.
            assertEquals("yes 0 #4 Ban", PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer("Bob"), "%norbelix_active_ban% %norbelix_warnings% %norbelix_recent_punishment%"));
        }
    }

    @Test
    void voiceMutedPlayersAreNeitherHeardNorHearUnlessTheyBypassSpeaking() throws Exception {
        // Listening mute is off in the default config, so it is switched on to check that
        // voice-muted players also cannot hear.
        TestServer.write(root, "config.yml", config("mute-listening: false", "mute-listening: true"));
        try (TestServer test = new TestServer(root, "voicechat")) {
            test.join("Steve", "127.0.0.5");
            test.join("Bob", "127.0.0.6");
            test.join("Alex", "127.0.0.7");
            // With the bypass node, the voice-muted player can still speak; only speaking is
            // checked for this player.
            test.server.grant("Bob", "norbelix.voicemute.bypass");
            test.run(null, "voicemute Steve loud");
            test.run(null, "voicemute Bob loud");
            assertFalse(test.server.speak("Steve"));
            assertFalse(test.server.hear("Steve"));
            assertTrue(test.server.speak("Bob"));
            // An unpunished player can both speak and hear.
            assertTrue(test.server.speak("Alex") && test.server.hear("Alex"));
            // The voice check reports the target as connected to voice chat here.
            assertTrue(String.join(" ", test.run(null, "voicecheck Steve")).contains("In voice chat: true"));
        }
    }

    @Test
    void integrationsSwitchedOffStayOff() throws Exception {
        // Disables all three integrations while their plugins stay present, so nothing may be
        // detected or hooked.
        TestServer.write(root, "config.yml", config("luckperms-context: true", "luckperms-context: false")
                .replace("placeholderapi: true", "placeholderapi: false").replace("block-speaking: true", "block-speaking: false"));
        try (TestServer test = new TestServer(root, "PlaceholderAPI", "voicechat", "LuckPerms")) {
            assertFalse(test.lines.stream().anyMatch(line -> line.contains("detected")), test.lines.toString());
            test.join("Steve", "127.0.0.5");
            test.run(null, "voicemute Steve loud");
            // The placeholder stays unreplaced when the expansion is off.
            assertEquals("%norbelix_server%", test.server.papi("Steve", "%norbelix_server%"));
            // With speaking blocks off, the voice-muted player both speaks and hears.
            assertTrue(test.server.speak("Steve") && test.server.hear("Steve"));
        }
    }
}
