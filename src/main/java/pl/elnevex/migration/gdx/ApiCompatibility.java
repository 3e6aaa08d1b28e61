/*
 * Decides from the server's version policy JSON whether this build may connect, and extracts an
 * HTTPS download link for updates. problem returns null when the client is compatible and a
 * message for the user otherwise; downloadUrl returns the link or an empty string.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.utils.JsonValue;

import java.net.URI;

import pl.elnevex.protocol.GameProtocol;

/** Sprawdza zgodność klienta z polityką wersji API przesłaną przez serwer. */
public final class ApiCompatibility {
    public static final int API_VERSION = 1;
    public static final int CLIENT_BUILD = 10;
    public static final String CLIENT_VERSION = "0.3.0";

    private ApiCompatibility() {
    }

    /** Zwraca opis problemu ze zgodnością albo null, gdy klient jest zgodny z serwerem. */
    public static String problem(JsonValue policy) {
        if (policy == null || !policy.isObject())
            return "Nieprawidłowa informacja o wersji API.";
        try {
            for (String key : new String[]{"apiVersion", "gameProtocolVersion", "minimumClientBuild", "latestClientBuild"}) {
                JsonValue value = policy.get(key);
                // Each of the four keys must be an integral JSON number from 1 to
                // Integer.MAX_VALUE, so the getInt calls below cannot overflow; a missing or
                // fractional value gives the invalid-policy message.
                if (value == null || !value.isLong() || value.asLong() < 1 || value.asLong() > Integer.MAX_VALUE)
                    return "Nieprawidłowa informacja o wersji API.";
            }
            int api = policy.getInt("apiVersion");
            int protocol = policy.getInt("gameProtocolVersion");
            int minimum = policy.getInt("minimumClientBuild");
            int latest = policy.getInt("latestClientBuild");
            if (api < 1 || protocol < 1 || minimum < 1 || latest < minimum)
                return "Nieprawidłowa informacja o wersji API.";
            // The client is compatible only with API 1, the same game protocol version, and a
            // minimumClientBuild of at most 10. A minimum of 11 yields the update message, while
            // latestClientBuild is checked only for consistency.
            return api == API_VERSION && protocol == GameProtocol.VERSION && CLIENT_BUILD >= minimum
                    ? null : "Klient jest niezgodny z serwerem. Zaktualizuj grę.";
        } catch (RuntimeException invalid) {
            return "Nieprawidłowa informacja o wersji API.";
        }
    }

    /** Zwraca bezpieczny adres aktualizacji z odpowiedzi lub pusty ciąg przy błędnej wartości. */
    public static String downloadUrl(JsonValue policy) {
        try {
            String value = policy.getString("downloadUrl", "");
            URI uri = new URI(value);
            // A null policy, a malformed URI, another scheme, a missing host or user info all give
            // an empty string.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
                    ? value : "";
        } catch (Exception invalid) {
            return "";
        }
    }
}
