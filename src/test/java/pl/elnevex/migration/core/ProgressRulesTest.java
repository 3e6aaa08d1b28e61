/*
 * Checks the drafts and timers behind three progress pages. CombatStyleDraft reads a fight sheet
 * within its limits and renders the server's save command, which throws on an unknown slot or
 * step. RuneState and GatheringState count down from a snapshot stamped with a clock in
 * milliseconds.
 */
package pl.elnevex.migration.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The client rules under the Styl walki, Warsztat runiczny and Wyprawy po surowce pages. */
class ProgressRulesTest {

    @Test
    void aCombatStyleIsReadWithinItsLimitsAndSavedInTheServersForm() {
        CombatStyleDraft draft = new CombatStyleDraft(Map.of("fightEnabled", "true", "fightAuto", "false", "fightSlot1", "",
                "fightSteps", "NORMAL,JUMP,RUNE_2,BOTH_1,BOTH_1,BOTH_1,BOTH_1,BOTH_1,BOTH_1,SPECIAL_1"));
        // JUMP is dropped as unknown, and the remaining nine are cut to the first eight, which
        // also removes SPECIAL_1.
        assertEquals(List.of("NORMAL", "RUNE_2", "BOTH_1", "BOTH_1", "BOTH_1", "BOTH_1", "BOTH_1", "BOTH_1"), draft.steps, "unknown steps dropped, at most 8 kept");
        assertEquals("fight;save;true;false;rune_fire;;NORMAL,RUNE_2,BOTH_1,BOTH_1,BOTH_1,BOTH_1,BOTH_1,BOTH_1", draft.command());
        // At eight steps, add leaves the list unchanged.
        draft.add();
        assertEquals(8, draft.steps.size());

        CombatStyleDraft empty = new CombatStyleDraft(Map.of("fightSteps", "JUMP"));
        // A missing fightEnabled reads as false, as the command below shows.
        assertTrue(empty.auto, "auto unless the sheet says false");
        assertEquals(List.of("NORMAL"), empty.steps);
        empty.remove(0);
        assertEquals("fight;save;false;true;rune_fire;rune_ice;NORMAL", empty.command(), "the last step stays");
        empty.slots[0] = "rune_wind";
        // rune_wind is not an accepted slot, and JUMP below is not an accepted step, so command
        // throws for either.
        assertThrows(IllegalArgumentException.class, empty::command);
        empty.slots[0] = "";
        empty.steps.set(0, "JUMP");
        assertThrows(IllegalArgumentException.class, empty::command);
    }

    @Test
    void runeAndGatheringTimersCountDownFromTheirSnapshot() {
        RuneState runes = new RuneState();
        runes.apply("runeStatus=active;runeSeconds=10;runeRecipe=rune_fire,name=Runa ognia,hours=1", 5_000);
        // The snapshot at 5000 ms leaves 10 s. At 5999 ms less than a whole second has passed, so
        // 10 remains; at 8000 ms three have passed, leaving 7.
        assertEquals(10, runes.remainingSeconds(5_999), "whole seconds only");
        assertEquals(7, runes.remainingSeconds(8_000));
        assertEquals(0, runes.remainingSeconds(60_000));
        assertEquals(10, runes.remainingSeconds(1_000), "a clock before the snapshot counts as no time");
        // An unreadable runeSeconds counts as zero.
        runes.apply("runeStatus=idle;runeSeconds=soon", 9_000);
        assertEquals(0, runes.remainingSeconds(9_000));
        assertTrue(runes.recipes().isEmpty(), "a new sheet replaces the recipe rows");

        GatheringState gathering = new GatheringState();
        gathering.apply("gatheringStatus=active;gatheringSeconds=6;gatheringRoute=forest,name=Leśna polana,perHour=3", 0);
        assertEquals("Leśna polana", gathering.routes().get(0).get("name"));
        // 6 s from clock 0; at 3500 ms three whole seconds have passed, leaving 3.
        assertEquals(3, gathering.remainingSeconds(3_500));
        gathering.apply("gatheringStatus=ready", 4_000);
        assertEquals("", gathering.get("gatheringName", ""), "nothing of the previous snapshot is kept");
        assertEquals(0, gathering.remainingSeconds(4_000));
    }
}
