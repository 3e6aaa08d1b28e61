/*
 * Checks the frame codec both ways: a packet written to bytes reads back with the same type and
 * text, and malformed frames or an oversized payload fail with IOException instead of giving a
 * packet.
 */
package pl.elnevex.migration.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import pl.elnevex.protocol.GamePacketType;

class WireCodecTest {
    @Test
    void writtenFrameReadsBackTypeAndPayload() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WireCodec.write(out, new Packet(GamePacketType.GLOBAL_CHAT_SEND, "Zażółć gęślą"));
        Packet read = WireCodec.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(GamePacketType.GLOBAL_CHAT_SEND, read.type);
        assertEquals("Zażółć gęślą", read.payload);
    }

    @Test
    void refusesBadLengthsAndUnknownIds() throws IOException {
        // Each frame here holds only a length and an id byte. A zero length, one past MAX_BODY,
        // and id 255 with a one-byte length must each be refused.
        assertThrows(IOException.class, () -> WireCodec.read(frame(0, 1)));
        assertThrows(IOException.class, () -> WireCodec.read(frame(WireCodec.MAX_BODY + 1, 1)));
        assertThrows(IOException.class, () -> WireCodec.read(frame(1, 255)));
        // A payload of exactly MAX_BODY characters is already too long for write, so the limit
        // counts more than the payload text alone.
        String tooLong = "x".repeat(WireCodec.MAX_BODY);
        assertThrows(IOException.class, () -> WireCodec.write(new ByteArrayOutputStream(), new Packet(GamePacketType.PING, tooLong)));
    }

    private static ByteArrayInputStream frame(int length, int id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(length);
        out.writeByte(id);
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
