/*
 * Reads client.properties from the installation root, checks it, and turns it into a fixed set of
 * connection settings. load reads the file and passes the Properties to parse. parse picks the
 * environment and fills in DEV defaults. It requires DEV to point only at the local machine, and
 * TEST and PROD to use HTTPS services and a public game host. It then derives the port and the
 * update manifest address. installation finds that root from where the running code lives, and
 * apply publishes the checked values as elnevex.* system properties.
 */
package pl.elnevex.migration.desktop.distribution;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/** Bezpieczny odczyt pliku połączenia redystrybuowanej paczki klienta. */
public final class ServerProperties {
    public final String api;
    public final String host;
    public final String manifest;
    public final String environment;
    public final int port;

    public boolean development() { return environment.equals("DEV"); }

    private ServerProperties(String api, String host, int port, String manifest, String environment) {
        this.api = api;
        this.host = host;
        this.port = port;
        this.manifest = manifest;
        this.environment = environment;
    }

    /** Lokalizuje katalog gry niezależnie od obecnego katalogu roboczego systemu. */
    public static Path installation() {
        try {
            // The code source is a JAR or a class directory, and two getParent calls step up from
            // it to the game directory: /games/islands/lib/client.jar gives /games/islands.
            return Path.of(ServerProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().getParent().getParent();
        } catch (Exception exception) {
            throw new IllegalStateException("Nie można ustalić katalogu gry", exception);
        }
    }

    public static ServerProperties load(Path root) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(root.resolve("client.properties"))) { p.load(r); }
        return parse(p);
    }

    public static ServerProperties parse(Properties p) {
        // A missing key means PROD, and the value is upper-cased with Locale.ROOT, so " dev "
        // becomes DEV whatever the system locale is.
        String environment = p.getProperty("environment", "PROD").trim().toUpperCase(Locale.ROOT);
        if (!Set.of("DEV", "TEST", "PROD").contains(environment)) {
            throw new IllegalArgumentException("environment: wybierz DEV, TEST albo PROD");
        }
        boolean dev = environment.equals("DEV");
        String api = p.getProperty("api.url", "").trim().replaceAll("/+$", "");
        String host = p.getProperty("game.host", "").trim();
        if (dev) {
            if (api.isEmpty()) api = "http://localhost:8080";
            if (host.isEmpty()) host = "localhost";
        }
        if (api.isEmpty() || host.isEmpty()) {
            throw new IllegalArgumentException("Uzupełnij api.url i game.host w client.properties. Pakiet gracza wymaga serwera online.");
        }
        // In DEV the API must be plain http on localhost or loopback, and the game host must be
        // local too; the API is refused if it has user info or a fragment in every environment.
        if (dev) {
            URI u = URI.create(api);
            if (!"http".equals(u.getScheme()) || !local(u.getHost()) || u.getUserInfo() != null
                    || u.getFragment() != null || !local(host)) {
                throw new IllegalArgumentException("DEV wymaga HTTP API i serwera gry na localhost (bez TLS/HTTPS)");
            }
        } else {
            https(api);
        }
        // The lower-cased copy is used only for checking, and the stored host keeps its original
        // case. A colon or slash rejects host:port and scheme forms, and any character other than
        // letters, digits, dots and hyphens is refused.
        String h = host.toLowerCase(Locale.ROOT);
        if (!dev && (h.equals("localhost") || h.endsWith(".localhost") || h.startsWith("127.") || h.equals("::1")
                || h.equals("[::1]") || h.equals("0.0.0.0") || h.contains("/") || h.contains(":")
                || !h.matches("[a-z0-9.-]+"))) {
            throw new IllegalArgumentException("game.host musi wskazywać serwer online, bez schematu i portu.");
        }
        int port;
        // A missing game.port means 7171; non-numeric text and values outside 1..65535 fail with
        // the same message.
        try { port = Integer.parseInt(p.getProperty("game.port", "7171").trim()); }
        catch (NumberFormatException exception) { throw new IllegalArgumentException("Niepoprawny game.port"); }
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Niepoprawny game.port");
        String manifest = p.getProperty("update.manifest.url", "").trim();
        if (manifest.isEmpty()) manifest = api + "/api/public/client-version";
        if (!dev) https(manifest);
        return new ServerProperties(api, host, port, manifest, environment);
    }

    private static boolean local(String host) {
        return host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                || host.equals("::1") || host.equals("[::1]"));
    }

    /**
     * URI.create turns malformed syntax into IllegalArgumentException too; the scheme must be
     * exactly lower-case https, and loopback or wildcard hosts are refused.
     */
    public static URI https(String value) {
        URI u = URI.create(value);
        String h = u.getHost();
        if (!"https".equals(u.getScheme()) || h == null || u.getUserInfo() != null || u.getFragment() != null
                || h.equalsIgnoreCase("localhost") || h.endsWith(".localhost") || h.startsWith("127.")
                || h.equals("[::1]") || h.equals("0.0.0.0")) {
            throw new IllegalArgumentException("Adres usługi wymaga HTTPS i hosta serwera online.");
        }
        return u;
    }

    /** Udostępnia zwalidowaną konfigurację klasom klienta przez właściwości systemowe. */
    public void apply() {
        System.setProperty("elnevex.api", api);
        System.setProperty("elnevex.host", host);
        System.setProperty("elnevex.port", Integer.toString(port));
        // TLS is switched on exactly when the environment is not DEV.
        System.setProperty("elnevex.tls.enabled", Boolean.toString(!development()));
        System.setProperty("elnevex.environment", environment);
        System.setProperty("elnevex.distribution", "true");
    }
}
