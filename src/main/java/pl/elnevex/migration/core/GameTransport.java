/*
 * Packet transport contract: connect reports through the Listener on connection, on each incoming
 * packet and on disconnection.
 */
package pl.elnevex.migration.core;

/** Transport pakietów gry. */
public interface GameTransport {
    void connect(String host, int port, Listener listener);

    void send(Packet packet);

    void close();

    interface Listener {
        void connected();

        void packet(Packet packet);

        void disconnected();
    }
}
