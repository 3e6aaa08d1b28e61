/*
 * Tracks nine tutorial objectives as a bitmask, bit i standing for TITLES[i]. observe marks bits
 * from server packets in any order, and next and summary report the first unfinished one. Bits are
 * only ever set, except by reset. observe never sets indices 4 and 8; only complete or restore can
 * mark them.
 */
package pl.elnevex.migration.core;

import java.util.Map;

import pl.elnevex.protocol.GamePacketType;

/** Tutorial objective order plus short UI hints for each objective. */
public final class FirstExpedition {
    /**
     * TITLES and HINTS are indexed by the same step number as the mask bits.
     */
    public static final String[] TITLES = {"Porozmawiaj ze strażnikiem", "Przyjmij pierwsze zadanie", "Traf przeciwnika", "Zdobądź przedmiot", "Sprawdź plecak", "Załóż wyposażenie", "Odbierz nagrodę", "Odwiedź kupca", "Poznaj czary"};
    public static final String[] HINTS = {"Podejdź do strażnika w mieście startowym. Wybierz go i użyj przycisku Użyj / NPC. W mieście możesz bezpiecznie przygotować wyprawę.", "W rozmowie ze strażnikiem otwórz Zadania i przyjmij Problem ze szczurami. Śledź postęp w Dzienniku zadań (J).", "Wyjdź poza miasto. Wybierz szczura z listy potworów i zaatakuj. Obserwuj HP, a w razie potrzeby użyj mikstury (R). Czerwony obszar oznacza przygotowywany mocny atak — odejdź przed uderzeniem.", "Pokonuj przeciwników i sprawdzaj zdobyte przedmioty. Przedmioty leżące obok postaci podniesiesz przez interakcję. Zakup również uczy dodawania przedmiotów do plecaka.", "Otwórz Plecak (B). Wybierz przedmiot, porównaj atak i pancerz. Oznaczenie U chroni przed sprzedażą i wyrzuceniem; niepotrzebne rzeczy oznacz jako śmieci.", "W plecaku wybierz pasującą broń lub część pancerza i naciśnij Załóż. Porównanie pokazuje różnicę względem noszonego przedmiotu.", "Po wykonaniu celu wróć do strażnika, otwórz Zadania i oddaj Problem ze szczurami. Dopiero oddanie przyznaje nagrodę. Postęp sprawdzisz w Dzienniku zadań (J).", "Wróć do miasta, oddaj gotowe zadanie i odwiedź kupca. Otwórz Sklep, sprawdź zakładkę sprzedaży i filtr śmieci. Każda sprzedaż wymaga twojego wyboru.", "Otwórz Menu → Czary i przeczytaj opisy. Czary zależą od profesji, wymagań i nauki u nauczyciela. Profesję wybierzesz od poziomu 5; zdolności specjalizacji używają przycisków 1 i 2. Nie musisz niczego kupować, by ukończyć przewodnik."};
    private int mask;

    public int mask() { return mask; }
    /**
     * Keeps only the low nine bits and ORs them in, so restoring adds to progress already made
     * instead of replacing it.
     */
    public void restore(int saved) { mask |= saved & 0x1ff; }
    public void reset() { mask = 0; }
    public void complete(int step) { if (step >= 0 && step < TITLES.length) mask |= 1 << step; }
    public boolean done(int step) { return (mask & 1 << step) != 0; }
    /**
     * Returns -1 once all nine objectives are done.
     */
    public int next() { for (int i = 0; i < TITLES.length; i++) if (!done(i)) return i; return -1; }
    /**
     * The counter is completed count plus one, not the next index: mask 0b101 shows "3 / 9" with
     * TITLES[1].
     */
    public String summary() { int next = next(); return next < 0 ? "" : "Pierwsza wyprawa · " + (Integer.bitCount(mask) + 1) + " / 9\n" + TITLES[next] + " · Menu → Pierwsza wyprawa"; }

    public void observe(Packet packet, long accountId) {
        switch (packet.type) {
            case NPC_DIALOGUE, QUEST_LOG, QUEST_PROGRESS, QUEST_COMPLETED, COMBAT_HIT, INVENTORY_ITEM_ADDED, EQUIPMENT_CHANGED, SHOP_OPENED -> {
                Map<String, String> v = WorldModel.values(packet.payload);
                switch (packet.type) {
                    case NPC_DIALOGUE -> { if ("GUARD".equals(v.get("type"))) complete(0); }
                    case QUEST_LOG, QUEST_PROGRESS, QUEST_COMPLETED -> {
                        // Only the rat_problem row matters; rows that are neither active nor
                        // completed are skipped.
                        for (Map<String, String> quest : UiState.rows(packet.payload, "quest")) if ("rat_problem".equals(quest.get("quest"))) {
                            boolean completed = packet.type == GamePacketType.QUEST_COMPLETED || "COMPLETED".equals(quest.get("state")); if (!completed && !"ACTIVE".equals(quest.get("state"))) continue;
                            // An active or completed quest implies the guard was met and the quest
                            // accepted, so steps 0 and 1 are set too; step 6 needs completion.
                            complete(0); complete(1); if (completed) complete(6);
                        }
                    }
                    // Hits count only when the local account is the attacker; any added item
                    // completes step 3.
                    case COMBAT_HIT -> { if (Long.toString(accountId).equals(v.get("attacker"))) complete(2); } case INVENTORY_ITEM_ADDED -> complete(3);
                    // Only equipping counts, not taking items off.
                    case EQUIPMENT_CHANGED -> { if ("true".equals(v.get("equipped"))) complete(5); } case SHOP_OPENED -> complete(7);
                    default -> {}
                }
            } default -> {}
        }
    }
}
