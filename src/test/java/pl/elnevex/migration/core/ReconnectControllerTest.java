/*
 * Tests ReconnectController with a factory that hands out a fresh FedTransport for each attempt,
 * so the size of transports counts attempts and last() is the current one. update takes elapsed
 * seconds and drives both the retry back-off and the entry timeout. The tests feed listener events
 * and check the status text and whether the controller stays active.
 */
package pl.elnevex.migration.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.elnevex.protocol.GamePacketType;

class ReconnectControllerTest {
    final List<ClientSessionTest.FedTransport> transports = new ArrayList<>();
    final WorldModel world = new WorldModel();
    /**
     * Runs once per connection attempt, including the first one made by start.
     */
    final ReconnectController connection = new ReconnectController(world, () -> {
        var transport = new ClientSessionTest.FedTransport();
        transports.add(transport);
        return transport;
    });

    private ClientSessionTest.FedTransport last() { return transports.get(transports.size() - 1); }

    @Test
    void backsOffOneTwoFourSecondsThenGivesUp() {
        connection.start("localhost", 7171, "jwt", "42", "Ala");
        for (int attempt = 1; attempt <= 3; attempt++) {
            // The disconnect is noticed on the next update, which reports attempt n of 3 before a
            // new transport exists.
            last().listener.disconnected();
            connection.update(0);
            assertEquals("Ponowne połączenie (" + attempt + "/3)...", connection.status());
            int before = transports.size();
            double wait = 1 << (attempt - 1);
            // Stops just short of the wait. For attempt 2, tenths 1 to 19 add 1.9 s, and the 0.15
            // s below passes 2 s and makes the new transport.
            for (int tenth = 1; tenth < wait * 10; tenth++) connection.update(0.1);
            assertEquals(before, transports.size(), "still waiting");
            connection.update(0.15);
            assertEquals(before + 1, transports.size(), "reconnected after " + wait + " s");
        }
        // A fourth disconnect, after three retries, ends reconnection.
        last().listener.disconnected();
        connection.update(0);
        assertFalse(connection.active());
        assertEquals("Nie udało się połączyć. Zaloguj się ponownie.", connection.status());
    }

    @Test
    void aSessionThatDoesNotEnterWithinThirtySecondsCountsAsAFailureAndEnteringResetsTheCount() {
        connection.start("localhost", 7171, "jwt", "42", "Ala");
        // Thirty one-second updates without entering the world count as a failed attempt and start
        // retry 1 of 3.
        for (int second = 0; second < 30; second++) connection.update(1);
        assertEquals("Ponowne połączenie (1/3)...", connection.status());
        // 1.1 s covers the one-second back-off, so a new transport exists.
        connection.update(1.1);
        var transport = last();
        transport.listener.connected();
        transport.listener.packet(new Packet(GamePacketType.AUTH_OK, "7:ok"));
        transport.listener.packet(new Packet(GamePacketType.MAP_TILES, "start;32;2;2;GGGG"));
        transport.listener.packet(new Packet(GamePacketType.WORLD_ENTERED, "map=start;x=1;y=1"));
        // One update handles the queued handshake and the world entry.
        connection.update(0.1);
        assertEquals("Connected", connection.status());
        transport.listener.disconnected();
        connection.update(0);
        assertEquals("Ponowne połączenie (1/3)...", connection.status(), "the count starts again after entering");
    }

    @Test
    void aRejectedTicketEndsTheSession() {
        connection.start("localhost", 7171, "jwt", "42", "Ala");
        last().listener.connected();
        // AUTH_FAILED ends the session at once instead of counting as a retry.
        last().listener.packet(new Packet(GamePacketType.AUTH_FAILED, ""));
        connection.update(0);
        assertFalse(connection.active());
        assertEquals("Sesja wygasła. Zaloguj się ponownie.", connection.status());
    }
}
