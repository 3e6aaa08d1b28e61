/*
 * Covers the updater's install step against files in a per-test temporary directory, and its
 * size-capped download body. Installs must refuse a wrong checksum or a jar without the launcher
 * class. A failed install must leave the installed jar and state file as they were. The download
 * body must cancel and fail once data passes its cap.
 */
package pl.elnevex.migration.desktop.distribution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientUpdaterTest {
    @TempDir Path app;

    Path jar(String name, String entry) throws IOException {
        Path jar = app.resolve(name);
        // The jar holds one empty entry, and the entry name is the only thing that differs between
        // the accepted and refused jars here.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) { out.putNextEntry(new JarEntry(entry)); }
        return jar;
    }

    static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    @Test
    void aWrongChecksumOrAnotherJarLeavesTheInstallationAlone() throws Exception {
        Path target = Files.writeString(app.resolve("client.jar"), "installed");
        Path state = Files.writeString(app.resolve("release-build.json"), "{\"build\":10,\"protocol\":9}");
        Path client = jar("client.pending", "pl/elnevex/migration/desktop/DesktopLauncher.class");
        Path other = jar("other.pending", "other/Main.class");
        // The first install is refused on its checksum. The second, with the correct SHA-256, is
        // refused on its content. Neither touches the jar or the state file, and neither creates a
        // .previous copy.
        assertEquals("Błędna suma aktualizacji; poprzednia wersja zachowana", assertThrows(IOException.class,
                () -> ClientUpdater.install(target, state, client, "0".repeat(64), 11)).getMessage());
        assertEquals("Aktualizacja nie jest klientem gry JAR", assertThrows(IOException.class,
                () -> ClientUpdater.install(target, state, other, sha256(other), 11)).getMessage());
        assertEquals("installed", Files.readString(target));
        assertEquals("{\"build\":10,\"protocol\":9}", Files.readString(state));
        assertFalse(Files.exists(app.resolve("client.jar.previous")));
    }

    @Test
    void aFailedStateSwapPutsTheInstalledJarBack() throws Exception {
        Path target = Files.writeString(app.resolve("client.jar"), "installed");
        // A directory where the state file belongs makes the second atomic move fail.
        Path state = Files.createDirectory(app.resolve("release-build.json"));
        Path client = jar("client.pending", "pl/elnevex/migration/desktop/DesktopLauncher.class");
        assertThrows(IOException.class, () -> ClientUpdater.install(target, state, client, sha256(client), 11));
        // The pending jar is gone, so its move had already happened when the state move failed,
        // and the installed content was then put back.
        assertFalse(Files.exists(client), "the jar was swapped in first");
        assertEquals("installed", Files.readString(target));
    }

    @Test
    void aDownloadStopsAtItsSizeCap() throws Exception {
        Path file = app.resolve("download");
        // A 10-byte cap with a progress callback that does nothing.
        var body = new ClientUpdater.BoundedFile(file, 10, (status, received, total) -> { }, -1);
        boolean[] cancelled = {false};
        body.onSubscribe(new Flow.Subscription() {
            @Override public void request(long n) { }
            @Override public void cancel() { cancelled[0] = true; }
        });
        // The first 8 bytes stay under the cap. The second 8 would make 16, so the body cancels
        // its subscription and writes none of them, leaving the file at 8 bytes.
        body.onNext(List.of(ByteBuffer.wrap(new byte[8])));
        body.onNext(List.of(ByteBuffer.wrap(new byte[8])));
        assertTrue(cancelled[0]);
        // The failure reaches callers through the body's future, wrapped in an ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> body.getBody().toCompletableFuture().get(5, TimeUnit.SECONDS));
        assertEquals("Update exceeds size limit", failed.getCause().getMessage());
        assertEquals(8, Files.size(file));
    }
}
