/*
 * Writes and reads length-prefixed packets on byte streams: a big-endian int counting the type
 * byte plus payload, then the type id, then the UTF-8 payload bytes.
 */
package pl.elnevex.migration.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import pl.elnevex.protocol.GamePacketType;

/** Frames: int length, one packet type byte, then the UTF-8 payload. */
public final class WireCodec {
    /**
     * Limit on the length field, which includes the type byte, so a payload holds at most MAX_BODY
     * - 1 bytes.
     */
    public static final int MAX_BODY = 1_048_572;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private WireCodec() {}

    public static void write(OutputStream stream, Packet packet) throws IOException {
        byte[] data = packet.payload.getBytes(UTF8);
        if (data.length > MAX_BODY - 1) throw new IOException("Frame too large");
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(data.length + 1);
        out.writeByte(packet.type.id());
        out.write(data);
        out.flush();
    }

    public static Packet read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int length = in.readInt();
        // A length below 1 leaves no room for the type byte; the check runs before the buffer is
        // allocated, and readFully throws EOFException if the stream ends mid-frame.
        if (length < 1 || length > MAX_BODY) throw new IOException("Invalid frame size");
        GamePacketType type = GamePacketType.fromId(in.readUnsignedByte());
        if (type == null) throw new IOException("Unknown packet id");
        byte[] data = new byte[length - 1];
        in.readFully(data);
        return new Packet(type, new String(data, UTF8));
    }
}
