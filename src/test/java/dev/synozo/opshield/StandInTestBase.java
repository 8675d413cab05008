package dev.synozo.opshield;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs OPShield on the stand-in server in a temporary folder and drives it with console lines.
 */
abstract class StandInTestBase {
    private static final String PASSWORD_LINE = "Temporary OP password: ";

    @TempDir
    Path dir;
    StandInServer server;
    /** The password generated at the first start. */
    String password;

    @BeforeEach
    void startServer() throws Exception {
        start();
        String line = server.getOutput().stream().filter(l -> l.contains(PASSWORD_LINE)).findFirst().orElseThrow();
        password = line.substring(line.indexOf(PASSWORD_LINE) + PASSWORD_LINE.length());
    }

    @AfterEach
    void stopServer() { server.stop(); }

    void start() throws Exception {
        server = new StandInServer(dir.toFile(), line -> { });
        server.start();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /**
     * Each line, then whatever it started on the scheduler (password checks included).
     */
    void run(String... lines) {
        for (String line : lines) {
            server.line(line);
            server.getScheduler().settle();
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
        server.getScheduler().settle();
    }

    /**
     * Sets config.yml paths to values (path, value, path, value ...) and reloads.
     */
    void configure(Object... pathsAndValues) throws IOException {
        YamlConfiguration config = config();
        for (int i = 0; i + 1 < pathsAndValues.length; i += 2)
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        config.save(file("config.yml"));
        run("opshield reload");
    }

    YamlConfiguration config() { return YamlConfiguration.loadConfiguration(file("config.yml")); }

    File file(String name) { return dir.resolve("plugins/OPShield/" + name).toFile(); }

    long count(String text) { return server.getOutput().stream().filter(l -> l.contains(text)).count(); }

    boolean saw(String text) { return count(text) > 0; }

    void assertSaw(String text) {
        assertTrue(saw(text), () -> "no line with '" + text + "' in:\n" + String.join("\n", server.getOutput()));
    }
}
