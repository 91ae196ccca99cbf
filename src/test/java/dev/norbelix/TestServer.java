package dev.norbelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Runs the plug-in from target/classes on the stand-in server and keeps every printed line.
 */
final class TestServer implements AutoCloseable {
    final Path root;
    final List<String> lines = new CopyOnWriteArrayList<>();
    final StandInServer server;
    private int mark;

    TestServer(Path root, String... standIns) {
        this.root = root;
        this.server = new StandInServer(root, Set.of(standIns), lines::add);
        server.loadPlugin(Path.of("target/classes"));
        server.enablePlugins();
        server.runTasks();
    }

    /** Writes a file into plugins/NorbeLix before the server starts. */
    static void write(Path root, String file, String content) throws IOException {
        Path path = root.resolve("plugins/NorbeLix/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    /** Replaces text in a file of plugins/NorbeLix, written by an earlier start. */
    static void edit(Path root, String file, String from, String to) throws IOException {
        Path path = root.resolve("plugins/NorbeLix/" + file);
        String text = Files.readString(path);
        if (!text.contains(from)) {
            throw new IllegalArgumentException(file + " lacks " + from);
        }
        Files.writeString(path, text.replace(from, to));
    }

    Player join(String name, String ip) {
        Player player = server.join(name, ip);
        server.runTasks();
        return player;
    }

    Player staff(String name) {
        Player player = join(name, "127.0.0.1");
        server.op(name);
        return player;
    }

    /** Runs a console line, or a player's command when player is not null, and returns what it printed. */
    List<String> run(String player, String line) {
        mark = lines.size();
        server.dispatch(player == null ? server.console() : org.bukkit.Bukkit.getPlayerExact(player), line);
        server.runTasks();
        return output();
    }

    List<String> click(String player, int slot) {
        mark = lines.size();
        server.click(player, slot);
        server.runTasks();
        return output();
    }

    List<String> chat(String player, String text) {
        mark = lines.size();
        server.chat(player, text);
        server.runTasks();
        return output();
    }

    List<String> output() {
        return List.copyOf(lines.subList(mark, lines.size()));
    }

    void mark() {
        mark = lines.size();
    }

    boolean printed(String fragment) {
        return output().stream().anyMatch(line -> line.contains(fragment));
    }

    @Override
    public void close() {
        server.stop();
    }
}
