// Part of the plain stand-in for the game's servers (see StandInServer.java); not the real server.
// The world around the character: fast travel and portals, events and the world boss, the cat,
// secret sites, landmarks and contracts, realm nodes and obelisks, loot history, the two-rune
// forge, the besieged route, houses, home crafting, trophies and reputation rewards. Everything
// is built from the request, the per-player state below and the data file (travel., event.,
// boss., cat., secret., landmark., contract., region., realm., dungeon., siege., housing.,
// decoration., reward. keys); maps, portals, secret sites, nodes and houses come from the
// client's own maps/*.json.

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import pl.elnevex.migration.core.FreeWalk;
import pl.elnevex.protocol.GamePacketType;

final class StandInWorld {
    /** What one character has done in the world; kept on its Hero across reconnects. */
    static final class Deeds {
        final Set<String> secrets = new HashSet<>(), landmarks = new HashSet<>(), rewards = new HashSet<>();
        final Map<String, String> contracts = new HashMap<>();      // contract -> ACTIVE|READY|CLAIMED
        final Map<String, Integer> progress = new HashMap<>(), reputation = new HashMap<>();
        final Map<String, long[]> trophies = new LinkedHashMap<>(); // boss -> {wins, obtainedAt, victoryNo, claimed}
        String outfit = "", portal = "";
    }

    static final class Boss { String id, map; Map<String, String> v; int hp, maxHp; long diedAt; }
    static final class House { String id, name; StandInServer.Hero owner; final Map<String, String> guests = new LinkedHashMap<>(); final List<String[]> items = new ArrayList<>(); }
    record Timed(long at, Runnable action) {}

    final StandInServer s;
    final Map<String, Boss> bosses = new LinkedHashMap<>();
    final Map<String, House> houses = new LinkedHashMap<>();
    final Map<String, Integer> catMood = new HashMap<>();
    final Map<String, JsonValue> parsedDetails = new HashMap<>();
    final Map<String, Long> cooldowns = new HashMap<>();           // node or obelisk id -> free again at
    final Map<StandInServer.Player, Long> ready = new LinkedHashMap<>();
    final List<Timed> timers = new ArrayList<>();
    final Map<String, String> siege = new LinkedHashMap<>();
    final Set<StandInServer.Player> escort = new HashSet<>();
    String ballNpc = "", ballOwner = "";
    double ballX = Double.NaN, ballY;
    int dungeonStage, houseSlots;
    long dungeonUntil, runeAt, dungeonShield;
    StandInServer.Player runeBy;

    StandInWorld(StandInServer s) { this.s = s; }

    int num(Map<String, String> v, String key, int fallback) { return Integer.parseInt(v.getOrDefault(key, "" + fallback)); }

    /** Ids of data-file entries "<prefix>.<id>=..." in file order of their ids. */
    List<String> ids(String prefix) {
        List<String> ids = new ArrayList<>();
        for (String key : new TreeMap<>(s.data).keySet().stream().map(Object::toString).toList())
            if (key.startsWith(prefix + ".") && !key.substring(prefix.length() + 1).contains(".")) ids.add(key.substring(prefix.length() + 1));
        return ids;
    }

    /** A map's MAP_DETAILS, parsed once (walking checks its portals on every step). */
    JsonValue details(String map) {
        JsonValue parsed = parsedDetails.get(map);
        if (parsed != null) return parsed;
        try { parsed = new JsonReader().parse(s.map(map).details); } catch (IOException missing) { return new JsonValue(JsonValue.ValueType.object); }
        parsedDetails.put(map, parsed);
        return parsed;
    }

    static JsonValue list(JsonValue details, String name) {
        JsonValue list = details.get(name);
        return list == null ? null : list.child;
    }

    void notice(StandInServer.Player p, String event, String message) { p.send(GamePacketType.EVENT_STARTED, "event=" + event + ";message=" + message); }

    // ---------------------------------------------------------------- hooks from StandInServer

    /** A map was loaded: its cats join its NPCs. */
    void loaded(StandInMap map) {
        for (String cat : ids("cat")) {
            Map<String, String> v = s.entry("cat." + cat);
            if (map.id.equals(v.get("map"))) map.npcs.add(cat + ";type=CAT;name=" + v.get("name") + ";x=" + v.get("x") + ";y=" + v.get("y") + ";direction=DOWN");
        }
    }

    /** The player is on a map (entered the world, travelled, or went through a portal). */
    void arrived(StandInServer.Player p) {
        for (Boss boss : bosses()) if (boss.map.equals(p.hero.map) && boss.hp > 0) p.send(GamePacketType.BOSS_ENTERED, bossPayload(boss));
        for (String cat : ids("cat")) if (p.hero.map.equals(s.entry("cat." + cat).get("map"))) {
            p.send(GamePacketType.CAT_MOOD_STATE, mood(cat, ""));
            p.send(GamePacketType.CAT_PLAY_STATE, ball(cat, "READY", ballX(cat), ballY(cat), ""));
        }
        if (p.hero.map.equals("besieged_route")) siege(p, "list", "");   // the wagon stands on the route for everyone who arrives
    }

    void tick() {
        long now = System.currentTimeMillis();
        List<Timed> due = new ArrayList<>();
        for (Iterator<Timed> it = timers.iterator(); it.hasNext(); ) { Timed t = it.next(); if (t.at <= now) { due.add(t); it.remove(); } }
        due.forEach(t -> t.action.run());
    }

    void later(long ms, Runnable action) { timers.add(new Timed(System.currentTimeMillis() + ms, action)); }

    /** After each step: a portal under the character takes it to the portal's map. */
    void stepped(StandInServer.Player p) {
        StandInServer.Hero hero = p.hero;
        String here = "";
        for (JsonValue portal = list(details(hero.map), "portals"); portal != null; portal = portal.next)
            if (portal.getInt("x") == FreeWalk.tile(hero.x) && portal.getInt("y") == FreeWalk.tile(hero.y)) {
                here = portal.getInt("x") + "," + portal.getInt("y");
                if (here.equals(hero.deeds.portal)) return;         // refused once; step off and on again to retry
                hero.deeds.portal = here;
                String target = portal.getString("target", "");
                int level = portal.getInt("minLevel", 1);
                House house = houses().get(target.replace("haven_", ""));
                if (hero.level < level) p.send(GamePacketType.ERROR, "Przejście wymaga poziomu " + level + ".");
                else if (house != null && house.owner != hero && !house.guests.containsKey(hero.name)) p.send(GamePacketType.ERROR, "Ten dom nie należy do ciebie.");
                else if (!travel(p, target)) p.send(GamePacketType.ERROR, "Przejście jest zamknięte.");
                return;
            }
        hero.deeds.portal = here;
    }

    /** Puts the player on another map, at that map's spawn; false when the map is not available. */
    boolean travel(StandInServer.Player p, String mapId) {
        StandInMap map;
        try { map = s.map(mapId); } catch (IOException missing) { return false; }
        for (StandInServer.Player o : s.online.values())
            if (o != p && o.entered && o.hero.map.equals(p.hero.map)) o.send(GamePacketType.PLAYER_LEFT, Long.toString(p.account.id()));
        p.hero.map = map.id;
        double[] at = map.nearestOpen(map.spawnX, map.spawnY);
        p.hero.x = at[0];
        p.hero.y = at[1];
        p.route = null;
        p.impulse = 0;
        p.hero.deeds.portal = "";
        p.send(GamePacketType.MAP_TILES, map.tilesPayload());
        p.send(GamePacketType.MAP_DETAILS, map.details);
        p.send(GamePacketType.MAP_CHANGED, "map=" + map.id + ";x=" + StandInServer.fmt(at[0]) + ";y=" + StandInServer.fmt(at[1]));
        for (String npc : map.npcs) p.send(GamePacketType.NPC_ENTERED, npc);
        s.play.entered(p, map);
        for (StandInServer.Player other : s.online.values())
            if (other != p && other.entered && other.hero.map.equals(map.id)) {
                p.send(GamePacketType.PLAYER_ENTERED, StandInServer.playerPayload(other));
                other.send(GamePacketType.PLAYER_ENTERED, StandInServer.playerPayload(p));
            }
        arrived(p);
        StandInServer.log(p.who() + " moved to " + map.id);
        return true;
    }

    // ---------------------------------------------------------------- fast travel

    void travelList(StandInServer.Player p) {
        List<String> routes = new ArrayList<>();
        for (String id : ids("travel")) {
            Map<String, String> v = s.entry("travel." + id);
            if (!v.get("map").equals(p.hero.map)) routes.add(id + ",cost=" + v.get("cost") + ",level=" + v.get("level") + ",map=" + v.get("map"));
        }
        p.send(GamePacketType.FAST_TRAVEL_LIST, String.join("|", routes));
    }

    void travelRequest(StandInServer.Player p, String route) {
        Map<String, String> v = s.entry("travel." + route);
        int cost = num(v, "cost", 0), level = num(v, "level", 1);
        String result = "route=" + route + ";gold=" + p.hero.gold + ";message=";
        if (v.isEmpty() || v.get("map").equals(p.hero.map)) p.send(GamePacketType.FAST_TRAVEL_RESULT, result + "Nie ma takiej trasy stąd.");
        else if (p.hero.level < level) p.send(GamePacketType.FAST_TRAVEL_RESULT, result + "Trasa wymaga poziomu " + level + ".");
        else if (p.hero.gold < cost) p.send(GamePacketType.FAST_TRAVEL_RESULT, result + "Za mało złota: podróż kosztuje " + cost + ".");
        else {
            p.hero.gold -= cost;
            p.send(GamePacketType.FAST_TRAVEL_RESULT, "route=" + route + ";map=" + v.get("map") + ";gold=" + p.hero.gold + ";message=Podróż do " + v.get("map") + " za " + cost + " złota.");
            if (!travel(p, v.get("map"))) p.send(GamePacketType.ERROR, "Mapa " + v.get("map") + " jest niedostępna.");
        }
    }

    // ---------------------------------------------------------------- events and the world boss

    List<Boss> bosses() {
        for (String id : ids("boss")) bosses.computeIfAbsent(id, key -> {
            Boss boss = new Boss();
            boss.id = key; boss.v = s.entry("boss." + key); boss.map = boss.v.get("map");
            boss.hp = boss.maxHp = num(boss.v, "hp", 100);
            return boss;
        });
        long now = System.currentTimeMillis();
        for (Boss boss : bosses.values())      // a dead boss comes back after its respawn seconds
            if (boss.hp <= 0 && now - boss.diedAt > 1000L * num(boss.v, "respawn", 120)) {
                boss.hp = boss.maxHp;
                s.toMap(boss.map, GamePacketType.BOSS_ENTERED, bossPayload(boss));
            }
        return List.copyOf(bosses.values());
    }

    String bossPayload(Boss boss) {
        return boss.id + ";type=" + boss.v.get("type") + ";name=" + boss.v.get("name") + ";x=" + boss.v.get("x") + ";y=" + boss.v.get("y")
                + ";hp=" + boss.hp + ";maxHp=" + boss.maxHp + ";phase=" + phase(boss);
    }

    static String phase(Boss boss) { return boss.hp * 4 <= boss.maxHp ? "FRENZY" : boss.hp * 2 <= boss.maxHp ? "ENRAGED" : "NORMAL"; }

    void eventList(StandInServer.Player p) {
        List<String> rows = new ArrayList<>();
        for (String id : ids("event")) {
            Map<String, String> v = s.entry("event." + id);
            Boss boss = bosses.get(v.getOrDefault("boss", ""));
            String state = boss == null ? v.getOrDefault("when", "") : boss.hp > 0 ? "aktywny" : "pokonany";
            rows.add("event=" + id + ",name=" + v.get("name") + ",map=" + v.get("map") + ",state=" + state);
        }
        p.send(GamePacketType.EVENT_LIST, String.join(";", rows));
        arrived(p);
    }

    void bossAttack(StandInServer.Player p, String id) {
        Boss boss = bosses().stream().filter(b -> b.id.equals(id) && b.hp > 0).findFirst().orElse(null);
        if (boss == null) { p.send(GamePacketType.ERROR, "No active world boss"); return; }
        if (!boss.map.equals(p.hero.map)) { p.send(GamePacketType.ERROR, "Boss is on another map"); return; }
        double bx = num(boss.v, "x", 0), by = num(boss.v, "y", 0);
        if (Math.max(Math.abs(bx - p.hero.x), Math.abs(by - p.hero.y)) > 1.5) { p.send(GamePacketType.ERROR, "Boss is out of range"); return; }
        String before = phase(boss);
        int damage = Math.min(boss.hp, num(boss.v, "hit", 10));
        boss.hp -= damage;
        s.toMap(boss.map, GamePacketType.BOSS_DAMAGED, "id=" + boss.id + ";damage=" + damage + ";hp=" + boss.hp + ";maxHp=" + boss.maxHp + ";attacker=" + p.account.id());
        if (boss.hp <= 0) { bossDied(boss, p); return; }
        if (!phase(boss).equals(before)) {
            s.toMap(boss.map, GamePacketType.BOSS_PHASE_CHANGED, "id=" + boss.id + ";phase=" + phase(boss));
            // A changed phase is announced by a slam on the attacker's spot: a warning, then the impact.
            String slam = "event=dragon_slam;boss=" + boss.id + ";x=" + StandInServer.fmt(p.hero.x) + ";y=" + StandInServer.fmt(p.hero.y) + ";radius=2;durationMs=2500";
            s.toMap(boss.map, GamePacketType.EVENT_STARTED, slam + ";stage=warning;message=" + boss.v.get("name") + " bierze zamach — zejdź z kręgu!");
            later(2500, () -> s.toMap(boss.map, GamePacketType.EVENT_STARTED, slam + ";stage=impact"));
        }
    }

    void bossDied(Boss boss, StandInServer.Player killer) {
        boss.diedAt = System.currentTimeMillis();
        s.toMap(boss.map, GamePacketType.BOSS_DIED, boss.id + ";id=" + boss.id);
        s.toMap(boss.map, GamePacketType.EVENT_ENDED, "event=" + boss.id + ";message=" + boss.v.get("name") + " pokonany przez " + killer.hero.name + "!");
        // Everyone on the map counts a victory; the first one earns the boss trophy.
        for (StandInServer.Player o : s.online.values()) if (o.entered && o.hero.map.equals(boss.map)) {
            long[] t = o.hero.deeds.trophies.computeIfAbsent(boss.id, k -> new long[] {0, 0, 0, 0});
            if (t[0]++ == 0) { t[1] = boss.diedAt; t[2] = 1; }
        }
    }

    // ---------------------------------------------------------------- the cat

    double ballX(String cat) { return ballNpc.equals(cat) ? ballX : num(s.entry("cat." + cat), "x", 0) + 1.5; }

    double ballY(String cat) { return ballNpc.equals(cat) ? ballY : num(s.entry("cat." + cat), "y", 0) + 0.5; }

    String mood(String cat, String petter) {
        int score = catMood.getOrDefault(cat, 50);
        String name = "";
        for (String band : s.data.getProperty("moods.cat", "0:Spokojny").split("\\|"))
            if (score >= Integer.parseInt(band.split(":")[0])) name = band.split(":")[1];
        return "npc=" + cat + ";score=" + score + ";moodName=" + name + (petter.isEmpty() ? ";petDurationMs=0" : ";petter=" + petter + ";petDurationMs=1800");
    }

    static String ball(String cat, String phase, double x, double y, String more) {
        return "phase=" + phase + ";npc=" + cat + ";x=" + StandInServer.fmt(x) + ";y=" + StandInServer.fmt(y) + more;
    }

    void pet(StandInServer.Player p, String cat) {
        Map<String, String> v = s.entry("cat." + cat);
        if (!p.hero.map.equals(v.get("map"))) return;
        if (Math.max(Math.abs(num(v, "x", 0) - p.hero.x), Math.abs(num(v, "y", 0) - p.hero.y)) > 2.5) { p.send(GamePacketType.ERROR, "Podejdź bliżej do kota."); return; }
        catMood.put(cat, Math.min(100, catMood.getOrDefault(cat, 50) + 10));
        s.toMap(p.hero.map, GamePacketType.CAT_MOOD_STATE, mood(cat, Long.toString(p.account.id())));
    }

    /** begin picks the ball up, drop throws it: the cat fetches it and brings it back next to itself. */
    void ballMove(StandInServer.Player p, Map<String, String> v) {
        String cat = ids("cat").stream().filter(c -> p.hero.map.equals(s.entry("cat." + c).get("map"))).findFirst().orElse("");
        if (cat.isEmpty()) return;
        String action = v.getOrDefault("action", "");
        double fromX = ballX(cat), fromY = ballY(cat);
        if (action.equals("begin")) { ballOwner = p.account.id() + ""; return; }
        if (!action.equals("drop") || !ballOwner.equals(p.account.id() + "")) {
            ballOwner = "";
            p.send(GamePacketType.CAT_PLAY_STATE, ball(cat, "READY", fromX, fromY, ""));
            return;
        }
        int x = Integer.parseInt(v.get("x")), y = Integer.parseInt(v.get("y"));
        StandInMap map = s.loadedMaps.get(p.hero.map);
        if (!map.open(x, y) || Math.hypot(x + 0.5 - fromX, y + 0.5 - fromY) > 8) {
            p.send(GamePacketType.CAT_PLAY_STATE, ball(cat, "READY", fromX, fromY, ""));
            p.send(GamePacketType.ERROR, "Piłka nie doleci tam — rzuć ją na wolne pole w pobliżu kota.");
            return;
        }
        String owner = ";owner=" + p.account.id(), where = p.hero.map;
        Map<String, String> home = s.entry("cat." + cat);
        ballNpc = cat; ballX = x + 0.5; ballY = y + 0.5;
        s.toMap(where, GamePacketType.CAT_PLAY_STATE, ball(cat, "THROWN", ballX, ballY, owner + ";fromX=" + StandInServer.fmt(fromX) + ";fromY=" + StandInServer.fmt(fromY) + ";durationMs=650"));
        later(700, () -> {
            s.toMap(where, GamePacketType.CAT_PLAY_STATE, ball(cat, "FETCHING", ballX, ballY, owner));
            s.toMap(where, GamePacketType.NPC_ENTERED, cat + ";type=CAT;name=" + home.get("name") + ";x=" + x + ";y=" + y + ";durationMs=1500");
        });
        later(3000, () -> {
            s.toMap(where, GamePacketType.CAT_PLAY_STATE, ball(cat, "RETURNING", ballX, ballY, owner));
            s.toMap(where, GamePacketType.NPC_ENTERED, cat + ";type=CAT;name=" + home.get("name") + ";x=" + home.get("x") + ";y=" + home.get("y") + ";durationMs=1500");
        });
        later(5000, () -> {
            ballNpc = ""; ballOwner = "";
            s.toMap(where, GamePacketType.CAT_PLAY_STATE, ball(cat, "READY", ballX(cat), ballY(cat), owner));
            catMood.put(cat, Math.min(100, catMood.getOrDefault(cat, 50) + 5));
            s.toMap(where, GamePacketType.CAT_MOOD_STATE, mood(cat, ""));
        });
    }

    // ---------------------------------------------------------------- EXPLORATION_REQUEST

    /** `<siteId>;` shows the riddle of a secret site on this map, `<siteId>;<answer>` answers it. */
    void secret(StandInServer.Player p, String[] f) {
        JsonValue site = list(details(p.hero.map), "secrets");
        while (site != null && !site.getString("id", "").equals(f[0])) site = site.next;
        Map<String, String> v = s.entry("secret." + f[0]);
        if (site == null || v.isEmpty()) return;
        boolean done = p.hero.deeds.secrets.contains(f[0]);
        String head = "id=" + f[0] + ";name=" + StandInMap.clean(site.getString("name", f[0])) + ";question=" + v.get("question") + ";options=" + v.get("options");
        if (done || f.length < 2 || f[1].isEmpty()) { p.send(GamePacketType.EXPLORATION_RESULT, head + ";done=" + done + (done ? ";message=Skarb został już zabrany." : "")); return; }
        if (!f[1].equals(v.get("answer"))) { p.send(GamePacketType.EXPLORATION_RESULT, head + ";done=false;message=To nie ta odpowiedź. Skrzynia pozostaje zamknięta."); return; }
        p.hero.deeds.secrets.add(f[0]);
        p.hero.gold += num(v, "gold", 0);
        p.send(GamePacketType.EXPLORATION_RESULT, head + ";done=true;gold=" + p.hero.gold + ";message=Skrzynia otwarta! Znajdujesz " + num(v, "gold", 0) + " złota.");
    }

    void explore(StandInServer.Player p, String[] f) {
        String what = f.length > 1 ? f[1] : "list", arg = f.length > 2 ? f[2] : "";
        switch (f[0]) {
            case "discover" -> { if (what.equals("visit")) visit(p, arg); landmarks(p); board(p); }
            case "board" -> contract(p, what, arg);
            case "realm" -> realm(p, what, arg);
            case "loot" -> loot(p);
            case "dungeon" -> dungeon(p, what, arg);
            case "siege" -> siege(p, what, arg);
            case "housing" -> housing(p, f);
            case "collection" -> collection(p, what, arg);
            default -> { }
        }
    }

    // ---------------------------------------------------------------- discoveries and contracts

    void landmarks(StandInServer.Player p) {
        StringBuilder text = new StringBuilder("event=discovery_state;map=" + p.hero.map);
        for (String id : ids("landmark")) {
            Map<String, String> v = s.entry("landmark." + id);
            if (v.get("map").equals(p.hero.map))
                text.append(";landmark=").append(id).append(",name=").append(v.get("name")).append(",x=").append(v.get("x")).append(",y=").append(v.get("y"))
                        .append(",level=").append(v.getOrDefault("level", "1")).append(",done=").append(p.hero.deeds.landmarks.contains(id));
        }
        p.send(GamePacketType.EVENT_STARTED, text.toString());
    }

    void visit(StandInServer.Player p, String id) {
        Map<String, String> v = s.entry("landmark." + id);
        if (v.isEmpty() || !v.get("map").equals(p.hero.map)) return;
        if (Math.max(Math.abs(num(v, "x", 0) - p.hero.x), Math.abs(num(v, "y", 0) - p.hero.y)) > 2.5) { p.send(GamePacketType.ERROR, "Podejdź bliżej do miejsca."); return; }
        if (!p.hero.deeds.landmarks.add(id)) { p.send(GamePacketType.ERROR, "To miejsce jest już odkryte."); return; }
        // A visit advances every active scouting contract.
        p.hero.deeds.contracts.forEach((contract, state) -> {
            Map<String, String> c = s.entry("contract." + contract);
            if (state.equals("ACTIVE") && "SCOUT".equals(c.get("objective"))) progress(p, contract, c);
        });
        notice(p, "discovery", "Odkryto: " + v.get("name") + ".");
    }

    void progress(StandInServer.Player p, String contract, Map<String, String> c) {
        int done = p.hero.deeds.progress.merge(contract, 1, Integer::sum);
        if (done >= num(c, "required", 1)) p.hero.deeds.contracts.put(contract, "READY");
    }

    void contract(StandInServer.Player p, String what, String id) {
        Map<String, String> c = s.entry("contract." + id);
        Map<String, String> states = p.hero.deeds.contracts;
        if (what.equals("accept") && !c.isEmpty() && !states.containsKey(id) && p.hero.level >= num(c, "level", 1)) states.put(id, "ACTIVE");
        else if (what.equals("claim") && "READY".equals(states.get(id))) {
            states.put(id, "CLAIMED");
            p.hero.gold += num(c, "gold", 0);
            p.hero.deeds.reputation.merge(c.get("region"), num(c, "reputation", 0), Integer::sum);
            p.send(GamePacketType.GOLD_BALANCE, "gold=" + p.hero.gold);
            notice(p, "contract", "Nagroda za „" + c.get("name") + "”: " + c.get("gold") + " złota i " + c.get("reputation") + " reputacji.");
        } else if (!what.equals("list")) p.send(GamePacketType.ERROR, "Tego zlecenia nie można teraz " + (what.equals("claim") ? "odebrać." : "przyjąć."));
        board(p);
    }

    void board(StandInServer.Player p) {
        Deeds d = p.hero.deeds;
        StringBuilder text = new StringBuilder("event=adventure_board;discovered=" + d.landmarks.size() + ";total=" + ids("landmark").size());
        for (String id : ids("contract")) {
            Map<String, String> c = s.entry("contract." + id);
            int level = num(c, "level", 1);
            text.append(";contract=").append(id).append(",name=").append(c.get("name")).append(",weekly=").append(c.getOrDefault("weekly", "false"))
                    .append(",objective=").append(c.get("objective")).append(",required=").append(c.get("required"))
                    .append(",progress=").append(d.progress.getOrDefault(id, 0)).append(",state=").append(d.contracts.getOrDefault(id, "AVAILABLE"))
                    .append(",region=").append(c.get("region")).append(",xp=").append(c.get("xp")).append(",gold=").append(c.get("gold"))
                    .append(",reputation=").append(c.get("reputation")).append(p.hero.level < level ? ",locked=Wymagany poziom " + level : "");
        }
        for (String region : ids("region"))
            text.append(";reputation=").append(region).append(",name=").append(s.data.getProperty("region." + region)).append(",points=")
                    .append(d.reputation.getOrDefault(region, 0)).append(",rank=").append(rank(d.reputation.getOrDefault(region, 0)));
        p.send(GamePacketType.EVENT_STARTED, text.toString());
    }

    static String rank(int points) { return points >= 600 ? "Bohater" : points >= 300 ? "Obrońca" : points >= 100 ? "Przyjaciel" : "Nieznajomy"; }

    // ---------------------------------------------------------------- realm nodes, obelisks, loot

    void realm(StandInServer.Player p, String what, String id) {
        JsonValue details = details(p.hero.map);
        long now = System.currentTimeMillis();
        if (what.equals("gather") || what.equals("obelisk")) {
            JsonValue node = list(details, what.equals("gather") ? "resourceNodes" : "obelisks");
            while (node != null && !node.getString("id", "").equals(id)) node = node.next;
            if (node == null) return;
            long left = (cooldowns.getOrDefault(id, 0L) - now + 999) / 1000;
            String name = StandInMap.clean(node.getString("name", id));
            if (Math.max(Math.abs(node.getInt("x") - p.hero.x), Math.abs(node.getInt("y") - p.hero.y)) > 1.5) notice(p, "realm_warning", "Podejdź do " + name + " na jedno pole.");
            else if (left > 0) notice(p, "realm_warning", name + " odnawia się jeszcze " + left + " s.");
            else if (what.equals("gather")) {
                cooldowns.put(id, now + 1000L * Integer.parseInt(s.data.getProperty("realm.cooldown", "180")));
                StandInServer.Item item = s.item(id.replaceAll("_[0-9]+$", ""), name, 1);
                item.slot = Integer.toString(p.hero.bag.size());
                p.hero.bag.add(item);
                p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
                notice(p, "realm_gather", "Wydobyto: " + name + " ×1.");
            } else {
                cooldowns.put(id, now + 1000L * Integer.parseInt(s.data.getProperty("realm.obeliskSeconds", "20")));
                notice(p, "realm_gather", name + " wyłączony.");
            }
        }
        StringBuilder nodes = new StringBuilder("event=realm_nodes"), obelisks = new StringBuilder("event=realm_obelisks");
        for (JsonValue n = list(details, "resourceNodes"); n != null; n = n.next)
            nodes.append(";node=").append(n.getString("id")).append(",name=").append(StandInMap.clean(n.getString("name", ""))).append(",x=").append(n.getInt("x"))
                    .append(",y=").append(n.getInt("y")).append(",level=").append(s.data.getProperty("realm.level", "1")).append(",remainingSeconds=").append(left(n.getString("id"), now));
        for (JsonValue n = list(details, "obelisks"); n != null; n = n.next)
            obelisks.append(";obelisk=").append(n.getString("id")).append(",name=").append(StandInMap.clean(n.getString("name", ""))).append(",x=").append(n.getInt("x"))
                    .append(",y=").append(n.getInt("y")).append(",remainingSeconds=").append(left(n.getString("id"), now));
        p.send(GamePacketType.EVENT_STARTED, nodes.toString());
        p.send(GamePacketType.EVENT_STARTED, obelisks.toString());
    }

    long left(String id, long now) { return Math.max(0, (cooldowns.getOrDefault(id, 0L) - now + 999) / 1000); }

    void loot(StandInServer.Player p) {
        StringBuilder text = new StringBuilder("event=loot_history");
        int n = 0;
        for (StandInServer.Item item : p.hero.looted)
            text.append(";entry=").append(++n).append(",owner=").append(p.hero.name).append(",item=").append(item.name).append(",quantity=").append(item.quantity).append(",outcome=do plecaka");
        p.send(GamePacketType.EVENT_STARTED, text.toString());
    }

    // ---------------------------------------------------------------- the two-rune forge

    void dungeon(StandInServer.Player p, String what, String arg) {
        Map<String, String> v = s.entry("dungeon");
        long now = System.currentTimeMillis();
        ready.values().removeIf(until -> until < now);
        ready.keySet().removeIf(o -> o.closed || !o.entered);
        if (dungeonStage > 0 && (now > dungeonUntil || ready.isEmpty())) dungeonStage = 0;
        switch (what) {
            case "ready" -> {
                if (p.hero.level < num(v, "minLevel", 15) || p.hero.cls.equals("NOVICE")) p.send(GamePacketType.ERROR, "Kuźnia wymaga poziomu " + num(v, "minLevel", 15) + " i wybranej profesji.");
                else if (dungeonStage == 0) ready.put(p, now + 60_000);
            }
            case "start" -> {
                if (ready.size() < 2 || ready.keySet().iterator().next() != p) p.send(GamePacketType.ERROR, "Wyprawę zaczyna lider, gdy gotowe są 2-4 osoby.");
                else {
                    // The waves of stages 1-3 are fought with issue 7's combat; the stand-in opens at the rune stage.
                    dungeonStage = 4;
                    dungeonUntil = now + 1000L * num(v, "seconds", 1500);
                    for (StandInServer.Player o : List.copyOf(ready.keySet())) { ready.put(o, Long.MAX_VALUE); travel(o, v.getOrDefault("map", "skyforge_trial")); }
                }
            }
            case "rune" -> {
                if (dungeonStage != 4 || !ready.containsKey(p)) return;
                if (runeBy != null && runeBy != p && now - runeAt <= 5000) {
                    runeBy = null;
                    dungeonShield = now + 8000;
                    for (StandInServer.Player o : ready.keySet()) notice(o, "dungeon", "Osłona strażnika opada na 8 s!");
                } else { runeBy = p; runeAt = now; notice(p, "dungeon", "Runa " + (arg.equals("left") ? "lewa" : "prawa") + " świeci. Druga osoba ma 5 s."); }
            }
            case "leave" -> {
                boolean inside = ready.remove(p) != null && dungeonStage > 0;
                if (inside) { travel(p, s.data.getProperty("world.map", "valoria")); if (ready.isEmpty()) dungeonStage = 0; }
            }
            default -> { }
        }
        StringBuilder rows = new StringBuilder();
        for (StandInServer.Player o : ready.keySet()) rows.append(";ready=").append(o.account.id()).append(",name=").append(o.hero.name).append(",confirmed=true");
        for (StandInServer.Player o : s.online.values())
            if (o.entered && (o == p || ready.containsKey(o)))
                o.send(GamePacketType.EVENT_STARTED, "event=dungeon_state;stage=" + dungeonStage + ";enemies=" + (dungeonStage == 4 ? 1 : 0)
                        + ";remainingSeconds=" + (dungeonStage > 0 ? (dungeonUntil - now) / 1000 : 0) + ";shieldSeconds=" + Math.max(0, (dungeonShield - now) / 1000)
                        + ";busy=" + (dungeonStage > 0 && !ready.containsKey(o)) + rows);
    }

    // ---------------------------------------------------------------- the besieged route

    void siege(StandInServer.Player p, String what, String difficulty) {
        if (siege.isEmpty()) siege.putAll(Map.of("stage", "0", "difficulty", "normal"));
        escort.removeIf(o -> o.closed);
        if (what.equals("join")) {
            if (!difficulty.isEmpty() && siege.get("stage").equals("0")) {
                Map<String, String> route = s.entry("siege." + difficulty);
                if (route.isEmpty()) return;
                if (p.hero.level < num(route, "level", 5)) { p.send(GamePacketType.ERROR, "Ta trasa wymaga poziomu " + route.get("level") + "."); return; }
                siege.putAll(Map.of("stage", "1", "difficulty", difficulty, "enemies", route.get("enemies"), "commander", route.get("commander"),
                        "started", Long.toString(System.currentTimeMillis())));
            }
            if (siege.get("stage").equals("0")) { p.send(GamePacketType.ERROR, "Żadna eskorta nie trwa — rozpocznij trasę."); return; }
            escort.add(p);
        } else if (what.equals("leave")) {
            escort.remove(p);
            if (escort.isEmpty()) siege.put("stage", "0");
        }
        boolean on = !siege.get("stage").equals("0");
        long remaining = on ? Math.max(0, 1200 - (System.currentTimeMillis() - Long.parseLong(siege.get("started"))) / 1000) : 0;
        String text = "event=siege_state;map=besieged_route;stage=" + siege.get("stage") + ";wagonX=20;wagonY=56;capture=0;enemies=" + (on ? siege.get("enemies") : 0)
                + ";joined=%s;contribution=0;remaining=" + remaining + ";difficulty=" + siege.get("difficulty") + ";commander=" + siege.getOrDefault("commander", "losowany")
                + ";message=" + (on ? "Eskorta wozu trwa: pokonajcie napastników przy wozie." : "Wóz czeka na eskortę przy (20,56).");
        for (StandInServer.Player o : s.online.values()) if (o.entered && (o == p || escort.contains(o))) o.send(GamePacketType.EVENT_STARTED, text.formatted(escort.contains(o)));
    }

    // ---------------------------------------------------------------- houses

    Map<String, House> houses() {
        if (houses.isEmpty())
            for (JsonValue h = list(details("haven_island"), "houses"); h != null; h = h.next) {
                House house = new House();
                house.id = h.getString("id", "");
                house.name = StandInMap.clean(h.getString("name", house.id));
                houses.put(house.id, house);
            }
        return houses;
    }

    void housing(StandInServer.Player p, String[] f) {
        String what = f.length > 1 ? f[1] : "list";
        House house = f.length > 2 ? houses().get(f[2]) : null;
        StandInServer.Hero hero = p.hero;
        boolean owner = house != null && house.owner == hero, decorator = owner || house != null && "DECORATE".equals(house.guests.get(hero.name));
        int price = Integer.parseInt(s.data.getProperty("housing.price", "100"));
        switch (what) {
            case "buy" -> {
                if (house == null) return;
                if (house.owner != null || houses().values().stream().anyMatch(h -> h.owner == hero)) p.send(GamePacketType.ERROR, "Ten dom jest już sprzedany albo masz już dom.");
                else if (hero.gold < price) p.send(GamePacketType.ERROR, "Za mało złota: dom kosztuje " + price + ".");
                else { hero.gold -= price; house.owner = hero; p.send(GamePacketType.GOLD_BALANCE, "gold=" + hero.gold + ";message=Kupiono " + house.name + "."); }
            }
            case "store" -> {   // housing;store;<house>;<bagSlot>;<qty>;<x>;<y>;<rot>;<itemId>
                StandInServer.Item item = hero.bag.stream().filter(i -> i.id.equals(f[8]) && i.slot.equals(f[3])).findFirst().orElse(null);
                int quantity = Integer.parseInt(f[4]);
                if (!owner || item == null) { p.send(GamePacketType.ERROR, "Tylko właściciel odkłada przedmioty z plecaka."); return; }
                String[] placed = place(p, house, null, item.definition, f[5], f[6], f[7]);
                if (placed == null) return;
                int moved = quantity <= 0 || quantity >= item.quantity ? item.quantity : quantity;
                placed[1] = item.id; placed[3] = item.name; placed[4] = Integer.toString(moved);
                if (moved == item.quantity) { hero.bag.remove(item); renumber(hero); } else { item.quantity -= moved; placed[1] = "it-h" + ++houseSlots; }
                house.items.add(placed);
                p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(hero));
            }
            case "move" -> {    // housing;move;<house>;<homeItemSlot>;<x>;<y>;<rot>;<itemId>
                String[] placed = house == null ? null : house.items.stream().filter(i -> i[0].equals(f[3]) && i[1].equals(f[7])).findFirst().orElse(null);
                if (!decorator || placed == null) { p.send(GamePacketType.ERROR, "Nie możesz przestawiać mebli w tym domu."); return; }
                String[] moved = place(p, house, placed, placed[2], f[4], f[5], f[6]);
                if (moved != null) { placed[5] = moved[5]; placed[6] = moved[6]; placed[7] = moved[7]; }
            }
            case "take" -> {    // housing;take;<house>;<homeItemSlot>;<itemId>
                String[] placed = house == null ? null : house.items.stream().filter(i -> i[0].equals(f[3]) && i[1].equals(f[4])).findFirst().orElse(null);
                if (!owner || placed == null) return;
                house.items.remove(placed);
                StandInServer.Item item = s.item(placed[2], placed[3], Integer.parseInt(placed[4]));
                item.slot = Integer.toString(hero.bag.size());
                hero.bag.add(item);
                p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(hero));
            }
            case "guest" -> {   // housing;guest;<house>;<name>;VIEW|DECORATE|REVOKE
                boolean known = s.heroes.values().stream().anyMatch(h -> h.name.equals(f[3]) && h != hero);
                if (!owner) return;
                if (!known) p.send(GamePacketType.ERROR, "Nie ma postaci " + f[3] + ".");
                else if (f[4].equals("REVOKE")) house.guests.remove(f[3]);
                else if (f[4].matches("VIEW|DECORATE")) house.guests.put(f[3], f[4]);
            }
            default -> { }
        }
        sendHousing(p);
    }

    /** A placed item {slot, id, definition, name, quantity, x, y, rotation, width, height}, or null with an error when the spot is not free. */
    String[] place(StandInServer.Player p, House house, String[] self, String definition, String xs, String ys, String rots) {
        Map<String, String> shape = s.entry("decoration." + definition);
        int x = Integer.parseInt(xs), y = Integer.parseInt(ys), rot = Integer.parseInt(rots) & 3;
        int w = num(shape, rot % 2 == 0 ? "width" : "height", 1), h = num(shape, rot % 2 == 0 ? "height" : "width", 1);
        boolean free = p.hero.map.equals("haven_" + house.id) && x >= 2 && y >= 2 && x + w <= 14 && y + h <= 11 && house.items.size() < 40;
        for (String[] i : house.items)
            if (i != self && x < Integer.parseInt(i[5]) + Integer.parseInt(i[8]) && x + w > Integer.parseInt(i[5]) && y < Integer.parseInt(i[6]) + Integer.parseInt(i[9]) && y + h > Integer.parseInt(i[6])) free = false;
        if (!free) { p.send(GamePacketType.ERROR, "To miejsce jest zajęte albo poza podłogą."); return null; }
        return new String[] {self == null ? Integer.toString(++houseSlots) : self[0], "", definition, "", "1", "" + x, "" + y, "" + rot, "" + w, "" + h};
    }

    static void renumber(StandInServer.Hero hero) { for (int i = 0; i < hero.bag.size(); i++) hero.bag.get(i).slot = Integer.toString(i); }

    void sendHousing(StandInServer.Player p) {
        StandInServer.Hero hero = p.hero;
        House inside = hero.map.startsWith("haven_house") ? houses().get(hero.map.substring("haven_".length())) : null;
        boolean owner = inside != null && inside.owner == hero;
        StringBuilder text = new StringBuilder("event=housing_state;map=" + hero.map + ";inside=" + (inside == null ? "" : inside.id)
                + ";canStore=" + owner + ";canDecorate=" + (owner || inside != null && "DECORATE".equals(inside.guests.get(hero.name))));
        int price = Integer.parseInt(s.data.getProperty("housing.price", "100"));
        for (House h : houses().values()) {
            String door = h.id.replace("house_", "");
            text.append(";house=").append(h.id).append(",name=").append(h.name).append(",price=").append(price).append(",x=").append(portalOf(h)[0]).append(",y=").append(portalOf(h)[1])
                    .append(",owned=").append(h.owner != null).append(",mine=").append(h.owner == hero);
            if (h.owner == hero) h.guests.forEach((name, permission) -> text.append(";guest=").append(door).append(name).append(",house=").append(h.id).append(",name=").append(name).append(",permission=").append(permission));
        }
        if (inside != null)
            for (String[] i : inside.items)
                text.append(";homeItem=").append(i[0]).append(",id=").append(i[1]).append(",definition=").append(i[2]).append(",name=").append(i[3]).append(",quantity=").append(i[4])
                        .append(",x=").append(i[5]).append(",y=").append(i[6]).append(",rotation=").append(i[7]).append(",width=").append(i[8]).append(",height=").append(i[9]);
        p.send(GamePacketType.EVENT_STARTED, text.toString());
    }

    int[] portalOf(House house) {
        for (JsonValue portal = list(details("haven_island"), "portals"); portal != null; portal = portal.next)
            if (portal.getString("target", "").equals("haven_" + house.id)) return new int[] {portal.getInt("x"), portal.getInt("y")};
        return new int[] {0, 0};
    }

    // ---------------------------------------------------------------- home crafting, trophies, rewards

    void collection(StandInServer.Player p, String what, String id) {
        StandInServer.Hero hero = p.hero;
        Deeds d = hero.deeds;
        switch (what) {
            case "craft" -> {
                Map<String, String> deco = s.entry("decoration." + id);
                if (deco.isEmpty() || !unlocked(d, deco)) return;
                Map<StandInServer.Item, Integer> use = new LinkedHashMap<>();
                for (String need : deco.get("ingredients").split("\\|")) {
                    String[] n = need.split(":");
                    StandInServer.Item item = hero.bag.stream().filter(i -> i.definition.equals(n[0]) && i.quantity >= Integer.parseInt(n[1])).findFirst().orElse(null);
                    if (item == null) { p.send(GamePacketType.ERROR, "Brakuje materiałów: " + ingredients(deco) + "."); return; }
                    use.put(item, Integer.parseInt(n[1]));
                }
                use.forEach((item, n) -> { item.quantity -= n; if (item.quantity == 0) hero.bag.remove(item); });
                add(hero, id, deco.get("name"));
                notice(p, "homestead", "Wytworzono: " + deco.get("name") + ".");
            }
            case "claim" -> {
                long[] t = d.trophies.get(id);
                if (t == null || t[3] != 0) { p.send(GamePacketType.ERROR, "Nie ma trofeum do odebrania."); return; }
                t[3] = 1;
                add(hero, "trophy_" + id, s.entry("decoration.trophy_" + id).getOrDefault("name", "Trofeum " + id));
            }
            case "redeem" -> {
                Map<String, String> r = s.entry("reward." + id);
                if (r.isEmpty() || d.rewards.contains(id)) return;
                if (d.reputation.getOrDefault(r.get("region"), 0) < num(r, "required", 0)) { p.send(GamePacketType.ERROR, "Za mało reputacji w regionie " + r.get("region") + "."); return; }
                if (hero.gold < num(r, "gold", 0)) { p.send(GamePacketType.ERROR, "Za mało złota."); return; }
                hero.gold -= num(r, "gold", 0);
                d.rewards.add(id);
                p.send(GamePacketType.GOLD_BALANCE, "gold=" + hero.gold + ";message=Odblokowano: " + r.get("name") + ".");
            }
            case "outfit" -> {
                boolean owned = id.equals("none") || ids("reward").stream().anyMatch(r -> d.rewards.contains(r) && id.equals(s.entry("reward." + r).get("outfit")));
                if (!owned) return;
                d.outfit = id.equals("none") ? "" : id;
                notice(p, "homestead", id.equals("none") ? "Przywrócono wygląd wyposażenia." : "Założono strój.");
            }
            default -> { }
        }
        StringBuilder text = new StringBuilder("event=homestead_state;outfit=" + d.outfit);
        for (String def : ids("decoration")) {
            Map<String, String> deco = s.entry("decoration." + def);
            text.append(";decoration=").append(def).append(",name=").append(deco.get("name")).append(",width=").append(num(deco, "width", 1)).append(",height=").append(num(deco, "height", 1))
                    .append(",craftable=").append(deco.containsKey("ingredients")).append(",ingredients=").append(ingredients(deco)).append(",unlocked=").append(unlocked(d, deco));
        }
        for (String rid : ids("reward")) {
            Map<String, String> r = s.entry("reward." + rid);
            text.append(";reward=").append(rid).append(",name=").append(r.get("name")).append(",regionName=").append(s.data.getProperty("region." + r.get("region")))
                    .append(",points=").append(d.reputation.getOrDefault(r.get("region"), 0)).append(",required=").append(r.get("required")).append(",gold=").append(r.get("gold"))
                    .append(",unlocked=").append(d.rewards.contains(rid)).append(",kind=").append(r.get("kind")).append(",outfit=").append(r.getOrDefault("outfit", ""));
        }
        for (String boss : ids("boss")) {
            long[] t = d.trophies.getOrDefault(boss, new long[4]);
            text.append(";trophy=").append(boss).append(",wins=").append(t[0]).append(",earned=").append(t[0] > 0).append(",owner=").append(hero.name)
                    .append(",obtainedAt=").append(t[1]).append(",victories=").append(t[2]).append(",claimed=").append(t[3] != 0);
        }
        p.send(GamePacketType.EVENT_STARTED, text.toString());
    }

    boolean unlocked(Deeds d, Map<String, String> deco) { return !deco.containsKey("reward") || d.rewards.contains(deco.get("reward")); }

    String ingredients(Map<String, String> deco) {
        List<String> parts = new ArrayList<>();
        for (String need : deco.getOrDefault("ingredients", "").split("\\|")) if (!need.isEmpty()) parts.add(need.split(":")[0] + " ×" + need.split(":")[1]);
        return String.join(" + ", parts);
    }

    void add(StandInServer.Hero hero, String definition, String name) {
        StandInServer.Item item = s.item(definition, name, 1);
        hero.bag.add(item);
        renumber(hero);
        for (StandInServer.Player o : s.online.values()) if (o.hero == hero) o.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(hero));
    }
}
