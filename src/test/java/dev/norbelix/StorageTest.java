package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norbelix.storage.RedisPubSubService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

class StorageTest {
    @TempDir
    Path root;

    static String config(String from, String to) throws Exception {
        return Files.readString(Path.of("target/classes/config.yml")).replace(from, to);
    }

    static String mysql(int port, String password) {
        return "database:\n  type: mysql\n  host: 127.0.0.1\n  port: " + port + "\n  database: norbelix\n  username: norbelix\n  password: " + password + "\n";
    }

    static boolean has(List<String> out, String... parts) {
        return out.stream().anyMatch(line -> List.of(parts).stream().allMatch(line::contains));
    }

    @Test
    void whatIsStoredSurvivesARestart() {
        TestServer test = new TestServer(root);
        test.staff("Admin");
        test.join("Steve", "127.0.0.5");
        test.join("Carl", "127.0.0.9");
        test.run(null, "mute Steve language");
        test.run(null, "note Steve watch him");
        test.run("Carl", "/report Steve flying");
        test.run(null, "ban Carl cheating");
        test.run(null, "freeze Steve");
        test.run("Admin", "/vanish");
        test.run("Admin", "/tctoggle");
        test.close();
        test = new TestServer(root);
        try {
            test.mark();
            test.staff("Admin");
            assertFalse(test.printed("Admin joined the game"), test.output().toString());
            assertTrue(has(test.run(null, "history steve"), "Punishment history of Steve:"));
            assertTrue(has(test.output(), "Mute [active] by CONSOLE", "language"), test.output().toString());
            assertTrue(has(test.run(null, "note steve list"), "CONSOLE", "watch him"));
            assertTrue(has(test.run(null, "reports"), "Steve by Carl (paper) - flying"));
            assertTrue(has(test.run(null, "logs Steve"), "FREEZE_ADD"));
            test.join("Steve", "127.0.0.5");
            test.server.move("Steve", 9, 64, 9);
            assertTrue(test.printed("[Steve] [NorbeLix] You are frozen and cannot move."), test.output().toString());
            test.mark();
            test.join("Alt", "127.0.0.9");
            assertTrue(test.printed("[Admin] [NorbeLix] Alt joined with 0 warnings and 0 notes. Banned alts: Carl"), test.output().toString());
            test.server.chat("Admin", "secret");
            test.server.runTasks();
            assertTrue(test.printed("[Admin] [NorbeLix] [Team] Admin: secret") && !test.printed("<Admin> secret"), test.output().toString());
        } finally {
            test.close();
        }
    }

    @Test
    void mysqlStoresAndLiftsPunishments() throws Exception {
        String name = "M" + Long.toString(System.nanoTime(), 36);
        TestServer.write(root, "database.yml", mysql(3306, "norbelix"));
        try (TestServer test = new TestServer(root)) {
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("NorbeLix"));
            test.join(name, "127.0.0.5");
            assertTrue(test.run(null, "mute " + name + " spam").contains("[console] [NorbeLix] Mute applied to " + name + ": spam"));
            assertTrue(has(test.run(null, "history " + name), "Mute [active]", "spam"));
            assertTrue(test.run(null, "unmute " + name).contains("[console] [NorbeLix] Removed 1 active mute(s) from " + name + "."));
            assertTrue(has(test.run(null, "history " + name), "Mute [inactive]", "spam"));
            assertFalse(Files.exists(root.resolve("plugins/NorbeLix/norbelix.db")));
        }
    }

    @Test
    void anUnreachableDatabaseDisablesThePluginWithoutShowingThePassword() throws Exception {
        TestServer.write(root, "database.yml", mysql(3399, "hunter2x"));
        try (TestServer test = new TestServer(root)) {
            List<String> severe = test.lines.stream().filter(line -> line.startsWith("[NorbeLix] SEVERE: ")).toList();
            String settings = "MYSQL 127.0.0.1:3399/norbelix as user norbelix (pool 10)";
            assertEquals(3, severe.size(), severe.toString());
            assertTrue(severe.get(0).startsWith("[NorbeLix] SEVERE: Could not initialize NorbeLix database: Could not connect to " + settings), severe.get(0));
            assertEquals("[NorbeLix] SEVERE: Database settings: " + settings, severe.get(1));
            assertEquals("[NorbeLix] SEVERE: Check database.yml type/host/port/database/username/password and ensure the database exists.", severe.get(2));
            assertFalse(test.lines.stream().anyMatch(line -> line.contains("hunter2x")));
            assertFalse(Bukkit.getPluginManager().isPluginEnabled("NorbeLix"));
        }
    }

    @Test
    void redisCarriesPunishmentsReportsAndTeamChatBetweenServers() throws Exception {
        TestServer.write(root, "config.yml", config("server-name: paper", "server-name: alpha").replace("url: \"\"", "url: \"redis://127.0.0.1:6379\""));
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                received.add(message);
            }

            @Override
            public void onSubscribe(String channel, int count) {
                subscribed.countDown();
            }
        };
        Thread thread = new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.subscribe(listener, RedisPubSubService.CHANNEL);
            }
        });
        thread.setDaemon(true);
        thread.start();
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));
        try (TestServer test = new TestServer(root); Jedis other = new Jedis("127.0.0.1", 6379)) {
            test.staff("Admin");
            test.join("Steve", "127.0.0.5");
            test.join("Bob", "127.0.0.6");
            test.run("Bob", "/report Steve flying");
            test.run(null, "ban Steve griefing");
            test.run("Admin", "/teamchat hello");
            assertEquals("REPORT|alpha|1|Bob|Steve|flying", received.poll(5, TimeUnit.SECONDS));
            assertEquals("PUNISHMENT|alpha|BAN|Steve|CONSOLE|griefing", received.poll(5, TimeUnit.SECONDS));
            assertEquals("TEAMCHAT|alpha|Admin|hello", received.poll(5, TimeUnit.SECONDS));
            test.mark();
            other.publish(RedisPubSubService.CHANNEL, "TEAMCHAT|ALPHA|Eve|own");
            other.publish(RedisPubSubService.CHANNEL, "TEAMCHAT|beta|Eve|hi");
            for (long end = System.currentTimeMillis() + 5000; !test.printed("NorbeLix:beta") && System.currentTimeMillis() < end; ) {
                test.server.runTasks();
            }
            assertEquals(List.of("[Admin] [NorbeLix:beta] TEAMCHAT Eve|hi"), test.output(), test.output().toString());
        } finally {
            listener.unsubscribe();
        }
    }

    @Test
    void aRefusedPublishLeavesTheActionAndThePluginMessageGoingAhead() throws Exception {
        TestServer.write(root, "config.yml", config("url: \"\"", "url: \"redis://nopublish:secret@127.0.0.1:6379\""));
        try (Jedis admin = new Jedis("127.0.0.1", 6379)) {
            admin.aclSetUser("nopublish", "on", ">secret", "allkeys", "allchannels", "+@all", "-publish");
            try (TestServer test = new TestServer(root)) {
                test.staff("Admin");
                List<String> out = test.run(null, "sendstaff lobby restart soon");
                assertTrue(has(out, "[plugin message norbelix:sync via Admin]") && out.contains("[console] [NorbeLix] Staff alert sent."), out.toString());
                assertTrue(has(out, "[NorbeLix] WARNING: Could not publish NorbeLix sync message: "), out.toString());
            } finally {
                admin.aclDelUser("nopublish");
            }
        }
    }

    @Test
    void anUnreachableRedisLeavesSyncOffAndThePluginRunning() throws Exception {
        TestServer.write(root, "config.yml", config("url: \"\"", "url: \"redis://127.0.0.1:6399\""));
        try (TestServer test = new TestServer(root)) {
            assertTrue(has(test.lines, "[NorbeLix] WARNING: Redis Pub/Sub disabled: "), test.lines.toString());
            test.join("Steve", "127.0.0.5");
            assertTrue(test.run(null, "ban Steve griefing").contains("[console] [NorbeLix] Ban applied to Steve: griefing"));
        }
    }
}
