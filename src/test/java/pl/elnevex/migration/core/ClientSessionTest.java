/*
 * Drives ClientSession against a scripted transport. Each test connects, then plays the server by
 * calling the captured listener, and checks the packets sent and the session state. Where packets
 * are fed, a call to pump comes before the checks. The tests cover the handshake order,
 * authentication failure, character reset, command validation, receipt prefixes and closing on an
 * oversized inbound backlog.
 */
package pl.elnevex.migration.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.elnevex.protocol.GamePacketType;

class ClientSessionTest {
    /** A transport that records what the session sends and lets the test play the server. */
    static final class FedTransport implements GameTransport {
        final List<Packet> sent = new ArrayList<>();
        Listener listener;
        boolean closed;

        @Override public void connect(String host, int port, Listener listener) { this.listener = listener; }
        @Override public void send(Packet packet) { sent.add(packet); }
        @Override public void close() { closed = true; }

        /**
         * Packet types in send order, so a whole outbound sequence can be compared at once.
         */
        List<GamePacketType> types() { return sent.stream().map(p -> p.type).toList(); }
    }

    @Test
    void handshakeEntersTheWorld() {
        WorldModel world = new WorldModel();
        FedTransport transport = new FedTransport();
        ClientSession session = new ClientSession(world, transport);
        session.connect("localhost", 7171, "ticket-1", "42", "Ala");
        transport.listener.connected();
        session.pump();
        // After connected and one pump, exactly HELLO then AUTH have gone out, in that order.
        assertEquals(List.of(GamePacketType.HELLO, GamePacketType.AUTH), transport.types());
        // Only the end of the HELLO payload is fixed here; its start is not checked.
        assertTrue(transport.sent.get(0).payload.endsWith(";protocolVersion=9;language=pl"));
        assertEquals("ticket-1", transport.sent.get(1).payload);

        // The 7 before the colon is what world.accountId() returns at the end of this test.
        transport.listener.packet(new Packet(GamePacketType.AUTH_OK, "7:ok"));
        session.pump();
        assertEquals(GamePacketType.ENTER_WORLD, transport.sent.get(2).type);
        assertEquals("characterId=42;characterName=Ala", transport.sent.get(2).payload);
        // Sending ENTER_WORLD does not yet enter the world; that waits for WORLD_ENTERED.
        assertFalse(world.entered());

        // The map arrives before WORLD_ENTERED, which names it, and both are handled by the same
        // pump.
        transport.listener.packet(new Packet(GamePacketType.MAP_TILES, "start;32;3;2;GGGGGG"));
        transport.listener.packet(new Packet(GamePacketType.WORLD_ENTERED, "map=start;x=1;y=1"));
        session.pump();
        assertTrue(world.entered());
        assertEquals(7, world.accountId());
        assertEquals("Connected", session.status());
    }

    @Test
    void authFailureClosesTheSession() {
        FedTransport transport = new FedTransport();
        ClientSession session = new ClientSession(new WorldModel(), transport);
        session.connect("localhost", 7171, "stale", "42", "Ala");
        transport.listener.connected();
        // No pump runs between connected and AUTH_FAILED; the single pump below must handle both.
        transport.listener.packet(new Packet(GamePacketType.AUTH_FAILED, ""));
        session.pump();
        assertTrue(session.authenticationRejected());
        assertTrue(session.isClosed());
        // Rejection closes the transport as well as marking the session closed.
        assertTrue(transport.closed);
    }

    @Test
    void anotherCharacterStartsWithThePlainAttack() {
        WorldModel world = new WorldModel();
        ClientSession session = new ClientSession(world, new FedTransport());
        // A specialisation left over from another character; connecting as character 43 resets it
        // to -1.
        world.ui.attackSpecialization = 1;
        session.connect("localhost", 7171, "ticket", "43", "Ola");
        assertEquals(-1, world.ui.attackSpecialization);
    }

    @Test
    void commandRefusesMovementAndMultilinePayloads() {
        FedTransport transport = new FedTransport();
        ClientSession session = new ClientSession(new WorldModel(), transport);
        // MOVE_REQUEST is refused through command even with a plain payload, and a newline in any
        // payload throws.
        assertThrows(IllegalArgumentException.class, () -> session.command(GamePacketType.MOVE_REQUEST, "stop"));
        assertThrows(IllegalArgumentException.class, () -> session.command(GamePacketType.GLOBAL_CHAT_SEND, "a\nb"));
        // Before connect, a valid command returns false and nothing reaches the transport.
        assertFalse(session.command(GamePacketType.GLOBAL_CHAT_SEND, "hej"));
        assertTrue(transport.sent.isEmpty());
    }

    @Test
    void receiptsPrefixCommandsButNotEnterWorld() {
        FedTransport transport = new FedTransport();
        ClientSession session = new ClientSession(new WorldModel(), transport);
        // Receipts are on before connect, yet the ENTER_WORLD payload checked below stays bare.
        session.commandReceipts(true);
        session.connect("localhost", 7171, "ticket", "42", "Ala");
        transport.listener.connected();
        transport.listener.packet(new Packet(GamePacketType.AUTH_OK, "7:ok"));
        transport.listener.packet(new Packet(GamePacketType.MAP_TILES, "start;32;2;2;GGGG"));
        transport.listener.packet(new Packet(GamePacketType.WORLD_ENTERED, "map=start;x=1;y=1"));
        session.pump();
        assertEquals("characterId=42;characterName=Ala", transport.sent.get(2).payload);
        assertTrue(session.command(GamePacketType.GLOBAL_CHAT_SEND, "hej"));
        // With receipts on, the text follows '@', 36 characters of hex digits and dashes, and a
        // newline.
        assertTrue(transport.sent.get(3).payload.matches("@[0-9a-f-]{36}\\nhej"), transport.sent.get(3).payload);
    }

    @Test
    void aFloodOfServerDataClosesTheSession() {
        FedTransport transport = new FedTransport();
        ClientSession session = new ClientSession(new WorldModel(), transport);
        session.connect("localhost", 7171, "ticket", "42", "Ala");
        // Four 600,000-character messages, 2,400,000 characters in all, are queued before any
        // pump; the pump then closes the session with the overflow status.
        String chunk = "x".repeat(600_000);
        for (int i = 0; i < 4; i++) transport.listener.packet(new Packet(GamePacketType.GLOBAL_CHAT_MESSAGE, chunk));
        session.pump();
        assertTrue(session.isClosed());
        assertEquals("Network queue overflow; reconnect required", session.status());
    }
}
