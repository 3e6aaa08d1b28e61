/*
 * Immutable protocol frame; the constructor rejects a null type and turns a null payload into an
 * empty string.
 */
package pl.elnevex.migration.core;

import pl.elnevex.protocol.GamePacketType;

/** Pojedyncza ramka protokołu gry. */
public final class Packet {
    public final GamePacketType type;
    public final String payload;

    public Packet(GamePacketType type, String payload) {
        if (type == null) { throw new IllegalArgumentException("Unknown packet"); }
        this.type = type;
        this.payload = payload == null ? "" : payload;
    }
}
