/*
 * Holds the client's launch settings, most of them seeded from JVM system properties, and checks
 * at construction that the environment and the API routing agree. Field initializers run before
 * the constructor body. environment, apiUrl and host are therefore already set when the
 * constructor rejects anything other than DEV, TEST or PROD and then calls validateRouting.
 */
package pl.elnevex.migration.gdx;

import java.net.URI;
import java.util.Locale;

/** Opcje uruchomieniowe klienta. */
public final class ClientOptions {
    public String apiUrl = System.getProperty("elnevex.api", "http://localhost:8080");
    public String host = System.getProperty("elnevex.host", "localhost");
    public int port = Integer.getInteger("elnevex.port", 7171);
    public int smokeFrames = 0;
    public String smokeOutput = "reports/desktop-smoke";
    public volatile int keyboardInset;
    public float uiScale = 1;
    public boolean startInLogin, distribution = Boolean.getBoolean("elnevex.distribution");
    public boolean modelPreview, islandPreview, dungeonPreview, swampPreview, snowPreview, specializationPreview, adventurePreview, emberPreview;
    public String previewMap = "valoria";
    public String performanceProfile;
    public int profileFrames, profileSeconds; public Performance.Telemetry telemetry;
    public int batteryPercent = -1, thermalStatus = -1; public double batteryCelsius = -1;
    /**
     * The elnevex.environment property wins, then the PORTABLE_ISLANDS_CLIENT_ENV variable, then
     * DEV; trimming and upper-casing let " prod " pass as PROD.
     */
    public final String environment = System.getProperty("elnevex.environment", System.getenv().getOrDefault("PORTABLE_ISLANDS_CLIENT_ENV", "DEV")).trim().toUpperCase(Locale.ROOT);
    public final boolean tls = !environment.equals("DEV");
    public ClientOptions() {
        if (!environment.equals("DEV") && !environment.equals("TEST") && !environment.equals("PROD")) throw new IllegalArgumentException("Wybierz środowisko DEV, TEST lub PROD");
        validateRouting();
    }
    /**
     * Public so it can be rerun after apiUrl or host change. DEV needs plain http with both the
     * API host and host local, while TEST and PROD need https with a host; both reject user info
     * and fragments. URI.create also throws on a malformed URL.
     */
    public void validateRouting() {
        URI uri = URI.create(apiUrl);
        if (environment.equals("DEV")) {
            if (!"http".equals(uri.getScheme()) || !local(uri.getHost()) || !local(host) || uri.getUserInfo() != null || uri.getFragment() != null) throw new IllegalArgumentException("DEV wymaga HTTP i localhost bez TLS/HTTPS");
        } else if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null) throw new IllegalArgumentException("TEST/PROD wymaga HTTPS API");
    }
    /**
     * URI.getHost returns IPv6 literals in brackets, hence both ::1 forms; a null host matches
     * none of them and counts as non-local.
     */
    private boolean local(String value) { return "localhost".equalsIgnoreCase(value) || "127.0.0.1".equals(value) || "::1".equals(value) || "[::1]".equals(value); }
}
