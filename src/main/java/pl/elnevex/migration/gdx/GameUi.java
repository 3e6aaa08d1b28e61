/*
 * Builds and drives the whole scene2d game interface on a single Stage: a top-left HUD, bottom
 * touch controls, a chat strip, a minimap, a modal overlay window with a page selector and a
 * scrollable content table, a furniture placement bar and a player inspector. open() chooses a
 * page, requestPage() asks the server for that page's data, and refresh() clears the content table
 * and rebuilds it through one builder method per page, each appending rows with label(), action(),
 * command() and field(). update() runs every frame: it syncs bars, buttons and timers with
 * WorldModel and rebuilds the open page when the shared dirty flag is set, for example after
 * world.ui.revision changes. Every outgoing packet passes through send(), which returns whether
 * the Host's ClientSession accepted it and, while a self-check capture flag is on, records the
 * payload instead. Host supplies settings, the session and input or camera actions that the UI
 * does not own.
 */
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
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import pl.elnevex.migration.core.FirstExpedition;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import java.util.LinkedHashMap;
import java.util.Locale;
import pl.elnevex.migration.core.QuickActions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.Input.Keys;
import pl.elnevex.migration.core.Packet;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.utils.JsonReader;
import java.util.function.Consumer;

public final class GameUi {
    /**
     * Callbacks for everything the UI does not own itself: player settings, the network session,
     * clearing held input, camera zoom, UI scale, performance tools and switching to login or
     * offline previews. The rune, target and monster methods have no-op defaults, so a host
     * without rune casting or targeting still compiles; combatTarget() then reports no target and
     * cancelRune() never consumes Escape.
     */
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
    /**
     * Page keys in menu order. Each entry is both the untranslated key compared in refresh() and
     * requestPage() and the source of the translated text in the page selector; "Menu" comes first
     * and is skipped when menu() builds its button grid. Pages opened only from code, such as
     * "NPC", "Sklep", "Zadania", "Rzemiosło" and "Statystyki gracza", are not listed here, so
     * showPages() puts them in front of the list while they are open.
     */
    private static final String[] MENU = {"Menu", "Oblężony Szlak", "Domki", "Rzemiosło domu", "Trofea", "Nagrody reputacji", "Pierwsza wyprawa",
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
    /**
     * hud fills the stage anchored top-left, controls fills it anchored at the bottom, overlay is
     * the full-screen modal that holds window, and content is the table that refresh() clears and
     * refills inside scroll.
     */
    private final Table hud = new Table(), controls = new Table(), overlay = new Table(), window = new Table(), content = new Table();
    private final ScrollPane scroll;
    /**
     * Set whenever shown data or a local choice changes. update() hands it to the bag and depot
     * flushes and, if neither consumed it, rebuilds the open page once it is safe to do so, then
     * clears it.
     */
    private boolean dirty;
    /**
     * stickSize stays 0 while the joystick is off, so the minimap and chat sit at the screen edge.
     * safeWidth and safeHeight are the screen size minus the insets, with a floor of 1, as
     * computed by resize().
     */
    private float stickSize = 0, mapSize = 120, safeWidth, safeHeight, insetLeft, insetRight, insetTop, insetBottom;
    private CombatStyleDraft fightDraft;
    private CombatStyleEditor fightEditor;
    private CombatRuneBar combatRuneBar;
    private Label runeTimer;
    /**
     * Recipe id chosen in the rune workshop. Every refresh creates a new SelectBox, so this field
     * is what carries the choice from one rebuild to the next.
     */
    private String runeSelection = "";
    private Label gatheringTimer;
    private String gatheringRoute = "";
    private Label combatFeedback;
    /**
     * Preferences scope whose guide progress is loaded now. An empty string means no character has
     * been loaded and the hidden-hints toggle is not persisted yet.
     */
    private String expeditionKey = "";
    /**
     * Last guide mask written to preferences. -1 forces the next expeditionProgress() call to
     * write and mark the page dirty.
     */
    private int savedExpedition = -1;
    private boolean expeditionHidden;
    /**
     * Index into PlayerSettings.ACTIONS that is waiting for a key press, or -1. While it is 0 or
     * more, the stage key listener takes every key for rebinding.
     */
    private int bindingAction = -1;
    private Preferences expeditionPreferences;
    /**
     * While true, send() stores EXPLORATION_REQUEST payloads in combatSmokePayload instead of
     * sending them; only smokeCombatStyleEditor sets it, and it clears it again in a finally
     * block.
     */
    private boolean combatSmoke;
    private String combatSmokePayload = "";
    private final Table placementBar = new Table();
    private Label placementHint;
    private final DepotPanel depot;
    private final SelectBox<String> pages;
    private final Label health;
    private final Label notice;
    public final Label status;
    public final Label metrics;
    private Table loginContent;
    private Table header;
    /**
     * Backgrounds that startupChrome() swaps: an opaque one for login, a transparent one for
     * compact NPC pages, a dimming one for other pages, and the window panel fill.
     */
    private final Drawable dimOverlay, startupOverlay, panelBackground, clearBackground;
    /**
     * Untranslated key of the overlay page; only the SelectBox shows translated text.
     */
    private String page = "Menu";
    /**
     * Inventory id chosen on the market page as the item to list; open() and resetSession() clear
     * it.
     */
    private String selected = "";
    /**
     * Entity id of the NPC being talked to. When it is empty, askNpc() falls back to the nearest
     * matching NPC and stores that NPC's id here.
     */
    private String npc = "";
    /**
     * Entity id whose character sheet the inspector shows; inspectPlayer() sets it and the
     * inspector's refresh button reuses it.
     */
    private String inspected = "";
    private Dialog professionConfirmation;
    private ActionButton menuButton, backpackButton, journalButton;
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
    private Label questTracker;
    private ActionButton potionButton;
    private boolean shopBuy = true;
    /**
     * Last world.ui.revision seen by update(). Starting at -1 makes the first update mark the page
     * dirty.
     */
    private long seen = -1;
    /**
     * Raised while code changes the page selector. Without it, setSelected would fire the
     * ChangeListener and call open() again from inside open().
     */
    private boolean navigating;
    /**
     * Text typed into fields made by field(), keyed by field id. Values outlive the rebuilds that
     * recreate the TextFields and are cleared only by resetSession().
     */
    private final Map<String, String> drafts = new LinkedHashMap<>();
    private final Touchpad stick;
    private final MapOverview minimap;
    private final MonsterTargets monsterTargets;
    private final Table zoomBar = new Table();
    private final ActionButton attackButton, interactButton;
    private final ActionButton[] specializationButtons = new ActionButton[2];
    private final Table composer = new Table(), footer = new Table();
    private final TextField chatMessage, say;
    private final Table talk = new Table();
    /**
     * Fixed set of five labels holding the last five chat messages in the world view;
     * refreshTalk() fills them every frame.
     */
    private final Label[] talkLines = new Label[5];
    private final ActionButton talkToggle;
    private boolean talkHidden = true;
    private boolean joystickEnabled;
    private final Vector2 point = new Vector2();
    private boolean smokeQuickCapture;
    private int smokeQuickCount;
    private GamePacketType smokeQuickType;
    private String smokeQuickPayload;
    private boolean smokeSpellCapture;
    private String trackedQuest = "";
    /**
     * Seconds left before another potion request is allowed. quickPotion() sets 0.4 after a
     * successful send and update() counts it down by the frame delta.
     */
    private double potionRequestRemaining;
    private String smokeSpellPayload = "";
    private boolean junkOnly;
    private boolean journalCompleted;
    // Progress is stored per environment, account and character.
    private void expeditionProgress() {
        // Nothing is loaded until a real character has entered the world; a characterId of "0"
        // counts as none.
        String id = world.ui.character.get("characterId");
        if (id == null || "0".equals(id) || !world.entered()) return;
        // Preferences are opened lazily on first use, once a character exists.
        if (expeditionPreferences == null) expeditionPreferences = Gdx.app.getPreferences("portable-islands-first-expedition");
        // For example, with no system property, account 42 and character 7, the scope is
        // "DEV.42.7", so each environment, account and character keeps separate guide progress.
        String scope = System.getProperty("elnevex.environment", "DEV") + "." + world.accountId() + "." + id;
        // On a new scope, such as another character, the mask and the hidden flag are loaded (0
        // and false when nothing is stored). Resetting savedExpedition to -1 makes the block below
        // write the loaded mask straight back and mark the page dirty.
        if (!scope.equals(expeditionKey)) {
            expeditionKey = scope;
            world.ui.expedition.restore(expeditionPreferences.getInteger(scope, 0));
            expeditionHidden = expeditionPreferences.getBoolean(scope + ".hidden", false);
            savedExpedition = -1;
        }
        // Runs every frame from update(), so the comparison is what keeps writes rare: preferences
        // are written and flushed only when the guide mask changes.
        if (savedExpedition != world.ui.expedition.mask()) {
            savedExpedition = world.ui.expedition.mask();
            expeditionPreferences.putInteger(scope, savedExpedition).flush();
            dirty = true;
        }
    }
    /**
     * Lists shared resource nodes and Aeral's obelisks with buttons that send realm commands; the
     * server keeps the timers shown here.
     */
    private void realmResources() {
        label("Podejdź najwyżej jedno pole do złoża i użyj Interakcji lub kliknij złoże. Wydobywanie trwa 2 s; ruch i obrażenia je przerywają. Złoża są wspólne i odnawiają się po 180 s, także po restarcie.");
        for (Map<String, String> node : world.ui.realmNodes.values()) {
            label(UiState.get(node, "name", "Złoże") + " · (" + UiState.get(node, "x", "?") + "," + UiState.get(node, "y", "?")
                    + ") · poziom " + UiState.get(node, "level", "?") + " · odnowienie " + UiState.get(node, "remainingSeconds", "0") + " s");
            // Sends "realm;gather;<node id>" and closes the overlay only when the session accepted
            // the packet, so on failure the notice stays visible on the page.
            action("Wydobądź", () -> { if (send(GamePacketType.EXPLORATION_REQUEST, "realm;gather;" + node.get("node"))) close(); });
        }
        label("Aeral: każdy wyłączony obelisk zwiększa zadawane mu obrażenia z 25% o kolejne 25 punktów procentowych. Wyłączenie trwa 20 s; rozdzielcie zadania w drużynie.");
        for (Map<String, String> node : world.ui.obelisks.values()) {
            label(UiState.get(node, "name", "Obelisk") + " · (" + UiState.get(node, "x", "?") + "," + UiState.get(node, "y", "?")
                    + ") · wyłączony jeszcze " + UiState.get(node, "remainingSeconds", "0") + " s");
            action("Wyłącz obelisk", () -> { if (send(GamePacketType.EXPLORATION_REQUEST, "realm;obelisk;" + node.get("obelisk"))) close(); });
        }
    }
    /**
     * Preview helper: validates first so getMaxY() reflects the current layout, scrolls to 290 px
     * or the bottom when the page is shorter, then skips the scroll animation.
     */
    void previewCombatSteps() {
        scroll.validate();
        scroll.setScrollY(Math.min(290f, scroll.getMaxY()));
        scroll.updateVisualScroll();
    }
    /**
     * Self-check of the combat style editor. It opens the page, builds it, and with combatSmoke
     * set lets fightEditor.smoke() drive the editor, so its Save ends in send() and only records
     * the payload. The recorded command must equal the expected draft string, else it throws. The
     * finally block clears capture even when the check fails.
     */
    void smokeCombatStyleEditor() {
        open("Styl walki");
        refresh();
        combatSmoke = true;
        combatSmokePayload = "";
        try {
            fightEditor.smoke();
            if (!combatSmokePayload.equals("fight;save;true;false;rune_fire;rune_ice;NORMAL,NORMAL,BOTH_1,NORMAL"))
                throw new IllegalStateException("Graphical editor Save did not send its draft: " + combatSmokePayload);
        } finally {
            combatSmoke = false;
        }
    }
    /**
     * Editor width is the window's width minus padding, at least 280. For example, safeWidth 600
     * gives min(860, 588) - 44 = 544; safeWidth 200 gives 280.
     */
    private float combatEditorWidth() { return Math.max(280, Math.min(860, safeWidth - 12) - 44f); }
    /**
     * The draft and editor are built once and then reused across refreshes, so unsaved edits
     * survive. requestPage() clears both whenever the page is opened, so they are rebuilt from the
     * character data the server sends next. The Save callback sends the draft's command and shows
     * a notice.
     */
    private void fightingStyle() {
        if (fightDraft == null) fightDraft = new CombatStyleDraft(world.ui.character);
        if (fightEditor == null) fightEditor = new CombatStyleEditor(skin, scene, world, fightDraft, host.settings(), combatEditorWidth(), () -> {
            send(GamePacketType.EXPLORATION_REQUEST, fightDraft.command());
            world.ui.setNotice("Wysłano styl walki do zapisania.");
        });
        // Refit on every build, because the window width may have changed since the editor was
        // created.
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
        // runeTimer stays null unless a job is active or ready, so update() only writes a
        // countdown when this page actually made the label.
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
            // Looks up the remembered recipe. If it is not in the list, for example on first open,
            // index 0 is used.
            for (int i = 0; i < recipes.size(); i++) { names[i] = recipes.get(i).get("name"); if (runeSelection.equals(recipes.get(i).get("runeRecipe"))) selected = i; }
            choice.setItems(names);
            choice.setSelectedIndex(selected);
            Map<String, String> recipe = recipes.get(selected);
            // Writes the shown recipe back, so the stored selection always names a recipe that
            // exists in the list.
            runeSelection = recipe.get("runeRecipe");
            // Changing the choice only stores the new id and marks dirty; the icon, cost and
            // buttons below are rebuilt for it on the next frame.
            choice.addListener(new ChangeListener() { public void changed(ChangeEvent event, Actor actor) { runeSelection = recipes.get(choice.getSelectedIndex()).get("runeRecipe"); dirty = true; } });
            content.add(choice).minWidth(0).height(44).growX().row();
            Table result = new Table();
            TextureRegion icon = scene.itemIcon(recipe.get("runeRecipe"), "");
            if (icon != null) result.add(new Image(new TextureRegionDrawable(icon))).size(44).padRight(10);
            Label details = UiLanguage.label(recipe.get("effect") + " · " + recipe.get("hours") + " h\nW plecaku: " + recipe.get("owned"), skin);
            details.setWrap(true);
            result.add(details).minWidth(0).growX();
            content.add(result).growX().row();
            // Batch size falls back to 1; combat runes get a note that they stack.
            label("Wyrób: ×" + UiState.get(recipe, "batch", "1") + ("true".equals(recipe.get("combat")) ? " · runa bojowa, łączy się w stosy" : ""));
            if (status.equals("idle")) {
                label("Koszt: " + recipe.get("cost"));
                TextButton start = command("Rozpocznij tworzenie · " + recipe.get("hours") + " h", GamePacketType.EXPLORATION_REQUEST, "runes;start;" + recipe.get("runeRecipe"));
                // Start stays disabled unless the server flagged this recipe canStart "true".
                start.setDisabled(!"true".equals(recipe.get("canStart")));
            }
            TextButton socket = command("Osadź wybraną runę", GamePacketType.EXPLORATION_REQUEST, "runes;socket;" + recipe.get("runeRecipe"));
            // Combat runes cannot go in the socket: the button is hidden and its cell collapsed to
            // height 0, so it leaves no gap.
            socket.setVisible(!"true".equals(recipe.get("combat")));
            content.getCell(socket).height(socket.isVisible() ? 48 : 0);
            // Socketing needs at least one rune owned and a rune other than the one already
            // socketed; a missing owned value parses as 0 and disables the button.
            socket.setDisabled(number(recipe.get("owned")) < 1 || recipe.get("runeRecipe").equals(state.get("runeEquipped", "")));
        }
        label("Kamienie: 5% szansy z potworów od orków wzwyż; wybrani bossowie dają je zawsze. Za zadanie u NPC dostajesz 1, za smoka świata 3 — do odbioru tutaj. Pełny plecak zachowuje gotowy wyrób. Wymiana zwraca poprzednią runę.");
        command("Odśwież warsztat", GamePacketType.EXPLORATION_REQUEST, "runes;list");
        action("Kreator stylu walki", () -> open("Styl walki"));
    }
    /**
     * Shows the gathering camp: a loading state until status arrives, a progress view while a crew
     * is out, or a route picker with 2, 4 and 8 hour buttons when idle.
     */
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
        // An empty status means the state has not arrived yet: a refresh button is shown and the
        // method returns before the route picker.
        if (status.isEmpty()) { label("Pobieranie stanu wyprawy…"); command("Odśwież", GamePacketType.EXPLORATION_REQUEST, "gathering;list"); return; }
        // Anything but "idle" counts as a running crew; update() fills the timer label every frame
        // and a claim button appears once status is "ready".
        if (!status.equals("idle")) {
            label(state.get("gatheringName", "") + " · " + state.get("gatheringResource", "") + " ×" + state.get("gatheringQuantity", "0"));
            gatheringTimer = UiLanguage.label("", skin);
            gatheringTimer.setWrap(true);
            content.add(gatheringTimer).growX().row();
            if (status.equals("ready")) command("Odbierz surowce", GamePacketType.EXPLORATION_REQUEST, "gathering;claim");
            label("Pełny plecak? Surowce poczekają na odbiór. Następną ekipę wyślesz po odebraniu tej wyprawy.");
        } else {
            // Clearing the timer stops update() writing to a label that is no longer on screen.
            gatheringTimer = null;
            label("Ekipa gotowa. Wybierz miejsce zbierania:");
            List<Map<String, String>> routes = state.routes();
            if (!routes.isEmpty()) {
                SelectBox<String> choice = new SelectBox<>(skin);
                String[] items = new String[routes.size()];
                int selected = 0;
                // Same selection carry-over as the rune workshop: the remembered route id picks
                // the index, or 0 when not found.
                for (int i = 0; i < routes.size(); i++) {
                    Map<String, String> route = routes.get(i);
                    // Locked routes stay selectable but show the required level in their name.
                    items[i] = UiState.get(route, "name", "") + ("true".equals(route.get("unlocked")) ? "" : " · wymaga poz. " + route.get("required"));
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
                // Each button shows hours and total yield, for example perHour "3" with 4 h gives
                // "4 h · ×12"; a missing perHour parses as 0. The lambda captures route and hours
                // at build time.
                for (int hours : new int[]{2, 4, 8}) {
                    TextButton choice2 = add(choices, hours + " h · ×" + hours * number(route.get("perHour")), () ->
                            send(GamePacketType.EXPLORATION_REQUEST, "gathering;start;" + route.get("gatheringRoute") + ";" + hours));
                    choice2.getLabel().setWrap(true);
                    // All three durations are disabled while the route is locked.
                    choice2.setDisabled(!ready);
                }
                content.add(choices).minWidth(0).growX().row();
            }
        }
        label("Drewno: tarcze u kowala (8 szt.). Zioła: mikstury u uzdrowicielki (4 szt.). Ruda: receptury u kowala.");
        command("Odśwież wyprawę", GamePacketType.EXPLORATION_REQUEST, "gathering;list");
    }
    /**
     * Training queue with three slots: slot 0 is running and the others wait, and each filled slot
     * has a remove button that sends its index.
     */
    private void training() {
        label("Trening autoskilli · trzy miejsca · 1 XP na minutę. Treningi wykonują się kolejno, także po wyjściu z gry.");
        int count = number(UiState.get(world.ui.character, "trainingCount", "0"));
        for (int i = 0; i < 3; i++) {
            if (i >= count) label((i + 1) + ". Wolne miejsce");
            else {
                label((i + 1) + ". " + UiState.get(world.ui.character, "training" + i, "") + " · "
                        + UiState.get(world.ui.character, "trainingMinutes" + i, "0") + " min" + (i == 0 ? " · trwa" : " · oczekuje"));
                command("Usuń trening " + (i + 1), GamePacketType.EXPLORATION_REQUEST, "training;remove;" + i);
            }
        }
        String report = UiState.get(world.ui.character, "trainingReport", "");
        // A report is shown with an acknowledge button until the server clears it.
        if (!report.isEmpty()) { label("Raport treningu: " + report); command("Wyczyść raport", GamePacketType.EXPLORATION_REQUEST, "training;ack"); }
        if (count < 3) {
            // While a slot is free, each listed skill below level 20 gets 4, 8 and 12 hour
            // buttons; rows without a skill id are skipped.
            for (Map<String, String> row : UiState.rows(world.ui.raw(GamePacketType.SKILL_LIST), "skill")) {
        String skill = row.get("skill");
        if (skill == null || number(UiState.get(row, "level", "1")) >= 20) continue;
        label(UiState.get(row, "name", skill));
        for (int hours : new int[]{4, 8, 12}) command("Trenuj " + hours + " h", GamePacketType.EXPLORATION_REQUEST, "training;add;" + skill + ";" + hours);
            }
        }
        // The three fixed skills are offered too whenever a slot is free, next to those from the
        // skill list.
        if (count < 3) for (String[] option : new String[][]{{"SURVIVAL", "Przetrwanie"}, {"MINING", "Górnictwo"}, {"SMITHING", "Kowalstwo"}}) {
            label(option[1]);
            for (int hours : new int[]{4, 8, 12}) command("Trenuj " + hours + " h", GamePacketType.EXPLORATION_REQUEST, "training;add;" + option[0] + ";" + hours);
        }
        command("Odśwież trening", GamePacketType.EXPLORATION_REQUEST, "training;list");
        action("Wyprawy po surowce", () -> open("Wyprawy po surowce"));
    }
    /**
     * Shows the session's loot assignments, with a placeholder when none were recorded.
     */
    private void lootHistory() {
        label("Ostatnie 30 wpisów tej sesji. Podział złota i przedmiotów widzą wyłącznie osoby uprawnione w chwili przyznania łupu. Rezerwacja na ziemi trwa 120 sekund, także po ponownym logowaniu.");
        for (Map<String, String> row : world.ui.lootHistory.values()) label(UiState.get(row, "owner", "?") + " dostaje " + UiState.get(row, "item", "?") + " ×" + UiState.get(row, "quantity", "1") + " · " + UiState.get(row, "outcome", ""));
        if (world.ui.lootHistory.isEmpty()) label("Brak przydzielonych łupów w tej sesji.");
    }
    /**
     * Dungeon page driven by the dungeon stage: stage 0 is the lobby with ready and start, stage 4
     * the final fight with the two rune buttons, stage 5 the victory message. The leave button is
     * always added.
     */
    private void dungeon() {
        label("Kuźnia Dwóch Run · poziom 15+ · 2-4 osoby z wybraną profesją. "
                + "Zbierzcie się przy punkcie przybycia w Valorii. Docelowa długość 15-20 min; limit 25 min. Jedna drużyna naraz.");
        label("HP przeciwników zależy od wielkości drużyny. Trzy etapy: wilki, orkowie i łucznicy, elita z eskortą. "
                + "Finał: Strażnik Dwóch Run. Przedmioty i złoto dzielone jak w drużynie; brak dodatkowej nagrody do odebrania.");
        // A missing or non-numeric stage parses as 0, which shows the lobby controls.
        int dungeonStage = number(UiState.get(world.ui.dungeon, "stage", "0"));
        label("Etap: " + dungeonStage + " / 4 · pozostali wrogowie: "
                + UiState.get(world.ui.dungeon, "enemies", "?") + " · czas: "
                + UiState.get(world.ui.dungeon, "remainingSeconds", "0") + " s");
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
            // Each rune button closes the overlay only after a successful send, so the player
            // returns to the world to watch the shield.
            action("Aktywuj lewą runę", () -> {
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
        command("Wycofaj gotowość / zakończ wyprawę", GamePacketType.EXPLORATION_REQUEST, "dungeon;leave");
    }
    /**
     * Preview helper: scrolls the housing page to its bottom.
     */
    void previewHomeStorage() {
        scroll.validate();
        scroll.setScrollPercentY(1f);
        scroll.updateVisualScroll();
    }
    /**
     * One HUD line for the escort event, only on the besieged_route map; defaults fill in missing
     * values. The line ends in a newline because update() joins it with other combat text; on
     * other maps it returns "".
     */
    private String siegeHud() {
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
     * Starts placing an item: held input is cleared and the overlay closed first, so the next
     * floor click reaches the world and not the menu. The decoration definition is looked up by
     * the item's definition key and is null when it is not a known decoration.
     */
    private void placeHome(String houseId, Map<String, String> item, boolean movement, int quantity) {
        host.clearInput();
        close();
        world.ui.placement.start(houseId, item,
                world.ui.decorations.get(item.get("definition")), movement, quantity);
    }
    /**
     * House page. Inside a house it shows furniture and storage controls by role (owner, decorator
     * or guest); outside it lists houses for sale. Guest management is then added for each owned
     * house.
     */
    private void housing() {
        // If the server gave no "inside" house, the id comes from the map: a map "haven_cottage"
        // matches the house "cottage".
        String house = UiState.get(world.ui.housing, "inside", "");
        if (house.isEmpty()) {
            for (Map<String, String> row : world.ui.houses.values()) {
                if (("haven_" + row.get("house")).equals(world.ui.housing.get("map"))) {
                    house = row.get("house");
                }
            }
        }
        if (!house.isEmpty()) {
            String home = house;
            // An explicit canStore flag wins. Without it, storage is allowed only when the house
            // is listed and marked as the player's own.
            boolean canStore = "true".equals(world.ui.housing.get("canStore"));
            if (!world.ui.housing.containsKey("canStore")) {
                canStore = world.ui.houses.containsKey(home)
                        && "true".equals(world.ui.houses.get(home).get("mine"));
            }
            // Owners can always decorate; other visitors need the canDecorate flag.
            boolean canDecorate = canStore
                    || "true".equals(world.ui.housing.get("canDecorate"));
            label("Urządzanie domu · " + (canStore ? "właściciel" : canDecorate ? "dekorator" : "gość"));
            label("Wybierz przedmiot i kliknij podłogę. Zielony podgląd oznacza wolne miejsce, "
                    + "czerwony zajęte lub poza zasięgiem. Obrót: R albo przycisk. "
                    + "Podejdź do dwóch pól od miejsca ustawienia. Meble zajmują różne powierzchnie.");
            if (canStore) {
                // The quantity field remembers its draft; 0 means the whole stack, and the text is
                // read when the button is clicked.
                TextField quantity = field("homeAmount", "Ilość z kupki (0 = cała)", "0", true);
                label("Odłóż z plecaka:");
                for (Map<String, String> item : world.ui.inventory.values()) {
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
                // Decorators may move only items known as decorations; an owner may move any
                // stored item. Moving passes quantity 0.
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
                    // Buying asks for confirmation first; only the "Kupuję" button (result true)
                    // sends the purchase.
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
        // Guest controls appear only for houses marked as the player's own; each one shares the
        // same name field through its draft id.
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
                        action("Cofnij dostęp", () -> guestCommand(houseId, guestRow.get("name"), "REVOKE"));
                    }
                }
            }
        }
        action("Meble i receptury", () -> open("Rzemiosło domu"));
        action("Kolekcja trofeów", () -> open("Trofea"));
        command("Odśwież domki", GamePacketType.EXPLORATION_REQUEST, "housing;list");
    }
    /**
     * Trims the name typed in the guest field, refuses an empty one, sends
     * "housing;guest;<house>;<name>;<VIEW, DECORATE or REVOKE>" and hides the keyboard. A refused
     * name only sets a notice and keeps focus.
     */
    private void guestCommand(String house, String guest, String permission) {
        guest = guest.trim();
        // Protocol separators are not allowed in a character name.
        if (guest.isEmpty() || guest.indexOf(';') >= 0 || guest.indexOf(',') >= 0 || guest.indexOf('=') >= 0) {
            world.ui.setNotice("Podaj poprawną nazwę postaci.");
            return;
        }
        send(GamePacketType.EXPLORATION_REQUEST,
                "housing;guest;" + house + ";" + guest + ";" + permission);
        keyboardOff();
    }
    /**
     * Turns epoch milliseconds into local "yyyy-MM-dd HH:mm"; null or non-numeric text gives "?"
     * because the parse exception is caught.
     */
    private static String date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(new Date(Long.parseLong(text)));
        } catch (Exception exception) {
            return "?";
        }
    }
    /**
     * Lists craftable decorations with their footprint and materials; locked recipes get a note in
     * place of the craft button.
     */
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
    /**
     * One row per boss trophy: an unearned one says so, an earned one shows who won it and either
     * a claim button or "claimed".
     */
    private void trophies() {
        label("Za pokonanie dowódcy szlaku, Goratha, Hydry, Thorgara lub Aerala jest 25% szans na pierwsze trofeum danego bossa. "
                + "Trofeum czeka tutaj do odebrania, także przy pełnym plecaku. Jedno kolekcjonerskie trofeum na bossa i postać; licznik zwycięstw rośnie dalej.");
        for (Map<String, String> row : world.ui.trophies.values()) {
            String trophy = row.get("trophy");
            // The display name comes from the matching "trophy_<id>" decoration, falling back to
            // the raw id.
            Map<String, String> definition = world.ui.decorations.get("trophy_" + trophy);
            label((definition == null ? trophy : definition.get("name")) + " · zwycięstwa: " + row.get("wins"));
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
    /**
     * Regional reputation shop. Items not yet unlocked can be bought; unlocked outfits can be
     * worn; other unlocked rewards only say so.
     */
    private void regionalRewards() {
        label("Podejdź do kupca we wskazanym regionie. Reputacja odblokowuje zakup i nie jest wydawana. "
                + "Receptury i stroje odblokowuje się raz; gotowe dekoracje można kupować ponownie. "
                + "Stroje zmieniają wyłącznie wygląd.");
        for (Map<String, String> row : world.ui.regionalRewards.values()) {
            label(row.get("name") + " · " + row.get("regionName") + " · reputacja "
                    + row.get("points") + " / " + row.get("required") + " · "
                    + row.get("gold") + " złota");
            if (!"true".equals(row.get("unlocked"))) {
                command("Kup nagrodę", GamePacketType.EXPLORATION_REQUEST, "collection;redeem;" + row.get("reward"));
            } else if ("OUTFIT".equals(row.get("kind"))) {
                command("Załóż strój", GamePacketType.EXPLORATION_REQUEST, "collection;outfit;" + row.get("outfit"));
            } else {
                label("Odblokowano.");
            }
        }
        // "none" resets the outfit to the look of the worn equipment.
        command("Przywróć wygląd wyposażenia", GamePacketType.EXPLORATION_REQUEST, "collection;outfit;none");
    }
    /**
     * Optional guide: each step shows [OK] or its number, then its hint. A toggle hides the
     * on-screen summary that update() shows in the quest tracker.
     */
    private void firstExpedition() {
        label("Pierwsze kroki w Asterii — przewodnik jest opcjonalny i nie przyznaje osobnych nagród.");
        for (int index = 0; index < FirstExpedition.TITLES.length; index++) {
            label((world.ui.expedition.done(index) ? "[OK] " : (index + 1) + ". ")
                    + FirstExpedition.TITLES[index]);
            label(FirstExpedition.HINTS[index]);
        }
        // The hidden flag is stored under "<scope>.hidden" only once expeditionProgress() has
        // loaded a scope; before that the toggle lasts for the session only.
        action(expeditionHidden ? "Pokaż wskazówki na ekranie" : "Ukryj wskazówki na ekranie", () -> {
            expeditionHidden = !expeditionHidden;
            if (expeditionPreferences != null && !expeditionKey.isEmpty()) {
                expeditionPreferences.putBoolean(expeditionKey + ".hidden", expeditionHidden).flush();
            }
            dirty = true;
        });
        action("Otwórz dziennik zadań", () -> open("Dziennik zadań"));
    }
    /**
     * Preview helpers that open the bag on a chosen item; these use the inventory row keyed "0" or
     * fixed preview ids and set a notice caption.
     */
    void previewWeaponRoll() {
        close();
        bag.show();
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
        // open("Plecak") is routed to showBag(), so this only opens the bag and then its amulet
        // preview.
        open("Plecak");
        bag.previewAmulet();
    }
    void previewMarshLoot() {
        close();
        host.clearInput();
        bag.show();
        bag.previewItem("marsh-amulet");
        world.ui.notice = "Podgląd wyposażenia Mokradeł";
    }
    /**
     * Stacks the text over the bar; touch is disabled so taps fall through the meter.
     */
    private Stack meter(ProgressBar bar, Label text) {
        Stack stack = new Stack();
        stack.add(bar);
        stack.add(text);
        stack.setTouchable(Touchable.disabled);
        return stack;
    }
    /**
     * Bar styled from the skin's "white" drawable, 22 px high, with range 0..1 and step 0.001 so
     * update() can set the HP or XP ratio directly.
     */
    private ProgressBar progress(Color color) {
        ProgressBar.ProgressBarStyle style = new ProgressBar.ProgressBarStyle();
        style.background = skin.newDrawable("white", new Color(0.06f, 0.08f, 0.12f, 0.95f));
        style.background.setMinHeight(22);
        style.knobBefore = skin.newDrawable("white", color);
        style.knobBefore.setMinHeight(22);
        return new ProgressBar(0, 1, 0.001f, false, style);
    }
    /**
     * Opens the small inspector window: the overlay is closed, any cached sheet for this player
     * removed so stale stats are not shown, a loading text set and the sheet requested. update()
     * fills the text once the answer is stored in inspectedPlayers.
     */
    public void inspectPlayer(WorldModel.Entity player) {
        close();
        inspected = player.id;
        world.ui.inspectedPlayers.remove(inspected);
        inspectionText.setText("Pobieranie statystyk…");
        inspector.setVisible(true);
        inspector.toFront();
        placeInspector();
        send(GamePacketType.CHARACTER_SHEET_REQUEST, inspected);
    }
    /**
     * Centres the inspector in the safe area, clamped to 160–320 × 120–360 px; for example
     * safeWidth 250 gives width 234. It returns early while the text label is not built yet.
     */
    private void placeInspector() {
        if (inspectionText == null) return;
        float width = Math.min(320f, Math.max(160f, safeWidth - 16f));
        float height = Math.min(360f, Math.max(120f, safeHeight - 16f));
        inspector.setSize(width, height);
        inspector.setPosition(insetLeft + (safeWidth - width) / 2f, insetBottom + (safeHeight - height) / 2f);
    }
    /**
     * Builds every widget once and adds them to the stage in order: inspector, HUD, rune bar,
     * spell bar, controls, minimap, monster list, zoom bar, chat panel and toggle, overlay,
     * placement bar. Later actors draw on top, so the overlay covers the HUD and controls; the
     * inspector is raised with toFront() when shown.
     */
    public GameUi(Stage scene2d, Skin uiSkin, WorldModel model, Actions actions, Host controller, WorldScene renderer) {
        stage = scene2d;
        skin = uiSkin;
        world = model;
        touch = actions;
        host = controller;
        scene = renderer;
        inspector.setBackground(uiSkin.newDrawable("white", new Color(0.08f, 0.12f, 0.18f, 0.98f)));
        inspector.pad(12);
        inspector.setTouchable(Touchable.enabled);
        inspector.add(UiLanguage.label("Statystyki gracza", uiSkin)).growX();
        // The close button takes the second column of the title row; the ScrollPane below spans
        // both.
        add(inspector, "X", () -> inspector.setVisible(false));
        inspector.row();
        inspectionText = new Label("", uiSkin);
        inspectionText.setWrap(true);
        inspector.add(new ScrollPane(inspectionText, uiSkin)).colspan(2).grow().row();
        add(inspector, "Odśwież", () -> send(GamePacketType.CHARACTER_SHEET_REQUEST, inspected));
        inspector.setVisible(false);
        scene2d.addActor(inspector);
        // Bag and depot send through this class's send(), so they get the same offline and failure
        // notices.
        bag = new BagPanel(scene2d, uiSkin, model, renderer, (type, payload) -> send(type, payload));
        depot = new DepotPanel(scene2d, uiSkin, model, renderer, (type, payload) -> send(type, payload));
        status = UiLanguage.label("Podgląd offline", uiSkin);
        metrics = UiLanguage.label("", uiSkin);
        health = UiLanguage.label("", uiSkin);
        notice = UiLanguage.label("", uiSkin);
        notice.setWrap(true);
        status.setWrap(true);
        hud.setFillParent(true);
        hud.top().left();
        hud.setTouchable(Touchable.childrenOnly);
        scene2d.addActor(hud);
        Table menuBar = new Table();
        menuButton = addHud(menuBar, "Menu", "menu", () -> open("Menu"));
        // The backpack button toggles: it hides an open bag, otherwise showBag() opens it and
        // requests fresh data.
        backpackButton = addHud(menuBar, "B · Plecak", "backpack", () -> { if (bag.isOpen()) bag.hide(); else showBag(); });
        addHud(menuBar, "Czat", "chat", () -> open("Czat"));
        hpProgress = progress(new Color(0.20f, 0.72f, 0.28f, 1f));
        xpProgress = progress(new Color(0.16f, 0.42f, 0.92f, 1f));
        hpText = UiLanguage.label("HP ? / ?", uiSkin);
        xpText = UiLanguage.label("EXP ? / ?", uiSkin);
        hpText.setAlignment(Align.center);
        xpText.setAlignment(Align.center);
        hpMeter = meter(hpProgress, hpText);
        xpMeter = meter(xpProgress, xpText);
        combatRuneBar = new CombatRuneBar(uiSkin, model, renderer, slot -> controller.castRune(slot));
        scene2d.addActor(combatRuneBar);
        spellBar = new SpellBar(model, uiSkin, () -> open("Czary"));
        scene2d.addActor(spellBar);
        // Dragging a spell into a loadout slot sends "slot;skill"; the second callback marks the
        // page dirty.
        spellLoadout = new SpellLoadout(uiSkin, model, spellBar, (slot, skill) -> send(GamePacketType.PASSIVE_SPELL_SLOT_REQUEST, slot + ";" + skill), () -> dirty = true);
        levelText = new Label("Lv. ?", uiSkin);
        levelText.setColor(1f, 0.86f, 0.46f, 1f);
        hpRow.add(hpMeter).width(220).height(24);
        hpRow.add(levelText).minWidth(52).padLeft(8).left();
        hud.add(menuBar).left().row();
        // The environment name comes from the system property, then an environment variable, then
        // "DEV", in upper case. DEV is shown in orange, TEST in yellow and anything else in green.
        String environment = System.getProperty("elnevex.environment", System.getenv().getOrDefault("PORTABLE_ISLANDS_CLIENT_ENV", "DEV")).toUpperCase(Locale.ROOT);
        Label environmentLabel = UiLanguage.label("[" + environment + "]", uiSkin);
        environmentLabel.setColor(environment.equals("DEV") ? new Color(1f, 0.65f, 0.30f, 1f) : (environment.equals("TEST") ? new Color(1f, 0.90f, 0.40f, 1f) : new Color(0.55f, 0.90f, 0.65f, 1f)));
        hud.add(environmentLabel).left().padTop(2f).row();
        hud.add(hpRow).left().padTop(4).row();
        hud.add(xpMeter).width(280).height(24).left().padTop(4).row();
        hud.add(health).left().row();
        hud.add(metrics).left();
        hud.row();
        combatFeedback = UiLanguage.label("", uiSkin);
        combatFeedback.setWrap(true);
        combatFeedback.setColor(1f, 0.68f, 0.35f, 1f);
        hud.add(combatFeedback).width(280).left().row();
        hud.row();
        questTracker = new Label("", uiSkin);
        questTracker.setWrap(true);
        questTracker.setColor(1f, 0.90f, 0.60f, 1f);
        hud.add(questTracker).width(280).left().padTop(8f).row();
        Table shortcuts = new Table();
        // Potion and journal shortcuts; update() rewrites their captions every frame with the
        // currently bound keys.
        potionButton = addHud(shortcuts, "R · Mikstura", "potion", () -> quickPotion());
        journalButton = addHud(shortcuts, "Zadania", "journal", () -> open("Dziennik zadań"));
        hud.add(shortcuts).left();
        hud.row();
        status.setColor(1f, 0.72f, 0.52f, 1f);
        hud.add(status).width(280).left().padTop(6);
        controls.setFillParent(true);
        controls.bottom();
        controls.setTouchable(Touchable.childrenOnly);
        scene2d.addActor(controls);
        Touchpad.TouchpadStyle padStyle = new Touchpad.TouchpadStyle();
        padStyle.background = uiSkin.newDrawable("white", new Color(0.06f, 0.10f, 0.16f, 0.75f));
        padStyle.knob = uiSkin.newDrawable("white", new Color(0.40f, 0.66f, 0.78f, 0.90f));
        padStyle.knob.setMinWidth(48);
        padStyle.knob.setMinHeight(48);
        stick = new Touchpad(12, padStyle);
        // Knob percent runs from -1 to 1, and a dead zone of 0.25 turns it into the four direction
        // flags; for example x 0.4 and y -0.1 set only right.
        stick.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                touch.analogX = stick.getKnobPercentX();
                touch.analogY = stick.getKnobPercentY();
                touch.left = touch.analogX < -.25;
                touch.right = touch.analogX > .25;
                touch.up = touch.analogY > .25;
                touch.down = touch.analogY < -.25;
            }
        });
        // The stick starts hidden, untouchable and in a 0-size cell; setJoystickEnabled() and
        // resize() give it its size.
        stick.setVisible(false);
        stick.setTouchable(Touchable.disabled);
        controls.add(stick).size(0).left().bottom();
        controls.add().expandX();
        Table buttons = new Table();
        interactButton = addAction(buttons, "Użyj / NPC", "interact", controller::interact);
        buttons.row();
        // The attack button's runnable only clears the specialization choice (-1 means plain
        // attack) while the world is not blocked.
        attackButton = addAction(buttons, "Atak", "attack", () -> { if (!blocked()) world.ui.attackSpecialization = -1; });
        buttons.row();
        for (int slot = 0; slot < 2; slot++) {
            int specialization = slot;
            // Copies the loop variable so each button's lambda keeps its own slot.
            specializationButtons[slot] = addAction(buttons, "Zdolność " + (slot + 1), "special" + slot, () -> quickSkill(specialization));
            buttons.row();
        }
        controls.add(buttons).right();
        minimap = new MapOverview(world, uiSkin, true);
        scene2d.addActor(minimap);
        // Choosing a monster from the list is ignored while the overlay or a text field blocks the
        // world.
        monsterTargets = new MonsterTargets(uiSkin, model, renderer, id -> { if (!blocked()) controller.selectMonster(id); });
        scene2d.addActor(monsterTargets);
        zoomBar.setTouchable(Touchable.childrenOnly);
        zoomBar.setVisible(false);
        // A negative delta zooms in, so "+" sends -0.2 and "-" sends 0.2.
        add(zoomBar, "+", () -> controller.zoom(-.2f));
        add(zoomBar, "-", () -> controller.zoom(.2f));
        scene2d.addActor(zoomBar);
        talk.setBackground(uiSkin.newDrawable("white", new Color(0.05f, 0.08f, 0.12f, 0.78f)));
        talk.pad(6, 8, 6, 8);
        talk.bottom().left();
        talk.setVisible(false);
        for (int line = 0; line < talkLines.length; line++) {
            Label lineLabel = new Label("", uiSkin);
            lineLabel.setWrap(true);
            lineLabel.setColor(new Color(0.96f, 0.93f, 0.86f, 1f));
            talkLines[line] = lineLabel;
            talk.add(lineLabel).left().row();
        }
        say = new TextField("", uiSkin);
        say.setMessageText(UiLanguage.text("Napisz wiadomość…"));
        say.setMaxLength(256);
        Table sayRow = new Table();
        sayRow.add(say).minWidth(0).growX().height(40);
        // The send button and Enter both go through submit(), which keeps the text if sending
        // fails.
        TextButton add = add(sayRow, "Wyślij", () -> submit(say));
        sayRow.getCell(add).height(40).minWidth(84);
        talk.add(sayRow).growX().row();
        talkToggle = new ActionButton(uiSkin, "Pokaż czat", "chat");
        // Hiding the chat also drops keyboard focus from its field, so key presses go back to the
        // game.
        talkToggle.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                talkHidden = !talkHidden;
                if (talkHidden && scene2d.getKeyboardFocus() == say) keyboardOff();
                placeTalk();
            }
        });
        scene2d.addActor(talk);
        scene2d.addActor(talkToggle);
        dimOverlay = uiSkin.newDrawable("white", new Color(0f, 0f, 0f, 0.62f));
        startupOverlay = uiSkin.newDrawable("white", new Color(5f / 255f, 10f / 255f, 16f / 255f, 1f));
        panelBackground = uiSkin.newDrawable("white", new Color(0.07f, 0.11f, 0.17f, 1f));
        clearBackground = uiSkin.newDrawable("white", new Color(0f, 0f, 0f, 0f));
        overlay.setFillParent(true);
        overlay.setBackground(dimOverlay);
        // A touchable full-screen overlay catches any touch that the window does not use.
        overlay.setTouchable(Touchable.enabled);
        // Swallow touches so they don't reach the world behind the open menu.
        overlay.addListener(new InputListener() { @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; } });
        window.setBackground(panelBackground);
        window.pad(12);
        header = new Table();
        pages = new SelectBox<>(uiSkin);
        pages.setItems(UiLanguage.texts(MENU));
        // The selector shows translated names; menuPage() maps the choice back to a page key. The
        // listener ignores changes made while navigating is set.
        pages.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) { if (!navigating) open(menuPage(pages.getSelected())); }
        });
        header.add(pages).minWidth(0).growX().height(48);
        add(header, "Zamknij", () -> close());
        window.add(header).growX().row();
        content.top().left();
        content.defaults().growX().pad(3);
        scroll = new ScrollPane(content, uiSkin);
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        window.add(scroll).grow().row();
        chatMessage = new TextField("", uiSkin);
        chatMessage.setMessageText(UiLanguage.text("Wiadomość globalna..."));
        chatMessage.setMaxLength(256);
        composer.add(chatMessage).minWidth(0).growX().height(48);
        add(composer, "Wyślij", () -> submit(chatMessage));
        // The chat composer row starts hidden at height 0; open() shows it at 54 px only on the
        // chat page.
        window.add(composer).growX().height(0).row();
        composer.setVisible(false);
        window.add(notice).growX().minHeight(24).maxHeight(44).row();
        // The footer refresh asks for the page data again and rebuilds at once from what is
        // cached.
        add(footer, "Odśwież", () -> { requestPage(); dirty = true; });
        add(footer, "Gotowe / ukryj klawiaturę", this::keyboardOff);
        window.add(footer).growX();
        overlay.add(window).grow();
        scene2d.addActor(overlay);
        overlay.setVisible(false);
        placementBar.setFillParent(true);
        placementBar.bottom().padBottom(20);
        placementBar.setTouchable(Touchable.childrenOnly);
        // Placement hint; update() prefixes it with the item being placed.
        placementHint = UiLanguage.label("Kliknij podłogę · R: obrót · Esc: anuluj", uiSkin);
        placementHint.setWrap(true);
        placementBar.add(placementHint).width(220).colspan(2).row();
        add(placementBar, "Obróć", () -> world.ui.placement.rotate());
        add(placementBar, "Anuluj", () -> world.ui.placement.clear());
        scene2d.addActor(placementBar);
        placementBar.setVisible(false);
        // One stage key listener with a fixed order: placement keys first, then key rebinding,
        // then Enter for chat, and finally a cascade for Escape and Back.
        scene2d.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // R and Escape act on placement only while the world is not blocked, so typing R
                // into a field does not rotate furniture.
                if (world.ui.placement.active() && !blocked()) {
                    if (keycode == Input.Keys.R) { world.ui.placement.rotate(); return true; }
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) { world.ui.placement.clear(); return true; }
                }
                // While a rebind is pending, every key is consumed. Escape or Back cancels, and
                // bind() returning false means the key is taken or reserved, so the rebind stays
                // pending.
                if (bindingAction >= 0) {
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                        bindingAction = -1; dirty = true; return true;
                    }
                    if (controller.settings().bind(bindingAction, keycode)) {
                        bindingAction = -1; world.ui.notice = "Zapisano klawisz";
                    } else world.ui.notice = "Klawisz zajęty lub zarezerwowany";
                    dirty = true; return true;
                }
                // Enter sends from a focused chat field. In the world, with the chat panel shown
                // and no panel open, it focuses the chat field and opens the on-screen keyboard.
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    Actor focus = scene2d.getKeyboardFocus();
                    if (focus == say || focus == chatMessage) { submit((TextField) focus); return true; }
                    if (!talkHidden && !overlay.isVisible() && !bag.isOpen() && !depot.isOpen() && world.entered() && !(focus instanceof TextField)) {
                        scene2d.setKeyboardFocus(say);
                        Gdx.input.setOnscreenKeyboardVisible(true);
                        return true;
                    }
                }
                // Keys other than Escape and Back return false, so they reach other handlers.
                if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) return false;
                // Escape first cancels rune aiming when the host has one in progress.
                if (controller.cancelRune()) return true;
                // Otherwise Escape closes the topmost thing: text focus, inspector, overlay,
                // depot, then bag; with nothing open it opens the menu.
                if (scene2d.getKeyboardFocus() instanceof TextField) keyboardOff();
                else if (inspector.isVisible())
                    inspector.setVisible(false);
                else if (overlay.isVisible()) close();
                else if (depot.isOpen()) depot.hide();
                else if (bag.isOpen()) bag.hide();
                else open("Menu");
                return true;
            }
        });
        // Catches the Back key so the platform does not handle it itself and the listener above
        // receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
    }
    /**
     * The login table is a child of the overlay and fills it; open() shows it only on the login
     * page, in place of the window.
     */
    public void loginContent(Table table){loginContent=table;table.setFillParent(true);table.setVisible(false);overlay.addActor(table);}
    public boolean isLogin(){return overlay.isVisible()&&"Logowanie".equals(page);}
    /**
     * True while the overlay is visible or any text field has focus; world actions, buttons and
     * shortcuts check it.
     */
    public boolean blocked(){return overlay.isVisible()||stage.getKeyboardFocus() instanceof TextField;}
    /**
     * Converts screen pixels to stage coordinates, where y grows upward, and reports whether the
     * point is on UI: the visible overlay, bag, depot or any touchable actor.
     */
    public boolean hitUi(int x,int y){
        point.set(x,y);
        stage.screenToStageCoordinates(point);
        return overlay.isVisible()||bag.hit(point.x,point.y)||depot.hit(point.x,point.y)||stage.hit(point.x,point.y,true)!=null;
    }
    /**
     * Drops keyboard focus, hides the on-screen keyboard and clears held input, so a key held
     * while typing does not stay pressed in the world.
     */
    public void keyboardOff(){
        stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
        host.clearInput();
    }
    /**
     * Hides every modal panel and restores the window, HUD and controls that the login page may
     * have hidden; a pending key rebind and an open profession dialog are discarded.
     */
    public void close(){
        bindingAction=-1;
        if(professionConfirmation!=null){professionConfirmation.remove();professionConfirmation=null;}
        inspector.setVisible(false);
        keyboardOff();bag.hide();depot.hide();stage.setScrollFocus(null);overlay.setVisible(false);
        if(loginContent!=null)loginContent.setVisible(false);
        window.setVisible(true);hud.setVisible(true);controls.setVisible(true);host.clearInput();}
    public void showLogin(){open("Logowanie");}
    /**
     * Forgets per-character state on logout or character change: the combat draft, guide scope,
     * tracked quest, chat drafts and selections. The page is closed and marked dirty.
     */
    public void resetSession(){
        fightEditor=null;
        fightDraft=null;
        expeditionKey="";
        savedExpedition=-1;
        expeditionHidden=false;
        world.ui.attackSpecialization=-1;
        trackedQuest="";
        potionRequestRemaining=0d;
        talkHidden=true;
        close();
        drafts.clear();
        chatMessage.setText("");
        say.setText("");
        selected="";
        npc="";
        dirty=true;}
    /**
     * Switches the overlay to a page. "Plecak" and "Wyposażenie" go to the bag instead; opening
     * "Czary" completes guide step 8. Login shows only the login table, while other pages request
     * data and rebuild at once. The chat page scrolls to the bottom, other pages to the top, and
     * the composer row shows only on chat before the window is laid out again.
     */
    public void open(String value){bindingAction=-1;if("Czary".equals(value)&&world.entered())world.ui.expedition.complete(8);if("Plecak".equals(value)||"Wyposażenie".equals(value)){showBag();return;}keyboardOff();bag.hide();page=value;selected="";host.clearInput();overlay.setVisible(true);controls.setVisible(false);navigating=true;showPages(value);navigating=false;boolean login=isLogin();if(loginContent!=null)loginContent.setVisible(login);window.setVisible(!login);hud.setVisible(!login);startupChrome(login);if(!login){requestPage();refresh();hud.setVisible(true);}scroll.layout();scroll.setScrollY(page.equals("Czat")?scroll.getMaxY():0);scroll.updateVisualScroll();stage.setScrollFocus(scroll);composer.setVisible(page.equals("Czat"));window.getCell(composer).height(composer.isVisible()?54f:0f);layoutActionWindow();window.invalidateHierarchy();}
    /**
     * Maps a translated selector text back to its page key; when nothing matches, for example a
     * prepended "NPC", the current page is kept.
     */
    private String menuPage(String shown){for(String value:MENU)if(UiLanguage.text(value).equals(shown))return value;return page;}
    /**
     * A menu page shows the plain list. Any other page is put first, for example "Sklep" gives
     * ["Sklep", "Menu", …], so the selector can display it.
     */
    private void showPages(String current){for(String value:MENU)if(value.equals(current)){pages.setItems(UiLanguage.texts(MENU));pages.setSelected(UiLanguage.text(current));return;}String[] items=new String[MENU.length+1];items[0]=current;System.arraycopy(MENU,0,items,1,MENU.length);pages.setItems(UiLanguage.texts(items));pages.setSelected(UiLanguage.text(current));}
    /**
     * Opens the bag over the world. An open non-login overlay is hidden first, and nothing happens
     * on the login page. Guide step 4 is completed, inventory and equipment are requested, and the
     * depot is hidden.
     */
    private void showBag(){keyboardOff();if(overlay.isVisible()&&!isLogin()){overlay.setVisible(false);if(loginContent!=null)loginContent.setVisible(false);window.setVisible(true);hud.setVisible(true);controls.setVisible(true);}if(isLogin())return;if(world.entered())world.ui.expedition.complete(4);send(GamePacketType.INVENTORY_REQUEST,"");send(GamePacketType.EQUIPMENT_REQUEST,"");depot.hide();bag.show();bag.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);}
    /**
     * Same as showBag() for the depot, but without guide progress or data requests.
     */
    private void showDepot(){if(isLogin())return;keyboardOff();if(overlay.isVisible()&&!isLogin()){overlay.setVisible(false);if(loginContent!=null)loginContent.setVisible(false);window.setVisible(true);hud.setVisible(true);controls.setVisible(true);}bag.hide();depot.show();depot.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);}
    /**
     * Talking to a guard completes guide step 0. Switching to another NPC forgets the cached shop,
     * quest and crafting data so the previous NPC's offers never show. Then the NPC page opens and
     * the interaction is sent.
     */
    public void npc(WorldModel.Entity entity){if("GUARD".equals(entity.type))world.ui.expedition.complete(0);if(!entity.id.equals(npc)){world.ui.forget(GamePacketType.SHOP_OPENED);world.ui.forget(GamePacketType.QUEST_LIST);world.ui.forget(GamePacketType.CRAFTING_LIST);}npc=entity.id;open("NPC");send(GamePacketType.NPC_INTERACT_REQUEST,npc);}
    /**
     * Per-frame sync: bars, timers, button states, HUD text, chat and the deferred page rebuild at
     * the end.
     */
    public void update(){
        combatRuneBar.sync(host.settings(),blocked()||world.dead());
        // Centres the rune bar horizontally, 12 px above the bottom inset.
        combatRuneBar.setPosition(insetLeft+(safeWidth-combatRuneBar.getWidth())/2f,insetBottom+12f);
        combatRuneBar.setVisible(world.map()!=null&&world.entered()&&!overlay.isVisible()&&!bag.isOpen()&&!depot.isOpen());
        if(runeTimer!=null){
            long seconds=world.ui.runes.remainingSeconds(System.currentTimeMillis());
            // Countdown format, for example 3725 s gives "1 h 2 min 5 s"; 0 while still active
            // means the job is finishing.
            runeTimer.setText("ready".equals(world.ui.runes.get("runeStatus",""))?"Runa gotowa do odbioru.":seconds==0?"Kończenie zlecenia…":"Gotowa za "+seconds/3600+" h "+seconds/60%60+" min "+seconds%60+" s");
        }
        if(gatheringTimer!=null){
            long seconds=world.ui.gathering.remainingSeconds(System.currentTimeMillis());
            gatheringTimer.setText("ready".equals(world.ui.gathering.get("gatheringStatus",""))?"Wyprawa zakończona — surowce gotowe do odbioru.":seconds==0?"Ekipa wraca — oczekiwanie na potwierdzenie.":"Powrót za "+seconds/3600+" h "+seconds/60%60+" min "+seconds%60+" s");
        }
        placementBar.setVisible(world.ui.placement.active()&&!overlay.isVisible());
        if(world.ui.placement.active())placementHint.setText(world.ui.placement.name+" · Kliknij podłogę · R: obrót · Esc: anuluj");
        expeditionProgress();
        // Action button height is a quarter of the safe height minus 64, clamped to 64–94; for
        // example safeHeight 400 gives 84.
        float actionHeight=Math.min(94f,Math.max(64f,(safeHeight-64f)/4f));
        for(int i=0;i<2;i++){
            ActionButton b=specializationButtons[i];
            String key="specSkill"+i;
            // Locked specialization buttons are hidden and their cells collapsed to 0 height and
            // padding. The cooldown is read from milliseconds with a floor of 1 ms, so a missing
            // value never divides by zero.
            boolean unlocked="true".equals(world.ui.character.get(key+"_unlocked"));
            b.setVisible(unlocked);
            b.setDisabled(!unlocked||blocked());
            b.state((i+1)+" · "+UiState.get(world.ui.character,key+"_name","Zdolność "+(i+1)),UiState.get(world.ui.character,"specialization","NONE")+i,world.ui.spellRemaining("SPECIAL_"+i),Math.max(1,number(world.ui.character.get(key+"_cooldownMs")))/1000.0,world.ui.attackSpecialization==i);
            ((Table)b.getParent()).getCell(b).height(unlocked?actionHeight:0f).pad(unlocked?3f:0f);
        }
        ((Table)attackButton.getParent()).getCell(attackButton).height(actionHeight);
        ((Table)interactButton.getParent()).getCell(interactButton).height(actionHeight);
        spellBar.sync(safeWidth,safeHeight,insetLeft,insetBottom);
        spellBar.setVisible(world.map()!=null&&world.entered()&&!overlay.isVisible()&&!bag.isOpen()&&!depot.isOpen());
        // Attack shows the basic attack cooldown and is highlighted while no specialization is
        // chosen.
        attackButton.state("Atak","attack",world.ui.combat.attackRemaining(),world.ui.combat.attackDuration(),world.ui.attackSpecialization<0);
        String interactCaption="Użyj NPC";
        // Chebyshev distance of 1 or less from a node changes the interact caption. Obelisks are
        // checked after nodes, so an obelisk wins when both are near. The default -999 keeps
        // missing coordinates out of range.
        for(Map<String,String> node:world.ui.realmNodes.values())if(Math.max(Math.abs(world.x()-number(UiState.get(node,"x","-999"))),Math.abs(world.y()-number(UiState.get(node,"y","-999"))))<=1)interactCaption="Wydobądź";
        for(Map<String,String> node:world.ui.obelisks.values())if(Math.max(Math.abs(world.x()-number(UiState.get(node,"x","-999"))),Math.abs(world.y()-number(UiState.get(node,"y","-999"))))<=1)interactCaption="Obelisk";
        interactButton.setText(interactCaption);
        attackButton.setDisabled(blocked());interactButton.setDisabled(blocked());
        boolean available=canChooseProfession();
        // The menu button is restyled only when profession availability flips, with "!" when a
        // choice is open, and the page is marked dirty so the menu shows the cards.
        if(available!=professionAvailable){professionAvailable=available;menuButton.state(available?"Menu !":"Menu","menu",0,1,available);dirty=true;}
        // Keeps the inspector on top and fills it from the cached sheet once it arrives, with
        // translated captions and "—" for missing fields.
        if(inspector.isVisible()){
            inspector.toFront();
            Map<String,String> sheet=world.ui.inspectedPlayers.get(inspected);
            if(sheet!=null){
                StringBuilder text=new StringBuilder();
                for(String key:new String[]{"name","level","className","vocationName","hp"})
                    text.append(UiLanguage.text(caption(key))).append(": ").append(UiState.get(sheet,key,"—")).append('\n');
                inspectionText.setText(text.toString());
            }
        }
        // "Playing" means a map is loaded, the character has entered and no panel covers the
        // world; the minimap, zoom bar and monster list follow it.
        boolean playing=world.map()!=null&&world.entered()&&!overlay.isVisible()&&!bag.isOpen()&&!depot.isOpen();
        minimap.setVisible(playing);
        zoomBar.setVisible(playing);
        monsterTargets.setVisible(playing);
        if(playing)monsterTargets.sync(host.combatTarget());
        refreshTalk();
        placeTalk();
        levelText.setText("Lv. "+UiState.get(world.ui.character,"level","?"));
        hpText.setText("HP "+world.ui.hp+" / "+world.ui.maxHp);
        int maxHp=number(world.ui.maxHp);
        // HP ratio is clamped to 0–1 and is 0 when max HP is unknown; for example 30 / 120 gives
        // 0.25. XP below uses the same rule.
        hpProgress.setValue(maxHp>0?Math.max(0f,Math.min(1f,(float)number(world.ui.hp)/maxHp)):0f);
        String xp=UiState.get(world.ui.character,"levelExperience","?");
        String goal=UiState.get(world.ui.character,"nextLevelExperience","?");
        int required=number(goal);
        xpText.setText("EXP "+xp+" / "+goal);
        xpProgress.setValue(required>0?Math.max(0f,Math.min(1f,(float)number(xp)/required)):0f);
        health.setText((world.dead()?"Polegliśmy — oczekiwanie na odrodzenie.  ":"")+"Złoto "+world.ui.gold);
        // Counts the potion lockout down by the frame time, stopping at 0.
        potionRequestRemaining=Math.max(0,potionRequestRemaining-Gdx.graphics.getDeltaTime());
        // Captions come from the bound keys at settings indices 10 (bag), 9 (journal) and 8
        // (potion), so rebinding shows at once.
        backpackButton.setText(Input.Keys.toString(host.settings().keys[10])+" · Plecak");
        journalButton.setText(Input.Keys.toString(host.settings().keys[9])+" · Zadania");
        potionButton.setText(Input.Keys.toString(host.settings().keys[8])+" · Mikstura ×"+QuickActions.potions(world.ui));
        potionButton.setDisabled(blocked()||potionRequestRemaining>0);
        potionButton.setBadge(Integer.toString(QuickActions.potions(world.ui)));
        String tracked=QuickActions.tracking(world.ui,trackedQuest);
        // A tracked quest wins. With none, the guide summary is shown unless hints were hidden.
        questTracker.setText(tracked.isEmpty()&&!expeditionHidden?world.ui.expedition.summary():tracked);
        // Combat text joins rune aim hint, siege line, dungeon line when stage > 0, combat text
        // and status effects; each part ends in a newline when present.
        combatFeedback.setText(host.runeAimHint()+siegeHud()+(number(UiState.get(world.ui.dungeon,"stage","0"))>0?"Kuźnia · etap "+UiState.get(world.ui.dungeon,"stage","")+" · "+UiState.get(world.ui.dungeon,"remainingSeconds","0")+" s · osłona otwarta "+UiState.get(world.ui.dungeon,"shieldSeconds","0")+" s\n":"")+world.ui.combat.text()+(world.ui.combat.statuses().isEmpty()?"":"\n"+world.ui.combat.statuses()));
        // On the login page the notice area repeats the status label; status mirrors the UI notice
        // only while no overlay is open.
        notice.setText(isLogin()?status.getText():world.ui.notice);
        if(!overlay.isVisible())status.setText(world.ui.notice);
        // A new world revision means fresh server data, so the page is marked dirty.
        if(world.ui.revision!=seen){seen=world.ui.revision;dirty=true;}
        // One-shot request from the world to open the depot; it is cleared before opening.
        if(world.ui.depotReveal){world.ui.depotReveal=false;showDepot();}
        // Bag and depot get first use of the dirty flag. If neither applied it, the open page is
        // rebuilt, but only when it is not login, no text field is being edited (except on chat),
        // no finger is down and no spell is being dragged: rebuilding then would destroy the
        // widget under the gesture or the field being typed in.
        boolean applied=bag.flush(dirty);
        if(depot.flush(dirty))applied=true;
        if(applied)dirty=false;else if(overlay.isVisible()&&!isLogin()&&dirty&&(!(stage.getKeyboardFocus() instanceof TextField)||page.equals("Czat"))&&!Gdx.input.isTouched()&&!spellLoadout.dragging()){refresh();dirty=false;}
    }
    /**
     * Frees the resources held by the action buttons and the spell bar.
     */
    public void dispose(){spellBar.dispose();attackButton.dispose();interactButton.dispose();talkToggle.dispose();for(ActionButton b:hudButtons)b.dispose();for(ActionButton b:specializationButtons)b.dispose();}
    /**
     * Takes the full screen size and the four insets, stores the safe area and lays out every
     * panel again.
     */
    public void resize(float width,float height,float left,float right,float top,float bottom){
        insetLeft=left;insetRight=right;insetTop=top;insetBottom=bottom;
        safeWidth=Math.max(1f,width-left-right);safeHeight=Math.max(1f,height-top-bottom);
        // HUD buttons shrink to 70 px when the safe height is below 600.
        float hudSize=safeHeight<600?70f:92f;
        for(ActionButton button:hudButtons)((Table)button.getParent()).getCell(button).size(hudSize);
        placeInspector();
        hpRow.getCell(hpMeter).width(Math.min(220f,Math.max(100f,safeWidth-80f)));
        hud.getCell(xpMeter).width(Math.min(280f,Math.max(120f,safeWidth-16f)));
        hud.pad(top+8f,left+8f,bottom+8f,right+8f);
        controls.pad(top+8f,left+8f,bottom+8f,right+8f);
        // Metrics are shown only at 900 px safe width or more, and never on login.
        metrics.setVisible(safeWidth>=900f&&!isLogin());
        // Joystick size is 100 px on short screens (under 380) and 132 otherwise, and 0 while the
        // joystick is off.
        stickSize=joystickEnabled?safeHeight<380?100:132:0f;
        controls.getCell(stick).size(stickSize);
        // Minimap side is 22% of the shorter side, clamped to 96–156; for example a 500 × 800 safe
        // area gives 110.
        mapSize=Math.min(156f,Math.max(96f,Math.min(safeWidth,safeHeight)*.22f));
        // The minimap sits above the joystick; the chat panel is placed above the minimap in
        // placeTalk().
        minimap.setBounds(insetLeft+12,insetBottom+16+stickSize,mapSize,mapSize);
        zoomBar.pack();
        zoomBar.setPosition(width-insetRight-zoomBar.getWidth()-8f,height-insetTop-zoomBar.getHeight()-8f);
        // Monster list sits under the zoom bar at the right, at most 236 px or 32% of the width.
        // Its height leaves room for the zoom bar, four action buttons and margins, with a floor
        // of 80 px.
        monsterTargets.place(width-insetRight-12f,height-insetTop-zoomBar.getHeight()-16f,Math.min(236f,safeWidth*.32f),Math.max(80f,safeHeight-zoomBar.getHeight()-Math.min(94f,Math.max(64f,(safeHeight-64f)/4f))*4f-56f));
        placeTalk();
        startupChrome(isLogin());
        bag.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);
        depot.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);
        layoutActionWindow();
        overlay.invalidateHierarchy();hud.invalidateHierarchy();controls.invalidateHierarchy();
        placeProfessionConfirmation();
        overlay.validate();hud.validate();controls.validate();
        // After a resize, for example when the on-screen keyboard opens, a focused field inside
        // the page is scrolled back into view.
        Actor focus=stage.getKeyboardFocus();
        if(focus!=null&&focus.isDescendantOf(content)){
            Vector2 pos=focus.localToAscendantCoordinates(content,new Vector2());
            scroll.scrollTo(pos.x,pos.y,focus.getWidth(),focus.getHeight());
            scroll.updateVisualScroll();
        }
    }
    /**
     * NPC conversation pages use a small window over a clear background, so the world stays
     * visible.
     */
    private boolean compactAction(){return page.equals("NPC")||page.equals("Sklep")||page.equals("Zadania")||page.equals("Rzemiosło");}
    private void layoutActionWindow() {
        boolean compact = compactAction();
        boolean large = page.equals("Zadania") || page.equals("Rzemiosło") || page.equals("Sekrety wysp");
        float availableW = Math.max(1f, safeWidth - 12f);
        float availableH = Math.max(1f, safeHeight - 12f);
        boolean menu = page.equals("Menu");
        // Window sizes by page: "Styl walki" 860 × 720; "Zadania", "Rzemiosło" and "Sekrety wysp"
        // 620 × 610; compact pages 440 × 340; menu 440 × 440; other widths 560, with heights of
        // 580 for gathering and runes, 520 for spells and 460 otherwise. Each is capped by the
        // safe area minus 12 px.
        float w = Math.min(page.equals("Styl walki") ? 860f : large ? 620f : compact ? 440f : menu ? 440f : 560f, availableW);
        float h = Math.min(page.equals("Styl walki") ? 720f : large ? 610f : compact ? 340f : menu ? 440f : page.equals("Wyprawy po surowce") || page.equals("Warsztat runiczny") || page.equals("Styl walki") ? 580f : page.equals("Czary") ? 520f : 460f, availableH);
        // fill(false) keeps the window at its set size while expand centres it.
        overlay.getCell(window).size(w, h).expand().fill(false);
        // The menu hides the notice row and collapses its cell.
        notice.setVisible(!menu);
        window.getCell(notice).minHeight(menu ? 0f : 24f).maxHeight(menu ? 0f : 44f);
        overlay.pad(insetTop + 6f, insetLeft + 6f, insetBottom + 6f, insetRight + 6f);
        startupChrome(isLogin());
        overlay.invalidateHierarchy();
    }
    private void startupChrome(boolean login) {
        // Login gets the opaque startup background and a transparent window; compact pages a clear
        // overlay; others dim the world.
        overlay.setBackground(login ? startupOverlay : compactAction() ? clearBackground : dimOverlay);
        window.setBackground(login ? clearBackground : panelBackground);
        if (loginContent != null) {
            loginContent.pad(login ? insetTop : 0f, login ? insetLeft : 0f, login ? insetBottom : 0f, login ? insetRight : 0f);
        }
        header.setVisible(!login);
        window.getCell(header).height(login ? 0f : 48f);
        // The footer is hidden on login, on compact pages, on pages with their own refresh
        // controls and when the safe height is under 280.
        boolean showFooter = !login && !compactAction() && !page.equals("Menu") && !page.equals("Czary") && !page.equals("Wyprawy po surowce") && !page.equals("Warsztat runiczny") && !page.equals("Styl walki") && safeHeight >= 280f;
        footer.setVisible(showFooter);
        window.getCell(footer).height(showFooter ? 54f : 0f);
    }
    /**
     * Re-translates hints and the selector for the new language without changing the page, then
     * requests data again if a page is open.
     */
    public void languageChanged() {
        say.setMessageText(UiLanguage.text("Napisz wiadomość…"));
        chatMessage.setMessageText(UiLanguage.text("Wiadomość globalna..."));
        navigating = true;
        showPages(page);
        navigating = false;
        dirty = true;
        if (overlay.isVisible()) requestPage();
    }
    /**
     * Sends the fetch requests for the current page; pages not handled here send nothing. Opening
     * "Styl walki" also drops the cached draft and editor so they are rebuilt from the new data.
     * NPC pages go through askNpc().
     */
    private void requestPage() {
        if (page.equals("Postać") || page.equals("Menu") || page.equals("Specjalizacja")) send(GamePacketType.CHARACTER_SHEET_REQUEST, "");
        else if (page.equals("Styl walki")) { fightDraft = null; fightEditor = null; send(GamePacketType.EXPLORATION_REQUEST, "fight;list"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Warsztat runiczny")) send(GamePacketType.EXPLORATION_REQUEST, "runes;list");
        else if (page.equals("Wyprawy po surowce")) send(GamePacketType.EXPLORATION_REQUEST, "gathering;list");
        else if (page.equals("Oblężony Szlak")) send(GamePacketType.EXPLORATION_REQUEST, "siege;list");
        else if (page.equals("Domki")) { send(GamePacketType.EXPLORATION_REQUEST, "housing;list"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Rzemiosło domu") || page.equals("Trofea") || page.equals("Nagrody reputacji")) send(GamePacketType.EXPLORATION_REQUEST, "collection;list");
        else if (page.equals("Drużyna")) send(GamePacketType.EXPLORATION_REQUEST, "party;list");
        else if (page.equals("Surowce i obeliski")) send(GamePacketType.EXPLORATION_REQUEST, "realm;list");
        else if (page.equals("Historia łupów")) send(GamePacketType.EXPLORATION_REQUEST, "loot;list");
        else if (page.equals("Kuźnia Dwóch Run")) send(GamePacketType.EXPLORATION_REQUEST, "dungeon;list");
        else if (page.equals("Odkrycia")) send(GamePacketType.EXPLORATION_REQUEST, "discover;list");
        else if (page.equals("Zlecenia i reputacja")) send(GamePacketType.EXPLORATION_REQUEST, "board;list");
        else if (page.equals("Statystyki gracza")) send(GamePacketType.CHARACTER_SHEET_REQUEST, inspected);
        else if (page.equals("Czary")) send(GamePacketType.CHARACTER_SHEET_REQUEST, "");
        else if (page.equals("Umiejętności")) { send(GamePacketType.SKILL_LIST_REQUEST, ""); send(GamePacketType.CHARACTER_SHEET_REQUEST, ""); }
        else if (page.equals("Sklep")) { askNpc(GamePacketType.SHOP_OPEN_REQUEST, "MERCHANT"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Dziennik zadań") || page.equals("Pierwsza wyprawa")) send(GamePacketType.QUEST_LOG_REQUEST, "");
        else if (page.equals("Zadania")) askNpc(GamePacketType.QUEST_LIST_REQUEST, "");
        else if (page.equals("Rzemiosło")) askNpc(GamePacketType.CRAFTING_LIST_REQUEST, "BLACKSMITH");
        else if (page.equals("Handel")) send(GamePacketType.INVENTORY_REQUEST, "");
        else if (page.equals("Targ")) { send(GamePacketType.MARKETPLACE_LIST_REQUEST, "limit=50"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Gildia")) { send(GamePacketType.GUILD_INFO_REQUEST, ""); send(GamePacketType.GUILD_MEMBER_LIST_REQUEST, ""); }
        else if (page.equals("Wydarzenia")) send(GamePacketType.EVENT_LIST_REQUEST, "");
        else if (page.equals("Mapa i podróż")) send(GamePacketType.FAST_TRAVEL_LIST_REQUEST, "");
    }
    /**
     * Uses the NPC already talked to, otherwise looks for one nearby.
     */
    private void askNpc(GamePacketType type, String kind) {
        if (npc.length() > 0) send(type, npc);
        else nearNpc(type, kind);
    }
    /**
     * Picks the nearest NPC of the given type (any type when kind is empty) by straight-line
     * distance. It must be within 2 tiles and is remembered as the current NPC; otherwise a notice
     * asks the player to walk closer.
     */
    private void nearNpc(GamePacketType type, String kind) {
        WorldModel.Entity best = null;
        double distance = Double.MAX_VALUE;
        for (WorldModel.Entity e : world.entities()) {
            if ("npc".equals(e.kind) && (kind.length() == 0 || kind.equals(e.type))) {
                double d = Math.hypot(e.x - world.x(), e.y - world.y());
                if (d < distance) { distance = d; best = e; }
            }
        }
        if (best != null && distance <= 2.0) { npc = best.id; send(type, npc); }
        else world.ui.notice = "Podejdź do odpowiedniego NPC i wybierz Odśwież.";
    }
    /**
     * Only path for outgoing packets. Active capture flags record the payload and report success
     * without sending. Without a session, or when the session refuses, a notice is set and false
     * returned; callers such as the rune and dungeon buttons close the overlay only on true.
     */
    private boolean send(GamePacketType type, String payload) {
        if (combatSmoke && type == GamePacketType.EXPLORATION_REQUEST) { combatSmokePayload = payload; return true; }
        if (smokeQuickCapture && (type == GamePacketType.USE_ITEM_REQUEST || type == GamePacketType.SPECIALIZATION_CAST_REQUEST)) { smokeQuickType = type; smokeQuickPayload = payload; smokeQuickCount++; return true; }
        if (smokeSpellCapture && type == GamePacketType.PASSIVE_SPELL_SLOT_REQUEST) { smokeSpellPayload = payload; return true; }
        ClientSession s = host.session();
        if (s == null) { world.ui.notice = "Podgląd offline — operacje wymagają zalogowania."; return false; }
        if (!s.command(type, payload)) { world.ui.notice = "Brak aktywnego połączenia lub postać nie może teraz wykonać akcji."; return false; }
        return true;
    }
    /**
     * Rebuilds the page content. The combat editor is kept alive and only refitted and given the
     * new inventory, so edits in progress are not lost. Other pages clear content, add a title
     * except on pages with their own header, dispatch to the page builder and restore the scroll
     * position (bottom for chat).
     */
    private void refresh() {
        if (page.equals("Styl walki") && fightEditor != null && fightEditor.getParent() == content) {
            fightEditor.fit(combatEditorWidth());
            fightEditor.syncInventory();
            return;
        }
        float y = scroll.getScrollY();
        content.clearChildren();
        // The login page draws its own table, so content stays empty here.
        if (isLogin()) return;
        boolean talkPage = page.equals("NPC") || page.equals("Sklep") || page.equals("Zadania") || page.equals("Rzemiosło");
        if (!talkPage && !page.equals("Menu") && !page.equals("Wyprawy po surowce") && !page.equals("Warsztat runiczny") && !page.equals("Styl walki")) label(page);
        if (page.equals("Menu")) menu();
        else if (page.equals("Pierwsza wyprawa")) firstExpedition();
        else if (page.equals("Postać")) character();
        else if (page.equals("Statystyki gracza")) {
            // Inspection page shows a loading line until the sheet arrives.
            Map<String,String> sheet = world.ui.inspectedPlayers.get(inspected);
            if (sheet == null) label("Pobieranie statystyk gracza…"); else details(sheet);
        }
        else if (page.equals("Specjalizacja")) specialization();
        else if (page.equals("Czary")) spells();
        else if (page.equals("Umiejętności")) { training(); for (Map<String,String> row : UiState.rows(world.ui.raw(GamePacketType.SKILL_LIST), "skill")) details(row); }
        else if (page.equals("Styl walki")) fightingStyle();
        else if (page.equals("Warsztat runiczny")) runes();
        else if (page.equals("Wyprawy po surowce")) gathering();
        else if (page.equals("Oblężony Szlak")) siege();
        else if (page.equals("Domki")) housing();
        else if (page.equals("Rzemiosło domu")) homeCrafting();
        else if (page.equals("Trofea")) trophies();
        else if (page.equals("Nagrody reputacji")) regionalRewards();
        else if (page.equals("Drużyna")) party();
        else if (page.equals("Surowce i obeliski")) realmResources();
        else if (page.equals("Historia łupów")) lootHistory();
        else if (page.equals("Kuźnia Dwóch Run")) dungeon();
        else if (page.equals("Odkrycia")) discoveries();
        else if (page.equals("Zlecenia i reputacja")) contracts();
        else if (page.equals("Sekrety wysp")) secrets();
        else if (page.equals("NPC")) npcTalk();
        else if (page.equals("Sklep")) shop();
        else if (page.equals("Dziennik zadań")) journal();
        else if (page.equals("Zadania")) quests();
        else if (page.equals("Rzemiosło")) crafting();
        else if (page.equals("Handel")) trade();
        else if (page.equals("Targ")) market();
        else if (page.equals("Gildia")) guild();
        else if (page.equals("PvP")) { details(WorldModel.values(world.ui.raw(GamePacketType.PVP_ZONE_INFO))); details(WorldModel.values(world.ui.raw(GamePacketType.PVP_STATUS))); details(WorldModel.values(world.ui.raw(GamePacketType.PVP_FLAG_CHANGED))); command("Przełącz flagę PvP", GamePacketType.PVP_FLAG_REQUEST, ""); players(GamePacketType.PLAYER_ATTACK_REQUEST, "Atakuj"); }
        else if (page.equals("Wydarzenia")) { for (Map<String,String> row : UiState.rows(world.ui.raw(GamePacketType.EVENT_LIST), "event")) details(row); details(world.ui.boss); if (world.ui.boss.containsKey("id")) command("Atakuj bossa", GamePacketType.BOSS_ATTACK_REQUEST, world.ui.boss.get("id")); }
        else if (page.equals("Mapa i podróż")) travel();
        else if (page.equals("Czat")) chat();
        else if (page.equals("Ustawienia")) settings();
        // A child count of 1 or less means only the title was added, so a hint to refresh is
        // shown.
        if (!page.equals("Menu") && !page.equals("Styl walki") && content.getChildren().size <= 1) label("Brak danych. Użyj Odśwież po wejściu do świata.");
        content.invalidateHierarchy();
        scroll.layout();
        scroll.setScrollY(page.equals("Czat") ? scroll.getMaxY() : y);
    }
    /**
     * Finds the inventory row chosen on the market page, or null if it is gone.
     */
    private Map<String,String> selectedItem() {
        for (Map<String,String> item : world.ui.inventory.values()) if (selected.equals(item.get("id"))) return item;
        return null;
    }
    /**
     * Menu grid in two columns: every menu entry except "Menu" becomes a button, with a row break
     * after each second one. Profession cards come first while a choice is open.
     */
    private void menu() {
        if (canChooseProfession()) professionChoices();
        Table grid = new Table();
        grid.defaults().uniformX().growX().minWidth(0).pad(3);
        int column = 0;
        for (String entry : MENU) {
            if (entry.equals("Menu")) continue;
            TextButton button = add(grid, entry, new Runnable() { public void run() { open(entry); } });
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(button.getStyle());
            // Each button gets its own copied style, so the shared skin style is not changed.
            style.up = skin.newDrawable("white", new Color(.10f, .16f, .23f, 1f)); style.over = skin.newDrawable("white", new Color(.17f, .25f, .33f, 1f)); style.down = skin.newDrawable("white", new Color(.22f, .30f, .38f, 1f)); style.fontColor = new Color(.94f, .91f, .82f, 1f); button.setStyle(style);
            button.getLabel().setWrap(true);
            grid.getCell(button).minWidth(0).height(44);
            column++;
            if (column % 2 == 0) grid.row();
        }
        content.add(grid).minWidth(0).growX().row();
    }
    /**
     * Character page: rune socket summary, all sheet fields, and vocation choices at level 20 or
     * more while the vocation is "NONE".
     */
    private void character() {
        label("Gniazdo runiczne: " + world.ui.runes.get("runeEquippedName", "Puste gniazdo") + " · " + world.ui.runes.get("runeEffect", "Brak bonusu"));
        action("Otwórz warsztat runiczny", () -> open("Warsztat runiczny"));
        details(world.ui.character);
        String job = UiState.get(world.ui.character, "class", "NOVICE"); int level = number(UiState.get(world.ui.character, "level", "0"));
        if (level >= 20 && "NONE".equals(world.ui.character.get("vocation"))) {
            // Warriors pick between the two knights, mages between the two mages, and every other
            // class between the paladins; a specialVocation from the server replaces the choices.
            String[] choices = job.equals("WARRIOR") ? new String[]{"NIGHT_KNIGHT", "DAY_KNIGHT"} : job.equals("MAGE") ? new String[]{"FIRE_MAGE", "WATER_MAGE"} : new String[]{"FOREST_PALADIN", "MOUNTAIN_PALADIN"};
            if (!UiState.get(world.ui.character, "specialVocation", "").isEmpty()) choices = new String[]{world.ui.character.get("specialVocation")};
            for (String c : choices)
                command("Wybierz powołanie: " + UiState.get(world.ui.character, "selectVocation" + c, c), GamePacketType.CLASS_SELECT_REQUEST, "vocation=" + c);
        }
    }
    /**
     * True only for a novice of level 5 or more; a missing level parses as 0.
     */
    private boolean canChooseProfession() {
        return "NOVICE".equals(world.ui.character.get("class")) && number(world.ui.character.get("level")) >= 5;
    }
    /**
     * Three clickable cards, one per class. Each opens the confirmation dialog and sends nothing
     * by itself.
     */
    private void professionChoices() {
        Label title = UiLanguage.label("Wybierz profesję", skin); title.setColor(new Color(1f, .84f, .48f, 1f));
        content.add(title).left().padBottom(6).row();
        String[] ids = {"WARRIOR", "MAGE", "HUNTER"}, names = {"Rycerz", "Mag", "Łucznik"};
        String[] icons = {"knight_sword", "mage_wand", "ranger_bow"};
        String[] hints = {"Miecz i tarcza · +6 HP na poziom", "Magia i księga · +3 HP na poziom", "Łuk i lekki pancerz · +4 HP na poziom"};
        Color[] tones = {new Color(.30f, .19f, .12f, 1f), new Color(.22f, .16f, .34f, 1f), new Color(.14f, .26f, .18f, 1f)};
        for (int i = 0; i < ids.length; i++) {
            final String id = ids[i]; Button.ButtonStyle style = new Button.ButtonStyle();
            // Hover and pressed tints are the card colour brightened by 1.35 and darkened by 0.8.
            style.up = skin.newDrawable("white", tones[i]); style.over = skin.newDrawable("white", new Color(tones[i]).mul(1.35f)); style.down = skin.newDrawable("white", new Color(tones[i]).mul(.8f));
            Button card = new Button(style); card.pad(8, 12, 8, 12);
            TextureRegion icon = scene.itemIcon(icons[i], ""); if (icon != null) card.add(new Image(new TextureRegionDrawable(icon))).size(40).padRight(12);
            Table text = new Table(); Label name = UiLanguage.label(names[i], skin); name.setColor(new Color(1f, .91f, .69f, 1f));
            text.add(name).left().growX().row(); Label hint = UiLanguage.label(hints[i], skin); hint.setColor(new Color(.80f, .84f, .88f, 1f));
            text.add(hint).left().growX(); card.add(text).growX();
            card.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor a) { confirmProfession(id); } });
            content.add(card).height(64).minWidth(0).growX().row();
        }
    }
	/**
	 * Confirms an irreversible class choice. Only one dialog can be open, and the decided flag
	 * makes the first result the only one handled; only the confirm button (true) sends
	 * CLASS_SELECT_REQUEST. Escape and Back map to cancel.
	 */
	private void confirmProfession(String profession) {
		if (!canChooseProfession()) return;
		if (professionConfirmation != null && professionConfirmation.getStage() != null) return;
		keyboardOff();
		String name = UiState.get(world.ui.character, "selectClass" + profession, profession);
		professionConfirmation = new Dialog(UiLanguage.text("Potwierdź wybór profesji"), skin) {
			private boolean decided;
			@Override
			protected void result(Object result) {
				if (decided) return;
				decided = true;
				professionConfirmation = null;
				if (Boolean.TRUE.equals(result)) send(GamePacketType.CLASS_SELECT_REQUEST, profession);
			}
		};
		Label message = UiLanguage.label("Wybrana profesja: " + name
				+ "\nWybór profesji jest nieodwracalny. Nie można go później zmienić.\n"
				+ "Otrzymasz broń, nakrycie głowy, pancerz, buty i przedmiot do drugiej ręki. "
				+ "Zestaw zostanie automatycznie założony. Poprzednie wyposażenie wróci do plecaka; "
				+ "potrzebne jest na nie wolne miejsce.", skin);
		message.setWrap(true);
		ScrollPane explanation = new ScrollPane(message, skin);
		explanation.setScrollingDisabled(true, false);
		explanation.setOverscroll(false, false);
		professionConfirmation.getContentTable().add(explanation)
				.width(Math.min(400, Math.max(120, safeWidth - 56))).height(Math.min(240, Math.max(80, safeHeight - 140))).pad(16);
		professionConfirmation.getButtonTable().defaults().height(48).minWidth(120).pad(6);
		professionConfirmation.button(UiLanguage.text("Anuluj"), false);
		professionConfirmation.button(UiLanguage.text("Potwierdź wybór"), true);
		professionConfirmation.key(Keys.ESCAPE, false);
		professionConfirmation.key(Keys.BACK, false);
		professionConfirmation.show(stage, null);
		placeProfessionConfirmation();
	}
	/**
	 * Resizes the text box to the safe area (at most 400 × 240) and centres the dialog again;
	 * resize() calls it so the dialog follows screen changes.
	 */
	private void placeProfessionConfirmation() {
		if (professionConfirmation == null || professionConfirmation.getStage() == null) return;
		Table content = professionConfirmation.getContentTable();
		content.getCell(content.getChildren().first())
				.width(Math.min(400, Math.max(120, safeWidth - 56)))
				.height(Math.min(240, Math.max(80, safeHeight - 140)));
		professionConfirmation.pack();
		professionConfirmation.setPosition(
				insetLeft + (safeWidth - professionConfirmation.getWidth()) / 2,
				insetBottom + (safeHeight - professionConfirmation.getHeight()) / 2);
	}
	/**
	 * Self-check of the dialog. With a sentinel notice, the first button (cancel) must leave the
	 * notice and class untouched, else it throws. The second button (confirm) must change the
	 * notice through send(). Finally a fresh dialog is left open.
	 */
	void smokeProfessionConfirmation() {
		world.ui.character.put("class", "NOVICE");
		world.ui.character.put("level", "5");
		world.ui.character.put("selectClassWARRIOR", "Rycerz");
		open("Menu");
		world.ui.notice = "cancel-sentinel";
		confirmProfession("WARRIOR");
		Dialog first = professionConfirmation;
		first.getButtonTable().getChildren().first()
				.fire(new ChangeListener.ChangeEvent());
		if (!"cancel-sentinel".equals(world.ui.notice)
				|| !"NOVICE".equals(world.ui.character.get("class")))
			throw new IllegalStateException("Cancel sent a profession request");
		first.remove();
		confirmProfession("WARRIOR");
		Dialog second = professionConfirmation;
		second.getButtonTable().getChildren().get(1)
				.fire(new ChangeListener.ChangeEvent());
		if ("cancel-sentinel".equals(world.ui.notice))
			throw new IllegalStateException("Confirmation did not send a profession request");
		second.remove();
		world.ui.notice = "";
		confirmProfession("WARRIOR");
	}
	/**
	 * Self-check of the menu badge: level 4 and a picked class must both keep profession choice
	 * unavailable, and a level-5 novice must show "Menu !".
	 */
	void smokeProfessionMenu() {
		world.ui.character.put("class", "NOVICE");
		world.ui.character.put("level", "4");
		update();
		if (canChooseProfession() || professionAvailable)
			throw new IllegalStateException("Profession available before level 5");
		world.ui.character.put("level", "5");
		world.ui.character.put("class", "MAGE");
		update();
		if (canChooseProfession() || professionAvailable)
			throw new IllegalStateException("Profession available after selection");
		world.ui.character.put("class", "NOVICE");
		update();
		open("Menu");
		if (!professionAvailable || !menuButton.getText().toString().equals("Menu !"))
			throw new IllegalStateException("Missing profession menu indicator");
	}
	/**
	 * NPC page: speaker banner, a pet button for a cat NPC in place of the normal choices,
	 * otherwise shop, quest and crafting buttons. Guards on the valoria or frosthaven_start maps
	 * also get a specialization teacher button.
	 */
	private void npcTalk() {
		talkBanner(npcName(), world.ui.dialogue.length() == 0 ? "Brak dialogu." : npcLine());
		for (WorldModel.Entity mob : world.entities()) if (mob.id.equals(npc) && "CAT".equals(mob.type)) {
			if (!world.catMood.name.isEmpty()) label(world.catMood.name);
			content.getCell(add(content, mob.name.contains("Tadeusz") ? "Pogłaszcz Tadeusza"
					: "Pogłaszcz Teodora", new Runnable() { @Override public void run() {
				// The cat branch returns after its button, so cats never get shop or quest
				// choices.
				send(GamePacketType.CAT_PET_REQUEST, npc); close(); }})).growX(); content.row(); return; }
		Table choices = new Table();
		choices.defaults().growX().height(48).pad(3);
		for (final String choice : new String[] {"Sklep", "Zadania", "Rzemiosło"}) {
			TextButton button = UiLanguage.button(choice, skin);
			button.getLabel().setWrap(true);
			button.addListener(new ChangeListener() { @Override public void changed(ChangeEvent e, Actor a) {
				// Entering the shop from the conversation always starts on the buy tab.
				if ("Sklep".equals(choice)) shopBuy = true;
				open(choice); }});
			choices.add(button);
		}
		content.add(choices).growX().padTop(6); content.row();
		for (WorldModel.Entity mob : world.entities()) if (mob.id.equals(npc) && "GUARD".equals(mob.type)
				&& world.map() != null && ("valoria".equals(world.map().id) || "frosthaven_start".equals(world.map().id)))
			action("Nauczyciel specjalizacji", new Runnable() { @Override public void run() {
				open("Specjalizacja"); send(GamePacketType.CHARACTER_SHEET_REQUEST, ""); }});
	}
	/**
	 * Shop page. Until an offer for this NPC has arrived it shows a wait message; then it lists
	 * buy offers or the sell list, with a way back to the talk.
	 */
	private void shop() {
		String raw = world.ui.raw(GamePacketType.SHOP_OPENED);
		Map<String, String> opening = WorldModel.values(raw);
		final String merchant = UiState.get(opening, "npc", npc);
		String speaker = UiState.get(opening, "name", npcName());
		talkBanner(speaker, world.ui.dialogue.length() == 0 ? "Brak dialogu." : npcLine());
		// Gold prefers the world value and falls back to the shop packet's value while the world
		// still shows "?".
		purse("?".equals(world.ui.gold) ? UiState.get(opening, "gold", "?") : world.ui.gold);
		shopTabs();
		String openedNpc = UiState.get(opening, "npc", "");
		// No offer yet, or the opened offer belongs to a different NPC
		boolean awaitingOffer = openedNpc.length() == 0 || npc.length() > 0 && !npc.equals(openedNpc);
		List<Map<String,String>> rows = awaitingOffer ? List.of() : UiState.rows(raw, "item");
		if (awaitingOffer) label("Czekam na ofertę tego NPC.");
		else if (shopBuy) {
			if (rows.isEmpty()) label("Nic tu nie leży.");
			for (final Map<String,String> row : rows) {
				// Rows without an item id or with a price of 0 or less are skipped.
				final String def = UiState.get(row, "item", ""); if (def.length() == 0 || number(UiState.get(row, "buy", "0")) <= 0) continue;
				String item = UiState.get(row, "name", def);
				offer(item, UiState.get(row, "buy", "?") + " zł", "Kup", new Color(.18f,.38f,.26f,1), new Runnable() {
					@Override public void run() { send(GamePacketType.SHOP_BUY_REQUEST, merchant + ";" + def); }}, def, item);
			}
		} else {
			action(junkOnly ? "Pokaż wszystkie przedmioty" : "Pokaż tylko oznaczone śmieci", () -> { junkOnly = !junkOnly; dirty = true; });
			label("Ulubione przedmioty są chronione. Oznaczenia zmienisz w plecaku.");
			boolean any = false;
			for (Map<String, String> item : world.ui.inventory.values()) {
				// Favourites are never offered for sale; the junk filter shows only items marked
				// JUNK.
				if ("FAVORITE".equals(item.get("disposition")) || junkOnly && !"JUNK".equals(item.get("disposition"))) continue;
				final String id = UiState.get(item, "id", ""); if (id.length() == 0) continue;
				final String def = UiState.get(item, "definition", "");
				String value = "";
				// Sell price comes from the shop row with the same definition, and the last match
				// wins. Items this NPC does not buy (price 0 or less) are skipped.
				for (Map<String, String> row : rows) if (def.equals(row.get("item"))) value = UiState.get(row, "sell", "");
				final String sellFor = value; if (number(sellFor) <= 0) continue;
				any = true; String title = ("JUNK".equals(item.get("disposition")) ? "[Śmieć] " : "") + itemName(item);
				offer(title, "Skup " + sellFor + " zł / szt.", "Sprzedaj", new Color(.42f,.32f,.18f,1),
						new Runnable() { @Override public void run() { send(GamePacketType.SHOP_SELL_REQUEST, merchant + ";" + id); }},
						def, UiState.get(item, "name", ""));
			}
			if (!any) label("Ten NPC nic od ciebie nie skupi.");
		}
		backToTalk();
	}
	/**
	 * Uses a specialization slot. It refuses while blocked, locked or cooling down; for example
	 * 2.3 s left shows 3 s. Self-only skills send "slot;". Others need a target that is not the
	 * world boss and send "slot;target".
	 */
	public void quickSkill(int slot) {
		if (blocked() || bag.isOpen() || depot.isOpen()) return;
		if (!"true".equals(world.ui.character.get("specSkill" + slot + "_unlocked"))) {
			world.ui.setNotice("Ta zdolność nie jest jeszcze odblokowana."); return;
		} double cooldownLeft = world.ui.spellRemaining("SPECIAL_" + slot);
		if (cooldownLeft > 0) { world.ui.setNotice("Zdolność odnawia się: " + (int) Math.ceil(cooldownLeft) + " s"); return; }
		world.ui.attackSpecialization = slot;
		String school = UiState.get(world.ui.character, "specialization", "NONE");
		// Self-only skills: slot 0 of the three listed schools and slot 1 of the cryomancer.
		boolean selfOnly = (slot == 0 && (school.equals("GUARDIAN") || school.equals("BERSERKER") || school.equals("CRYOMANCER")))
				|| (slot == 1 && school.equals("CRYOMANCER"));
		String targetId = host.combatTarget();
		if (selfOnly) send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";");
		else if (!targetId.isEmpty() && !targetId.equals(world.ui.boss.get("id")))
			send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";" + targetId);
		else world.ui.setNotice(targetId.isEmpty()
				? "Wybierz przeciwnika na liście lub w świecie, aby użyć zdolności."
				: "Tej zdolności nie można użyć na smoku. Użyj zwykłego ataku.");
	}
	/**
	 * Drinks a potion by item id, refusing while anything covers the world, during the 0.4 s
	 * lockout, without potions or at full health. The lockout starts only after a successful send,
	 * so a double tap sends one request.
	 */
	public void quickPotion() {
		if (blocked() || world.ui.placement.active() || bag.isOpen() || depot.isOpen() || potionRequestRemaining > 0.0) return;
		String potion = QuickActions.potion(world.ui); if (potion.isEmpty()) {
			world.ui.setNotice("Brak mikstur leczenia w plecaku. Kup je u kupca lub kowala."); return; }
		if (number(world.ui.hp) >= number(world.ui.maxHp)) { world.ui.setNotice("Masz pełne zdrowie."); return; }
		if (send(GamePacketType.USE_ITEM_REQUEST, "itemId=" + potion)) potionRequestRemaining = 0.4;
	}
	/**
	 * Sets the quest shown in the HUD tracker; an empty id stops tracking.
	 */
	private void track(String id) {
		trackedQuest = id; dirty = true;
	}
	void previewTracking(String id) {
		track(id);
	}
	/**
	 * Self-check of quick actions with capture on: the first potion must send "itemId=<potion>"; a
	 * second tap in the lockout must not send; the potion count must stay 3, since the inventory
	 * is not changed locally; skill 0 must be refused while cooling down; with its cooldown set to
	 * 0 it must send "0;". The finally block restores mode, notice and cooldown.
	 */
	void smokeQuickActions() {
		int mode = world.ui.attackSpecialization; String notice = world.ui.notice;
        double cooldown = world.ui.spellRemaining("SPECIAL_0"); smokeQuickCapture = true; smokeQuickCount = 0;
		try { quickPotion(); if (smokeQuickType != GamePacketType.USE_ITEM_REQUEST
				|| !smokeQuickPayload.equals("itemId=" + QuickActions.potion(world.ui)))
			throw new IllegalStateException("Potion request violates itemId protocol");
		quickPotion(); if (smokeQuickCount != 1 || QuickActions.potions(world.ui) != 3)
			throw new IllegalStateException("Potion double click or local inventory mutation");
		quickSkill(0); if (smokeQuickCount != 1 || !world.ui.notice.contains("odnawia"))
			throw new IllegalStateException("Ability cooldown ignored");
		world.apply(new Packet(GamePacketType.CHARACTER_SHEET, "specSkill0_remainingMs=0"));
		quickSkill(0); if (smokeQuickType != GamePacketType.SPECIALIZATION_CAST_REQUEST || !"0;".equals(smokeQuickPayload))
			throw new IllegalStateException("Self ability needs no target");
		} finally { smokeQuickCapture = false; potionRequestRemaining = 0.0; world.ui.attackSpecialization = mode; world.ui.setNotice(notice);
			world.apply(new Packet(GamePacketType.CHARACTER_SHEET, "specSkill0_remainingMs=" + (long) (cooldown * 1000d))); }
	}
	/**
	 * Journal page with a toggle between active and completed quests; unfinished quests get a
	 * track button.
	 */
	private void journal() {
		action(journalCompleted ? "Pokaż aktywne" : "Pokaż ukończone", () -> { journalCompleted = !journalCompleted; dirty = true; });
		boolean shown = false;
		for (Map<String, String> q : world.ui.quests.values()) {
			// Filter: the completed view shows state COMPLETED only, the active view state ACTIVE
			// only; other states are hidden in both.
			boolean done = "COMPLETED".equals(q.get("state")); if (journalCompleted ? !done : !"ACTIVE".equals(q.get("state"))) continue;
			shown = true; label(UiState.get(q, "name", "Zadanie"));
			label("Postęp: " + UiState.get(q, "progress", "0") + " / " + UiState.get(q, "required", "?")
					+ ("true".equals(q.get("ready")) ? " · Gotowe do oddania" : ""));
			if (q.containsKey("description")) label(q.get("description"));
			label("Nagroda: " + UiState.get(q, "xp", "0") + " XP · " + UiState.get(q, "gold", "0") + " złota");
			label("Cel: " + UiState.get(q, "destination", "Sprawdź opis zadania"));
			if (!done) {
				label("Oddaj: " + UiState.get(q, "returnTo", "NPC oferujący zadanie"));
				final String id = q.get("quest"); action(id.equals(trackedQuest) ? "Przestań śledzić" : "Śledź na ekranie",
						() -> track(id.equals(trackedQuest) ? "" : id));
			}
		}
		if (!shown) label(journalCompleted ? "Brak ukończonych zadań." : "Brak aktywnych zadań.");
	}
	/**
	 * Quests offered by the current NPC. Quests of another NPC are skipped when both ids are
	 * known; ownerless quests use the current NPC. Locked quests show their requirements, while
	 * accept and turn-in buttons follow the state.
	 */
	private void quests() {
		talkBanner(npcName(), world.ui.dialogue.length()==0 ? "Brak dialogu." : npcLine());
		boolean shown = false;
		for (Map<String,String> q : world.ui.quests.values()) {
			String owner = UiState.get(q,"npc",""); if (npc.length()>0 && owner.length()>0 && !npc.equals(owner)) continue;
			shown = true; label(UiState.get(q,"name","Zadanie")); if (q.containsKey("description")) label(q.get("description"));
			if (q.containsKey("progress")) label("Postęp: " + q.get("progress") + " / " + UiState.get(q,"required","?") + " · " + ("COMPLETED".equals(q.get("state"))?"Ukończone":"W trakcie"));
			if (q.containsKey("xp")) label("Nagroda: " + q.get("xp") + " XP · " + UiState.get(q,"gold","0") + " złota");
			if (owner.length() == 0) owner = npc;
			if (q.containsKey("destination")) label("Cel: " + q.get("destination"));
			String prerequisite = UiState.get(q, "prerequisite", ""); Map<String, String> prior = world.ui.quests.get(prerequisite);
			// Locked when the character's level is below the quest minimum (for example level 4
			// against minimum 5), or a prerequisite exists that is unknown or not completed.
			boolean locked = number(UiState.get(world.ui.character, "level", "1")) < number(UiState.get(q, "minimumLevel", "1"))
					|| !prerequisite.isEmpty() && (prior == null || !"COMPLETED".equals(prior.get("state")));
			if (locked) label("Wymagania: poziom " + UiState.get(q, "minimumLevel", "1") + (prerequisite.isEmpty() ? ""
					: " · ukończ " + UiState.get(q, "prerequisiteName", prior == null ? prerequisite : UiState.get(prior, "name", prerequisite))));
			final String who = owner;
			if (who.length()>0 && !"COMPLETED".equals(q.get("state"))) {
				// Accept is offered only when not locked and the quest has no state yet or is
				// AVAILABLE; turn-in is offered when the server marks it ready.
				if (!locked && (!q.containsKey("state") || "AVAILABLE".equals(q.get("state")))) choice("Przyjmij  " + UiState.get(q,"name","zadanie"), new Color(.16f,.4f,.28f,1), new Runnable() { @Override public void run() { send(GamePacketType.QUEST_ACCEPT_REQUEST, who + ";" + q.get("quest")); }});
				if ("true".equals(q.get("ready"))) choice("Oddaj zadanie", new Color(.55f,.42f,.16f,1), new Runnable() { @Override public void run() { send(GamePacketType.QUEST_TURN_IN_REQUEST, who + ";" + q.get("quest")); }});
			}
		}
		if (!shown) label("Nie ma tu zadań.");
		backToTalk();
	}
    /**
     * Party page: a pending invite with accept or decline, members with kick buttons for the
     * leader, a leave button, and invite buttons for nearby players.
     */
    private void party() {
        label("Drużyna do 4 osób. Zapraszanie i dołączanie: do 8 pól od lidera. Sojusznicy są niebiescy na mapie.");
        Map<String, String> info = world.ui.party;
        if (info.containsKey("invite")) {
            label("Zaproszenie od: " + UiState.get(info, "inviterName", "Lider"));
            String token = info.get("invite");
            command("Przyjmij zaproszenie", GamePacketType.EXPLORATION_REQUEST, "party;respond;" + token + ";accept");
            command("Odrzuć zaproszenie", GamePacketType.EXPLORATION_REQUEST, "party;respond;" + token + ";decline");
        }
        if (!world.ui.partyMembers.isEmpty()) {
            // The leader is found by comparing this account's id with the party's leader field as
            // text.
            boolean leader = Long.toString(world.accountId()).equals(info.get("leader"));
            for (Map<String, String> member : world.ui.partyMembers.values()) {
                String id = member.get("member");
                label((id.equals(info.get("leader")) ? "[Lider] " : "") + UiState.get(member, "name", "")
                    + " · HP " + member.get("hp") + "/" + member.get("maxHp") + " · " + UiState.get(member, "mapName", member.get("map")));
                if (leader && !id.equals(Long.toString(world.accountId()))) {
                    command("Usuń z drużyny", GamePacketType.EXPLORATION_REQUEST, "party;kick;" + id);
                }
            }
            command("Opuść drużynę", GamePacketType.EXPLORATION_REQUEST, "party;leave");
        } else {
            label("Nie należysz do drużyny.");
        }
        label("Gracze w pobliżu");
        boolean any = false;
        for (WorldModel.Entity entity : world.entities()) {
            // Invite candidates are other players not already in the party and within 8 tiles
            // Chebyshev distance of this character.
            if ("player".equals(entity.kind) && !entity.id.equals(Long.toString(world.accountId()))
                && !world.ui.partyMembers.containsKey(entity.id)
                && Math.max(Math.abs(entity.x - world.x()), Math.abs(entity.y - world.y())) <= 8) {
                any = true;
                command("Zaproś: " + entity.name, GamePacketType.EXPLORATION_REQUEST, "party;invite;" + entity.id);
            }
        }
        if (!any) label("Podejdź do gracza na tej samej mapie.");
        label("Do 12 pól od pokonanego potwora dzielicie jego XP i złoto. Łup po kolejnym potworze przypada kolejnej osobie. Questy i zlecenia postępują wspólnie; nagrody za oddanie każdy odbiera sam. Smok świata zachowuje indywidualne nagrody za wkład.");
    }
    /**
     * Landmark list; a visit can be confirmed within 2 tiles when the character meets the
     * landmark's level.
     */
    private void discoveries() {
        label("Odkryte miejsca: " + UiState.get(world.ui.adventure, "discovered", "0") + " / " + UiState.get(world.ui.adventure, "total", "?"));
        label("Złote punkty na mapie oznaczają miejsca do zbadania. Podejdź na 2 pola i potwierdź wizytę. Pierwsza wizyta: 25 XP i 5 reputacji. Kolejne wizyty mogą realizować nowe zlecenia odkrywcy.");
        for (Map<String, String> point : world.ui.landmarks.values()) {
            String id = point.get("landmark");
            label(("true".equals(point.get("done")) ? "[Odkryte] " : "") + point.get("name"));
            label("Pozycja " + point.get("x") + ", " + point.get("y") + " · poziom " + point.get("level"));
            boolean near = Math.max(Math.abs(number(point.get("x")) - world.x()), Math.abs(number(point.get("y")) - world.y())) <= 2;
            if (near && number(world.ui.character.get("level")) >= number(point.get("level"))) {
                command("Potwierdź wizytę", GamePacketType.EXPLORATION_REQUEST, "discover;visit;" + id);
            } else {
                label("Podejdź do punktu i spełnij wymaganie poziomu.");
            }
        }
        if (world.ui.landmarks.isEmpty()) label("Czekam na punkty odkryć tej mapy.");
        action("Zagadki i skrzynie", () -> open("Sekrety wysp"));
    }
    /**
     * Contract board: each contract's goal, progress, reward and a button matching its state; a
     * locked reason replaces the accept button. Reputations are listed after.
     */
    private void contracts() {
        label("Zlecenia od poziomu 5 po oddaniu Wilczego zagrożenia. Dzienny patrol wymaga przeciwników dających co najmniej 25 XP; elity i bossowie liczą się do zleceń elitarnych.");
        label("Zlecenia dzienne dotyczą regionu przyjęcia. Tygodniowe obejmują cały świat. Reset: 00:00 UTC, tygodniowe w poniedziałek. Nieodebrane nagrody wygasają. Cele wymagają przyjęcia zlecenia przed działaniem.");
        for (Map<String, String> job : world.ui.contracts.values()) {
            label(("true".equals(job.get("weekly")) ? "[Tydzień] " : "[Dzień] ") + job.get("name"));
            String goal = "SCOUT".equals(job.get("objective")) ? "różne punkty odkryć"
                : "ELITE".equals(job.get("objective")) ? "elity lub bossowie" : "przeciwnicy (min. 25 XP)";
            label(goal + ": " + job.get("progress") + " / " + job.get("required") + " · region reputacji: " + job.get("region"));
            label("Nagroda: " + job.get("xp") + " XP, " + job.get("gold") + " złota i " + job.get("reputation") + " reputacji");
            String id = job.get("contract");
            String state = job.get("state");
            String locked = UiState.get(job, "locked", "");
            if ("AVAILABLE".equals(state)) {
                if (locked.isEmpty()) command("Przyjmij zlecenie", GamePacketType.EXPLORATION_REQUEST, "board;accept;" + id);
                else label(locked);
            } else if ("READY".equals(state)) {
                command("Odbierz nagrodę", GamePacketType.EXPLORATION_REQUEST, "board;claim;" + id);
            } else {
                label("CLAIMED".equals(state) ? "Nagroda odebrana w tym okresie" : "Zlecenie w toku");
            }
        }
        label("Reputacja regionów — tytuły: 100 / 300 / 600 punktów");
        for (Map<String, String> region : world.ui.reputations.values())
            label(region.get("name") + ": " + region.get("points") + " · " + region.get("rank"));
    }
    /**
     * Opens the secrets page for one site: the old result is forgotten, so the page lists sites
     * until the new answer arrives, then the site's query "<id>;" is sent.
     */
    public void secret(String id) {
        world.ui.forget(GamePacketType.EXPLORATION_RESULT);
        open("Sekrety wysp");
        send(GamePacketType.EXPLORATION_REQUEST, id + ";");
    }
    /**
     * When the last exploration result belongs to a secret site of this map, its question and
     * answer buttons are shown; otherwise every site is listed with an explore button.
     */
    private void secrets() {
        Map<String, String> result = WorldModel.values(world.ui.raw(GamePacketType.EXPLORATION_RESULT));
        JsonValue sites = scene.secretSites();
        boolean current = false;
        for (JsonValue v = sites == null ? null : sites.child; v != null; v = v.next)
            if (v.getString("id").equals(result.get("id"))) current = true;
        if (current) {
            label(result.get("name"));
            label(UiState.get(result, "question", UiState.get(result, "message", "")));
            if (!"true".equals(result.get("done"))) {
                // Answers come as one string split on '|'; the button sends the answer's index,
                // for example "<id>;2" for the third.
                String[] answers = UiState.get(result, "options", "").split("\\|");
                for (int i = 0; i < answers.length; i++) {
                    int answer = i;
                    action(answers[i], () -> send(GamePacketType.EXPLORATION_REQUEST, result.get("id") + ";" + answer));
                }
            }
        } else {
            label("Odkrywaj zagadki i jednorazowe skarby. Podejdź do obiektu i kliknij go lub użyj E.");
            for (JsonValue v = sites == null ? null : sites.child; v != null; v = v.next) {
                String id = v.getString("id");
                label(v.getString("name"));
                label(v.getString("hint", ""));
                action("Zbadaj obiekt", () -> send(GamePacketType.EXPLORATION_REQUEST, id + ";"));
            }
            if (sites == null || sites.size == 0) label("Na tej mapie nie znaleziono wskazówek sekretów.");
        }
    }
    /** Crafting screen of a station: its recipes and a way back to the conversation. */
    private void crafting() {
        talkBanner(npcName(), world.ui.dialogue.length() == 0 ? "Brak dialogu." : npcLine());
        String raw = world.ui.raw(GamePacketType.CRAFTING_LIST);
        // The crafting station is the NPC named in the list packet, or the current NPC.
        String station = UiState.get(WorldModel.values(raw), "npc", npc);
        List<Map<String, String>> recipes = UiState.rows(raw, "recipe");
        if (recipes.isEmpty()) label("Nie ma tu przepisów.");
        for (Map<String, String> r : recipes) {
            label(UiState.get(r, "name", "Receptura"));
            label("Składniki: " + UiState.get(r, "ingredients", "").replace("|", " · "));
            label("Wynik: " + UiState.get(r, "outputName", "") + " · " + UiState.get(r, "material", ""));
            String id = r.get("recipe");
            choice("Wytwórz  " + UiState.get(r, "name", "przedmiot"), new Color(0.42f, 0.32f, 0.18f, 1), new Runnable() {
                @Override
                public void run() {
                    GameUi.this.send(GamePacketType.CRAFT_REQUEST, station + ";" + id);
                }
            });
        }
        backToTalk();
    }
    /**
     * Adds the button that returns from shop, quest or crafting pages to the NPC conversation.
     */
    private void backToTalk() {
        choice("Wróć do rozmowy", new Color(0.14f, 0.18f, 0.26f, 1), new Runnable() {
            @Override
            public void run() {
                GameUi.this.open("NPC");
            }
        });
    }
    /**
     * Full-width coloured button; its pressed colour is the tone brightened by 0.14 per channel,
     * capped at 1.
     */
    private void choice(String text, Color tone, final Runnable action) {
        // Copying the skin style keeps the tint local to this button.
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        style.up = skin.newDrawable("white", tone);
        style.down = skin.newDrawable("white", new Color(Math.min(1f, tone.r + 0.14f), Math.min(1f, tone.g + 0.14f), Math.min(1f, tone.b + 0.14f), 1));
        style.fontColor = Color.WHITE;
        TextButton button = UiLanguage.button(text, style);
        button.getLabel().setAlignment(Align.left);
        button.getLabel().setWrap(true);
        button.pad(8, 16, 8, 16);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor actor) {
                action.run();
            }
        });
        content.add(button).minWidth(0).growX().height(48).padTop(8).row();
    }
    /** Speaker name above a dialogue bubble. */
    private void talkBanner(String name, String line) {
        Label title = new Label(name, skin);
        title.setColor(0.93f, 0.80f, 0.42f, 1);
        content.add(title).left().padBottom(6).row();
        Table bubble = new Table();
        bubble.setBackground(skin.newDrawable("white", new Color(0.10f, 0.14f, 0.20f, 1)));
        bubble.pad(12, 14, 12, 14);
        Label body = UiLanguage.label(line, skin);
        body.setWrap(true);
        body.setColor(0.96f, 0.93f, 0.86f, 1);
        bubble.add(body).minWidth(0).growX();
        content.add(bubble).growX().padBottom(8).row();
    }
    /** Current gold balance line. */
    private void purse(String gold) {
        Label label = UiLanguage.label("Twoje złoto:  " + gold, skin);
        label.setColor(0.93f, 0.80f, 0.42f, 1);
        content.add(label).left().padBottom(4).row();
    }
    /**
     * Buy and sell tabs on top of the shop page.
     */
    private void shopTabs() {
        Table tabs = new Table();
        tabs.defaults().growX().height(44).pad(2);
        tabs.add(shopTab("Zakup", true));
        tabs.add(shopTab("Sprzedaż", false));
        content.add(tabs).growX().padBottom(6).row();
    }
    private TextButton shopTab(String caption, final boolean buy) {
        // The active tab is drawn gold. A click changes mode and rebuilds only when the mode
        // really changes.
        boolean on = shopBuy == buy;
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        style.up = skin.newDrawable("white", on ? new Color(0.86f, 0.72f, 0.38f, 1) : new Color(0.12f, 0.16f, 0.22f, 1));
        style.down = skin.newDrawable("white", new Color(0.93f, 0.80f, 0.42f, 1));
        style.fontColor = on ? new Color(0.12f, 0.08f, 0.04f, 1) : Color.WHITE;
        TextButton button = UiLanguage.button(caption, style);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor actor) {
                if (shopBuy != buy) {
                    shopBuy = buy;
                    dirty = true;
                }
            }
        });
        return button;
    }
    /** One merchant offer card: item icon, name, price and an action button. */
    private void offer(String title, String price, String verb, Color tone, final Runnable action, String definition, String iconName) {
        Table card = new Table();
        card.setBackground(skin.newDrawable("white", new Color(0.08f, 0.12f, 0.17f, 1)));
        card.pad(8, 10, 8, 10);
        // The icon is looked up by definition with a fallback name; with no icon the card starts
        // with the text.
        TextureRegion region = scene.itemIcon(definition, iconName);
        if (region != null)
            card.add(new Image(new TextureRegionDrawable(region), Scaling.fit)).size(48, 48).padRight(10);
        Table text = new Table();
        Label name = UiLanguage.label(title, skin);
        name.setWrap(true);
        name.setColor(0.96f, 0.94f, 0.90f, 1);
        Label cost = UiLanguage.label(price, skin);
        cost.setColor(0.93f, 0.80f, 0.42f, 1);
        text.add(name).minWidth(0).left().growX().row();
        text.add(cost).left().row();
        card.add(text).minWidth(0).growX().left();
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        style.up = skin.newDrawable("white", tone);
        style.down = skin.newDrawable("white", new Color(Math.min(1f, tone.r + 0.12f), Math.min(1f, tone.g + 0.12f), Math.min(1f, tone.b + 0.12f), 1));
        style.fontColor = Color.WHITE;
        TextButton button = UiLanguage.button(verb, style);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor actor) {
                action.run();
            }
        });
        card.add(button).width(108).height(44).padLeft(8);
        content.add(card).growX().padBottom(6).row();
    }
    /** NPC name: the speaker prefix in the dialogue, else the entity's name on the map. */
    private String npcName() {
        // "Anna: Hello" gives "Anna". at must be above 0, so a line starting with ": " falls
        // through to the map entity's name.
        int at = world.ui.dialogue.indexOf(": ");
        if (at > 0) return world.ui.dialogue.substring(0, at);
        for (WorldModel.Entity e : world.entities())
            if ("npc".equals(e.kind) && npc.equals(e.id) && e.name.length() > 0) return e.name;
        return "NPC";
    }
    /**
     * "Anna: Hello" gives "Hello"; text without ": " is returned whole.
     */
    private String npcLine() {
        int at = world.ui.dialogue.indexOf(": ");
        return at >= 0 ? world.ui.dialogue.substring(at + 2) : world.ui.dialogue;
    }
    /**
     * Trade page: outside a trade it lists players to invite; during one it shows both offers, the
     * items that can be added, and confirm and cancel buttons.
     */
    private void trade() {
        if (!world.ui.trading) {
            label("Wybierz gracza w pobliżu.");
            players(GamePacketType.TRADE_REQUEST, "Zaproponuj handel");
            return;
        }
        details(WorldModel.values(world.ui.raw(GamePacketType.TRADE_STARTED)));
        Map<String, String> state = WorldModel.values(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED));
        label("Twoja zgoda: " + UiState.get(state, "selfConfirmed", "false") + " / zgoda partnera: " + UiState.get(state, "partnerConfirmed", "false"));
        label("Twoja oferta");
        // Offer rows are positional: index 0 is the item id, sent back when removing, and index 2
        // the name. Rows with fewer than three fields are skipped.
        for (String[] row : UiState.positional(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED), "selfItem")
            ) if (row.length >= 3) command("Usuń " + row[2], GamePacketType.TRADE_OFFER_UPDATED, "remove;" + row[0]);
        label("Oferta partnera");
        for (String[] row : UiState.positional(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED), "partnerItem")
            ) if (row.length >= 3) label(row[2] + " | atak " + (row.length > 5 ? row[5] : "?") + " | pancerz " + (row.length > 6 ? row[6] : "?"));
        label("Dodaj z plecaka");
        for (Map<String, String> item : world.ui.inventory.values()) command(itemName(item), GamePacketType.TRADE_OFFER_UPDATED, "add;" + item.get("id"));
        // Keeps the offer as shown when the page was built. Confirm sends only if the offer is
        // still unchanged, otherwise it asks the player to check the new one.
        final String shown = world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED);
        action("Potwierdź tę ofertę", new Runnable() {
            @Override
            public void run() {
                if (shown.equals(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED))) send(GamePacketType.TRADE_CONFIRM, "");
                else {
                    world.ui.notice = "Oferta zmieniła się. Sprawdź ją przed potwierdzeniem.";
                    dirty = true;
                }
            }
        });
        command("Anuluj handel", GamePacketType.TRADE_CANCELLED, "");
    }
    /**
     * Market page: listings with at least 13 fields show name, quantity and price. The player's
     * own listings get a cancel button, others a buy button, both using the listing id in field 0.
     */
    private void market() {
        for (String[] r : UiState.positional(world.ui.raw(GamePacketType.MARKETPLACE_LIST), "listing")) {
            if (r.length >= 13) {
                label(r[5] + " | " + r[2] + " | " + r[12] + " złota");
                command(r[1].equals(Long.toString(world.accountId())) ? "Wycofaj ofertę" : "Kup", r[1].equals(Long.toString(world.accountId())) ? GamePacketType.MARKETPLACE_CANCEL_REQUEST : GamePacketType.MARKETPLACE_BUY_REQUEST, r[0]);
            }
        }
        label("Wystaw przedmiot");
        for (Map<String, String> item : world.ui.inventory.values()) select(item.get("id"), itemName(item));
        // The price field and list button appear only after an item was picked; a price of 0 or
        // less only sets a notice.
        if (selectedItem() != null) {
            final TextField price = field("marketPrice", "Cena w złocie", "1", true);
            action("Wystaw: " + itemName(selectedItem()), new Runnable() {
                @Override
                public void run() {
                    int value = GameUi.number(price.getText());
                    if (value > 0) send(GamePacketType.MARKETPLACE_SELL_REQUEST, selected + ";" + price.getText());
                    else world.ui.notice = "Podaj dodatnią cenę.";
                }
            });
        }
    }
    /**
     * Guild page: info fields, create or invite by name, a pending invitation, per-member rank and
     * kick buttons, treasury deposit and withdraw, and leave.
     */
    private void guild() {
        details(world.ui.guild);
        TextField name = field("guildName", "Nazwa gildii / gracza", "", false);
        action("Utwórz gildię", () -> textCommand(GamePacketType.GUILD_CREATE_REQUEST, name));
        action("Zaproś gracza", () -> textCommand(GamePacketType.GUILD_INVITE_REQUEST, name));
        Map<String, String> invite = WorldModel.values(world.ui.raw(GamePacketType.GUILD_INVITATION));
        if (invite.containsKey("guildId")) {
            details(invite);
            command("Przyjmij zaproszenie", GamePacketType.GUILD_INVITATION_RESPONSE,
                    "accept;" + invite.get("guildId"));
            command("Odrzuć zaproszenie", GamePacketType.GUILD_INVITATION_RESPONSE,
                    "decline;" + invite.get("guildId"));
        }
        for (String[] r : UiState.positional(world.ui.raw(GamePacketType.GUILD_MEMBER_LIST), "member")) {
            if (r.length >= 3) {
                label(r[1] + " — " + r[2]);
                command("Awansuj " + r[1], GamePacketType.GUILD_RANK_REQUEST, "promote;" + r[0]);
                command("Degraduj " + r[1], GamePacketType.GUILD_RANK_REQUEST, "demote;" + r[0]);
                command("Usuń " + r[1], GamePacketType.GUILD_KICK_REQUEST, r[0]);
            }
        }
        final TextField amount = field("treasury", "Kwota skarbca", "1", true);
        for (final String op : new String[]{"deposit", "withdraw"}) {
            // Treasury actions send "deposit;<amount>" or "withdraw;<amount>" only for a positive
            // amount.
            action(op.equals("deposit") ? "Wpłać" : "Wypłać", () -> {
                if (number(amount.getText()) > 0) {
                    send(GamePacketType.GUILD_TREASURY_REQUEST, op + ";" + amount.getText());
                }
            });
        }
        command("Opuść gildię", GamePacketType.GUILD_LEAVE_REQUEST, "");
    }
    /**
     * Travel page: current map and tile, a non-compact minimap, one button per route from the
     * list, and the last travel result.
     */
    private void travel() {
        if (world.map() != null) {
            label(world.map().id + "   " + (int) world.x() + ", " + (int) world.y());
            content.add(new MapOverview(world, skin, false)).growX().height(220).row();
        }
        label("Dostępne trasy — koszt i wymagany poziom podaje serwer.");
        // Routes are separated by '|'. Each one is a name, then after the first comma its fields,
        // re-joined with semicolons for WorldModel.values and read as cost and level. Empty names
        // are skipped.
        for (String route : world.ui.raw(GamePacketType.FAST_TRAVEL_LIST).split("\\|")) {
            String[] r = route.split(",", 2);
            if (r[0].length() == 0) {
                continue;
            }
            Map<String, String> v = r.length > 1 ? WorldModel.values(r[1].replace(',', ';')) : new LinkedHashMap<>();
            command("Podróż: " + r[0] + " | złoto " + v.get("cost") + " | poziom " + v.get("level"),
                    GamePacketType.FAST_TRAVEL_REQUEST, r[0]);
        }
        String result = world.ui.raw(GamePacketType.FAST_TRAVEL_RESULT);
        if (result.length() > 0) {
            details(WorldModel.values(result));
        }
    }
    /**
     * Full chat history. Each message is JSON; the name falls back from characterName to username
     * to sender to "Gracz", and text that does not parse shows a placeholder row.
     */
    private void chat() {
        if (world.ui.chat.isEmpty()) {
            label("Czat jest pusty. Napisz poniżej albo naciśnij Enter w świecie.");
            return;
        }
        for (String raw : world.ui.chat) {
            String name = "Gracz";
            String message = raw;
            try {
                JsonValue j = new JsonReader().parse(raw);
                name = j.getString("characterName", j.getString("username",
                        j.getString("sender", "Gracz")));
                message = j.getString("message", "");
            } catch (RuntimeException invalid) {
                name = "Czat";
                message = "Nieczytelna wiadomość";
            }
            Table row = new Table();
            row.setBackground(skin.newDrawable("white", new Color(0.10f, 0.15f, .22f, 1)));
            row.pad(8, 10, 8, 10);
            Label who = new Label(name, skin);
            who.setColor(.93f, .80f, .42f, 1);
            Label msg = new Label(message, skin);
            msg.setWrap(true);
            msg.setColor(.96f, .94f, .90f, 1);
            row.add(who).left().row();
            row.add(msg).minWidth(0).growX().row();
            content.add(row).growX().padBottom(6).row();
        }
    }
    /**
     * Sends trimmed text as global chat; the field is cleared only after a successful send, so a
     * failed message can be sent again.
     */
    private void submit(TextField field) {
        String text = field.getText().trim();
        if (text.length() > 0 && send(GamePacketType.GLOBAL_CHAT_SEND, text)) {
            field.setText("");
            dirty = true;
        }
    }
    /**
     * Fills the five lines with the newest messages, oldest at the top. For example, with 3
     * messages the indices are -2…2, so the first two lines are hidden and emptied.
     */
    private void refreshTalk() {
        int count = world.ui.chat.size();
        for (int i = 0; i < talkLines.length; i++) {
            int index = count - talkLines.length + i;
            if (index < 0) {
                talkLines[i].setVisible(false);
                talkLines[i].setText("");
            } else {
                talkLines[i].setVisible(true);
                talkLines[i].setText(talkText(world.ui.chat.get(index)));
            }
        }
    }
    /**
     * Shows the chat lines above the joystick and minimap in world view; the
     * toggle sits beside the panel, or beside the minimap while chat is hidden.
     */
    private void placeTalk() {
        // Chat shows only over the playable world, and its toggle follows the same rule.
        boolean worldUp = world.map() != null && world.entered()
                && !overlay.isVisible() && !bag.isOpen() && !depot.isOpen();
        talk.setVisible(worldUp && !talkHidden);
        talkToggle.setVisible(worldUp);
        if (!worldUp) {
            return;
        }
        talkToggle.setText(talkHidden ? "Pokaż czat" : "Ukryj czat");
        talkToggle.setSize(safeHeight < 600 ? 70 : 92, safeHeight < 600 ? 70 : 92);
        // The panel starts 8 px above the minimap, which itself sits above the joystick.
        float base = insetBottom + 16 + stickSize + mapSize + 8;
        if (talkHidden) {
            // With chat hidden the toggle sits right of the minimap, at the minimap's bottom.
            talkToggle.setPosition(insetLeft + 12 + mapSize + 8, insetBottom + 16 + stickSize);
            return;
        }
        // Panel width is the safe width minus 168, clamped to 200–380 px.
        float talkW = Math.min(380, Math.max(200, safeWidth - 168));
        for (int i = 0; i < talkLines.length; i++) {
            talkLines[i].setWidth(talkW - 16);
            // Hidden lines get height 0, so a short history does not leave gaps.
            talk.getCell(talkLines[i]).width(talkW - 16).height(talkLines[i].isVisible() ? talkLines[i].getPrefHeight() : 0);
        }
        // The last cell is the input row; it gets the same width as the lines.
        talk.getCells().peek().width(talkW - 16);
        talk.pack();
        talk.setPosition(insetLeft + 12, base);
        talkToggle.setPosition(talk.getX() + talk.getWidth() + 8, talk.getY());
    }
    /**
     * One-line chat text "name:  message", with messages over 80 characters cut to 77 plus an
     * ellipsis; text that does not parse gives a placeholder.
     */
    private static String talkText(String raw) {
        try {
            JsonValue j = new JsonReader().parse(raw);
            String name = j.getString("characterName", j.getString("username", j.getString("sender", "Gracz")));
            String message = j.getString("message", "");
            if (message.length() > 80) {
                message = message.substring(0, 77) + "…";
            }
            return name + ":  " + message;
        } catch (RuntimeException invalid) {
            return "Nieczytelna wiadomość";
        }
    }
    /**
     * Turns the on-screen joystick on or off. Touch focus is cancelled and movement flags cleared
     * first, so no direction stays stuck, then the layout is redone from the full size rebuilt out
     * of safe area and insets.
     */
    private void setJoystickEnabled(boolean enabled) {
        joystickEnabled = enabled;
        stage.cancelTouchFocus();
        touch.clear();
        stick.setVisible(enabled);
        stick.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        if (safeWidth > 0 && safeHeight > 0) {
            resize(safeWidth + insetLeft + insetRight, safeHeight + insetTop + insetBottom,
                    insetLeft, insetRight, insetTop, insetBottom);
        }
    }
    /**
     * Preview helper: scrolls the settings page down by 760 px.
     */
    void settingsPreviewBottom() {
        scroll.layout();
        scroll.setScrollY(760);
        scroll.updateVisualScroll();
    }
    /**
     * Slider from 0 to 1 in steps of 0.05. Each change applies the value, saves settings and
     * updates the percentage caption.
     */
    private void volume(final String title, float value, final Consumer<Float> set) {
        final Label caption = UiLanguage.label(title + ": " + Math.round(value * 100) + "%", skin);
        content.add(caption).growX().row();
        Slider.SliderStyle style = new Slider.SliderStyle();
        style.background = skin.newDrawable("white", new Color(.12f, .18f, .23f, 1));
        style.background.setMinHeight(8);
        style.knob = skin.newDrawable("white", Color.GOLD);
        style.knob.setMinWidth(24);
        style.knob.setMinHeight(28);
        final Slider slider = new Slider(0, 1, .05f, false, style);
        slider.setValue(value);
        content.add(slider).growX().height(40).pad(4).row();
        slider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor a) {
                set.accept(slider.getValue());
                host.settings().save();
                caption.setText(title + ": " + Math.round(slider.getValue() * 100) + "%");
            }
        });
    }
    /**
     * Settings page: key bindings, effect toggles, joystick, language, performance profile and
     * diagnostics, UI scale, zoom, login and offline previews.
     */
    private void settings() {
        final PlayerSettings settings = host.settings();
        label("Wersja klienta 0.3.0 · build 10");
        label("Sterowanie — wybierz akcję i naciśnij klawisz. Esc anuluje. Enter i Esc są zarezerwowane.");
        // Each action button shows its bound key, or a prompt while it waits for a key; the next
        // key press is caught by the stage listener.
        for (int i = 0; i < PlayerSettings.ACTIONS.length; i++) {
            final int index = i;
            action(PlayerSettings.ACTIONS[i] + ": "
                            + (bindingAction == i ? "Naciśnij klawisz…" : Input.Keys.toString(settings.keys[i])),
                    () -> {
                        bindingAction = index;
                        dirty = true;
                    });
        }
        action("Przywróć domyślne klawisze", () -> {
            bindingAction = -1;
            settings.reset();
            dirty = true;
        });
        label("Dźwięk jest wyłączony w tej wersji klienta.");
        action("Efekty walki: " + (settings.effects ? "tak" : "nie"), () -> {
            settings.effects = !settings.effects;
            settings.save();
            dirty = true;
        });
        action("Liczby obrażeń i leczenia: " + (settings.numbers ? "tak" : "nie"), () -> {
            settings.numbers = !settings.numbers;
            settings.save();
            dirty = true;
        });
        label("Ostrzeżenia obszarowe ataków pozostają widoczne. Ustawienia zapisują się automatycznie.");
        action("Joystick: " + (joystickEnabled ? "włączony" : "wyłączony"), new Runnable() {
            @Override
            public void run() {
                setJoystickEnabled(!joystickEnabled);
                dirty = true;
            }
        });
        for (final String code : UiLanguage.languages()) {
            action("Language: " + code + (UiLanguage.language().equals(code) ? " ✓" : ""), new Runnable() {
                @Override
                public void run() {
                    // After the host switches language, the selector is rebuilt without firing its
                    // listener and the page is rebuilt.
                    host.language(code);
                    navigating = true;
                    showPages(page);
                    navigating = false;
                    dirty = true;
                }
            });
        }
        final Performance perf = host.performance();
        label("Profil: " + perf.profile.label);
        for (final Performance.Profile profile : Performance.Profile.values()) {
            action(profile.label, new Runnable() {
                @Override
                public void run() {
                    perf.choose(profile);
                    dirty = true;
                }
            });
        }
        // VSync is offered only on non-mobile platforms.
        if (!perf.mobile()) {
            action("VSync: " + (perf.vsync ? "włączony" : "wyłączony"), new Runnable() {
                @Override
                public void run() {
                    perf.toggleVsync();
                    dirty = true;
                }
            });
        }
        action("Diagnostyka: " + (perf.diagnostics ? "włączona" : "wyłączona"), new Runnable() {
            @Override
            public void run() {
                perf.toggleDiagnostics();
                dirty = true;
            }
        });
        action(perf.recording() ? "Zakończ pomiar CSV" : "Rozpocznij pomiar CSV", new Runnable() {
            @Override
            public void run() {
                host.toggleRecording();
                dirty = true;
            }
        });
        action("Zapisz raport wydajności", new Runnable() {
            @Override
            public void run() {
                host.exportPerformance();
            }
        });
        label("Ruch i atak: klawisze ustawione powyżej lub przyciski ekranowe. Joystick można włączyć powyżej. Menu: Esc / Wstecz. Dotyk paneli blokuje świat.");
        action("Większy tekst i przyciski", new Runnable() {
            @Override
            public void run() {
                host.uiScale(0.10f);
            }
        });
        action("Mniejszy tekst i przyciski", new Runnable() {
            @Override
            public void run() {
                host.uiScale(-0.10f);
            }
        });
        action("Przybliż świat", new Runnable() {
            @Override
            public void run() {
                host.zoom(-0.25f);
            }
        });
        action("Oddal świat", new Runnable() {
            @Override
            public void run() {
                host.zoom(.25f);
            }
        });
        action("Logowanie / zmiana postaci", new Runnable() {
            @Override
            public void run() {
                host.login();
            }
        });
        // Offline map previews are shown unless the distribution system property is true; each one
        // closes the overlay and asks the host to load that map.
        if (!Boolean.getBoolean("elnevex.distribution")) {
            label("Podglądy offline (rozłączają sesję)");
            for (final String map : new String[]{"valoria", "rat_cave",
                    "frostpeak_mountains", "amberfang_island", "orc_dungeon_1", "orc_dungeon_2"}) {
                action(map, new Runnable() {
                    @Override
                    public void run() {
                        close();
                        host.preview(map);
                    }
                });
            }
        }
    }
    /**
     * One button per player entity in the world, sending that player's id with the given packet
     * type.
     */
    private void players(GamePacketType type, String label) {
        for (WorldModel.Entity e : world.entities()) {
            if ("player".equals(e.kind)) {
                command(label + ": " + e.name, type, e.id);
            }
        }
    }
    /**
     * Sends a trimmed name typed by the player. Names that are empty or contain ; , or = are
     * refused with a notice, and the keyboard is hidden after a send.
     */
    private void textCommand(GamePacketType type, TextField field) {
        String name = field.getText().trim();
        if (name.length() == 0 || name.indexOf(';') >= 0 || name.indexOf('=') >= 0 || name.indexOf(',') >= 0) {
            world.ui.notice = "Podaj nazwę bez znaków ; , =";
            return;
        }
        send(type, name);
        keyboardOff();
    }
    /**
     * Inventory picker row: the chosen item is prefixed with "> ", and picking one rebuilds the
     * page.
     */
    private void select(final String id, String name) {
        action((id.equals(selected) ? "> " : "") + name, new Runnable() {
            @Override
            public void run() {
                selected = id;
                dirty = true;
            }
        });
    }
    /**
     * Button that sends a fixed packet when clicked; the payload is captured when the page is
     * built.
     */
    private TextButton command(String name, final GamePacketType type, final String payload) {
        return action(name, new Runnable() {
            @Override
            public void run() {
                send(type, payload);
            }
        });
    }
    /**
     * Item caption with its quantity, for example "Miecz ×2"; the name falls back to the
     * definition id.
     */
    private static String itemName(Map<String, String> row) {
        return UiState.get(row, "name", UiState.get(row, "definition", "Przedmiot"))
                + " ×" + UiState.get(row, "quantity", "1");
    }
    /**
     * Self-check of spell slots with capture on: dragging from slot 0 to 2 must send
     * "2;CRITICAL_STRIKE", and dragging slot 2 out (-1) must send "2;". Between steps, applied
     * sheet packets and a draw keep the widgets in sync.
     */
    public void smokePassiveSpellMove() {
        world.apply(new Packet(GamePacketType.CHARACTER_SHEET,
                "spells=CRITICAL_STRIKE;activeSpells=CRITICAL_STRIKE,,"));
        open("Czary");
        stage.act(0);
        stage.draw();
        smokeSpellCapture = true;
        try {
            spellLoadout.smokeDrag(0, 2, stage);
            if (!"2;CRITICAL_STRIKE".equals(smokeSpellPayload)) {
                throw new IllegalStateException("Spell slot drag did not send expected request: "
                        + smokeSpellPayload);
            }
            world.apply(new Packet(GamePacketType.CHARACTER_SHEET,
                    "activeSpells=,,CRITICAL_STRIKE"));
            refresh();
            stage.act(0);
            stage.draw();
            smokeSpellPayload = "";
            spellLoadout.smokeDrag(2, -1, stage);
            if (!"2;".equals(smokeSpellPayload)) {
                throw new IllegalStateException("Spell removal drag did not send expected request: "
                        + smokeSpellPayload);
            }
            world.apply(new Packet(GamePacketType.CHARACTER_SHEET, "activeSpells=,,"));
            refresh();
            stage.act(0);
            stage.draw();
        } finally {
            smokeSpellCapture = false;
        }
    }
    /**
     * Self-check: dragging an inactive spell (-1) to slot 1 must send "1;CRITICAL_STRIKE".
     */
    public void smokePassiveSpellActivate() {
        smokeSpellCapture = true;
        smokeSpellPayload = "";
        try {
            spellLoadout.smokeDrag(-1, 1, stage);
            if (!"1;CRITICAL_STRIKE".equals(smokeSpellPayload)) {
                throw new IllegalStateException("Spell activation drag did not send expected request: "
                        + smokeSpellPayload);
            }
            world.apply(new Packet(GamePacketType.CHARACTER_SHEET,
                    "activeSpells=,CRITICAL_STRIKE,"));
            refresh();
            stage.act(0);
            stage.draw();
        } finally {
            smokeSpellCapture = false;
        }
    }
    /**
     * Spell loadout sized to the safe width minus 32, at most 560 px.
     */
    private void spells() {
        content.add(spellLoadout.build(Math.min(560, safeWidth - 32))).growX().minWidth(0).row();
    }
    /**
     * Preview helper: opens the specialization page with a caption notice.
     */
    void previewSpecialization() {
        open("Specjalizacja");
        world.ui.notice = "Drzewko specjalizacji — podgląd";
    }
    /**
     * Casts the given specialization slot at the current combat target, or at
     * the nearest living monster when no target is set.
     */
    private void castSpecialization(int slot) {
        // With no combat target, the nearest living monster by straight-line distance is used;
        // with none at all an empty target is sent.
        String target = host.combatTarget();
        if (target == null || target.isEmpty()) {
            double nearest = Double.MAX_VALUE;
            for (WorldModel.Entity e : world.entities()) {
                if ("monster".equals(e.kind) && e.hp > 0) {
                    double d = Math.hypot(e.x - world.x(), e.y - world.y());
                    if (d < nearest) {
                        nearest = d;
                        target = e.id;
                    }
                }
            }
        }
        send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";" + (target == null ? "" : target));
    }
  /**
   * Specialization page. A talent preview with confirm or discard comes first; then school choices
   * while none is chosen, or the talent grid, skill buttons, teacher lesson and reset.
   */
  private void specialization() {
    if (!world.ui.talentPreview.isEmpty()) {
      Map<String, String> preview = world.ui.talentPreview;
      label("Podgląd talentu: " + UiState.get(preview, "name",
          UiState.get(world.ui.character,
              "talent_" + preview.get("talent") + "_name", "Talent")));
      label("Atak " + preview.get("beforeAttack") + " -> " + preview.get("afterAttack")
          + " · HP " + preview.get("beforeHp") + " -> " + preview.get("afterHp"));
      label("Pancerz " + preview.get("beforeArmor") + " -> " + preview.get("afterArmor")
          + " · Zasięg " + preview.get("beforeRange") + " -> " + preview.get("afterRange"));
      label("Odnowienie pierwszej zdolności: "
          + number(preview.get("beforeCooldown")) / 1000.0 + " s -> "
          + number(preview.get("afterCooldown")) / 1000.0 + " s");
      label(UiState.get(preview, "description", ""));
      label("Podgląd nie uwzględnia chwilowych wzmocnień. Potwierdzenie wydaje jeden punkt. "
          + "Podgląd wygasa po minucie lub zmianie postaci.");
      command("Zatwierdź talent", GamePacketType.SPECIALIZATION_REQUEST,
          "confirm;" + preview.get("token"));
      action("Odrzuć podgląd", new Runnable() {
        public void run() {
          world.ui.talentPreview.clear();
          dirty = true;
        }
      });
    }
    label("Próba kierunku: porozmawiaj ze strażnikiem i wybierz Zadania. "
        + "Skuteczne używanie zdolności daje tytuł oraz biegłość.");
    action("Zadania nauczyciela", new Runnable() {
      public void run() {
        npc = "";
        open("Zadania");
      }
    });
    final Map<String, String> c = world.ui.character;
    String choice = UiState.get(c, "specialization", "NONE");
    label("Specjalizacja od poziomu 10. Wybór i reset: u strażnika-nauczyciela w mieście startowym.");
    label(UiState.get(c, "specialName", "Brak specjalizacji")
        + " · Punkty: " + UiState.get(c, "specialPoints", "0")
        + " · Wydane: " + UiState.get(c, "specialSpent", "0"));
    label("Biegłość " + UiState.get(c, "specialMastery", "1")
        + "/10 · Doświadczenie: " + UiState.get(c, "specialXP", "0"));
    // Without a school, only the offered choices are listed and the method returns before the
    // talent grid.
    if ("NONE".equals(choice)) {
      for (String id : UiState.get(c, "specialChoices", "").split(",")) {
        if (!id.isEmpty()) {
          command("Wybierz: " + UiState.get(c, "specialChoice_" + id + "_name", id),
              GamePacketType.SPECIALIZATION_REQUEST, "choose;" + id);
        }
      }
      return;
    }
    label("Rozwinięcie na poziomie 20: "
        + UiState.get(c, "specialVocationName", ""));
    Table grid = new Table();
    // One column below 700 px safe width, two otherwise; each card count that divides by the
    // column count ends a row.
    int columns = safeWidth < 700f ? 1 : 2;
    int index = 0;
    for (String id : new String[] {"POWER", "ENDURANCE", "FOCUS",
        "SKILL_ONE", "SKILL_TWO", "MASTERY", "GEAR", "CAPSTONE"}) {
      String key = "talent_" + id;
      int rank = number(c.get(key + "_rank"));
      int max = number(c.get(key + "_max"));
      int require = number(c.get(key + "_require"));
      String name = UiState.get(c, key + "_name", id);
      String description = UiState.get(c, key + "_description", "");
      Table card = new Table();
      card.setBackground(skin.newDrawable("white", new Color(0.12f, 0.19f, 0.27f, 1f)));
      card.pad(8f);
      Label heading = UiLanguage.label(name + " · " + rank + "/" + max, skin);
      heading.setWrap(true);
      card.add(heading).colspan(2).growX().minWidth(0f).height(48f).row();
      Label requirement = UiLanguage.label(
          "Wymaga " + require + " wydanych punktów", skin);
      requirement.setFontScale(0.8f);
      card.add(requirement).colspan(2).left().row();
      TextButton learn = add(card, rank < max ? "Podgląd" : "Maksimum",
          new Runnable() {
            public void run() {
              send(GamePacketType.SPECIALIZATION_REQUEST, "preview;" + id);
            }
          });
      // Preview needs a rank below max, a free point, and at least the required number of spent
      // points.
      learn.setDisabled(rank >= max
          || number(c.get("specialPoints")) <= 0
          || number(c.get("specialSpent")) < require);
      add(card, "Opis", new Runnable() {
        public void run() {
          Dialog d = new Dialog("Talent", skin);
          Label body = UiLanguage.label(description, skin);
          body.setWrap(true);
          d.getContentTable().add(body).width(Math.min(440f, safeWidth - 60f)).pad(12f);
          d.button("Zamknij").show(stage);
        }
      });
      grid.add(card).growX().uniformX().minWidth(0f).pad(4f);
      if (++index % columns == 0) {
        grid.row();
      }
    }
    content.add(grid).growX().row();
    for (int i = 0; i < 2; i++) {
      final int slot = i;
      label(UiState.get(c, "specSkill" + i + "_name", "Zdolność") + ": "
          + UiState.get(c, "specSkill" + i + "_description", ""));
      if ("true".equals(c.get("specSkill" + i + "_unlocked"))) {
        // Using a skill from the page casts at the target or the nearest monster, then closes the
        // overlay.
        action("Użyj zdolności " + (i + 1), new Runnable() {
          public void run() {
            castSpecialization(slot);
            close();
          }
        });
      }
    }
    label("Próba nauczyciela: " + UiState.get(c, "specialLesson", "Nieprzyjęta")
        + ". Pokonaj 8 przeciwników dających minimum 25 XP. Nagroda: 500 "
        + "biegłości i 75 złota.");
    command("Przyjmij próbę", GamePacketType.SPECIALIZATION_REQUEST, "lesson;");
    command("Odbierz trening", GamePacketType.SPECIALIZATION_REQUEST, "claim;");
    action("Resetuj specjalizację — 100 złota", new Runnable() {
      public void run() {
        // Reset asks for confirmation; only the true button sends "reset;".
        new Dialog("Reset specjalizacji", skin) {
          @Override protected void result(Object value) {
            if (Boolean.TRUE.equals(value)) {
              send(GamePacketType.SPECIALIZATION_REQUEST, "reset;");
            }
          }
        }.text("Za 100 złota zwrócisz punkty i usuniesz specjalizację oraz powołanie. "
            + "Biegłość i odnowienia zostają.").button("Resetuj", Boolean.TRUE)
            .button("Anuluj", Boolean.FALSE).show(stage);
      }
    });
  }
  // Lists the row's entries, skipping specialization, spell and internal keys.
  private void details(Map<String, String> row) {
    // Values go through rawLabel, so only the caption is translated.
    for (Map.Entry<String, String> e : row.entrySet()) {
      if (!e.getKey().startsWith("fight") && !e.getKey().startsWith("rune")
          && !e.getKey().startsWith("gathering") && !e.getKey().startsWith("training")
          && !e.getKey().startsWith("special") && !e.getKey().startsWith("talent_")
          && !e.getKey().startsWith("specSkill") && !e.getKey().startsWith("specialChoice_")
          && !e.getKey().equals("specialChoices") && !e.getKey().startsWith("spell_")
          && !e.getKey().equals("spells") && !e.getKey().equals("activeSpells")
          && !e.getKey().startsWith("selectClass") && !e.getKey().startsWith("selectVocation")
          && !e.getKey().equals("id") && !e.getKey().equals("npc") && !e.getKey().equals("skill")
          && !e.getKey().equals("selfItem") && !e.getKey().equals("partnerItem")) {
        rawLabel(UiLanguage.text(caption(e.getKey())) + ": " + e.getValue());
      }
    }
  }
  /**
   * Translates known keys with the two parallel arrays, so keys[i] matches names[i]; unknown keys
   * come back unchanged.
   */
  private static String caption(String key) {
    if ("earnedTitles".equals(key)) {
      return "Zdobyte tytuły";
    }
    if ("class".equals(key) || "className".equals(key)) {
      return "Profesja";
    }
    if ("vocation".equals(key) || "vocationName".equals(key)) {
      return "Powołanie";
    }
    String[] keys = {"name", "description", "quantity", "attack", "armor", "durability",
        "maxDurability", "level", "experience", "gold", "hp", "maxHp", "state",
        "progress", "required", "ready", "ingredients", "outputName", "className",
        "classDescription", "range", "minDamage", "maxDamage", "treasury", "members", "rank"};
    String[] names = {"Nazwa", "Opis", "Ilość", "Atak", "Pancerz", "Trwałość",
        "Maks. trwałość", "Poziom", "Doświadczenie", "Złoto", "Zdrowie",
        "Maks. zdrowie", "Stan", "Postęp", "Wymagane", "Gotowe", "Składniki", "Wynik",
        "Profesja", "Opis profesji", "Zasięg", "Min. obrażenia", "Maks. obrażenia",
        "Skarbiec", "Członkowie", "Ranga"};
    for (int i = 0; i < keys.length; i += 1) {
      if (keys[i].equals(key)) {
        return names[i];
      }
    }
    return key;
  }
  /**
   * Wrapping label without translation, for server values.
   */
  private void rawLabel(String text) {
    Label label = new Label(text, skin);
    label.setWrap(true);
    content.add(label).minWidth(0f).growX().row();
  }
  /**
   * Wrapping label passed through UiLanguage.
   */
  private void label(String text) {
    Label label = UiLanguage.label(text, skin);
    label.setWrap(true);
    content.add(label).minWidth(0f).growX().row();
  }
  /**
   * Full-width wrapping content button, always on its own row.
   */
  private TextButton action(String text, Runnable action) {
    TextButton b = add(content, text, action);
    b.getLabel().setWrap(true);
    content.getCell(b).minWidth(0f).growX();
    content.row();
    return b;
  }
  /**
   * HUD button at 92 px square; it is kept in hudButtons so resize() can shrink it and dispose()
   * can free it.
   */
  private ActionButton addHud(Table table, String caption, String icon, Runnable action) {
    ActionButton button = addAction(table, caption, icon, action);
    hudButtons.add(button);
    table.getCell(button).size(92f).padRight(4f);
    return button;
  }
  /**
   * Icon button with a default 100 × 94 px cell; callers change the cell size.
   */
  private ActionButton addAction(Table table, String caption, String icon, Runnable action) {
    ActionButton button = new ActionButton(skin, caption, icon);
    button.addListener(new ChangeListener() {
      public void changed(ChangeEvent e, Actor actor) {
        action.run();
      }
    });
    table.add(button).width(100f).height(94f).pad(3f);
    return button;
  }
  /**
   * Plain button added to any table, at least 72 × 48 px.
   */
  private TextButton add(Table table, String text, Runnable action) {
    TextButton b = UiLanguage.button(text, skin);
    b.addListener(new ChangeListener() {
      public void changed(ChangeEvent e, Actor actor) {
        action.run();
      }
    });
    table.add(b).height(48f).minWidth(72f).pad(3f);
    return b;
  }
  /**
   * Labelled text field that restores its draft by id; each edit is saved back to drafts. Numeric
   * fields accept digits only, up to 128 characters.
   */
  private TextField field(String id, String title, String fallback, boolean numeric) {
    label(title);
    final TextField f = new TextField(drafts.containsKey(id) ? drafts.get(id) : fallback, skin);
    f.setMaxLength(128);
    if (numeric) {
      f.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
    }
    f.addListener(new ChangeListener() {
      public void changed(ChangeEvent e, Actor a) {
        drafts.put(id, f.getText());
      }
    });
    content.add(f).height(48f).growX().row();
    return f;
  }
  /**
   * Parses an integer and gives 0 for null, non-numeric or out-of-range text, so missing server
   * fields read as 0.
   */
  private static int number(String value) {
    try {
      return Integer.parseInt(value);
    } catch (RuntimeException e) {
      return 0;
    }
  }
  /**
   * Self-check of the inspector: with a fake sheet for the first player, the window must not block
   * the world or open the overlay, and must stay within 320 × 360 px.
   */
  void smokeInspector() {
    for (WorldModel.Entity e : world.entities()) {
      if ("player".equals(e.kind)) {
        inspectPlayer(e);
        Map<String, String> sheet = new LinkedHashMap<String, String>();
        sheet.put("name", e.name);
        sheet.put("level", "12");
        sheet.put("hp", "65");
        sheet.put("maxHp", "100");
        sheet.put("class", "HUNTER");
        sheet.put("vocation", "NONE");
        sheet.put("minDamage", "8");
        sheet.put("maxDamage", "14");
        sheet.put("armor", "7");
        sheet.put("range", "5");
        world.ui.inspectedPlayers.put(e.id, sheet);
        update();
        if (blocked() || overlay.isVisible() || inspector.getWidth() > 320f || inspector.getHeight() > 360f) {
          throw new IllegalStateException("Inspection is not a compact nonmodal window");
        }
        return;
      }
    }
    throw new IllegalStateException("No player for inspection smoke");
  }
  // Self-check: the joystick and the action buttons must take separate pointers.
  void smokeTouchRouting() {
    // The joystick state is restored in finally whatever the check's result.
    boolean previous = joystickEnabled;
    setJoystickEnabled(true);
    try {
      close();
      update();
      controls.validate();
      // Presses at 90% of the stick's width, which is past the 0.25 dead zone, so pointer 0 must
      // set right.
      Vector2 joystick = stage.stageToScreenCoordinates(stick.localToStageCoordinates(
          new Vector2(stick.getWidth() * 0.90f, stick.getHeight() * 0.50f)));
      if (!stage.touchDown((int) joystick.x, (int) joystick.y, 0, 0) || !touch.right) {
        throw new IllegalStateException("Joystick did not capture pointer 0");
      }
      Vector2 attack = stage.stageToScreenCoordinates(attackButton.localToStageCoordinates(
          new Vector2(attackButton.getWidth() / 2f, attackButton.getHeight() / 2f)));
      // A second pointer on the attack button must be accepted while the stick is still held.
      if (!stage.touchDown((int) attack.x, (int) attack.y, 1, 0)) {
        throw new IllegalStateException("Attack did not capture pointer 1");
      }
      stage.touchUp((int) attack.x, (int) attack.y, 1, 0);
      for (int slot = 0; slot < specializationButtons.length; slot += 1) {
        if (specializationButtons[slot].isVisible()) {
          ActionButton button = specializationButtons[slot];
          Vector2 skill = stage.stageToScreenCoordinates(button.localToStageCoordinates(
              new Vector2(button.getWidth() / 2f, button.getHeight() / 2f)));
          if (!stage.touchDown((int) skill.x, (int) skill.y, 1, 0)) {
            throw new IllegalStateException("Specialization did not capture pointer 1");
          }
          stage.touchUp((int) skill.x, (int) skill.y, 1, 0);
          // Pressing a visible specialization must choose its slot and must not stop the
          // joystick's movement.
          if (world.ui.attackSpecialization != slot || !touch.right) {
            throw new IllegalStateException("Specialization icon lost selection or movement");
          }
        }
      }
      if (!touch.right) {
        throw new IllegalStateException("Second pointer cancelled movement");
      }
      open("Czat");
      // Opening a page must clear movement, block the world and report any screen point as UI.
      if (touch.right || !blocked() || !hitUi(2, 2)) {
        throw new IllegalStateException("Modal input leaked to the world");
      }
      stage.touchUp((int) joystick.x, (int) joystick.y, 0, 0);
      close();
    } finally {
      setJoystickEnabled(previous);
    }
  }
  /**
   * Screen point at the centre of the attack button (slot < 0) or of a specialization button.
   */
  Vector2 smokeActionPoint(int slot) {
    ActionButton b = slot < 0 ? attackButton : specializationButtons[slot];
    return stage.stageToScreenCoordinates(b.localToStageCoordinates(
        new Vector2(b.getWidth() / 2f, b.getHeight() / 2f)));
  }
  /**
   * Screen point at the centre of the first monster row; it throws when no row is visible.
   */
  Vector2 smokeMonsterPoint() {
    TextButton button = monsterTargets.smokeFirst();
    if (button == null) {
      throw new IllegalStateException("No visible monster row");
    }
    monsterTargets.validate();
    return stage.stageToScreenCoordinates(button.localToStageCoordinates(
        new Vector2(button.getWidth() / 2f, button.getHeight() / 2f)));
  }
}
