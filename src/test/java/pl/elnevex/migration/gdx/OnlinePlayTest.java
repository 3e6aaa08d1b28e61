/*
 * Drives log-in, the character roster and the game connection against a StandIn started once for
 * the class. HTTP calls go through api, which posts them on the application thread and turns
 * HttpLogin's callback into an Answer future. connection builds the ReconnectController with a
 * fresh ticket request for each connect. InWorldPlayTest reuses these static helpers after storing
 * its own StandIn here.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.utils.JsonValue;

import pl.elnevex.migration.StandIn;
import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.ReconnectController;
import pl.elnevex.migration.core.SocketTransport;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

/** Log-in, roster and the game connection, through the client's classes as PortableGame joins them, against the stand-in. */
class OnlinePlayTest {
    /**
     * Static and reassigned: InWorldPlayTest sets it and the restart test swaps it. Helpers
     * therefore read it at call time.
     */
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        HeadlessGdx.start();
        standIn = new StandIn();
    }

    @AfterAll
    static void stop() { standIn.close(); }

    /** The API answer as PortableGame's callbacks see it: the JSON on success, the message on failure. */
    record Answer(JsonValue json, String failure) {}

    /**
     * Sends one HttpLogin request with the callback that api supplies.
     */
    interface Call { void send(HttpLogin.Callback callback); }

    /**
     * The future completes on success and on failure alike, so a request that never answers fails
     * as a 20 s timeout instead of hanging.
     */
    static Answer api(Call call) throws Exception {
        CompletableFuture<Answer> answer = new CompletableFuture<>();
        HeadlessGdx.onAppThread(() -> call.send(new HttpLogin.Callback() {
            @Override public void success(JsonValue response) { answer.complete(new Answer(response, null)); }
            @Override public void failure(String message) { answer.complete(new Answer(null, message)); }
        }));
        return answer.get(20, TimeUnit.SECONDS);
    }

    static String token(String user, String password) throws Exception {
        // On a failed log-in json() is null, and this throws.
        return api(c -> HttpLogin.login(standIn.api, user, password, c)).json().getString("token");
    }

    /** The connection as PortableGame builds it: a plain socket per attempt and a ticket from the API per connect. */
    static ReconnectController connection(WorldModel world) {
        // Each attempt gets a new SocketTransport(false). The ticket callback passes on the token
        // string, or an empty string when the key is missing.
        return new ReconnectController(world, () -> new SocketTransport(false), (jwt, id, callback) ->
                HttpLogin.ticket(standIn.api, jwt, id, new HttpLogin.Callback() {
                    @Override public void success(JsonValue data) { callback.success(data.getString("token", "")); }
                    @Override public void failure(String error) { callback.failure(error); }
                }));
    }

    @Test
    void logInRefusesAWrongPasswordAndAsksForTheMfaCode() throws Exception {
        // A wrong password is reported with its HTTP status. warden needs a second factor, and a
        // wrong code still asks for it.
        assertEquals("Request rejected (403)", api(c -> HttpLogin.login(standIn.api, "tester", "wrong", c)).failure());
        assertEquals(HttpLogin.MFA_REQUIRED, api(c -> HttpLogin.login(standIn.api, "warden", "warden123", c)).failure());
        assertEquals(HttpLogin.MFA_REQUIRED, api(c -> HttpLogin.login(standIn.api, "warden", "warden123", "000000", c)).failure());
        // With the right code the returned token is non-empty.
        assertFalse(api(c -> HttpLogin.login(standIn.api, "warden", "warden123", "246810", c)).json().getString("token").isEmpty());
        assertNull(ApiCompatibility.problem(api(c -> HttpLogin.version(standIn.api, c)).json()), "the stand-in's policy is one the client accepts");
    }

    @Test
    void rosterListsTheAccountsCharactersAndCreationKeepsTheNameRule() throws Exception {
        String token = token("mira", "mira123");
        JsonValue roster = api(c -> HttpLogin.characters(standIn.api, token, c)).json();
        assertEquals("Mira", roster.get(0).getString("name"));
        // The name 1x breaks the name rule, so the call ends in failure.
        assertNotNull(api(c -> HttpLogin.createCharacter(standIn.api, token, "1x", "SKY", c)).failure());
        JsonValue created = api(c -> HttpLogin.createCharacter(standIn.api, token, "Nowa_Mira", "DRIFTING", "FEMALE", c)).json();
        assertEquals("Nowa_Mira", created.getString("name"));
        JsonValue after = api(c -> HttpLogin.characters(standIn.api, token, c)).json();
        // The creation adds exactly one row to the roster.
        assertEquals(roster.size + 1, after.size);
    }

    @Test
    void enterWalkStayConnectedReconnectAndLogOut() throws Exception {
        String token = token("tester", "tester123");
        WorldModel world = new WorldModel();
        ReconnectController connection = connection(world);
        Actions keys = new Actions();
        HeadlessGdx.onAppThread(() -> connection.start("localhost", standIn.gamePort, token, "7", "Tester"));
        // Each frame updates the connection, then sends the key state through the session when one
        // exists.
        Runnable frame = () -> { connection.update(1 / 30.0); if (connection.session() != null) connection.session().tick(1 / 30.0, keys); };
        assertTrue(HeadlessGdx.frames(20, frame, world::entered), connection.status());
        assertEquals("Connected", connection.status());

        double startX = world.x();
        // Right is held for about a second of frames and then released. The server's movement is
        // checked for up to 5 s afterwards.
        keys.right = true;
        HeadlessGdx.frames(1, frame, () -> false);
        keys.right = false;
        assertTrue(HeadlessGdx.frames(5, frame, () -> world.x() > startX + 1), "the stand-in walks the character");
        HeadlessGdx.onAppThread(() -> assertTrue(connection.session().command(GamePacketType.LANGUAGE_REQUEST, "en")));

        // Past the socket's 30 s read timeout, the pings keep the same session alive.
        var session = connection.session();
        // 35 s runs past the 30 s read timeout. Getting the same session object back shows that no
        // reconnect happened.
        HeadlessGdx.frames(35, frame, () -> false);
        assertSame(session, connection.session());
        assertTrue(world.entered());

        standIn.console("drop tester");
        // Dropping tester starts the first of three reconnect attempts, and a new ticket lets it
        // enter again.
        assertTrue(HeadlessGdx.frames(10, frame, () -> connection.status().startsWith("Ponowne połączenie (1/3)")));
        assertTrue(HeadlessGdx.frames(20, frame, world::entered), "back in with a new ticket: " + connection.status());

        assertNotNull(api(c -> HttpLogin.logout(standIn.api, token, c)).json());
        // After log-out the controller stops within 30 s and shows the log-in message.
        assertTrue(HeadlessGdx.frames(30, frame, () -> !connection.active()));
        assertEquals("Sesja niedostępna. Zaloguj się ponownie.", connection.status());
    }

    @Test
    void aRestartedStandInHasForgottenTheSessionSoRetriesEndAtLogin() throws Exception {
        String token = token("mira", "mira123");
        WorldModel world = new WorldModel();
        ReconnectController connection = connection(world);
        HeadlessGdx.onAppThread(() -> connection.start("localhost", standIn.gamePort, token, "9", "Mira"));
        Runnable frame = () -> connection.update(1 / 30.0);
        assertTrue(HeadlessGdx.frames(20, frame, world::entered), connection.status());
        standIn.close();
        // The new instance reuses both ports, so the addresses stay valid, but it has none of the
        // earlier sessions.
        standIn = new StandIn(standIn.httpPort, standIn.gamePort);
        assertTrue(HeadlessGdx.frames(40, frame, () -> !connection.active()));
        assertEquals("Sesja niedostępna. Zaloguj się ponownie.", connection.status());
        // The old token is now rejected with 401 by the HTTP API as well.
        assertEquals("Request rejected (401)", api(c -> HttpLogin.characters(standIn.api, token, c)).failure());
    }
}
