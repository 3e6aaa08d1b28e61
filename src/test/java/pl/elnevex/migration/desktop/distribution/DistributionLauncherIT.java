/*
 * Runs the installed launcher in child JVMs and checks exit codes, exact console text, and what
 * changed in app/. Each test uses its own installation copy. Tests needing updates start a local
 * HTTPS update server with options such as the latest build, a checksum or a protocol, and write a
 * TEST client.properties naming it. File bytes, modification times and /proc/locks show whether an
 * update was installed, was refused, or left everything untouched.
 */
package pl.elnevex.migration.desktop.distribution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's jobs, each from a copy of the installation that the package step lays out in
 * target/installation. The launcher jar runs in a child JVM, so it finds its root from lib/ as it
 * does for a player. TEST files name updates.test, which the child maps to this machine with
 * jdk.net.hosts.file; it trusts the update stand-in's certificate, made here with keytool.
 */
class DistributionLauncherIT {
    static final Path INSTALLATION = Path.of("target/installation").toAbsolutePath();
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static final String CLIENT = "app/client-desktop-0.1.0-SNAPSHOT.jar";
    /**
     * Shared by all tests and created once per class: the keystore, the hosts file, the update jar
     * and every log.
     */
    @TempDir static Path tls;
    /**
     * A fresh installation copy per test, so an update or lock from one test never reaches
     * another.
     */
    @TempDir Path root;
    Process updates;

    /**
     * Holds the exit code and stripped output together, so record equality compares both in one
     * assertion.
     */
    record Run(int exit, String output) {}

    @BeforeAll
    static void certificateHostsAndServedJar() throws Exception {
        // keytool makes a PKCS12 store with an EC key named updates.test, in subject and
        // alternative name, valid for two days. The same store serves as the server's keystore and
        // the launcher's trust store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "updates", "-keyalg", "EC", "-dname", "CN=updates.test", "-ext", "san=dns:updates.test",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", tls.resolve("updates.p12").toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(tls.resolve("keytool.log").toFile()).start();
        assertEquals(0, keytool.waitFor(), () -> read(tls.resolve("keytool.log")));
        // The launcher gets this file as jdk.net.hosts.file, so updates.test resolves to this
        // machine.
        Files.writeString(tls.resolve("hosts"), InetAddress.getLoopbackAddress().getHostAddress() + " updates.test\n");
        // The update the stand-in serves: small, but a client jar to the updater's check.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(tls.resolve("update.jar")))) {
            jar.putNextEntry(new JarEntry("pl/elnevex/migration/desktop/DesktopLauncher.class"));
            // The entry carries the compiled launcher class from target/classes, so the served jar
            // passes the updater's client check.
            jar.write(Files.readAllBytes(Path.of("target/classes/pl/elnevex/migration/desktop/DesktopLauncher.class")));
        }
    }

    @BeforeEach
    void install() throws IOException {
        // Files.walk lists a directory before its contents, so each directory is copied, which
        // creates it empty, before its files arrive. The installation root maps to root itself,
        // which already exists and is skipped.
        try (Stream<Path> files = Files.walk(INSTALLATION)) {
            for (Path file : files.toList()) {
                Path copy = root.resolve(INSTALLATION.relativize(file).toString());
                if (!Files.isDirectory(copy)) Files.copy(file, copy);
            }
        }
    }

    @AfterEach
    void stopUpdates() {
        if (updates != null) updates.destroyForcibly();
    }

    @Test
    void helpAndUnknownArguments() throws Exception {
        Run help = launch("--help");
        assertEquals(0, help.exit, help.output);
        assertTrue(help.output.contains("Konfiguracja: client.properties. --check-config sprawdza adresy"), help.output);
        assertEquals(new Run(2, "Pakiet gracza obsługuje wyłącznie grę online. Niedozwolony parametr: --preview"), launch("--preview"));
    }

    @Test
    void checkConfigPrintsTheAddressesOrRefusesTheFile() throws Exception {
        // The first check runs on the installation's own configuration. Each properties call then
        // replaces client.properties with a TEST one.
        assertEquals(new Run(0, "Środowisko: DEV; API: http://localhost:8080; gra: localhost:7171; TLS: false"), launch("--check-config"));
        properties("https://updates.test:8443", "game.test", "7172");
        assertEquals(new Run(0, "Środowisko: TEST; API: https://updates.test:8443; gra: game.test:7172; TLS: true"), launch("--check-config"));
        properties("https://updates.test:8443", "localhost", "7171");
        // Under TEST, a local game host and a port of 0 are each refused with exit 2.
        assertEquals(new Run(2, "game.host musi wskazywać serwer online, bez schematu i portu."), launch("--check-config"));
        properties("https://updates.test:8443", "game.test", "0");
        assertEquals(new Run(2, "Niepoprawny game.port"), launch("--check-config"));
    }

    @Test
    void updateOnlyIsOffInDevelopment() throws Exception {
        // A snapshot of names and modification times in app/; equal snapshots mean nothing was
        // added, removed or rewritten.
        Map<String, FileTime> before = app();
        assertEquals(new Run(0, "Środowisko DEV — sprawdzanie wersji…\nDEV: aktualizacje wyłączone, połączenia wyłącznie lokalne."),
                launch("--update-only"));
        assertEquals(before, app());
    }

    @Test
    void updateOnlyInstallsANewerBuildOnceAndKeepsThePreviousOne() throws Exception {
        updates("--latest=11");
        Run run = launch("--update-only");
        assertEquals(0, run.exit, run.output);
        // Installed build 10 and offered build 11 lead to a verified install.
        assertTrue(run.output.contains("Zainstalowano build 10 • dostępny 11\nWeryfikacja SHA-256 i instalacja build 11"), run.output);
        // A mismatch of -1 means identical bytes: the served jar is now the client, and the old
        // client is kept as .previous.
        assertEquals(-1, Files.mismatch(tls.resolve("update.jar"), root.resolve(CLIENT)));
        assertEquals(-1, Files.mismatch(INSTALLATION.resolve(CLIENT), root.resolve(CLIENT + ".previous")));
        // The state file now records build 11, and the old one is kept beside it.
        assertEquals("{\"build\":11,\"version\":\"updated\",\"protocol\":9}", read(root.resolve("app/release-build.json")));
        assertEquals(read(INSTALLATION.resolve("app/release-build.json")), read(root.resolve("app/release-build.json.previous")));
        // Build 11 is now installed: nothing newer, nothing changes.
        Map<String, FileTime> updated = app();
        assertEquals(new Run(0, "Środowisko TEST — sprawdzanie wersji…\nZainstalowano build 11 • dostępny 11\nSprawdzono aktualizacje."),
                launch("--update-only"));
        assertEquals(updated, app());
    }

    @Test
    void aWrongChecksumKeepsTheInstalledJar() throws Exception {
        updates("--latest=11", "--sha256=" + "0".repeat(64));
        Run run = launch("--update-only");
        assertEquals(2, run.exit, run.output);
        assertTrue(run.output.endsWith("Błędna suma aktualizacji; poprzednia wersja zachowana"), run.output);
        assertEquals(-1, Files.mismatch(INSTALLATION.resolve(CLIENT), root.resolve(CLIENT)));
        // Only three files remain, listed in name order from the TreeMap: no .previous copy and no
        // leftover download.
        assertEquals(List.of("client-desktop-0.1.0-SNAPSHOT.jar", "client.lock", "release-build.json"), List.copyOf(app().keySet()));
    }

    @Test
    void aChangedProtocolAsksForAFullInstallation() throws Exception {
        updates("--latest=11", "--protocol=10");
        Run run = launch("--update-only");
        assertEquals(2, run.exit, run.output);
        assertTrue(run.output.endsWith("Zainstaluj nowy pełny pakiet gry ze strony — zmienił się protokół launchera."), run.output);
        // A different protocol stops the update with exit 2, and the state file stays as packaged.
        assertEquals(read(INSTALLATION.resolve("app/release-build.json")), read(root.resolve("app/release-build.json")));
    }

    @Test
    void aSecondStartIsRefusedWhileTheGameRuns() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("xvfb-run", "-a", JAVA, "-Duser.home=" + root, "-jar", launcher())
                .redirectErrorStream(true).redirectOutput(root.resolve("game.log").toFile());
        builder.environment().put("force_glsl_version", "120");
        Process game = builder.start();
        try {
            // Polls every 200 ms for up to 60 s until the game holds app/client.lock, and fails
            // early if the game dies.
            long deadline = System.currentTimeMillis() + 60_000;
            while (!locked()) {
                assertTrue(game.isAlive() && System.currentTimeMillis() < deadline, () -> read(root.resolve("game.log")));
                Thread.sleep(200);
            }
            // A second launch while the lock is held is refused with exit 2 after the version
            // line.
            assertEquals(new Run(2, "Środowisko DEV — sprawdzanie wersji…\nGra jest już uruchomiona"), launch());
            // The first start goes on to the client's window.
            Thread.sleep(3000);
            assertTrue(game.isAlive(), () -> read(root.resolve("game.log")));
        } finally {
            // xvfb-run wraps the JVM, so the descendants are killed as well as the process itself.
            game.descendants().forEach(ProcessHandle::destroyForcibly);
            game.destroyForcibly();
        }
    }

    String launcher() {
        return root.resolve("lib/client-desktop-0.1.0-SNAPSHOT-launcher.jar").toString();
    }

    /** Runs the launcher headless from the copied installation; the output has stderr after stdout's lines. */
    Run launch(String... args) throws Exception {
        // The hosts file and trust store let the launcher reach updates.test over HTTPS with the
        // certificate made in setup.
        List<String> command = new ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true",
                "-Djdk.net.hosts.file=" + tls.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + tls.resolve("updates.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-jar", launcher()));
        command.addAll(List.of(args));
        Path log = Files.createTempFile(tls, "launcher", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), () -> read(log));
        // Stripping the trailing newline lets tests compare the whole output with an exact string.
        return new Run(process.exitValue(), read(log).strip());
    }

    /** Starts stubs/StandInUpdates.java on a free port and names it in a TEST client.properties. */
    void updates(String... options) throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released when the socket closes and is then
        // passed to the server.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The server runs straight from its source file through the java launcher, with the
        // certificate store as keystore and the prepared jar to serve.
        List<String> command = new ArrayList<>(List.of(JAVA, "stubs/StandInUpdates.java", "--https=" + port,
                "--keystore=" + tls.resolve("updates.p12"), "--jar=" + tls.resolve("update.jar")));
        command.addAll(List.of(options));
        Path log = Files.createTempFile(tls, "updates", ".log");
        updates = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long deadline = System.currentTimeMillis() + 60_000;
        // The server is ready once its log shows "updates on", and the wait fails if it exits or
        // 60 s pass.
        while (!read(log).contains("updates on")) {
            assertTrue(updates.isAlive() && System.currentTimeMillis() < deadline, () -> read(log));
            Thread.sleep(200);
        }
        // The API address names updates.test on the chosen port, which the hosts file maps to
        // loopback.
        properties("https://updates.test:" + port, "game.test", "7171");
    }

    void properties(String api, String host, String port) throws IOException {
        Files.writeString(root.resolve("client.properties"),
                "environment=TEST\napi.url=" + api + "\ngame.host=" + host + "\ngame.port=" + port + "\n");
    }

    /** The files in app/ with their modification times, by name. */
    Map<String, FileTime> app() throws IOException {
        try (Stream<Path> files = Files.list(root.resolve("app"))) {
            return files.collect(Collectors.toMap(f -> f.getFileName().toString(), f -> {
                try { return Files.getLastModifiedTime(f); } catch (IOException e) { throw new IllegalStateException(e); }
            }, (a, b) -> a, java.util.TreeMap::new));
        }
    }

    /** Whether a process holds app/client.lock, read from /proc/locks so that asking takes no lock. */
    boolean locked() throws IOException {
        Path lock = root.resolve("app/client.lock");
        // Each /proc/locks line names the locked file as device numbers and inode joined by
        // colons, followed by a space. Matching ':' plus the inode plus a space finds a lock on
        // this file.
        return Files.exists(lock) && Files.readString(Path.of("/proc/locks")).contains(":" + Files.getAttribute(lock, "unix:ino") + " ");
    }

    static String read(Path file) {
        // Returns the exception text instead of throwing, so it can serve inside assertion message
        // suppliers.
        try { return Files.readString(file).strip(); } catch (IOException e) { return e.toString(); }
    }
}
