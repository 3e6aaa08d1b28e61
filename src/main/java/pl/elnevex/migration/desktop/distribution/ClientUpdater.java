/*
 * Decides whether the installed desktop JAR must be replaced and, if so, downloads and installs
 * the new one. check takes an exclusive lock on app/client.lock, fetches a small JSON policy
 * through download, validates its fields with integer and compares them with
 * app/release-build.json. If a newer build exists, check streams the JAR through BoundedFile into
 * a pending file. install then verifies the SHA-256 and the JAR contents, backs up the old JAR and
 * state, and swaps both in with atomic moves, restoring the backups if the state move fails.
 */
package pl.elnevex.migration.desktop.distribution;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.jar.JarFile;

/** Verifies the authoritative update policy and performs an atomic checksummed JAR replacement. */
public final class ClientUpdater {
    /**
     * This value must equal both the policy's gameProtocolVersion and the installed protocol
     * field. install writes it into the new state file.
     */
    public static final int PROTOCOL = 9;
    /**
     * The JAR size limit is 256 MiB, which is 268,435,456 bytes.
     */
    static final long MAX_JAR = 256L * 1024 * 1024;

    private ClientUpdater() {}

    /**
     * A separate type lets callers tell "install a new full package" apart from transient
     * failures. DistributionLauncher always aborts on this type but may continue after other IO
     * failures.
     */
    public static final class IncompatibleVersion extends IOException {
        IncompatibleVersion(String message) { super(message); }
    }

    public interface Progress {
        void update(String status, long received, long total);
    }
    private static final Progress SILENT = (status, received, total) -> { };

    /**
     * Wraps the file subscriber and counts bytes as they arrive, so a body with a missing or
     * understated Content-Length still stops at max.
     */
    static final class BoundedFile implements HttpResponse.BodySubscriber<Path> {
        final HttpResponse.BodySubscriber<Path> delegate;
        final long max, total;
        long received;
        final Progress progress;
        Flow.Subscription subscription;

        BoundedFile(Path file, long max, Progress progress, long total) {
            this.delegate = HttpResponse.BodySubscribers.ofFile(file);
            this.max = max;
            this.progress = progress;
            this.total = total;
        }

        @Override public CompletionStage<Path> getBody() { return delegate.getBody(); }

        @Override public void onSubscribe(Flow.Subscription s) {
            subscription = s;
            delegate.onSubscribe(s);
        }

        @Override public void onNext(List<ByteBuffer> buffers) {
            // Bytes are counted before they are forwarded. For example, with max 65,536, a chunk
            // that brings received to 65,537 cancels the subscription and fails the body, and that
            // chunk never reaches the file.
            for (ByteBuffer b : buffers) received += b.remaining();
            if (received > max) {
                subscription.cancel();
                delegate.onError(new IOException("Update exceeds size limit"));
                return;
            }
            delegate.onNext(buffers);
            // total is -1 when the server sent no Content-Length.
            progress.update("Pobieranie klienta: " + (received / 1024) + " KiB", received, total);
        }

        @Override public void onError(Throwable t) { delegate.onError(t); }

        @Override public void onComplete() { delegate.onComplete(); }
    }

    /**
     * Accepts only Long values from 1 to Integer.MAX_VALUE. A missing key, zero, a negative value
     * or any other type throws IllegalArgumentException, which is not an IOException.
     */
    static long integer(Map<String, Object> m, String key) {
        if (m.get(key) instanceof Long value && value >= 1 && value <= Integer.MAX_VALUE) return value;
        throw new IllegalArgumentException("Invalid version field: " + key);
    }

    public static boolean check(Path root, ServerProperties settings) throws Exception {
        return check(root, settings, SILENT);
    }

    public static boolean check(Path root, ServerProperties settings, Progress progress) throws Exception {
        // Development settings skip updating entirely and report that nothing was installed.
        if (settings.development()) return false;
        Path app = root.resolve("app");
        Path target = app.resolve("client-desktop-0.1.0-SNAPSHOT.jar");
        Path state = app.resolve("release-build.json");
        if (!Files.isRegularFile(target)) throw new IOException("Brak pliku klienta gry");
        // tryLock returns null when another process holds the lock, such as a running game. The
        // lock is released when this try block ends, before DistributionLauncher takes its own
        // lock on the same file.
        try (FileChannel lock = FileChannel.open(app.resolve("client.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock held = lock.tryLock()) {
            if (held == null) throw new IOException("Gra lub aktualizator jest już uruchomiony");
            // Redirects are turned off, so a 3xx answer reaches the code as a non-200 status and
            // is rejected.
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER).build();
            Map<String, Object> policy;
            Path policyFile = Files.createTempFile(app, "policy-", ".tmp");
            try {
                // The policy download is capped at 64 KiB and 15 seconds. Its temp file is deleted
                // whether parsing succeeds or fails.
                HttpResponse<Path> response = download(http, settings.manifest, policyFile, 64 * 1024, 15, SILENT);
                if (response.statusCode() != 200)
                    throw new IOException("Usługa aktualizacji niedostępna (" + response.statusCode() + ")");
                policy = FlatJson.parse(Files.readString(policyFile));
            } finally { Files.deleteIfExists(policyFile); }
            long latest = integer(policy, "latestClientBuild"), minimum = integer(policy, "minimumClientBuild");
            // The policy is usable only when protocol is 9, API version is 1 and latest is not
            // below minimum. Otherwise the user is told to install a full new package.
            if (integer(policy, "gameProtocolVersion") != PROTOCOL || integer(policy, "apiVersion") != 1 || latest < minimum)
                throw new IncompatibleVersion("Zainstaluj nowy pełny pakiet gry ze strony — zmienił się protokół launchera.");
            Map<String, Object> installed = FlatJson.parse(Files.readString(state));
            long current = integer(installed, "build");
            progress.update("Zainstalowano build " + current + " • dostępny " + latest, 0, 0);
            if (integer(installed, "protocol") != PROTOCOL)
                throw new IncompatibleVersion("Niezgodna instalacja. Pobierz pełny pakiet ze strony gry.");
            // For example, installed 5 and latest 5 returns false without downloading anything,
            // while installed 5 and latest 7 goes on to download build 7.
            if (latest <= current) {
                if (current < minimum) throw new IOException("Wymagany nowy pakiet gry");
                return false;
            }
            String hash = String.valueOf(policy.get("sha256"));
            String url = String.valueOf(policy.get("downloadUrl"));
            ServerProperties.https(url);
            // The hash must be exactly 64 hex digits in either case, because install compares it
            // case-insensitively.
            if (!hash.matches("[a-fA-F0-9]{64}"))
                throw new IOException("Brak sumy SHA-256 aktualizacji");

            // Creating the pending file in app keeps it on the same file system as target, which
            // ATOMIC_MOVE needs. The finally block deletes it, which does nothing after a
            // successful move.
            Path pending = Files.createTempFile(app, "client-", ".pending");
            try {
                HttpResponse<Path> jar = download(http, url, pending, MAX_JAR, 120, progress);
                if (jar.statusCode() != 200)
                    throw new IOException("Nie można pobrać aktualizacji");
                progress.update("Weryfikacja SHA-256 i instalacja build " + latest, 0, 0);
                install(target, state, pending, hash, latest);
                return true;
            } finally { Files.deleteIfExists(pending); }
        }
    }

    /**
     * The body handler runs once the headers arrive. A declared Content-Length above max fails the
     * request at once, and the declared length, or -1 if none was sent, becomes the progress total
     * in BoundedFile.
     */
    private static HttpResponse<Path> download(HttpClient http, String url, Path file, long max, int timeout, Progress progress) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(ServerProperties.https(url))
                .timeout(Duration.ofSeconds(timeout)).GET().build();
        CompletableFuture<HttpResponse<Path>> future = http.sendAsync(request, info -> {
            if (info.headers().firstValueAsLong("Content-Length").orElse(0) > max)
                throw new IllegalArgumentException("Download exceeds size limit");
            return new BoundedFile(file, max, progress,
                    info.headers().firstValueAsLong("Content-Length").orElse(-1));
        });
        // The total wait is capped at the same number of seconds as the request timeout. On
        // timeout, interruption or failure the request is cancelled and the exception rethrown.
        // Handler and body errors arrive wrapped in an ExecutionException.
        try { return future.get(timeout, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { future.cancel(true); throw e; }
    }

    /**
     * Hashes the pending file in 64 KiB chunks and formats the digest as 64 lowercase hex
     * characters before comparing.
     */
    static void install(Path target, Path state, Path pending, String expected, long build) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(pending)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) != -1) sha.update(b, 0, n);
        }
        StringBuilder actual = new StringBuilder();
        for (byte b : sha.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!actual.toString().equalsIgnoreCase(expected))
            throw new IOException("Błędna suma aktualizacji; poprzednia wersja zachowana");
        // The JAR must contain the launcher class that DistributionLauncher later loads by name. A
        // file that is not a valid JAR makes JarFile throw.
        try (JarFile jar = new JarFile(pending.toFile())) {
            if (jar.getEntry("pl/elnevex/migration/desktop/DesktopLauncher.class") == null)
                throw new IOException("Aktualizacja nie jest klientem gry JAR");
        }
        // The .previous backups are overwritten on each install and are kept afterwards.
        Path backup = target.resolveSibling(target.getFileName() + ".previous");
        Path stateBackup = state.resolveSibling(state.getFileName() + ".previous");
        Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(state, stateBackup, StandardCopyOption.REPLACE_EXISTING);
        Path nextState = Files.createTempFile(state.getParent(), "state-", ".tmp");
        try {
            // The new state holds build and protocol, which check reads back on the next run.
            Files.writeString(nextState, "{\"build\":" + build + ",\"version\":\"updated\",\"protocol\":" + PROTOCOL + "}");
            // The JAR is moved before the state. If the state move fails, both files are restored
            // from the backups, so the JAR and its recorded build stay paired.
            move(pending, target);
            try { move(nextState, state); }
            catch (Exception failure) {
                Files.copy(backup, target, StandardCopyOption.REPLACE_EXISTING);
                Files.copy(stateBackup, state, StandardCopyOption.REPLACE_EXISTING);
                throw failure;
            }
        } finally { Files.deleteIfExists(nextState); }
    }

    /**
     * Uses an atomic move that replaces the existing file. On file systems without atomic moves,
     * install fails with an IOException and does not fall back to copying.
     */
    static void move(Path from, Path to) throws IOException {
        try { Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException e) { throw new IOException("Instalacja wymaga systemu plików obsługującego atomową podmianę", e); }
    }
}
