package pl.elnevex.migration.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Starts the packed client jar as the README does (under xvfb-run, Mesa compiling version-less
 * shaders as GLSL 1.20), in a fresh working directory whose home holds the preferences.
 */
final class ClientRun {
    /**
     * Resolved against the test run's working directory; the jar must already be packed.
     */
    static final Path JAR = Path.of("target/client-desktop-0.1.0-SNAPSHOT.jar").toAbsolutePath();
    final Path dir;
    final Process process;

    private ClientRun(Path dir, Process process) {
        this.dir = dir;
        this.process = process;
    }

    /** Java options come before -jar, client arguments after it. */
    static ClientRun start(List<String> javaOptions, String... args) throws IOException {
        // Each run gets its own directory and home. Preferences and reports never touch the real
        // home and never leak between runs.
        Path dir = Files.createTempDirectory("client-run");
        // xvfb-run -a picks a free display, so runs can overlap. The child uses the same JDK as
        // the tests.
        List<String> command = new ArrayList<>(List.of("xvfb-run", "-a",
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + dir));
        command.addAll(javaOptions);
        command.addAll(List.of("-jar", JAR.toString()));
        command.addAll(List.of(args));
        // Both streams go to a file in the run directory. The client never blocks on a full pipe,
        // and output() can show the log afterwards.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("output.log").toFile());
        builder.environment().put("force_glsl_version", "120");
        return new ClientRun(dir, builder.start());
    }

    static ClientRun start(String... args) throws IOException {
        return start(List.of(), args);
    }

    /** Waits for the client to end by itself and returns its exit code. */
    int exit(int seconds) throws Exception {
        // On timeout the client is killed first, so it cannot outlive the failed test.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            stop();
            fail("Client still running after " + seconds + " s\n" + output());
        }
        return process.exitValue();
    }

    void stop() {
        // Descendants are killed while still reachable from the xvfb-run process. Killing only the
        // parent would leave Xvfb and the client JVM running.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    String output() throws IOException {
        return Files.readString(dir.resolve("output.log"));
    }

    /** Asserts a clean exit and that each named file was written. */
    void passes(int seconds, String... files) throws Exception {
        // The log is read only on failure. outputOrEmpty is used because a message supplier cannot
        // throw IOException.
        assertEquals(0, exit(seconds), this::outputOrEmpty);
        // File names are relative to the run directory.
        for (String file : files) assertTrue(Files.size(dir.resolve(file)) > 0, file + " missing\n" + outputOrEmpty());
    }

    JsonValue json(String file) throws IOException {
        return new JsonReader().parse(Files.readString(dir.resolve(file)));
    }

    private String outputOrEmpty() {
        try { return output(); } catch (IOException e) { return ""; }
    }
}
