/*
 * Keeps one ClientSession alive for a logged-in character and reconnects with backoff. start
 * stores the credentials and connects, either after fetching a ticket asynchronously from
 * TicketSource or by passing the jwt as the ticket. update must then be called each frame with
 * elapsed seconds to pump the session and drive timeouts and retries. suspend and resume pause
 * without dropping credentials, while stop drops everything.
 */
package pl.elnevex.migration.core;

/** Pilnuje ponownych połączeń z backoffem; stop() czyści dane sesji. */
public final class ReconnectController {
    private final WorldModel world;
    private final Factory factory;
    private final TicketSource tickets;
    private boolean requesting;
    /**
     * Bumped by stop, suspend and the request timeout so that a late ticket callback from an
     * earlier request is ignored.
     */
    private int requestGeneration;
    private ClientSession session;
    private String host, jwt, characterId, characterName;
    private int port, retries;
    /**
     * Seconds left before the next connect attempt.
     */
    private double wait;
    /**
     * Seconds spent waiting, reused for the 15 s ticket timeout and the 30 s world-entry timeout.
     */
    private double connecting;
    private boolean suspended;
    private String status = "Offline";
    private String language = "pl";

    public void language(String value) { language = value; if (session != null) session.language(value); }

    public ReconnectController(WorldModel world, Factory factory) {
        this(world, factory, null);
    }

    public ReconnectController(WorldModel world, Factory factory, TicketSource tickets) {
        this.world = world;
        this.factory = factory;
        this.tickets = tickets;
    }

    public String credential() { return jwt; }

    public ClientSession session() { return session; }

    public boolean active() { return jwt != null; }

    public String status() { return status; }

    public void start(String host, int port, String jwt, String id, String name) {
        // stop first closes any old session and voids pending ticket callbacks; the fields are set
        // afterwards because stop nulls them.
        stop();
        this.host = host;
        this.port = port;
        this.jwt = jwt;
        characterId = id;
        characterName = name;
        suspended = false;
        retries = 0;
        wait = 0;
        connect();
    }

    private void connect() {
        if (tickets != null) {
            // Only one ticket request runs at a time.
            if (requesting) return;
            requesting = true;
            connecting = 0;
            final int current = ++requestGeneration;
            tickets.request(jwt, characterId, new TicketCallback() {
                @Override public void success(String ticket) {
                    if (current != requestGeneration || !active() || suspended) return;
                    requesting = false; connectTicket(ticket);
                }

                @Override public void failure(String message) {
                    if (current != requestGeneration || !active() || suspended) return;
                    requesting = false;
                    if (retries >= 3) { stop(); status = "Sesja niedost\u0119pna. Zaloguj si\u0119 ponownie."; }
                    else { wait = 1 << retries++; status = "Ponowne sprawdzanie sesji..."; }
                }
            });
            return;
        }
        connectTicket(jwt);
    }

    private void connectTicket(String ticket) {
        connecting = 0;
        session = new ClientSession(world, factory.create());
        // Command receipts are enabled only when tickets come from a TicketSource.
        session.commandReceipts(tickets != null);
        session.language(language);
        try {
            session.connect(host, port, ticket, characterId, characterName);
            status = "\u0141\u0105czenie...";
        } catch (RuntimeException failure) { session.close(); status = "Brak po\u0142\u0105czenia"; }
    }

    public void update(double dt) {
        if (!active() || suspended) return;
        // NaN or infinite dt counts as 0 and other values are clamped to 0..1, so one long frame
        // advances the timers by at most 1 s.
        double delta = Double.isNaN(dt) || Double.isInfinite(dt) ? 0 : Math.max(0, Math.min(1, dt));
        if (requesting) {
            if ((connecting += delta) > 15) { requestGeneration++; requesting = false; stop(); status = "Nie uda\u0142o si\u0119 sprawdzi\u0107 sesji."; }
            return;
        }
        if (session == null) {
            if ((wait -= delta) <= 0) connect();
            return;
        }
        session.pump();
        // A rejected authentication stops at once instead of retrying.
        if (session.authenticationRejected()) {
            stop();
            status = "Sesja wygas\u0142a. Zaloguj si\u0119 ponownie.";
            return;
        }
        if (!session.isClosed()) {
            status = session.status();
            // Entering the world resets the retry count; a session not in the world within 30 s is
            // closed and handled as a failure below.
            if (world.entered()) { retries = 0; connecting = 0; }
            else if ((connecting += delta) >= 30) session.close();
        }
        if (session.isClosed()) {
            session = null;
            // retries counts failures since the world was last entered; the waits are 1, 2 and 4
            // s, and the fourth failure in a row stops.
            if (retries >= 3) { stop(); status = "Nie uda\u0142o si\u0119 po\u0142\u0105czy\u0107. Zaloguj si\u0119 ponownie."; }
            else { wait = 1 << retries++; status = "Ponowne po\u0142\u0105czenie (" + retries + "/3)..."; }
        }
    }

    public void suspend() {
        suspended = true;
        requestGeneration++;
        requesting = false;
        if (session != null) { session.close(); session = null; }
        status = "Po\u0142\u0105czenie wstrzymane";
    }

    public void resume() {
        if (!suspended) return;
        suspended = false;
        // Resuming connects immediately and skips any remaining backoff wait.
        if (active()) { wait = 0; connecting = 0; connect(); }
    }

    public void stop() {
        requestGeneration++; requesting = false; jwt = null; host = null; characterId = null; characterName = null;
        if (session != null) { session.close(); session = null; }
        status = "Offline";
    }

    public interface Factory { GameTransport create(); }

    public interface TicketCallback {
        void success(String ticket);

        void failure(String message);
    }

    public interface TicketSource {
        void request(String jwt, String characterId, TicketCallback callback);
    }
}
