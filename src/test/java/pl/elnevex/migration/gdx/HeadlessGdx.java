package pl.elnevex.migration.gdx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

/** One headless libGDX application for the tests, keeping its preferences in a temporary home. */
final class HeadlessGdx {
    private HeadlessGdx() {}

    static synchronized void start() {
        // Synchronized and idempotent: the first test class starts the application, and later ones
        // reuse it for the rest of the JVM.
        if (Gdx.app != null) return;
        try {
            // user.home must change before the application exists, so that preferences written
            // during tests land in the temporary directory.
            System.setProperty("user.home", Files.createTempDirectory("gdx-home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new HeadlessApplication(new ApplicationAdapter() {});
    }

    /** Runs the step on the application thread, where the client runs all its world and network callbacks. */
    static void onAppThread(Runnable step) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            // Catching Throwable carries assertion failures from the step back to the calling test
            // instead of losing them on the application thread.
            try { step.run(); done.complete(null); } catch (Throwable failure) { done.completeExceptionally(failure); }
        });
        // A step that never runs or never ends fails with TimeoutException after 30 seconds.
        done.get(30, TimeUnit.SECONDS);
    }

    /** Repeats the frame step on the application thread, about 30 times a second, until the condition holds. */
    static boolean frames(double seconds, Runnable frame, BooleanSupplier until) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            // A one-element array, because the lambda cannot assign a local. It is read only after
            // onAppThread has returned, so the value is set.
            boolean[] reached = new boolean[1];
            onAppThread(() -> { frame.run(); reached[0] = until.getAsBoolean(); });
            if (reached[0]) return true;
            Thread.sleep(33);
        }
        return false;
    }
}
