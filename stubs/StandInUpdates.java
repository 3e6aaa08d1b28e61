// A plain stand-in for the game's client-update service, for trying the distribution launcher's
// updater on this machine. It is NOT the real service: over HTTPS on loopback it serves the update
// policy (GET /api/public/client-version) and one client jar (GET /client.jar), whose SHA-256 it
// computes at start. The updater takes only https to a host that is not a loopback name, so the
// client's JVM maps a test host (updates.test) to this machine with -Djdk.net.hosts.file and
// trusts this key store's certificate with -Djavax.net.ssl.trustStore (commands in the README).
//
// Run from the repository root (Java 25 source launcher, JDK only):
//   $JAVA_HOME/bin/java stubs/StandInUpdates.java [--https=8443] [--keystore=target/updates.p12] [--storepass=changeit]
//       [--jar=target/client-desktop-0.1.0-SNAPSHOT.jar] [--latest=11] [--minimum=10] [--protocol=9] [--sha256=<64 hex>]
// --protocol and --sha256 serve a changed protocol or a wrong checksum, for the updater's error paths.

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandInUpdates {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("https", "8443", "keystore", "target/updates.p12",
                "storepass", "changeit", "jar", "target/client-desktop-0.1.0-SNAPSHOT.jar",
                "latest", "11", "minimum", "10", "protocol", "9", "sha256", ""));
        for (String arg : args) {
            int at = arg.indexOf('=');
            if (!arg.startsWith("--") || at < 0 || !options.containsKey(arg.substring(2, at))) {
                System.out.println("Options: --https=8443 --keystore=target/updates.p12 --storepass=changeit --jar=<client jar>"
                        + " --latest=11 --minimum=10 --protocol=9 [--sha256=<served instead of the jar's>]");
                return;
            }
            options.put(arg.substring(2, at), arg.substring(at + 1));
        }
        Path jar = Path.of(options.get("jar"));
        String sha256 = options.get("sha256").isEmpty()
                ? HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)))
                : options.get("sha256");
        char[] password = options.get("storepass").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(options.get("keystore")), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(options.get("https"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                // The download address names the host the client asked for, e.g. updates.test:8443.
                String policy = "{\"apiVersion\":1,\"gameProtocolVersion\":" + options.get("protocol")
                        + ",\"minimumClientBuild\":" + options.get("minimum") + ",\"latestClientBuild\":" + options.get("latest")
                        + ",\"sha256\":\"" + sha256 + "\",\"downloadUrl\":\"https://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/client.jar\"}";
                int status = switch (request) {
                    case "GET /api/public/client-version", "GET /client.jar" -> 200;
                    default -> 404;
                };
                byte[] body = status == 404 ? "{\"error\":\"No such endpoint\"}".getBytes(StandardCharsets.UTF_8)
                        : request.endsWith(".jar") ? Files.readAllBytes(jar) : policy.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", request.endsWith(".jar") ? "application/java-archive" : "application/json");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                System.out.println(request + " " + status);
            }
        });
        server.start();
        System.out.println("updates on https://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + ": latest " + options.get("latest") + ", minimum " + options.get("minimum") + ", protocol "
                + options.get("protocol") + ", " + jar + " sha256 " + sha256);
    }
}
