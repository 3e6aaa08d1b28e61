/*
 * Plays scenarios in the world against a StandIn server through WorldModel, ReconnectController
 * and ClientSession, each driven by Client.frame on the libGDX application thread. Each Client
 * logs in, creates a fresh character and waits until it has entered with a live rat in view and a
 * character sheet that holds hp. Tests then send commands and poll the UiState maps and world
 * snapshots until the server's answers show up. The StandIn instance is shared with
 * OnlinePlayTest's static helpers, so it is stored there before any Client is built. Each test's
 * clients are stopped after the test.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elnevex.migration.StandIn;
import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.ClientSession;
import pl.elnevex.migration.core.QuickActions;
import pl.elnevex.migration.core.ReconnectController;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

/**
 * Play in the world (issue 7's jobs) through the client's classes as PortableGame joins them,
 * against the stand-in. Each test plays a new character, so the stand-in's state from one test
 * does not leak into another.
 */
class InWorldPlayTest {
    /**
     * Started once before all tests and closed after them. It is also stored in OnlinePlayTest,
     * whose helpers read their own static field.
     */
    static StandIn standIn;
    /**
     * Running counter that gives every created character a unique name across the whole run.
     */
    static int made;
    /**
     * JUnit makes a new test instance for each method, so both start null in every test. Tests
     * assign them as they create clients so leave can stop them.
     */
    Client a, b;

    @BeforeAll
    static void start() throws Exception {
        HeadlessGdx.start();
        // OnlinePlayTest's log-in and connection helpers talk to the stand-in it holds.
        OnlinePlayTest.standIn = standIn = new StandIn();
    }

    @AfterAll
    static void stop() { standIn.close(); }

    @AfterEach
    void leave() throws Exception {
        // Stopping runs on the application thread, like the connection's other calls.
        // Single-client tests leave b null, and it is skipped.
        for (Client c : new Client[] {a, b}) if (c != null) HeadlessGdx.onAppThread(c.connection::stop);
    }

    /** A new character of the account in the world, driven frame by frame like PortableGame.render. */
    static final class Client {
        final WorldModel world = new WorldModel();
        /**
         * The connection feeds this WorldModel, and ui is the world's own UiState, so server
         * answers are read from the objects the game loop would draw.
         */
        final ReconnectController connection = OnlinePlayTest.connection(world);
        final Actions keys = new Actions();
        final UiState ui = world.ui;
        String hunt;   // the monster Space hunts: walk up to it, then attack it (PortableGame.steerHunt)

        Client(String user, String password) throws Exception {
            // The counter suffix makes the server see a brand-new character on each run, while the
            // token comes from logging in to an existing account.
            String token = OnlinePlayTest.token(user, password), name = "Gracz_" + made++;
            // The character is created through the HTTP API with fixed appearance choices, and its
            // id comes from the JSON reply. A failed call gives a null json() and throws here.
            String id = OnlinePlayTest.api(c -> HttpLogin.createCharacter(standIn.api, token, name, "SKY", "FEMALE", c)).json().getString("id");
            // The connection is started on the application thread with the StandIn's game port and
            // the log-in token.
            HeadlessGdx.onAppThread(() -> connection.start("localhost", standIn.gamePort, token, id, name));
            // Entering alone is not enough: the hunting tests need a live rat in view, and hp()
            // parses the sheet's hp.
            assertTrue(until(20, () -> world.entered() && nearest("RAT") != null && ui.character.containsKey("hp")), connection.status());
        }

        /**
         * One 1/30 s frame. The network update comes first so the world advances on the newest
         * packets. Steering sets the goal before the session tick sends the key state.
         */
        void frame() {
            connection.update(1 / 30.0);
            world.advance(1 / 30.0);
            WorldModel.Entity target = hunt == null ? null : monster(hunt);
            if (target != null && session() != null) {
                // Chebyshev distance: at dx 1 and dy 1 the target is adjacent and gets attacked,
                // while at dx 2 the character keeps walking toward it.
                if (Math.max(Math.abs(target.x - world.x()), Math.abs(target.y - world.y())) <= 1) session().attack(hunt);
                else keys.setGoal(target.x, target.y);
            }
            // session() may return null, so every use in the frame is guarded.
            if (session() != null) session().tick(1 / 30.0, keys);
            ui.advance(1 / 30.0);
        }

        boolean until(double seconds, BooleanSupplier condition) throws Exception {
            // Runs frames on the application thread and checks the condition after each one. It
            // returns false on timeout instead of throwing.
            return HeadlessGdx.frames(seconds, this::frame, condition);
        }

        ClientSession session() { return connection.session(); }

        void command(GamePacketType type, String payload) throws Exception {
            // A false return from command fails the assertion on the application thread, and
            // onAppThread rethrows that failure in the test thread.
            HeadlessGdx.onAppThread(() -> assertTrue(session().command(type, payload), type + " refused"));
        }

        /** A click on the ground: the stand-in walks the character there (to the nearest open tile). */
        void walk(double x, double y) throws Exception {
            keys.setGoal(x, y);
            // Arrival means being within 0.3 tiles of the goal. The message reports where the
            // character stopped if the server put it elsewhere.
            assertTrue(until(20, () -> Math.hypot(world.x() - x, world.y() - y) < 0.3), "walk to " + x + "," + y + ": at " + world.x() + "," + world.y());
        }

        WorldModel.Entity monster(String id) {
            // Only live monsters match, so a killed target reads as null, which ends the hunt in
            // frame and satisfies the kill waits.
            for (WorldModel.Entity e : world.entities()) if ("monster".equals(e.kind) && id.equals(e.id) && e.hp > 0) return e;
            return null;
        }

        WorldModel.Entity nearest(String type) {
            WorldModel.Entity best = null;
            for (WorldModel.Entity e : world.entities())
                if (type.equals(e.type) && e.hp > 0 && (best == null || Math.hypot(e.x - world.x(), e.y - world.y()) < Math.hypot(best.x - world.x(), best.y - world.y()))) best = e;
            return best;
        }

        Map<String, String> item(String definition) {
            // Returns the first matching bag row only, so a split stack shows just one part.
            // Totals use count instead.
            for (Map<String, String> row : ui.inventory.values()) if (definition.equals(row.get("definition"))) return row;
            return null;
        }

        int count(String definition) {
            int total = 0;
            // Sums the quantity over every matching row, so a stack split across slots still gives
            // one total.
            for (Map<String, String> row : ui.inventory.values()) if (definition.equals(row.get("definition"))) total += Integer.parseInt(row.get("quantity"));
            return total;
        }

        /**
         * Waits up to 3 s for the notice to contain the text as a substring.
         */
        boolean notice(String text) throws Exception { return until(3, () -> ui.notice.contains(text)); }

        /**
         * ui.hp is text, so this throws if the sheet has no hp. The constructor's wait rules that
         * out.
         */
        int hp() { return Integer.parseInt(ui.hp); }
    }

    @Test
    void huntKillsARatForExperienceAndLootThenRatsKillTheCharacterWhoRespawns() throws Exception {
        // The chained assignment records the client in a before any assertion can fail, so leave
        // still stops it.
        Client c = a = new Client("tester", "tester123");
        WorldModel.Entity rat = c.nearest("RAT");
        c.hunt = rat.id;
        assertTrue(c.until(20, () -> c.monster(rat.id) == null), c.connection.status() + " " + c.ui.notice);
        c.hunt = null;
        // The kill shows up on the sheet as a level experience of 20.
        assertTrue(c.until(2, () -> "20".equals(c.ui.character.get("levelExperience"))));
        assertTrue(c.ui.raw(GamePacketType.EVENT_STARTED).startsWith("event=attack_cooldown;"));
        String[] loot = c.world.snapshot(GamePacketType.GROUND_ITEMS).split("\n")[1].split(";");
        assertEquals("rat_fang", loot[1]);
        HeadlessGdx.onAppThread(() -> c.session().interact("item", loot[0]));
        assertTrue(c.until(3, () -> c.count("rat_fang") == 2), c.ui.notice);
        // After the pickup only the header line is left.
        assertEquals(1, c.world.snapshot(GamePacketType.GROUND_ITEMS).split("\n").length, "picked up from the ground");
        c.command(GamePacketType.EXPLORATION_REQUEST, "loot;list");
        assertTrue(c.until(3, () -> c.ui.lootHistory.values().stream().anyMatch(row -> "2".equals(row.get("quantity")))), "the loot history lists it");

        // Standing between two rats: they strike until the character dies; commands wait for the respawn.
        c.walk(31, 40);
        // Allows up to 60 s of frames for the two rats to kill the character.
        assertTrue(c.until(60, c.world::dead), "hp " + c.ui.hp);
        // While the character is dead, command returns false and nothing goes out.
        HeadlessGdx.onAppThread(() -> assertFalse(c.session().command(GamePacketType.INVENTORY_REQUEST, ""), "the dead send no commands"));
        assertTrue(c.until(10, () -> !c.world.dead()));
        // Respawn restores full hp and puts the character within one tile of (32, 32).
        assertEquals(c.ui.maxHp, c.ui.hp);
        assertTrue(Math.hypot(c.world.x() - 32, c.world.y() - 32) < 1, "back at the map's spawn");
    }

    @Test
    void potionHealsAWoundAbilitiesAndRunesHitOrAreRefused() throws Exception {
        Client c = a = new Client("mira", "mira123");
        // QuickActions.potion finds the potion's item id in the UI state. At full health the
        // server refuses the potion.
        c.command(GamePacketType.USE_ITEM_REQUEST, "itemId=" + QuickActions.potion(c.ui));
        assertTrue(c.notice("Masz pełne zdrowie"), "a potion at full health is refused");
        WorldModel.Entity rat = c.nearest("RAT");
        // Standing one tile west of the rat makes it strike back until hp is below the maximum.
        c.walk(rat.x - 1, rat.y);
        assertTrue(c.until(5, () -> c.hp() < Integer.parseInt(c.ui.maxHp)), "the rat strikes back");
        c.command(GamePacketType.USE_ITEM_REQUEST, "itemId=" + QuickActions.potion(c.ui));
        // The potion count falls to 2 once the use is accepted.
        assertTrue(c.until(3, () -> QuickActions.potions(c.ui) == 2));
        assertTrue(c.ui.raw(GamePacketType.ITEM_USED).matches("healed=[1-9].*"), c.ui.raw(GamePacketType.ITEM_USED));

        // The payload is fight;cast;slot;target. Slot 0 aimed at the rat's id kills it and leaves
        // four fire runes.
        c.command(GamePacketType.EXPLORATION_REQUEST, "fight;cast;0;" + rat.id);
        assertTrue(c.until(3, () -> c.monster(rat.id) == null && c.count("rune_fire") == 4), "the fire rune kills the rat");
        // Slot 1 is aimed at a tile nine columns east, which is out of range. The refusal must not
        // use up an ice rune.
        c.command(GamePacketType.EXPLORATION_REQUEST, "fight;cast;1;" + (int) (c.world.x() + 9) + ";" + (int) c.world.y());
        assertTrue(c.notice("Cel poza zasięgiem"));
        assertEquals(3, c.count("rune_ice"), "a refused cast keeps the rune");
        // Ability 0 starts a cooldown that shows through spellRemaining, so an immediate second
        // cast is refused.
        c.command(GamePacketType.SPECIALIZATION_CAST_REQUEST, "0;");
        assertTrue(c.until(3, () -> c.ui.spellRemaining("SPECIAL_0") > 0), "the ability's cooldown comes with the sheet");
        c.command(GamePacketType.SPECIALIZATION_CAST_REQUEST, "0;");
        assertTrue(c.notice("Atak jeszcze się odnawia"));
    }

    @Test
    void bagMovesSplitsMarksEquipsUnequipsUsesAndDrops() throws Exception {
        Client c = a = new Client("tester", "tester123");
        // A move from slot 0 without a target slot splits one item off: the bag grows to 5 rows
        // while the potion total stays 3.
        c.command(GamePacketType.INVENTORY_MOVE_REQUEST, "from=0;quantity=1");
        assertTrue(c.until(3, () -> c.ui.inventory.size() == 5 && c.count("healing_potion") == 3), "split: " + c.ui.inventory);
        // The apple moves from slot 1 to slot 7. The inventory is keyed by the slot number as
        // text.
        c.command(GamePacketType.INVENTORY_MOVE_REQUEST, "from=1;to=7");
        assertTrue(c.until(3, () -> "apple".equals(UiState.get(c.ui.inventory.getOrDefault("7", Map.of()), "definition", ""))));
        String apple = c.item("apple").get("id");
        // Marking the apple FAVORITE protects it, so dropping it is refused. Using it at full
        // health is refused as well.
        c.command(GamePacketType.INVENTORY_MOVE_REQUEST, "action=mark;itemId=" + apple + ";value=FAVORITE");
        assertTrue(c.until(3, () -> "FAVORITE".equals(c.item("apple").get("disposition"))));
        c.command(GamePacketType.ITEM_DROP_REQUEST, apple);
        assertTrue(c.notice("chroniony"));
        c.command(GamePacketType.USE_ITEM_REQUEST, "itemId=" + apple);
        assertTrue(c.notice("pełne zdrowie"));

        // Unequipping clears the weapon in both the world and the UI, puts the sword back in the
        // bag and zeroes the attack stat.
        c.command(GamePacketType.UNEQUIP_REQUEST, "slot=WEAPON");
        assertTrue(c.until(3, () -> c.world.equipment("WEAPON") == null && c.item("rusty_sword") != null && !c.ui.equipment.containsKey("WEAPON")));
        assertTrue(c.ui.raw(GamePacketType.EQUIPMENT_STATS).startsWith("attack=0"));
        c.command(GamePacketType.EQUIP_REQUEST, "itemId=" + c.item("rusty_sword").get("id"));
        assertTrue(c.until(3, () -> "rusty_sword".equals(c.world.equipment("WEAPON")) && c.item("rusty_sword") == null));
        // Dropping the rune row puts all three runes on the ground as one entry, matched by
        // ;rune_ice;3;.
        c.command(GamePacketType.ITEM_DROP_REQUEST, c.item("rune_ice").get("id"));
        assertTrue(c.until(3, () -> c.item("rune_ice") == null && c.world.snapshot(GamePacketType.GROUND_ITEMS).contains(";rune_ice;3;")));
    }

    @Test
    void depotOpensByItsCottageAndItemsMoveBothWays() throws Exception {
        Client c = a = new Client("mira", "mira123");
        // The depot is addressed by its tile 37,46. Asking from the spawn is refused as too far
        // away.
        HeadlessGdx.onAppThread(() -> c.session().interact("depot", "37,46"));
        assertTrue(c.notice("Podejdź do depozytu"), "too far away");
        c.walk(38, 46);
        HeadlessGdx.onAppThread(() -> c.session().interact("depot", "37,46"));
        assertTrue(c.until(3, () -> c.ui.depotReveal));
        // Moving 2 apples from bag slot 1 leaves 3 in the bag and 2 in depot slot 0. Moving slot 0
        // back without a quantity takes the whole stack, which gives 5.
        c.command(GamePacketType.DEPOT_TRANSFER_REQUEST, "from=bag;slot=1;quantity=2");
        assertTrue(c.until(3, () -> c.count("apple") == 3 && "2".equals(UiState.get(c.ui.depot.getOrDefault("0", Map.of()), "quantity", ""))));
        c.command(GamePacketType.DEPOT_TRANSFER_REQUEST, "from=depot;slot=0");
        assertTrue(c.until(3, () -> c.count("apple") == 5 && c.ui.depot.isEmpty()));
    }

    @Test
    void npcTalkQuestsFromKillsShopAndCrafting() throws Exception {
        Client c = a = new Client("tester", "tester123");
        // Each NPC is approached from the row just below the coordinates in its id.
        c.walk(23, 37);
        String guard = "npc-23-36";
        HeadlessGdx.onAppThread(() -> c.session().interact("npc", guard));
        assertTrue(c.until(3, () -> c.ui.dialogue.startsWith("Strażnik Borys: ")));
        c.command(GamePacketType.QUEST_LIST_REQUEST, guard);
        assertTrue(c.until(3, () -> c.ui.quests.containsKey("rat_problem")));
        c.command(GamePacketType.QUEST_ACCEPT_REQUEST, guard + ";rat_problem");
        assertTrue(c.until(3, () -> "ACTIVE".equals(c.ui.quests.get("rat_problem").get("state"))));

        for (int kills = 0; kills < 3; kills++) {   // Space three times
            // Each pass picks the nearest live rat anew, because the previous rat is gone.
            String id = c.hunt = c.nearest("RAT").id;
            assertTrue(c.until(20, () -> c.monster(id) == null), c.ui.notice);
        }
        c.hunt = null;
        // The quest reports ready once the three kills are counted.
        assertTrue(c.until(3, () -> "true".equals(c.ui.quests.get("rat_problem").get("ready"))), c.ui.quests.toString());
        String[] loot = c.world.snapshot(GamePacketType.GROUND_ITEMS).split("\n")[1].split(";");
        // Fields 3 and 4 of the item row are its x and y. The character stops one row above the
        // item before picking it up.
        c.walk(Integer.parseInt(loot[3]), Integer.parseInt(loot[4]) - 1);
        HeadlessGdx.onAppThread(() -> c.session().interact("item", loot[0]));
        assertTrue(c.until(3, () -> c.count("rat_fang") == 2));

        c.walk(23, 37);
        c.command(GamePacketType.QUEST_TURN_IN_REQUEST, guard + ";rat_problem");
        // The turn-in completes the quest and sets gold to 45. The potion then costs 10 (45 to
        // 35), and the apple sells for 1 (35 to 36).
        assertTrue(c.until(3, () -> "COMPLETED".equals(c.ui.quests.get("rat_problem").get("state")) && "45".equals(c.ui.gold)), c.ui.gold);

        c.walk(43, 39);
        String merchant = "npc-43-38";
        c.command(GamePacketType.SHOP_OPEN_REQUEST, merchant);
        assertTrue(c.until(3, () -> c.ui.raw(GamePacketType.SHOP_OPENED).startsWith("npc=" + merchant + ";")));
        c.command(GamePacketType.SHOP_BUY_REQUEST, merchant + ";iron_sword");
        // The iron sword is refused because the character lacks the gold.
        assertTrue(c.notice("Za mało złota"));
        c.command(GamePacketType.SHOP_BUY_REQUEST, merchant + ";healing_potion");
        assertTrue(c.until(3, () -> "35".equals(c.ui.gold) && c.count("healing_potion") == 4));
        c.command(GamePacketType.SHOP_SELL_REQUEST, merchant + ";" + c.item("apple").get("id"));
        assertTrue(c.until(3, () -> "36".equals(c.ui.gold) && c.count("apple") == 4));

        c.walk(21, 23);
        String smith = "npc-21-22";
        c.command(GamePacketType.CRAFTING_LIST_REQUEST, smith);
        assertTrue(c.until(3, () -> c.ui.raw(GamePacketType.CRAFTING_LIST).contains("recipe=fang_shield,")));
        // orc_blade lacks ingredients. fang_shield uses up both rat fangs and one apple (4 to 3)
        // and yields a wooden_shield.
        c.command(GamePacketType.CRAFT_REQUEST, smith + ";orc_blade");
        assertTrue(c.notice("Brakuje składników"));
        c.command(GamePacketType.CRAFT_REQUEST, smith + ";fang_shield");
        assertTrue(c.until(3, () -> c.item("wooden_shield") != null && c.count("rat_fang") == 0 && c.count("apple") == 3));
    }

    @Test
    void chatReachesBothPlayersWithABubbleAndAClickedPlayerShowsItsSheet() throws Exception {
        // Two accounts in the world at once. b is set so that leave stops both clients.
        Client c = a = new Client("tester", "tester123"), other = b = new Client("mira", "mira123");
        // A message of only spaces counts as empty and is refused.
        c.command(GamePacketType.GLOBAL_CHAT_SEND, "   ");
        assertTrue(c.notice("od 1 do 256 znaków"), "an empty message is refused");
        c.command(GamePacketType.GLOBAL_CHAT_SEND, "Cześć, \"Mira\"!");
        // Each client must show exactly one chat line, the sender included.
        assertTrue(other.until(3, () -> other.ui.chat.size() == 1));
        assertTrue(c.until(3, () -> c.ui.chat.size() == 1), "the sender sees it too");
        String self = Long.toString(c.world.accountId());
        // The quotes and comma arrive intact, and the bubble is keyed by the sender's account id
        // as text.
        assertEquals("Cześć, \"Mira\"!", other.world.speech.active(self, other.world.time()).get(0).text, "a bubble over the sender");

        String mira = Long.toString(other.world.accountId());
        // Asking for the other player's sheet fills inspectedPlayers and leaves the asking
        // client's own character map unchanged.
        c.command(GamePacketType.CHARACTER_SHEET_REQUEST, mira);
        assertTrue(c.until(3, () -> c.ui.inspectedPlayers.containsKey(mira)));
        assertEquals(other.ui.character.get("name"), c.ui.inspectedPlayers.get(mira).get("name"));
        assertNotEquals(c.ui.character.get("name"), other.ui.character.get("name"), "the own sheet is left alone");
    }

    @Test
    void fountainHealsNearItAndATreeGivesItsApples() throws Exception {
        Client c = a = new Client("mira", "mira123");
        // From the spawn the fountain is out of reach.
        c.command(GamePacketType.FOUNTAIN_USE_REQUEST, "");
        assertTrue(c.notice("Podejdź do fontanny"));
        c.walk(27, 28);   // next to the orc west of the fountain
        // Waits for the orc to wound the character so the fountain has something to heal.
        assertTrue(c.until(5, () -> c.hp() < Integer.parseInt(c.ui.maxHp)));
        c.walk(30, 25);
        c.command(GamePacketType.FOUNTAIN_USE_REQUEST, "");
        assertTrue(c.until(3, () -> c.ui.hp.equals(c.ui.maxHp) && c.ui.raw(GamePacketType.PLAYER_HEALED).startsWith("amount=")));

        c.walk(10, 25);
        // Three picks raise the apples from 5 to 8, one per pick. The loop value is copied to
        // expected because the lambda needs an effectively final local.
        for (int apples = 6; apples <= 8; apples++) {
            c.command(GamePacketType.TREE_PICK_REQUEST, "10,24");
            int expected = apples;
            assertTrue(c.until(3, () -> c.count("apple") == expected));
        }
        // After the third pick the snapshot lists the tree at 10,24 with 0, and a fourth pick is
        // refused.
        assertTrue(c.world.snapshot(GamePacketType.DYNAMIC_EVENT_UPDATE).contains("\n10,24,0"));
        c.command(GamePacketType.TREE_PICK_REQUEST, "10,24");
        assertTrue(c.notice("nie ma już jabłek"));
    }
}
