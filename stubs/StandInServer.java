// A plain stand-in for the game's servers (the HTTP API and the game socket), for running the
// client on this machine. It is NOT the real server: it answers the requests the client's own code
// makes (see the client's HttpLogin, ClientSession and WorldModel) from one small data file and
// the client's own map files, keeps everything in memory, and listens on loopback only.
//
// Run from the repository root after `mvn -q -B -o compile` (Java 25 source launcher; the sibling
// StandInMap.java is found on its own, libGDX is used only for its JSON reader):
//   $JAVA_HOME/bin/java -cp target/classes:$HOME/.m2/repository/com/badlogicgames/gdx/gdx/1.14.0/gdx-1.14.0.jar \
//       stubs/StandInServer.java [--http=8080] [--game=7171] [--data=stubs/stand-in.properties] [--maps=src/main/resources/maps]
// Admin: a line `drop <login>` on stdin, or `curl -X POST 'http://localhost:8080/stand-in/drop?account=<login>'`,
// closes that player's game socket (the client reconnects with a new ticket). `who` lists players.
// A restarted stand-in has forgotten every login token, so a client's retries fail.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import pl.elnevex.migration.core.FreeWalk;
import pl.elnevex.migration.core.Packet;
import pl.elnevex.migration.core.WireCodec;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GameProtocol;
import pl.elnevex.protocol.GamePacketType;

public final class StandInServer {
    static final double SPEED = 5.625;      // tiles per second, the client's walking speed
    static final double TICK = 0.05;        // seconds between movement steps
    static final double IMPULSE = 0.055;    // walking time one dx/dy request buys (sent every 55 ms)
    static final long TICKET_MS = 60_000;

    record Account(long id, String login, String password, String mfa) {}
    record Ticket(Account account, long characterId, long expires) {}
    record Reply(int status, String body) {}

    static final Set<String> ACCOUNT_PATHS = Set.of("GET /api/characters", "POST /api/characters",
            "POST /api/session/game-ticket", "POST /api/session/logout");

    static final class Item { String id, definition, name, slot, disposition = "NORMAL"; int quantity; }

    /** A character: kept in memory for the stand-in's lifetime, across reconnects. */
    static final class Hero {
        long id; Account account; String name, cls, gender, archipelago, map;
        int level, xp, hp, maxHp, gold;
        double x = Double.NaN, y = Double.NaN;
        final List<Item> bag = new ArrayList<>();
        final Map<String, Item> worn = new LinkedHashMap<>();
        final List<Item> looted = new ArrayList<>();   // loot picked up, newest last
        final StandInWorld.Deeds deeds = new StandInWorld.Deeds();
    }

    /** One game connection and its per-player state. */
    final class Player {
        final Socket socket;
        final LinkedBlockingQueue<Packet> out = new LinkedBlockingQueue<>(4096);
        volatile boolean closed, closing;
        Account account; Hero hero; boolean entered; String language = "pl";
        double ux, uy, impulse;                 // held-key walking: direction and time left
        double[] route; double gx, gy; int stuck; // click goal: path from FreeWalk.route

        Player(Socket socket) { this.socket = socket; }

        void send(GamePacketType type, String payload) {
            if (!closed && !out.offer(new Packet(type, payload))) close();
        }

        /** Sends what is queued, then closes. */
        void finish() { closing = true; }

        void close() {
            closed = true;
            try { socket.close(); } catch (IOException ignored) { }
        }

        void write() {
            try (OutputStream stream = new BufferedOutputStream(socket.getOutputStream())) {
                while (!closed) {
                    Packet next = out.poll(200, TimeUnit.MILLISECONDS);
                    if (next != null) WireCodec.write(stream, next);
                    else if (closing) break;
                }
            } catch (IOException | InterruptedException ignored) {
            } finally { close(); }
        }

        String who() { return account == null ? "?" : account.login + (hero == null ? "" : "/" + hero.name); }
    }

    final Properties data = new Properties();
    final Path maps;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Hero> heroes = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, StandInMap> loadedMaps = new HashMap<>();
    final Map<Long, Player> online = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    final StandInWorld world = new StandInWorld(this);
    final StandInProgress progress = new StandInProgress(this);
    long nextHeroId = 1, nextItemId = 1;
    final StandInPlay play = new StandInPlay(this);

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("http", "8080", "game", "7171",
                "data", "stubs/stand-in.properties", "maps", "src/main/resources/maps"));
        for (String arg : args) {
            int at = arg.indexOf('=');
            if (!arg.startsWith("--") || at < 0 || !options.containsKey(arg.substring(2, at))) {
                System.out.println("Options: --http=8080 --game=7171 --data=stubs/stand-in.properties --maps=src/main/resources/maps");
                return;
            }
            options.put(arg.substring(2, at), arg.substring(at + 1));
        }
        new StandInServer(Path.of(options.get("data")), Path.of(options.get("maps")))
                .start(Integer.parseInt(options.get("http")), Integer.parseInt(options.get("game")));
    }

    StandInServer(Path dataFile, Path maps) throws IOException {
        this.maps = maps;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) { data.load(reader); }
        // account.<login>=id=<n>;password=<p>[;mfa=<code>]
        for (String key : new TreeSet<>(data.stringPropertyNames())) if (key.startsWith("account.")) {
            Map<String, String> v = entry(key);
            String login = key.substring("account.".length());
            accounts.put(login, new Account(Long.parseLong(v.get("id")), login, v.get("password"), v.getOrDefault("mfa", "")));
        }
        // character.<id>=account=<login>;name=<name>;level=<n>;class=<CLASS>;gender=MALE|FEMALE[;gold=<n>]
        TreeSet<Long> ids = new TreeSet<>();
        for (String key : data.stringPropertyNames()) if (key.startsWith("character.")) ids.add(Long.parseLong(key.substring("character.".length())));
        for (long id : ids) {
            String key = "character." + id;
            Map<String, String> v = entry(key);
            Account owner = accounts.get(v.get("account"));
            if (owner == null) throw new IOException(key + ": unknown account " + v.get("account"));
            Hero hero = newHero(id, owner, v.get("name"),
                    v.getOrDefault("gender", "MALE"), "SKY", Integer.parseInt(v.getOrDefault("level", "1")));
            hero.cls = v.getOrDefault("class", "NOVICE");
            hero.gold = Integer.parseInt(v.getOrDefault("gold", hero.gold + ""));
        }
    }

    void start(int httpPort, int gamePort) throws IOException {
        String first = data.getProperty("world.map", "valoria");
        try { map(first); } catch (IOException missing) { log("warning: " + missing.getMessage() + " (entering the world will fail until it exists)"); }
        for (InetAddress loopback : loopbacks()) {
            try {
                ServerSocket game = new ServerSocket(gamePort, 50, loopback);
                HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
                http.createContext("/", this::http);
                http.start();
                Thread acceptor = new Thread(() -> accept(game), "stand-in-accept");
                acceptor.setDaemon(true);
                acceptor.start();
                log("listening on " + loopback.getHostAddress() + ": HTTP " + httpPort + ", game socket " + gamePort);
            } catch (IOException busy) {
                if (loopback.getAddress().length == 4) throw busy;   // 127.0.0.1 is required, ::1 is a bonus
                log("not on " + loopback.getHostAddress() + ": " + busy.getMessage());
            }
        }
        Thread admin = new Thread(this::admin, "stand-in-admin");
        admin.setDaemon(true);
        admin.start();
        log(accounts.size() + " accounts, " + heroes.size() + " characters, start map " + first + "; maps from " + maps.toAbsolutePath());
        while (true) {
            try { Thread.sleep((long) (TICK * 1000)); } catch (InterruptedException stop) { return; }
            synchronized (this) { tick(); }
        }
    }

    /** 127.0.0.1, and ::1 when this machine has it. Nothing else is ever bound. */
    static List<InetAddress> loopbacks() {
        List<InetAddress> list = new ArrayList<>();
        list.add(InetAddress.getLoopbackAddress().getAddress().length == 4 ? InetAddress.getLoopbackAddress() : v4());
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("::1"))) { list.add(probe.getInetAddress()); }
        catch (IOException noIpv6) { }
        return list;
    }

    static InetAddress v4() {
        try { return InetAddress.getByAddress(new byte[] {127, 0, 0, 1}); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    static void log(String text) { System.out.println("[stand-in] " + text); }

    Hero newHero(long id, Account account, String name, String gender, String archipelago, int level) {
        Hero hero = new Hero();
        hero.id = id; hero.account = account; hero.name = name; hero.gender = gender; hero.archipelago = archipelago;
        hero.level = level; hero.cls = "NOVICE"; hero.map = data.getProperty("world.map", "valoria");
        hero.maxHp = hero.hp = 100 + 10 * (level - 1);
        hero.gold = Integer.parseInt(data.getProperty("start.gold", "0"));
        // start.inventory=<definition>:<name>:<quantity>|...   start.equipment=<SLOT>:<definition>:<name>|...
        for (String entry : data.getProperty("start.inventory", "").split("\\|")) if (!entry.isBlank()) {
            String[] f = entry.trim().split(":");
            Item item = item(f[0], f[1], Integer.parseInt(f[2]));
            item.slot = Integer.toString(hero.bag.size());
            hero.bag.add(item);
        }
        for (String entry : data.getProperty("start.equipment", "").split("\\|")) if (!entry.isBlank()) {
            String[] f = entry.trim().split(":");
            Item item = item(f[1], f[2], 1);
            item.slot = f[0];
            hero.worn.put(f[0], item);
        }
        heroes.put(id, hero);
        nextHeroId = Math.max(nextHeroId, id + 1);
        return hero;
    }

    Item item(String definition, String name, int quantity) {
        Item item = new Item();
        item.id = "it-" + nextItemId++; item.definition = definition; item.name = StandInMap.clean(name); item.quantity = quantity;
        return item;
    }

    synchronized StandInMap map(String id) throws IOException {
        StandInMap map = loadedMaps.get(id);
        if (map == null) { loadedMaps.put(id, map = StandInMap.load(maps, id, data)); world.loaded(map); }
        return map;
    }

    String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    // ---------------------------------------------------------------- HTTP API

    void http(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            String query = exchange.getRequestURI().getRawQuery();
            JsonValue body = null;
            byte[] raw = exchange.getRequestBody().readNBytes(65_536);
            try { if (raw.length > 0) body = new JsonReader().parse(new String(raw, StandardCharsets.UTF_8)); } catch (RuntimeException bad) { body = null; }
            Reply reply;
            synchronized (this) { reply = route(method, path, query == null ? "" : query, body, token); }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            log("HTTP " + method + " " + path + " -> " + reply.status);
        }
    }

    Reply route(String method, String path, String query, JsonValue body, String token) {
        Account account = tokens.get(token);
        boolean object = body != null && body.isObject();
        switch (method + " " + path) {
            case "GET /api/public/client-version": return new Reply(200, "{\"apiVersion\":" + data.getProperty("policy.apiVersion", "1")
                    + ",\"gameProtocolVersion\":" + GameProtocol.VERSION
                    + ",\"minimumClientBuild\":" + data.getProperty("policy.minimumClientBuild", "1")
                    + ",\"latestClientBuild\":" + data.getProperty("policy.latestClientBuild", "10") + "}");
            case "POST /api/auth/login": return object ? login(body) : error(400, "JSON body required");
            case "POST /stand-in/drop": {
                String who = "";
                for (String part : query.split("&")) if (part.startsWith("account=")) who = URLDecoder.decode(part.substring(8), StandardCharsets.UTF_8);
                return new Reply(200, "{\"dropped\":" + drop(who) + "}");
            }
            default: break;
        }
        if (!ACCOUNT_PATHS.contains(method + " " + path)) return error(404, "No such endpoint");
        if (account == null) return error(401, "Login required");
        switch (method + " " + path) {
            case "GET /api/characters": {
                StringBuilder list = new StringBuilder("[");
                for (Hero hero : heroes.values()) if (hero.account == account) list.append(list.length() > 1 ? "," : "").append(heroJson(hero));
                return new Reply(200, list.append("]").toString());
            }
            case "POST /api/characters": return object ? create(account, body) : error(400, "JSON body required");
            case "POST /api/session/game-ticket": {
                Hero hero = object ? heroes.get(parseId(body.getString("characterId", ""))) : null;
                if (hero == null || hero.account != account) return error(403, "Not your character");
                String ticket = secret();
                tickets.put(ticket, new Ticket(account, hero.id, System.currentTimeMillis() + TICKET_MS));
                return new Reply(200, "{\"token\":\"" + ticket + "\"}");
            }
            case "POST /api/session/logout": {
                tokens.remove(token);
                tickets.values().removeIf(t -> t.account == account);
                drop(account.login);
                return new Reply(200, "{}");
            }
            default: throw new IllegalStateException(path);
        }
    }

    Reply login(JsonValue body) {
        Account account = accounts.get(body.getString("username", ""));
        if (account == null || !account.password.equals(body.getString("password", ""))) return error(403, "Wrong login or password");
        // The client reads every 401 from login as "an MFA code is needed" (or was wrong).
        if (!account.mfa.isEmpty() && !account.mfa.equals(body.getString("code", "").trim())) return error(401, "mfa-required");
        String token = secret();
        tokens.put(token, account);
        log("login " + account.login);
        return new Reply(200, "{\"token\":\"" + token + "\"}");
    }

    Reply create(Account account, JsonValue body) {
        String name = body.getString("name", ""), gender = body.getString("gender", "MALE"), archipelago = body.getString("archipelagoId", "SKY");
        if (!name.matches("[A-Za-z][A-Za-z0-9_]{2,31}")) return error(400, "Name: 3-32 letters, digits or underscore, starting with a letter");
        if (!gender.matches("MALE|FEMALE") || !archipelago.matches("SKY|DRIFTING")) return error(400, "Unknown gender or archipelago");
        for (Hero hero : heroes.values()) if (hero.name.equalsIgnoreCase(name)) return error(409, "Name taken");
        Hero hero = newHero(nextHeroId, account, name, gender, archipelago, 1);
        log("created character " + hero.id + " " + name + " for " + account.login);
        return new Reply(201, heroJson(hero));
    }

    static String heroJson(Hero hero) {
        return "{\"id\":" + hero.id + ",\"name\":\"" + hero.name + "\",\"level\":" + hero.level + "}";
    }

    static long parseId(String text) { return text.matches("[0-9]{1,18}") ? Long.parseLong(text) : -1; }

    static Reply error(int status, String message) {
        return new Reply(status, "{\"error\":\"" + message.replace("\"", "'") + "\"}");
    }

    // ---------------------------------------------------------------- admin

    void admin() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                synchronized (this) {
                    if (words[0].equals("drop") && words.length == 2) log("drop " + words[1] + ": " + drop(words[1]));
                    else if (words[0].equals("who")) online.values().forEach(p -> log(p.who() + (p.entered ? " at " + p.hero.map + " " + fmt(p.hero.x) + "," + fmt(p.hero.y) : " (entering)")));
                    else if (!words[0].isEmpty()) log("commands: drop <login or account id>, who");
                }
            }
        } catch (IOException ignored) { }
    }

    /** Closes that account's game socket as a network failure would; its login token stays valid. */
    synchronized boolean drop(String who) {
        for (Player player : List.copyOf(online.values()))
            if (player.account.login.equals(who) || Long.toString(player.account.id).equals(who)) {
                player.close();
                leave(player);
                return true;
            }
        return false;
    }

    // ---------------------------------------------------------------- game socket

    void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "stand-in-player");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException failure) { log("accept failed: " + failure.getMessage()); return; }
        }
    }

    void serve(Socket socket) {
        Player player = new Player(socket);
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(40_000);   // the client pings every 10 s
            Thread writer = new Thread(player::write, "stand-in-writer");
            writer.setDaemon(true);
            writer.start();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (!player.closed && !player.closing) {
                Packet packet = WireCodec.read(in);
                synchronized (this) { handle(player, packet); }
            }
        } catch (IOException gone) {
        } finally {
            synchronized (this) { leave(player); }
            if (!player.closing) player.close();
        }
    }

    /** One request from one player. New request types get a case here. */
    void handle(Player p, Packet packet) {
        String body = packet.payload;
        // After AUTH_OK the client puts a receipt line "@<uuid>\n" before every payload.
        if (p.account != null && body.startsWith("@") && body.indexOf('\n') >= 0) body = body.substring(body.indexOf('\n') + 1);
        if (p.account == null && packet.type != GamePacketType.HELLO && packet.type != GamePacketType.AUTH && packet.type != GamePacketType.PING) return;
        try {
            switch (packet.type) {
                case HELLO -> hello(p, body);
                case AUTH -> auth(p, body.trim());
                case PING -> p.send(GamePacketType.PONG, "");
                case ENTER_WORLD -> enter(p, WorldModel.values(body));
                case LANGUAGE_REQUEST -> {
                    if (body.trim().matches("[a-z]{2,8}")) p.language = body.trim();
                    p.send(GamePacketType.LANGUAGE_CHANGED, "language=" + p.language);
                }
                case MOVE_REQUEST -> { if (p.entered) move(p, body.trim()); }
                case CHARACTER_SHEET_REQUEST -> { if (p.entered) sheetRequest(p, body.trim()); }
                case INVENTORY_REQUEST -> { if (p.entered) p.send(GamePacketType.INVENTORY_SNAPSHOT, inventory(p.hero)); }
                case EQUIPMENT_REQUEST -> { if (p.entered) { p.send(GamePacketType.EQUIPMENT_SNAPSHOT, equipment(p.hero)); play.stats(p); } }
                case EXPLORATION_REQUEST -> { if (p.entered) explore(p, body.trim()); }
                case FAST_TRAVEL_LIST_REQUEST -> { if (p.entered) world.travelList(p); }
                case FAST_TRAVEL_REQUEST -> { if (p.entered) world.travelRequest(p, body.trim()); }
                case EVENT_LIST_REQUEST -> { if (p.entered) world.eventList(p); }
                case BOSS_ATTACK_REQUEST -> { if (p.entered) world.bossAttack(p, body.trim()); }
                case CAT_PET_REQUEST -> { if (p.entered) world.pet(p, body.trim()); }
                case CAT_BALL_MOVE_REQUEST -> { if (p.entered) world.ballMove(p, WorldModel.values(body)); }
                case CLASS_SELECT_REQUEST -> { if (p.entered) progress.classSelect(p, body.trim()); }
                case SKILL_LIST_REQUEST -> { if (p.entered) progress.skillList(p); }
                case PASSIVE_SPELL_SLOT_REQUEST -> { if (p.entered) progress.spellSlot(p, body.trim()); }
                case SPECIALIZATION_REQUEST -> { if (p.entered) progress.specialization(p, body.trim()); }
                case TRADE_REQUEST -> { if (p.entered) progress.tradeRequest(p, body); }
                case TRADE_OFFER_UPDATED -> { if (p.entered) progress.tradeOffer(p, body.trim()); }
                case TRADE_CONFIRM -> { if (p.entered) progress.tradeConfirm(p); }
                case TRADE_CANCELLED -> { if (p.entered) progress.tradeCancel(p); }
                case MARKETPLACE_LIST_REQUEST -> { if (p.entered) progress.marketList(p); }
                case MARKETPLACE_SELL_REQUEST -> { if (p.entered) progress.marketSell(p, body.trim()); }
                case MARKETPLACE_BUY_REQUEST -> { if (p.entered) progress.marketBuy(p, body); }
                case MARKETPLACE_CANCEL_REQUEST -> { if (p.entered) progress.marketCancel(p, body); }
                case GUILD_CREATE_REQUEST, GUILD_INVITE_REQUEST, GUILD_INVITATION_RESPONSE, GUILD_INFO_REQUEST, GUILD_MEMBER_LIST_REQUEST,
                     GUILD_RANK_REQUEST, GUILD_KICK_REQUEST, GUILD_TREASURY_REQUEST, GUILD_LEAVE_REQUEST -> { if (p.entered) progress.guild(p, packet.type, body.trim()); }
                case PVP_FLAG_REQUEST -> { if (p.entered) progress.pvpFlag(p); }
                case PLAYER_ATTACK_REQUEST -> { if (p.entered) progress.playerAttack(p, body); }
                case ATTACK_REQUEST -> { if (p.entered) play.attack(p, body.trim(), 1); }
                case SPECIALIZATION_CAST_REQUEST -> { if (p.entered) play.special(p, body.trim()); }
                case INVENTORY_MOVE_REQUEST -> { if (p.entered) play.inventoryMove(p, WorldModel.values(body)); }
                case EQUIP_REQUEST -> { if (p.entered) play.equip(p, WorldModel.values(body).getOrDefault("itemId", "")); }
                case UNEQUIP_REQUEST -> { if (p.entered) play.unequip(p, WorldModel.values(body).getOrDefault("slot", "")); }
                case USE_ITEM_REQUEST -> { if (p.entered) play.use(p, WorldModel.values(body).getOrDefault("itemId", "")); }
                case ITEM_DROP_REQUEST -> { if (p.entered) play.drop(p, body.trim()); }
                case ITEM_PICKUP_REQUEST -> { if (p.entered) play.pickup(p, body.trim()); }
                case DEPOT_OPEN_REQUEST -> { if (p.entered) play.depotOpen(p, body.trim()); }
                case DEPOT_TRANSFER_REQUEST -> { if (p.entered) play.depotTransfer(p, WorldModel.values(body)); }
                case NPC_INTERACT_REQUEST -> { if (p.entered) play.talk(p, body.trim()); }
                case SHOP_OPEN_REQUEST -> { if (p.entered) play.shopOpen(p, body.trim()); }
                case SHOP_BUY_REQUEST -> { if (p.entered) play.shop(p, body.trim(), true); }
                case SHOP_SELL_REQUEST -> { if (p.entered) play.shop(p, body.trim(), false); }
                case QUEST_LIST_REQUEST -> { if (p.entered) play.questList(p, body.trim()); }
                case QUEST_ACCEPT_REQUEST -> { if (p.entered) play.quest(p, body.trim(), true); }
                case QUEST_TURN_IN_REQUEST -> { if (p.entered) play.quest(p, body.trim(), false); }
                case QUEST_LOG_REQUEST -> { if (p.entered) play.questLog(p); }
                case CRAFTING_LIST_REQUEST -> { if (p.entered) play.craftingList(p, body.trim()); }
                case CRAFT_REQUEST -> { if (p.entered) play.craft(p, body.trim()); }
                case GLOBAL_CHAT_SEND -> { if (p.entered) play.chat(p, body); }
                case FOUNTAIN_USE_REQUEST -> { if (p.entered) play.fountain(p); }
                case TREE_PICK_REQUEST -> { if (p.entered) play.tree(p, body.trim()); }
                default -> { }   // not covered by the stand-in yet: read and ignored
            }
        } catch (RuntimeException bad) {
            log("ignored " + packet.type + " from " + p.who() + ": " + bad);
        }
    }

    /** EXPLORATION_REQUEST: the sub-command before the first ';' picks the owner of the rest. */
    void explore(Player p, String body) {
        String[] f = body.split(";", -1);
        switch (f[0]) {
            case "training", "runes", "gathering", "party" -> progress.explore(p, f);
            case "fight" -> {
                if (f.length > 1 && f[1].equals("cast")) play.cast(p, body.split(";"));
                else if (f.length > 1 && (f[1].equals("list") || f[1].equals("save"))) progress.explore(p, f);
            }
            case "discover", "board", "realm", "loot", "dungeon", "siege", "housing", "collection" -> world.explore(p, f);
            default -> world.secret(p, f);   // <secretSiteId>; and <secretSiteId>;<answer>; unknown sites are ignored
        }
    }

    void hello(Player p, String body) {
        Map<String, String> v = WorldModel.values(body);
        if (v.containsKey("language")) p.language = v.get("language");
        if (!Integer.toString(GameProtocol.VERSION).equals(v.getOrDefault("protocolVersion", "" + GameProtocol.VERSION))) {
            p.send(GamePacketType.ERROR, "Unsupported protocol version");
            p.finish();
        }
    }

    void auth(Player p, String ticketText) {
        Ticket ticket = tickets.remove(ticketText);   // one use
        if (p.account != null || ticket == null || ticket.expires < System.currentTimeMillis() || !tokens.containsValue(ticket.account)) {
            p.send(GamePacketType.AUTH_FAILED, "Invalid or used ticket");
            p.finish();
            log("AUTH_FAILED");
            return;
        }
        Player old = online.get(ticket.account.id);
        if (old != null) { old.close(); leave(old); }
        p.account = ticket.account;
        p.hero = heroes.get(ticket.characterId);
        online.put(p.account.id, p);
        p.send(GamePacketType.AUTH_OK, p.account.id + ":" + p.account.login);
        log("AUTH_OK " + p.who());
    }

    void enter(Player p, Map<String, String> v) {
        Hero hero = p.hero;
        if (p.entered || !Long.toString(hero.id).equals(v.get("characterId"))) {
            p.send(GamePacketType.ERROR, "ENTER_WORLD does not match the ticket");
            return;
        }
        StandInMap map;
        try { map = map(hero.map); } catch (IOException missing) {
            log(missing.getMessage());
            p.send(GamePacketType.ERROR, "Map " + hero.map + " is not available");
            p.finish();
            return;
        }
        if (Double.isNaN(hero.x) || !FreeWalk.fits(map, hero.x, hero.y)) {
            double[] spawn = spawn(map);
            hero.x = spawn[0];
            hero.y = spawn[1];
        }
        p.send(GamePacketType.MAP_TILES, map.tilesPayload());
        p.send(GamePacketType.MAP_DETAILS, map.details);
        p.send(GamePacketType.WORLD_ENTERED, "map=" + map.id + ";x=" + fmt(hero.x) + ";y=" + fmt(hero.y));
        p.send(GamePacketType.CHARACTER_SHEET, sheet(hero));
        p.send(GamePacketType.INVENTORY_SNAPSHOT, inventory(hero));
        p.send(GamePacketType.EQUIPMENT_SNAPSHOT, equipment(hero));
        p.send(GamePacketType.PLAYER_EQUIPMENT, "accountId=" + p.account.id + appearance(hero));
        for (String npc : map.npcs) p.send(GamePacketType.NPC_ENTERED, npc);
        play.entered(p, map);
        for (Player other : online.values())
            if (other != p && other.entered && other.hero.map.equals(hero.map)) {
                p.send(GamePacketType.PLAYER_ENTERED, playerPayload(other));
                other.send(GamePacketType.PLAYER_ENTERED, playerPayload(p));
            }
        p.entered = true;
        p.route = null;
        p.impulse = 0;
        world.arrived(p);
        log(p.who() + " entered " + map.id + " at " + fmt(hero.x) + "," + fmt(hero.y));
    }

    double[] spawn(StandInMap map) {
        String spawn = data.getProperty("world.spawn", "map").trim();
        if (!map.id.equals(data.getProperty("world.map", "valoria")) || spawn.equals("map")) return map.nearestOpen(map.spawnX, map.spawnY);
        String[] xy = spawn.split(",");
        return map.nearestOpen(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
    }

    void leave(Player p) {
        if (p.account == null || online.get(p.account.id) != p) return;
        online.remove(p.account.id);
        if (p.entered)
            toMap(p.hero.map, GamePacketType.PLAYER_LEFT, Long.toString(p.account.id));
        p.entered = false;
        log(p.who() + " left");
    }

    // ---------------------------------------------------------------- movement

    /** "dx=;dy=" walks a little while a key is held, "x=;y=" sets a goal, "stop" halts. */
    void move(Player p, String body) {
        if (body.equals("stop")) { p.route = null; p.impulse = 0; return; }
        Map<String, String> v = WorldModel.values(body);
        if (v.containsKey("dx")) {
            double dx = Double.parseDouble(v.get("dx")), dy = Double.parseDouble(v.get("dy")), length = Math.hypot(dx, dy);
            if (!(length > 1e-6) || Double.isInfinite(length)) return;
            p.ux = dx / length;
            p.uy = dy / length;
            p.impulse = Math.min(2 * IMPULSE, p.impulse + IMPULSE);
            p.route = null;
        } else if (v.containsKey("x")) {
            StandInMap map = loadedMaps.get(p.hero.map);
            double gx = Double.parseDouble(v.get("x")), gy = Double.parseDouble(v.get("y"));
            if (!Double.isFinite(gx) || !Double.isFinite(gy)) return;
            gx = Math.max(0, Math.min(map.width - 1, gx));
            gy = Math.max(0, Math.min(map.height - 1, gy));
            double[] route = FreeWalk.route(map, map.width, map.height, p.hero.x, p.hero.y, gx, gy);
            p.impulse = 0;
            p.stuck = 0;
            // A blocked goal becomes the nearest open tile, which is where the route ends.
            p.route = route.length == 0 ? null : route;
            if (p.route != null) { p.gx = route[route.length - 2]; p.gy = route[route.length - 1]; }
        }
    }

    void tick() {
        long now = System.currentTimeMillis();
        tickets.values().removeIf(t -> t.expires < now);
        for (Player p : online.values()) if (p.entered) step(p, TICK);
        world.tick();
        play.tick(now);
    }

    void step(Player p, double dt) {
        Hero hero = p.hero;
        StandInMap map = loadedMaps.get(hero.map);
        double ox = hero.x, oy = hero.y, dx = 0, dy = 0;
        if (p.impulse > 0) {
            double time = Math.min(dt, p.impulse);
            p.impulse -= time;
            dx = p.ux * SPEED * time;
            dy = p.uy * SPEED * time;
        } else if (p.route != null) {
            if (Math.hypot(p.gx - hero.x, p.gy - hero.y) < 0.08) { p.route = null; return; }
            double[] aim = new double[2];
            FreeWalk.aim(map, hero.x, hero.y, p.gx, p.gy, p.route, aim);
            double ax = aim[0] - hero.x, ay = aim[1] - hero.y, distance = Math.hypot(ax, ay);
            if (distance < 1e-4) { p.route = null; return; }
            double length = Math.min(distance, SPEED * dt);
            dx = ax / distance * length;
            dy = ay / distance * length;
        }
        if (dx == 0 && dy == 0) return;
        double[] next = FreeWalk.slide(map, hero.x, hero.y, dx, dy);
        hero.x = next[0];
        hero.y = next[1];
        if (hero.x == ox && hero.y == oy) {
            if (p.route != null && ++p.stuck > 10) p.route = null;
            return;
        }
        String position = p.account.id + ";x=" + fmt(hero.x) + ";y=" + fmt(hero.y);
        toMap(hero.map, GamePacketType.PLAYER_POSITION, position);
        world.stepped(p);
    }

    // ---------------------------------------------------------------- payloads

    void sheetRequest(Player p, String body) {
        if (body.isEmpty() || body.equals(Long.toString(p.account.id))) { p.send(GamePacketType.CHARACTER_SHEET, sheet(p.hero)); return; }
        Player other = online.get(parseId(body));
        // A sheet with accountId is the inspected player's; the client keeps it apart from its own.
        if (other != null && other.entered) p.send(GamePacketType.CHARACTER_SHEET, "accountId=" + other.account.id + ";" + sheet(other.hero));
    }

    String sheet(Hero hero) {
        return "characterId=" + hero.id + ";name=" + hero.name + ";level=" + hero.level + ";levelExperience=" + hero.xp
                + ";nextLevelExperience=" + 100 * hero.level + ";hp=" + hero.hp + ";maxHp=" + hero.maxHp + ";gold=" + hero.gold
                + ";class=" + hero.cls + ";className=" + data.getProperty("class." + hero.cls, hero.cls) + ";vocation=NONE;range=1" + progress.sheet(hero);
    }

    /** A data-file entry "k=v;k=v" as a map (empty when the key is missing). */
    Map<String, String> entry(String key) { return WorldModel.values(data.getProperty(key, "")); }

    /** Sends to every player in the world on that map. */
    void toMap(String map, GamePacketType type, String payload) {
        for (Player other : online.values()) if (other.entered && other.hero.map.equals(map)) other.send(type, payload);
    }

    static String inventory(Hero hero) {
        StringBuilder text = new StringBuilder("capacity=20");
        for (Item item : hero.bag) text.append(";").append(row(item));
        return text.toString();
    }

    static String equipment(Hero hero) {
        List<String> rows = new ArrayList<>();
        for (Item item : hero.worn.values()) rows.add(row(item));
        return String.join(";", rows);
    }

    static String row(Item item) {
        return "slot=" + item.slot + ",id=" + item.id + ",definition=" + item.definition + ",name=" + item.name + ",quantity=" + item.quantity + ",disposition=" + item.disposition;
    }

    static String appearance(Hero hero) {
        StringBuilder text = new StringBuilder(";gender=" + hero.gender);
        Map<String, String> keys = Map.of("HEAD", "head", "ARMOR", "armor", "BOOTS", "boots", "WEAPON", "weapon", "OFF_HAND", "offHand", "AMULET", "amulet");
        hero.worn.forEach((slot, item) -> { if (keys.containsKey(slot)) text.append(';').append(keys.get(slot)).append('=').append(item.definition); });
        return text.toString();
    }

    static String playerPayload(Player p) {
        return p.account.id + ";x=" + fmt(p.hero.x) + ";y=" + fmt(p.hero.y) + ";name=" + p.hero.name
                + ";hp=" + p.hero.hp + ";maxHp=" + p.hero.maxHp + appearance(p.hero);
    }

    static String fmt(double value) { return String.format(Locale.ROOT, "%.3f", value); }
}
