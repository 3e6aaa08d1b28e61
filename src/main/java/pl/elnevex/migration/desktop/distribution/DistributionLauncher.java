/*
 * Entry point of the player package. It accepts only --help, --check-config and --update-only,
 * loads and applies ServerProperties, and runs ClientUpdater inside an UpdateWindow. It then loads
 * the installed JAR in its own class loader and calls that JAR's DesktopLauncher.main with no
 * arguments while holding app/client.lock. Any error ends in a console message, a dialog when a
 * display is available, and exit code 2.
 */
package pl.elnevex.migration.desktop.distribution;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;

/** Online-only launcher that updates and then starts the game client. */
public final class DistributionLauncher {
    public static void main(String[] args) {
        try { run(args); } catch (Exception error) {
            // An exception without a message falls back to a generic text.
            String message = error.getMessage() == null ? "Nie można uruchomić gry" : error.getMessage();
            System.err.println(message);
            if (!java.awt.GraphicsEnvironment.isHeadless())
                javax.swing.JOptionPane.showMessageDialog(null, message, "Portable Islands", javax.swing.JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        }
    }

    static void run(String[] args) throws Exception {
        Path root = ServerProperties.installation();
        // Every argument is checked before any is acted on, so one unknown flag aborts the run
        // even when --help is also given.
        for (String arg : args) if (!java.util.Set.of("--help", "--check-config", "--update-only").contains(arg))
            throw new IllegalArgumentException("Pakiet gracza obsługuje wyłącznie grę online. Niedozwolony parametr: " + arg);
        if (java.util.Arrays.asList(args).contains("--help")) {
            System.out.println("Portable Islands — klient online. Konfiguracja: client.properties. --check-config sprawdza adresy, --update-only aktualizuje klienta. Java jest dołączona.");
            return;
        }
        var settings = ServerProperties.load(root);
        settings.apply();
        if (java.util.Arrays.asList(args).contains("--check-config")) {
            System.out.println("Środowisko: " + settings.environment + "; API: " + settings.api + "; gra: " + settings.host + ":" + settings.port + "; TLS: " + !settings.development());
            return;
        }
        // The try-with-resources block closes the update window before the game starts.
        try (var window = new UpdateWindow()) {
            window.progress("Środowisko " + settings.environment + " — sprawdzanie wersji…", 0, 0);
            try {
                ClientUpdater.check(root, settings, window::progress);
            } catch (ClientUpdater.IncompatibleVersion incompatible) {
                throw incompatible;
            } catch (IOException | java.util.concurrent.ExecutionException
                    | java.util.concurrent.TimeoutException unavailable) {
                // With --update-only the failure ends the run; otherwise the currently installed
                // JAR is started. Other exceptions, such as IllegalArgumentException from bad
                // policy fields, are not caught here and reach main.
                if (java.util.Arrays.asList(args).contains("--update-only")) throw unavailable;
                System.err.println("Aktualizacja niedostępna. API sprawdzi zgodność zainstalowanej wersji.");
                if (!java.awt.GraphicsEnvironment.isHeadless())
                    javax.swing.JOptionPane.showMessageDialog(null,
                            "Nie udało się sprawdzić aktualizacji. Zostanie uruchomiona obecna wersja; API sprawdzi jej zgodność.",
                            "Portable Islands", javax.swing.JOptionPane.WARNING_MESSAGE);
            }
        }
        if (java.util.Arrays.asList(args).contains("--update-only")) {
            System.out.println(settings.development() ? "DEV: aktualizacje wyłączone, połączenia wyłącznie lokalne." : "Sprawdzono aktualizacje.");
            return;
        }
        // This lock is taken after the updater has released its own. It is held for as long as the
        // invoked main runs, so a second launch or updater finds the game running.
        try (FileChannel lock = FileChannel.open(root.resolve("app/client.lock"), java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.WRITE); FileLock held = lock.tryLock()) {
            if (held == null) throw new IllegalStateException("Gra jest już uruchomiona");
            // With the platform class loader as parent, client classes come from the installed JAR
            // rather than from the launcher's class path, so the updated code is what runs.
            try (var client = new java.net.URLClassLoader(new java.net.URL[]{root.resolve("app/client-desktop-0.1.0-SNAPSHOT.jar").toUri().toURL()},
                    ClassLoader.getPlatformClassLoader())) {
                Thread.currentThread().setContextClassLoader(client);
                // An empty array is passed because DesktopLauncher rejects any argument when
                // elnevex.distribution is set.
                client.loadClass("pl.elnevex.migration.desktop.DesktopLauncher")
                        .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            }
        }
    }
}
