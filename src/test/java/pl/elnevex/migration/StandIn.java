package pl.elnevex.migration;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.utils.JsonReader;

/**
 * Starts the stand-in servers of stubs/ on free loopback ports with its own data file and the
 * client's maps, as the README starts it, and stops them again.
 */
public final class StandIn implements AutoCloseable {
    public final int httpPort;
    public final int gamePort;
    public final String api;
    private final Process process;
    private final Path log;

    public StandIn() throws Exception {
        httpPort = freePort();
        gamePort = freePort();
        api = "http://localhost:" + httpPort;
        String gdx = Path.of(JsonReader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of("target/classes").toAbsolutePath() + java.io.File.pathSeparator + gdx,
                "stubs/StandInServer.java", "--http=" + httpPort, "--game=" + gamePort));
        log = Files.createTempFile("stand-in", ".log");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!open(gamePort) || !open(httpPort)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline)
                throw new IllegalStateException("Stand-in did not start:\n" + output());
            Thread.sleep(200);
        }
    }

    /** Sends one admin line, such as "drop tester", to the stand-in's console. */
    public void console(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public String output() throws IOException {
        return Files.readString(log);
    }

    @Override public void close() {
        process.destroyForcibly();
        try { process.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    private static boolean open(int port) {
        try (Socket ignored = new Socket("localhost", port)) { return true; } catch (IOException e) { return false; }
    }
}
