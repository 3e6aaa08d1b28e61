/*
 * Runs one client connection. connect stores credentials and starts the transport, whose callbacks
 * only queue events; the queue and its counters are thread-safe, so callbacks may arrive on
 * another thread. pump drains the queue on the caller's thread to complete the handshake and feed
 * packets to the WorldModel, and tick turns Actions and queued attacks into throttled requests.
 * The handshake sends HELLO and AUTH on connect and ENTER_WORLD after AUTH_OK, which sets ready
 * and so allows gameplay sends. Invalid data, transport errors or queue overflow close the
 * session, reset the world and leave a status text; closed is never reset.
 */
package pl.elnevex.migration.core;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import pl.elnevex.protocol.GamePacketType;

public final class ClientSession {
    private final WorldModel world;
    private final GameTransport transport;
    /**
     * Bounded at 2,048 events; a full queue, or more than 2 Mi queued payload characters, sets
     * overflow instead of blocking the transport.
     */
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(2_048);
    private final AtomicInteger queuedCharacters = new AtomicInteger();
    private static final int MAX_QUEUED_CHARACTERS = 2 * 1_024 * 1_024;
    /**
     * Set by offer and acted on by the next pump, which closes the session.
     */
    private volatile boolean overflow;
    private volatile boolean closed;
    private boolean ready;
    private boolean authenticationRejected;
    private String token;
    private String characterId;
    private String characterName;
    private String status = "Offline";
    private double moveClock;
    private double pingClock;
    private double attackCooldown;
    private String pendingAttack;
    /**
     * goalSerial of the last goal sent; -1 forces the current goal to be sent again.
     */
    private int sentGoal = -1;
    private String language = "pl";
    private boolean commandReceipts;

    public void language(String value) {
        language = value;
    }

    public ClientSession(WorldModel world, GameTransport transport) {
        this.world = world;
        this.transport = transport;
    }

    public String status() { return status; }
    public boolean isClosed() { return closed; }
    public boolean authenticationRejected() { return authenticationRejected; }

    public void connect(String host, int port, String jwt, String characterId, String characterName) {
        // The character id may hold only digits and the name no ';', since both go into the
        // key=value ENTER_WORLD payload.
        if (jwt == null || jwt.trim().isEmpty() || !characterId.matches("[0-9]+") || characterName.indexOf(';') >= 0) {
            throw new IllegalArgumentException("Invalid login selection");
        }
        world.reset();
        this.token = jwt;
        this.characterId = characterId;
        this.characterName = characterName;
        world.setLocalName(characterName);
        status = "Connecting";
        transport.connect(host, port, new GameTransport.Listener() {
            @Override public void connected() { offer("connected"); }
            @Override public void packet(Packet packet) { offer(packet); }
            @Override public void disconnected() { offer("disconnected"); }
        });
    }

    private void offer(Object event) {
        if (closed) return;
        // Only packets count toward the character budget; the connected and disconnected markers
        // count zero.
        int size = event instanceof Packet packet ? packet.payload.length() : 0;
        // The size is reserved before queuing and given back if either limit is hit, so the
        // counter matches what is actually queued.
        if (queuedCharacters.addAndGet(size) > MAX_QUEUED_CHARACTERS) {
            queuedCharacters.addAndGet(-size);
            overflow = true;
            return;
        }
        if (!events.offer(event)) {
            queuedCharacters.addAndGet(-size);
            overflow = true;
        }
    }

    public void update(double dt, Actions input) {
        pump();
        tick(dt, input);
    }

    public void pump() {
        if (closed) return;
        if (overflow) {
            close();
            status = "Network queue overflow; reconnect required";
            return;
        }
        try {
            int count = 0;
            // Handles at most 512 events per call; the rest wait for the next pump.
            for (Object e; count++ < 512 && (e = events.poll()) != null; ) {
                // A packet's characters go back to the budget as soon as it leaves the queue.
                if (e instanceof Packet queued) queuedCharacters.addAndGet(
                        -queued.payload.length());
                if ("connected".equals(e)) {
                    send(GamePacketType.HELLO,
                            "Portable Islands LibGDX;protocolVersion=9;language=" + language);
                    // The token is sent once and then dropped from memory.
                    send(GamePacketType.AUTH, token);
                    token = null;
                    status = "Authenticating";
                } else if ("disconnected".equals(e)) {
                    close();
                    status = "Disconnected; login again";
                    return;
                } else {
                    Packet p = (Packet) e;
                    if (p.type == GamePacketType.AUTH_OK) {
                        // The account id is the text before the first colon; a non-numeric id
                        // throws and the catch below closes the session.
                        world.setAccountId(Long.parseLong(p.payload.split(":", 2)[0]));
                        send(GamePacketType.ENTER_WORLD, "characterId=" + characterId + ";characterName=" + characterName);
                        ready = true;
                        status = "Loading world";
                    } else if (p.type == GamePacketType.AUTH_FAILED) {
                        authenticationRejected = true;
                        close();
                        status = "Authentication rejected";
                        return;
                    } else {
                        world.apply(p);
                        // A new map, a map change or death drops pending movement and attacks, and
                        // resetting sentGoal makes any goal still held be sent again.
                        if (p.type == GamePacketType.MAP_TILES || p.type == GamePacketType.MAP_CHANGED
                                || p.type == GamePacketType.PLAYER_DIED) {
                            moveClock = 0;
                            pendingAttack = null;
                            attackCooldown = 0;
                            sentGoal = -1;
                        }
                        if (world.entered()) status = "Connected";
                    }
                }
            }
        } catch (RuntimeException invalid) {
            close();
            status = "Invalid server data or transport failure";
        }
    }

    public void tick(double dt, Actions input) {
        if (closed) return;
        // Non-finite or negative frame times count as zero and long frames are capped at 0.1 s, so
        // a stall cannot cause a burst of sends.
        double delta = Double.isNaN(dt) || Double.isInfinite(dt) ? 0
                : Math.max(0, Math.min(0.1, dt));
        pingClock += delta;
        attackCooldown = Math.max(0, attackCooldown - delta);
        try {
            if (ready && pingClock >= 10) {
                // Keeps the remainder so pings stay on a 10 s rhythm.
                pingClock %= 10;
                send(GamePacketType.PING, "");
            }
            if (ready && world.entered() && !world.dead()) {
                String motion = input.motion();
                // Direct input overrides the goal unless holding: it clears the goal and halt
                // latch and sends at most one MOVE_REQUEST per 0.055 s; e.g. three 0.02 s frames
                // add up to 0.06, send once and carry 0.005.
                if (!input.holding && motion.length() > 0) {
                    input.clearGoal();
                    input.releaseHalt();
                    sentGoal = -1;
                    moveClock += delta;
                    // The epsilon absorbs rounding, so an exact total of 0.055 still sends.
                    if (moveClock + 1e-9 >= 0.055) {
                        moveClock = Math.max(0, moveClock - 0.055);
                        send(GamePacketType.MOVE_REQUEST, motion);
                    }
                } else if (input.halt) {
                    // halt is consumed here, so one stop is sent per requestHalt.
                    input.halt = false;
                    sentGoal = -1;
                    moveClock = 0;
                    send(GamePacketType.MOVE_REQUEST, "stop");
                } else {
                    String goal = input.goal();
                    // A goal goes out only when its serial differs from the last one sent, so it
                    // is not sent again every frame.
                    if (goal.length() > 0 && input.goalSerial != sentGoal) {
                        send(GamePacketType.MOVE_REQUEST, goal); sentGoal = input.goalSerial;
                    }
                    moveClock = 0;
                }
                if (pendingAttack != null && attackCooldown <= 1e-9) {
                    int slot = world.ui.attackSpecialization;
                    // Specialization slot 0 or 1 counts only when the character data marks it
                    // unlocked.
                    boolean selected = slot >= 0 && slot < 2 && "true".equals(world.ui.character.get("specSkill" + slot + "_unlocked"));
                    // The boss takes priority, then an unlocked specialization whose spell has no
                    // time remaining, then a normal attack.
                    if (pendingAttack.equals(world.ui.boss.get("id"))) {
                        send(GamePacketType.BOSS_ATTACK_REQUEST, pendingAttack);
                    } else if (selected && world.ui.spellRemaining("SPECIAL_" + slot) <= 0) {
                        send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";" + pendingAttack);
                    } else {
                        send(GamePacketType.ATTACK_REQUEST, pendingAttack);
                    }
                    pendingAttack = null;
                    // The cooldown depends on whether a specialization is selected, not on which
                    // request went out: 0.8 s versus 0.2 s.
                    attackCooldown = selected ? 0.8 : 0.2;
                }
            } else {
                // Outside the world or while dead, move timing and any queued attack are dropped.
                moveClock = 0;
                pendingAttack = null;
            }
        } catch (RuntimeException failure) {
            close();
            status = "Transport failure";
        }
    }

    public void attack(String monsterId) {
        // Only the latest target is kept; a later tick sends it once the cooldown has run out.
        if (ready && world.entered() && !world.dead()) pendingAttack = monsterId;
    }

    public void clearIntents() {
        moveClock = 0;
        pendingAttack = null;
        attackCooldown = 0;
        sentGoal = -1;
    }

    public boolean command(GamePacketType type, String payload) {
        // Accepts *_REQUEST types plus a few trade, chat and guild packets, but never MOVE_REQUEST
        // or ATTACK_REQUEST, which tick sends itself.
        if (!type.name().endsWith("_REQUEST")
                && type != GamePacketType.GLOBAL_CHAT_SEND
                && type != GamePacketType.TRADE_OFFER_UPDATED
                && type != GamePacketType.TRADE_CONFIRM
                && type != GamePacketType.TRADE_CANCELLED
                && type != GamePacketType.GUILD_INVITATION_RESPONSE
                || type == GamePacketType.MOVE_REQUEST
                || type == GamePacketType.ATTACK_REQUEST)
            throw new IllegalArgumentException("Not a UI command");
        // Line breaks are refused; send itself uses a newline to separate the receipt prefix.
        if (payload == null
                || payload.length() > 1024 || payload.indexOf('\n') >= 0 || payload.indexOf('\r') >= 0)
            throw new IllegalArgumentException("Invalid UI payload");
        // LANGUAGE_REQUEST may go out before entering the world or while dead; other commands need
        // an entered, living character. Returns false instead of throwing when nothing can be
        // sent.
        if (closed || !ready || type != GamePacketType.LANGUAGE_REQUEST
                && (!world.entered() || world.dead()))
            return false;
        try {
            send(type, payload);
            return true;
        } catch (RuntimeException failure) {
            close();
            status = "Transport failure";
            return false;
        }
    }

    public void interact(String kind, String id) {
        // Unknown kinds are ignored, and the fountain request carries no id.
        if ("npc".equals(kind)) command(GamePacketType.NPC_INTERACT_REQUEST, id);
        else if ("item".equals(kind)) command(GamePacketType.ITEM_PICKUP_REQUEST, id);
        else if ("fountain".equals(kind)) command(GamePacketType.FOUNTAIN_USE_REQUEST, "");
        else if ("tree".equals(kind)) command(GamePacketType.TREE_PICK_REQUEST, id);
        else if ("depot".equals(kind)) command(GamePacketType.DEPOT_OPEN_REQUEST, id);
    }

    public void commandReceipts(boolean enabled) { commandReceipts = enabled; }

    private void send(GamePacketType type, String payload) {
        // With receipts on, packets after the handshake except ENTER_WORLD get a random '@' id
        // line before the payload; HELLO and AUTH go out before ready, so they are never prefixed.
        if (commandReceipts && ready && type != GamePacketType.ENTER_WORLD)
            payload = "@" + UUID.randomUUID() + "\n" + payload;
        transport.send(new Packet(type, payload));
    }

    public void close() {
        // closed is set before the queue is cleared, so offer stops adding; the world is reset so
        // no stale state stays visible.
        closed = true;
        ready = false;
        token = null;
        clearIntents();
        events.clear();
        transport.close();
        world.reset();
        status = "Paused / disconnected";
    }
}
