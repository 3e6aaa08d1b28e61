// Part of the plain stand-in for the game's servers (see StandInServer.java); not the real server.
// Play in the world: combat (monsters hit back, death and respawn), the bag and gear, ground loot,
// the depot, NPC talk, shops, quests, crafting, global chat, fountains and apple trees. Every answer
// is built from the request and small per-player state seeded from stand-in.properties
// (item.*, shop.*, quest.*, recipe.*, monster.*, spawns.*, dialogue.*).

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

final class StandInPlay {
    static final int BAG = 20, DEPOT = 50;
    static final long ATTACK_MS = 800, STRIKE_MS = 1500, RESPAWN_MS = 4000, SPECIAL_MS = 5000;

    static final class Monster { String id, type, name, map; double x, y; int hp, maxHp; long strikeAt, backAt; }
    static final class Ground { String id; StandInServer.Item item; int x, y; }
    /** A quest a character has taken: its progress and the NPC it came from. */
    static final class Quest { String npc, state = "ACTIVE"; int progress; }
    /** Per character, for the stand-in's lifetime. */
    static final class State { final List<StandInServer.Item> depot = new ArrayList<>(); final Map<String, Quest> quests = new LinkedHashMap<>(); final long[] nextSpecial = new long[2]; long nextAttack, deadUntil; }

    final StandInServer server;
    final Map<String, Map<String, Monster>> monsters = new HashMap<>();
    final Map<String, List<Ground>> ground = new HashMap<>();
    final Map<String, Map<String, Integer>> apples = new HashMap<>();   // map -> tree "x,y" -> apples
    final Map<Long, State> states = new HashMap<>();
    long nextGround = 1, appleClock;

    StandInPlay(StandInServer server) { this.server = server; }

    State state(StandInServer.Hero hero) { return states.computeIfAbsent(hero.id, id -> new State()); }

    int number(String key, String field, int fallback) {
        try { return Integer.parseInt(server.entry(key).getOrDefault(field, "" + fallback)); } catch (NumberFormatException bad) { return fallback; }
    }

    String itemName(String definition) { return server.entry("item." + definition).getOrDefault("name", definition); }


    // ---------------------------------------------------------------- world state per map

    /** Live monsters of a map: the map file's monsterSpawns and the data file's spawns.<map>=TYPE:x,y|... */
    Map<String, Monster> monsters(StandInMap map) {
        return monsters.computeIfAbsent(map.id, id -> {
            Map<String, Monster> list = new LinkedHashMap<>();
            for (String row : map.monsters) add(list, map, row.split(";", 2)[0], WorldModel.values(row).get("type"),
                    Double.parseDouble(WorldModel.values(row).get("x")), Double.parseDouble(WorldModel.values(row).get("y")));
            int n = 0;
            for (String entry : server.data.getProperty("spawns." + map.id, "").split("\\|")) if (entry.contains(":")) {
                String[] f = entry.trim().split("[:,]");
                double[] at = map.nearestOpen(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
                add(list, map, map.id + "-s" + n++, f[0], at[0], at[1]);
            }
            return list;
        });
    }

    void add(Map<String, Monster> list, StandInMap map, String id, String type, double x, double y) {
        Monster m = new Monster();
        m.id = id; m.type = type; m.map = map.id; m.x = x; m.y = y;
        m.name = server.entry("monster." + type).getOrDefault("name", type);
        m.hp = m.maxHp = number("monster." + type, "hp", 50);
        list.put(id, m);
    }

    static String monsterPayload(Monster m) {
        return m.id + ";type=" + m.type + ";name=" + m.name + ";x=" + StandInServer.fmt(m.x) + ";y=" + StandInServer.fmt(m.y)
                + ";hp=" + m.hp + ";maxHp=" + m.maxHp + ";direction=DOWN";
    }

    String groundPayload(String map) {
        StringBuilder text = new StringBuilder(map);
        for (Ground g : ground.getOrDefault(map, List.of()))
            text.append('\n').append(g.id).append(';').append(g.item.definition).append(';').append(g.item.quantity).append(';').append(g.x).append(';').append(g.y);
        return text.toString();
    }

    /** Props of the map file (MAP_DETAILS) with this sprite number: 0 fountains, 1 trees. */
    static List<JsonValue> props(StandInMap map, int sprite) {
        List<JsonValue> list = new ArrayList<>();
        JsonValue props = new JsonReader().parse(map.details).get("props");
        for (JsonValue prop = props == null ? null : props.child; prop != null; prop = prop.next) if (prop.getInt("sprite", -1) == sprite) list.add(prop);
        return list;
    }

    Map<String, Integer> orchard(StandInMap map) {
        return apples.computeIfAbsent(map.id, id -> {
            Map<String, Integer> trees = new LinkedHashMap<>();
            for (JsonValue tree : props(map, 1)) trees.put(tree.getInt("x") + "," + tree.getInt("y"), number("tree", "apples", 3));
            return trees;
        });
    }

    String orchardPayload(StandInMap map) {
        StringBuilder text = new StringBuilder("orchard\n" + map.id);
        orchard(map).forEach((tree, count) -> text.append('\n').append(tree).append(',').append(count));
        return text.toString();
    }

    /** What a player entering a map sees besides NPCs: living monsters, loot on the ground, apples. */
    void entered(StandInServer.Player p, StandInMap map) {
        for (Monster m : monsters(map).values()) if (m.hp > 0) p.send(GamePacketType.MONSTER_ENTERED, monsterPayload(m));
        p.send(GamePacketType.GROUND_ITEMS, groundPayload(map.id));
        p.send(GamePacketType.DYNAMIC_EVENT_UPDATE, orchardPayload(map));
    }

    // ---------------------------------------------------------------- combat

    /** ATTACK_REQUEST <monsterId>; power 2 is a specialization's double hit. */
    void attack(StandInServer.Player p, String target, int power) {
        State s = state(p.hero);
        long now = System.currentTimeMillis();
        if (s.deadUntil > 0 || now < s.nextAttack) return;   // the client throttles too; early repeats are dropped
        Monster m = monsters.getOrDefault(p.hero.map, Map.of()).get(target);
        if (m == null || m.hp <= 0) { p.send(GamePacketType.ERROR, "Target is on another map"); return; }
        if (Math.max(Math.abs(m.x - p.hero.x), Math.abs(m.y - p.hero.y)) > 1.75) { p.send(GamePacketType.ERROR, "Target is out of range"); return; }
        s.nextAttack = now + ATTACK_MS * power;
        p.send(GamePacketType.EVENT_STARTED, "event=attack_cooldown;durationMs=" + ATTACK_MS * power);
        server.toMap(m.map, GamePacketType.COMBAT_HIT, "attacker=" + p.account.id() + ";monster=" + m.id);
        hit(p, m, power * (damage(p.hero) + server.random.nextInt(3)));
    }

    /** SPECIALIZATION_CAST_REQUEST <slot>;<monsterId> (a double hit) or <slot>; (self-cast: a burst around the caster); 5 s per slot. */
    void special(StandInServer.Player p, String body) {
        String[] f = body.split(";", 2);
        State s = state(p.hero);
        long now = System.currentTimeMillis();
        int slot = f[0].equals("1") ? 1 : 0;
        if (!f[0].matches("[01]") || s.deadUntil > 0) return;
        if (now < s.nextSpecial[slot]) { p.send(GamePacketType.ERROR, "Attack cooldown"); return; }
        if (f.length > 1 && !f[1].isEmpty()) {
            long before = s.nextAttack;
            attack(p, f[1], 2);
            if (s.nextAttack == before) return;   // refused: out of range or no such monster
        } else {
            server.toMap(p.hero.map, GamePacketType.EVENT_STARTED, "event=talent_skill;x=" + StandInServer.fmt(p.hero.x) + ";y=" + StandInServer.fmt(p.hero.y) + ";radius=1.5;durationMs=700");
            for (Monster m : List.copyOf(monsters.getOrDefault(p.hero.map, Map.of()).values()))
                if (m.hp > 0 && Math.hypot(m.x - p.hero.x, m.y - p.hero.y) <= 1.5) hit(p, m, 2 * damage(p.hero));
        }
        s.nextSpecial[slot] = now + SPECIAL_MS;
        p.send(GamePacketType.CHARACTER_SHEET, server.sheet(p.hero) + ";specSkill" + slot + "_remainingMs=" + SPECIAL_MS + ";specSkill" + slot + "_cooldownMs=" + SPECIAL_MS);
    }

    int damage(StandInServer.Hero hero) {
        int total = number("attack", "base", 5) + hero.level;
        for (StandInServer.Item worn : hero.worn.values()) total += number("item." + worn.definition, "attack", 0);
        return total;
    }

    void hit(StandInServer.Player p, Monster m, int damage) {
        m.hp = Math.max(0, m.hp - damage);
        server.toMap(m.map, GamePacketType.MONSTER_DAMAGED, m.id + ";damage=" + damage + ";hp=" + m.hp + ";maxHp=" + m.maxHp);
        if (m.hp > 0) return;
        m.backAt = System.currentTimeMillis() + 1000L * number("monster", "respawn", 30);
        server.toMap(m.map, GamePacketType.MONSTER_LEFT, m.id);
        StandInServer.Hero hero = p.hero;
        Map<String, String> stats = server.entry("monster." + m.type);
        String[] loot = stats.getOrDefault("loot", "").split(":");
        if (!loot[0].isEmpty()) {
            Ground g = new Ground();
            g.id = "g-" + nextGround++;
            g.item = server.item(loot[0], itemName(loot[0]), loot.length > 1 ? Integer.parseInt(loot[1]) : 1);
            g.x = (int) Math.round(m.x); g.y = (int) Math.round(m.y);
            ground.computeIfAbsent(m.map, k -> new ArrayList<>()).add(g);
            server.toMap(m.map, GamePacketType.GROUND_ITEMS, groundPayload(m.map));
        }
        experience(p, number("monster." + m.type, "xp", 10));
        for (Map.Entry<String, Quest> taken : state(hero).quests.entrySet()) {
            Map<String, String> quest = server.entry("quest." + taken.getKey());
            Quest q = taken.getValue();
            if (!q.state.equals("ACTIVE") || !m.type.equals(quest.get("kill"))) continue;
            int required = Integer.parseInt(quest.getOrDefault("required", "1"));
            if (q.progress < required) q.progress++;
            p.send(GamePacketType.QUEST_PROGRESS, "quest=" + taken.getKey() + ";progress=" + q.progress + ";required=" + required
                    + ";ready=" + (q.progress >= required) + ";state=ACTIVE;name=" + quest.get("name"));
        }
    }

    void experience(StandInServer.Player p, int amount) {
        StandInServer.Hero hero = p.hero;
        hero.xp += amount;
        boolean up = false;
        while (hero.xp >= 100 * hero.level) { hero.xp -= 100 * hero.level; hero.level++; hero.maxHp += 10; hero.hp = hero.maxHp; up = true; }
        p.send(GamePacketType.EXPERIENCE_GAINED, "accountId=" + p.account.id() + ";amount=" + amount + ";level=" + hero.level
                + ";levelExperience=" + hero.xp + ";nextLevelExperience=" + 100 * hero.level);
        if (up) { p.send(GamePacketType.LEVEL_UP, "level=" + hero.level + ";message=Poziom " + hero.level + "!"); p.send(GamePacketType.CHARACTER_SHEET, server.sheet(hero)); }
    }

    /** EXPLORATION_REQUEST fight;cast;<slot>;<monsterId> (fire rune) or fight;cast;<slot>;<x>;<y> (ice rune, 1.5 tiles around). */
    void cast(StandInServer.Player p, String[] f) {
        if (f.length < 4 || state(p.hero).deadUntil > 0) return;
        String rune = f[2].equals("0") ? "rune_fire" : "rune_ice";
        StandInServer.Item stack = null;
        for (StandInServer.Item item : p.hero.bag) if (item.definition.equals(rune)) stack = item;
        if (stack == null) { p.send(GamePacketType.ERROR, "Brak runy w plecaku: " + itemName(rune)); return; }
        List<Monster> hit = new ArrayList<>();
        double x, y;
        if (f.length == 4) {
            Monster m = monsters.getOrDefault(p.hero.map, Map.of()).get(f[3]);
            if (m == null || m.hp <= 0) { p.send(GamePacketType.ERROR, "Target is on another map"); return; }
            hit.add(m); x = m.x; y = m.y;
        } else {
            x = Integer.parseInt(f[3]); y = Integer.parseInt(f[4]);
            for (Monster m : monsters.getOrDefault(p.hero.map, Map.of()).values()) if (m.hp > 0 && Math.hypot(m.x - x, m.y - y) <= 1.5) hit.add(m);
        }
        if (Math.hypot(x - p.hero.x, y - p.hero.y) > 5.5) { p.send(GamePacketType.ERROR, "Target is out of range"); return; }
        take(p.hero, stack, 1);
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        server.toMap(p.hero.map, GamePacketType.EVENT_STARTED, "event=talent_skill;x=" + StandInServer.fmt(x) + ";y=" + StandInServer.fmt(y)
                + ";radius=1.5;durationMs=700;school=" + (rune.equals("rune_fire") ? "FIRE" : "CRYOMANCER"));
        for (Monster m : hit) hit(p, m, number("item." + rune, "attack", 10));
    }

    /** Monsters next to a living player strike it; the dead come back at the map's spawn; apples and monsters grow back. */
    void tick(long now) {
        for (StandInServer.Player p : List.copyOf(server.online.values())) {
            if (!p.entered) continue;
            State s = state(p.hero);
            if (s.deadUntil > 0) { if (now >= s.deadUntil) respawn(p, s); continue; }
            for (Monster m : monsters.getOrDefault(p.hero.map, Map.of()).values()) {
                if (m.hp <= 0 || now < m.strikeAt || Math.max(Math.abs(m.x - p.hero.x), Math.abs(m.y - p.hero.y)) > 1.3) continue;
                m.strikeAt = now + STRIKE_MS;
                int damage = number("monster." + m.type, "damage", 3);
                p.hero.hp = Math.max(0, p.hero.hp - damage);
                server.toMap(m.map, GamePacketType.PLAYER_DAMAGED, "target=" + p.account.id() + ";attacker=" + m.id + ";damage=" + damage + ";hp=" + p.hero.hp + ";maxHp=" + p.hero.maxHp);
                if (p.hero.hp == 0) { died(p, "attacker=" + m.id); break; }
            }
        }
        for (Map<String, Monster> list : monsters.values())
            for (Monster m : list.values())
                if (m.hp <= 0 && now >= m.backAt) { m.hp = m.maxHp; server.toMap(m.map, GamePacketType.MONSTER_ENTERED, monsterPayload(m)); }
        if (now - appleClock > 1000L * number("tree", "regrow", 60)) {
            appleClock = now;
            for (Map<String, Integer> trees : apples.values()) trees.replaceAll((tree, count) -> Math.min(number("tree", "apples", 3), count + 1));
        }
    }

    /** A player at 0 hp (a monster's or another player's blow) lies dead until tick brings it back. */
    void died(StandInServer.Player p, String by) {
        state(p.hero).deadUntil = System.currentTimeMillis() + RESPAWN_MS;
        p.route = null; p.impulse = 0;
        server.toMap(p.hero.map, GamePacketType.PLAYER_DIED, "victim=" + p.account.id() + ";" + by);
    }

    void respawn(StandInServer.Player p, State s) {
        StandInServer.Hero hero = p.hero;
        s.deadUntil = 0;
        hero.hp = hero.maxHp;
        double[] at = server.spawn(server.loadedMaps.get(hero.map));
        hero.x = at[0]; hero.y = at[1];
        server.toMap(hero.map, GamePacketType.PLAYER_RESPAWNED, "accountId=" + p.account.id() + ";x=" + StandInServer.fmt(hero.x) + ";y="
                + StandInServer.fmt(hero.y) + ";hp=" + hero.hp + ";maxHp=" + hero.maxHp);
    }

    // ---------------------------------------------------------------- bag, gear, ground, depot

    static StandInServer.Item find(List<StandInServer.Item> items, String id) {
        for (StandInServer.Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    static StandInServer.Item at(List<StandInServer.Item> items, String slot) {
        for (StandInServer.Item item : items) if (item.slot.equals(slot)) return item;
        return null;
    }

    static String free(List<StandInServer.Item> items, int capacity) {
        for (int i = 0; i < capacity; i++) if (at(items, "" + i) == null) return "" + i;
        return null;
    }

    static void take(StandInServer.Hero hero, StandInServer.Item item, int quantity) {
        item.quantity -= quantity;
        if (item.quantity <= 0) hero.bag.remove(item);
    }

    static boolean stacks(String definition) { return gear(definition) == null; }

    /** Adds to a stack of the same kind or to a free slot; false when there is no room. */
    static boolean put(List<StandInServer.Item> items, int capacity, StandInServer.Item item) {
        if (stacks(item.definition)) for (StandInServer.Item stack : items)
            if (stack.definition.equals(item.definition) && stack != item) { stack.quantity += item.quantity; return true; }
        String slot = free(items, capacity);
        if (slot == null) return false;
        item.slot = slot;
        items.add(item);
        return true;
    }

    /** The gear slot of a definition, by its suffix as the client's bag maps it. */
    static String gear(String definition) {
        String[][] suffixes = {{"WEAPON", "_sword", "_bow", "_wand", "_dagger", "_cleaver"}, {"AMULET", "_amulet"}, {"OFF_HAND", "_shield", "_spellbook"},
                {"ARMOR", "_armor", "_robe"}, {"BOOTS", "_boots"}, {"HEAD", "_helmet", "_helm", "_hat", "_hood"}};
        for (String[] row : suffixes) for (int i = 1; i < row.length; i++) if (definition.endsWith(row[i])) return row[0];
        return null;
    }

    /** EQUIPMENT_STATS: the worn items' attack and armor from the data file. */
    void stats(StandInServer.Player p) {
        int attack = 0, armor = 0;
        for (StandInServer.Item worn : p.hero.worn.values()) {
            attack += number("item." + worn.definition, "attack", 0);
            armor += number("item." + worn.definition, "armor", 0);
        }
        p.send(GamePacketType.EQUIPMENT_STATS, "attack=" + attack + ";armor=" + armor);
    }

    void gearChanged(StandInServer.Player p) {
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        stats(p);
        server.toMap(p.hero.map, GamePacketType.PLAYER_EQUIPMENT, "accountId=" + p.account.id() + StandInServer.appearance(p.hero));
    }

    void inventoryMove(StandInServer.Player p, Map<String, String> v) {
        List<StandInServer.Item> bag = p.hero.bag;
        if ("mark".equals(v.get("action"))) {
            StandInServer.Item item = find(bag, v.getOrDefault("itemId", ""));
            if (item == null || !v.getOrDefault("value", "").matches("NORMAL|FAVORITE|JUNK")) { p.send(GamePacketType.ERROR, "Nie ma takiego przedmiotu."); return; }
            item.disposition = v.get("value");
        } else if (v.containsKey("quantity")) {
            StandInServer.Item item = at(bag, v.getOrDefault("from", ""));
            int quantity = Integer.parseInt(v.get("quantity"));
            String slot = free(bag, BAG);
            if (item == null || quantity < 1 || quantity >= item.quantity || slot == null) { p.send(GamePacketType.ERROR, "Nie można rozdzielić tego stosu."); return; }
            StandInServer.Item part = server.item(item.definition, item.name, quantity);
            item.quantity -= quantity;
            part.slot = slot;
            bag.add(part);
        } else {
            String from = v.getOrDefault("from", ""), to = v.getOrDefault("to", "");
            StandInServer.Item moved = at(bag, from), other = at(bag, to);
            if (moved == null || !to.matches("[0-9]+") || Integer.parseInt(to) >= BAG) { p.send(GamePacketType.ERROR, "Nie można przenieść przedmiotu."); return; }
            moved.slot = to;
            if (other != null) other.slot = from;
            p.send(GamePacketType.INVENTORY_ITEM_MOVED, "from=" + from + ";to=" + to);
            return;
        }
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
    }

    void equip(StandInServer.Player p, String itemId) {
        StandInServer.Item item = find(p.hero.bag, itemId);
        String slot = item == null ? null : gear(item.definition);
        if (slot == null) { p.send(GamePacketType.ERROR, "Tego przedmiotu nie można założyć."); return; }
        p.hero.bag.remove(item);
        StandInServer.Item old = p.hero.worn.remove(slot);
        if (old != null) { old.slot = item.slot; p.hero.bag.add(old); }
        item.slot = slot;
        p.hero.worn.put(slot, item);
        p.send(GamePacketType.EQUIPMENT_CHANGED, "equipped=true;" + StandInServer.row(item).replace(',', ';'));
        gearChanged(p);
    }

    void unequip(StandInServer.Player p, String slot) {
        StandInServer.Item item = p.hero.worn.get(slot);
        String free = free(p.hero.bag, BAG);
        if (item == null || free == null) { p.send(GamePacketType.ERROR, item == null ? "Nic tu nie jest założone." : "Plecak jest pełny."); return; }
        p.hero.worn.remove(slot);
        item.slot = free;
        p.hero.bag.add(item);
        p.send(GamePacketType.EQUIPMENT_CHANGED, "slot=" + slot + ";equipped=false");
        gearChanged(p);
    }

    void use(StandInServer.Player p, String itemId) {
        StandInServer.Item item = find(p.hero.bag, itemId);
        int heal = item == null ? 0 : number("item." + item.definition, "heal", 0);
        if (heal <= 0) { p.send(GamePacketType.ERROR, "Tego przedmiotu nie można użyć."); return; }
        StandInServer.Hero hero = p.hero;
        if (hero.hp >= hero.maxHp) { p.send(GamePacketType.ERROR, "Masz pełne zdrowie."); return; }
        int healed = Math.min(heal, hero.maxHp - hero.hp);
        hero.hp += healed;
        take(hero, item, 1);
        p.send(GamePacketType.ITEM_USED, "healed=" + healed + ";hp=" + hero.hp + ";maxHp=" + hero.maxHp + ";itemId=" + itemId);
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(hero));
    }

    void drop(StandInServer.Player p, String itemId) {
        StandInServer.Item item = find(p.hero.bag, itemId);
        if (item == null || "FAVORITE".equals(item.disposition)) { p.send(GamePacketType.ERROR, item == null ? "Nie ma takiego przedmiotu." : "Ulubiony przedmiot jest chroniony."); return; }
        p.hero.bag.remove(item);
        Ground g = new Ground();
        g.id = "g-" + nextGround++; g.item = item;
        g.x = (int) Math.round(p.hero.x); g.y = (int) Math.round(p.hero.y);
        ground.computeIfAbsent(p.hero.map, k -> new ArrayList<>()).add(g);
        p.send(GamePacketType.INVENTORY_ITEM_REMOVED, "slot=" + item.slot);
        server.toMap(p.hero.map, GamePacketType.GROUND_ITEMS, groundPayload(p.hero.map));
    }

    void pickup(StandInServer.Player p, String id) {
        List<Ground> list = ground.getOrDefault(p.hero.map, new ArrayList<>());
        Ground g = null;
        for (Ground each : list) if (each.id.equals(id)) g = each;
        if (g == null) { p.send(GamePacketType.ERROR, "Tego przedmiotu już tu nie ma."); return; }
        if (Math.max(Math.abs(g.x - p.hero.x), Math.abs(g.y - p.hero.y)) > 1.6) { p.send(GamePacketType.ERROR, "Podejdź bliżej, aby podnieść przedmiot."); return; }
        if (!put(p.hero.bag, BAG, g.item)) { p.send(GamePacketType.LOOT_INVENTORY_FULL, "item=" + g.item.definition); return; }
        list.remove(g);
        p.hero.looted.add(g.item);
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        server.toMap(p.hero.map, GamePacketType.GROUND_ITEMS, groundPayload(p.hero.map));
    }

    String depotPayload(StandInServer.Hero hero, boolean open) {
        StringBuilder text = new StringBuilder("open=" + (open ? 1 : 0) + ";capacity=" + DEPOT);
        for (StandInServer.Item item : state(hero).depot) text.append(';').append(StandInServer.row(item));
        return text.toString();
    }

    void depotOpen(StandInServer.Player p, String id) {
        JsonValue depots = new JsonReader().parse(server.loadedMaps.get(p.hero.map).details).get("depots");
        for (JsonValue d = depots == null ? null : depots.child; d != null; d = d.next)
            if (id.equals(d.getInt("x") + "," + d.getInt("y")) && Math.hypot(d.getInt("x") - p.hero.x, d.getInt("y") - p.hero.y) <= 4) {
                p.send(GamePacketType.DEPOT_SNAPSHOT, depotPayload(p.hero, true));
                return;
            }
        p.send(GamePacketType.ERROR, "Podejdź do depozytu.");
    }

    void depotTransfer(StandInServer.Player p, Map<String, String> v) {
        boolean fromBag = "bag".equals(v.get("from"));
        List<StandInServer.Item> source = fromBag ? p.hero.bag : state(p.hero).depot, target = fromBag ? state(p.hero).depot : p.hero.bag;
        StandInServer.Item item = at(source, v.getOrDefault("slot", ""));
        int quantity = item == null ? 0 : Math.min(item.quantity, Integer.parseInt(v.getOrDefault("quantity", "" + item.quantity)));
        if (item == null || quantity < 1) { p.send(GamePacketType.ERROR, "Nie ma takiego przedmiotu."); return; }
        StandInServer.Item moved = quantity == item.quantity ? item : server.item(item.definition, item.name, quantity);
        if (moved == item) source.remove(item);
        if (!put(target, fromBag ? DEPOT : BAG, moved)) {
            if (moved == item) source.add(item);
            p.send(GamePacketType.ERROR, fromBag ? "Depozyt jest pełny." : "Plecak jest pełny.");
            return;
        }
        if (moved != item) item.quantity -= quantity;
        p.send(GamePacketType.DEPOT_SNAPSHOT, depotPayload(p.hero, false));
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
    }

    // ---------------------------------------------------------------- NPCs, shop, quests, crafting

    /** The NPC with this id on the player's map, within reach, as its NPC_ENTERED values (type, name, x, y). */
    Map<String, String> npc(StandInServer.Player p, String id) {
        for (String row : server.loadedMaps.get(p.hero.map).npcs)
            if (row.split(";", 2)[0].equals(id)) {
                Map<String, String> v = WorldModel.values(row);
                if (Math.hypot(Double.parseDouble(v.get("x")) - p.hero.x, Double.parseDouble(v.get("y")) - p.hero.y) > 3.5) break;
                v.put("id", id);
                return v;
            }
        p.send(GamePacketType.ERROR, "Podejdź bliżej do tej postaci.");
        return null;
    }

    void talk(StandInServer.Player p, String id) {
        Map<String, String> npc = npc(p, id);
        if (npc != null) p.send(GamePacketType.NPC_DIALOGUE, "name=" + npc.get("name") + ";type=" + npc.get("type") + ";text="
                + server.data.getProperty("dialogue." + npc.get("type"), "Witaj, wędrowcze."));
    }

    /** shop.<NPC type>=<definition>:<buy price>:<sell price>|... (0 = not bought / not sold here). */
    List<String[]> offer(Map<String, String> npc) {
        List<String[]> rows = new ArrayList<>();
        for (String entry : server.data.getProperty("shop." + npc.get("type"), "").split("\\|")) if (entry.contains(":")) rows.add(entry.trim().split(":"));
        return rows;
    }

    void shopOpen(StandInServer.Player p, String id) {
        Map<String, String> npc = npc(p, id);
        if (npc == null) return;
        StringBuilder text = new StringBuilder("npc=" + id + ";name=" + npc.get("name") + ";gold=" + p.hero.gold);
        for (String[] row : offer(npc)) text.append(";item=").append(row[0]).append(",name=").append(itemName(row[0])).append(",buy=").append(row[1]).append(",sell=").append(row[2]);
        p.send(GamePacketType.SHOP_OPENED, text.toString());
    }

    void shop(StandInServer.Player p, String body, boolean buy) {
        String[] f = body.split(";", 2);
        Map<String, String> npc = f.length == 2 ? npc(p, f[0]) : null;
        if (npc == null) return;
        StandInServer.Hero hero = p.hero;
        StandInServer.Item item = buy ? null : find(hero.bag, f[1]);
        String definition = buy ? f[1] : item == null ? "" : item.definition;
        String[] row = null;
        for (String[] each : offer(npc)) if (each[0].equals(definition)) row = each;
        int price = row == null ? 0 : Integer.parseInt(row[buy ? 1 : 2]);
        String message;
        if (price <= 0 || !buy && (item == null || "FAVORITE".equals(item.disposition))) message = buy ? "Ten kupiec tego nie sprzedaje." : "Ten kupiec tego nie skupuje.";
        else if (buy && hero.gold < price) message = "Za mało złota: " + itemName(definition) + " kosztuje " + price + " zł.";
        else if (buy && !put(hero.bag, BAG, server.item(definition, itemName(definition), 1))) message = "Plecak jest pełny.";
        else {
            if (buy) hero.gold -= price;
            else { hero.gold += price; take(hero, item, 1); }
            message = (buy ? "Kupiono: " : "Sprzedano: ") + itemName(definition) + " za " + price + " zł.";
            p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(hero));
            p.send(GamePacketType.GOLD_BALANCE, "gold=" + hero.gold);
        }
        p.send(GamePacketType.SHOP_TRANSACTION_RESULT, "message=" + message + ";gold=" + hero.gold);
    }

    /** quest.<id>=giver=<NPC type>;name=;description=;kill=<monster type>;required=;xp=;gold=[;destination=] */
    String questRow(StandInServer.Hero hero, String id, String npc, String npcName) {
        Map<String, String> quest = server.entry("quest." + id);
        Quest q = state(hero).quests.get(id);
        int required = Integer.parseInt(quest.getOrDefault("required", "1"));
        return "quest=" + id + ",name=" + quest.get("name") + ",description=" + quest.getOrDefault("description", "") + ",state=" + (q == null ? "AVAILABLE" : q.state)
                + ",progress=" + (q == null ? 0 : q.progress) + ",required=" + required + ",ready=" + (q != null && q.state.equals("ACTIVE") && q.progress >= required)
                + ",xp=" + quest.getOrDefault("xp", "0") + ",gold=" + quest.getOrDefault("gold", "0") + ",destination=" + quest.getOrDefault("destination", "")
                + ",returnTo=" + npcName + ",npc=" + npc;
    }

    /** Ids of the "<prefix>.<id>" entries whose field names this NPC type (quest givers, crafting stations). */
    List<String> offered(String prefix, String field, String npcType) {
        List<String> ids = new ArrayList<>();
        for (String key : new java.util.TreeSet<>(server.data.stringPropertyNames()))
            if (key.startsWith(prefix + ".") && npcType.equals(server.entry(key).get(field))) ids.add(key.substring(prefix.length() + 1));
        return ids;
    }

    List<String> quests(String npcType) { return offered("quest", "giver", npcType); }

    void questList(StandInServer.Player p, String id) {
        Map<String, String> npc = npc(p, id);
        if (npc == null) return;
        StringBuilder text = new StringBuilder("npc=" + id);
        for (String quest : quests(npc.get("type"))) text.append(';').append(questRow(p.hero, quest, id, npc.get("name")));
        p.send(GamePacketType.QUEST_LIST, text.toString());
    }

    void questLog(StandInServer.Player p) {
        StringBuilder text = new StringBuilder("count=" + state(p.hero).quests.size());
        state(p.hero).quests.forEach((id, q) -> text.append(';').append(questRow(p.hero, id, q.npc, "")));
        p.send(GamePacketType.QUEST_LOG, text.toString());
    }

    void quest(StandInServer.Player p, String body, boolean accept) {
        String[] f = body.split(";", 2);
        Map<String, String> npc = f.length == 2 ? npc(p, f[0]) : null;
        if (npc == null) return;
        State s = state(p.hero);
        Quest q = s.quests.get(f[1]);
        Map<String, String> quest = server.entry("quest." + f[1]);
        if (!quests(npc.get("type")).contains(f[1])) { p.send(GamePacketType.ERROR, "Ta postać nie ma takiego zadania."); return; }
        if (accept) {
            if (q != null) { p.send(GamePacketType.ERROR, "To zadanie jest już przyjęte."); return; }
            q = new Quest();
            q.npc = f[0];
            s.quests.put(f[1], q);
            p.send(GamePacketType.QUEST_LOG, questRow(p.hero, f[1], f[0], npc.get("name")) + ";message=Przyjęto zadanie: " + quest.get("name"));
            return;
        }
        if (q == null || !q.state.equals("ACTIVE") || q.progress < Integer.parseInt(quest.getOrDefault("required", "1"))) {
            p.send(GamePacketType.ERROR, "Zadanie nie jest jeszcze wykonane.");
            return;
        }
        q.state = "COMPLETED";
        p.hero.gold += Integer.parseInt(quest.getOrDefault("gold", "0"));
        p.send(GamePacketType.QUEST_COMPLETED, "quest=" + f[1] + ";name=" + quest.get("name"));
        experience(p, Integer.parseInt(quest.getOrDefault("xp", "0")));
        p.send(GamePacketType.GOLD_BALANCE, "gold=" + p.hero.gold);
    }

    /** recipe.<id>=station=<NPC type>;name=;ingredients=<definition>:<n>|...;output=<definition>;material= */
    List<String> recipes(String npcType) { return offered("recipe", "station", npcType); }

    void craftingList(StandInServer.Player p, String id) {
        Map<String, String> npc = npc(p, id);
        if (npc == null) return;
        StringBuilder text = new StringBuilder("npc=" + id);
        for (String recipe : recipes(npc.get("type"))) {
            Map<String, String> r = server.entry("recipe." + recipe);
            List<String> parts = new ArrayList<>();
            for (String entry : r.get("ingredients").split("\\|")) parts.add(entry.split(":")[1] + "× " + itemName(entry.split(":")[0]));
            text.append(";recipe=").append(recipe).append(",name=").append(r.get("name")).append(",ingredients=").append(String.join("|", parts))
                    .append(",outputName=").append(itemName(r.get("output"))).append(",material=").append(r.getOrDefault("material", ""));
        }
        p.send(GamePacketType.CRAFTING_LIST, text.toString());
    }

    void craft(StandInServer.Player p, String body) {
        String[] f = body.split(";", 2);
        Map<String, String> npc = f.length == 2 ? npc(p, f[0]) : null;
        if (npc == null) return;
        if (!recipes(npc.get("type")).contains(f[1])) { p.send(GamePacketType.CRAFT_RESULT, "message=Tu nie wytworzysz tej rzeczy."); return; }
        Map<String, String> r = server.entry("recipe." + f[1]);
        Map<String, Integer> need = new LinkedHashMap<>();
        for (String entry : r.get("ingredients").split("\\|")) need.put(entry.split(":")[0], Integer.parseInt(entry.split(":")[1]));
        for (Map.Entry<String, Integer> e : need.entrySet()) {
            int have = 0;
            for (StandInServer.Item item : p.hero.bag) if (item.definition.equals(e.getKey())) have += item.quantity;
            if (have < e.getValue()) { p.send(GamePacketType.CRAFT_RESULT, "message=Brakuje składników: " + itemName(e.getKey()) + " " + have + "/" + e.getValue()); return; }
        }
        if (free(p.hero.bag, BAG) == null) { p.send(GamePacketType.CRAFT_RESULT, "message=Plecak jest pełny."); return; }
        need.forEach((definition, count) -> {
            for (StandInServer.Item item : List.copyOf(p.hero.bag)) if (count > 0 && item.definition.equals(definition)) {
                int used = Math.min(count, item.quantity);
                take(p.hero, item, used);
                count -= used;
            }
        });
        put(p.hero.bag, BAG, server.item(r.get("output"), itemName(r.get("output")), 1));
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        p.send(GamePacketType.CRAFT_RESULT, "message=Wytworzono: " + itemName(r.get("output")));
    }

    // ---------------------------------------------------------------- chat, fountain, trees

    void chat(StandInServer.Player p, String text) {
        text = text.trim();
        if (text.isEmpty() || text.length() > 256) { p.send(GamePacketType.ERROR, "Wiadomość musi mieć od 1 do 256 znaków."); return; }
        String json = "{\"accountId\":" + p.account.id() + ",\"characterName\":" + quote(p.hero.name) + ",\"message\":" + quote(text) + "}";
        for (StandInServer.Player other : server.online.values()) if (other.entered) other.send(GamePacketType.GLOBAL_CHAT_MESSAGE, json);
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** Distance from the player to a prop's footprint (x, y, width, height in tiles). */
    static double reach(StandInServer.Hero hero, JsonValue prop) {
        double x = prop.getFloat("x"), y = prop.getFloat("y"), w = prop.getFloat("width", 1), h = prop.getFloat("height", 1);
        return Math.hypot(Math.max(0, Math.max(x - hero.x, hero.x - (x + w - 1))), Math.max(0, Math.max(y - hero.y, hero.y - (y + h - 1))));
    }

    void fountain(StandInServer.Player p) {
        StandInServer.Hero hero = p.hero;
        boolean near = false;
        for (JsonValue fountain : props(server.loadedMaps.get(hero.map), 0)) near |= reach(hero, fountain) <= 2;
        if (!near) { p.send(GamePacketType.ERROR, "Podejdź do fontanny."); return; }
        int amount = hero.maxHp - hero.hp;
        hero.hp = hero.maxHp;
        p.send(GamePacketType.PLAYER_HEALED, "amount=" + amount + ";hp=" + hero.hp + ";maxHp=" + hero.maxHp
                + ";message=" + (amount == 0 ? "Masz pełne zdrowie." : "Fontanna przywraca siły."));
    }

    void tree(StandInServer.Player p, String id) {
        StandInMap map = server.loadedMaps.get(p.hero.map);
        Integer count = orchard(map).get(id);
        JsonValue tree = null;
        for (JsonValue each : props(map, 1)) if (id.equals(each.getInt("x") + "," + each.getInt("y"))) tree = each;
        if (count == null || tree == null) { p.send(GamePacketType.ERROR, "Tu nie ma drzewa."); return; }
        if (reach(p.hero, tree) > 2) { p.send(GamePacketType.ERROR, "Podejdź do drzewa."); return; }
        if (count == 0) { p.send(GamePacketType.ERROR, "Na tym drzewie nie ma już jabłek."); return; }
        if (!put(p.hero.bag, BAG, server.item("apple", itemName("apple"), 1))) { p.send(GamePacketType.LOOT_INVENTORY_FULL, "item=apple"); return; }
        orchard(map).put(id, count - 1);
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        server.toMap(map.id, GamePacketType.DYNAMIC_EVENT_UPDATE, orchardPayload(map));
    }
}
