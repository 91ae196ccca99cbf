// Stand-in server: the console main; run from a folder holding plugins/, with the names of the stand-ins to enable as arguments.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class ServerMain {
    private static volatile boolean running = true;

    private ServerMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(Path.of("."), Set.of(args), System.out::println);
        server.loadPlugins();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // One line at a time: the next is read once this one and the tasks it queued have run.
                    // A tab line keeps its trailing space, as a client sends it.
                    String command = line.strip().startsWith("tab ") ? line.stripLeading() : line.strip();
                    CountDownLatch done = new CountDownLatch(1);
                    server.getScheduler().runTask(null, () -> {
                        handle(server, command);
                        server.runTasks();
                        done.countDown();
                    });
                    done.await();
                }
            } catch (IOException | InterruptedException exception) {
                System.err.println("Console input failed: " + exception);
            }
            server.getScheduler().runTask(null, () -> handle(server, "stop"));
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            // Each task runs as soon as it is queued, with no wait for a 50 ms tick as on a real
            // server.
            server.getScheduler().runNext(Long.MAX_VALUE);
        }
        System.exit(0);
    }

    private static void handle(StandInServer server, String line) {
        if (line.isEmpty() || !running) {
            return;
        }
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "stop" -> {
                    server.stop();
                    running = false;
                }
                case "join" -> server.join(words[1], words.length > 2 ? rest : "127.0.0.1");
                case "quit" -> server.quit(words[1]);
                case "op" -> server.op(words[1]);
                case "grant" -> server.grant(words[1], words[2]);
                case "as" -> server.dispatch(server.require(words[1]), rest);
                case "chat" -> server.chat(words[1], rest);
                case "click" -> server.click(words[1], Integer.parseInt(rest));
                case "move" -> {
                    String[] xyz = rest.split("\\s+");
                    server.move(words[1], Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                }
                case "world" -> server.changeWorld(words[1], rest);
                case "tab" -> server.tab(words[1], rest);
                case "papi" -> server.papi(words[1], rest);
                case "speak" -> server.speak(words[1]);
                case "hear" -> server.hear(words[1]);
                // Any other line goes to plug-in commands as the console; no built-in server
                // commands exist here, so those lines get the unknown-command reply.
                default -> server.dispatch(server.console(), line);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            server.print("Missing or bad arguments: " + line);
        } catch (IllegalArgumentException exception) {
            server.print(exception.getMessage());
        }
    }
}
