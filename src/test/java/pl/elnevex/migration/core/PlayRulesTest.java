/*
 * Checks client-side rules by feeding server packets and reading the derived values. Inventory and
 * quest data go through UiState.apply as player 42, and QuickActions reads them. Combat packets go
 * through CombatFeedback.observe, and advance moves its clock forward in seconds.
 */
package pl.elnevex.migration.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pl.elnevex.protocol.GamePacketType;

/** The client rules that in-world play rests on: the potion key's choice of stack, and combat feedback. */
class PlayRulesTest {
    /**
     * Rows joined by ';' follow a capacity field, and the snapshot is applied as player 42.
     */
    static UiState bag(String rows) {
        UiState ui = new UiState();
        ui.apply(new Packet(GamePacketType.INVENTORY_SNAPSHOT, "capacity=20;" + rows), 42);
        return ui;
    }

    @Test
    void thePotionKeyUsesTheFirstStackThatIsNotEmptyAndTheCountIgnoresBadQuantities() {
        // Slot 0 is empty, slot 1 holds another item, and slots 3 and 4 carry a negative and an
        // unreadable quantity. Only slot 2 is usable, so both the chosen stack and the count of 2
        // come from it.
        UiState ui = bag("slot=0,id=it-1,definition=healing_potion,quantity=0;slot=1,id=it-2,definition=apple,quantity=4;"
                + "slot=2,id=it-3,definition=healing_potion,quantity=2;slot=3,id=it-4,definition=healing_potion,quantity=-5;"
                + "slot=4,id=it-5,definition=healing_potion,quantity=x");
        assertEquals("it-3", QuickActions.potion(ui));
        assertEquals(2, QuickActions.potions(ui));
        // With no potion in the bag, potion returns an empty id.
        assertEquals("", QuickActions.potion(bag("slot=0,id=it-1,definition=apple,quantity=3")));
        // A quest is tracked only while active; once ready it points back to the giver.
        ui.apply(new Packet(GamePacketType.QUEST_LOG, "quest=rat_problem,name=Szczury,state=ACTIVE,progress=3,required=3,ready=true,returnTo=Borys"), 42);
        // A ready quest shows its progress line, then the giver to return to.
        assertEquals("Szczury · 3 / 3\nOdbierz nagrodę: Borys", QuickActions.tracking(ui, "rat_problem"));
        ui.apply(new Packet(GamePacketType.QUEST_COMPLETED, "quest=rat_problem;name=Szczury"), 42);
        assertEquals("", QuickActions.tracking(ui, "rat_problem"));
    }

    @Test
    void combatFeedbackCapsTheCooldownShowsOnlyOwnHitsAndClearsWarningsOnDeath() {
        CombatFeedback combat = new CombatFeedback();
        combat.observe(new Packet(GamePacketType.EVENT_STARTED, "event=attack_cooldown;durationMs=45000"), 42);
        // 45000 ms is held to 30 seconds on the attack timer.
        assertEquals(30, combat.attackRemaining(), 1e-9);
        combat.observe(new Packet(GamePacketType.EVENT_STARTED, "event=attack_cooldown;durationMs=0"), 42);
        assertEquals(30, combat.attackRemaining(), 1e-9, "a zero duration leaves the timer");

        // Target 7 is another player, so nothing is shown to player 42.
        combat.observe(new Packet(GamePacketType.PLAYER_DAMAGED, "target=7;attacker=rat-1;damage=4"), 42);
        assertEquals("", combat.text(), "another player's hit");
        combat.observe(new Packet(GamePacketType.PLAYER_DAMAGED, "target=42;attacker=rat-1;damage=4"), 42);
        assertEquals("Otrzymano 4 obrażeń", combat.text());
        // After 2.6 seconds the damage text has expired.
        combat.advance(2.6);
        assertEquals("", combat.text());

        combat.observe(new Packet(GamePacketType.EVENT_STARTED, "event=orc_slam;boss=orc-1;stage=warning;x=1;y=1;radius=2;durationMs=3000;message=Uciekaj"), 42);
        combat.observe(new Packet(GamePacketType.EVENT_STARTED, "event=orc_slam;boss=orc-1;stage=warning;x=1;y=1;radius=2;durationMs=1250;message=Skacz"), 42);
        // The second warning's 1250 ms is shown as 1.3 s, rounded to one decimal.
        assertEquals("Skacz · 1.3 s", combat.text(), "a new warning from the same monster replaces the old one");
        // The player's death replaces the boss warning with the defeat text.
        combat.observe(new Packet(GamePacketType.PLAYER_DIED, "victim=42;attacker=orc-1"), 42);
        assertTrue(combat.text().startsWith("Porażka."));
        combat.observe(new Packet(GamePacketType.MONSTER_LEFT, "orc-1"), 42);
        // Once the monster has left and 8.1 seconds pass, no text remains.
        combat.advance(8.1);
        assertEquals("", combat.text());
    }
}
