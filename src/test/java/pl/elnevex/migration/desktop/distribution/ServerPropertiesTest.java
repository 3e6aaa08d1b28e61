/*
 * Checks how ServerProperties.parse turns a Properties set into the client's addresses, and how
 * ServerProperties.https vets a single service URL. A development environment gets local defaults.
 * Any other environment must name an https API and a game host that is not loopback. Every refusal
 * is expected as an IllegalArgumentException.
 */
package pl.elnevex.migration.desktop.distribution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ServerPropertiesTest {
    /**
     * Reads the arguments as alternating keys and values, so callers must pass an even count
     * because the loop reads pairs[i + 1].
     */
    private static Properties of(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    @Test
    void developmentFillsInLocalDefaults() {
        // Only the environment is given, in lowercase, and the manifest URL is the API base
        // followed by the public client-version path.
        ServerProperties dev = ServerProperties.parse(of("environment", "dev"));
        assertTrue(dev.development());
        assertEquals("http://localhost:8080", dev.api);
        assertEquals("localhost", dev.host);
        assertEquals(7171, dev.port);
        assertEquals("http://localhost:8080/api/public/client-version", dev.manifest);
    }

    @Test
    void productionNeedsHttpsAndARemoteGameHost() {
        // With no keys at all, parsing fails. The next two cases add an API URL and a game host
        // but break one rule each: plain http, then a loopback address.
        assertThrows(IllegalArgumentException.class, () -> ServerProperties.parse(of()));
        assertThrows(IllegalArgumentException.class,
                () -> ServerProperties.parse(of("api.url", "http://api.example.org", "game.host", "game.example.org")));
        assertThrows(IllegalArgumentException.class,
                () -> ServerProperties.parse(of("api.url", "https://api.example.org", "game.host", "127.0.0.1")));
        // The API URL's trailing slash is dropped before it is stored, and with no environment key
        // the environment reads as PROD.
        ServerProperties prod = ServerProperties.parse(of("api.url", "https://api.example.org/", "game.host", "game.example.org"));
        assertEquals("https://api.example.org", prod.api);
        assertEquals("PROD", prod.environment);
    }

    @Test
    void badPortsAndEnvironmentsAreRefused() {
        // A port that is not a number, or that is above 65535, fails even in development. An
        // unknown environment name fails outright.
        assertThrows(IllegalArgumentException.class, () -> ServerProperties.parse(of("environment", "DEV", "game.port", "abc")));
        assertThrows(IllegalArgumentException.class, () -> ServerProperties.parse(of("environment", "DEV", "game.port", "70000")));
        assertThrows(IllegalArgumentException.class, () -> ServerProperties.parse(of("environment", "STAGE")));
    }

    @Test
    void serviceAddressesNeedHttpsToAHostThatIsNotLoopback() {
        assertEquals("updates.test", ServerProperties.https("https://updates.test:8443/client.jar").getHost());
        // Each URL breaks one rule: plain http, localhost or a subdomain of it, a loopback or
        // wildcard address, user info, a fragment, or no host at all.
        for (String url : new String[]{"http://updates.test/", "https://localhost/", "https://a.localhost/", "https://127.0.0.1/",
                "https://[::1]/", "https://0.0.0.0/", "https://user@updates.test/", "https://updates.test/#x", "https:///x"})
            assertThrows(IllegalArgumentException.class, () -> ServerProperties.https(url), url);
    }
}
