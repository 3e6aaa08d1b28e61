/*
 * Keeps the client's view of game state, built from server packets, for the interface to read.
 * apply sends each packet down one path. A character sheet that carries an accountId is filed
 * under that id and handling stops there. Otherwise a map change clears the map-scoped tables, the
 * expedition and combat helpers observe the packet, and transient types are dropped. The raw
 * payload is then stored per type, fields such as hp, gold and notice are derived from it, and a
 * per-type switch rebuilds the keyed tables from payload rows. advance counts down the notice and
 * spell timers, and reset restores every default.
 */
package pl.elnevex.migration.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.elnevex.protocol.GamePacketType;

public final class UiState {
    public final CombatStyleState fight = new CombatStyleState();
    public final RuneState runes = new RuneState();
    public final GatheringState gathering = new GatheringState();
    public final HousingPlacement placement = new HousingPlacement();
    public final Map<String, String> homestead = new LinkedHashMap<>();
    /**
     * Each two-level table is keyed by the value of the row's own key field, so a row whose key
     * field is missing is stored under a null key.
     */
    public final Map<String, Map<String, String>> decorations = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> regionalRewards = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> trophies = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> houseGuests = new LinkedHashMap<>();
    public final Map<String, String> siege = new LinkedHashMap<>();
    public final Map<String, String> housing = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> houses = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> homeItems = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> realmNodes = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> obelisks = new LinkedHashMap<>();
    public final Map<String, String> dungeon = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> lootHistory = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> dungeonReady = new LinkedHashMap<>();
    public final Map<String, String> party = new LinkedHashMap<>();
    public final Map<String, String> adventure = new LinkedHashMap<>();
    public final Map<String, String> talentPreview = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> partyMembers = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> contracts = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> reputations = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> landmarks = new LinkedHashMap<>();
    public final FirstExpedition expedition = new FirstExpedition();
    public final CombatFeedback combat = new CombatFeedback();
    public final Map<String, Map<String, String>> inspectedPlayers = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> inventory = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> depot = new LinkedHashMap<>();
    /**
     * Reset to 50 by reset and at the start of every DEPOT_SNAPSHOT, before any capacity field is
     * parsed.
     */
    public int depotCapacity = 50;
    /**
     * True only when a DEPOT_SNAPSHOT payload begins with "open=1".
     */
    public boolean depotReveal;
    public final Map<String, Map<String, String>> equipment = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> quests = new LinkedHashMap<>();
    public final Map<String, String> character = new LinkedHashMap<>();
    public final Map<String, String> guild = new LinkedHashMap<>();
    public final Map<String, String> boss = new LinkedHashMap<>();
    /**
     * The last raw payload per packet type, read through raw. It is dropped by forget, by reset,
     * and for TRADE_OFFER_UPDATED when a trade starts or ends.
     */
    private final Map<GamePacketType, String> latest = new EnumMap<>(GamePacketType.class);
    /**
     * Capped at 100 entries by apply, which drops the oldest first.
     */
    public final List<String> chat = new ArrayList<>();
    public String notice = "";
    public String dialogue = "";
    /**
     * "?" means not yet received; it stays until a qualifying packet carries the field.
     */
    public String gold = "?";
    public String hp = "?";
    public String maxHp = "?";
    public boolean trading;
    public int attackSpecialization = -1;
    /**
     * Bumped when a payload or inspected sheet is stored, when forget removes an entry, and on
     * reset; advance never bumps it.
     */
    public long revision;

    /**
     * Returns an empty string rather than null when no payload of that type has been stored.
     */
    public String raw(GamePacketType type) {
        String value = latest.get(type);
        return value == null ? "" : value;
    }

    /**
     * Seconds left per spell id, plus SPECIAL_0 and SPECIAL_1. Filled from CHARACTER_SHEET
     * millisecond values divided by 1000 and counted down by advance. An id that is absent reads
     * as 0.
     */
    private final Map<String, Double> spellRemaining=new LinkedHashMap<>();
    public double spellRemaining(String id){Double value=spellRemaining.get(id);return value==null?0:value.doubleValue();}

    /**
     * timedNotice records which notice text the 5-second timer in noticeRemaining belongs to.
     */
    private String timedNotice = "";
    private double noticeRemaining;

    /**
     * Restarts the 5-second timer even if the text is unchanged.
     */
    public void setNotice(String text) { notice = text; timedNotice = text; noticeRemaining = 5; }

    /**
     * Decrements every timer by the elapsed seconds and clamps each at 0. Notice text assigned
     * straight to the public field is caught by its mismatch with timedNotice and gets a full 5
     * seconds. Example: setNotice, then advance(2) leaves 3; advance(3) reaches 0 and clears the
     * notice.
     */
    public void advance(double seconds) {
        combat.advance(seconds);
        // Entries are never removed here, only held at 0 once expired.
        for(Map.Entry<String,Double> e:spellRemaining.entrySet()) e.setValue(Math.max(0,e.getValue().doubleValue()-seconds));
        if (!notice.equals(timedNotice)) { timedNotice=notice; noticeRemaining=5; }
        noticeRemaining=Math.max(0,noticeRemaining-seconds);
        if (noticeRemaining==0) { notice=""; timedNotice=""; }
    }

    /**
     * The revision rises only if a payload was actually stored for that type.
     */
    public void forget(GamePacketType type) { if (latest.remove(type) != null) revision++; }

    public void reset() {
        // The runes and gathering helpers are emptied by applying an empty payload at time 0.
        fight.reset(); runes.apply("", 0L); gathering.apply("", 0L); placement.clear(); homestead.clear(); decorations.clear(); regionalRewards.clear(); trophies.clear(); houseGuests.clear(); siege.clear(); housing.clear(); houses.clear(); homeItems.clear(); realmNodes.clear(); obelisks.clear(); dungeon.clear(); dungeonReady.clear(); lootHistory.clear();party.clear(); partyMembers.clear();adventure.clear(); contracts.clear(); reputations.clear(); landmarks.clear();talentPreview.clear();expedition.reset();combat.reset();spellRemaining.clear();inspectedPlayers.clear(); inventory.clear(); depot.clear();depotCapacity=50;depotReveal=false;equipment.clear();
        quests.clear(); character.clear(); guild.clear(); boss.clear();
        // setNotice("") also restarts the timer, which later clears an already empty notice. The
        // final revision bump marks the whole state as changed.
        latest.clear(); chat.clear(); setNotice(""); dialogue = ""; maxHp = hp = gold = "?"; trading = false; attackSpecialization = -1; revision++;
    }

    public void apply(Packet packet, long accountId) {
        // A sheet carrying accountId is filed under that id and the method returns at once. Hp,
        // gold, character and the helpers therefore do not see it.
        if (packet.type == GamePacketType.CHARACTER_SHEET) {
            Map<String, String> sheet = WorldModel.values(packet.payload);
            if (sheet.containsKey("accountId")) { inspectedPlayers.put(sheet.get("accountId"), sheet); revision++; return; }
        }
        // Map-scoped tables are cleared here, before the filter below drops MAP_TILES itself. The
        // homestead, decorations, dungeon and party tables survive a map change.
        if (packet.type == GamePacketType.MAP_TILES) { placement.clear(); houseGuests.clear();siege.clear(); housing.clear();homeItems.clear();realmNodes.clear();obelisks.clear(); landmarks.clear();talentPreview.clear(); }
        // The expedition and combat helpers observe packets before the filter, so they also see
        // the position, damage and ping types that are not stored.
        expedition.observe(packet, accountId);
        combat.observe(packet, accountId);
        String name = packet.type.name();
        // These packet types are not kept in the UI state.
        if (
                name.endsWith("POSITION")
                        || (
                        name.endsWith("ENTERED")
                                && !name.equals("BOSS_ENTERED")
                )
                        || name.equals("MAP_TILES")
                        || name.equals("MAP_DETAILS")
                        || name.equals("GROUND_ITEMS")
                        || name.equals("PLAYER_EQUIPMENT")
                        || name.equals("MONSTER_DAMAGED")
                        || name.equals("COMBAT_HIT")
                        || name.equals("PING")
                        || name.equals("PONG")
        ) return;
        Map<String, String> values = WorldModel.values(packet.payload);
        // The boss id is the first payload field.
        if (packet.type == GamePacketType.BOSS_ENTERED) values.put("id", packet.payload.split(";", 2)[0]);
        // Stored and counted before the derived updates, so raw reflects this packet even for
        // types the switch ignores.
        latest.put(packet.type, packet.payload); revision++;
        if(packet.type==GamePacketType.CHARACTER_SHEET){fight.apply(values,System.currentTimeMillis()); gathering.apply(packet.payload,System.currentTimeMillis()); runes.apply(packet.payload,System.currentTimeMillis());}
        // "spells" is a comma list of ids. Each id's remaining time is read from
        // spell_<id>_remainingMs, defaulting to "0". Example: spells=fire with
        // spell_fire_remainingMs=2500 gives fire 2.5 seconds. Clearing first removes spells no
        // longer listed, and unparsable values are skipped.
        if(packet.type==GamePacketType.CHARACTER_SHEET&&values.containsKey("spells")){spellRemaining.clear();for(String item:values.get("spells").split(",")) if(!item.isEmpty()) try{spellRemaining.put(item,Double.parseDouble(get(values,"spell_"+item+"_remainingMs","0"))/1000.0);}catch(NumberFormatException ignored){}}
        // Runs after the clear above, so the SPECIAL_0 and SPECIAL_1 entries survive only if this
        // sheet still carries specSkill0 or specSkill1.
        if(packet.type==GamePacketType.CHARACTER_SHEET)for(int i=0;i<2;i++)if(values.containsKey("specSkill"+i+"_remainingMs"))try{spellRemaining.put("SPECIAL_"+i,Double.parseDouble(values.get("specSkill"+i+"_remainingMs"))/1000.0);}catch(NumberFormatException ignored){}
        // Most types are assumed to concern the own character. Damage and respawn packets count
        // only when their target or accountId matches the given account.
        boolean self = true;
        if (packet.type == GamePacketType.PLAYER_DAMAGED) self = Long.toString(accountId).equals(values.get("target"));
        if (packet.type == GamePacketType.PLAYER_RESPAWNED) self = Long.toString(accountId).equals(values.get("accountId"));
        // Only these types may change hp and maxHp, and a field missing from the payload leaves
        // the old value.
        if(self&&(packet.type==GamePacketType.CHARACTER_SHEET||packet.type==GamePacketType.PLAYER_DAMAGED||packet.type==GamePacketType.PLAYER_HEALED||packet.type==GamePacketType.PLAYER_RESPAWNED||packet.type==GamePacketType.ITEM_USED||packet.type==GamePacketType.PVP_STATUS)){if(values.containsKey("hp"))hp=values.get("hp");if(values.containsKey("maxHp"))maxHp=values.get("maxHp");}
        // Gold is taken from GOLD_BALANCE, CHARACTER_SHEET or any type whose name ends in RESULT.
        if (values.containsKey("gold")&&(packet.type == GamePacketType.GOLD_BALANCE || packet.type == GamePacketType.CHARACTER_SHEET || name.endsWith("RESULT"))) gold = values.get("gold");
        // Marks a timed warning: an EVENT_STARTED at stage or phase "warning" that names a boss or
        // id and has a duration. Its message is kept out of the notice below.
        boolean timedWarning=packet.type==GamePacketType.EVENT_STARTED&&("warning".equals(values.get("stage"))||"warning".equals(values.get("phase")))&&(values.containsKey("boss")||values.containsKey("id"))&&values.containsKey("durationMs");
        if (values.containsKey("message") && !timedWarning) setNotice(values.get("message"));
        switch (packet.type) {
            case EVENT_STARTED -> {
                String event=values.get("event");
                // Realm node and obelisk tables are rebuilt whole from their rows, not merged.
                if("realm_nodes".equals(event)){realmNodes.clear();for(Map<String,String>row:rows(packet.payload,"node"))realmNodes.put(row.get("node"),row);}
                if("realm_obelisks".equals(event)){obelisks.clear();for(Map<String,String>row:rows(packet.payload,"obelisk"))obelisks.put(row.get("obelisk"),row);}
                // These two events set the notice even when it was held back as a timed warning
                // above. A missing message clears the notice to an empty string.
                if("realm_gather".equals(event)||"realm_warning".equals(event))setNotice(get(values,"message",""));
                if ("loot_history".equals(event)) {lootHistory.clear(); for (Map<String, String> row : rows(packet.payload, "entry")) lootHistory.put(row.get("entry"), row);}
                if ("siege_state".equals(event)) {siege.clear(); siege.putAll(values);}
                // The homestead header map keeps every field of the packet. The decoration, reward
                // and trophy tables are rebuilt from their rows.
                if ("homestead_state".equals(event)) {homestead.clear(); homestead.putAll(values); decorations.clear(); regionalRewards.clear(); trophies.clear();
                    for (Map<String, String> row : rows(packet.payload, "decoration")) decorations.put(row.get("decoration"), row);
                    for (Map<String, String> row : rows(packet.payload, "reward")) regionalRewards.put(row.get("reward"), row);
                    for (Map<String, String> row : rows(packet.payload, "trophy")) trophies.put(row.get("trophy"), row);}
                if ("housing_state".equals(event)) {
                    // An active placement is cancelled when the housing state's map is not haven_
                    // plus the placement's house. It is also cancelled when the needed permission
                    // is not "true": canDecorate while moving, canStore otherwise.
                    if (placement.active() && (!("haven_" + placement.house).equals(values.get("map")) || !"true".equals(values.get(placement.moving ? "canDecorate" : "canStore")))) placement.clear();
                    houseGuests.clear(); for (Map<String,String>row:rows(packet.payload,"guest")) houseGuests.put(row.get("guest"),row); housing.clear(); housing.putAll(values);
                    houses.clear(); homeItems.clear(); for (Map<String, String> row : rows(packet.payload, "house")) houses.put(row.get("house"), row);
                    for (Map<String, String> row : rows(packet.payload, "homeItem")) homeItems.put(row.get("homeItem"), row);
                }
                // Dungeon and party state replace their header maps and rebuild their row tables
                // together, so header and rows always come from one packet.
                if ("dungeon_state".equals(event)) {dungeon.clear(); dungeon.putAll(values); dungeonReady.clear(); for(Map<String,String> row:rows(packet.payload,"ready")) dungeonReady.put(row.get("ready"),row);}
                if ("party_state".equals(event)) {party.clear(); party.putAll(values); partyMembers.clear(); for (Map<String, String> row : rows(packet.payload, "member")) partyMembers.put(row.get("member"), row);}
                if ("adventure_board".equals(event)) {
                    adventure.clear(); adventure.putAll(values); contracts.clear(); reputations.clear();
                    for (Map<String, String> row : rows(packet.payload, "contract")) contracts.put(row.get("contract"), row);
                    for (Map<String, String> row : rows(packet.payload, "reputation")) reputations.put(row.get("reputation"), row);
                }
                if("discovery_state".equals(event)){landmarks.clear();for(Map<String,String>row:rows(packet.payload,"landmark"))landmarks.put(row.get("landmark"),row);}
                // A talent preview replaces the previous preview, and talent_preview_clear empties
                // it.
                if("talent_preview".equals(event)){talentPreview.clear();talentPreview.putAll(values);}
                if("talent_preview_clear".equals(event))talentPreview.clear();
            }
            // A fixed notice, since this packet's payload is not used for the text.
            case LOOT_INVENTORY_FULL -> setNotice("Pełny plecak — sprawdź Historię łupów i przedmiot na ziemi.");
            case ERROR -> setNotice(combatMessage(packet.payload));
            // Falls back to "NPC" and to the whole payload when the name or text fields are
            // absent.
            case NPC_DIALOGUE -> dialogue = get(values, "name", "NPC") + ": " + get(values, "text", packet.payload);
            case GLOBAL_CHAT_MESSAGE -> {
                chat.add(packet.payload);
                if (chat.size() > 100) chat.remove(0);
            }
            case INVENTORY_SNAPSHOT -> {
                inventory.clear();
                for (Map<String, String> row : rows(packet.payload, "slot")) inventory.put(row.get("slot"), row);
            }
            // Capacity is reset to 50 and then taken from any capacity= field; substring(9) skips
            // the 9 characters of "capacity=". A field that fails to parse leaves the earlier
            // value in place.
            case DEPOT_SNAPSHOT -> {depot.clear();depotReveal=packet.payload.startsWith("open=1");depotCapacity=50;for(String part:packet.payload.split(";"))if(part.startsWith("capacity="))try{depotCapacity=Integer.parseInt(part.substring(9));}catch(RuntimeException ignored){}
                for(Map<String,String>row:rows(packet.payload,"slot"))depot.put(row.get("slot"),row);}
            case INVENTORY_ITEM_ADDED -> inventory.put(values.get("slot"), values);
            case INVENTORY_ITEM_REMOVED -> inventory.remove(values.get("slot"));
            // Swaps two slots and rewrites each row's slot field to match. Example: from=3, to=7
            // moves the row at 3 to 7 and the row at 7 to 3. If slot 7 was empty, this is a plain
            // move.
            case INVENTORY_ITEM_MOVED -> {
                String from = values.get("from"), to = values.get("to");
                Map<String, String> movedFrom = inventory.remove(from), movedTo = inventory.remove(to);
                if (movedFrom != null) { movedFrom.put("slot", to); inventory.put(to, movedFrom); }
                if (movedTo != null) { movedTo.put("slot", from); inventory.put(from, movedTo); }
            }
            case EQUIPMENT_SNAPSHOT -> {
                equipment.clear();
                for (Map<String, String> row : rows(packet.payload, "slot")) equipment.put(row.get("slot"), row);
            }
            case EQUIPMENT_CHANGED -> {
                // Only the exact string "true" equips; any other value, or a missing one, removes
                // the slot.
                if ("true".equals(values.get("equipped"))) equipment.put(values.get("slot"), values);
                else equipment.remove(values.get("slot"));
            }
            // Quest rows are merged, not replaced, so quests are only ever removed by reset. An
            // npc from the packet header is copied onto each row.
            case QUEST_LIST, QUEST_LOG -> {
                for (Map<String, String> row : rows(packet.payload, "quest")) {
                    if (values.containsKey("npc")) row.put("npc", values.get("npc"));
                    merge(quests, row, "quest");
                }
            }
            case QUEST_PROGRESS -> {
                merge(quests, values, "quest");
                if ("true".equals(values.get("ready")))
                    setNotice("Cel ukończony: " + get(values, "name", "zadanie") + ". Wróć po nagrodę.");
            }
            case QUEST_COMPLETED -> {
                // Forces the completed state and clears ready before merging, whatever the payload
                // said.
                values.put("state", "COMPLETED");
                values.put("ready", "false");
                merge(quests, values, "quest");
                setNotice("Ukończono: " + get(values, "name", "zadanie") + ". Nagroda została przyznana.");
            }
            // Character fields accumulate across these packets and are cleared only by reset.
            case CHARACTER_SHEET, CLASS_SELECTED, EXPERIENCE_GAINED, LEVEL_UP -> character.putAll(values);
            case GUILD_INFO, GUILD_CREATE_RESULT, GUILD_RESULT -> guild.putAll(values);
            case TRADE_STARTED -> {
                trading = true;
                // Dropping the old offer means raw returns an empty string for it until a new
                // offer arrives.
                latest.remove(GamePacketType.TRADE_OFFER_UPDATED);
            }
            case TRADE_COMPLETED, TRADE_CANCELLED -> {
                trading = false;
                latest.remove(GamePacketType.TRADE_OFFER_UPDATED);
            }
            case BOSS_ENTERED, BOSS_STATUS, BOSS_DAMAGED, BOSS_PHASE_CHANGED -> boss.putAll(values);
            case BOSS_DIED -> boss.clear();
            default -> { }
        }
    }

    /**
     * Rows without the key field are ignored. An existing row is updated in place, so fields
     * absent from the new row keep their old values.
     */
    private static void merge(Map<String, Map<String, String>> target, Map<String, String> row, String key) {
        String id = row.get(key); if (id == null) return;
        Map<String, String> old = target.get(id); if (old == null) { old = new LinkedHashMap<>(); target.put(id, old); }
        old.putAll(row);
    }

    /**
     * Maps known English server errors to Polish guidance; any other text is returned unchanged.
     */
    static String combatMessage(String text) {
        if (text.startsWith("Target is out of range") || text.startsWith("Boss is out of range"))
            return "Cel poza zasięgiem. Podejdź bliżej lub użyj broni dystansowej.";
        if (text.equals("Attack cooldown")) return "Atak jeszcze się odnawia. Odczekaj chwilę.";
        if (text.equals("No active world boss")) return "Smok nie jest teraz aktywny.";
        if (text.equals("Target is on another map") || text.equals("Boss is on another map"))
            return "Cel znajduje się na innej mapie.";
        return text;
    }

    public static String get(Map<String, String> row, String key, String fallback) {
        String value = row.get(key); return value == null ? fallback : value;
    }

    /**
     * Splits the payload into ';' fields. Each field that starts with key= becomes one row, its
     * ',' turned into ';' and parsed as a whole payload. Example: "slot=3,item=sword" is parsed as
     * "slot=3;item=sword".
     */
    public static List<Map<String, String>> rows(String text, String key) {
        List<Map<String, String>> result = new ArrayList<>();
        for (String part : text.split(";")) if (part.startsWith(key + "=")) result.add(WorldModel.values(part.replace(',', ';')));
        return result;
    }

    /**
     * Returns the comma-separated values after key= without parsing names. The -1 limit keeps
     * trailing empty values: "pos=1,2," gives "1", "2" and "".
     */
    public static List<String[]> positional(String text, String key) {
        List<String[]> result = new ArrayList<>();
        for (String part : text.split(";")) if (part.startsWith(key + "=")) result.add(part.substring(key.length() + 1).split(",", -1));
        return result;
    }
}
