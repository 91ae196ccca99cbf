package dev.norbelix;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server per test with the op Admin and the player Steve (127.0.0.5) online.
 */
abstract class ServerTestBase {
    @TempDir
    Path root;
    TestServer test;

    @BeforeEach
    void start() {
        test = new TestServer(root);
        test.staff("Admin");
        test.join("Steve", "127.0.0.5");
    }

    @AfterEach
    void stop() {
        test.close();
    }

    void restart() {
        test.close();
        test = new TestServer(root);
    }
}
