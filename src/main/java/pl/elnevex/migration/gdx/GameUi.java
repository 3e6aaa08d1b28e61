package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import java.util.List;
import java.util.Map;

import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.ClientSession;
import pl.elnevex.migration.core.CombatStyleDraft;
import pl.elnevex.migration.core.GatheringState;
import pl.elnevex.migration.core.RuneState;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    public interface Host {
        PlayerSettings settings();
        default String runeAimHint() { return ""; }
        default void castRune(int index) {}
        default boolean cancelRune() { return false; }
        default String combatTarget() { return ""; }
        default void selectMonster(String monsterId) {}
        void language(String language);
        ClientSession session();
        void clearInput();
        void attack();
        void interact();
        void login();
        void preview(String payload);
        void zoom(float delta);
        void uiScale(float delta);
        Performance performance();
        void exportPerformance();
        void toggleRecording();
    }
    private static final String[] MENU = {"Menu", "Obłożony Szlak", "Domki", "Rzemiosło domu", "Trofea", "Nagrody reputacji", "Pierwsza wyprawa",
            "Drużyna", "Kuźnia Dwóch Run", "Historia łupów", "Surowce i obeliski", "Odkrycia", "Zlecenia i reputacja", "Dziennik zadań", "Plecak",
            "Postać", "Czary", "Specjalizacja", "Sekrety wysp", "Umiejętności", "Wyprawy po surowce", "Warsztat runiczny", "Styl walki",
            "Handel", "Targ", "Gildia", "PvP", "Wydarzenia", "Mapa i podróż", "Czat", "Ustawienia", "Logowanie"};
    private final Stage stage;
    private final Skin skin;
    private final WorldModel world;
    private final Actions touch;
    private final Host host;
    private final WorldScene scene;
    private final BagPanel bag;
    private final Table content = new Table();
    private final ScrollPane scroll;
    private boolean dirty;
    private float safeWidth;
    private CombatStyleDraft fightDraft;
    private CombatStyleEditor fightEditor;
    private CombatRuneBar combatRuneBar;
    private Label runeTimer;
    private String runeSelection = "";
    private Label gatheringTimer;
    private String gatheringRoute = "";
    private Label combatFeedback;
    private String expeditionKey = "";
    private int savedExpedition = -1;
    private boolean expeditionHidden;
    private int bindingAction = -1;
    private Preferences expeditionPreferences;

    // Progress is stored per environment, account and character.
    private void expeditionProgress() {
        String id = world.ui.character.get("characterId");
        // Nothing is read or saved until a real character has entered the world; a missing or "0"
        // characterId would otherwise share one preferences key across characters.
        if (id == null || "0".equals(id) || !world.entered()) return;
        if (expeditionPreferences == null) expeditionPreferences = Gdx.app.getPreferences("portable-islands-first-expedition");
        // Environment defaults to "DEV" when the system property is absent, e.g. "DEV.42.7" for
        // account 42 and character 7.
        String scope = System.getProperty("elnevex.environment", "DEV") + "." + world.accountId() + "." + id;
        // A new scope (another environment, account or character) reloads the mask and hidden flag
        // from preferences. savedExpedition is reset to -1 so the loaded mask is written back once
        // and later changes are measured against it.
        if (!scope.equals(expeditionKey)) {
            expeditionKey = scope;
            world.ui.expedition.restore(expeditionPreferences.getInteger(scope, 0));
            expeditionHidden = expeditionPreferences.getBoolean(scope + ".hidden", false);
            savedExpedition = -1;
        }
        // Persisted only when the mask differs from the last saved value, so a refresh with
        // unchanged progress writes nothing; a change also marks the panel dirty so it is rebuilt.
        if (savedExpedition != world.ui.expedition.mask()) {
            savedExpedition = world.ui.expedition.mask();
            expeditionPreferences.putInteger(scope, savedExpedition).flush();
            dirty = true;
        }
    }

    private void realmResources() {
        label("Podejdź najwyżej jedno pole do złoża i użyj Interakcji lub kliknij złoże. Wydobywanie trwa 2 s; ruch i obrażenia je przerywają. Złoża są wspólne i odnawiają się po 180 s, także po restarcie.");
        for (Map<String, String> node : world.ui.realmNodes.values()) {
            label(UiState.get(node, "name", "Złoże") + " · (" + UiState.get(node, "x", "?") + "," + UiState.get(node, "y", "?")
                    + ") · poziom " + UiState.get(node, "level", "?") + " · odnowienie " + UiState.get(node, "remainingSeconds", "0") + " s");
            // The panel closes only when send reports that the request went out; otherwise it
            // stays open.
            action("Wydobądź", () -> { if (send(GamePacketType.EXPLORATION_REQUEST, "realm;gather;" + node.get("node"))) close(); });
        }
        label("Aeral: każdy wyłączony obelisk zwiększa zadawane mu obrażenia z 25% o kolejne 25 punktów procentowych. Wyłączenie trwa 20 s; rozdzielcie zadania w drużynie.");
        for (Map<String, String> node : world.ui.obelisks.values()) {
            label(UiState.get(node, "name", "Obelisk") + " · (" + UiState.get(node, "x", "?") + "," + UiState.get(node, "y", "?")
                    + ") · wyłączony jeszcze " + UiState.get(node, "remainingSeconds", "0") + " s");
            action("Wyłącz obelisk", () -> { if (send(GamePacketType.EXPLORATION_REQUEST, "realm;obelisk;" + node.get("obelisk"))) close(); });
        }
    }

    void previewCombatSteps() {
        scroll.validate();
        // Scrolls at most 290 pixels into the combat editor, limited by the real maximum;
        // validate() first makes getMaxY reflect the current layout, and updateVisualScroll skips
        // the animation.
        scroll.setScrollY(Math.min(290f, scroll.getMaxY()));
        scroll.updateVisualScroll();
    }

    private boolean combatSmoke;
    private String combatSmokePayload = "";
    void smokeCombatStyleEditor() {
        open("Styl walki");
        refresh();
        // While combatSmoke is set, the save payload is captured in combatSmokePayload for the
        // comparison below; the finally block clears the flag even when the check throws.
        combatSmoke = true;
        combatSmokePayload = "";
        try {
            fightEditor.smoke();
            // The expected string is the exact command the editor's default draft should produce
            // on Save; any other payload, including an empty one, fails the check.
            if (!combatSmokePayload.equals("fight;save;true;false;rune_fire;rune_ice;NORMAL,NORMAL,BOTH_1,NORMAL"))
                throw new IllegalStateException("Graphical editor Save did not send its draft: " + combatSmokePayload);
        } finally {
            combatSmoke = false;
        }
    }

    /**
     * Editor width is the safe width less 12, capped at 860, then less 44 for padding, but never
     * under 280. For example, a safe width of 1000 gives 816 and a safe width of 300 gives 280.
     */
    private float combatEditorWidth() { return Math.max(280, Math.min(860, safeWidth - 12) - 44f); }
    private void fightingStyle() {
        if (fightDraft == null) fightDraft = new CombatStyleDraft(world.ui.character);
        // Created once and reused on every rebuild, so its draft and save callback persist; only
        // the width is refitted each time.
        if (fightEditor == null) fightEditor = new CombatStyleEditor(skin, scene, world, fightDraft, host.settings(), combatEditorWidth(), () -> {
            send(GamePacketType.EXPLORATION_REQUEST, fightDraft.command());
            world.ui.setNotice("Wysłano styl walki do zapisania.");
        });
        fightEditor.fit(combatEditorWidth());
        content.add(fightEditor).minWidth(0).growX().row();
    }

    private void runes() {
        RuneState state = world.ui.runes;
        label("Jedno gniazdo runiczne na postać. Tworzenie działa offline i równolegle z treningiem oraz wyprawami.");
        label("Gniazdo: " + state.get("runeEquippedName", "Pobieranie…") + " · " + state.get("runeEffect", ""));
        if (!state.get("runeEquipped", "").isEmpty()) command("Wyjmij runę do plecaka", GamePacketType.EXPLORATION_REQUEST, "runes;unsocket");
        int pending = number(state.get("runePendingStones", "0"));
        if (pending > 0) command("Odbierz kamienie runiczne ×" + pending, GamePacketType.EXPLORATION_REQUEST, "runes;stones");
        String status = state.get("runeStatus", "");
        // Cleared on every rebuild so a timer label from an earlier layout is not updated after
        // the job ends.
        runeTimer = null;
        if (status.equals("active") || status.equals("ready")) {
            label("Zlecenie: " + state.get("runeJobName", ""));
            runeTimer = UiLanguage.label(status.equals("ready") ? "Gotowa do odbioru" : "Tworzenie…", skin);
            runeTimer.setWrap(true);
            content.add(runeTimer).growX().row();
            if (status.equals("ready")) command("Odbierz gotową runę", GamePacketType.EXPLORATION_REQUEST, "runes;claim");
        }
        List<Map<String, String>> recipes = state.recipes();
        if (!recipes.isEmpty()) {
            SelectBox<String> choice = new SelectBox<>(skin);
            String[] names = new String[recipes.size()];
            int selected = 0;
            // The list is rebuilt on every refresh, so the previous choice is matched by recipe id
            // rather than by index; if that recipe is gone, the first entry is used.
            for (int i = 0; i < recipes.size(); i++) { names[i] = recipes.get(i).get("name"); if (runeSelection.equals(recipes.get(i).get("runeRecipe"))) selected = i; }
            choice.setItems(names);
            choice.setSelectedIndex(selected);
            Map<String, String> recipe = recipes.get(selected);
            // Writing the id back keeps runeSelection valid when the earlier choice vanished from
            // the list, so the listener and the next refresh work from a recipe that exists.
            runeSelection = recipe.get("runeRecipe");
            // Changing the box only records the id and marks the panel dirty; the details, cost
            // and buttons below are redrawn on the next rebuild for the new recipe.
            choice.addListener(new ChangeListener() { public void changed(ChangeEvent event, Actor actor) { runeSelection = recipes.get(choice.getSelectedIndex()).get("runeRecipe"); dirty = true; } });
            content.add(choice).minWidth(0).height(44).growX().row();
            Table result = new Table();
            TextureRegion icon = scene.itemIcon(recipe.get("runeRecipe"), "");
            if (icon != null) result.add(new Image(new TextureRegionDrawable(icon))).size(44).padRight(10);
            Label details = UiLanguage.label(recipe.get("effect") + " · " + recipe.get("hours") + " h\nW plecaku: " + recipe.get("owned"), skin);
            details.setWrap(true);
            result.add(details).minWidth(0).growX();
            content.add(result).growX().row();
            label("Wyrób: ×" + UiState.get(recipe, "batch", "1") + ("true".equals(recipe.get("combat")) ? " · runa bojowa, łączy się w stosy" : ""));
            if (status.equals("idle")) {
                label("Koszt: " + recipe.get("cost"));
                TextButton start = command("Rozpocznij tworzenie · " + recipe.get("hours") + " h", GamePacketType.EXPLORATION_REQUEST, "runes;start;" + recipe.get("runeRecipe"));
                start.setDisabled(!"true".equals(recipe.get("canStart")));
            }
            TextButton socket = command("Osadź wybraną runę", GamePacketType.EXPLORATION_REQUEST, "runes;socket;" + recipe.get("runeRecipe"));
            // Combat runes cannot be socketed here, so the button is hidden and its cell height
            // set to 0; an invisible actor would otherwise still leave a 48-pixel gap.
            socket.setVisible(!"true".equals(recipe.get("combat")));
            content.getCell(socket).height(socket.isVisible() ? 48 : 0);
            // Disabled when none is owned or when this recipe is already the equipped rune.
            socket.setDisabled(number(recipe.get("owned")) < 1 || recipe.get("runeRecipe").equals(state.get("runeEquipped", "")));
        }
        label("Kamienie: 5% szansy z potworów od orków wzwyż; wybrani bossowie dają je zawsze. Za zadanie u NPC dostajesz 1, za smoka świata 3 — do odbioru tutaj. Pełny plecak zachowuje gotowy wyrób. Wymiana zwraca poprzednią runę.");
        command("Odśwież warsztat", GamePacketType.EXPLORATION_REQUEST, "runes;list");
        action("Kreator stylu walki", () -> open("Styl walki"));
    }

    private void gathering() {
        GatheringState state = world.ui.gathering;
        TextureRegion banner = scene.itemIcon("gathering_camp", "");
        Table intro = new Table();
        if (banner != null) intro.add(new Image(new TextureRegionDrawable(banner), Scaling.fit)).size(88, 76).padRight(8);
        Label text = UiLanguage.label("Wyślij ekipę na 2, 4 lub 8 godzin. Zbiera również offline, równolegle z treningiem postaci.", skin);
        text.setWrap(true);
        intro.add(text).minWidth(0).growX();
        content.add(intro).minWidth(0).growX().row();
        String status = state.get("gatheringStatus", "");
        // With no status yet, only a refresh command is shown and the rest of the panel is skipped
        // until the server state arrives.
        if (status.isEmpty()) { label("Pobieranie stanu wyprawy…"); command("Odśwież", GamePacketType.EXPLORATION_REQUEST, "gathering;list"); return; }
        if (!status.equals("idle")) {
            label(state.get("gatheringName", "") + " · " + state.get("gatheringResource", "") + " ×" + state.get("gatheringQuantity", "0"));
            // A fresh label is created on every rebuild of a non-idle view and filled in
            // elsewhere; the idle branch sets it to null so nothing writes into a detached actor.
            gatheringTimer = UiLanguage.label("", skin);
            gatheringTimer.setWrap(true);
            content.add(gatheringTimer).growX().row();
            if (status.equals("ready")) command("Odbierz surowce", GamePacketType.EXPLORATION_REQUEST, "gathering;claim");
            label("Pełny plecak? Surowce poczekają na odbiór. Następną ekipę wyślesz po odebraniu tej wyprawy.");
        } else {
            gatheringTimer = null;
            label("Ekipa gotowa. Wybierz miejsce zbierania:");
            List<Map<String, String>> routes = state.routes();
            if (!routes.isEmpty()) {
                SelectBox<String> choice = new SelectBox<>(skin);
                String[] items = new String[routes.size()];
                int selected = 0;
                for (int i = 0; i < routes.size(); i++) {
                    Map<String, String> route = routes.get(i);
                    items[i] = UiState.get(route, "name", "") + ("true".equals(route.get("unlocked")) ? "" : " · wymaga poz. " + route.get("required"));
                    // Same id matching as the rune list: the chosen route survives a rebuild and
                    // falls back to the first route when it is no longer offered.
                    if (gatheringRoute.equals(route.get("gatheringRoute"))) selected = i;
                }
                choice.setItems(items);
                choice.setSelectedIndex(selected);
                Map<String, String> route = routes.get(selected);
                gatheringRoute = route.get("gatheringRoute");
                choice.addListener(new ChangeListener() { @Override public void changed(ChangeEvent event, Actor actor) { gatheringRoute = routes.get(choice.getSelectedIndex()).get("gatheringRoute"); dirty = true; } });
                content.add(choice).minWidth(0).height(44).growX().row();
                TextureRegion resource = scene.itemIcon(route.get("resource"), "");
                Table details = new Table();
                if (resource != null) details.add(new Image(new TextureRegionDrawable(resource), Scaling.fit)).size(44).padRight(8);
                Label extra = UiLanguage.label(UiState.get(route, "resourceName", "") + "\n" + route.get("skill") + ": " + route.get("level") + " / " + route.get("required"), skin);
                extra.setWrap(true);
                details.add(extra).minWidth(0).growX();
                content.add(details).minWidth(0).growX().row();
                boolean ready = "true".equals(route.get("unlocked"));
                if (!ready) label("Rozwiń tę umiejętność w zakładce Umiejętności, aby odblokować miejsce.");
                Table choices = new Table();
                choices.defaults().uniformX().growX().minWidth(0);
                for (int hours : new int[]{2, 4, 8}) {
                    // The quantity label is hours times perHour, e.g. 4 h at perHour 3 shows
                    // "×12"; a non-numeric perHour counts as whatever number() returns for it.
                    TextButton choice2 = add(choices, hours + " h · ×" + hours * number(route.get("perHour")), () ->
                            send(GamePacketType.EXPLORATION_REQUEST, "gathering;start;" + route.get("gatheringRoute") + ";" + hours));
                    choice2.getLabel().setWrap(true);
                    // Locked routes still show their durations, but those buttons are disabled
                    // until the skill reaches the required level.
                    choice2.setDisabled(!ready);
                }
                content.add(choices).minWidth(0).growX().row();
            }
        }
        label("Drewno: tarcze u kowala (8 szt.). Zioła: mikstury u uzdrowicielki (4 szt.). Ruda: receptury u kowala.");
        command("Odśwież wyprawę", GamePacketType.EXPLORATION_REQUEST, "gathering;list");
    }

    private void training() {
        label("Trening autoskilli · trzy miejsca · 1 XP na minutę. Treningi wykonują się kolejno, także po wyjściu z gry.");
        int count = number(UiState.get(world.ui.character, "trainingCount", "0"));
        // Always three rows; slots at or above trainingCount show as free. Slot 0 is the one in
        // progress and the rest are queued in order.
        for (int i = 0; i < 3; i++) {
            if (i >= count) label((i + 1) + ". Wolne miejsce");
            else {
                label((i + 1) + ". " + UiState.get(world.ui.character, "training" + i, "") + " · "
                        + UiState.get(world.ui.character, "trainingMinutes" + i, "0") + " min" + (i == 0 ? " · trwa" : " · oczekuje"));
                command("Usuń trening " + (i + 1), GamePacketType.EXPLORATION_REQUEST, "training;remove;" + i);
            }
        }
        String report = UiState.get(world.ui.character, "trainingReport", "");
        if (!report.isEmpty()) { label("Raport treningu: " + report); command("Wyczyść raport", GamePacketType.EXPLORATION_REQUEST, "training;ack"); }
        if (count < 3) {
            for (Map<String, String> row : UiState.rows(world.ui.raw(GamePacketType.SKILL_LIST), "skill")) {
        String skill = row.get("skill");
        // Skills without an id and skills already at level 20 or above get no training buttons.
        if (skill == null || number(UiState.get(row, "level", "1")) >= 20) continue;
        label(UiState.get(row, "name", skill));
        for (int hours : new int[]{4, 8, 12}) command("Trenuj " + hours + " h", GamePacketType.EXPLORATION_REQUEST, "training;add;" + skill + ";" + hours);
            }
        }
        // These three skills are always offered in addition to the server list while a slot is
        // free, so they can appear twice if the list contains them too.
        if (count < 3) for (String[] option : new String[][]{{"SURVIVAL", "Przetrwanie"}, {"MINING", "Górnictwo"}, {"SMITHING", "Kowalstwo"}}) {
            label(option[1]);
            for (int hours : new int[]{4, 8, 12}) command("Trenuj " + hours + " h", GamePacketType.EXPLORATION_REQUEST, "training;add;" + option[0] + ";" + hours);
        }
        command("Odśwież trening", GamePacketType.EXPLORATION_REQUEST, "training;list");
        action("Wyprawy po surowce", () -> open("Wyprawy po surowce"));
    }

    private void lootHistory() {
        label("Ostatnie 30 wpisów tej sesji. Podział złota i przedmiotów widzą wyłącznie osoby uprawnione w chwili przyznania łupu. Rezerwacja na ziemi trwa 120 sekund, także po ponownym logowaniu.");
        // Rows are shown in the map's iteration order, and missing fields fall back to "?", "1" or
        // an empty string.
        for (Map<String, String> row : world.ui.lootHistory.values()) label(UiState.get(row, "owner", "?") + " dostaje " + UiState.get(row, "item", "?") + " ×" + UiState.get(row, "quantity", "1") + " · " + UiState.get(row, "outcome", ""));
        if (world.ui.lootHistory.isEmpty()) label("Brak przydzielonych łupów w tej sesji.");
    }

}
