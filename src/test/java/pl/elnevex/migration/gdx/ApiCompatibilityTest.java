/*
 * Checks ApiCompatibility against version policies parsed with libGDX's JsonReader.
 * ApiCompatibility.problem returns null for a policy this client can use, and one message when the
 * client is too old or speaks another API or game protocol. It returns a second message when the
 * policy itself is inconsistent or incomplete. ApiCompatibility.downloadUrl keeps a link only if
 * it is https without user info.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

class ApiCompatibilityTest {
    /**
     * libGDX's JsonReader accepts the relaxed syntax used below, with unquoted keys.
     */
    private static JsonValue policy(String json) { return new JsonReader().parse(json); }

    @Test
    void refusesAnOutdatedClientAndAMalformedPolicy() {
        String outdated = "Klient jest niezgodny z serwerem. Zaktualizuj grę.", malformed = "Nieprawidłowa informacja o wersji API.";
        // Minimum build 10 passes and 11 fails, which places the client's build at 10. Of the
        // values tried here, only API version 1 and protocol 9 pass.
        assertNull(ApiCompatibility.problem(policy("{apiVersion:1,gameProtocolVersion:9,minimumClientBuild:10,latestClientBuild:12}")));
        assertEquals(outdated, ApiCompatibility.problem(policy("{apiVersion:1,gameProtocolVersion:9,minimumClientBuild:11,latestClientBuild:12}")));
        assertEquals(outdated, ApiCompatibility.problem(policy("{apiVersion:2,gameProtocolVersion:9,minimumClientBuild:1,latestClientBuild:12}")));
        assertEquals(outdated, ApiCompatibility.problem(policy("{apiVersion:1,gameProtocolVersion:8,minimumClientBuild:1,latestClientBuild:12}")));
        // A minimum above the latest build, a fractional build, a missing latest build or a root
        // that is not an object counts as malformed rather than outdated.
        assertEquals(malformed, ApiCompatibility.problem(policy("{apiVersion:1,gameProtocolVersion:9,minimumClientBuild:5,latestClientBuild:4}")));
        assertEquals(malformed, ApiCompatibility.problem(policy("{apiVersion:1,gameProtocolVersion:9,minimumClientBuild:1.5,latestClientBuild:4}")));
        assertEquals(malformed, ApiCompatibility.problem(policy("{apiVersion:1,gameProtocolVersion:9,minimumClientBuild:1}")));
        assertEquals(malformed, ApiCompatibility.problem(policy("[1]")));
    }

    @Test
    void offersOnlyAnHttpsDownload() {
        assertEquals("https://example.org/c.zip", ApiCompatibility.downloadUrl(policy("{downloadUrl:\"https://example.org/c.zip\"}")));
        // Plain http, embedded user info and a missing key all yield the empty string rather than
        // an exception.
        assertEquals("", ApiCompatibility.downloadUrl(policy("{downloadUrl:\"http://example.org/c.zip\"}")));
        assertEquals("", ApiCompatibility.downloadUrl(policy("{downloadUrl:\"https://user@example.org/c.zip\"}")));
        assertEquals("", ApiCompatibility.downloadUrl(policy("{}")));
    }
}
