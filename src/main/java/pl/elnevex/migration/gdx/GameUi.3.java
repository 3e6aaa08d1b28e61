package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.ClientSession;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    public interface Host {
        PlayerSettings settings();
        default String runeAimHint() { return ""; }
        default void castRune(int slot) {}
        default boolean cancelRune() { return false; }
        default String combatTarget() { return ""; }
        default void selectMonster(String id) {}
        void language(String language);
        ClientSession session();
        void clearInput();
        void attack();
        void interact();
        void login();
        void preview(String character);
        void zoom(float step);
        void uiScale(float percent);
        Performance performance();
        void exportPerformance();
        void toggleRecording();
    }
    private final Stage stage;
    private final Skin skin;
    private final WorldModel world;
    private final Actions touch;
    private final Host host;
    private final WorldScene scene;
    private final BagPanel bag;
    private CombatRuneBar combatRuneBar;
    private Label combatFeedback;
    /**
     * -1 means no key binding is in progress. Otherwise this is the index of the action waiting
     * for its next key press.
     */
    private int bindingAction = -1;
    private final Table placementBar = new Table();
    private Label placementHint;
    private final DepotPanel depot;
    private final Table hud = new Table(), controls = new Table(), overlay = new Table(), window = new Table(), content = new Table();
    private final ScrollPane scroll;
    private final SelectBox<String> pages;
    private final Label health;
    private final Label notice;
    public final Label status;
    public final Label metrics;
    private Table header;
    private final Drawable dimOverlay, startupOverlay, panelBackground, clearBackground;
    private String inspected = "";
    private ActionButton menuButton, backpackButton, journalButton;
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
    /**
     * The text is stacked over the bar, and the whole meter ignores touches so taps pass through
     * to the HUD behind.
     */
    private Stack meter(ProgressBar bar, Label text) {
        Stack stack = new Stack();
        stack.add(bar);
        stack.add(text);
        stack.setTouchable(Touchable.disabled);
        return stack;
    }
    /**
     * Both the background and the fill have a minimum height of 22 so the bar fills its 24-high
     * cell. The range is 0..1, so callers pass a fraction such as hp / maxHp.
     */
    private ProgressBar progress(Color color) {
        ProgressBar.ProgressBarStyle style = new ProgressBar.ProgressBarStyle();
        style.background = skin.newDrawable("white", new Color(0.06f, 0.08f, 0.12f, 0.95f));
        style.background.setMinHeight(22);
        style.knobBefore = skin.newDrawable("white", color);
        style.knobBefore.setMinHeight(22);
        return new ProgressBar(0, 1, 0.001f, false, style);
    }
    public void inspectPlayer(WorldModel.Entity player) {
        // Any open menu is closed first so the inspector isn't stacked under it. The cached sheet
        // for this player is dropped, so the placeholder shows until a fresh answer to the request
        // below arrives.
        close();
        inspected = player.id;
        world.ui.inspectedPlayers.remove(inspected);
        inspectionText.setText("Pobieranie statystyk…");
        inspector.setVisible(true);
        // Brought to front because panels added later in the constructor would otherwise draw over
        // it.
        inspector.toFront();
        placeInspector();
        send(GamePacketType.CHARACTER_SHEET_REQUEST, inspected);
    }
    /**
     * Does nothing until the constructor has built the inspector's label, so calls made during
     * layout before then are safe.
     */
    private void placeInspector() {
        if (inspectionText == null) return;
        // Fits the inspector to the safe area with an 8-unit margin on each side, clamped to
        // 160..320 wide and 120..360 high. For example, a safe width of 300 gives 284, and 600
        // gives 320. It is then centred inside the insets.
        float width = Math.min(320f, Math.max(160f, safeWidth - 16f));
        float height = Math.min(360f, Math.max(120f, safeHeight - 16f));
        inspector.setSize(width, height);
        inspector.setPosition(insetLeft + (safeWidth - width) / 2f, insetBottom + (safeHeight - height) / 2f);
    }
    private boolean shopBuy = true;
    /**
     * -1 means nothing has been seen yet.
     */
    private long seen = -1;
    private boolean navigating;
    private boolean dirty;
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
    private final Label[] talkLines = new Label[5];
    private final ActionButton talkToggle;
    private boolean talkHidden = true;
    private boolean joystickEnabled;
    private float stickSize = 0, mapSize = 120, safeWidth, safeHeight, insetLeft, insetRight, insetTop, insetBottom;
    private final Vector2 point = new Vector2();
    private boolean smokeQuickCapture;
    private int smokeQuickCount;
    private GamePacketType smokeQuickType;
    private String smokeQuickPayload;
    private boolean smokeSpellCapture;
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
        add(inspector, "X", () -> inspector.setVisible(false));
        inspector.row();
        inspectionText = new Label("", uiSkin);
        inspectionText.setWrap(true);
        inspector.add(new ScrollPane(inspectionText, uiSkin)).colspan(2).grow().row();
        add(inspector, "Odśwież", () -> send(GamePacketType.CHARACTER_SHEET_REQUEST, inspected));
        inspector.setVisible(false);
        scene2d.addActor(inspector);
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
        backpackButton = addHud(menuBar, "B · Plecak", "backpack", () -> { if (bag.isOpen()) bag.hide(); else showBag(); });
        addHud(menuBar, "Czat", "chat", () -> open("Czat"));
        hpProgress = progress(new Color(0.20f, 0.72f, 0.28f, 1f));
        xpProgress = progress(new Color(0.16f, 0.42f, 0.92f, 1f));
        hpText = UiLanguage.label("HP ? / ?", uiSkin);
        xpText = UiLanguage.label("EXP ? / ?", uiSkin);
        hpText.setAlignment(1);
        xpText.setAlignment(1);
        hpMeter = meter(hpProgress, hpText);
        xpMeter = meter(xpProgress, xpText);
        combatRuneBar = new CombatRuneBar(uiSkin, model, renderer, slot -> controller.castRune(slot));
        scene2d.addActor(combatRuneBar);
        spellBar = new SpellBar(model, uiSkin, () -> open("Czary"));
        scene2d.addActor(spellBar);
        // Changing a passive slot sends "slot;skill" to the server and marks the UI dirty so the
        // menu page is rebuilt.
        spellLoadout = new SpellLoadout(uiSkin, model, spellBar, (slot, skill) -> send(GamePacketType.PASSIVE_SPELL_SLOT_REQUEST, slot + ";" + skill), () -> dirty = true);
        levelText = new Label("Lv. ?", uiSkin);
        levelText.setColor(1f, 0.86f, 0.46f, 1f);
        hpRow.add(hpMeter).width(220).height(24);
        hpRow.add(levelText).minWidth(52).padLeft(8).left();
        hud.add(menuBar).left().row();
        // The system property wins over the environment variable, which wins over DEV. The value
        // is upper-cased, so "test" and "TEST" both get the test colour, and anything other than
        // DEV or TEST gets the green colour.
        String environment = System.getProperty("elnevex.environment", System.getenv().getOrDefault("PORTABLE_ISLANDS_CLIENT_ENV", "DEV")).toUpperCase(java.util.Locale.ROOT);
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
        stick.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                // The knob is read as -1..1 on each axis. Past a quarter of its travel it also
                // sets the digital direction flags, so the stick drives both analog and key-style
                // movement. For example, x = 0.3 sets right, and x = -0.2 sets neither left nor
                // right.
                touch.analogX = stick.getKnobPercentX();
                touch.analogY = stick.getKnobPercentY();
                touch.left = touch.analogX < -.25;
                touch.right = touch.analogX > .25;
                touch.up = touch.analogY > .25;
                touch.down = touch.analogY < -.25;
            }
        });
        // The stick starts hidden, untouchable and sized 0. Layout code is expected to resize it
        // and turn it on when the joystick is enabled.
        stick.setVisible(false);
        stick.setTouchable(Touchable.disabled);
        controls.add(stick).size(0).left().bottom();
        controls.add().expandX();
        Table buttons = new Table();
        interactButton = addAction(buttons, "Użyj / NPC", "interact", controller::interact);
        buttons.row();
        // Tapping attack only resets the chosen specialization to -1 (plain attack) when no
        // blocking UI is up; it sends nothing itself.
        attackButton = addAction(buttons, "Atak", "attack", () -> { if (!blocked()) world.ui.attackSpecialization = -1; });
        buttons.row();
        for (int slot = 0; slot < 2; slot++) {
            int specialization = slot;
            specializationButtons[slot] = addAction(buttons, "Zdolność " + (slot + 1), "special" + slot, () -> quickSkill(specialization));
            buttons.row();
        }
        controls.add(buttons).right();
        minimap = new MapOverview(world, uiSkin, true);
        scene2d.addActor(minimap);
        // Target taps are ignored while a blocking UI is up.
        monsterTargets = new MonsterTargets(uiSkin, model, renderer, id -> { if (!blocked()) controller.selectMonster(id); });
        scene2d.addActor(monsterTargets);
        zoomBar.setTouchable(Touchable.childrenOnly);
        zoomBar.setVisible(false);
        // A negative step zooms in: "+" passes -0.2 and "-" passes +0.2.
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
        // Both chat fields cap input at 256 characters.
        say.setMaxLength(256);
        Table sayRow = new Table();
        sayRow.add(say).minWidth(0).growX().height(40);
        TextButton add = add(sayRow, "Wyślij", () -> submit(say));
        sayRow.getCell(add).height(40).minWidth(84);
        talk.add(sayRow).growX().row();
        talkToggle = new ActionButton(uiSkin, "Pokaż czat", "chat");
        talkToggle.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                talkHidden = !talkHidden;
                // Hiding chat while its field has focus also drops keyboard focus, so typing
                // doesn't go on into a hidden field.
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
        // The overlay is touchable across the whole screen behind the menu window.
        overlay.setTouchable(Touchable.enabled);
        // Swallow touches so they don't reach the world behind the open menu.
        overlay.addListener(new InputListener() { @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; } });
        window.setBackground(panelBackground);
        window.pad(12);
        header = new Table();
        pages = new SelectBox<>(uiSkin);
        pages.setItems(UiLanguage.texts(MENU));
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
        // Only vertical scrolling is allowed and overscroll is off, so content rows grow to the
        // window width instead of widening the pane.
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        window.add(scroll).grow().row();
        chatMessage = new TextField("", uiSkin);
        chatMessage.setMessageText(UiLanguage.text("Wiadomość globalna..."));
        chatMessage.setMaxLength(256);
        composer.add(chatMessage).minWidth(0).growX().height(48);
        add(composer, "Wyślij", () -> submit(chatMessage));
        // The composer row starts at height 0 and hidden; it only takes space once a page that
        // needs it makes it visible.
        window.add(composer).growX().height(0).row();
        composer.setVisible(false);
        // The notice is capped at two short lines of height, so long messages can't push the
        // footer off screen.
        window.add(notice).growX().minHeight(24).maxHeight(44).row();
        // Refresh asks the server for the current page again and also marks the page for rebuild,
        // so local state is redrawn even before the reply arrives.
        add(footer, "Odśwież", () -> { requestPage(); dirty = true; });
        add(footer, "Gotowe / ukryj klawiaturę", this::keyboardOff);
        window.add(footer).growX();
        overlay.add(window).grow();
        scene2d.addActor(overlay);
        overlay.setVisible(false);
        placementBar.setFillParent(true);
        placementBar.bottom().padBottom(20);
        placementBar.setTouchable(Touchable.childrenOnly);
        placementHint = UiLanguage.label("Kliknij podłogę · R: obrót · Esc: anuluj", uiSkin);
        placementHint.setWrap(true);
        placementBar.add(placementHint).width(220).colspan(2).row();
        add(placementBar, "Obróć", () -> world.ui.placement.rotate());
        add(placementBar, "Anuluj", () -> world.ui.placement.clear());
        scene2d.addActor(placementBar);
        placementBar.setVisible(false);
        scene2d.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Placement keys only apply when no blocking UI is up. Otherwise R and Escape fall
                // through to binding, chat and dismissal handling.
                if (world.ui.placement.active() && !blocked()) {
                    if (keycode == Input.Keys.R) { world.ui.placement.rotate(); return true; }
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) { world.ui.placement.clear(); return true; }
                }
                // While a key is being bound, every key is swallowed here, so movement and
                // shortcuts never fire mid-binding. Escape or Back abandons the binding without
                // saving.
                if (bindingAction >= 0) {
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                        bindingAction = -1; dirty = true; return true;
                    }
                    // A refused key leaves bindingAction set, so the next key press tries again
                    // for the same action.
                    if (controller.settings().bind(bindingAction, keycode)) {
                        bindingAction = -1; world.ui.notice = "Zapisano klawisz";
                    } else world.ui.notice = "Klawisz zajęty lub zarezerwowany";
                    dirty = true; return true;
                }
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    Actor focus = scene2d.getKeyboardFocus();
                    // Enter inside either chat field sends that field's text instead of moving
                    // focus.
                    if (focus == say || focus == chatMessage) { submit((TextField) focus); return true; }
                    // Enter only focuses the in-world chat field when the chat strip is shown, no
                    // panel is open, the world has been entered and no other text field has focus.
                    if (!talkHidden && !overlay.isVisible() && !bag.isOpen() && !depot.isOpen() && world.entered() && !(focus instanceof TextField)) {
                        scene2d.setKeyboardFocus(say);
                        Gdx.input.setOnscreenKeyboardVisible(true);
                        return true;
                    }
                }
                // Only Escape and Back reach the dismissal chain below; every other key not
                // consumed above returns false so other listeners still see it.
                if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) return false;
                // An aimed rune is cancelled before anything else closes, so Escape while aiming
                // never also closes a panel or opens the menu.
                if (controller.cancelRune()) return true;
                // Dismissal runs in a fixed order: text focus, inspector, menu overlay, depot,
                // bag. Each press closes only the topmost, and Escape with nothing open opens the
                // menu.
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
        // Catching Back keeps Android from closing the app, so Back can follow the same dismissal
        // chain as Escape.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
    }
}
