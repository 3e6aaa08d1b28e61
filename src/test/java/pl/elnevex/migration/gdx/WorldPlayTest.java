/*
 * Runs seven ordered world jobs against one StandIn. Each job logs in a new Play for one or two
 * characters and closes it at the end. A Play advances its connection, world and session together
 * in each 1/30-second frame, with its Actions as input. send asserts that a command went out and
 * then runs frames until a condition on the UiState holds. Characters 7 and 8 belong to the tester
 * account and 9 and 21 to the mira account, so what one job changes on the server is what a later
 * job finds.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.elnevex.migration.StandIn;
import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.ReconnectController;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

/**
 * The world jobs of issue 9 (map and travel, events and the boss, the cat, secrets and contracts,
 * realm nodes, forge and siege, houses and collections) through the client's classes as
 * PortableGame and GameUi join them, against one stand-in. The jobs run in order on one world: the
 * boss that Novice kills in job 2 is the trophy of job 7.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldPlayTest {
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Started before any Play, whose calls all go through HeadlessGdx.onAppThread.
        HeadlessGdx.start();
        // OnlinePlayTest's log-in and connection helpers talk to the stand-in it holds.
        OnlinePlayTest.standIn = standIn = new StandIn();
    }

    @AfterAll
    static void stop() { standIn.close(); }

    /** One logged-in character: its world, keys and connection, stepped as PortableGame steps them. */
    static final class Play implements AutoCloseable {
        final WorldModel world = new WorldModel();
        final Actions keys = new Actions();
        final ReconnectController connection = OnlinePlayTest.connection(world);
        /**
         * Set in the constructor and reused by until for every frame of this Play.
         */
        final Runnable frame;

        Play(String user, String password, String mfa, String id, String name) throws Exception {
            // Logs in over HTTP against standIn.api. The mfa value is passed on as given and is
            // empty for most characters here.
            OnlinePlayTest.Answer login = OnlinePlayTest.api(c -> HttpLogin.login(standIn.api, user, password, mfa, c));
            // A failed login stops here with a non-null failure() instead of failing later for
            // lack of a token.
            assertNull(login.failure());
            String jwt = login.json().getString("token");
            HeadlessGdx.onAppThread(() -> connection.start("localhost", standIn.gamePort, jwt, id, name));
            // Each frame keeps this order: the connection reads what has arrived, the world
            // advances by the same step, and then the session sends a tick with the current keys.
            // The session may be null, and then only the tick is skipped.
            frame = () -> {
                connection.update(1 / 30.0);
                world.advance(1 / 30.0);
                if (connection.session() != null) connection.session().tick(1 / 30.0, keys);
            };
            // The constructor returns only once the character has entered within 20 seconds;
            // otherwise it fails with the connection status.
            assertTrue(until(20, world::entered), connection.status());
        }

        /**
         * Returns false instead of failing, so callers assert the result.
         */
        boolean until(double seconds, BooleanSupplier condition) throws Exception { return HeadlessGdx.frames(seconds, frame, condition); }

        /** A UI command as GameUi sends it, then frames until the condition holds. */
        boolean send(GamePacketType type, String payload, BooleanSupplier then) throws Exception {
            // The result of command is asserted on the app thread, so a request that is not sent
            // fails at once.
            HeadlessGdx.onAppThread(() -> assertTrue(connection.session().command(type, payload), type + " " + payload));
            return until(10, then);
        }

        boolean walkTo(double x, double y) throws Exception {
            // The goal is set on the app thread, and the tick in later frames moves the character
            // toward it.
            HeadlessGdx.onAppThread(() -> keys.setGoal(x, y));
            // The character has arrived when the straight-line distance to (x, y) is below 0.2; at
            // (35.1, 39.1) for a goal of (35, 39), the distance is about 0.14.
            return until(20, () -> Math.hypot(world.x() - x, world.y() - y) < 0.2);
        }

        /**
         * Stopped on the app thread when each job's try block ends, so a later Play of the same
         * character starts only after this one has stopped.
         */
        @Override public void close() throws Exception { HeadlessGdx.onAppThread(connection::stop); }
    }

    @Test @Order(1)
    void travelListsRoutesMovesToTheOtherMapAndAPortalBringsItBack() throws Exception {
        try (Play tester = new Play("tester", "tester123", "", "7", "Tester")) {
            // The route list carries one entry per destination with its cost, such as
            // storm_harbor,cost=10.
            assertTrue(tester.send(GamePacketType.FAST_TRAVEL_LIST_REQUEST, "", () -> tester.world.ui.raw(GamePacketType.FAST_TRAVEL_LIST).contains("storm_harbor,cost=10")));
            assertFalse(tester.world.ui.raw(GamePacketType.FAST_TRAVEL_LIST).contains("valoria,"), "no route to the map one is on");
            // ember_reach is refused with a notice, and the map stays valoria.
            assertTrue(tester.send(GamePacketType.FAST_TRAVEL_REQUEST, "ember_reach", () -> tester.world.ui.notice.startsWith("Za mało złota")));
            assertEquals("valoria", tester.world.map().id);
            // The wait also needs entered, because the character enters the world again on the new
            // map.
            assertTrue(tester.send(GamePacketType.FAST_TRAVEL_REQUEST, "storm_harbor", () -> tester.world.entered() && tester.world.map().id.equals("storm_harbor")));
            assertEquals("15", tester.world.ui.gold);
            // left stays held over many frames because the keys go out with every tick, and it is
            // released once the portal has brought Tester back.
            tester.keys.left = true;   // the harbour's portal to Valoria is two tiles west of its spawn
            assertTrue(tester.until(10, () -> tester.world.entered() && tester.world.map().id.equals("valoria")));
            tester.keys.left = false;
        }
    }

    @Test @Order(2)
    void theBossIsAttackedUntilItDiesWithItsWarningsShown() throws Exception {
        try (Play novice = new Play("tester", "tester123", "", "8", "Novice")) {
            // The event list fills ui.boss, and one of its event rows must be in the state
            // "aktywny".
            assertTrue(novice.send(GamePacketType.EVENT_LIST_REQUEST, "", () -> novice.world.ui.boss.containsKey("id")));
            assertTrue(UiState.rows(novice.world.ui.raw(GamePacketType.EVENT_LIST), "event").stream().anyMatch(row -> "aktywny".equals(row.get("state"))));
            String boss = novice.world.ui.boss.get("id");
            // From the spawn the first boss attack is refused with a notice.
            assertTrue(novice.send(GamePacketType.BOSS_ATTACK_REQUEST, boss, () -> novice.world.ui.notice.startsWith("Cel poza zasięgiem")));
            // From (35, 39) the loop below attacks the boss on every frame.
            assertTrue(novice.walkTo(35, 39));
            // A one-element array, so the lambda can set it.
            boolean[] warned = new boolean[1];
            // Each frame checks the combat text for the warning and attacks again; the loop ends
            // when ui.boss no longer has an id.
            assertTrue(novice.until(20, () -> {
                if (novice.world.ui.combat.text().contains("zejdź z kręgu")) warned[0] = true;
                novice.connection.session().attack(boss);
                return !novice.world.ui.boss.containsKey("id");
            }));
            assertTrue(warned[0], "the phase slams were announced");
            // The boss is gone from the world's entities too, and a later attack is refused with a
            // notice.
            assertTrue(novice.world.entities().stream().noneMatch(e -> e.id.equals(boss)));
            assertTrue(novice.send(GamePacketType.BOSS_ATTACK_REQUEST, boss, () -> novice.world.ui.notice.equals("Smok nie jest teraz aktywny.")));
        }
    }

    @Test @Order(3)
    void pettingChangesTheCatsMoodAndTheThrownBallIsBroughtBack() throws Exception {
        try (Play mira = new Play("mira", "mira123", "", "9", "Mira")) {
            WorldModel world = mira.world;
            // The ball must be lying on the ground first, and catPlay.npc gives the cat's id for
            // the pet request.
            assertTrue(mira.until(5, () -> world.catPlay.onGround()), "the ball lies by the cat");
            String cat = world.catPlay.npc;
            int before = world.catMood.score;
            // The petting is seen when catMood reports petting at the world time, and the score
            // has risen by 10.
            assertTrue(mira.send(GamePacketType.CAT_PET_REQUEST, cat, () -> world.catMood.petting(cat, world.time())));
            assertEquals(before + 10, world.catMood.score);
            // A condition of true is met at once, so this send only checks that begin went out.
            assertTrue(mira.send(GamePacketType.CAT_BALL_MOVE_REQUEST, "action=begin", () -> true));
            // A drop at (60, 31) is refused with a notice, and begin is sent again before the next
            // drop.
            assertTrue(mira.send(GamePacketType.CAT_BALL_MOVE_REQUEST, "action=drop;x=60;y=31", () -> world.ui.notice.startsWith("Piłka nie doleci")));
            mira.send(GamePacketType.CAT_BALL_MOVE_REQUEST, "action=begin", () -> true);
            // A drop at (37, 31) makes the phase THROWN. The cat then carries the ball back and
            // the phase returns to READY, with the ball at x 35.5.
            assertTrue(mira.send(GamePacketType.CAT_BALL_MOVE_REQUEST, "action=drop;x=37;y=31", () -> world.catPlay.phase.equals("THROWN")));
            assertTrue(mira.until(5, () -> world.catPlay.carrying(cat)), "the cat carries the ball back");
            assertTrue(mira.until(5, () -> world.catPlay.phase.equals("READY")));
            assertEquals(35.5, world.catPlay.x(world.time()), 1e-6);
        }
    }

    @Test @Order(4)
    void aRiddleTellsWrongFromRightAndAVisitedLandmarkCompletesAContract() throws Exception {
        try (Play novice = new Play("tester", "tester123", "", "8", "Novice")) {
            UiState ui = novice.world.ui;
            // True once the exploration result carries a message.
            BooleanSupplier answered = () -> WorldModel.values(ui.raw(GamePacketType.EXPLORATION_RESULT)).containsKey("message");
            // With nothing after the semicolon, the chest answers with a question.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "secret_moon_chest;", () -> ui.raw(GamePacketType.EXPLORATION_RESULT).contains("question=")));
            // Answer 0 gets a reply with done=false.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "secret_moon_chest;0", answered));
            assertEquals("false", WorldModel.values(ui.raw(GamePacketType.EXPLORATION_RESULT)).get("done"));
            // The old result is cleared so that answered waits for the new reply instead of
            // passing on the old message.
            ui.forget(GamePacketType.EXPLORATION_RESULT);
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "secret_moon_chest;1", answered));
            assertEquals("true", WorldModel.values(ui.raw(GamePacketType.EXPLORATION_RESULT)).get("done"));

            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "board;accept;scout_valoria", () -> "ACTIVE".equals(state(ui, "scout_valoria"))));
            // hunt_rats has no locked key for this level 5 character.
            assertFalse(ui.contracts.get("hunt_rats").containsKey("locked"), "level 5 may take the hunt");
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "discover;list", () -> ui.landmarks.containsKey("valoria_well")));
            // A visit from afar is refused. From (30, 35) the same visit marks valoria_well done,
            // counts 1 discovered and turns scout_valoria READY.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "discover;visit;valoria_well", () -> ui.notice.equals("Podejdź bliżej do miejsca.")));
            assertTrue(novice.walkTo(30, 35));
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "discover;visit;valoria_well", () -> "READY".equals(state(ui, "scout_valoria"))));
            assertEquals("true", ui.landmarks.get("valoria_well").get("done"));
            assertEquals("1", ui.adventure.get("discovered"));
            String gold = ui.gold;
            // The claim makes the contract CLAIMED, adds 15 gold and leaves valoria's reputation
            // at 40 points.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "board;claim;scout_valoria", () -> "CLAIMED".equals(state(ui, "scout_valoria"))));
            assertEquals(Integer.parseInt(gold) + 15, Integer.parseInt(ui.gold));
            assertEquals("40", ui.reputations.get("valoria").get("points"));
        }
    }

    /**
     * A contract that has not arrived reads as null through an empty map, so waits on it keep
     * looping instead of throwing.
     */
    static String state(UiState ui, String contract) { return ui.contracts.getOrDefault(contract, Map.of()).get("state"); }

    @Test @Order(5)
    void aNodeIsGatheredAndAnObeliskUsedWithTheirCooldownsAndTheLootHistoryAnswers() throws Exception {
        try (Play tester = new Play("tester", "tester123", "", "7", "Tester")) {
            UiState ui = tester.world.ui;
            // Job 1 left Tester in valoria by the portal, so Tester travels to storm_harbor again.
            assertTrue(tester.send(GamePacketType.FAST_TRAVEL_REQUEST, "storm_harbor", () -> tester.world.entered() && tester.world.map().id.equals("storm_harbor")));
            // Listing fills ui.realmNodes with 4 nodes and ui.obelisks with 3 on this map.
            assertTrue(tester.send(GamePacketType.EXPLORATION_REQUEST, "realm;list", () -> ui.realmNodes.size() == 4 && ui.obelisks.size() == 3));
            // Gathering from the spawn is refused.
            assertTrue(tester.send(GamePacketType.EXPLORATION_REQUEST, "realm;gather;storm_harbor_ore_1", () -> ui.notice.startsWith("Podejdź")));
            // The bag size is taken before the walk, so one gathered item shows as bag + 1.
            int bag = ui.inventory.size();
            assertTrue(tester.walkTo(15, 26));
            // Gathering at (15, 26) adds one row and starts a 180-second wait, and a second gather
            // right after is refused.
            assertTrue(tester.send(GamePacketType.EXPLORATION_REQUEST, "realm;gather;storm_harbor_ore_1", () -> ui.inventory.size() == bag + 1));
            assertEquals("180", ui.realmNodes.get("storm_harbor_ore_1").get("remainingSeconds"));
            assertTrue(tester.send(GamePacketType.EXPLORATION_REQUEST, "realm;gather;storm_harbor_ore_1", () -> ui.notice.contains("odnawia się")));
            assertTrue(tester.walkTo(39, 13));
            // The obelisk at (39, 13) is used and reports 20 seconds remaining.
            assertTrue(tester.send(GamePacketType.EXPLORATION_REQUEST, "realm;obelisk;aeral_obelisk_west", () -> "20".equals(ui.obelisks.get("aeral_obelisk_west").get("remainingSeconds"))));
            // The loot history answer comes back as a raw EVENT_STARTED of exactly
            // "event=loot_history".
            assertTrue(tester.send(GamePacketType.EXPLORATION_REQUEST, "loot;list", () -> ui.raw(GamePacketType.EVENT_STARTED).equals("event=loot_history")));
        }
    }

    @Test @Order(6)
    void theForgeTakesTwoReadyPlayersToTheRunesAndTheSiegeIsJoinedAndLeft() throws Exception {
        // Two Plays are open at once, characters 21 and 22; only the second passes a non-empty mfa
        // value.
        try (Play leader = new Play("mira", "mira123", "", "21", "Weteranka"); Play second = new Play("warden", "warden123", "246810", "22", "Kowalczyk")) {
            // dungeonReady grows as each client sees it: 1 after the leader, then 2 after the
            // second player.
            assertTrue(leader.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;ready", () -> leader.world.ui.dungeonReady.size() == 1));
            assertTrue(second.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;ready", () -> second.world.ui.dungeonReady.size() == 2));
            // The second player's start is refused, while the leader's start reaches stage 4 and
            // moves both players onto skyforge_trial.
            assertTrue(second.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;start", () -> second.world.ui.notice.startsWith("Wyprawę zaczyna lider")));
            assertTrue(leader.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;start", () -> "4".equals(leader.world.ui.dungeon.get("stage")) && leader.world.map().id.equals("skyforge_trial")));
            assertTrue(second.until(5, () -> second.world.map().id.equals("skyforge_trial")));
            // The leader's rune goes out without a wait; after the second player's rune, the
            // shield has more than 0 seconds.
            leader.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;rune;left", () -> true);
            assertTrue(second.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;rune;right", () -> Integer.parseInt(second.world.ui.dungeon.get("shieldSeconds")) > 0));
            // Leaving puts the leader back on valoria and the second player at stage 0.
            assertTrue(leader.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;leave", () -> leader.world.map().id.equals("valoria")));
            assertTrue(second.send(GamePacketType.EXPLORATION_REQUEST, "dungeon;leave", () -> "0".equals(second.world.ui.dungeon.get("stage"))));

            UiState ui = leader.world.ui;
            // siege;join without a difficulty is refused. With hard it joins at stage 1, and leave
            // resets the stage to 0 and joined to false.
            assertTrue(leader.send(GamePacketType.EXPLORATION_REQUEST, "siege;join", () -> ui.notice.startsWith("Żadna eskorta")));
            assertTrue(leader.send(GamePacketType.EXPLORATION_REQUEST, "siege;join;hard", () -> "1".equals(ui.siege.get("stage")) && "true".equals(ui.siege.get("joined"))));
            assertEquals("hard", ui.siege.get("difficulty"));
            assertTrue(leader.send(GamePacketType.EXPLORATION_REQUEST, "siege;leave", () -> "0".equals(ui.siege.get("stage")) && "false".equals(ui.siege.get("joined"))));
        }
    }

    @Test @Order(7)
    void aHouseIsBoughtFurnishedAndSharedAndTheCollectionCraftsClaimsAndRedeems() throws Exception {
        try (Play novice = new Play("tester", "tester123", "", "8", "Novice")) {
            UiState ui = novice.world.ui;
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "housing;buy;house_1", () -> "true".equals(ui.houses.getOrDefault("house_1", Map.of()).get("mine"))));
            // With house_1 owned, buying house_2 is refused.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "housing;buy;house_2", () -> ui.notice.contains("masz już dom")));
            // The travel is not asserted, but the walk below waits for the house map anyway.
            novice.send(GamePacketType.FAST_TRAVEL_REQUEST, "haven", () -> novice.world.entered() && novice.world.map().id.equals("haven_island"));
            HeadlessGdx.onAppThread(() -> novice.keys.setGoal(13, 18));   // the door of house_1
            assertTrue(novice.until(20, () -> novice.world.entered() && novice.world.map().id.equals("haven_house_1")));
            // The bag is requested again after the map changes, and the apple is picked from it.
            novice.send(GamePacketType.INVENTORY_REQUEST, "", () -> !ui.inventory.isEmpty());
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "housing;list", () -> "house_1".equals(ui.housing.get("inside"))));

            Map<String, String> apple = ui.inventory.values().stream().filter(i -> i.get("definition").equals("apple")).findFirst().orElseThrow();
            // place returns the command so the same placement can be sent again for the
            // occupied-spot check.
            String placed = place(novice, apple, false, 6, 9);
            assertTrue(novice.until(5, () -> ui.homeItems.size() == 1));
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, placed, () -> ui.notice.contains("zajęte")), "the same spot again");
            Map<String, String> item = ui.homeItems.values().iterator().next();
            // The placed item is moved to (7, 9) with one rotation, so its rotation then reads 1.
            place(novice, item, true, 7, 9);
            assertTrue(novice.until(5, () -> "7".equals(ui.homeItems.values().iterator().next().get("x"))));
            assertEquals("1", ui.homeItems.values().iterator().next().get("rotation"));
            // take needs the house, the item's homeItem key and its id.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "housing;take;house_1;" + item.get("homeItem") + ";" + item.get("id"), ui.homeItems::isEmpty));
            // guest gives Mira VIEW access, which makes one guest.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "housing;guest;house_1;Mira;VIEW", () -> ui.houseGuests.size() == 1));

            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "collection;craft;wooden_chair", () -> has(ui, "wooden_chair")));
            // ancient_dragon reads earned; the first claim adds its trophy item and the second is
            // refused.
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "collection;list", () -> "true".equals(ui.trophies.get("ancient_dragon").get("earned"))));
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "collection;claim;ancient_dragon", () -> has(ui, "trophy_ancient_dragon")));
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "collection;claim;ancient_dragon", () -> ui.notice.startsWith("Nie ma trofeum")));
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "collection;redeem;valoria_cloak", () -> "true".equals(ui.regionalRewards.get("valoria_cloak").get("unlocked"))));
            assertTrue(novice.send(GamePacketType.EXPLORATION_REQUEST, "collection;outfit;guard_cloak", () -> "guard_cloak".equals(ui.homestead.get("outfit"))));
        }
    }

    /** A placement as the world click makes it: start, rotate once when moving, check the spot, send the command. */
    static String place(Play play, Map<String, String> item, boolean move, int x, int y) throws Exception {
        // A one-element array carries the command out of the app-thread lambda.
        String[] command = new String[1];
        HeadlessGdx.onAppThread(() -> {
            UiState ui = play.world.ui;
            // Starts a placement in house_1 for the item, using the decoration of its definition.
            ui.placement.start("house_1", item, ui.decorations.get(item.get("definition")), move, 1);
            if (move) ui.placement.rotate();
            // The spot is checked against the placed items and the player's position before
            // anything is sent.
            assertTrue(ui.placement.valid(ui.homeItems, x, y, play.world.x(), play.world.y()));
            command[0] = ui.placement.command(x, y);
            assertTrue(play.connection.session().command(GamePacketType.EXPLORATION_REQUEST, command[0]));
            // Cleared after sending, so the next call starts a new placement.
            ui.placement.clear();
        });
        return command[0];
    }

    /**
     * Matches by definition, not by item id.
     */
    static boolean has(UiState ui, String definition) { return ui.inventory.values().stream().anyMatch(i -> definition.equals(i.get("definition"))); }
}
