/*
 * Exercises four client-side state holders on their own. They are fed parsed rows, packets and
 * explicit times, with no running world. Housing placement is checked for footprint, reach,
 * overlap, rotation and the command it builds. The cat's ball and mood are checked for values over
 * time and for rejecting bad updates without any change. The expedition guide is checked for which
 * packets count as its steps and for how saved progress is clamped.
 */
package pl.elnevex.migration.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.elnevex.protocol.GamePacketType;

/** The client rules under the world jobs: furniture placement, the cat's ball and mood, the first-expedition steps. */
class WorldRulesTest {
    /**
     * Test rows are written with commas and turned into the semicolon form that WorldModel.values
     * parses.
     */
    static Map<String, String> row(String text) { return WorldModel.values(text.replace(',', ';')); }

    @Test
    void placementKeepsFurnitureOnTheFloorWithinReachAndOffOtherFurnitureTurningWithItsRotation() {
        HousingPlacement table = new HousingPlacement();
        Map<String, Map<String, String>> home = new LinkedHashMap<>();
        home.put("1", row("homeItem=1,id=it-9,x=4,y=4,width=2,height=2"));
        table.start("house_1", row("slot=3,id=it-5,definition=oak_table"), row("width=2,height=1"), false, 0);
        assertTrue(table.valid(home, 12, 10, 11, 9), "2×1 fits up to the far wall");
        table.rotate();
        assertEquals(1, table.width());
        // Rotating turns the 2×1 footprint into 1×2, so the spot that fitted now fails while one
        // row up passes.
        assertFalse(table.valid(home, 12, 10, 11, 9), "turned, it is 1×2 and leaves the floor");
        assertTrue(table.valid(home, 12, 9, 11, 9));
        assertFalse(table.valid(home, 9, 9, 12, 9.4), "three tiles away is out of reach");
        // Worked case: a 1×2 at (5,3) covers (5,3) and (5,4), and the chest covers (4,4) to (5,5),
        // so they share (5,4). At (6,3) they share nothing.
        assertFalse(table.valid(home, 5, 3, 5, 3), "covers (5,4) of the 2×2 chest at (4,4)");
        assertTrue(table.valid(home, 6, 3, 5, 3));

        HousingPlacement chest = new HousingPlacement();
        chest.start("house_1", home.get("1"), null, true, 0);
        assertTrue(chest.valid(home, 5, 5, 5, 5), "a moved item may overlap its own old spot");
        assertFalse(chest.valid(home, 5, 5, 7, 7), "but its old spot (4,4) must be within reach too");
    }

    @Test
    void placementCommandsCarryTheQuantityOnlyWhenStoring() {
        HousingPlacement placement = new HousingPlacement();
        placement.start("house_1", row("slot=3,id=it-5,definition=apple,quantity=4"), null, false, 2);
        // After slot 3 comes 2, the last start argument, not the row's quantity=4.
        assertEquals("housing;store;house_1;3;2;6;9;0;it-5", placement.command(6, 9));
        placement.start("house_1", row("homeItem=7,id=it-5,definition=apple,rotation=3"), null, true, 0);
        placement.rotate();
        // The row's rotation 3 turned once gives 0, and a move command carries no quantity field.
        assertEquals("housing;move;house_1;7;8;9;0;it-5", placement.command(8, 9));
        placement.clear();
        assertFalse(placement.active());
        assertFalse(placement.valid(Map.of(), 6, 9, 6, 9), "nothing is placed without an active placement");
    }

    @Test
    void theBallFliesOnlyWhileThrownAndABadStateChangesNothing() {
        CatPlayState ball = new CatPlayState();
        ball.apply("phase=THROWN;npc=cat;owner=1;fromX=2;fromY=2;x=6;y=4;durationMs=500", 10);
        // Worked case: thrown at t=10 for 500 ms from (2,2) to (6,4), at t=10.25 the ball is
        // halfway, at (4,3) with height 0.8.
        assertEquals(4, ball.x(10.25), 1e-9);
        assertEquals(3, ball.y(10.25), 1e-9);
        assertEquals(0.8, ball.height(10.25), 1e-9);
        assertEquals(6, ball.x(11), 1e-9);
        assertTrue(ball.onGround());
        assertThrows(IllegalArgumentException.class, () -> ball.apply("phase=RETURNING;npc=cat;x=1;y=1;durationMs=900", 11));
        assertThrows(IllegalArgumentException.class, () -> ball.apply("phase=FLYING;npc=cat;x=1;y=1", 11));
        // Both rejected updates, a RETURNING with a duration and an unknown phase, left the thrown
        // state as it was.
        assertEquals("THROWN", ball.phase);
        ball.apply("phase=RETURNING;npc=cat;x=5;y=5", 12);
        assertTrue(ball.carrying("cat"));
        assertFalse(ball.onGround(), "a carried ball cannot be picked up");
        assertEquals(0, ball.height(12), 1e-9);
        ball.apply("phase=IDLE;x=9;y=9", 13);
        assertEquals("", ball.npc);
        assertFalse(ball.onGround());

        CatMoodState mood = new CatMoodState();
        mood.apply("npc=cat;score=60;moodName=Spokojny;petDurationMs=1800", 5);
        // Petting applied at t=5 for 1800 ms lasts until 6.8, so 6.7 is inside and 6.9 outside,
        // and only for that NPC.
        assertTrue(mood.petting("cat", 6.7));
        assertFalse(mood.petting("cat", 6.9));
        assertFalse(mood.petting("dog", 6));
        assertThrows(IllegalArgumentException.class, () -> mood.apply("npc=cat;score=101;moodName=Szczęśliwy", 7));
        assertThrows(IllegalArgumentException.class, () -> mood.apply("npc=cat;score=70;petDurationMs=2000", 7));
        // The out-of-range score and the update lacking a mood name changed neither field.
        assertEquals(60, mood.score);
        assertEquals("Spokojny", mood.name);
    }

    @Test
    void theFirstExpeditionCountsOnlyItsOwnSteps() {
        FirstExpedition guide = new FirstExpedition();
        guide.observe(new Packet(GamePacketType.NPC_DIALOGUE, "name=Zenon;type=MERCHANT;text=Witaj"), 1);
        guide.observe(new Packet(GamePacketType.COMBAT_HIT, "attacker=2;monster=rat-1"), 1);
        guide.observe(new Packet(GamePacketType.QUEST_LOG, "quest=wolf_threat,state=ACTIVE"), 1);
        guide.observe(new Packet(GamePacketType.EQUIPMENT_CHANGED, "slot=WEAPON;equipped=false"), 1);
        assertEquals(0, guide.mask(), "another NPC, another player's hit, another quest, taking off");
        guide.observe(new Packet(GamePacketType.QUEST_LOG, "quest=rat_problem,state=ACTIVE"), 1);
        guide.observe(new Packet(GamePacketType.COMBAT_HIT, "attacker=1;monster=rat-1"), 1);
        // Only the rat_problem quest and the local player's own hit counted, and those two packets
        // set three step bits.
        assertEquals(0b111, guide.mask());
        // With three of nine steps done, the summary names step 4 and where to open it.
        assertEquals("Pierwsza wyprawa · 4 / 9\nZdobądź przedmiot · Menu → Pierwsza wyprawa", guide.summary());
        guide.observe(new Packet(GamePacketType.QUEST_COMPLETED, "quest=rat_problem;name=Problem ze szczurami"), 1);
        assertTrue(guide.done(6));
        guide.restore(0xfff);
        // Only the low nine bits survive restore, so 0xfff becomes 0x1ff with every step done: no
        // summary and no next step.
        assertEquals(0x1ff, guide.mask(), "saved progress holds nine steps only");
        assertEquals("", guide.summary());
        assertEquals(-1, guide.next());
    }
}
