package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import pl.elnevex.migration.core.FirstExpedition;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    private final Stage stage;
    private final Skin skin;
    private final WorldModel world;
    private final Host host;
    private final BagPanel bag;
    /**
     * Empty means no character key is known yet, which disables saving the hint visibility.
     */
    private String expeditionKey = "";
    private boolean expeditionHidden;
    private Preferences expeditionPreferences;
    private boolean dirty;

    private void dungeon() {
        label("Kuźnia Dwóch Run · poziom 15+ · 2-4 osoby z wybraną profesją. "
                + "Zbierzcie się przy punkcie przybycia w Valorii. Docelowa długość 15-20 min; limit 25 min. Jedna drużyna naraz.");
        label("HP przeciwników zależy od wielkości drużyny. Trzy etapy: wilki, orkowie i łucznicy, elita z eskortą. "
                + "Finał: Strażnik Dwóch Run. Przedmioty i złoto dzielone jak w drużynie; brak dodatkowej nagrody do odebrania.");
        // A missing stage is treated as 0, the gathering state. Stage 4 shows the rune phase and
        // stage 5 the victory message. Stages 1 to 3 only get the shared status line.
        int dungeonStage = number(UiState.get(world.ui.dungeon, "stage", "0"));
        label("Etap: " + dungeonStage + " / 4 · pozostali wrogowie: "
                + UiState.get(world.ui.dungeon, "enemies", "?") + " · czas: "
                + UiState.get(world.ui.dungeon, "remainingSeconds", "0") + " s");
        // Ready and start commands are offered only before the run begins, so they cannot be sent
        // mid-run from this page.
        if (dungeonStage == 0) {
            if ("true".equals(world.ui.dungeon.get("busy"))) {
                label("Kuźnia zajęta przez inną wyprawę.");
            }
            for (Map<String, String> row : world.ui.dungeonReady.values()) {
                label(UiState.get(row, "name", "?") + ": "
                        + ("true".equals(row.get("confirmed")) ? "gotowość potwierdzona" : "oczekuje"));
            }
            command("Potwierdź gotowość (60 s)", GamePacketType.EXPLORATION_REQUEST, "dungeon;ready");
            command("Lider: rozpocznij wyprawę", GamePacketType.EXPLORATION_REQUEST, "dungeon;start");
        }
        if (dungeonStage == 4) {
            label("Dwie różne osoby aktywują runy (11,7) i (21,7) w odstępie do 5 s. Stań najwyżej pole od runy "
                    + "i użyj Interakcji (domyślnie E) lub przycisku poniżej. Osłona znika na 8 s. Unikaj oznaczonych uderzeń strażnika.");
            label("Otwarcie osłony: "
                    + UiState.get(world.ui.dungeon, "shieldSeconds", "0") + " s");
            action("Aktywuj lewą runę", () -> {
                // The window closes only when the request was actually sent, so a failed send
                // leaves the rune buttons visible for another try.
                if (send(GamePacketType.EXPLORATION_REQUEST, "dungeon;rune;left")) {
                    close();
                }
            });
            action("Aktywuj prawą runę", () -> {
                if (send(GamePacketType.EXPLORATION_REQUEST, "dungeon;rune;right")) {
                    close();
                }
            });
        }
        if (dungeonStage == 5) {
            label("Strażnik pokonany! Powrót do Valorii nastąpi w ciągu minuty.");
        }
        label("Śmierć, rozłączenie lub zmiana składu przerywa wyprawę całej drużyny. "
                + "Zwykła kara śmierci obowiązuje. Zdobyte już łupy zostają.");
        // The leave command is offered at every stage; it both withdraws readiness in the lobby
        // and ends a run in progress.
        command("Wycofaj gotowość / zakończ wyprawę", GamePacketType.EXPLORATION_REQUEST, "dungeon;leave");
    }

    void previewHomeStorage() {
        // Layout must be validated first so the pane knows its content height; otherwise scrolling
        // to 100% would use a stale size.
        scroll.validate();
        scroll.setScrollPercentY(1f);
        // Applies the scroll at once instead of letting it animate from the old position.
        scroll.updateVisualScroll();
    }

    private String siegeHud() {
        // Returns an empty string off the besieged_route map, so callers can concatenate it
        // unconditionally. The trailing newline separates it from whatever follows.
        return world.map() != null && "besieged_route".equals(world.map().id)
                ? "Szlak · etap " + UiState.get(world.ui.siege, "stage", "0") + " · wóz "
                + UiState.get(world.ui.siege, "wagonX", "20") + "/" + UiState.get(world.ui.siege, "wagonY", "56")
                + " · posterunek " + UiState.get(world.ui.siege, "capture", "0") + "/30 s\n"
                : "";
    }

    private void siege() {
        label("Oblężony Szlak Valorii · poziom 5+ · portal na południu Valorii (47,56). Wspólne wydarzenie PvE, limit 20 minut.");
        label("Podejdź do wozu (20,56) i dołącz. Wóz rusza, gdy eskorta jest w promieniu 5 pól i wszyscy napastnicy zostali pokonani. "
                + "Następnie odbij posterunek, utrzymaj go przez 30 sekund i pokonaj dowódcę na (20,14).");
        label(UiState.get(world.ui.siege, "message", "Czekam na stan wydarzenia."));
        label("Etap: " + UiState.get(world.ui.siege, "stage", "0") + " · wóz: ("
                + UiState.get(world.ui.siege, "wagonX", "20") + "," + UiState.get(world.ui.siege, "wagonY", "56")
                + ") · obrona: " + UiState.get(world.ui.siege, "capture", "0") + "/30 s · wrogowie: "
                + UiState.get(world.ui.siege, "enemies", "0"));
        label("Udział: " + UiState.get(world.ui.siege, "contribution", "0") + "/20 · "
                + ("true".equals(world.ui.siege.get("joined")) ? "Dołączono" : "Poza eskortą")
                + " · czas: " + UiState.get(world.ui.siege, "remaining", "0") + " s");
        label("Trasa: " + UiState.get(world.ui.siege, "difficulty", "normal")
                + " · dowódca: " + UiState.get(world.ui.siege, "commander", "losowany")
                + ". Trudna trasa prowadzi objazdem i podwaja HP przeciwników oraz nagrody. "
                + "Losowane są skład i pozycja zasadzki.");
        label("Zwycięstwo: 600 XP i 250 złota dla żywych uczestników na mapie z co najmniej 20 punktami udziału. "
                + "Sekunda przy wozie daje 1 punkt, pokonanie napastnika przez pobliską drużynę 10. "
                + "Łupy bojowe pozostają osobne. Kolejna eskorta po 5 minutach.");
        command("Rozpocznij zwykłą trasę (poziom 5+)", GamePacketType.EXPLORATION_REQUEST, "siege;join;normal");
        command("Rozpocznij trudną trasę (poziom 15+)", GamePacketType.EXPLORATION_REQUEST, "siege;join;hard");
        command("Dołącz do trwającej eskorty", GamePacketType.EXPLORATION_REQUEST, "siege;join");
        command("Opuść eskortę", GamePacketType.EXPLORATION_REQUEST, "siege;leave");
        command("Odśwież", GamePacketType.EXPLORATION_REQUEST, "siege;list");
    }

    /**
     * Input is cleared and the window closed before placement starts, so the placement mode gets
     * the pointer and keys and a stray click is not read as a floor click. For a move, the
     * quantity passed is always 0.
     */
    private void placeHome(String houseId, Map<String, String> item, boolean movement, int quantity) {
        host.clearInput();
        close();
        world.ui.placement.start(houseId, item,
                world.ui.decorations.get(item.get("definition")), movement, quantity);
    }

    private void housing() {
        String house = UiState.get(world.ui.housing, "inside", "");
        if (house.isEmpty()) {
            for (Map<String, String> row : world.ui.houses.values()) {
                // With no "inside" value, the house is found by matching the current map against
                // "haven_" plus each house id; if several rows match, the last one iterated wins.
                if (("haven_" + row.get("house")).equals(world.ui.housing.get("map"))) {
                    house = row.get("house");
                }
            }
        }
        if (!house.isEmpty()) {
            String home = house;
            boolean canStore = "true".equals(world.ui.housing.get("canStore"));
            // An explicit canStore flag from the housing state always wins, even when it is
            // "false"; ownership from the house list is only a fallback when the key is absent.
            if (!world.ui.housing.containsKey("canStore")) {
                canStore = world.ui.houses.containsKey(home)
                        && "true".equals(world.ui.houses.get(home).get("mine"));
            }
            // Storing implies decorating, so an owner always gets the decorator actions whatever
            // canDecorate says.
            boolean canDecorate = canStore
                    || "true".equals(world.ui.housing.get("canDecorate"));
            label("Urządzanie domu · " + (canStore ? "właściciel" : canDecorate ? "dekorator" : "gość"));
            label("Wybierz przedmiot i kliknij podłogę. Zielony podgląd oznacza wolne miejsce, "
                    + "czerwony zajęte lub poza zasięgiem. Obrót: R albo przycisk. "
                    + "Podejdź do dwóch pól od miejsca ustawienia. Meble zajmują różne powierzchnie.");
            if (canStore) {
                TextField quantity = field("homeAmount", "Ilość z kupki (0 = cała)", "0", true);
                label("Odłóż z plecaka:");
                for (Map<String, String> item : world.ui.inventory.values()) {
                    // The quantity field is read when the button is clicked, not when the page is
                    // built, so edits made after rendering are used. Per the field hint, 0 means
                    // the whole stack.
                    action("Ustaw: " + itemName(item) + " ×" + UiState.get(item, "quantity", "1"),
                            () -> placeHome(home, item, false, number(quantity.getText())));
                }
                if (world.ui.inventory.isEmpty()) {
                    label("Plecak jest pusty.");
                }
            }
            label("Przedmioty w domu: " + world.ui.homeItems.size() + " / 40");
            for (Map<String, String> item : world.ui.homeItems.values()) {
                label(item.get("name") + " ×" + item.get("quantity")
                        + " · (" + item.get("x") + "," + item.get("y")
                        + ") · obrót " + number(UiState.get(item, "rotation", "0")) * 90 + "°");
                if (item.containsKey("trophyOwner")) {
                    label("Zdobywca: " + item.get("trophyOwner") + " · " + date(item.get("obtainedAt"))
                            + " · zwycięstwo nr " + item.get("victories"));
                }
                // A decorator who is not the owner can move an item only when its definition is in
                // the decorations map, because placement needs that definition to size the
                // preview.
                if (canDecorate && (canStore || world.ui.decorations.containsKey(item.get("definition")))) {
                    action("Przestaw / obróć", () -> placeHome(home, item, true, 0));
                }
                if (canStore) {
                    command("Zabierz do plecaka", GamePacketType.EXPLORATION_REQUEST,
                            "housing;take;" + home + ";" + item.get("homeItem") + ";" + item.get("id"));
                }
            }
        } else {
            label("Wyspa Przystani · portal w Valorii (49,56). Sześć domków, jeden na postać. Zakup jest trwały. "
                    + "Podejdź do drzwi wybranego domu.");
            for (Map<String, String> row : world.ui.houses.values()) {
                label(UiState.get(row, "name", "Domek") + " · " + row.get("price") + " złota · drzwi ("
                        + row.get("x") + "," + row.get("y") + ") · "
                        + ("true".equals(row.get("mine")) ? "Twój dom"
                        : "true".equals(row.get("owned")) ? "Sprzedany" : "Na sprzedaż"));
                if (!"true".equals(row.get("owned"))) {
                    // The purchase is sent only on explicit confirmation; "Anuluj" returns false
                    // and sends nothing.
                    action("Kup " + row.get("name"), () -> new Dialog("Zakup domu", skin) {
                        @Override protected void result(Object accept) {
                            if (Boolean.TRUE.equals(accept)) {
                                send(GamePacketType.EXPLORATION_REQUEST, "housing;buy;" + row.get("house"));
                            }
                        }
                    }.text(row.get("name") + "\nCena: " + row.get("price") + " złota")
                            .button("Kupuję", true).button("Anuluj", false).show(stage));
                }
            }
        }
        // Guest management is shown for every house marked as the player's own, whether or not the
        // player is currently inside it.
        for (Map<String, String> row : world.ui.houses.values()) {
            if ("true".equals(row.get("mine"))) {
                String houseId = row.get("house");
                label("Goście: " + row.get("name") + " (limit 20)");
                label("Gość ogląda wnętrze. Dekorator dodatkowo przestawia meble. "
                        + "Zabieranie i odkładanie przedmiotów pozostaje u właściciela.");
                TextField guest = field("homeGuest", "Nazwa postaci", "", false);
                action("Zaproś do oglądania", () -> guestCommand(houseId, guest.getText(), "VIEW"));
                action("Nadaj uprawnienia dekoratora", () -> guestCommand(houseId, guest.getText(), "DECORATE"));
                for (Map<String, String> guestRow : world.ui.houseGuests.values()) {
                    if (houseId.equals(guestRow.get("house"))) {
                        label(guestRow.get("name") + " · "
                                + ("DECORATE".equals(guestRow.get("permission")) ? "dekorator" : "oglądanie"));
                        // Revoke uses the name from the guest row, not the text field, so it
                        // targets exactly the listed guest.
                        action("Cofnij dostęp", () -> guestCommand(houseId, guestRow.get("name"), "REVOKE"));
                    }
                }
            }
        }
        action("Meble i receptury", () -> open("Rzemiosło domu"));
        action("Kolekcja trofeów", () -> open("Trofea"));
        command("Odśwież domki", GamePacketType.EXPLORATION_REQUEST, "housing;list");
    }

    private void guestCommand(String house, String guest, String permission) {
        // The name is trimmed before checking, so a name of only spaces counts as empty and is
        // rejected.
        guest = guest.trim();
        // Protocol separators are not allowed in a character name.
        if (guest.isEmpty() || guest.indexOf(';') >= 0 || guest.indexOf(',') >= 0 || guest.indexOf('=') >= 0) {
            world.ui.setNotice("Podaj poprawną nazwę postaci.");
            return;
        }
        send(GamePacketType.EXPLORATION_REQUEST,
                "housing;guest;" + house + ";" + guest + ";" + permission);
        // The keyboard is hidden after the send is attempted, whatever its result. It is not
        // hidden when the name is rejected, so the user can correct it.
        keyboardOff();
    }

    /**
     * Expects epoch milliseconds as text. Null, non-numeric or out-of-range input gives "?" rather
     * than an exception. The time is formatted in the device's default time zone, and a new
     * formatter is built on each call.
     */
    private static String date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(new Date(Long.parseLong(text)));
        } catch (Exception exception) {
            return "?";
        }
    }

    private void homeCrafting() {
        label("Meble wytworzysz przy dowolnym kowalu. Przedmioty są dekoracyjne. "
                + "Ozdobna skrzynia zajmuje jedno z 40 miejsc w domu i nie dodaje dodatkowego schowka.");
        for (Map<String, String> row : world.ui.decorations.values()) {
            if ("true".equals(row.get("craftable"))) {
                label(row.get("name") + " · powierzchnia " + row.get("width") + " × " + row.get("height"));
                label("Materiały: " + row.get("ingredients"));
                if ("true".equals(row.get("unlocked"))) {
                    command("Wytwórz", GamePacketType.EXPLORATION_REQUEST, "collection;craft;" + row.get("decoration"));
                } else {
                    label("Receptura wymaga nagrody za reputację regionu.");
                }
            }
        }
        action("Nagrody za reputację", () -> open("Nagrody reputacji"));
    }

    private void trophies() {
        label("Za pokonanie dowódcy szlaku, Goratha, Hydry, Thorgara lub Aerala jest 25% szans na pierwsze trofeum danego bossa. "
                + "Trofeum czeka tutaj do odebrania, także przy pełnym plecaku. Jedno kolekcjonerskie trofeum na bossa i postać; licznik zwycięstw rośnie dalej.");
        for (Map<String, String> row : world.ui.trophies.values()) {
            String trophy = row.get("trophy");
            // Trophy definitions are keyed "trophy_" plus the trophy id. Without a matching
            // definition, the raw id is shown as the name.
            Map<String, String> definition = world.ui.decorations.get("trophy_" + trophy);
            label((definition == null ? trophy : definition.get("name")) + " · zwycięstwa: " + row.get("wins"));
            // Claim is offered only for an earned, unclaimed trophy; an unearned one never shows
            // the claim button.
            if ("true".equals(row.get("earned"))) {
                label("Zdobywca: " + row.get("owner") + " · " + date(row.get("obtainedAt"))
                        + " · zwycięstwo nr " + row.get("victories"));
                if ("true".equals(row.get("claimed"))) {
                    label("Trofeum odebrane.");
                } else {
                    command("Odbierz do plecaka", GamePacketType.EXPLORATION_REQUEST, "collection;claim;" + trophy);
                }
            } else {
                label("Trofeum jeszcze niezdobyte.");
            }
        }
    }

    private void regionalRewards() {
        label("Podejdź do kupca we wskazanym regionie. Reputacja odblokowuje zakup i nie jest wydawana. "
                + "Receptury i stroje odblokowuje się raz; gotowe dekoracje można kupować ponownie. "
                + "Stroje zmieniają wyłącznie wygląd.");
        for (Map<String, String> row : world.ui.regionalRewards.values()) {
            label(row.get("name") + " · " + row.get("regionName") + " · reputacja "
                    + row.get("points") + " / " + row.get("required") + " · "
                    + row.get("gold") + " złota");
            // Any reward not yet unlocked offers a purchase. Once unlocked, outfits offer wearing
            // and other kinds just report the unlock.
            if (!"true".equals(row.get("unlocked"))) {
                command("Kup nagrodę", GamePacketType.EXPLORATION_REQUEST, "collection;redeem;" + row.get("reward"));
            } else if ("OUTFIT".equals(row.get("kind"))) {
                command("Załóż strój", GamePacketType.EXPLORATION_REQUEST, "collection;outfit;" + row.get("outfit"));
            } else {
                label("Odblokowano.");
            }
        }
        // The "none" outfit id restores the normal equipment appearance.
        command("Przywróć wygląd wyposażenia", GamePacketType.EXPLORATION_REQUEST, "collection;outfit;none");
    }

    private void firstExpedition() {
        label("Pierwsze kroki w Asterii — przewodnik jest opcjonalny i nie przyznaje osobnych nagród.");
        // TITLES and HINTS are indexed together, so HINTS must be at least as long as TITLES.
        for (int index = 0; index < FirstExpedition.TITLES.length; index++) {
            label((world.ui.expedition.done(index) ? "[OK] " : (index + 1) + ". ")
                    + FirstExpedition.TITLES[index]);
            label(FirstExpedition.HINTS[index]);
        }
        action(expeditionHidden ? "Pokaż wskazówki na ekranie" : "Ukryj wskazówki na ekranie", () -> {
            expeditionHidden = !expeditionHidden;
            // The toggle is saved only when preferences and a non-empty key are set; otherwise it
            // lasts only for this session. The stored key is expeditionKey plus ".hidden".
            if (expeditionPreferences != null && !expeditionKey.isEmpty()) {
                expeditionPreferences.putBoolean(expeditionKey + ".hidden", expeditionHidden).flush();
            }
            // Marks the UI for rebuild so the button label and on-screen hints reflect the new
            // state.
            dirty = true;
        });
        action("Otwórz dziennik zadań", () -> open("Dziennik zadań"));
    }

    void previewWeaponRoll() {
        close();
        bag.show();
        // Uses the inventory row keyed "0". An empty bag simply skips the item preview but still
        // opens the bag and sets the notice.
        Map<String, String> row = world.ui.inventory.get("0");
        if (row != null) {
            bag.previewItem(row.get("id"));
        }
        world.ui.notice = "Podgląd losowanego ataku zdobytej broni";
    }

    void previewEquipmentComparison() {
        close();
        bag.show();
        bag.previewItem("preview-sword");
        world.ui.notice = "Porównanie wyposażenia";
    }

    void previewAmulet() {
        open("Plecak");
        bag.previewAmulet();
    }

    void previewMarshLoot() {
        // Closes the window and clears input before showing the bag, so the preview is not covered
        // or fed leftover input.
        close();
        host.clearInput();
        bag.show();
        bag.previewItem("marsh-amulet");
        world.ui.notice = "Podgląd wyposażenia Mokradeł";
    }

    private final Table placementBar = new Table();
    private Label placementHint;
    private final DepotPanel depot;
    private final Table hud = new Table();
    private final Table controls = new Table();
    private final Table overlay = new Table();
    private final Table window = new Table();
    private final Table content = new Table();
    private final ScrollPane scroll;
    private final SelectBox<String> pages;
    private final Label health;
    private final Label notice;
    public final Label status;
    public final Label metrics;
    private Table loginContent;
    private Table header;
    private final Drawable dimOverlay;
    private final Drawable startupOverlay;
    private final Drawable panelBackground;
    private final Drawable clearBackground;
    private String page = "Menu";
    private String selected = "";
    private String npc = "";
    private String inspected = "";
    private Dialog professionConfirmation;
    private ActionButton menuButton;
    private ActionButton backpackButton;
    private ActionButton journalButton;
    private final List<ActionButton> hudButtons = new ArrayList<>();
    private boolean professionAvailable;
    private final Table inspector = new Table();
    private Label inspectionText;
    private ProgressBar hpProgress;
    private ProgressBar xpProgress;
    private final SpellBar spellBar;
    private final SpellLoadout spellLoadout;
    private Label hpText;
    private Label xpText;
    private Label levelText;
    private final Table hpRow = new Table();
    private Stack hpMeter;
    private Stack xpMeter;

}
