/*
 * Runs one client session to a game server on background threads, over TLS with host-name checking
 * or, for loopback hosts only, plain TCP. connect starts a reader thread that opens the socket,
 * starts a writer thread draining the bounded outgoing queue, reports connected, then hands each
 * decoded packet to the listener. send only enqueues. close sets the shared closed flag, drops
 * queued packets, closes the socket and interrupts the writer, and the reader's finally block
 * calls close and then disconnected.
 */
package pl.elnevex.migration.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Socket transport with a bounded outbound queue drained by a blocked writer. */
public final class SocketTransport implements GameTransport {
    private final boolean tls;
    public SocketTransport() {
        // The system property wins over the environment variable, which defaults to "true";
        // parseBoolean turns any text other than "true", ignoring case, into plain mode.
        this(Boolean.parseBoolean(System.getProperty("elnevex.tls.enabled",
                System.getenv().getOrDefault("PORTABLE_ISLANDS_TLS_ENABLED", "true"))));
    }
    public SocketTransport(boolean tls) { this.tls = tls; }
    /**
     * With 256 slots, send fails at once rather than blocking when the writer falls behind.
     */
    private final BlockingQueue<Packet> outgoing = new ArrayBlockingQueue<Packet>(256);
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile Socket socket;
    private volatile Thread writer;
    /**
     * Guarded by the synchronized connect; together with closed it makes each instance usable for
     * one connect only.
     */
    private boolean started;
    public synchronized void connect(final String host, final int port, final Listener listener) {
        if (started || closed.get()) throw new IllegalStateException("Use a new transport for each session");
        started = true;
        Thread reader = new Thread(new Runnable() { public void run() {
            try {
                // The IOException is caught below, so the listener then gets disconnected without
                // ever getting connected.
                if (!tls && !(host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1"))) {
                    throw new IOException("Plain transport is local-only");
                }
                Socket candidate = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                // Publishing the socket before connecting lets a concurrent close() abort a
                // pending connect; the check that follows covers a close that came before
                // publication.
                socket = candidate;
                if (closed.get()) { candidate.close(); return; }
                candidate.connect(new InetSocketAddress(host, port), 5000);
                // A read that waits 30000 ms throws SocketTimeoutException, an IOException, which
                // ends the session.
                candidate.setTcpNoDelay(true); candidate.setSoTimeout(30000);
                if (tls) {
                    SSLSocket secure = (SSLSocket) candidate;
                    SSLParameters parameters = secure.getSSLParameters();
                    // With "HTTPS" identification, the handshake checks the server certificate
                    // against the host name that was dialled.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    secure.setSSLParameters(parameters);
                    secure.startHandshake();
                }
                final OutputStream out = new BufferedOutputStream(candidate.getOutputStream());
                writer = new Thread(new Runnable() { public void run() {
                    // take() blocks until a packet is queued; close() interrupts it, and any
                    // exception from it or from write ends the writer through close().
                    try { while (!closed.get()) WireCodec.write(out, outgoing.take()); }
                    catch (Exception ignored) { close(); }
                }}, "pi-tcp-writer");
                writer.setDaemon(true); writer.start();
                // Called after the handshake and after the writer has started, so packets sent
                // from this callback are drained.
                listener.connected();
                InputStream in = new BufferedInputStream(candidate.getInputStream());
                while (!closed.get()) listener.packet(WireCodec.read(in));
            } catch (IOException ignored) {
            } finally { close(); listener.disconnected(); }
        }}, "pi-tcp-reader");
        reader.setDaemon(true); reader.start();
    }
    public void send(Packet packet) {
        if (closed.get() || !outgoing.offer(packet)) throw new IllegalStateException("Transport unavailable or queue full");
    }
    public void close() {
        // closed is set first so both loops stop; packets still queued are dropped.
        closed.set(true); outgoing.clear();
        Socket s = socket; if (s != null) try { s.close(); } catch (IOException ignored) {}
        Thread t = writer; if (t != null) t.interrupt();
    }
}
