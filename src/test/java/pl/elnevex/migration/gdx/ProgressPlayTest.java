/*
 * Sends the character, progression, trade, market, guild and party requests through ClientSession
 * for two players who log in once for the whole class, then waits for each answer to show in their
 * UiState. Every request goes out through Client.send on the app thread. until then steps both
 * connections frame by frame, so a reply meant for either player is read. The tests share the two
 * connections and one StandIn, so the bags, gold, guild and party that one test leaves behind are
 * what the next test starts from. Every wait fails with the player's last notice in its message.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elnevex.migration.StandIn;
import pl.elnevex.migration.core.CombatStyleDraft;
import pl.elnevex.migration.core.ReconnectController;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

/**
 * The character, progression and social pages' requests, sent through ClientSession and read back
 * through WorldModel/UiState as GameUi does, against the stand-in: Novice (tester, level 5) and Mira.
 */
class ProgressPlayTest {
    /**
     * The one StandIn for the class; start also stores it in OnlinePlayTest.standIn before either
     * client logs in.
     */
    static StandIn standIn;
    /**
     * Built once in start and reused by every test of the class.
     */
    static Client novice, mira;

    /** One logged-in player: the world model and the connection as PortableGame builds them. */
    static final class Client {
        /**
         * Each client has its own WorldModel; ui is that model's UiState, which every check below
         * reads.
         */
        final WorldModel world = new WorldModel();
        final ReconnectController connection = OnlinePlayTest.connection(world);
        final UiState ui = world.ui;

        /**
         * characterId picks which of the account's characters enters. The two clients use "8" and
         * "9", and the guild test names Mira by that "9".
         */
        Client(String user, String password, String characterId, String name) throws Exception {
            // Logs in with user and password and yields the JWT that connection.start hands to the
            // game port.
            String jwt = OnlinePlayTest.token(user, password);
            // Runs on the app thread like all other connection work. It only starts connecting;
            // start waits for both players to enter.
            HeadlessGdx.onAppThread(() -> connection.start("localhost", standIn.gamePort, jwt, characterId, name));
        }

        void send(GamePacketType type, String payload) throws Exception {
            // command's boolean result is asserted, so a request the session will not send fails
            // at once with its type and payload instead of timing out later.
            HeadlessGdx.onAppThread(() -> assertTrue(connection.session().command(type, payload), type + " " + payload));
        }

        /**
         * The account id, used as the target of trade, party and attack requests and compared with
         * ids in replies, such as a listing's seller.
         */
        String id() { return Long.toString(world.accountId()); }
        /**
         * A key missing from the last character sheet reads as "", so a wait on a value that has
         * not arrived keeps looping instead of failing on null.
         */
        String sheet(String key) { return UiState.get(ui.character, key, ""); }
        /**
         * Returns the id of the first inventory row with that definition, or null when there is
         * none; the rune and gathering checks wait for a non-null result.
         */
        String item(String definition) {
            for (Map<String, String> row : ui.inventory.values()) if (definition.equals(row.get("definition"))) return row.get("id");
            return null;
        }
        /**
         * Picks a row by its place in the inventory's iteration order and throws if there are
         * fewer rows; the trade and market tests choose their items this way.
         */
        String item(int index) { return ui.inventory.values().stream().skip(index).findFirst().orElseThrow().get("id"); }
        /**
         * Matches on item id, so it tells whether one particular piece has left a bag or come into
         * it.
         */
        boolean has(String itemId) { return ui.inventory.values().stream().anyMatch(row -> itemId.equals(row.get("id"))); }
    }

    static boolean until(BooleanSupplier condition) throws Exception {
        // Advances both connections by 1/30 of a second per frame until the condition holds, and
        // returns whether it did. Both are updated every frame because trade, guild and party
        // replies also reach the other player. Neither world is advanced and no session is ticked
        // here, unlike WorldPlayTest's frame.
        return HeadlessGdx.frames(10, () -> { novice.connection.update(1 / 30.0); mira.connection.update(1 / 30.0); }, condition);
    }

    /** A page's request and what the page then reads; fails if the reply does not come. */
    static void ask(Client client, GamePacketType type, String payload, BooleanSupplier reply) throws Exception {
        // The request goes out before the wait, so the condition must be one that only the reply
        // makes true; a notice check needs a text that differs from any notice still left from
        // earlier.
        client.send(type, payload);
        // On timeout the message carries the last notice, which is where a refusal's text shows.
        assertTrue(until(reply), type + " " + payload + ": " + client.ui.notice);
    }

    @BeforeAll
    static void start() throws Exception {
        // Started before any client, since every client call goes through HeadlessGdx.onAppThread.
        HeadlessGdx.start();
        OnlinePlayTest.standIn = standIn = new StandIn();
        novice = new Client("tester", "tester123", "8", "Novice");
        mira = new Client("mira", "mira123", "9", "Mira");
        // Waits until both players have entered and novice's bag has arrived, since later tests
        // take items from it; on timeout StandIn's output is shown.
        assertTrue(until(() -> novice.world.entered() && mira.world.entered() && !novice.ui.inventory.isEmpty()), standIn.output());
    }

    @AfterAll
    static void stop() { standIn.close(); }

    @Test
    void aLevelFiveNoviceChoosesAProfessionOnce() throws Exception {
        // The sheet is requested first and the wait is on level 5, so the class checks below read
        // a fresh sheet.
        ask(novice, GamePacketType.CHARACTER_SHEET_REQUEST, "", () -> novice.sheet("level").equals("5"));
        assertEquals("NOVICE", novice.sheet("class"));
        // The sheet lists each selectable class under selectClass plus its code, with the display
        // name as the value.
        assertEquals("Łowca", novice.sheet("selectClassHUNTER"));
        // The choice counts as seen only when both the class code and its display name have
        // changed.
        ask(novice, GamePacketType.CLASS_SELECT_REQUEST, "HUNTER", () -> novice.sheet("class").equals("HUNTER") && novice.sheet("className").equals("Łowca"));
        // A second choice is refused with a notice, and the class stays HUNTER afterwards.
        ask(novice, GamePacketType.CLASS_SELECT_REQUEST, "MAGE", () -> novice.ui.notice.equals("Profesja niedostępna"));
        assertEquals("HUNTER", novice.sheet("class"));
    }

    @Test
    void spellSlotsAndTrainingsFollowTheRequests() throws Exception {
        // The payload is slot;spell. activeSpells lists three slots separated by commas, with an
        // empty slot as nothing, so ",IRON_SKIN," is IRON_SKIN in slot 1.
        ask(mira, GamePacketType.PASSIVE_SPELL_SLOT_REQUEST, "1;IRON_SKIN", () -> mira.sheet("activeSpells").equals(",IRON_SKIN,"));
        // Putting the same spell into slot 0 empties slot 1, which gives "IRON_SKIN,,".
        ask(mira, GamePacketType.PASSIVE_SPELL_SLOT_REQUEST, "0;IRON_SKIN", () -> mira.sheet("activeSpells").equals("IRON_SKIN,,"));
        // Slot 3 is refused; the two earlier requests used slots 0 and 1.
        ask(mira, GamePacketType.PASSIVE_SPELL_SLOT_REQUEST, "3;IRON_SKIN", () -> mira.ui.notice.equals("Nieznany czar lub slot"));
        // The raw SKILL_LIST reply is split into rows keyed "skill", and the wait is for four of
        // them.
        ask(mira, GamePacketType.SKILL_LIST_REQUEST, "", () -> UiState.rows(mira.ui.raw(GamePacketType.SKILL_LIST), "skill").size() == 4);
        // The payload is training;add;skill;hours, and trainingCount counts the queued trainings.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "training;add;SWORD;4", () -> mira.sheet("trainingCount").equals("1"));
        // This second training has index 1, and its 8 hours show as trainingMinutes1 = 480, which
        // is 8 × 60.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "training;add;MINING;8", () -> mira.sheet("trainingMinutes1").equals("480"));
        // Removing index 1 drops the MINING entry and keeps the SWORD one, so the count is back to
        // 1.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "training;remove;1", () -> mira.sheet("trainingCount").equals("1"));
        // Adding SWORD for 5 hours is refused with a notice while the 4-hour SWORD training is
        // queued.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "training;add;SWORD;5", () -> mira.ui.notice.equals("Nie można dodać treningu"));
        Thread.sleep(12_500);   // 4 stand-in hours
        // After the sleep the 4-hour SWORD training has finished: the list shows its report, and
        // no trainings are left.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "training;list", () -> mira.sheet("trainingReport").equals("Walka mieczem +240 XP"));
        assertEquals("0", mira.sheet("trainingCount"));
        // ack clears the report, which the wait sees as an empty value.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "training;ack", () -> mira.sheet("trainingReport").isEmpty());
    }

    @Test
    void aChosenPathPreviewsAndConfirmsATalent() throws Exception {
        // GUARDIAN has to be among the specialChoices on a fresh sheet before it is chosen.
        ask(mira, GamePacketType.CHARACTER_SHEET_REQUEST, "", () -> mira.sheet("specialChoices").contains("GUARDIAN"));
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "choose;GUARDIAN", () -> mira.sheet("specialization").equals("GUARDIAN"));
        // preview takes a talent code: CAPSTONE is refused, while POWER returns a preview with a
        // token.
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "preview;CAPSTONE", () -> mira.ui.notice.equals("Talent niedostępny"));
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "preview;POWER", () -> mira.ui.talentPreview.containsKey("token"));
        // The preview carries attack before and after the rank, and POWER adds 2 to it.
        assertEquals(2, Integer.parseInt(mira.ui.talentPreview.get("afterAttack")) - Integer.parseInt(mira.ui.talentPreview.get("beforeAttack")));
        // confirm sends back the preview's token; the wait needs both the rank at 1 and the
        // preview cleared.
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "confirm;" + mira.ui.talentPreview.get("token"),
                () -> mira.sheet("talent_POWER_rank").equals("1") && mira.ui.talentPreview.isEmpty());
        // 2 points remain after the confirm.
        assertEquals("2", mira.sheet("specialPoints"));
        // The lesson shows progress as done/needed, here 0 of 8, and claim refuses it with those
        // same numbers.
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "lesson;", () -> mira.sheet("specialLesson").equals("0/8"));
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "claim;", () -> mira.ui.notice.equals("Próba nieukończona: 0/8"));
        // reset ends with a refusal notice for Mira here.
        ask(mira, GamePacketType.SPECIALIZATION_REQUEST, "reset;", () -> mira.ui.notice.equals("Za mało złota"));
    }

    @Test
    void fightStyleIsSavedAndRunesAndGatheringAreClaimedWhenReady() throws Exception {
        // fightSteps is the saved four-step sequence, read from the sheet as a comma-separated
        // list.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "fight;list", () -> novice.sheet("fightSteps").equals("NORMAL,NORMAL,RUNE_1,NORMAL"));
        // The draft is built from the sheet as the page builds it. preset fills it, the third step
        // (index 2) is changed, and command() turns it into the save request.
        CombatStyleDraft draft = new CombatStyleDraft(novice.ui.character);
        draft.preset();
        draft.steps.set(2, "BOTH_2");
        ask(novice, GamePacketType.EXPLORATION_REQUEST, draft.command(), () -> novice.sheet("fightSteps").equals("NORMAL,NORMAL,BOTH_2,NORMAL"));
        // A new draft built from the updated sheet gives the same command, so what is saved is
        // also read back.
        assertEquals(draft.command(), new CombatStyleDraft(novice.ui.character).command(), "the page shows the saved style back");
        // This hand-written fight;save payload is refused with a notice.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "fight;save;true;true;rune_fire;rune_wind;NORMAL", () -> novice.ui.notice.equals("Nieprawidłowy styl walki"));

        // Rune and gathering states have their own UiState parts, read with a default of "" so
        // that waits loop until the value arrives.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "runes;start;rune_fire", () -> novice.ui.runes.get("runeStatus", "").equals("active"));
        // A 2-hour trip to mine is refused, while forest is accepted and shows a quantity of 6.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "gathering;start;mine;2", () -> novice.ui.notice.equals("Nie można wysłać wyprawy"));
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "gathering;start;forest;2", () -> novice.ui.gathering.get("gatheringStatus", "").equals("active"));
        assertEquals("6", novice.ui.gathering.get("gatheringQuantity", ""));
        // Claiming the rune before any time has passed is refused.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "runes;claim", () -> novice.ui.notice.equals("Runa nie jest gotowa do odbioru"));
        Thread.sleep(6_500);   // 2 stand-in hours
        // After the 2-hour sleep, the rune claim adds a rune_fire item and the gathering claim
        // adds wood, after which the trip reads idle.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "runes;claim", () -> novice.item("rune_fire") != null);
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "gathering;claim", () -> novice.item("wood") != null);
        assertEquals("idle", novice.ui.gathering.get("gatheringStatus", ""));
        assertEquals("8", novice.ui.runes.recipes().get(0).get("owned"), "5 from the start bag and the batch of 3");
    }

    @Test
    void tradedItemsChangeBagsWhenBothConfirmAndCancelEndsATrade() throws Exception {
        // Asking to trade with one's own account id is refused.
        ask(novice, GamePacketType.TRADE_REQUEST, novice.id(), () -> novice.ui.notice.equals("Gracz niedostępny do handlu"));
        // A request to mira opens the trade on both sides, which shows as ui.trading on each.
        ask(novice, GamePacketType.TRADE_REQUEST, mira.id(), () -> novice.ui.trading && mira.ui.trading);
        // Each player offers the first row of its own bag.
        String potion = novice.item(0), apple = mira.item(0);
        // An offer reaches the partner as partnerItem=<id> in the raw TRADE_OFFER_UPDATED reply.
        ask(novice, GamePacketType.TRADE_OFFER_UPDATED, "add;" + potion, () -> mira.ui.raw(GamePacketType.TRADE_OFFER_UPDATED).contains("partnerItem=" + potion));
        ask(mira, GamePacketType.TRADE_OFFER_UPDATED, "add;" + apple, () -> novice.ui.raw(GamePacketType.TRADE_OFFER_UPDATED).contains("partnerItem=" + apple));
        // One confirm reaches the partner as partnerConfirmed=true and does not end the trade.
        ask(novice, GamePacketType.TRADE_CONFIRM, "", () -> mira.ui.raw(GamePacketType.TRADE_OFFER_UPDATED).contains("partnerConfirmed=true"));
        // The second confirm ends the trade for both. The bags may change after that, so the next
        // wait checks that each item has arrived and left.
        ask(mira, GamePacketType.TRADE_CONFIRM, "", () -> !novice.ui.trading && !mira.ui.trading);
        assertTrue(until(() -> novice.has(apple) && mira.has(potion) && !novice.has(potion) && !mira.has(apple)));

        // A trade opened by mira can be ended by novice: TRADE_CANCELLED closes it on both sides.
        ask(mira, GamePacketType.TRADE_REQUEST, novice.id(), () -> novice.ui.trading);
        ask(novice, GamePacketType.TRADE_CANCELLED, "", () -> !novice.ui.trading && !mira.ui.trading);
    }

    @Test
    void theMarketSellsBuysAndWithdrawsListings() throws Exception {
        // Mira's first two bag rows, both put up for sale below.
        String apple = mira.item(0), potion = mira.item(1);
        // The payload is item;price, and a price that is not a number is refused.
        ask(mira, GamePacketType.MARKETPLACE_SELL_REQUEST, apple + ";abc", () -> mira.ui.notice.equals("Nieprawidłowy przedmiot lub cena"));
        // A listed item leaves the seller's bag as soon as it is listed.
        ask(mira, GamePacketType.MARKETPLACE_SELL_REQUEST, apple + ";7", () -> !mira.has(apple));
        ask(mira, GamePacketType.MARKETPLACE_SELL_REQUEST, potion + ";9", () -> mira.ui.raw(GamePacketType.MARKETPLACE_LIST).contains("," + potion + ","));
        // In positional rows, field 0 is the listing id and field 1 the seller's account id; two
        // listings are expected, both mira's.
        ask(novice, GamePacketType.MARKETPLACE_LIST_REQUEST, "limit=50", () -> UiState.positional(novice.ui.raw(GamePacketType.MARKETPLACE_LIST), "listing").size() == 2);
        String[] listing = UiState.positional(novice.ui.raw(GamePacketType.MARKETPLACE_LIST), "listing").get(0);
        assertEquals(mira.id(), listing[1]);
        // Worked numbers: with novice at G gold and mira at M, a price of 7 takes novice to G - 7
        // and mira to M + 7.
        int gold = Integer.parseInt(novice.ui.gold), earned = Integer.parseInt(mira.ui.gold) + 7;
        ask(novice, GamePacketType.MARKETPLACE_BUY_REQUEST, listing[0], () -> novice.ui.gold.equals(Integer.toString(gold - 7)) && novice.has(apple));
        // The seller's gold comes through her own connection, hence a separate wait.
        assertTrue(until(() -> mira.ui.gold.equals(Integer.toString(earned))), "the seller is paid");
        // Row 1 of mira's last list is taken as the potion listing. Cancelling it returns the
        // potion and leaves her list empty, because the apple has been sold.
        String own = UiState.positional(mira.ui.raw(GamePacketType.MARKETPLACE_LIST), "listing").get(1)[0];
        ask(mira, GamePacketType.MARKETPLACE_CANCEL_REQUEST, own, () -> mira.has(potion));
        assertTrue(UiState.positional(mira.ui.raw(GamePacketType.MARKETPLACE_LIST), "listing").isEmpty());
    }

    @Test
    void aGuildInvitesPromotesKeepsATreasuryAndIsLeft() throws Exception {
        // A name with "!" is refused with a notice starting with "Nazwa gildii".
        ask(novice, GamePacketType.GUILD_CREATE_REQUEST, "Zakon!", () -> novice.ui.notice.startsWith("Nazwa gildii"));
        ask(novice, GamePacketType.GUILD_CREATE_REQUEST, "Zakon Testu", () -> "Zakon Testu".equals(novice.ui.guild.get("name")));
        // The invite names the character. It reaches mira as key=value pairs carrying guildId,
        // which her answer sends back.
        ask(novice, GamePacketType.GUILD_INVITE_REQUEST, "Mira", () -> WorldModel.values(mira.ui.raw(GamePacketType.GUILD_INVITATION)).containsKey("guildId"));
        // Acceptance is checked on both sides: mira sees the guild name, and novice's member count
        // becomes 2.
        ask(mira, GamePacketType.GUILD_INVITATION_RESPONSE, "accept;" + WorldModel.values(mira.ui.raw(GamePacketType.GUILD_INVITATION)).get("guildId"),
                () -> "Zakon Testu".equals(mira.ui.guild.get("name")) && "2".equals(novice.ui.guild.get("members")));
        // Ranks are changed by character id, here 9 for Mira, and a member list row reads
        // member=id,name,rank.
        ask(novice, GamePacketType.GUILD_RANK_REQUEST, "promote;9", () -> novice.ui.raw(GamePacketType.GUILD_MEMBER_LIST).contains("member=9,Mira,OFFICER"));
        ask(novice, GamePacketType.GUILD_RANK_REQUEST, "demote;9", () -> "MEMBER".equals(mira.ui.guild.get("rank")));
        // Mira, a plain member again, is refused a withdrawal.
        ask(mira, GamePacketType.GUILD_TREASURY_REQUEST, "withdraw;1", () -> mira.ui.notice.equals("Wypłaca lider lub oficer"));
        int gold = Integer.parseInt(novice.ui.gold);
        // Worked numbers: with G gold before, a deposit of 5 makes the treasury 5, as mira sees
        // it, and leaves novice with G - 5; the withdrawal restores G and a treasury of 0.
        ask(novice, GamePacketType.GUILD_TREASURY_REQUEST, "deposit;5", () -> "5".equals(mira.ui.guild.get("treasury")) && novice.ui.gold.equals("" + (gold - 5)));
        ask(novice, GamePacketType.GUILD_TREASURY_REQUEST, "withdraw;5", () -> "0".equals(novice.ui.guild.get("treasury")) && novice.ui.gold.equals("" + gold));
        // The kick clears mira's guild name to "" and empties her member list; novice then leaves
        // and ends with no guild either.
        ask(novice, GamePacketType.GUILD_KICK_REQUEST, "9", () -> "".equals(mira.ui.guild.get("name")) && mira.ui.raw(GamePacketType.GUILD_MEMBER_LIST).isEmpty());
        ask(novice, GamePacketType.GUILD_LEAVE_REQUEST, "", () -> "".equals(novice.ui.guild.get("name")));
    }

    @Test
    void aPartyShowsItsMembersAndFlaggedPlayersCanBeAttacked() throws Exception {
        // Party requests go through EXPLORATION_REQUEST as party;action;…. The invite shows at
        // mira as an invite key whose value her respond sends back.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "party;invite;" + mira.id(), () -> mira.ui.party.containsKey("invite"));
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "party;respond;" + mira.ui.party.get("invite") + ";accept", () -> novice.ui.partyMembers.size() == 2);
        // Members are keyed by account id, and a member row shows that player's hp.
        assertEquals(mira.ui.hp, novice.ui.partyMembers.get(mira.id()).get("hp"));
        assertEquals(novice.id(), mira.ui.party.get("leader"));
        // A member cannot kick the leader, but the leader's kick empties the members map on both
        // sides.
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "party;kick;" + novice.id(), () -> mira.ui.notice.equals("Nie możesz usunąć tego gracza"));
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "party;kick;" + mira.id(), () -> mira.ui.partyMembers.isEmpty() && novice.ui.partyMembers.isEmpty());
        // A second invite and accept, this time ended by leave, which also empties both maps.
        ask(novice, GamePacketType.EXPLORATION_REQUEST, "party;invite;" + mira.id(), () -> mira.ui.party.containsKey("invite"));
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "party;respond;" + mira.ui.party.get("invite") + ";accept", () -> mira.ui.partyMembers.size() == 2);
        ask(mira, GamePacketType.EXPLORATION_REQUEST, "party;leave", () -> mira.ui.partyMembers.isEmpty() && novice.ui.partyMembers.isEmpty());

        // Flag changes are read from different raw replies: PVP_FLAG_CHANGED for novice and
        // PVP_STATUS for mira.
        ask(novice, GamePacketType.PVP_FLAG_REQUEST, "", () -> "true".equals(WorldModel.values(novice.ui.raw(GamePacketType.PVP_FLAG_CHANGED)).get("pvp")));
        // An attack on a player without a flag is refused even though the attacker is flagged.
        ask(novice, GamePacketType.PLAYER_ATTACK_REQUEST, mira.id(), () -> novice.ui.notice.equals("Cel nie ma flagi PvP"));
        ask(mira, GamePacketType.PVP_FLAG_REQUEST, "", () -> "true".equals(WorldModel.values(mira.ui.raw(GamePacketType.PVP_STATUS)).get("pvp")));
        int hp = Integer.parseInt(mira.ui.hp);
        // Once both players are flagged, one attack lowers mira's hp by 10, as her own UiState
        // shows.
        ask(novice, GamePacketType.PLAYER_ATTACK_REQUEST, mira.id(), () -> mira.ui.hp.equals(Integer.toString(hp - 10)));
    }
}
