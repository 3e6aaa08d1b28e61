// Part of the plain stand-in (StandInServer.java): character progression (class, skills and training,
// passive spells, specialization, fight style, runes, gathering) and the social requests (trade,
// marketplace, guild, party, PvP). Everything is kept in memory, seeded from stand-in.properties
// (skill.*, spell.*, special.*, talent.*, rune.*, gathering.*, progress.*, pvp.*). Timed jobs run on
// a stand-in clock: one game hour lasts progress.secondsPerHour real seconds.

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import pl.elnevex.protocol.GamePacketType;

/**
 * Progression handlers look up or lazily create the hero's State by hero id, while trade,
 * marketplace, guild and party handlers keep their own maps keyed by account, hero or listing id.
 * On bad input a handler sends a rejection and returns, usually with nothing changed; otherwise it
 * changes the in-memory maps and hero fields and usually resends the character sheet or inventory.
 * No timer drives training, rune or gathering jobs: each is settled against the wall clock only
 * when the sheet is built, a training request arrives or a claim is made.
 */
final class StandInProgress {
    static final String[] TALENTS = {"POWER", "ENDURANCE", "FOCUS", "SKILL_ONE", "SKILL_TWO", "MASTERY", "GEAR", "CAPSTONE"};
    static final String[] STEPS = {"NORMAL", "RUNE_1", "RUNE_2", "BOTH_1", "BOTH_2", "SPECIAL_1", "SPECIAL_2"};
    static final int BAG = 20;

    /** A character's progression, created on first use. */
    static final class State {
        final Map<String, Integer> skills = new LinkedHashMap<>();
        final List<String[]> training = new ArrayList<>();     // {skill, minutes}; the first one runs
        long trainingFrom; String trainingReport = "";
        final String[] active = {"", "", ""};
        String vocation = "NONE", special = "NONE", lesson = "", previewToken = "", previewTalent = "";
        int points, spent;
        final Map<String, Integer> talents = new LinkedHashMap<>();
        boolean fightEnabled, fightAuto = true, pvp;
        String fightSlot0 = "rune_fire", fightSlot1 = "rune_ice", fightSteps = "NORMAL,NORMAL,RUNE_1,NORMAL";
        String runeEquipped = "", runeJob = "", route = "";
        int stones, gathered; long runeEnds, gatherEnds;
    }

    static final class Trade { StandInServer.Player a, b; final List<String> offerA = new ArrayList<>(), offerB = new ArrayList<>(); boolean okA, okB; }
    static final class Listing { long id, price; StandInServer.Hero seller; StandInServer.Item item; }
    static final class Guild { long id; String name; long leader, treasury; final Map<Long, String> ranks = new LinkedHashMap<>(); final List<Long> invited = new ArrayList<>(); }
    static final class Party { long leader; final List<Long> members = new ArrayList<>(); }

    final StandInServer server;
    final Map<Long, State> states = new LinkedHashMap<>();
    final Map<Long, Trade> trades = new LinkedHashMap<>();          // by account id, both sides
    final Map<Long, Listing> listings = new LinkedHashMap<>();
    final Map<Long, Guild> guilds = new LinkedHashMap<>();
    final Map<Long, Party> parties = new LinkedHashMap<>();         // by account id of each member
    final Map<String, Long[]> partyInvites = new LinkedHashMap<>(); // token -> {leader, invitee}
    long nextId = 1;

    StandInProgress(StandInServer server) { this.server = server; }

    TreeSet<String> ids(String prefix) {
        TreeSet<String> ids = new TreeSet<>();
        for (String key : server.data.stringPropertyNames()) if (key.startsWith(prefix + ".") && !server.entry(key).isEmpty()) ids.add(key.substring(prefix.length() + 1));
        return ids;
    }

    int number(String key, int fallback) { return Integer.parseInt(server.data.getProperty(key, "" + fallback).trim()); }

    long clock(long hours) { return hours * number("progress.secondsPerHour", 3600) * 1000L; }

    State state(StandInServer.Hero hero) {
        return states.computeIfAbsent(hero.id, id -> {
            State s = new State();
            for (String skill : ids("skill")) s.skills.put(skill, Integer.parseInt(server.entry("skill." + skill).getOrDefault("level", "1")));
            for (String talent : TALENTS) s.talents.put(talent, 0);
            s.points = number("special.points", 0);
            s.stones = number("rune.stones", 0);
            return s;
        });
    }

    void sheet(StandInServer.Player p) { p.send(GamePacketType.CHARACTER_SHEET, server.sheet(p.hero)); }

    void error(StandInServer.Player p, String text) { p.send(GamePacketType.ERROR, text); }

    // ---------------------------------------------------------------- character sheet keys

    /** The progression keys of the own CHARACTER_SHEET, appended to StandInServer.sheet. */
    String sheet(StandInServer.Hero hero) {
        State s = state(hero);
        long now = System.currentTimeMillis();
        advanceTraining(s, now);
        StringBuilder t = new StringBuilder();
        for (String cls : new String[] {"WARRIOR", "MAGE", "HUNTER"}) t.append(";selectClass").append(cls).append('=').append(server.data.getProperty("class." + cls, cls));
        t.append(";vocation=").append(s.vocation).append(";vocationName=").append(server.data.getProperty("vocation." + s.vocation, s.vocation));
        t.append(";trainingCount=").append(s.training.size()).append(";trainingReport=").append(s.trainingReport);
        for (int i = 0; i < s.training.size(); i++) {
            long minutes = Long.parseLong(s.training.get(i)[1]) - (i == 0 ? (now - s.trainingFrom) * 60 / clock(1) : 0);
            t.append(";training").append(i).append('=').append(skillName(s.training.get(i)[0])).append(";trainingMinutes").append(i).append('=').append(minutes);
        }
        List<String> spells = new ArrayList<>(ids("spell"));
        t.append(";spells=").append(String.join(",", spells)).append(";activeSpells=").append(String.join(",", s.active));
        for (String spell : spells) t.append(";spell_").append(spell).append("_name=").append(server.entry("spell." + spell).get("name"))
                .append(";spell_").append(spell).append("_description=").append(server.entry("spell." + spell).getOrDefault("description", ""));
        t.append(";specialization=").append(s.special).append(";specialPoints=").append(s.points).append(";specialSpent=").append(s.spent)
                .append(s.lesson.isEmpty() ? "" : ";specialLesson=" + s.lesson).append(";specialChoices=").append(String.join(",", ids("special")));
        for (String id : ids("special")) t.append(";specialChoice_").append(id).append("_name=").append(server.entry("special." + id).get("name"));
        Map<String, String> special = server.entry("special." + s.special);
        t.append(";specialName=").append(special.getOrDefault("name", "Brak specjalizacji")).append(";specialVocationName=").append(special.getOrDefault("vocation", ""));
        for (String talent : TALENTS) {
            Map<String, String> v = server.entry("talent." + talent);
            t.append(";talent_").append(talent).append("_rank=").append(s.talents.get(talent)).append(";talent_").append(talent).append("_max=").append(v.getOrDefault("max", "0"))
                    .append(";talent_").append(talent).append("_require=").append(v.getOrDefault("require", "0")).append(";talent_").append(talent).append("_name=").append(v.getOrDefault("name", talent))
                    .append(";talent_").append(talent).append("_description=").append(v.getOrDefault("description", ""));
        }
        for (int i = 0; i < 2; i++) t.append(";specSkill").append(i).append("_unlocked=").append(s.talents.get(i == 0 ? "SKILL_ONE" : "SKILL_TWO") > 0)
                .append(";specSkill").append(i).append("_name=").append(special.getOrDefault("skill" + i, "Zdolność " + (i + 1)));
        t.append(";fightEnabled=").append(s.fightEnabled).append(";fightAuto=").append(s.fightAuto).append(";fightSlot0=").append(s.fightSlot0)
                .append(";fightSlot1=").append(s.fightSlot1).append(";fightSteps=").append(s.fightSteps);
        Map<String, String> equipped = server.entry("rune." + s.runeEquipped);
        t.append(";runeEquipped=").append(s.runeEquipped).append(";runeEquippedName=").append(equipped.getOrDefault("name", "Puste gniazdo"))
                .append(";runeEffect=").append(equipped.getOrDefault("effect", "Brak bonusu")).append(";runePendingStones=").append(s.stones)
                .append(";runeStatus=").append(s.runeJob.isEmpty() ? "idle" : now >= s.runeEnds ? "ready" : "active")
                .append(";runeJobName=").append(server.entry("rune." + s.runeJob).getOrDefault("name", "")).append(";runeSeconds=").append(seconds(s.runeJob, s.runeEnds, now));
        for (String id : ids("rune")) {
            Map<String, String> v = server.entry("rune." + id);
            int gold = Integer.parseInt(v.getOrDefault("gold", "0"));
            t.append(";runeRecipe=").append(id).append(",name=").append(v.get("name")).append(",effect=").append(v.getOrDefault("effect", ""))
                    .append(",hours=").append(v.getOrDefault("hours", "1")).append(",owned=").append(owned(hero, id)).append(",batch=").append(v.getOrDefault("batch", "1"))
                    .append(",combat=").append("true".equals(v.get("combat"))).append(",cost=").append(gold).append(" złota,canStart=").append(s.runeJob.isEmpty() && hero.gold >= gold);
        }
        Map<String, String> route = server.entry("gathering." + s.route);
        t.append(";gatheringStatus=").append(s.route.isEmpty() ? "idle" : now >= s.gatherEnds ? "ready" : "active").append(";gatheringName=").append(route.getOrDefault("name", ""))
                .append(";gatheringResource=").append(route.getOrDefault("resourceName", "")).append(";gatheringQuantity=").append(s.gathered)
                .append(";gatheringSeconds=").append(seconds(s.route, s.gatherEnds, now));
        for (String id : ids("gathering")) {
            Map<String, String> v = server.entry("gathering." + id);
            int level = s.skills.getOrDefault(v.get("skill"), 0), required = Integer.parseInt(v.getOrDefault("required", "1"));
            t.append(";gatheringRoute=").append(id).append(",name=").append(v.get("name")).append(",unlocked=").append(level >= required).append(",required=").append(required)
                    .append(",resource=").append(v.get("resource")).append(",resourceName=").append(v.get("resourceName")).append(",skill=").append(skillName(v.get("skill")))
                    .append(",level=").append(level).append(",perHour=").append(v.getOrDefault("perHour", "1"));
        }
        return t.toString();
    }

    static long seconds(String job, long ends, long now) { return job.isEmpty() ? 0 : Math.max(0, (ends - now + 999) / 1000); }

    String skillName(String skill) { return server.entry("skill." + skill).getOrDefault("name", skill); }

    /** Finished trainings leave the queue and add to the report; the next one starts where it ended. */
    void advanceTraining(State s, long now) {
        while (!s.training.isEmpty() && now - s.trainingFrom >= Long.parseLong(s.training.get(0)[1]) * clock(1) / 60) {
            String[] done = s.training.remove(0);
            s.trainingFrom += Long.parseLong(done[1]) * clock(1) / 60;
            s.trainingReport = (s.trainingReport.isEmpty() ? "" : s.trainingReport + " · ") + skillName(done[0]) + " +" + done[1] + " XP";
        }
    }

    // ---------------------------------------------------------------- character and progression

    void classSelect(StandInServer.Player p, String body) {
        StandInServer.Hero hero = p.hero;
        State s = state(hero);
        if (body.startsWith("vocation=")) {
            String vocation = body.substring("vocation=".length());
            String pair = server.data.getProperty("vocations." + hero.cls, "");
            if (hero.level < 20 || !s.vocation.equals("NONE") || !List.of(pair.split(",")).contains(vocation)) { error(p, "Powołanie niedostępne"); return; }
            s.vocation = vocation;
        } else {
            if (!hero.cls.equals("NOVICE") || hero.level < 5 || !body.matches("WARRIOR|MAGE|HUNTER")) { error(p, "Profesja niedostępna"); return; }
            hero.cls = body;
        }
        p.send(GamePacketType.CLASS_SELECTED, "class=" + hero.cls + ";vocation=" + s.vocation + ";message=Wybrano: " + server.data.getProperty("class." + hero.cls, hero.cls));
        sheet(p);
    }

    void skillList(StandInServer.Player p) {
        List<String> rows = new ArrayList<>();
        state(p.hero).skills.forEach((skill, level) -> rows.add("skill=" + skill + ",name=" + skillName(skill) + ",level=" + level));
        p.send(GamePacketType.SKILL_LIST, String.join(";", rows));
    }

    /** "slot;spell" puts a known spell in slot 0..2 (taking it out of any other), "slot;" empties it. */
    void spellSlot(StandInServer.Player p, String body) {
        String[] f = body.split(";", -1);
        State s = state(p.hero);
        int slot = f[0].matches("[0-2]") ? Integer.parseInt(f[0]) : -1;
        String spell = f.length > 1 ? f[1] : "";
        if (slot < 0 || !spell.isEmpty() && !ids("spell").contains(spell)) { error(p, "Nieznany czar lub slot"); return; }
        for (int i = 0; i < 3; i++) if (s.active[i].equals(spell)) s.active[i] = "";
        s.active[slot] = spell;
        sheet(p);
    }

    void specialization(StandInServer.Player p, String body) {
        String[] f = body.split(";", -1);
        String arg = f.length > 1 ? f[1] : "";
        State s = state(p.hero);
        switch (f[0]) {
            case "choose" -> {
                if (!s.special.equals("NONE") || !ids("special").contains(arg)) { error(p, "Nie można wybrać tej specjalizacji"); return; }
                s.special = arg;
            }
            case "preview" -> {
                Map<String, String> v = server.entry("talent." + arg);
                if (s.special.equals("NONE") || v.isEmpty() || s.talents.get(arg) >= Integer.parseInt(v.get("max")) || s.points <= 0
                        || s.spent < Integer.parseInt(v.getOrDefault("require", "0"))) { error(p, "Talent niedostępny"); return; }
                s.previewToken = server.secret().substring(0, 12);
                s.previewTalent = arg;
                int[] before = stats(p.hero, s), after;
                s.talents.merge(arg, 1, Integer::sum);
                after = stats(p.hero, s);
                s.talents.merge(arg, -1, Integer::sum);
                p.send(GamePacketType.EVENT_STARTED, "event=talent_preview;token=" + s.previewToken + ";talent=" + arg + ";name=" + v.get("name")
                        + ";beforeHp=" + before[0] + ";afterHp=" + after[0] + ";beforeAttack=" + before[1] + ";afterAttack=" + after[1]
                        + ";beforeArmor=" + before[2] + ";afterArmor=" + after[2] + ";beforeRange=" + before[3] + ";afterRange=" + after[3]
                        + ";beforeCooldown=" + before[4] + ";afterCooldown=" + after[4] + ";description=" + v.getOrDefault("description", ""));
                return;
            }
            case "confirm" -> {
                if (s.previewToken.isEmpty() || !s.previewToken.equals(arg)) { error(p, "Podgląd wygasł"); return; }
                s.talents.merge(s.previewTalent, 1, Integer::sum);
                s.points--; s.spent++;
                s.previewToken = "";
                p.send(GamePacketType.EVENT_STARTED, "event=talent_preview_clear");
            }
            case "lesson" -> {
                if (!s.lesson.isEmpty()) { error(p, "Próba już przyjęta: " + s.lesson); return; }
                s.lesson = "0/8";
            }
            case "claim" -> { error(p, s.lesson.isEmpty() ? "Najpierw przyjmij próbę" : "Próba nieukończona: " + s.lesson); return; }
            case "reset" -> {
                int cost = number("special.resetGold", 100);
                if (s.special.equals("NONE") || p.hero.gold < cost) { error(p, s.special.equals("NONE") ? "Brak specjalizacji" : "Za mało złota"); return; }
                p.hero.gold -= cost;
                s.points += s.spent; s.spent = 0; s.special = "NONE"; s.vocation = "NONE"; s.previewToken = "";
                s.talents.replaceAll((k, v) -> 0);
            }
            default -> { return; }
        }
        sheet(p);
    }

    /** hp, attack, armor, range, first-skill cooldown after the talents: the sums of talent.*'s per-rank values. */
    int[] stats(StandInServer.Hero hero, State s) {
        int[] stats = {hero.maxHp, 0, 0, 1, number("special.cooldownMs", 3000)};
        String[] keys = {"hp", "attack", "armor", "range", "cooldown"};
        for (String talent : TALENTS) for (int i = 0; i < keys.length; i++)
            stats[i] += s.talents.get(talent) * Integer.parseInt(server.entry("talent." + talent).getOrDefault(keys[i], "0"));
        return stats;
    }

    /** EXPLORATION_REQUEST training / fight list|save / runes / gathering / party. */
    void explore(StandInServer.Player p, String[] f) {
        State s = state(p.hero);
        String op = f.length > 1 ? f[1] : "list";
        switch (f[0]) {
            case "training" -> training(p, s, op, f);
            case "fight" -> {
                if (op.equals("save")) {
                    if (f.length != 7 || !f[2].matches("true|false") || !f[3].matches("true|false") || !f[4].matches("|rune_fire|rune_ice")
                            || !f[5].matches("|rune_fire|rune_ice") || f[6].split(",").length > 8 || !List.of(STEPS).containsAll(List.of(f[6].split(",")))) { error(p, "Nieprawidłowy styl walki"); return; }
                    s.fightEnabled = f[2].equals("true"); s.fightAuto = f[3].equals("true"); s.fightSlot0 = f[4]; s.fightSlot1 = f[5]; s.fightSteps = f[6];
                }
                sheet(p);
                p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
            }
            case "runes" -> runes(p, s, op, f.length > 2 ? f[2] : "");
            case "gathering" -> gathering(p, s, op, f);
            case "party" -> party(p, op, f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "");
            default -> { }
        }
    }

    void training(StandInServer.Player p, State s, String op, String[] f) {
        advanceTraining(s, System.currentTimeMillis());
        if (op.equals("add")) {
            if (s.training.size() >= 3 || f.length < 4 || !s.skills.containsKey(f[2]) && !List.of("SURVIVAL", "MINING", "SMITHING").contains(f[2])
                    || !f[3].matches("4|8|12")) { error(p, "Nie można dodać treningu"); return; }
            if (s.training.isEmpty()) s.trainingFrom = System.currentTimeMillis();
            s.training.add(new String[] {f[2], Integer.toString(Integer.parseInt(f[3]) * 60)});
        } else if (op.equals("remove")) {
            int i = f.length > 2 && f[2].matches("[0-2]") ? Integer.parseInt(f[2]) : 9;
            if (i >= s.training.size()) { error(p, "Nie ma takiego treningu"); return; }
            s.training.remove(i);
            if (i == 0) s.trainingFrom = System.currentTimeMillis();
        } else if (op.equals("ack")) s.trainingReport = "";
        sheet(p);
    }

    void runes(StandInServer.Player p, State s, String op, String id) {
        StandInServer.Hero hero = p.hero;
        Map<String, String> recipe = server.entry("rune." + id);
        long now = System.currentTimeMillis();
        switch (op) {
            case "start" -> {
                int gold = Integer.parseInt(recipe.getOrDefault("gold", "0"));
                if (recipe.isEmpty() || !s.runeJob.isEmpty() || hero.gold < gold) { error(p, "Nie można rozpocząć tworzenia"); return; }
                hero.gold -= gold;
                s.runeJob = id;
                s.runeEnds = now + clock(Long.parseLong(recipe.getOrDefault("hours", "1")));
            }
            case "claim" -> {
                Map<String, String> job = server.entry("rune." + s.runeJob);
                if (s.runeJob.isEmpty() || now < s.runeEnds || !give(hero, s.runeJob, job.get("name"), Integer.parseInt(job.getOrDefault("batch", "1")))) { error(p, "Runa nie jest gotowa do odbioru"); return; }
                s.runeJob = "";
            }
            case "socket" -> {
                if (recipe.isEmpty() || "true".equals(recipe.get("combat")) || id.equals(s.runeEquipped) || !take(hero, id, 1)) { error(p, "Nie można osadzić tej runy"); return; }
                if (!s.runeEquipped.isEmpty()) give(hero, s.runeEquipped, server.entry("rune." + s.runeEquipped).get("name"), 1);
                s.runeEquipped = id;
            }
            case "unsocket" -> {
                if (s.runeEquipped.isEmpty() || !give(hero, s.runeEquipped, server.entry("rune." + s.runeEquipped).get("name"), 1)) { error(p, "Brak miejsca w plecaku"); return; }
                s.runeEquipped = "";
            }
            case "stones" -> {
                if (s.stones == 0 || !give(hero, "rune_stone", server.data.getProperty("rune.stoneName", "Kamień runiczny"), s.stones)) { error(p, "Brak kamieni do odbioru"); return; }
                s.stones = 0;
            }
            default -> { }
        }
        sheet(p);
        if (!op.equals("list")) p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(hero));
    }

    void gathering(StandInServer.Player p, State s, String op, String[] f) {
        long now = System.currentTimeMillis();
        if (op.equals("start")) {
            Map<String, String> route = server.entry("gathering." + (f.length > 2 ? f[2] : ""));
            if (route.isEmpty() || !s.route.isEmpty() || f.length < 4 || !f[3].matches("2|4|8")
                    || s.skills.getOrDefault(route.get("skill"), 0) < Integer.parseInt(route.getOrDefault("required", "1"))) { error(p, "Nie można wysłać wyprawy"); return; }
            s.route = f[2];
            s.gathered = Integer.parseInt(f[3]) * Integer.parseInt(route.getOrDefault("perHour", "1"));
            s.gatherEnds = now + clock(Integer.parseInt(f[3]));
        } else if (op.equals("claim")) {
            Map<String, String> route = server.entry("gathering." + s.route);
            if (s.route.isEmpty() || now < s.gatherEnds || !give(p.hero, route.get("resource"), route.get("resourceName"), s.gathered)) { error(p, "Wyprawa nie jest gotowa"); return; }
            s.route = "";
            s.gathered = 0;
            p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        }
        sheet(p);
    }

    // ---------------------------------------------------------------- bag

    int owned(StandInServer.Hero hero, String definition) {
        int count = 0;
        for (StandInServer.Item item : hero.bag) if (item.definition.equals(definition)) count += item.quantity;
        return count;
    }

    /** Adds to a stack of the same definition, else to the first free slot; false when the bag is full. */
    boolean give(StandInServer.Hero hero, String definition, String name, int quantity) {
        for (StandInServer.Item item : hero.bag) if (item.definition.equals(definition)) { item.quantity += quantity; return true; }
        return put(hero, server.item(definition, name, quantity));
    }

    boolean put(StandInServer.Hero hero, StandInServer.Item item) {
        for (int slot = 0; slot < BAG; slot++) {
            String id = Integer.toString(slot);
            if (hero.bag.stream().noneMatch(i -> i.slot.equals(id))) { item.slot = id; hero.bag.add(item); return true; }
        }
        return false;
    }

    boolean take(StandInServer.Hero hero, String definition, int quantity) {
        for (Iterator<StandInServer.Item> it = hero.bag.iterator(); it.hasNext(); ) {
            StandInServer.Item item = it.next();
            if (!item.definition.equals(definition) || item.quantity < quantity) continue;
            if ((item.quantity -= quantity) == 0) it.remove();
            return true;
        }
        return false;
    }

    static StandInServer.Item find(StandInServer.Hero hero, String id) {
        for (StandInServer.Item item : hero.bag) if (item.id.equals(id)) return item;
        return null;
    }

    StandInServer.Player online(String accountId) { return server.online.get(StandInServer.parseId(accountId)); }

    // ---------------------------------------------------------------- trade

    /** The player's trade; one whose side has since left or reconnected is cancelled first. */
    Trade trade(StandInServer.Player p) {
        Trade t = trades.get(p.account.id());
        if (t != null && (server.online.get(t.a.account.id()) != t.a || server.online.get(t.b.account.id()) != t.b)) { cancelTrade(t, "Partner opuścił grę"); return null; }
        return t;
    }

    void tradeRequest(StandInServer.Player p, String body) {
        StandInServer.Player other = online(body.trim());
        if (other == null || other == p || !other.entered || !other.hero.map.equals(p.hero.map)) { error(p, "Gracz niedostępny do handlu"); return; }
        if (trade(p) != null || trade(other) != null) { error(p, "Handel już trwa"); return; }
        Trade t = new Trade();
        t.a = p; t.b = other;
        trades.put(p.account.id(), t);
        trades.put(other.account.id(), t);
        p.send(GamePacketType.TRADE_STARTED, "partner=" + other.hero.name + ";partnerId=" + other.account.id());
        other.send(GamePacketType.TRADE_STARTED, "partner=" + p.hero.name + ";partnerId=" + p.account.id());
        offers(t);
    }

    void tradeOffer(StandInServer.Player p, String body) {
        Trade t = trade(p);
        String[] f = body.split(";", -1);
        if (t == null || f.length < 2) return;
        List<String> offer = t.a == p ? t.offerA : t.offerB;
        if (f[0].equals("add") && find(p.hero, f[1]) != null && !offer.contains(f[1])) offer.add(f[1]);
        else if (f[0].equals("remove")) offer.remove(f[1]);
        else { error(p, "Nie można dodać tego przedmiotu"); return; }
        t.okA = t.okB = false;
        offers(t);
    }

    void offers(Trade t) {
        String a = items(t.a, t.offerA), b = items(t.b, t.offerB);
        t.a.send(GamePacketType.TRADE_OFFER_UPDATED, "selfConfirmed=" + t.okA + ";partnerConfirmed=" + t.okB + a.replace("item=", "selfItem=") + b.replace("item=", "partnerItem="));
        t.b.send(GamePacketType.TRADE_OFFER_UPDATED, "selfConfirmed=" + t.okB + ";partnerConfirmed=" + t.okA + b.replace("item=", "selfItem=") + a.replace("item=", "partnerItem="));
    }

    static String items(StandInServer.Player p, List<String> offer) {
        StringBuilder text = new StringBuilder();
        for (String id : offer) {
            StandInServer.Item i = find(p.hero, id);
            if (i != null) text.append(";item=").append(i.id).append(',').append(i.definition).append(',').append(i.name).append(',').append(i.quantity).append(',').append(i.slot).append(",0,0");
        }
        return text.toString();
    }

    void tradeConfirm(StandInServer.Player p) {
        Trade t = trade(p);
        if (t == null) return;
        if (t.a == p) t.okA = true; else t.okB = true;
        if (!(t.okA && t.okB)) { offers(t); return; }
        List<StandInServer.Item> fromA = new ArrayList<>(), fromB = new ArrayList<>();
        for (String id : t.offerA) if (find(t.a.hero, id) != null) fromA.add(find(t.a.hero, id));
        for (String id : t.offerB) if (find(t.b.hero, id) != null) fromB.add(find(t.b.hero, id));
        if (t.a.hero.bag.size() - fromA.size() + fromB.size() > BAG || t.b.hero.bag.size() - fromB.size() + fromA.size() > BAG) { cancelTrade(t, "Brak miejsca w plecaku"); return; }
        t.a.hero.bag.removeAll(fromA);
        t.b.hero.bag.removeAll(fromB);
        for (StandInServer.Item item : fromB) put(t.a.hero, item);
        for (StandInServer.Item item : fromA) put(t.b.hero, item);
        trades.remove(t.a.account.id());
        trades.remove(t.b.account.id());
        for (StandInServer.Player side : List.of(t.a, t.b)) {
            side.send(GamePacketType.TRADE_COMPLETED, "message=Wymiana zakończona");
            side.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(side.hero));
        }
    }

    void tradeCancel(StandInServer.Player p) {
        Trade t = trade(p);
        if (t != null) cancelTrade(t, "Handel anulowany przez " + p.hero.name);
    }

    void cancelTrade(Trade t, String why) {
        trades.remove(t.a.account.id());
        trades.remove(t.b.account.id());
        t.a.send(GamePacketType.TRADE_CANCELLED, "message=" + why);
        t.b.send(GamePacketType.TRADE_CANCELLED, "message=" + why);
    }

    // ---------------------------------------------------------------- marketplace

    void marketList(StandInServer.Player p) {
        List<String> rows = new ArrayList<>();
        for (Listing l : listings.values()) {
            StandInServer.Item i = l.item;
            rows.add("listing=" + l.id + "," + l.seller.account.id() + "," + l.seller.name + "," + i.id + "," + i.definition + "," + i.name + "," + i.quantity + ",0,0,0,0,0," + l.price);
        }
        p.send(GamePacketType.MARKETPLACE_LIST, String.join(";", rows));
    }

    void marketSell(StandInServer.Player p, String body) {
        String[] f = body.split(";", -1);
        StandInServer.Item item = find(p.hero, f[0]);
        if (item == null || f.length != 2 || !f[1].matches("[1-9][0-9]{0,8}")) { p.send(GamePacketType.MARKETPLACE_SELL_RESULT, "message=Nieprawidłowy przedmiot lub cena"); return; }
        Listing l = new Listing();
        l.id = nextId++; l.price = Long.parseLong(f[1]); l.seller = p.hero; l.item = item;
        p.hero.bag.remove(item);
        listings.put(l.id, l);
        p.send(GamePacketType.MARKETPLACE_SELL_RESULT, "message=Wystawiono " + item.name + " za " + l.price + " złota");
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        marketList(p);
    }

    void marketBuy(StandInServer.Player p, String body) {
        Listing l = listings.get(StandInServer.parseId(body.trim()));
        String problem = l == null ? "Oferta już nie istnieje" : l.seller == p.hero ? "To twoja oferta" : p.hero.gold < l.price ? "Za mało złota" : null;
        if (problem == null && !put(p.hero, l.item)) problem = "Brak miejsca w plecaku";
        if (problem != null) { p.send(GamePacketType.MARKETPLACE_BUY_RESULT, "message=" + problem); marketList(p); return; }
        listings.remove(l.id);
        p.hero.gold -= l.price;
        l.seller.gold += l.price;
        p.send(GamePacketType.MARKETPLACE_BUY_RESULT, "message=Kupiono " + l.item.name + ";gold=" + p.hero.gold);
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        marketList(p);
        StandInServer.Player seller = server.online.get(l.seller.account.id());
        if (seller != null && seller.hero == l.seller) seller.send(GamePacketType.GOLD_BALANCE, "gold=" + l.seller.gold);
    }

    void marketCancel(StandInServer.Player p, String body) {
        Listing l = listings.get(StandInServer.parseId(body.trim()));
        if (l == null || l.seller != p.hero || !put(p.hero, l.item)) { p.send(GamePacketType.MARKETPLACE_CANCEL_RESULT, "message=Nie można wycofać tej oferty"); return; }
        listings.remove(l.id);
        p.send(GamePacketType.MARKETPLACE_CANCEL_RESULT, "message=Wycofano " + l.item.name);
        p.send(GamePacketType.INVENTORY_SNAPSHOT, StandInServer.inventory(p.hero));
        marketList(p);
    }

    // ---------------------------------------------------------------- guild

    Guild guildOf(StandInServer.Hero hero) {
        for (Guild g : guilds.values()) if (g.ranks.containsKey(hero.id)) return g;
        return null;
    }

    String guildInfo(Guild g, StandInServer.Hero hero) {
        if (g == null) return "guildId=;name=;rank=;members=0;treasury=0";
        return "guildId=" + g.id + ";name=" + g.name + ";rank=" + g.ranks.get(hero.id) + ";members=" + g.ranks.size() + ";treasury=" + g.treasury;
    }

    void guildUpdate(Guild g, String message) {
        for (long id : g.ranks.keySet()) for (StandInServer.Player m : server.online.values()) if (m.hero != null && m.hero.id == id) {
            m.send(GamePacketType.GUILD_RESULT, guildInfo(g, m.hero) + (message.isEmpty() ? "" : ";message=" + message));
            memberList(m);
        }
    }

    void memberList(StandInServer.Player p) {
        Guild g = guildOf(p.hero);
        List<String> rows = new ArrayList<>();
        if (g != null) g.ranks.forEach((id, rank) -> rows.add("member=" + id + "," + server.heroes.get(id).name + "," + rank));
        p.send(GamePacketType.GUILD_MEMBER_LIST, String.join(";", rows));
    }

    void guild(StandInServer.Player p, GamePacketType type, String body) {
        StandInServer.Hero hero = p.hero;
        Guild g = guildOf(hero);
        String[] f = body.split(";", -1);
        switch (type) {
            case GUILD_INFO_REQUEST -> p.send(GamePacketType.GUILD_INFO, guildInfo(g, hero));
            case GUILD_MEMBER_LIST_REQUEST -> memberList(p);
            case GUILD_CREATE_REQUEST -> {
                String name = body.trim();
                String problem = g != null ? "Należysz już do gildii" : !name.matches("[\\p{L}0-9 ]{3,24}") ? "Nazwa gildii: 3-24 litery, cyfry lub spacje"
                        : guilds.values().stream().anyMatch(o -> o.name.equalsIgnoreCase(name)) ? "Nazwa zajęta" : null;
                if (problem != null) { p.send(GamePacketType.GUILD_CREATE_RESULT, "message=" + problem); return; }
                g = new Guild();
                g.id = nextId++; g.name = name; g.leader = hero.id;
                g.ranks.put(hero.id, "LEADER");
                guilds.put(g.id, g);
                p.send(GamePacketType.GUILD_CREATE_RESULT, guildInfo(g, hero) + ";message=Założono gildię " + name);
                memberList(p);
            }
            case GUILD_INVITE_REQUEST -> {
                StandInServer.Player other = null;
                for (StandInServer.Player o : server.online.values()) if (o.hero != null && o.hero.name.equalsIgnoreCase(body.trim())) other = o;
                String problem = g == null || g.ranks.get(hero.id).equals("MEMBER") ? "Nie możesz zapraszać" : other == null ? "Nie ma takiego gracza w grze"
                        : guildOf(other.hero) != null ? "Gracz należy już do gildii" : null;
                if (problem != null) { p.send(GamePacketType.GUILD_INVITE_RESULT, "message=" + problem); return; }
                g.invited.add(other.hero.id);
                other.send(GamePacketType.GUILD_INVITATION, "guildId=" + g.id + ";guild=" + g.name + ";inviter=" + hero.name);
                p.send(GamePacketType.GUILD_INVITE_RESULT, "message=Zaproszono " + other.hero.name);
            }
            case GUILD_INVITATION_RESPONSE -> {
                Guild invited = f.length > 1 ? guilds.get(StandInServer.parseId(f[1])) : null;
                if (invited == null || !invited.invited.remove(hero.id) || g != null) { p.send(GamePacketType.GUILD_RESULT, "message=Zaproszenie nieważne"); return; }
                p.send(GamePacketType.GUILD_INVITATION, "");
                if (f[0].equals("accept")) { invited.ranks.put(hero.id, "MEMBER"); guildUpdate(invited, hero.name + " dołącza do gildii"); }
                else p.send(GamePacketType.GUILD_RESULT, "message=Odrzucono zaproszenie");
            }
            case GUILD_RANK_REQUEST, GUILD_KICK_REQUEST -> {
                long member = StandInServer.parseId(type == GamePacketType.GUILD_KICK_REQUEST ? body.trim() : f.length > 1 ? f[1] : "");
                String rank = g == null ? null : g.ranks.get(member);
                boolean promote = f[0].equals("promote");
                if (g == null || g.leader != hero.id || rank == null || member == hero.id) { p.send(GamePacketType.GUILD_RESULT, "message=Tylko lider zmienia rangi innych członków"); return; }
                if (type == GamePacketType.GUILD_KICK_REQUEST) { g.ranks.remove(member); guildLeft(member, "Usunięto cię z gildii"); }
                else if (rank.equals(promote ? "MEMBER" : "OFFICER")) g.ranks.put(member, promote ? "OFFICER" : "MEMBER");
                else { p.send(GamePacketType.GUILD_RESULT, "message=Ranga " + rank + " bez zmian"); return; }
                guildUpdate(g, server.heroes.get(member).name + ": " + (type == GamePacketType.GUILD_KICK_REQUEST ? "usunięty" : g.ranks.get(member)));
            }
            case GUILD_TREASURY_REQUEST -> {
                long amount = f.length > 1 && f[1].matches("[1-9][0-9]{0,8}") ? Long.parseLong(f[1]) : 0;
                boolean deposit = f[0].equals("deposit");
                String problem = g == null ? "Nie należysz do gildii" : amount == 0 ? "Podaj kwotę" : deposit ? (hero.gold < amount ? "Za mało złota" : null)
                        : g.ranks.get(hero.id).equals("MEMBER") ? "Wypłaca lider lub oficer" : g.treasury < amount ? "Za mało złota w skarbcu" : null;
                if (problem != null) { p.send(GamePacketType.GUILD_RESULT, "message=" + problem); return; }
                hero.gold += deposit ? -amount : amount;
                g.treasury += deposit ? amount : -amount;
                p.send(GamePacketType.GOLD_BALANCE, "gold=" + hero.gold);
                guildUpdate(g, hero.name + (deposit ? " wpłaca " : " wypłaca ") + amount + " złota");
            }
            case GUILD_LEAVE_REQUEST -> {
                if (g == null) { p.send(GamePacketType.GUILD_RESULT, "message=Nie należysz do gildii"); return; }
                g.ranks.remove(hero.id);
                if (g.ranks.isEmpty()) guilds.remove(g.id);
                else {
                    if (g.leader == hero.id) { g.leader = g.ranks.keySet().iterator().next(); g.ranks.put(g.leader, "LEADER"); }
                    guildUpdate(g, hero.name + " opuszcza gildię");
                }
                guildLeft(hero.id, "Opuszczono gildię");
            }
            default -> { }
        }
    }

    void guildLeft(long heroId, String message) {
        for (StandInServer.Player m : server.online.values()) if (m.hero != null && m.hero.id == heroId) {
            m.send(GamePacketType.GUILD_RESULT, guildInfo(null, m.hero) + ";message=" + message);
            m.send(GamePacketType.GUILD_MEMBER_LIST, "");
        }
    }

    // ---------------------------------------------------------------- party

    void party(StandInServer.Player p, String op, String arg, String answer) {
        long self = p.account.id();
        Party party = parties.get(self);
        switch (op) {
            case "invite" -> {
                StandInServer.Player other = online(arg);
                String problem = other == null || other == p || !other.entered ? "Gracz niedostępny" : parties.containsKey(other.account.id()) ? "Gracz jest już w drużynie"
                        : party != null && party.leader != self ? "Zaprasza tylko lider" : party != null && party.members.size() >= 4 ? "Drużyna jest pełna"
                        : !other.hero.map.equals(p.hero.map) || Math.max(Math.abs(other.hero.x - p.hero.x), Math.abs(other.hero.y - p.hero.y)) > 8 ? "Gracz jest za daleko" : null;
                if (problem != null) { error(p, problem); return; }
                if (party == null) { party = new Party(); party.leader = self; party.members.add(self); parties.put(self, party); }
                String token = server.secret().substring(0, 12);
                partyInvites.put(token, new Long[] {self, other.account.id()});
                sendParty(other, "Zaproszenie do drużyny od " + p.hero.name);
                partyUpdate(party, "Zaproszono " + other.hero.name);
            }
            case "respond" -> {
                Long[] invite = partyInvites.remove(arg);
                Party joined = invite == null || invite[1] != self ? null : parties.get(invite[0]);
                if (joined == null || party != null || joined.members.size() >= 4) { error(p, "Zaproszenie nieważne"); sendParty(p, ""); return; }
                if (!answer.equals("accept")) { sendParty(p, "Odrzucono zaproszenie"); return; }
                joined.members.add(self);
                parties.put(self, joined);
                partyUpdate(joined, p.hero.name + " dołącza do drużyny");
            }
            case "kick" -> {
                long member = StandInServer.parseId(arg);
                if (party == null || party.leader != self || member == self || !party.members.contains(member)) { error(p, "Nie możesz usunąć tego gracza"); return; }
                partyLeave(party, member, "Usunięto z drużyny");
            }
            case "leave" -> {
                if (party == null) { error(p, "Nie należysz do drużyny"); return; }
                partyLeave(party, self, "Opuszczono drużynę");
            }
            default -> sendParty(p, "");
        }
    }

    void partyLeave(Party party, long member, String message) {
        party.members.remove(member);
        parties.remove(member);
        List<Long> told = new ArrayList<>(party.members);
        told.add(member);
        if (party.members.size() < 2) { for (long id : party.members) parties.remove(id); party.members.clear(); }
        else if (party.leader == member) party.leader = party.members.get(0);
        for (long id : told) { StandInServer.Player m = server.online.get(id); if (m != null) sendParty(m, message); }
    }

    String partyState(long accountId) {
        Party party = parties.get(accountId);
        if (party == null) {
            // A pending invitation stays on the page until it is answered.
            for (Map.Entry<String, Long[]> invite : partyInvites.entrySet()) if (invite.getValue()[1] == accountId) {
                StandInServer.Player leader = server.online.get(invite.getValue()[0]);
                if (leader != null) return "event=party_state;leader=;members=0;invite=" + invite.getKey() + ";inviterName=" + leader.hero.name;
            }
            return "event=party_state;leader=;members=0";
        }
        StringBuilder text = new StringBuilder("event=party_state;leader=" + party.leader + ";members=" + party.members.size());
        for (long id : party.members) {
            StandInServer.Player m = server.online.get(id);
            if (m != null && m.hero != null) text.append(";member=").append(id).append(",name=").append(m.hero.name).append(",map=").append(m.hero.map).append(",mapName=").append(m.hero.map)
                    .append(",x=").append(StandInServer.fmt(m.hero.x)).append(",y=").append(StandInServer.fmt(m.hero.y)).append(",hp=").append(m.hero.hp).append(",maxHp=").append(m.hero.maxHp);
        }
        return text.toString();
    }

    void sendParty(StandInServer.Player p, String message) {
        p.send(GamePacketType.EVENT_STARTED, partyState(p.account.id()) + (message.isEmpty() ? "" : ";message=" + message));
    }

    void partyUpdate(Party party, String message) {
        for (long id : party.members) { StandInServer.Player m = server.online.get(id); if (m != null) sendParty(m, message); }
    }

    // ---------------------------------------------------------------- PvP

    void pvpFlag(StandInServer.Player p) {
        State s = state(p.hero);
        s.pvp = !s.pvp;
        p.send(GamePacketType.PVP_FLAG_CHANGED, "accountId=" + p.account.id() + ";pvp=" + s.pvp + ";message=Flaga PvP " + (s.pvp ? "włączona" : "wyłączona"));
        p.send(GamePacketType.PVP_STATUS, "pvp=" + s.pvp + ";hp=" + p.hero.hp + ";maxHp=" + p.hero.maxHp);
    }

    void playerAttack(StandInServer.Player p, String body) {
        StandInServer.Player target = online(body.trim());
        String problem = target == null || target == p || !target.entered || !target.hero.map.equals(p.hero.map) ? "Target is on another map"
                : !state(p.hero).pvp ? "Włącz flagę PvP, aby atakować" : !state(target.hero).pvp ? "Cel nie ma flagi PvP"
                : target.hero.hp <= 0 ? "Cel jest już pokonany"
                : Math.max(Math.abs(target.hero.x - p.hero.x), Math.abs(target.hero.y - p.hero.y)) > 1.5 ? "Target is out of range" : null;
        if (problem != null) { error(p, problem); return; }
        int damage = Math.min(target.hero.hp, number("pvp.damage", 10));
        target.hero.hp -= damage;
        String hit = "target=" + target.account.id() + ";attacker=" + p.account.id() + ";damage=" + damage + ";hp=" + target.hero.hp + ";maxHp=" + target.hero.maxHp;
        server.toMap(p.hero.map, GamePacketType.PLAYER_DAMAGED, hit);
        if (target.hero.hp > 0) return;
        for (StandInServer.Player o : List.of(p, target)) o.send(GamePacketType.PVP_KILL, "killer=" + p.account.id() + ";victim=" + target.account.id() + ";message=" + p.hero.name + " pokonuje " + target.hero.name);
        server.play.died(target, "killer=" + p.account.id());
    }
}
