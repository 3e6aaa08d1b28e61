/*
 * Runs a libGDX game client. create builds the camera, skin, scene and a scene2d login flow. Each
 * render turns keys and touches into movement intents, updates the server link, steers hunting and
 * object use, advances a fixed-step simulation and draws. Login chains HTTP calls (version,
 * credentials with optional MFA, character list), and their callbacks are dropped once a shared
 * generation counter moves on; entering a character starts the socket session and leaves offline
 * mode. Offline, loadDemo fills the same WorldModel from bundled maps by applying protocol
 * packets. Frame-numbered scripts stage previews, take screenshots, check invariants and exit.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.Approach;
import pl.elnevex.migration.core.ClientSession;
import pl.elnevex.migration.core.FixedStepLoop;
import pl.elnevex.migration.core.FreeWalk;
import pl.elnevex.migration.core.Packet;
import pl.elnevex.migration.core.QuickActions;
import pl.elnevex.migration.core.ReconnectController;
import pl.elnevex.migration.core.TileBounds;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldEffects;
import pl.elnevex.migration.core.WorldMap;
import pl.elnevex.migration.core.WorldModel;

/**
 * libGDX calls create once, then resize and render on the render thread, with pause and resume
 * around backgrounding and dispose at shutdown. Most fields below stay null until create, which is
 * why resize, desktopFocus and the login helpers check for null before touching widgets.
 */
public final class PortableGame extends ApplicationAdapter {

    /**
     * Launch settings, changed in place. create, restoreMobileSettings and the UI scale callback
     * overwrite uiScale, and create clears startInLogin for model previews, so later reads see the
     * adjusted values.
     */
    private final ClientOptions options;
    /**
     * Loaded in create. It supplies the saved UI scale, the effect and number toggles, the audio
     * volumes and the key bindings that render reads by index: 0 to 3 movement, 4 attack, 5
     * interact, 6 and 7 quick skills, 8 potion, 9 and 10 panels, 11 and 12 rune slots.
     */
    private final PlayerSettings playerSettings = new PlayerSettings();

    private Music ambience;
    private String ambienceRegion = "";
    private Sound hitSound;

    private void updateRealmAmbience(String mapId) {}
    private int lastAudioHp = -1;

    /**
     * The single world state shared by the simulation tick, scene drawing, GameUi and the
     * ReconnectController, which receives it at construction. Offline previews write into it
     * through apply with hand-built packets.
     */
    private final WorldModel world = new WorldModel();
    /**
     * Movement intents for the local player. render clears the direction flags every frame and
     * rebuilds them from touch and keyboard. The goal, halt and hold state set by aim, beginUse
     * and steerHunt persists across frames until something clears it explicitly.
     */
    private final Actions actions = new Actions();
    /**
     * Written by the on-screen controls of GameUi, which receives this object, and copied into
     * actions each frame. The copy happens only while the window is focused and no text field or
     * blocking panel holds input.
     */
    private final Actions touch = new Actions();
    /**
     * Id of the monster being auto-pursued, or null when not hunting. clearInput leaves it alone,
     * so callers that want a full reset null it themselves. steerHunt drops it when the target is
     * gone or dead.
     */
    private String huntId;
    /**
     * Current session from the ReconnectController. It is null in offline preview, while paused
     * and after logout. render re-reads it after each connection update and resets input when the
     * instance changes.
     */
    private ClientSession session;
    /**
     * The transport factory opens a socket with the TLS flag from options. The ticket source asks
     * the API at whatever address the login field holds when a reconnect requests a ticket. It
     * hands back the "token" field of the reply, or an empty string when that field is missing.
     */
    private final ReconnectController connection = new ReconnectController(world, new ReconnectController.Factory() {
        @Override public pl.elnevex.migration.core.GameTransport create() { return new pl.elnevex.migration.core.SocketTransport(options.tls); }
    }, new ReconnectController.TicketSource() {
        @Override public void request(String apiToken, String id, final ReconnectController.TicketCallback callback) {
            HttpLogin.ticket(api.getText().trim(), apiToken, id, new HttpLogin.Callback() {
                @Override public void success(JsonValue data) { callback.success(data.getString("token", "")); }
                @Override public void failure(String error) { callback.failure(error); }
            });
        }
    });

    /**
     * The camera has y pointing down (setToOrtho(true)). The viewport maps 64 screen pixels to one
     * world unit before zoom, so camera.unproject yields positions whose floor is the tile index.
     */
    private OrthographicCamera camera;
    private com.badlogic.gdx.utils.viewport.ScreenViewport viewport;
    private SpriteBatch batch;
    private WorldScene scene;
    /**
     * A 1×1 white texture. Skin drawables tint it to any colour, so every flat panel and bar below
     * is this pixel stretched.
     */
    private Texture pixel;
    private Pixmap pixelData;
    private Skin skin;
    private Stage stage;
    private GameUi ui;
    private Performance performance;
    private Label status;
    private Label metrics;
    private Table loginPanel;
    private Table credentials;
    private Table roster;
    private Table rosterWindow;
    private List<CharacterChoice> rosterList;
    private ScrollPane rosterScroll;
    private Dialog characterCreator;
    private Label rosterTitle;
    /**
     * Raised while showCharacters refills the roster list. It stops the list's change listener
     * from copying a half-built selection back into the characters select box and scrolling.
     */
    private boolean syncingRoster;

    private TextField api;
    private TextField host;
    private TextField port;
    private TextField user;
    private TextField password;
    private TextField mfaCode;
    private TextField characterName;
    private Label mfaLabel;
    /**
     * The selection that enter reads. The roster list mirrors its choice into this box, so the box
     * and not the list decides which character enters.
     */
    private SelectBox<CharacterChoice> characters;
    private SelectBox<String> archipelago;
    private SelectBox<String> gender;
    private Image logo;
    private Texture logoTexture;
    private Label loginMessage;
    private TextButton loginButton;
    private TextButton updateButton;
    /**
     * Download address from an incompatible version reply. Empty means the update button stays
     * hidden and does nothing when pressed.
     */
    private String updateUrl = "";
    private BitmapFont rosterFont;
    /**
     * JWT from a successful login. It is null before login, after cancel and after a failed
     * character fetch; enter and createCharacter refuse to proceed without it.
     */
    private String token;
    /**
     * The most recent HTTP request, kept so cancelLogin and a new login attempt can abort it. Each
     * step of the login chain replaces it with its own request.
     */
    private Net.HttpRequest pending;
    /**
     * Bumped by every login attempt and by cancelLogin. Callbacks capture the value at request
     * time and return early when it no longer matches, so a slow reply from an abandoned attempt
     * cannot overwrite the UI. For example, login captures 4, the user cancels so it becomes 5,
     * and the late success is ignored.
     */
    private int generation;
    private int frames;
    private int drawnTiles;
    /**
     * True while the world is fed locally by loadDemo. enter clears it and loadDemo sets it again.
     * It selects local steering in the simulation tick and the local attack animation in attack
     * and hunt.
     */
    private boolean demo = true;
    /**
     * Set first in dispose, so HTTP callbacks arriving later return before touching disposed
     * widgets.
     */
    private boolean disposed;
    /**
     * Player zoom factor. The UI callback clamps it to 0.5–2, previews set larger values, and
     * drawWorld divides it by pictureFit. Name labels are drawn only at 2 or below.
     */
    private float zoom = 1;
    /**
     * Pointer index dragging the cat's ball, or -1. ballMap records the map id at drag start, so a
     * drop after a map change turns into a cancel. ballX and ballY hold the last unprojected world
     * position.
     */
    private int ballPointer = -1;
    private String ballMap = "";
    private float ballX;
    private float ballY;
    /**
     * Fixed-step accumulator driven by render. Its remainder is added to world time to interpolate
     * drawing between steps. It is reset when a session starts or changes and when the app pauses,
     * so stale accumulated time is not replayed.
     */
    private final FixedStepLoop loop = new FixedStepLoop();
    /**
     * Set by pause and cleared by resume. While set, render returns before drawing, and pointer
     * and ball handling refuse input.
     */
    private boolean paused;
    private boolean desktopFocused = true;
    /**
     * Last applied keyboard inset. render compares it with options.keyboardInset each frame and
     * re-runs resize when the platform changes it.
     */
    private int lastKeyboardInset;

    // Focus changes drop all held input and stop movement, but keep the world running.
    public void desktopFocus(boolean focused) {
        desktopFocused = focused;
        // Before create there is no UI to reset, so only the flag is stored.
        if (stage == null) return;
        clearInput();
        // clearInput ends with releaseHalt and does not touch huntId, so the hunt is dropped here
        // and the halt is requested afterwards. The focus-loss check at smoke frame 25 expects
        // halt to be set and huntId to be null.
        huntId = null;
        huntHolding = false;
        actions.requestHalt();
    }
    /**
     * Map id seen on the previous frame. When the world's map changes, render drops rune aiming,
     * the manual target, goals, the follow pointer and the use target.
     */
    private String seenMap = "";
    /**
     * Set once the hunted monster is in range and a halt has been requested. This makes the halt
     * fire on arrival only and not every frame; it is cleared whenever the player starts
     * approaching again.
     */
    private boolean huntHolding;
    /**
     * Pointer index held down on open ground to walk continuously toward it, or -1. While it is
     * set, the demo tick ignores keyboard heading and keeps the goal, and steerHunt and steerUse
     * stand aside.
     */
    private int followPointer = -1;
    /**
     * Object the player is walking toward in order to use it. steerUse performs the use once the
     * player stands in reach, then clears it. Keyboard movement, a held pointer, death or a new
     * hunt clear it earlier.
     */
    private WorldScene.ObjectView useTarget;
    /**
     * Runs once per fixed step. Offline, keyboard or analog heading steers directly unless a
     * pointer is held; otherwise the player approaches the goal. The goal is cleared when approach
     * reports arrival and no pointer is held, so a held pointer keeps walking toward its latest
     * point. Online, the session consumes the same intents.
     */
    private final FixedStepLoop.Tick simulation = new FixedStepLoop.Tick() { public void update(double dt) {
        world.advance(dt);
        if (demo) {
            if (followPointer < 0 && (actions.headingX() != 0 || actions.headingY() != 0))
                world.steer(dt, actions.headingX(), actions.headingY());
            else if (actions.hasGoal() && world.approach(dt, actions.goalX, actions.goalY) && followPointer < 0) actions.clearGoal();
        }
        else if (session != null) session.tick(dt, actions);
    } };
    /**
     * Gains one object per screenshot. screenshot rewrites the whole samples file each time, so
     * the file on disk holds every sample taken so far.
     */
    private final JsonValue smokeSamples = new JsonValue(JsonValue.ValueType.array);
    /**
     * Target used when automatic fighting is off: attack and rune casts aim at it in place of
     * huntId. It is cleared by clearInput and on a map change.
     */
    private String manualTarget;

    public PortableGame(ClientOptions options) {
        this.options = options;
    }

    @Override public void create() {
        // The language is set up before settings and UI, so every label created in buildUi picks
        // it up, and the connection is told the same code.
        UiLanguage.initialize();
        connection.language(UiLanguage.language());
        // Mobile preferences restore uiScale first. playerSettings.scale then receives that value
        // as its fallback and may replace it.
        restoreMobileSettings();
        playerSettings.load();
        options.uiScale = playerSettings.scale(options.uiScale);
        // The model preview starts zoomed out and skips the login panel.
        if (options.modelPreview) {
            zoom = .5f;
            options.startInLogin = false;
        }
        camera = new OrthographicCamera();
        camera.setToOrtho(true);
        viewport = new com.badlogic.gdx.utils.viewport.ScreenViewport(camera);
        viewport.setUnitsPerPixel(1f / 64f);

        batch = new SpriteBatch();
        // The texture data is built with disposePixmap false and managed true, so the texture can
        // be restored after a context loss. Because of that, the pixmap must be disposed
        // separately in dispose.
        pixelData = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixelData.setColor(Color.WHITE);
        pixelData.fill();
        pixel = new Texture(new PixmapTextureData(pixelData, null, false, false, true));

        skin = new Skin();
        skin.add("white", pixel);
        // Two fonts load the same file. The skin font uses linear filtering and fractional
        // positions so it scales smoothly with the UI. The roster font is enlarged 1.45 times and
        // uses nearest filtering with integer positions so its rows stay sharp.
        skin.add("font", new BitmapFont(Gdx.files.internal("font/labels.fnt")));
        skin.getFont("font").getRegion().getTexture().setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear);
        skin.getFont("font").setUseIntegerPositions(false);
        rosterFont = new BitmapFont(Gdx.files.internal("font/labels.fnt"));
        rosterFont.getData().setScale(1.45f);
        rosterFont.setUseIntegerPositions(true);
        rosterFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        skin.add("default", new Label.LabelStyle(skin.getFont("font"), Color.WHITE));

        TextButton.TextButtonStyle button = new TextButton.TextButtonStyle();
        button.font = skin.getFont("font");
        // Each button state gets a frame built from two colours. The down frame is reused below as
        // the list selection, and the up frame as the scroll pane and select box background.
        button.up = UiButtonArt.frame(skin, new Color(.08f, .17f, .25f, 1), new Color(.72f, .58f, .30f, 1));
        button.over = UiButtonArt.frame(skin, new Color(.16f, .30f, .41f, 1), new Color(1f, .83f, .42f, 1));
        button.down = UiButtonArt.frame(skin, new Color(.32f, .25f, .12f, 1), Color.GOLD);
        button.disabled = UiButtonArt.frame(skin, new Color(.10f, .12f, .15f, 1),
                new Color(.28f, .31f, .34f, 1));
        button.fontColor = Color.WHITE;
        button.disabledFontColor = Color.GRAY;
        skin.add("default", button);

        TextField.TextFieldStyle field = new TextField.TextFieldStyle();
        field.font = skin.getFont("font");
        field.fontColor = Color.WHITE;
        field.background = skin.newDrawable("white", new Color(.07f, .10f, .15f, 1));
        field.cursor = skin.newDrawable("white", Color.WHITE);
        field.selection = skin.newDrawable("white", Color.BLUE);
        skin.add("default", field);

        List.ListStyle list = new List.ListStyle(skin.getFont("font"), Color.WHITE, Color.LIGHT_GRAY, button.down);
        skin.add("default", list);
        ScrollPane.ScrollPaneStyle scroll = new ScrollPane.ScrollPaneStyle();
        scroll.background = button.up;
        scroll.vScroll = skin.newDrawable("white", new Color(.08f, .12f, .17f, 1));
        scroll.vScroll.setMinWidth(8);
        scroll.vScrollKnob = skin.newDrawable("white", new Color(.4f, .6f, .7f, 1));
        scroll.vScrollKnob.setMinWidth(8);
        scroll.vScrollKnob.setMinHeight(32);
        skin.add("default", scroll);
        // The select box style is built from the font, the up frame and the scroll and list styles
        // created just above, so those must exist first.
        skin.add("default",
                new SelectBox.SelectBoxStyle(skin.getFont("font"), Color.WHITE, button.up, scroll, list));

        scene = new WorldScene();
        performance = new Performance(options);
        // The UI stage has its own screen viewport, separate from the world viewport, so resize
        // can scale the UI independently of world zoom.
        stage = new Stage(new com.badlogic.gdx.utils.viewport.ScreenViewport());
        buildUi();
        // The stage comes first in the multiplexer, so widgets consume touches before the world
        // does. The fallback claims drags only for the ball or the follow pointer. On release, a
        // ball let go over a widget is cancelled, and releasing the follow pointer ends the
        // walking hold.
        Gdx.input.setInputProcessor(new InputMultiplexer(stage, new InputAdapter() {
            @Override public boolean touchDown(int x, int y, int pointer, int button) {
                return pointerDown(x, y, pointer, button);
            }
            @Override public boolean touchDragged(int x, int y, int pointer) {
                if (pointer == ballPointer) { moveDraggedBall(x, y); return true; }
                return pointer == followPointer;
            }
            @Override public boolean touchUp(int x, int y, int pointer, int button) {
                if (pointer == ballPointer) { moveDraggedBall(x, y); finishBallDrag(ui.hitUi(x, y)); return true; }
                if (pointer != followPointer) return false;
                followPointer = -1;
                actions.releaseHold();
                return true;
            }
        }));
        // loadDemo writes to the status label and the performance object, so it runs after
        // buildUi. resize follows so the viewports and login layout match the window before the
        // first frame.
        loadDemo(options.previewMap);
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // The login panel opens at start only for interactive runs. Any smoke or profile setting
        // keeps the offline preview on screen.
        if (options.startInLogin && options.smokeFrames == 0 && options.profileFrames == 0 && options.profileSeconds == 0) {
            status.setText(" ");
            ui.showLogin();
            stage.setKeyboardFocus(user);
        }
    }

    /**
     * Switches every holder of the language: the UI module, the name placeholder built earlier,
     * the reconnect controller, the live session through a LANGUAGE_REQUEST packet, and the GameUi
     * labels. The null checks allow calls before buildUi has created the widgets or a session
     * exists.
     */
    private void changeLanguage(String code) {
        UiLanguage.choose(code);
        if (characterName != null) characterName.setMessageText(UiLanguage.text("Nazwa postaci, 3–32 znaki"));
        connection.language(code);
        if (session != null) session.command(pl.elnevex.protocol.GamePacketType.LANGUAGE_REQUEST, code);
        if (ui != null) ui.languageChanged();
    }

    /**
     * Builds GameUi with a Host that routes its buttons back into this class. It then builds the
     * login widgets: credentials with a collapsed MFA row, a roster list mirrored into the
     * characters select box, a character creation dialog, language and exit buttons and a hidden
     * update button. All of these go into loginPanel, which is handed to GameUi.
     */
    private void buildUi() {
        ui = new GameUi(stage, skin, world, touch, new GameUi.Host() {
            @Override public PlayerSettings settings() { return playerSettings; }
            // The hint is non-empty only while a rune slot waits for a ground click.
            @Override public String runeAimHint() { return aimedRune>=0?"Wskaż pole dla runy · Esc: anuluj\n":""; }
            @Override public void castRune(int slot) { PortableGame.this.castRune(slot); }
            @Override public boolean cancelRune() {
                if (aimedRune < 0) return false;
                aimedRune = -1;
                world.ui.setNotice("Anulowano celowanie runą.");
                return true;
            }
            // GameUi gets an empty string in place of null when there is neither a hunt nor a
            // manual target.
            @Override public String combatTarget() { String t = runeTarget(); return t == null ? "" : t; }
            @Override public void selectMonster(String id) { selectMonsterTarget(id); }
            @Override public void language(String code) { changeLanguage(code); }
            @Override public ClientSession session() { return session; }
            @Override public void clearInput() { PortableGame.this.clearInput(); }
            @Override public void attack() { PortableGame.this.attack(); }
            @Override public void interact() { PortableGame.this.interact(); }
            // The login action from GameUi logs out of the server first; finishLogout then shows
            // the login panel.
            @Override public void login() { logoutSession(); }
            @Override public void preview(String id) { loadDemo(id); }
            // Each call nudges zoom within 0.5–2; for example, 1.9 plus 0.25 lands on 2.
            @Override public void zoom(float delta) { zoom = Math.max(.5f, Math.min(2f, zoom + delta)); }
            @Override public Performance performance() { return performance; }
            @Override public void toggleRecording() { world.ui.notice = performance.toggleRecording(scene); }
            @Override public void exportPerformance() { performance.export("reports/performance-manual.json", scene); world.ui.notice = "Zapisano reports/performance-manual.json"; }
            @Override public void uiScale(float delta) {
                // UI scale is kept within 0.8–1.5, saved to player settings and applied at once by
                // re-running resize.
                options.uiScale = Math.max(0.8f, Math.min(1.5f, options.uiScale + delta));
                playerSettings.scaleSave(options.uiScale);
                resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }
        }, scene);
        status = ui.status;
        metrics = ui.metrics;

        api = new TextField(options.apiUrl, skin);
        host = new TextField(options.host, skin);
        port = new TextField(Integer.toString(options.port), skin);
        // In distribution builds the endpoint fields are shown but locked to the packaged values.
        if (options.distribution) { api.setDisabled(true); host.setDisabled(true); port.setDisabled(true); }
        user = new TextField("", skin);
        password = new TextField("", skin);
        password.setPasswordMode(true);
        password.setPasswordCharacter('*');
        user.setMaxLength(256);
        password.setMaxLength(256);
        mfaCode = new TextField("", skin);
        mfaCode.setMaxLength(16);
        mfaCode.setVisible(false);
        characters = new SelectBox<CharacterChoice>(skin);
        characterName = new TextField("", skin);
        characterName.setMessageText(UiLanguage.text("Nazwa postaci, 3–32 znaki"));
        // 32 matches the longest name the pattern in createCharacter accepts.
        characterName.setMaxLength(32);
        archipelago = new SelectBox<String>(skin);
        // These values are sent exactly as listed as the archipelago of a new character.
        archipelago.setItems("SKY", "DRIFTING");
        gender = new SelectBox<String>(skin);
        // Only the index matters: createCharacter sends FEMALE for index 1 and MALE otherwise, so
        // the labels can change without changing the request.
        gender.setItems("Mężczyzna", "Kobieta");
        logoTexture = new Texture(Gdx.files.internal("branding/portable-islands-logo.png"));
        logoTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        logo = new Image(logoTexture);

        loginPanel = new Table();
        loginPanel.center();
        credentials = new Table();
        Color warm = new Color(0.92156863f, 0.8627451f, 0.7058824f, 1f);
        credentials.add(UiLanguage.label("ŚRODOWISKO: " + options.environment
                + (options.tls ? " · TLS" : " · localhost · bez TLS"), skin))
                .colspan(2).padBottom(8).row();
        Label loginLabel = UiLanguage.label("Login", skin); loginLabel.setColor(warm);
        Label passwordLabel = UiLanguage.label("Hasło", skin); passwordLabel.setColor(warm);
        credentials.add(loginLabel).right().pad(6);
        credentials.add(user).width(280).height(40).pad(6).row();
        credentials.add(passwordLabel).right().pad(6);
        credentials.add(password).width(280).height(40).pad(6).row();
        mfaLabel = UiLanguage.label("Kod MFA", skin); mfaLabel.setColor(warm);
        mfaLabel.setVisible(false);
        // The MFA row exists from the start but is collapsed to zero height and padding.
        // showMfaField expands it to 40 pixels when the server asks for a code.
        credentials.add(mfaLabel).right().pad(0).height(0);
        credentials.add(mfaCode).width(280).height(0).pad(0).row();
        loginButton = button(credentials, "Zaloguj się", new Runnable() { public void run() { login(); } });
        credentials.getCell(loginButton).colspan(2).right().padTop(4);
        credentials.row();

        roster = new Table();
        roster.setVisible(false);
        List.ListStyle rosterRows = new List.ListStyle();
        rosterRows.font = rosterFont;
        rosterRows.fontColorUnselected = new Color(.96f, .93f, .86f, 1);
        rosterRows.fontColorSelected = new Color(.12f, .08f, .04f, 1);
        rosterRows.selection = skin.newDrawable("white", new Color(.86f, .72f, .38f, 1));
        rosterRows.background = skin.newDrawable("white", new Color(.04f, .06f, .09f, 1));
        rosterList = new List<CharacterChoice>(rosterRows);
        // Mirrors the highlighted roster row into the characters select box, which enter reads,
        // and scrolls the row into view. During showCharacters the syncingRoster flag skips this,
        // so the programmatic refill does not trigger it.
        rosterList.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                if (syncingRoster) return;
                CharacterChoice choice = rosterList.getSelected();
                if (choice != null) characters.setSelected(choice);
                revealRoster();
            }
        });
        rosterList.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // A double click enters with the selection the change listener has just copied
                // into the select box.
                if (getTapCount() == 2) PortableGame.this.enter();
            }
        });
        // Enter on the focused roster list enters the game directly. This is why showCharacters
        // gives the list keyboard focus.
        rosterList.addListener(new InputListener() {
            @Override public boolean keyDown(InputEvent event, int key) {
                if (key != Input.Keys.ENTER && key != Input.Keys.NUMPAD_ENTER) return false;
                PortableGame.this.enter();
                return true;
            }
        });
        ScrollPane.ScrollPaneStyle bar = new ScrollPane.ScrollPaneStyle();
        bar.background = rosterRows.background;
        bar.vScroll = skin.newDrawable("white", new Color(.12f, .16f, .22f, 1));
        bar.vScroll.setMinWidth(14);
        bar.vScrollKnob = skin.newDrawable("white", new Color(.78f, .64f, .32f, 1));
        bar.vScrollKnob.setMinWidth(14); bar.vScrollKnob.setMinHeight(36);
        // The list scrolls vertically only. The bar is always drawn and there is no overscroll, so
        // the list stops exactly at its first and last rows.
        rosterScroll = new ScrollPane(rosterList, bar);
        rosterScroll.setFadeScrollBars(false);
        rosterScroll.setForceScroll(false, true);
        rosterScroll.setScrollingDisabled(true, false);
        rosterScroll.setOverscroll(false, false);
        rosterWindow = new Table();
        rosterWindow.setBackground(skin.newDrawable("white", new Color(.07f, .11f, .17f, .96f)));
        rosterWindow.pad(16);
        rosterTitle = UiLanguage.label("Wybierz postać", new Label.LabelStyle(rosterFont, warm));
        Label rosterHint = UiLanguage.label("Mysz albo strzałki wybierają. Enter zatwierdza.", skin);
        rosterHint.setColor(new Color(.78f, .74f, .64f, 1));
        rosterHint.setWrap(true);
        rosterWindow.add(rosterTitle).left().padBottom(8).row();
        rosterWindow.add(rosterScroll).grow().minHeight(0).row();
        rosterWindow.add(rosterHint).growX().left().padTop(8).row();
        Table rosterActions = new Table();
        button(rosterActions, "Wejdź", new Runnable() { public void run() { enter(); } });
        // The creation dialog is shown on demand. Its Create button calls createCharacter, and the
        // Back button added below only closes it.
        button(rosterActions, "Utwórz postać", new Runnable() { public void run() { characterCreator.show(stage); } });
        rosterWindow.add(rosterActions).growX().row();
        Table creation = new Table();
        creation.add(UiLanguage.label("Utwórz postać", skin)).colspan(2).row();
        creation.add(UiLanguage.label("Płeć", skin)); creation.add(gender).width(180).row();
        creation.add(characterName).colspan(2).width(280).row();
        creation.add(archipelago).colspan(2).width(280).row();
        button(creation, "Utwórz", new Runnable() { public void run() { createCharacter(); } });
        // Dialog looks up the default window style in the skin when it is constructed, so the
        // style is registered first.
        skin.add("default", new Window.WindowStyle(skin.getFont("font"), Color.WHITE,
                skin.newDrawable("white", new Color(.07f, .11f, .17f, 1))));
        characterCreator = new Dialog(UiLanguage.text("Utwórz postać"), skin);
        characterCreator.getContentTable().add(creation).pad(16);
        characterCreator.button(UiLanguage.text("Wróć"));
        roster.add(rosterWindow).grow();
        loginMessage = UiLanguage.label(" ", skin);
        loginMessage.setColor(new Color(1f, .67f, .57f, 1f));
        loginMessage.setWrap(true);
        loginMessage.setAlignment(Align.center);
        Table languages = new Table();
        // Each language gets a button whose code is upper-cased under Locale.ROOT, which keeps the
        // label independent of the device locale's case rules.
        for (final String code : UiLanguage.languages()) button(languages, code.toUpperCase(Locale.ROOT),
                new Runnable() { public void run() { changeLanguage(code); } });
        TextButton exitButton = button(languages, "Wyjdź z gry", new Runnable() { public void run() {
            Gdx.app.exit();
        } });
        TextButton.TextButtonStyle exitStyle = new TextButton.TextButtonStyle(exitButton.getStyle());
        exitStyle.up = skin.newDrawable("white", new Color(.30f, .14f, .15f, 1));
        exitStyle.over = skin.newDrawable("white", new Color(.42f, .20f, .20f, 1));
        exitStyle.down = skin.newDrawable("white", new Color(.52f, .24f, .23f, 1));
        exitButton.setStyle(exitStyle);
        // The exit button gets reddish fills of its own and extra space to keep it apart from the
        // language buttons.
        languages.getCell(exitButton).minWidth(150).padLeft(18);
        loginPanel.add(languages).row();
        // This empty expanding row and the one at the end centre the login content vertically.
        loginPanel.add().expandY().row();
        loginPanel.add(logo).padBottom(12).row();
        loginPanel.add(credentials).row();
        loginPanel.add(roster).padTop(8).row();
        loginPanel.add(loginMessage).width(420).padTop(8).row();
        // The update row starts at zero height. A failed version check sets it to 54 pixels when a
        // download address is known.
        Table updates = new Table();
        updateButton = button(updates, "Pobierz aktualizację", new Runnable() { public void run() {
            if (!updateUrl.isEmpty()) Gdx.net.openURI(updateUrl);
        } });
        updateButton.setVisible(false);
        loginPanel.add(updates).height(0).row();
        loginPanel.add().expandY().row();
        // Enter in any of the three credential fields submits; keys aimed at other widgets pass
        // through.
        InputListener fieldConfirm = new InputListener() {
            @Override public boolean keyDown(InputEvent event, int key) {
                if ((key != Input.Keys.ENTER && key != Input.Keys.NUMPAD_ENTER)
                        || (event.getTarget() != user && event.getTarget() != password
                        && event.getTarget() != mfaCode)) return false;
                submitLogin();
                return true;
            }
        };
        // Handles Enter when the panel itself holds keyboard focus, as after showCharacters with
        // an empty roster. It submits credentials or enters, depending on which part is visible.
        InputListener listConfirm = new InputListener() {
            @Override public boolean keyDown(InputEvent event, int key) {
                if ((key != Input.Keys.ENTER && key != Input.Keys.NUMPAD_ENTER)
                        || event.getTarget() != loginPanel) return false;
                if (credentials.isVisible()) submitLogin(); else if (roster.isVisible()) PortableGame.this.enter();
                return true;
            }
        };
        user.addListener(fieldConfirm);
        password.addListener(fieldConfirm);
        mfaCode.addListener(fieldConfirm);
        loginPanel.addListener(listConfirm);
        ui.loginContent(loginPanel);
    }

    /**
     * Adds a localized button that runs the action on change. It returns the button so callers can
     * restyle it or find its cell.
     */
    private TextButton button(Table table, String text, final Runnable action) {
        TextButton value = UiLanguage.button(text, skin);
        value.addListener(new ChangeListener() {
            public void changed(ChangeEvent event, Actor actor) { action.run(); }
        });
        table.add(value).minWidth(70).height(48).pad(3).growX();
        return value;
    }

    /**
     * Resets all pending input at once. That covers rune aiming, the manual target, server-side
     * fighting via "fight;stop", a ball drag (cancelled), intents and goals, the walking hold and
     * halt, touch controls, the hunt hold flag, the follow pointer, the use target, stage touch
     * focus and the session's queued intents. huntId itself is not cleared here.
     */
    private void clearInput() {
        aimedRune = -1;
        manualTarget = null;
        if (session != null) session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "fight;stop");
        finishBallDrag(true);
        actions.clear();
        actions.clearGoal();
        actions.releaseHalt();
        touch.clear();
        huntHolding = false;
        followPointer = -1;
        useTarget = null;
        stage.cancelTouchFocus();
        if (session != null) session.clearIntents();
    }

    /**
     * Handles a left press that the UI did not take, in priority order: a pending rune cast,
     * furniture placement, picking up the cat's ball, a picked object, and otherwise walking
     * toward the point while it is held. It returns false, leaving the touch unhandled, when the
     * game is paused, unfocused, covered by UI, not yet entered or dead.
     */
    private boolean pointerDown(int x, int y, int pointer, int button) {
        if (button != Input.Buttons.LEFT || paused || !desktopFocused || ui.blocked() || ui.hitUi(x, y)
                || !world.entered() || world.dead()) return false;
        // Unprojecting through the y-down world camera gives world coordinates whose floor is the
        // tile.
        Vector3 point = camera.unproject(new Vector3(x, y, 0));
        if (aimedRune >= 0) {
            // The pending slot is consumed even offline. For example, slot 1 aimed at world point
            // (12.7, 5.2) sends "fight;cast;1;12;5".
            int slot = aimedRune; aimedRune = -1;
            if (session != null) session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST,
                "fight;cast;" + slot + ";" + (int) Math.floor(point.x) + ";" + (int) Math.floor(point.y));
            return true;
        }
        // Placement mode takes the click as a tile. An invalid tile only shows a notice. A valid
        // one sends the placement command after clearing input. Offline previews cannot place.
        if (world.ui.placement.active()) {
            int tx = (int) Math.floor(point.x), ty = (int) Math.floor(point.y);
            if (!world.ui.placement.valid(world.ui.homeItems, tx, ty, world.x(), world.y())) {
                world.ui.setNotice("Miejsce jest zajęte, poza podłogą lub poza zasięgiem. Podejdź bliżej."); return true;
            }
            if (session != null) {
                clearInput();
                session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, world.ui.placement.command(tx, ty));
                world.ui.placement.clear();
            } else world.ui.setNotice("Podgląd offline. Ustawianie wymaga połączenia z serwerem.");
            return true;
        }
        // A press within 0.38 tiles of the ball resting on the ground starts a drag. The server is
        // told the drag began, and the ball follows the pointer until release.
        if (world.catPlay.onGround() && Math.hypot(point.x - world.catPlay.x(world.time()), point.y - world.catPlay.y(world.time())) < 0.38) {
            clearInput(); huntId = null;
            ballPointer = pointer; ballMap = world.map().id;
            ballX = (float) world.catPlay.x(world.time()); ballY = (float) world.catPlay.y(world.time());
            scene.dragBall(true, ballX, ballY);
            if (session != null) session.command(pl.elnevex.protocol.GamePacketType.CAT_BALL_MOVE_REQUEST, "action=begin");
            return true;
        }
        WorldScene.ObjectView object = scene.pick(point.x, point.y);
        if (object != null) {
            // Home items and wagons open their panels instead of walking to them.
            if ("homeItem".equals(object.kind) || "wagon".equals(object.kind)) {
                clearInput(); ui.open("wagon".equals(object.kind) ? "Oblężony Szlak" : "Domki"); return true;
            }
            // These kinds are walked to and used on arrival; NPCs only when an entity backs them.
            if ("resource".equals(object.kind) || "obelisk".equals(object.kind)
                    || "fountain".equals(object.kind) || "item".equals(object.kind) || "tree".equals(object.kind) || "depot".equals(object.kind) || "secret".equals(object.kind)
                    || (object.entity != null && "npc".equals(object.kind))) {
                beginUse(object);
            } else if (object.entity != null && "player".equals(object.kind)) {
                clearInput(); huntId = null; ui.inspectPlayer(object.entity);
            } else if (session != null) {
                useTarget = null;
                if (object.entity != null && "monster".equals(object.kind)) hunt(object.entity.id);
                else session.interact(object.kind, object.entity == null ? object.id : object.entity.id);
            } else { useTarget = null; status.setText("Wybrano: " + (object.name.length() == 0 ? object.kind : object.name)); }
            return true;
        }
        // Open ground: this pointer becomes the walking pointer, and followHeldPointer keeps
        // re-aiming at it each frame until release.
        followPointer = pointer;
        aim(point.x, point.y, true);
        return true;
    }

    /**
     * Converts the pointer's screen position to world coordinates and shows the ball there.
     */
    private void moveDraggedBall(int screenX, int screenY) {
        Vector3 point = camera.unproject(new Vector3(screenX, screenY, 0));
        ballX = point.x; ballY = point.y;
        scene.dragBall(true, ballX, ballY);
    }

    /**
     * Ends a ball drag. A map change since the drag began forces a cancel. Online, the server gets
     * either a cancel or the drop tile. Offline, a drop on a walkable tile places the ball at that
     * tile's centre: ballX 12.8 and ballY 4.1 put it at (12.5, 4.5). An offline cancel only hides
     * the dragged ball.
     */
    private void finishBallDrag(boolean cancel) {
        if (ballPointer < 0) return;
        ballPointer = -1; scene.dragBall(false, 0, 0);
        if (world.map() == null || !ballMap.equals(world.map().id)) cancel = true;
        int x = (int) Math.floor(ballX), y = (int) Math.floor(ballY);
        if (cancel || !demo) {
            if (session != null) session.command(pl.elnevex.protocol.GamePacketType.CAT_BALL_MOVE_REQUEST,
                    cancel ? "action=cancel" : "action=drop;x=" + x + ";y=" + y);
        } else if (world.walkable(x, y)) world.catPlay.apply("phase=READY;rolling=true;npc=" + world.catPlay.npc
                + ";x=" + (x + 0.5) + ";y=" + (y + 0.5), world.time());
    }

    /**
     * Polled each frame during a drag. Any condition that would reject a new press cancels the
     * drag, and so does the ball leaving the ground. Otherwise the ball tracks the pointer. A
     * release seen by polling drops the ball unless pointer 0 is over UI.
     */
    private void updateBallDrag() {
        if (ballPointer < 0) return;
        if (paused || !desktopFocused || ui.blocked() || world.dead()
                || !world.catPlay.onGround() || world.map() == null || !ballMap.equals(world.map().id)) { finishBallDrag(true); return; }
        moveDraggedBall(Gdx.input.getX(ballPointer), Gdx.input.getY(ballPointer));
        if (!Gdx.input.isTouched(ballPointer)) finishBallDrag(ui.hitUi(Gdx.input.getX(), Gdx.input.getY()));
    }

    /**
     * Each frame while a walking pointer is held, re-aims at its current position without the
     * immediate flag. Losing focus, pausing, dying, blocking UI or lifting the pointer ends the
     * hold.
     */
    private void followHeldPointer() {
        if (followPointer < 0) return;
        if (paused || !desktopFocused || world.dead() || ui.blocked() || !world.entered() || !Gdx.input.isTouched(followPointer)) {
            followPointer = -1; actions.releaseHold(); return;
        }
        Vector3 point = camera.unproject(new Vector3(Gdx.input.getX(followPointer), Gdx.input.getY(followPointer), 0));
        aim(point.x, point.y, false);
    }

    /**
     * Turns a world point into a walking goal: 0.5 is subtracted, then the result is clamped to
     * the map. On a 10×10 map a click at (0.3, 9.9) gives (0, 9). Walking also drops any hunt or
     * use target.
     */
    private void aim(double x, double y, boolean immediate) {
        if (world.map() == null) return;
        huntId = null; huntHolding = false; useTarget = null;
        actions.followGoal(Math.max(0, Math.min(world.map().width - 1, x - .5)),
                Math.max(0, Math.min(world.map().height - 1, y - .5)),
                immediate);
    }

    /**
     * Starts walking to use an object. If the player already stands in reach, a halt is requested
     * and steerUse performs the use on the next frame. Otherwise the goal is the approach tile
     * from spot. An object with no reachable tile is dropped with a status message.
     */
    private void beginUse(WorldScene.ObjectView object) {
        huntId = null; huntHolding = false; followPointer = -1; useTarget = object;
        if (standingAt(object)) { actions.requestHalt(); return; }
        int[] spot = spot(object);
        if (spot == null) { useTarget = null; status.setText("Nie da się podejść."); return; }
        actions.moveGoal(spot[0], spot[1]);
    }

    /**
     * Called every frame before the simulation step. It abandons the use when a pointer is held,
     * the player is dead or not in the world, or movement keys are pressed. On arrival it opens
     * the NPC or secret panel or sends the matching server request, then halts. Until then it
     * refreshes the goal, because spot depends on the player's current position.
     */
    private void steerUse() {
        if (useTarget == null) return;
        if (followPointer >= 0 || world.dead() || !world.entered()) { useTarget = null; return; }
        if (actions.headingX() != 0 || actions.headingY() != 0) { useTarget = null; return; }
        if (standingAt(useTarget)) {
            if ("npc".equals(useTarget.kind) && useTarget.entity != null) ui.npc(useTarget.entity);
            else if ("secret".equals(useTarget.kind)) ui.secret(useTarget.id);
            else if (session != null) if (!"resource".equals(useTarget.kind) && !"obelisk".equals(useTarget.kind)) session.interact(useTarget.kind, useTarget.id);
                else session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "realm;" + ("resource".equals(useTarget.kind) ? "gather" : "obelisk") + ";" + useTarget.id);
            actions.requestHalt(); useTarget = null; return;
        }
        int[] spot = spot(useTarget);
        if (spot == null) { useTarget = null; status.setText("Nie da się podejść."); return; }
        actions.setGoal(spot[0], spot[1]);
    }

    /**
     * Reach is tested from the tile the player stands on, which must be walkable. Items, footprint
     * objects, NPCs at their entity tile and fountain-like footprints each have their own reach
     * rule. Objects with zero footprint width never count as reached.
     */
    private boolean standingAt(WorldScene.ObjectView object) {
        int tx = FreeWalk.tile(world.x());
        int ty = FreeWalk.tile(world.y());
        if (!world.walkable(tx, ty)) return false;
        if ("item".equals(object.kind)) return Approach.itemReach((int) object.x, (int) object.y, tx, ty, new Approach.Open() { public boolean at(int x, int y) { return world.walkable(x, y); } });
        if ("resource".equals(object.kind) || "obelisk".equals(object.kind) || "tree".equals(object.kind) || "depot".equals(object.kind) || "secret".equals(object.kind)) return Approach.npcReach(object.footX, object.footY, tx, ty);
        if ("npc".equals(object.kind) && object.entity != null) return Approach.npcReach(FreeWalk.tile(object.entity.x), FreeWalk.tile(object.entity.y), tx, ty);
        return object.footW > 0 && Approach.fountainReach(object.footX, object.footY, object.footW, object.footH, tx, ty);
    }

    /**
     * Picks the tile to walk to for each kind, using world walkability. An object without at least
     * a 1×1 footprint has no spot, and callers treat null as unreachable.
     */
    private int[] spot(WorldScene.ObjectView object) {
        Approach.Open open = new Approach.Open() {
            public boolean at(int x, int y) { return world.walkable(x, y); }
        };
        if ("item".equals(object.kind)) return Approach.itemSpot((int) object.x, (int) object.y, world.x(), world.y(), open);
        if ("resource".equals(object.kind) || "obelisk".equals(object.kind) || "tree".equals(object.kind) || "depot".equals(object.kind) || "secret".equals(object.kind)) return Approach.npcSpot(object.footX, object.footY, world.x(), world.y(), open);
        if ("npc".equals(object.kind) && object.entity != null) return Approach.npcSpot(FreeWalk.tile(object.entity.x), FreeWalk.tile(object.entity.y), world.x(), world.y(), open);
        return object.footW >= 1 && object.footH >= 1
                ? Approach.fountainSpot(object.footX, object.footY, object.footW, object.footH, world.x(), world.y(), open)
                : null;
    }

    /**
     * Interaction key, tried in order: a realm resource node within one tile on both axes; then an
     * obelisk within the same distance; on the trial map at stage 4, a rune pillar at x 11 or 21,
     * y 7; a secret site within two tiles by summed distance; the nearest NPC within two tiles;
     * otherwise a fountain interaction. Each hit returns at once.
     */
    private void interact() {
        if (ui.blocked()) return;
        if (session != null) {
            for (Map<String, String> node : world.ui.realmNodes.values()) if (Math.max(Math.abs(world.x() - Double.parseDouble(node.get("x"))), Math.abs(world.y() - Double.parseDouble(node.get("y")))) <= 1) { session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "realm;gather;" + node.get("node")); return; }
            for (Map<String, String> point : world.ui.obelisks.values()) if (Math.max(Math.abs(world.x() - Double.parseDouble(point.get("x"))), Math.abs(world.y() - Double.parseDouble(point.get("y")))) <= 1) { session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "realm;obelisk;" + point.get("obelisk")); return; }
        }
        if (session != null && world.map() != null && "skyforge_trial".equals(world.map().id) && "4".equals(world.ui.dungeon.get("stage"))) {
            int x = (int) world.x(); int y = (int) world.y();
            // The position is truncated to a tile first. Standing at (20.4, 6.2) gives (20, 6),
            // which is within one of the pillar at 21, so "dungeon;rune;right" is sent.
            for (int left : new int[]{11, 21}) if (Math.max(Math.abs(x - left), Math.abs(y - 7)) <= 1) { session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "dungeon;rune;" + (left == 11 ? "left" : "right")); return; }
        }
        if (ui.blocked()) return;
        if (scene.secretSites() != null) for (JsonValue site = scene.secretSites().child; site != null; site = site.next)
            if (Math.abs(world.x() - site.getInt("x")) + Math.abs(world.y() - site.getInt("y")) <= 2) { ui.secret(site.getString("id")); return; }
        WorldModel.Entity target = null;
        double distance = Double.MAX_VALUE;
        // Finds the nearest NPC by straight-line distance. It is used only within 2 tiles and only
        // if the scene resolves it as an object, and it then goes through beginUse like a click.
        for (WorldModel.Entity entity : world.entities()) if ("npc".equals(entity.kind)) {
            double candidate = Math.hypot(entity.x - world.x(), entity.y - world.y());
            if (candidate < distance) { distance = candidate; target = entity; }
        }
        if (target != null && distance <= 2) {
            WorldScene.ObjectView npc = scene.actor("npc:" + target.id);
            if (npc != null) { beginUse(npc); return; }
        }
        if (session != null) session.interact("fountain", "");
    }

    /**
     * Abandons any login in progress. Bumping generation invalidates callbacks already in flight,
     * and the pending request is aborted. The token, password, MFA and character list are cleared,
     * and the credentials form returns without focus or on-screen keyboard.
     */
    private void cancelLogin() {
        ++generation;
        if (pending != null) { Gdx.net.cancelHttpRequest(pending); pending = null; }
        token = null;
        if (password != null) password.setText("");
        showMfaField(false);
        if (characters != null) characters.clearItems();
        showCredentials();
        stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    /**
     * Enter in the username field with an empty password moves focus to the password instead of
     * submitting. The user can then type the username, press Enter, type the password and press
     * Enter again.
     */
    private void submitLogin() {
        if (!credentials.isVisible() || loginButton.isDisabled()) return;
        if (stage.getKeyboardFocus() == user && password.getText().length() == 0) stage.setKeyboardFocus(password);
        else login();
    }

    /**
     * Login is a three-step chain: version check, credential login, character list. Each callback
     * captures attempt and bails out when generation has moved on or the game was disposed. Each
     * request replaces pending, so a cancel aborts whichever step is running.
     */
    private void login() {
        if (user.getText().trim().length() == 0 || password.getText().length() == 0) {
            status.setText("Wprowadź login i hasło.");
            stage.setKeyboardFocus(user);
            return;
        }
        // Aborts the previous request and clears the old token and characters before this attempt
        // takes the next generation number.
        cancelLoginCredentialsOnly();
        final int attempt = ++generation;
        final String base = api.getText().trim();
        // The address must carry an http or https scheme. The generation has already moved, so
        // earlier callbacks are ignored even when this check stops the attempt.
        if (!base.startsWith("https://") && !base.startsWith("http://")) {
            status.setText("Brak adresu API.");
            return;
        }
        updateUrl = "";
        updateButton.setVisible(false);
        loginButton.setDisabled(true);
        loginButton.setText("Sprawdzanie wersji…");
        status.setText("Sprawdzanie wersji API…");
        // Shared by the version check and the login call. On success it stores the token, clears
        // the password and MFA, and fetches the character list. On failure it resets the form; the
        // message "mfa-required" reveals the MFA field instead.
        final HttpLogin.Callback authenticated = new HttpLogin.Callback() {
            public void success(JsonValue authentication) {
                if (disposed || attempt != generation) return;
                final String jwt = authentication.getString("token", "");
                // A reply without a token is treated as a failure.
                if (jwt.length() == 0) { failure("Brak tokenu logowania"); return; }
                token = jwt;
                password.setText("");
                showMfaField(false);
                pending = HttpLogin.characters(base, jwt, new HttpLogin.Callback() {
                    public void success(JsonValue data) {
                        if (disposed || attempt != generation) return;
                        Array<CharacterChoice> items = new Array<CharacterChoice>();
                        for (JsonValue item = data.child; item != null; item = item.next) items.add(character(item));
                        characters.setItems(items);
                        // The first character is preselected so showCharacters and enter have a
                        // selection. An empty account shows an empty roster.
                        if (items.size > 0) characters.setSelected(items.first());
                        showCharacters(items);
                        status.setText(items.size > 0 ? "Wybierz postać." : "Brak postaci na tym koncie.");
                    }
                    public void failure(String message) {
                        if (disposed || attempt != generation) return;
                        token = null; showCredentials(); status.setText(message);
                    }
                });
            }
            public void failure(String message) {
                if (disposed || attempt != generation) return;
                token = null;
                if ("mfa-required".equals(message)) {
                    // If a code was already entered, the server rejected it. Either way the field
                    // is cleared and focused for the next code.
                    boolean retry = mfaCode.getText().trim().length() > 0;
                    mfaCode.setText("");
                    showMfaField(true); showCredentials();
                    status.setText(retry ? "Nieprawidłowy kod MFA. Spróbuj ponownie." : "Podaj kod z aplikacji uwierzytelniającej.");
                    stage.setKeyboardFocus(mfaCode);
                    return;
                }
                password.setText(""); showMfaField(false); showCredentials(); status.setText(message);
            }
        };
        // The version reply is checked before any credentials are sent. An incompatible reply
        // fails through the shared failure path and, outside DEV, may reveal a download button
        // whose row opens to 54 pixels.
        pending = HttpLogin.version(base, new HttpLogin.Callback() {
            public void success(JsonValue response) {
                if (disposed || attempt != generation) return;
                String incompatible = ApiCompatibility.problem(response);
                if (incompatible != null) {
                    authenticated.failure(incompatible);
                    updateUrl = options.environment.equals("DEV") ? "" : ApiCompatibility.downloadUrl(response);
                    updateButton.setVisible(!updateUrl.isEmpty());
                    loginPanel.getCell(updateButton.getParent()).height(updateUrl.isEmpty() ? 0 : 54);
                    layoutLogin();
                    return;
                }
                loginButton.setText("Logowanie…");
                status.setText("Logowanie…");
                // The password and trimmed MFA code are read only now, after the version check;
                // the password field is cleared on success or failure.
                pending = HttpLogin.login(base, user.getText(), password.getText(), mfaCode.getText().trim(), authenticated);
            }
            public void failure(String message) { authenticated.failure("Nie można zweryfikować wersji API. " + message); }
        });
    }

    /**
     * Shows or hides the MFA row by collapsing its cells to zero height and padding, not by
     * removing them, so the table keeps its structure. Hiding also wipes any typed code.
     */
    private void showMfaField(boolean visible) {
        if (mfaCode == null) return;
        if (!visible) mfaCode.setText("");
        mfaLabel.setVisible(visible);
        mfaCode.setVisible(visible);
        credentials.getCell(mfaLabel).height(visible ? 40 : 0).pad(visible ? 6 : 0);
        credentials.getCell(mfaCode).height(visible ? 40 : 0).pad(visible ? 6 : 0);
        credentials.invalidateHierarchy();
    }

    /**
     * Switches the panel back to the username and password form and re-enables the login button,
     * which login disabled while requests ran.
     */
    private void showCredentials() {
        if (credentials == null) return;
        credentials.setVisible(true); roster.setVisible(false);
        if (loginButton != null) { loginButton.setDisabled(false); loginButton.setText("Zaloguj się"); }
        layoutLogin();
    }

    /**
     * Shows the roster in place of the credentials. The list is refilled with syncingRoster
     * raised, selecting the box's current choice or else the first row, and the final selection is
     * then copied back once. Keyboard focus goes to the list so arrows and Enter work, or to the
     * panel when the roster is empty so Enter still reaches listConfirm.
     */
    private void showCharacters(Array<CharacterChoice> choices) {
        credentials.setVisible(false); roster.setVisible(true);
        rosterTitle.setText(choices.size == 0 ? "Brak postaci na tym koncie" : "Wybierz postać");
        syncingRoster = true; rosterList.setItems(choices);
        if (choices.size > 0) {
            CharacterChoice preferred = characters.getSelected();
            rosterList.setSelected(preferred != null ? preferred : choices.first());
        }
        syncingRoster = false;
        if (rosterList.getSelected() != null) characters.setSelected(rosterList.getSelected());
        layoutLogin(); revealRoster();
        stage.setKeyboardFocus(choices.size > 0 ? rosterList : loginPanel);
        stage.setScrollFocus(rosterScroll);
    }

    /**
     * Scrolls so the selected row is visible and vertically centred. List rows are laid out from
     * the top while scene2d y grows upward, so the row's bottom is the height minus (index + 1)
     * row heights. With a 320-pixel list, 32-pixel rows and index 2, y is 224.
     */
    private void revealRoster() {
        if (rosterList == null || rosterList.getSelectedIndex() < 0) return;
        float rowHeight = rosterList.getItemHeight();
        if (rowHeight <= 0) return;
        float y = rosterList.getHeight() - (rosterList.getSelectedIndex() + 1) * rowHeight;
        rosterScroll.scrollTo(0, y, rosterList.getWidth(), rowHeight, false, true);
    }

    /**
     * Creates a character for the logged-in account. The name must start with a letter followed by
     * 2 to 31 letters, digits or underscores, 3 to 32 characters in all: "Ana" passes, "1abc" and
     * "ab" fail. The attempt number is captured without bumping it, so a later login or cancel
     * makes the reply stale.
     */
    private void createCharacter() {
        if (token == null) { status.setText("Najpierw zaloguj się."); return; }
        if (!characterName.getText().matches("[A-Za-z][A-Za-z0-9_]{2,31}")) {
            status.setText("Nazwa: 3–32 litery, cyfry lub podkreślenie."); return;
        }
        final int attempt = generation;
        pending = HttpLogin.createCharacter(api.getText().trim(), token, characterName.getText(),
                archipelago.getSelected(), gender.getSelectedIndex() == 1 ? "FEMALE" : "MALE", new HttpLogin.Callback() {
            public void success(JsonValue item) {
                if (disposed || attempt != generation) return;
                // The new character is appended to a copy of the existing items and selected. The
                // roster is rebuilt from that list without another fetch.
                Array<CharacterChoice> items = new Array<CharacterChoice>(characters.getItems());
                CharacterChoice created = character(item); items.add(created); characters.setItems(items);
                characters.setSelected(created); characterName.setText("");
                characterCreator.hide(); showCharacters(items); status.setText("Postać utworzona. Możesz w nią wejść.");
            }
            public void failure(String message) {
                if (!disposed && attempt == generation) status.setText(message);
            }
        });
    }

    /**
     * Builds a roster entry from one character object of the API reply; a missing level shows as
     * 1.
     */
    private static CharacterChoice character(JsonValue item) {
        return new CharacterChoice(item.get("id").asString(), item.get("name").asString(), item.getInt("level", 1));
    }

    /**
     * Scale of the window against a 1280×720 reference, taking the tighter axis with a floor of
     * 0.35. For 640×480 it is min(0.5, 0.667) = 0.5; for 320×180 the raw 0.25 is raised to 0.35.
     */
    private float pictureFit(float width, float height) {
        return Math.max(0.35f, Math.min(width / 1280f, height / 720f));
    }

    /**
     * Fits the login panel to the stage size. The logo scales to the narrower of the width minus
     * 48 and 38% of the height, or 20% while the roster shows. The roster box gets a fixed chrome
     * allowance plus at least three rows. It is capped by the space left under the logo, but never
     * below the chrome plus two rows. When the roster is hidden, its cell collapses to zero.
     */
    private void layoutLogin() {
        if (logo == null || stage == null) return;
        float naturalWidth = logo.getDrawable().getMinWidth();
        float naturalHeight = logo.getDrawable().getMinHeight();
        if (naturalWidth < 1 || naturalHeight < 1) return;
        float width = stage.getViewport().getWorldWidth();
        float height = stage.getViewport().getWorldHeight();
        float maxWidth = Math.max(1, width - 48);
        boolean selecting = roster != null && roster.isVisible();
        float scale = Math.min(maxWidth / naturalWidth, Math.max(1, height * (selecting ? .20f : .38f)) / naturalHeight);
        float logoHeight = naturalHeight * scale;
        loginPanel.getCell(logo).size(naturalWidth * scale, logoHeight);
        loginPanel.getCell(loginMessage).width(Math.min(460, maxWidth));
        if (!selecting) loginPanel.getCell(roster).size(0, 0).padTop(0);
        else {
            float row = Math.max(32, rosterList.getItemHeight());
            // The chrome is a fixed allowance plus the roster font's line height. With 40 rows of
            // 32 pixels the content wants 1280 and is clipped to the maximum, so the list scrolls.
            float chrome = 24 + rosterFont.getLineHeight() + 8 + 22 + 8 + 48 + 16;
            float contents = Math.max(1, rosterList.getItems().size) * row;
            float content = Math.max(row * 3, contents);
            float maximum = Math.max(chrome + row * 2, height - logoHeight - 88);
            loginPanel.getCell(roster).size(Math.min(520, maxWidth), Math.min(chrome + content, maximum)).padTop(8);
        }
        loginPanel.invalidateHierarchy();
        loginPanel.validate();
    }

    /**
     * Aborts the pending request and drops the token and character list without touching
     * generation or the form; login bumps generation right after.
     */
    private void cancelLoginCredentialsOnly() {
        if (pending != null) Gdx.net.cancelHttpRequest(pending);
        token = null; characters.clearItems();
    }

    /**
     * Starts the online session for the selected character. The port must parse to 1–65535. A
     * parse error, an out-of-range port or an exception while starting the connection all end in
     * the same status message. Input is cleared before connecting. Afterwards demo mode ends,
     * settings are saved, the login state is cleared, and the session UI and step loop restart.
     */
    private void enter() {
        CharacterChoice character = characters.getSelected();
        if (token == null || character == null) { status.setText("Wybierz postać."); return; }
        try {
            int targetPort = Integer.parseInt(port.getText());
            if (targetPort < 1 || targetPort > 65535) throw new IllegalArgumentException();
            clearInput();
            connection.start(host.getText().trim(), targetPort, token, character.id, character.name);
            session = connection.session(); demo = false;
            saveMobileSettings();
            cancelLogin(); ui.resetSession(); loop.reset();
        } catch (RuntimeException ignored) {
            status.setText("Invalid server settings");
        }
    }

    /**
     * Loads an offline preview map; distribution builds refuse and post a notice. Otherwise the
     * connection stops, login is reset and demo mode starts. Terrain rows are joined into one
     * string, with width from the first row and height from the row count. Walkable rows are
     * applied, the player moves to the spawn, and map-specific monsters, NPCs and character data
     * are injected as packets, the same path server data takes.
     */
    private void loadDemo(String id) {
        if (options.distribution) {
            world.ui.notice = "Gra wymaga połączenia z serwerem.";
            return;
        }
        connection.stop(); session = null; if (password != null) cancelLogin(); demo = true; loop.reset();
        JsonValue root = new JsonReader().parse(Gdx.files.internal("maps/" + id + ".json"));
        JsonValue terrain = root.get("terrain");
        StringBuilder terrainData = new StringBuilder();
        for (JsonValue row = terrain.child; row != null; row = row.next) terrainData.append(row.asString());
        world.loadDemo(new WorldMap(id, terrain.get(0).asString().length(), terrain.size, 32, terrainData.toString()));
        JsonValue floor = root.get("walkable");
        if (floor != null && floor.isArray()) {
            String[] rows = new String[floor.size];
            int row = 0;
            for (JsonValue value = floor.child; value != null; value = value.next)
                rows[row++] = value.isNull() ? "" : value.asString();
            world.setWalkable(rows);
        }
        // moveDemo takes an offset, so the target minus the current position is passed. A file
        // without spawn coordinates gives zero offsets and the player stays where they are.
        world.moveDemo(root.getFloat("spawn_x", (float) world.x()) - world.x(),
                root.getFloat("spawn_y", (float) world.y()) - world.y());
        // Ember maps replace every monster with one per spawn entry. Each is named and given hit
        // points from the bundled stats file, with ids numbered ember-0, ember-1 and so on.
        if (id.equals("ember_reach") || id.equals("drifting_ember_reach")) {
            for (WorldModel.Entity entity : new java.util.ArrayList<WorldModel.Entity>(world.entities()))
                if ("monster".equals(entity.kind))
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, entity.id));
            JsonValue stats = new JsonReader().parse(Gdx.files.internal("previews/ember-monsters.json"));
            int index = 0;
            for (JsonValue spawn = root.get("monsterSpawns").child; spawn != null; spawn = spawn.next) {
                String type = spawn.getString("type");
                JsonValue stat = stats.get(type);
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                        "ember-" + index++ + ";type=" + type + ";name=" + stat.getString("displayName")
                        + ";direction=DOWN;x=" + spawn.getInt("x") + ";y=" + spawn.getInt("y")
                        + ";hp=" + stat.getInt("hp") + ";maxHp=" + stat.getInt("hp")));
            }
            if (options.emberPreview) {
                world.moveDemo(78 - world.x(), 77 - world.y()); zoom = 1.25f;
                performance.diagnostics = false;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "level=24;levelExperience=0;nextLevelExperience=2400;hp=100;maxHp=100;gold=750"));
            }
        }
        if (options.specializationPreview) {
            performance.diagnostics = false;
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                    Gdx.files.internal("previews/specialization.txt").readString("UTF-8")));
        }
        // Houses that name an NPC type get that NPC three tiles right and down from the house
        // position.
        JsonValue houses = root.get("houses");
        for (JsonValue house = houses == null ? null : houses.child; house != null; house = house.next)
            if (house.getString("npcType", "").length() > 0)
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.NPC_ENTERED,
                        "demo-" + house.getInt("x") + ";type=" + house.getString("npcType")
                        + ";name=" + house.getString("npcName") + ";x=" + (house.getInt("x") + 3)
                        + ";y=" + (house.getInt("y") + 3)));
        // Maps other than these three get one default troll near the player. Branches below that
        // populate their own monsters remove it again by its id.
        if (!id.equals("valoria")
                && !id.equals("ember_reach") && !id.equals("drifting_ember_reach"))
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                    "demo-troll;type=TROLL;name=Pomarańczowy troll;direction=DOWN_LEFT;x="
                    + (world.x() + 4) + ";y=" + (world.y() + 2) + ";hp=240;maxHp=240"));
        if ("frostvault".equals(id)) {
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, "demo-troll"));
            int vault = 0;
            for (JsonValue spawn = root.get("monsterSpawns").child; spawn != null; spawn = spawn.next)
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                        "vault-troll-" + vault++ + ";type=ICE_TROLL;name=Lodový troll;direction=DOWN_LEFT;x="
                        + spawn.getInt("x") + ";y=" + spawn.getInt("y") + ";hp=125;maxHp=125"));
        }
        if (options.adventurePreview) {
            zoom = 1.2f; performance.diagnostics = false;
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                    "level=15;hp=100;maxHp=100;gold=650;earnedTitles=Strażnik Szronu"));
        }
        if ("frosthaven_start".equals(id)) {
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, "demo-troll"));
            int trolls = 0;
            for (JsonValue spawn = root.get("monsterSpawns").child; spawn != null; spawn = spawn.next)
                if ("ICE_TROLL".equals(spawn.getString("type")))
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                            "ice-troll-" + trolls++ + ";type=ICE_TROLL;name=Lodowy troll;direction=DOWN_LEFT;x="
                            + spawn.getInt("x") + ";y=" + spawn.getInt("y") + ";hp=125;maxHp=125"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.NPC_ENTERED,
                    "snow-cat;type=CAT;name=Kot Tadeusz;direction=DOWN;x=50;y=49"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_MOOD_STATE,
                    "npc=snow-cat;score=85;moodName=Zadowolony;petDurationMs=0"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_PLAY_STATE,
                    "phase=READY;map=frosthaven_start;rolling=true;npc=snow-cat;x=51.5;y=49.5"));
            zoom = 1.75f; performance.diagnostics = false;
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                    "level=1;hp=100;maxHp=100;gold=100"));
        }
        if ("sunken_marsh".equals(id)) {
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, "demo-troll"));
            int monster = 0;
            for (JsonValue spawn = root.get("monsterSpawns").child; spawn != null; spawn = spawn.next) {
                String type = spawn.getString("type");
                boolean boss = "SWAMP_HYDRA".equals(type);
                int hp = boss ? 4200 : 600;
                // Types not listed fall back to the last name in the chain.
                String name = boss ? "Hydra z Głębin" : type.equals("SWAMP_GOBLIN") ? "Bagienny goblin" : type.equals("GIANT_LEECH") ? "Olbrzymia pijawka" : type.equals("POISON_SPIDER") ? "Trujący pająk" : type.equals("SWAMP_TROLL") ? "Bagienny troll" : type.equals("LIZARDFOLK") ? "Jaszczuroludź" : "Strażnik ruin";
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                        "marsh-" + monster++ + ";type=" + type + ";name=" + name + ";direction=DOWN;x="
                        + spawn.getInt("x") + ";y=" + spawn.getInt("y") + ";hp=" + hp + ";maxHp=" + hp));
            }
            for (JsonValue npc = root.get("npcs").child; npc != null; npc = npc.next)
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.NPC_ENTERED,
                        "marsh-npc-" + npc.getInt("x") + ";type=" + npc.getString("type")
                        + ";name=" + npc.getString("name") + ";x=" + npc.getInt("x")
                        + ";y=" + npc.getInt("y")));
            if (options.swampPreview) {
                world.moveDemo(36 - world.x(), 78 - world.y()); zoom = 1.7f; performance.diagnostics = false;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "level=18;hp=420;maxHp=500;gold=320"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT,
                        "slot=ARMOR,definition=knight_armor;slot=WEAPON,definition=knight_sword;slot=OFF_HAND,definition=marsh_guardian_shield;slot=BOOTS,definition=marsh_walker_boots"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT,
                        "slot=0,id=marsh-amulet,definition=hydra_amulet,name=Amulet Hydry,quantity=1,category=AMULET,effectRemainingMs=600000,effectActive=false;slot=1,id=marsh-shield,definition=marsh_guardian_shield,name=Tarcza Bagiennego Strażnika,quantity=1;slot=2,id=marsh-boots,definition=marsh_walker_boots,name=Buty Wędrowca Mokradeł,quantity=1"));
            }
        }
        if ("amberfang_island".equals(id)) {
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, "demo-troll"));
            int trollIndex = 0;
            // A map file without monster spawns yields no loop iterations.
            for (JsonValue spawn = root.get("monsterSpawns") == null ? null : root.get("monsterSpawns").child;
                    spawn != null;
                    spawn = spawn.next) {
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                        "island-troll-" + (trollIndex++) + ";type=TROLL;name=Troll Bursztynowego Kła;direction=DOWN_LEFT"
                        + ";x=" + spawn.getInt("x") + ";y=" + spawn.getInt("y")
                        + ";hp=300;maxHp=300"));
            }
            if (options.islandPreview) {
                world.moveDemo(44 - world.x(), 74 - world.y()); zoom = 1.4f; performance.diagnostics = false;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "level=12;levelExperience=640;nextLevelExperience=1200;hp=300;maxHp=300;gold=185"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT,
                        "slot=ARMOR,definition=knight_armor;slot=WEAPON,definition=knight_sword;slot=OFF_HAND,definition=troll_amber_shield"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT,
                        "slot=0,id=preview-shield,definition=troll_amber_shield,name=Bursztynowa tarcza trolla,quantity=1"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.GROUND_ITEMS,
                        id + "\nisland-shield;troll_amber_shield;1;45;76"));
            }
        }
        status.setText("Offline preview: " + id); touch.clear();
        if (id.startsWith("orc_dungeon_")) {
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, "demo-troll"));
            int orcIndex = 0;
            for (JsonValue spawn = root.get("monsterSpawns") == null ? null : root.get("monsterSpawns").child;
                    spawn != null;
                    spawn = spawn.next) {
                String type = spawn.getString("type");
                boolean boss = "ORC_WARLORD".equals(type);
                // Only the warlord and the ancient orc get their own hit points; every other type
                // gets 80.
                int hp = boss ? 2200 : "ANCIENT_ORC".equals(type) ? 220 : 80;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                        "dungeon-orc-" + (orcIndex++) + ";type=" + type
                        + ";name=" + (boss ? "Gorath — Herszt Głębin" : "Strażnik podziemi") + ";direction=DOWN;x="
                        + spawn.getInt("x") + ";y=" + spawn.getInt("y") + ";hp=" + hp + ";maxHp=" + hp));
            }
            if (options.dungeonPreview) {
                world.moveDemo(71 - world.x(), 30 - world.y()); zoom = 2.3f; performance.diagnostics = false;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "level=18;hp=160;maxHp=300;gold=220"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT,
                        "slot=ARMOR,definition=knight_armor;slot=WEAPON,definition=knight_sword;slot=OFF_HAND,definition=ancient_orc_shield;slot=AMULET,id=preview-amulet,definition=orc_life_amulet,name=Amulet Życia Herszta,quantity=1,effectRemainingMs=600000,effectDurationMs=600000,effectActive=true,description=Regeneruje 2 HP co 2 sekundy poza walką. Czas płynie tylko po założeniu."));
            }
        }
        // The generic fixture (character, gear, cat, monsters, another player, loot) is added only
        // for automated or model-preview runs that have no dedicated preview.
        if (!Boolean.getBoolean("elnevex.homesteadPreview")
                && !Boolean.getBoolean("elnevex.housingSiegePreview")
                && !options.emberPreview
                && !options.adventurePreview && !options.specializationPreview
                    && !options.snowPreview && !options.islandPreview
                    && !options.dungeonPreview && !options.swampPreview
                && (options.modelPreview || options.smokeFrames > 0
                || options.profileFrames > 0 || options.profileSeconds > 0)) {
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                    "level=5;levelExperience=45;nextLevelExperience=100;hp=100;maxHp=100"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT,
                    "slot=ARMOR,definition=iron_armor;slot=BOOTS,definition=iron_boots;slot=WEAPON,definition=iron_sword;slot=OFF_HAND,definition=ancient_orc_shield"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.NPC_ENTERED,
                    "smoke-cat;type=CAT;name=Teodor;direction=DOWN;x=" + (world.x() + 2) + ";y=" + (world.y() - 2)));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                    "smoke-rat;type=RAT;name=Szczur;direction=DOWN_LEFT;x=" + (world.x() + 2)
                    + ";y=" + (world.y() + 1) + ";hp=10;maxHp=20"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                    "smoke-orc;type=ORC;name=Ork;x=" + (world.x() - 3) + ";y=" + (world.y() + 2) + ";hp=10;maxHp=20"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.PLAYER_ENTERED,
                    "99;username=Łuczniczka;direction=DOWN;x=" + (world.x() - 3) + ";y=" + (world.y() - 1)
                    + ";hp=65;maxHp=100"));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.PLAYER_EQUIPMENT,
                    "accountId=99;armor=armor_leather;boots=boots_leather;weapon=hunter_bow;offHand="));
            world.apply(new Packet(pl.elnevex.protocol.GamePacketType.GROUND_ITEMS,
                    id + "\nsmoke-loot;healing_potion;3;" + (int) (world.x() + 2) + ";" + (int) (world.y() - 1)));
            if (options.modelPreview) {
                world.moveDemo(0, .001);
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.PLAYER_ENTERED,
                        "100;username=Mag;direction=DOWN;x=" + (world.x() + 3) + ";y=" + (world.y() - 1)));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.PLAYER_EQUIPMENT,
                        "accountId=100;armor=cloth_armor;boots=leather_boots;weapon=apprentice_wand;offHand="));
            }
        }
    }

    /**
     * Rune slot waiting for a ground click, or -1. castRune sets it for the ice rune; the next
     * world click consumes it, and the GameUi cancel callback, clearInput or a map change cancel
     * it.
     */
    private int aimedRune = -1;

    /**
     * Automatic fighting is on unless the character sheet holds exactly "false", so a missing
     * field counts as on.
     */
    private boolean autoFight() {
        return !"false".equals(world.ui.character.get("fightAuto"));
    }

    private String runeTarget() {
        return huntId != null ? huntId : manualTarget;
    }

    /**
     * Casts the rune in a slot. With no assignment on the sheet, slot 0 defaults to fire and other
     * slots to ice; an empty assignment only shows a notice. Ice waits for a ground click in
     * pointerDown. Other runes target the hunt or manual target, or else the nearest living
     * monster.
     */
    private void castRune(int slot) {
        if (session == null || !world.entered() || world.dead()) return;
        String rune = UiState.get(world.ui.character, "fightSlot" + slot, slot == 0 ? "rune_fire" : "rune_ice");
        if (rune.isEmpty()) { world.ui.setNotice("Przypisz runę w kreatorze stylu walki."); return; }
        if ("rune_ice".equals(rune)) {
            aimedRune = slot;
            world.ui.setNotice("Wskaż pole dla Lodowego Wybuchu (zasięg 5 pól). Esc anuluje.");
            return;
        }
        String target = runeTarget();
        if (target == null) { WorldModel.Entity nearest = nearestMonster(); if (nearest != null) target = nearest.id; }
        if (target == null) { world.ui.setNotice("Wybierz cel dla Pocisku Ognia."); return; }
        session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "fight;cast;" + slot + ";" + target);
    }

    /**
     * Attack key. Offline it only plays the local swing. With auto fight off it attacks the
     * current target, first adopting the nearest monster as the manual target. With auto fight on
     * it toggles: an active hunt is stopped on the server and locally; otherwise the nearest
     * monster becomes the hunt target, and steerHunt takes over on the next frame.
     */
    private void attack() {
        if (demo) {
            world.localVisual().attack(world.time());
            return;
        }
        if (session == null || !world.entered() || world.dead()) return;
        if (!autoFight()) {
            String target = runeTarget();
            if (target == null) { WorldModel.Entity nearest = nearestMonster(); if (nearest != null) { target = nearest.id; manualTarget = target; } }
            if (target != null) session.attack(target);
            return;
        }
        if (huntId != null) {
            huntId = null;
            session.clearIntents();
            session.command(pl.elnevex.protocol.GamePacketType.EXPLORATION_REQUEST, "fight;stop");
            return;
        }
        WorldModel.Entity nearest = nearestMonster();
        if (nearest != null) { useTarget = null; huntId = nearest.id; }
    }

    /**
     * Monster click handler. In auto mode the monster becomes the hunt target. In manual mode it
     * becomes the manual target and queued intents are cleared.
     */
    private void hunt(String id) {
        useTarget = null;
        if (demo) {
            world.localVisual().attack(world.time());
        } else if (session != null && world.entered() && !world.dead()) {
            if (autoFight()) { huntId = id; }
            else { manualTarget = id; huntId = null; session.clearIntents(); }
        }
    }

    /**
     * Self-test of touch routing. It clicks each attack specialization slot (-1, 0, 1) through the
     * real input processor and fails if a click is not consumed or leaks into walking, goal
     * changes or targeting. It then clicks the monster row and checks that a hunt starts and heads
     * to the monster when out of range. Finally it swaps in an unknown id and checks that
     * steerHunt stops and halts.
     */
    private void smokeTargetControls() {
        clearInput(); huntId = null; ui.update(); stage.act(0);
        int goal = actions.goalSerial;
        for (int slot = -1; slot < 2; slot++) {
            Vector2 point = ui.smokeActionPoint(slot);
            InputProcessor input = Gdx.input.getInputProcessor();
            if (!input.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT))
                throw new IllegalStateException("Action click was not consumed");
            input.touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
            if (world.ui.attackSpecialization != slot || actions.hasGoal()
                    || actions.goalSerial != goal || huntId != null || followPointer >= 0)
                throw new IllegalStateException("Action selection leaked into walking or target selection");
        }
        Vector2 row = ui.smokeMonsterPoint();
        InputProcessor input = Gdx.input.getInputProcessor();
        if (!input.touchDown((int) row.x, (int) row.y, 0, Input.Buttons.LEFT))
            throw new IllegalStateException("Monster row click was not consumed");
        input.touchUp((int) row.x, (int) row.y, 0, Input.Buttons.LEFT);
        if (huntId == null || followPointer >= 0) throw new IllegalStateException("Monster row failed to select a target");
        WorldModel.Entity target = null;
        for (WorldModel.Entity entity : world.entities()) if (huntId.equals(entity.id)) target = entity;
        if (target == null) throw new IllegalStateException("Missing selected monster");
        double distance = Math.max(Math.abs(target.x - world.x()), Math.abs(target.y - world.y()));
        // Out of range, the goal must sit on the monster's position within 0.001 on both axes.
        if (distance > attackRange()
                && (!actions.hasGoal() || Math.abs(actions.goalX - target.x) > 0.001
                || Math.abs(actions.goalY - target.y) > 0.001))
            throw new IllegalStateException("Monster selection did not approach the monster position");
        String picked = huntId;
        huntId = "missing-smoke-target";
        steerHunt();
        if (huntId != null || actions.hasGoal() || !actions.halt)
            throw new IllegalStateException("Lost monster target did not stop approach");
        selectMonsterTarget(picked);
    }

    /**
     * Chooses a living monster by id; unknown, dead or non-monster ids are ignored. Auto mode
     * starts a hunt and steers at once. Manual mode only records the target.
     */
    private void selectMonsterTarget(String id) {
        if (!world.entered() || world.dead()) return;
        for (WorldModel.Entity e : world.entities())
            if ("monster".equals(e.kind) && id.equals(e.id) && e.hp > 0 && !e.visual.dead()) {
                clearInput(); useTarget = null;
                if (autoFight()) { huntId = id; huntHolding = false; steerHunt(); }
                else { manualTarget = id; huntId = null; }
                return;
            }
    }

    /**
     * Per-frame hunt logic. Hunting ends when auto fight is off, the player dies, or the target
     * disappears or dies; the last case also halts. In range by the larger axis distance, with a
     * 1e-6 tolerance, the player halts once and, online, attacks every frame. Out of range, the
     * goal follows the monster unless movement keys are held. Example: range 1, monster at (5.0,
     * 3.0), player at (4.0, 3.5): max(1.0, 0.5) = 1, so it attacks.
     */
    private void steerHunt() {
        if (!autoFight()) { huntId = null; return; }
        // A held walking pointer overrides hunting without cancelling it.
        if (followPointer >= 0) return;
        if (huntId == null || (!demo && session == null) || world.dead()) {
            if (world.dead()) huntId = null;
            huntHolding = false;
            return;
        }
        WorldModel.Entity target = null;
        for (WorldModel.Entity e : world.entities()) if ("monster".equals(e.kind) && huntId.equals(e.id)) target = e;
        if (target == null || target.hp <= 0 || target.visual.dead()) {
            huntId = null; huntHolding = false; actions.requestHalt(); return;
        }
        int range = attackRange();
        double dist = Math.max(Math.abs(target.x - world.x()), Math.abs(target.y - world.y()));
        boolean manualKeys = actions.left || actions.right || actions.up || actions.down;
        if (dist <= range + 1e-6) {
            if (!huntHolding) { actions.requestHalt(); huntHolding = true; }
            if (session != null && !demo) session.attack(huntId);
        } else if (!manualKeys) {
            huntHolding = false;
            actions.setGoal(target.x, target.y);
        }
    }

    /**
     * Attack range in tiles from the character sheet. Missing or unparsable values give 1, and
     * values below 1 are raised to 1.
     */
    private int attackRange() {
        String raw = world.ui.character.get("range");
        if (raw == null) return 1;
        try { return Math.max(1, Integer.parseInt(raw)); } catch (RuntimeException ignored) { return 1; }
    }

    /**
     * Nearest living monster by the larger of the x and y distances, the same measure steerHunt
     * uses for range. On ties the first one found wins; null means none.
     */
    private WorldModel.Entity nearestMonster() {
        WorldModel.Entity best = null; double bestDist = Double.MAX_VALUE;
        for (WorldModel.Entity e : world.entities())
            if ("monster".equals(e.kind) && e.hp > 0 && !e.visual.dead()) {
                double d = Math.max(Math.abs(e.x - world.x()), Math.abs(e.y - world.y()));
                if (d < bestDist) { bestDist = d; best = e; }
            }
        return best;
    }

    /**
     * Per-frame driver. Intents are rebuilt from input before hunting and use steering read them.
     * The connection updates before steering, so a swapped session is reset first. Steering sets
     * goals before the fixed-step loop consumes them, and drawing uses the loop's remainder.
     * Preview scripts run after drawing, so their screenshots capture the finished frame.
     */
    @Override public void render() {
        scene.showEffects = playerSettings.effects;
        scene.showNumbers = playerSettings.numbers;
        updateRealmAmbience(world.map() == null ? "" : world.map().id);
        if (ambience != null) ambience.setVolume(playerSettings.master * playerSettings.music);
        int audioHp = -1; try { audioHp = Integer.parseInt(world.ui.hp); } catch (NumberFormatException ignored) {}
        lastAudioHp = audioHp;
        // While paused nothing is simulated or drawn; the display settings above still apply.
        if (paused) return;
        long frameStarted = performance.begin();
        scene.setEconomy(performance.profile.economy);
        // A changed on-screen keyboard inset re-runs resize so the UI's bottom safe area moves
        // with the keyboard.
        if (lastKeyboardInset != options.keyboardInset) { lastKeyboardInset = options.keyboardInset; resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()); }
        double elapsed = Gdx.graphics.getDeltaTime();
        // Stage animation gets a delta capped at 0.1 s, while the connection and fixed-step loop
        // receive the raw elapsed time.
        float dt = (float) Math.min(elapsed, 0.1);
        // Keystrokes typed into a text field must not move the player or fire actions.
        boolean typing = stage.getKeyboardFocus() instanceof TextField;
        // Direction flags are rebuilt from scratch every frame, so a key released while unfocused
        // or typing does not stay held.
        actions.clear();
        if (!paused && desktopFocused && !typing && !ui.blocked()) {
            actions.analogX = touch.analogX; actions.analogY = touch.analogY;
            actions.left = touch.left || Gdx.input.isKeyPressed(playerSettings.keys[0]);
            actions.right = touch.right || Gdx.input.isKeyPressed(playerSettings.keys[1]);
            actions.up = touch.up || Gdx.input.isKeyPressed(playerSettings.keys[2]);
            actions.down = touch.down || Gdx.input.isKeyPressed(playerSettings.keys[3]);
            // Pressing a direction cancels any click or use goal.
            if (actions.headingX() != 0 || actions.headingY() != 0) actions.clearGoal();
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[11])) castRune(0);
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[12])) castRune(1);
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[4])) attack();
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[5])) interact();
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[6])) ui.quickSkill(0);
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[7])) ui.quickSkill(1);
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[8])) ui.quickPotion();
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[9])) ui.open("Dziennik zadań");
            if (Gdx.input.isKeyJustPressed(playerSettings.keys[10])) ui.open("Plecak");
        }
        // A dead player keeps no goal or pending use.
        if (world.dead()) { actions.clearGoal(); useTarget = null; }
        String mapId = world.map() == null ? "" : world.map().id;
        if (!mapId.equals(seenMap)) {
            aimedRune = -1; manualTarget = null;
            seenMap = mapId; actions.clearGoal(); followPointer = -1; useTarget = null;
        }
        updateBallDrag();
        followHeldPointer();
        if (!paused) {
            // Online, the controller may replace the session while reconnecting. A new instance
            // resets input, session UI, the step loop and the hunt. When the controller stops, the
            // login panel returns. Its status text is shown unless the login panel is up with a
            // live connection.
            if (!demo && connection.active()) {
                ClientSession before = session;
                connection.update(elapsed);
                session = connection.session();
                if (before != session) { clearInput(); ui.resetSession(); loop.reset(); huntId = null; }
                if (!connection.active()) ui.showLogin();
                if (!ui.isLogin() || !connection.active()) status.setText(connection.status());
            }
            steerHunt();
            steerUse();
            loop.advance(elapsed, simulation);
        }
        // Drawing uses world time plus the unconsumed remainder of the step loop, so motion stays
        // smooth between fixed steps.
        scene.setPresentationTime(world.time() + loop.remainder());
        ui.update();
        // The login panel mirrors the status line, so messages from the login chain show under the
        // form.
        if (ui.isLogin() && loginMessage != null) loginMessage.setText(status.getText());

        Gdx.gl.glClearColor(.025f, .045f, .065f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        drawnTiles = 0;
        // The world is drawn only after entering; before that only the cleared background and the
        // UI show.
        if (world.map() != null && world.entered()) drawWorld();
        stage.getViewport().apply(); stage.act(dt);
        metrics.setText(performance.summary());
        metrics.setVisible(performance.diagnostics);
        stage.draw();
        performance.end(frameStarted, scene);
        frames++;


        // Scripted preview runs follow, each chosen by a system property or option together with a
        // smoke frame count. They act on fixed frame numbers to load fixtures, open panels, take
        // screenshots and check counters. Each such block returns, so the general checks further
        // down are skipped for that run.
        if (Boolean.getBoolean("elnevex.combatStylePreview") && options.smokeFrames > 0) {
            if (frames == 1) {
                performance.diagnostics = false;
                // Fixture lines hold a packet type name, a tab and the payload; lines without a
                // tab are skipped.
                for (String line : Gdx.files.internal("previews/combat-style.txt").readString("UTF-8").split("\\r?\\n")) {
                    String[] fields = line.split("\\t", 2);
                    if (fields.length == 2) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.valueOf(fields[0]), fields[1]));
                }
                ui.open("Styl walki");
            }
            if (frames == 20) screenshot(options.smokeOutput + "-creator.png");
            if (frames == 21) ui.smokeCombatStyleEditor();
            if (frames == 30) ui.previewCombatSteps();
            if (frames == 40) screenshot(options.smokeOutput + "-steps.png");
            if (frames == 41) ui.close();
            if (frames == 60) { screenshot(options.smokeOutput + "-hud.png"); Gdx.app.exit(); }
            return;
        }
        if (Boolean.getBoolean("elnevex.runesPreview") && options.smokeFrames > 0) {
            if (frames == 1 || frames == 21 || frames == 41) {
                performance.diagnostics = false;
                // Frames 1, 21 and 41 load the idle, active and ready character sheets in turn,
                // and frames 20, 40 and 60 capture each one.
                String wanted = frames == 1 ? "idle" : frames == 21 ? "active" : "ready";
                for (String line : Gdx.files.internal("previews/runes-state.txt").readString("UTF-8").split("\\r?\\n")) {
                    String[] fields = line.split("\\t", 2);
                    if (fields.length == 2 && fields[0].equals(wanted))
                        world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET, fields[1]));
                }
                ui.open("Warsztat runiczny");
            }
            if (frames == 20) screenshot(options.smokeOutput + "-idle.png");
            if (frames == 40) screenshot(options.smokeOutput + "-active.png");
            if (frames == 60) { screenshot(options.smokeOutput + "-ready.png"); Gdx.app.exit(); }
            return;
        }
        if (Boolean.getBoolean("elnevex.gatheringPreview") && options.smokeFrames > 0) {
            if (frames == 1 || frames == 21 || frames == 41) {
                performance.diagnostics = false;
                String wanted = frames == 1 ? "idle" : frames == 21 ? "active" : "ready";
                for (String line : Gdx.files.internal("previews/gathering-state.txt").readString("UTF-8").split("\\r?\\n")) {
                    String[] fields = line.split("\\t", 2);
                    if (fields.length == 2 && fields[0].equals(wanted))
                        world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET, fields[1]));
                }
                ui.open("Wyprawy po surowce");
            }
            if (frames == 20) screenshot(options.smokeOutput + "-idle.png");
            if (frames == 40) screenshot(options.smokeOutput + "-active.png");
            if (frames == 60) { screenshot(options.smokeOutput + "-ready.png"); Gdx.app.exit(); }
            return;
        }
        // Housing and homestead previews clear all entities. They then stage either the homestead
        // fixture file, a siege on one map, a plain position on another, or a house with stored
        // items. Later frames open the matching panels and, for the homestead, exercise furniture
        // placement and rotation.
        if ((Boolean.getBoolean("elnevex.housingSiegePreview") || Boolean.getBoolean("elnevex.homesteadPreview")) && options.smokeFrames > 0) {
            if (frames == 1) {
                performance.diagnostics = false;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET, "level=10;hp=100;maxHp=100;gold=3500"));
                for (WorldModel.Entity entity : new java.util.ArrayList<WorldModel.Entity>(world.entities()))
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, entity.id));
                if (Boolean.getBoolean("elnevex.homesteadPreview")) {
                    world.setAccountId(100L); world.setLocalName("Teodor"); world.moveDemo(7 - world.x(), 7 - world.y());
                    for (String line : Gdx.files.internal("previews/homestead-state.txt").readString("UTF-8").split("\\r?\\n")) {
                        String[] fields = line.split("\\t", 2);
                        if (fields.length == 2) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.valueOf(fields[0]), fields[1]));
                    }
                } else if (world.map().id.equals("besieged_route")) {
                    world.moveDemo(20 - world.x(), 45 - world.y());
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                            "event=siege_state;map=besieged_route;stage=1;wagonX=20;wagonY=44;capture=0;enemies=2;joined=true;contribution=12;remaining=950;message=Eskortuj zaopatrzenie do posterunku."));
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                            "siege-orc;type=ORC;name=Orkowy napastnik;x=22;y=41;hp=150;maxHp=150"));
                } else if (world.map().id.equals("haven_island")) {
                    world.moveDemo(29 - world.x(), 18 - world.y());
                } else {
                world.moveDemo(7 - world.x(), 9 - world.y());
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=housing_state;map=haven_house_1;house=house_1,name=Domek pod Dębem,price=1500,x=13,y=18,owned=true,mine=true;homeItem=0,id=fixture-sword,definition=iron_sword,name=Żelazny miecz,quantity=1,durability=63,quality=EXCELLENT,x=6,y=8;homeItem=1,id=fixture-fangs,definition=rat_fang,name=Szczurze kły,quantity=9,durability=0,quality=COMMON,x=8,y=8"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT,
                        "slot=0,id=fixture-potion,definition=healing_potion,name=Mikstura leczenia,quantity=1"));
                }
            }
            if (frames == 20) screenshot(options.smokeOutput + "-world.png");
            if (frames == 21) ui.open(world.map().id.equals("besieged_route") ? "Oblężony Szlak" : "Domki");
            if (frames == 30) screenshot(options.smokeOutput + "-panel.png");
            if (frames == 31 && world.map().id.startsWith("haven_house_")) ui.previewHomeStorage();
            if (frames == 40) { screenshot(options.smokeOutput + "-storage.png"); if (!Boolean.getBoolean("elnevex.homesteadPreview")) Gdx.app.exit(); }
            if (Boolean.getBoolean("elnevex.homesteadPreview")) {
                if (frames == 41) ui.open("Rzemiosło domu");
                if (frames == 50) screenshot(options.smokeOutput + "-craft.png");
                if (frames == 51) ui.open("Trofea");
                if (frames == 60) screenshot(options.smokeOutput + "-trophies.png");
                if (frames == 61) ui.open("Nagrody reputacji");
                if (frames == 70) screenshot(options.smokeOutput + "-rewards.png");
                if (frames == 71) { ui.close(); world.ui.placement.start("house_1", world.ui.inventory.get("0"), world.ui.decorations.get("home_table"), false, 0); scene.previewPlacement(7, 5); }
                if (frames == 80) screenshot(options.smokeOutput + "-placement.png");
                if (frames == 81) { world.ui.placement.rotate(); scene.previewPlacement(10, 6); }
                if (frames == 90) screenshot(options.smokeOutput + "-occupied.png");
                if (frames == 100) Gdx.app.exit();
            }
            return;
        }
        // Spawns every monster of the current map from the realm stats file. It centres the view
        // four tiles below the last spawn of the two boss types, or below the first resource node
        // when there is none.
        if (Boolean.getBoolean("elnevex.realmPreview") && options.smokeFrames > 0) {
            if (frames == 1) {
                performance.diagnostics = false;
                for (WorldModel.Entity entity : new java.util.ArrayList<WorldModel.Entity>(world.entities()))
                    if ("monster".equals(entity.kind)) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, entity.id));
                JsonValue map = new JsonReader().parse(Gdx.files.internal("maps/" + world.map().id + ".json"));
                JsonValue stats = new JsonReader().parse(Gdx.files.internal("realm-monsters.json"));
                int id = 0; JsonValue preview = map.get("resourceNodes").child;
                for (JsonValue spawn = map.get("monsterSpawns").child; spawn != null; spawn = spawn.next) {
                    String type = spawn.getString("type"); JsonValue stat = stats.get(type);
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                            "realm-" + id++ + ";type=" + type + ";name=" + stat.getString("displayName") + ";x=" + spawn.getInt("x") + ";y=" + spawn.getInt("y") + ";hp=" + stat.getInt("hp") + ";maxHp=" + stat.getInt("hp")));
                    if (type.equals("THORGAR") || type.equals("AERAL")) preview = spawn;
                }
                if (preview != null) { world.moveDemo(preview.getInt("x") - world.x(), preview.getInt("y") + 4 - world.y()); zoom = 1.35f; }
            }
            if (frames == 24) { screenshot(options.smokeOutput + "-world.png"); ui.open("Mapa i podróż"); }
            if (frames == 36) { screenshot(options.smokeOutput + "-map.png"); Gdx.app.exit(); }
            return;
        }
        if (Boolean.getBoolean("elnevex.expeditionPreview") && options.smokeFrames > 0) {
            // Loads the trial map and stages stage 4 with one guardian, so the rune pillars and
            // dungeon panel have data.
            if (frames == 1) { performance.diagnostics = false; loadDemo("skyforge_trial"); world.moveDemo(16 - world.x(), 10 - world.y());
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED, "preview-guardian;type=TEMPLE_GUARDIAN;name=Strażnik Dwóch Run;x=16;y=7;hp=600;maxHp=600"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED, "event=dungeon_state;stage=4;remainingSeconds=900;shieldSeconds=0;enemies=1;ready=1,name=Podróżnik,confirmed=true")); }
            if (frames == 20) screenshot(options.smokeOutput + "-runes.png");
            if (frames == 21) ui.open("Kuźnia Dwóch Run");
            if (frames == 35) screenshot(options.smokeOutput + "-dungeon.png");
            if (frames == 36) { world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED, "event=loot_history;entry=2,owner=Łowczyni,item=Skóra wilka,quantity=1,outcome=Ziemia — rezerwacja 120 s;entry=1,owner=Podróżnik,item=Złoto,quantity=12,outcome=Przyznano")); ui.open("Historia łupów"); }
            if (frames == 50) { screenshot(options.smokeOutput + "-loot.png"); Gdx.app.exit(); }
            return;
        }
        if (Boolean.getBoolean("elnevex.settingsPreview")) {
            if (frames == 10) ui.open("Ustawienia");
            if (frames == 20) screenshot(options.smokeOutput + "-settings.png");
            if (frames == 21) ui.settingsPreviewBottom();
            if (frames == 32) { screenshot(options.smokeOutput + "-audio.png"); Gdx.app.exit(); }
            return;
        }
        if (Boolean.getBoolean("elnevex.adventurePolishPreview") && options.smokeFrames > 0) {
            if (frames == 1) {
                performance.diagnostics = false;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=player_status;guardSeconds=8;poisonSeconds=10"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "class=WARRIOR;level=10;hp=120;maxHp=154;specialization=GUARDIAN;specSkill0_unlocked=true;specSkill1_unlocked=true;specSkill0_name=Ochrona;specSkill1_name=Prowokacja;specSkill0_remainingMs=8000;specSkill0_cooldownMs=18000;specSkill1_remainingMs=0;specSkill1_cooldownMs=14000"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT,
                        "slot=0,id=preview-potion,definition=healing_potion,name=Mikstura leczenia,quantity=3;slot=1,id=preview-sword,definition=iron_sword,name=Żelazny miecz,quantity=1,attack=12,armor=0,durability=100,maxDurability=100,disposition=FAVORITE;slot=2,id=preview-junk,definition=rat_fang,name=Szczurzy kieł,quantity=4,attack=0,armor=0,disposition=JUNK"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT,
                        "slot=WEAPON,id=preview-old-sword,definition=knight_sword,name=Miecz rycerza,quantity=1,attack=7,armor=0,durability=75,maxDurability=100"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.QUEST_LOG,
                        "quest=orc_patrol,name=Szlak przez góry,description=Pokonaj patrol orków w górach,state=ACTIVE,progress=3,required=6,ready=false,xp=450,gold=180,destination=Frostpeak Mountains — patrol orków,returnTo=Strażnik w mieście startowym"));
                ui.previewTracking("orc_patrol");
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.BOSS_ENTERED,
                        "preview-dragon;type=ancient_dragon;name=Ancient Dragon;x=" + (world.x() + 4)
                                + ";y=" + (world.y() + 2) + ";hp=5000;maxHp=5000;phase=ENRAGED"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=dragon_slam;boss=preview-dragon;stage=warning;x=" + (world.x() + 2)
                                + ";y=" + (world.y() + 2) + ";radius=2;durationMs=5000;message=Smok szykuje uderzenie! Wyjdź z czerwonego obszaru."));
            }
            if (frames == 20) {
                // At frame 20 the HUD fixture must show three potions and the tracked quest before
                // the screenshot is taken.
                if (QuickActions.potions(world.ui) != 3 || QuickActions.tracking(world.ui, "orc_patrol").isEmpty())
                    throw new IllegalStateException("Gameplay HUD fixture missing");
                screenshot(options.smokeOutput + "-hud.png");
            }
            if (frames == 2) ui.smokeQuickActions();
            if (frames == 10) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                    "event=attack_cooldown;durationMs=750"));
            if (frames == 21) ui.open("Dziennik zadań");
            if (frames == 40) screenshot(options.smokeOutput + "-journal.png");
            if (frames == 41) ui.previewEquipmentComparison();
            if (frames == 60) screenshot(options.smokeOutput + "-equipment.png");
            if (frames == 61) ui.open("Pierwsza wyprawa");
            if (frames == 80) screenshot(options.smokeOutput + "-first-expedition.png");
            if (frames == 81) {
                world.setAccountId(1L);
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=party_state;leader=1;members=2;member=1,name=Teodor,map=" + world.map().id
                                + ",mapName=Valoria,x=" + world.x() + ",y=" + world.y() + ",hp=120,maxHp=154;member=2,name=Aria,map=" + world.map().id
                                + ",mapName=Valoria,x=" + (world.x() + 5) + ",y=" + world.y() + ",hp=90,maxHp=110"));
                ui.open("Drużyna");
            }
            if (frames == 100) screenshot(options.smokeOutput + "-party.png");
            if (frames == 101) {
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=adventure_board;discovered=3;total=30;contract=daily_hunt,name=Dzienny patrol,weekly=false,objective=HUNT,required=8,progress=5,state=ACTIVE,region=Valoria,xp=180,gold=60,reputation=25;contract=weekly_scout,name=Kartograf wysp,weekly=true,objective=SCOUT,required=3,progress=3,state=READY,region=Valoria,xp=600,gold=150,reputation=75;reputation=valoria_region,name=Valoria,points=125,rank=Zaufany podróżnik"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=discovery_state;map=" + world.map().id
                                + ";landmark=arrival_valoria,name=Przystań Valorii,x=32,y=30,level=1,done=true;landmark=sight_secret_moon_chest,name=Skrzynia Księżyca,x=20,y=55,level=1,done=false"));
                ui.open("Odkrycia");
            }
            if (frames == 120) screenshot(options.smokeOutput + "-discoveries.png");
            if (frames == 121) ui.open("Zlecenia i reputacja");
            if (frames == 140) screenshot(options.smokeOutput + "-contracts.png");
            if (frames == 141) {
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=talent_preview;token=preview;talent=ENDURANCE;name=Wytrzymałość;beforeHp=154"
                                + ";afterHp=159;beforeAttack=25;afterAttack=25;beforeArmor=10;afterArmor=10"
                                + ";beforeRange=1;afterRange=1;beforeCooldown=18000;afterCooldown=18000"
                                + ";description=Każda ranga dodaje 5 HP."));
                ui.open("Specjalizacja");
            }
            if (frames == 160) screenshot(options.smokeOutput + "-talent-preview.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (Boolean.getBoolean("elnevex.releasePreview") && options.smokeFrames > 0) {
            if (frames == 1) {
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.BOSS_ENTERED,
                        "release-dragon;type=ancient_dragon;name=Ancient Dragon;x=" + (world.x() + 4)
                        + ";y=" + (world.y() + 2) + ";hp=5000;maxHp=5000;phase=ENRAGED"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.QUEST_LOG,
                        "count=2;quest=rat_problem,name=Problem ze szczurami,description=Pokonaj 5 szczurów i wróć do strażnika,state=ACTIVE,progress=3,required=5,ready=false,xp=75,gold=50;quest=wolf_threat,name=Wilcze zagrożenie,state=COMPLETED,progress=3,required=3,ready=false,xp=120,gold=90"));
            }
            if (frames == 20) {
                if (!world.ui.boss.containsKey("id")) throw new IllegalStateException("Boss identity missing");
                screenshot(options.smokeOutput + "-dragon.png");
            }
            if (frames == 21) ui.open("Dziennik zadań");
            if (frames == 40) screenshot(options.smokeOutput + "-journal.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.emberPreview && options.smokeFrames > 0) {
            if (frames == 20) screenshot(options.smokeOutput + "-camp.png");
            if (frames == 21) {
                world.moveDemo(56 - world.x(), 52 - world.y()); zoom = 1.2f;
                String[] types = {"ASH_HOUND", "CINDER_ARCHER", "EMBER_ACOLYTE",
                        "ASH_ALPHA", "CINDER_SNIPER", "EMBER_WARLOCK"};
                String[] names = {"Ogar popiołu", "Kusznik żużlu", "Akolita żaru",
                        "Alfa stada", "Elitarny kusznik", "Arcyzaklinacz"};
                for (int i = 0; i < types.length; i++)
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                            "gallery-" + i + ";type=" + types[i] + ";name=" + names[i]
                            + ";direction=DOWN;x=" + (48 + i % 3 * 8) + ";y=" + (50 + i / 3 * 4) + ";hp=100;maxHp=100"));
            }
            if (frames == 40) {
                // The bestiary screenshot requires at least six model draw calls, one per gallery
                // monster placed at frame 21.
                if (scene.modelDrawCalls < 6) throw new IllegalStateException("Ember models missing");
                screenshot(options.smokeOutput + "-bestiary.png");
            }
            if (frames == 41) {
                world.moveDemo(78 - world.x(), 77 - world.y());
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=monster_shot;boss=ember-4;stage=warning;action=arrow"
                        + ";fromX=75;fromY=79;x=78;y=77;radius=0;durationMs=3000"
                        + ";direction=UP_RIGHT;message=Kusznik celuje! Zejdź z oznaczonego pola."));
            }
            if (frames == 60) screenshot(options.smokeOutput + "-ranged-warning.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.adventurePreview && options.smokeFrames > 0) {
            if (frames == 5) { world.moveDemo(21 - world.x(), 13 - world.y()); ui.close(); }
            if (frames == 20) {
                if (scene.modelDrawCalls < 3) throw new IllegalStateException("Grotto 3D models missing");
                screenshot(options.smokeOutput + "-grotto.png");
            }
            if (frames == 21) {
                ui.open("Sekrety wysp");
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EXPLORATION_RESULT,
                    "id=secret_frost_vault;name=Skarbiec Szronu;question=Trzy kryształy wskazują drogę: błękit zimy jest kluczem.;options=Czerwony kryształ|Błękitny kryształ|Zielony kryształ;done=false;message=Rozwiąż zagadkę aby odkryć sekret."));
            }
            if (frames == 35) screenshot(options.smokeOutput + "-riddle.png");
            if (frames == 36) {
                ui.open("Zadania");
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.QUEST_LIST,
                        Gdx.files.internal("previews/adventure-quests.txt").readString("UTF-8")));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.QUEST_LOG,
                        "count=1;quest=trial_cryomancer,name=Próba: Kriomanta,state=ACTIVE,progress=5,required=8,ready=false"));
            }
            if (frames == 50) screenshot(options.smokeOutput + "-trial.png");
            if (frames == 51) {
                ui.open("Rzemiosło");
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CRAFTING_LIST,
                        Gdx.files.internal("previews/adventure-crafting.txt").readString("UTF-8")));
            }
            if (frames == 65) screenshot(options.smokeOutput + "-crafting.png");

            if (frames == 66) { world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT,
                    Gdx.files.internal("previews/weapon-roll.txt").readString("UTF-8"))); ui.previewWeaponRoll(); }
            if (frames == 69) screenshot(options.smokeOutput + "-weapon-roll.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.specializationPreview && options.smokeFrames > 0) {
            if (frames == 5) ui.previewSpecialization();
            if (frames == 20) screenshot(options.smokeOutput + "-tree.png");
            if (frames == 21) {
                ui.close();
                ui.smokeTouchRouting();
                // Runs the touch-routing self-tests while the specialization fixture is loaded.
                smokeTargetControls();
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "specSkill0_remainingMs=9000;specSkill1_remainingMs=4000"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                        "event=talent_skill;x=" + (world.x() + 1) + ";y=" + world.y() + ";radius=3;durationMs=1600;message=Mroźna nova"));
            }
            if (frames == 35) screenshot(options.smokeOutput + "-abilities.png");
            if (frames == 36) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                    "specialization=SNIPER;specSkill0_name=Precyzyjny strzał;specSkill1_name=Przeszywający strzał;specSkill0_remainingMs=5000;specSkill0_cooldownMs=10000;specSkill1_remainingMs=0;specSkill1_cooldownMs=14000"));
            if (frames == 50) screenshot(options.smokeOutput + "-sniper-actions.png");
            if (frames == 51) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                    "specSkill0_remainingMs=0;specSkill1_remainingMs=0"));
            if (frames == 54) screenshot(options.smokeOutput + "-ready-actions.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.snowPreview && options.smokeFrames > 0) {
            if (frames == 20) screenshot(options.smokeOutput + "-town.png");
            // Frames 21 to 45 step the player by (0.12, 0.08) each, 25 steps in all, about 3 tiles
            // right and 2 down, before the screenshot at frame 46.
            if (frames >= 21 && frames <= 45) world.moveDemo(.12, .08);
            if (frames == 46) screenshot(options.smokeOutput + "-tracks.png");
            if (frames == 47) { world.moveDemo(50 - world.x(), 50 - world.y()); zoom = 1.1f; }
            if (frames == 60) screenshot(options.smokeOutput + "-tadeusz.png");
            if (frames == 61) { world.moveDemo(51 - world.x(), 88 - world.y()); zoom = 1.5f; }
            if (frames == 75) screenshot(options.smokeOutput + "-ice-trolls.png");
            if (frames == 76) { world.moveDemo(54 - world.x(), 56 - world.y()); zoom = 10.5f; }
            if (frames == 83) screenshot(options.smokeOutput + "-island.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.swampPreview && options.smokeFrames > 0) {
            if (frames == 20) {
                if (scene.modelDrawCalls < 5) throw new IllegalStateException("Swamp meshes missing");
                screenshot(options.smokeOutput + "-village.png");
            }
            if (frames == 21) { world.moveDemo(62 - world.x(), 52 - world.y()); zoom = 1.8f; }
            if (frames == 35) screenshot(options.smokeOutput + "-forest.png");
            if (frames == 36) {
                world.moveDemo(119 - world.x(), 40 - world.y()); zoom = 1.7f;
                for (WorldModel.Entity entity : world.entities()) if ("SWAMP_HYDRA".equals(entity.type)) {
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_ENTERED,
                            entity.id + ";hp=1200;maxHp=4200;x=119;y=35"));
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                            "event=hydra_phase;boss=" + entity.id + ";phase=3;message=Hydra wpada w szał! Opuść zielony obszar."));
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                            "event=hydra_slam;boss=" + entity.id + ";stage=warning;x=119;y=40;radius=3;durationMs=5000"));
                    break;
                }
            }
            if (frames == 50) screenshot(options.smokeOutput + "-hydra.png");
            if (frames == 51) ui.previewMarshLoot();
            if (frames == 60) screenshot(options.smokeOutput + "-loot.png");
            if (frames == 61) { ui.close(); world.ui.notice = "Zatopione Mokradła · poziomy 15–20"; world.moveDemo(80 - world.x(), 64 - world.y()); zoom = 6.3f; }
            if (frames == 75) screenshot(options.smokeOutput + "-overview.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.dungeonPreview && options.smokeFrames > 0) {
            if (frames == 10) {
                zoom = 1.8f;
                for (WorldModel.Entity entity : world.entities()) if ("ORC_WARLORD".equals(entity.type)) {
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                            "event=orc_phase;boss=" + entity.id + ";phase=3;message=Gorath wpada w szał! Opuść czerwony obszar."));
                    world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EVENT_STARTED,
                            "event=orc_slam;boss=" + entity.id + ";stage=warning;x=71;y=30;radius=2;durationMs=5000"));
                    break;
                }
            }
            if (frames == 20) {
                if (scene.modelDrawCalls < 2) throw new IllegalStateException("Dungeon 3D models missing");
                screenshot(options.smokeOutput + "-boss.png");
            }
            if (frames == 21) ui.previewAmulet();
            if (frames == 30) screenshot(options.smokeOutput + "-amulet.png");
            if (frames == 31) { ui.close(); loadDemo("orc_dungeon_1"); world.moveDemo(39 - world.x(), 30 - world.y()); zoom = 2f; }
            if (frames == 40) screenshot(options.smokeOutput + "-level-1.png");
            if (frames == 41) { loadDemo("orc_dungeon_2"); world.moveDemo(52 - world.x(), 44 - world.y()); zoom = 6f; }
            if (frames == 60) screenshot(options.smokeOutput + "-overview.png");
            if (frames == 61) {
                loadDemo("valoria");
                world.moveDemo(43 - world.x(), 49 - world.y());
                zoom = 1.7f;
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET,
                        "level=7;hp=100;maxHp=100"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.ERROR,
                        "Nie możesz przejść przez ten portal. Wymagany poziom: 8. Twój poziom: 7."));
            }
            if (frames == 65) screenshot(options.smokeOutput + "-portal-denied.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.islandPreview && options.smokeFrames > 0) {
            if (frames == 20) {
                if (scene.modelDrawCalls < 5) throw new IllegalStateException("Island 3D models missing");
                screenshot(options.smokeOutput + "-camp.png");
            }
            if (frames == 21) ui.open("Plecak");
            if (frames == 30) screenshot(options.smokeOutput + "-shield-inventory.png");
            if (frames == 31) { ui.close(); world.moveDemo(92 - world.x(), 75 - world.y()); zoom = 1.5f; }
            if (frames == 40) screenshot(options.smokeOutput + "-lagoon.png");
            if (frames == 41) { world.moveDemo(72 - world.x(), 55 - world.y()); zoom = 8f; }
            if (frames == 60) screenshot(options.smokeOutput + "-overview.png");
            if (frames >= options.smokeFrames) Gdx.app.exit();
            return;
        }
        if (options.modelPreview && options.smokeFrames > 0) {
            if (frames == 5) {
                // The local player must be pickable just above its tile position, and at least
                // three models must have been drawn.
                WorldScene.ObjectView player = scene.pick((float) world.x() + .5f, (float) world.y() - .2f);
                if (player == null || !"local".equals(player.id) || scene.modelDrawCalls < 3)
                    throw new IllegalStateException("3D player drawing/picking failed");
            }
            if (frames == 20) {
                WorldScene.ObjectView rat = scene.pick((float) world.x() + 2.5f, (float) world.y() + 1.35f);
                if (rat == null || !"monster:smoke-rat".equals(rat.id))
                    throw new IllegalStateException("Rat model picking failed");
                WorldScene.ObjectView orc = scene.pick((float) world.x() - 2.5f, (float) world.y() + 1.35f);
                if (orc == null || !"monster:smoke-orc".equals(orc.id))
                    throw new IllegalStateException("Orc model picking failed");
                screenshot(options.smokeOutput + "-equipped.png");
            }
            if (frames == 30) {
                attack();
                for (WorldModel.Entity entity : world.entities()) if ("smoke-rat".equals(entity.id) || "smoke-orc".equals(entity.id))
                    entity.visual.attack(world.time());
            }
            if (frames == 36) screenshot(options.smokeOutput + "-attack.png");
            if (frames == 45) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT, ""));
            if (frames == 50) screenshot(options.smokeOutput + "-unequipped.png");
            if (frames == 60) {
                world.moveDemo(.12, 0);
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_POSITION,
                        "smoke-rat;x=" + (world.x() + 2) + ";y=" + (world.y() + 1)
                        + ";durationMs=250;direction=LEFT"));
            } if (frames == 62) screenshot(options.smokeOutput + "-walk.png");
            if (frames == 70) world.moveDemo(0, -.02);
            if (frames == 75) { world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_DAMAGED, "smoke-rat;damage=10;hp=0;maxHp=20")); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_LEFT, "smoke-rat")); }
            if (frames == 85) screenshot(options.smokeOutput + "-back.png");
            if (frames == 90) { pause(); resume(); }
            if (frames == 95) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MAP_DETAILS,
                "{\"id\":\"valoria\",\"biome\":\"GRASSLAND\",\"elevation\":null,\"walkable\":null,\"houses\":null,\"props\":null,\"walls\":null}"));
            if (frames == 100) loadDemo("valoria");
        }
        // Profiling ends after the requested frame count or when the performance timer reports its
        // duration reached; the report is exported before exit.
        if (options.profileFrames > 0 && frames >= options.profileFrames || performance.durationReached()) {
            performance.export(options.smokeOutput + "-performance.json", scene);
            Gdx.app.exit();
        }
        // Runs of 180 frames or more use a general script whose frame checks are listed out of
        // numeric order. At frame 25, focus loss must clear input without pausing or changing the
        // world. At frame 20, a single-tile ground override and its undo must add exactly two
        // terrain patches without rebuilding chunks.
        if (options.smokeFrames >= 180) {
            if (frames == 25) {
                actions.right = true; touch.right = true; actions.moveGoal(world.x() + 4, world.y());
                huntId = "smoke-rat";
                WorldMap beforeMap = world.map(); int beforeEntities = world.entities().size();
                desktopFocus(false);
                if (paused || world.map() != beforeMap || world.entities().size() != beforeEntities
                        || actions.right || touch.right || actions.hasGoal() || huntId != null || !actions.halt)
                    throw new IllegalStateException("Desktop focus loss disconnected world or retained input");
            }
            if (frames == 27) {
                if (paused || !world.entered()) throw new IllegalStateException("Background world stopped");
                desktopFocus(true);
            }
            if (frames == 20) {
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.MONSTER_DAMAGED,
                        "smoke-rat;damage=7;hp=3;maxHp=20"));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.PLAYER_HEALED,
                        "amount=12;hp=100;maxHp=100"));
                int before = scene.chunkBuilds();
                int patchesBefore = scene.terrainPatches;
                int x = (int) world.x();
                int y = (int) world.y();
                scene.setGroundOverride(x, y, 'S');
                scene.setGroundOverride(x, y, world.map().tile(x, y));
                if (scene.chunkBuilds() != before || scene.terrainPatches != patchesBefore + 2) {
                    throw new IllegalStateException("Single tile patch rebuilt terrain chunks");
                }
            }
            if (frames == 21) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_MOOD_STATE, "npc=smoke-cat;score=30;moodName=Grumpy;petDurationMs=0"));
            if (frames == 23) screenshot(options.smokeOutput + "-cat-grumpy.png");
            if (frames == 24) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_MOOD_STATE, "npc=smoke-cat;score=30;moodName=Grumpy;petter=1;petDurationMs=1800"));
            if (frames == 26) screenshot(options.smokeOutput + "-cat-petting.png");
            if (frames == 22) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_PLAY_STATE, "phase=THROWN;rolling=true;map=valoria;npc=smoke-cat;owner=1;fromX=" + (world.x() + .5) + ";fromY=" + (world.y() + .5) + ";x=" + (world.x() + 2.5) + ";y=" + (world.y() - 1.5) + ";durationMs=650"));
            if (frames == 26) { screenshot(options.smokeOutput + "-ball-flight.png"); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_PLAY_STATE, "phase=RETURNING;npc=smoke-cat;owner=1;x=1;y=1")); }
            if (frames == 27) { screenshot(options.smokeOutput + "-ball-carried.png"); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CAT_PLAY_STATE, "phase=READY;npc=smoke-cat;owner=1;x=" + (world.x() + 2.5) + ";y=" + (world.y() - 1.5))); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.GLOBAL_CHAT_MESSAGE, "{\"accountId\":0,\"npcId\":\"smoke-cat\",\"username\":\"Teodor\",\"message\":\"mru\"}")); }
            if (frames == 28) { screenshot(options.smokeOutput + "-cat-mru.png"); ui.smokeTouchRouting(); }
            if (frames == 29) {
                WorldScene.ObjectView teodor = scene.actor("npc:smoke-cat");
                boolean pickedCat = false;
                // Probes the cat's bounds in 0.1-tile steps; one hit anywhere is enough.
                if (teodor != null) for (float x = teodor.x; x < teodor.x + teodor.w; x += .1f) for (float y = teodor.y; y < teodor.y + teodor.h; y += .1f) { WorldScene.ObjectView picked = scene.pick(x, y); if (picked != null && "npc:smoke-cat".equals(picked.id)) pickedCat = true; }
                if (!pickedCat) throw new IllegalStateException("Teodor model cannot be picked");
                screenshot(options.smokeOutput + "-actors.png");
                ui.smokeInspector();
                stage.act(0);
                stage.draw();
                screenshot(options.smokeOutput + "-compact-stats.png");
                ui.close();
            } if (frames == 30) { loadDemo("rat_cave"); }
            if (frames == 59) screenshot(options.smokeOutput + "-cave.png");
            if (frames == 60) loadDemo("frostpeak_mountains");
            if (frames == 80) { screenshot(options.smokeOutput + "-mountains.png"); Gdx.graphics.setWindowedMode(640, 480); ui.showLogin(); }
            if (frames == 90) { screenshot(options.smokeOutput + "-small-login.png"); pause(); resume(); }
            if (frames == 92) { performance.choose(Performance.Profile.MOBILE_30); performance.toggleVsync(); ui.open("Ustawienia"); }
            if (frames == 98) { screenshot(options.smokeOutput + "-settings.png"); performance.toggleVsync(); performance.choose(Performance.Profile.MOBILE_60); }
            if (frames == 100) { ui.open("Plecak"); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT, "slot=0,id=smoke-item,definition=iron_sword,name=Żelazny miecz,quantity=1,attack=12;slot=1,id=smoke-potion,name=Mikstura zdrowia,quantity=3")); }
            if (frames == 110) { screenshot(options.smokeOutput + "-inventory.png"); ui.open("Czat"); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.GLOBAL_CHAT_MESSAGE, "{\"username\":\"Podróżnik\",\"message\":\"Witaj na wyspie!\"}")); }
            if (frames == 119) screenshot(options.smokeOutput + "-chat.png");
            if (frames == 120) {
                ui.close(); loadDemo("valoria"); world.moveDemo(23 - world.x(), 38 - world.y());
                Gdx.graphics.setWindowedMode(1280, 720);
            }
            if (frames == 145) { if (!scene.roofOpenAt(20, 33)) throw new IllegalStateException("Smoke: roof did not open");
                WorldScene.ObjectView npc = scene.pick(23.5f, 36.5f);
                if (npc == null || !"npc".equals(npc.kind)) throw new IllegalStateException("Smoke: NPC picking through open roof failed");
                screenshot(options.smokeOutput + "-roof-open.png");
                world.moveDemo(23 - world.x(), 42 - world.y()); }
            if (frames == 160) { if (scene.roofOpenAt(20, 33)) throw new IllegalStateException("Smoke: roof did not close");
                WorldScene.ObjectView house = scene.pick(23.5f, 36.5f);
                if (house == null || !"house".equals(house.kind)) throw new IllegalStateException("Smoke: closed roof allowed click-through");
                screenshot(options.smokeOutput + "-roof-closed.png");
                world.moveDemo(2 - world.x(), 62 - world.y()); }
            if (frames == 175) { screenshot(options.smokeOutput + "-island.png"); loadDemo("valoria"); }
            if (frames == 176) ui.open("Menu");
            if (frames == 179) screenshot(options.smokeOutput + "-menu.png");
            if (frames == 181) { ui.open("NPC"); ui.open("Menu"); Gdx.graphics.setWindowedMode(640, 480); }
            if (frames == 189) screenshot(options.smokeOutput + "-small-menu.png");
            if (frames == 190) { ui.smokeProfessionMenu(); stage.act(0); stage.draw(); screenshot(options.smokeOutput + "-profession-menu.png"); }
            if (frames == 191) ui.smokeProfessionConfirmation();
            if (frames == 199) screenshot(options.smokeOutput + "-profession-confirmation.png");
            if (frames == 201) { ui.close(); String[] kitIds = {"knight_sword", "knight_helmet", "knight_armor", "knight_boots", "knight_shield", "ranger_bow", "ranger_hood", "ranger_leather_armor", "ranger_leather_boots", "ranger_shield", "mage_wand", "mage_hat", "mage_cloth_robe", "mage_cloth_boots", "mage_spellbook"};
                String[] kitNames = {"Miecz rycerza", "Hełm rycerza", "Zbroja rycerza", "Buty rycerza", "Tarcza rycerza", "Łuk łucznika", "Kaptur łucznika", "Pancerz łucznika", "Buty łucznika", "Puklerz łucznika", "Różdżka maga", "Kapelusz maga", "Szata maga", "Buty maga", "Księga maga"};
                StringBuilder inventory = new StringBuilder();
                for (int i = 0; i < kitIds.length; i++) { if (i > 0) inventory.append(';'); inventory.append("slot=").append(i).append(",id=profession-preview-").append(i).append(",definition=").append(kitIds[i]).append(",name=").append(kitNames[i]).append(",quantity=1"); }
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.INVENTORY_SNAPSHOT, inventory.toString()));
                world.apply(new Packet(pl.elnevex.protocol.GamePacketType.EQUIPMENT_SNAPSHOT, "slot=WEAPON,id=kit-wand,definition=mage_wand,name=Różdżka maga;slot=HEAD,id=kit-hat,definition=mage_hat,name=Kapelusz maga;slot=ARMOR,id=kit-robe,definition=mage_cloth_robe,name=Szata maga;slot=BOOTS,id=kit-boots,definition=mage_cloth_boots,name=Buty maga;slot=OFF_HAND,id=kit-book,definition=mage_spellbook,name=Księga maga"));
                ui.open("Plecak"); }
            if (frames == 220) { ui.close(); world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET, "spells=CRITICAL_STRIKE;activeSpells=CRITICAL_STRIKE,,;spell_CRITICAL_STRIKE_name=Atak krytyczny;spell_CRITICAL_STRIKE_description=Automatyczny cios zadający podwójne obrażenia potworom i bossom. Odnowienie: 10 s.;spell_CRITICAL_STRIKE_remainingMs=6500;spell_CRITICAL_STRIKE_profession=ALL;spell_CRITICAL_STRIKE_quest=")); ui.open("Czary"); }
            if (frames == 229) screenshot(options.smokeOutput + "-spells.png");
            if (frames == 230) { ui.close(); world.ui.advance(10.0); world.effects.add(WorldEffects.CRITICAL, world.x(), world.y(), 24, world.time()); }
            if (frames == 239) screenshot(options.smokeOutput + "-critical.png");
            if (frames == 240) world.apply(new Packet(pl.elnevex.protocol.GamePacketType.CHARACTER_SHEET, "spells=CRITICAL_STRIKE;activeSpells=CRITICAL_STRIKE,,;spell_CRITICAL_STRIKE_cooldownMs=10000;spell_CRITICAL_STRIKE_remainingMs=10000"));
            if (frames == 249) screenshot(options.smokeOutput + "-spell-loading.png");
            if (frames == 250) world.ui.advance(5.0); if (frames == 259) screenshot(options.smokeOutput + "-spell-half.png");
            if (frames == 260) world.ui.advance(5.0); if (frames == 269) screenshot(options.smokeOutput + "-spell-ready.png");
            if (frames == 270) ui.smokePassiveSpellMove();
            if (frames == 279) screenshot(options.smokeOutput + "-spell-inactive.png");
            if (frames == 280) ui.smokePassiveSpellActivate();
            if (frames == 289) screenshot(options.smokeOutput + "-spell-reactivated.png");
            if (frames == 219) screenshot(options.smokeOutput + "-profession-icons.png");
        }
        // When the smoke frame count is reached, a final screenshot and a report of frames, drawn
        // tiles, GL renderer strings, window size and map id are written before exit.
        if (options.smokeFrames > 0 && frames >= options.smokeFrames) {
            screenshot(options.smokeOutput + ".png");
            JsonValue report = new JsonValue(JsonValue.ValueType.object);
            report.addChild("frames", new JsonValue(frames));
            report.addChild("tiles", new JsonValue(drawnTiles));
            report.addChild("renderer", new JsonValue(Gdx.gl.glGetString(GL20.GL_RENDERER)));
            report.addChild("vendor", new JsonValue(Gdx.gl.glGetString(GL20.GL_VENDOR)));
            report.addChild("version", new JsonValue(Gdx.gl.glGetString(GL20.GL_VERSION)));
            report.addChild("width", new JsonValue(Gdx.graphics.getWidth()));
            report.addChild("height", new JsonValue(Gdx.graphics.getHeight()));
            report.addChild("scene", new JsonValue(world.map().id));
            Gdx.files.local(options.smokeOutput + ".json").writeString(report.prettyPrint(JsonWriter.OutputType.json, 100), false);
            Gdx.app.exit();
        }
    }

    /**
     * Reads the back buffer into a PNG, flipped vertically because GL rows start at the bottom. It
     * then records scene counters with the image path and rewrites the whole samples file.
     */
    private void screenshot(String path) {
        Pixmap image = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        PixmapIO.writePNG(Gdx.files.local(path), image, Deflater.DEFAULT_COMPRESSION, true);
        image.dispose();
        JsonValue sample = new JsonValue(JsonValue.ValueType.object);
        sample.addChild("image", new JsonValue(path));
        sample.addChild("tiles", new JsonValue(drawnTiles));
        sample.addChild("chunks", new JsonValue(scene.residentChunks()));
        sample.addChild("visibleObjects", new JsonValue(scene.visibleObjects));
        sample.addChild("queriedObjects", new JsonValue(scene.queriedObjects));
        sample.addChild("worldDrawCalls", new JsonValue(scene.drawCalls));
        sample.addChild("modelDrawCalls", new JsonValue(scene.modelDrawCalls));
        sample.addChild("modelTriangles", new JsonValue(scene.modelTriangles));
        sample.addChild("visibleEffects", new JsonValue(scene.visibleEffects));
        sample.addChild("animatedTiles", new JsonValue(scene.animatedTiles));
        sample.addChild("terrainPatches", new JsonValue(scene.terrainPatches));
        // Mean scene CPU time in milliseconds, 0 before any frame: 30,000,000 ns over 10 frames
        // gives 3.0.
        sample.addChild("sceneCpuMeanMs", new JsonValue(scene.sceneFrames == 0 ? 0 : scene.sceneNanos / 1_000_000.0 / scene.sceneFrames));
        smokeSamples.addChild(sample);
        Gdx.files.local(options.smokeOutput + "-samples.json").writeString(smokeSamples.prettyPrint(JsonWriter.OutputType.json, 100), false);
    }

    /**
     * Centres the world camera on the local player's interpolated position and draws the visible
     * tiles. Dividing zoom by pictureFit keeps the same world area visible on smaller windows: at
     * 640×360 the fit is 0.5, so a zoom of 1 becomes camera zoom 2. Two maps let the camera go 5
     * tiles beyond their edges.
     */
    private void drawWorld() {
        WorldMap map = world.map();
        viewport.apply();
        camera.zoom = zoom / pictureFit(viewport.getScreenWidth(), viewport.getScreenHeight());
        float halfWidth = camera.viewportWidth * camera.zoom / 2f;
        float halfHeight = camera.viewportHeight * camera.zoom / 2f;
        double presentationTime = world.time() + loop.remainder();
        float edge = "valoria".equals(map.id) || "frostpeak_mountains".equals(map.id) ? 5f : 0f;
        camera.position.set(clamp((float) world.localVisual().x(presentationTime), halfWidth - edge, map.width),
                clamp((float) world.localVisual().y(presentationTime), halfHeight - edge, map.height), 0);
        camera.update();
        TileBounds bounds = TileBounds.visible(camera.position.x, camera.position.y,
                camera.viewportWidth * camera.zoom, camera.viewportHeight * camera.zoom, map);
        scene.mark(huntId); scene.draw(batch, camera, world, bounds, demo); drawnTiles = scene.drawnTiles;
        if (zoom <= 2f) scene.labels(batch, camera, world);
    }

    /**
     * Keeps the camera centre at least halfExtent from either edge, or centres a map smaller than
     * the view. With halfExtent 10 and size 100, a value of 3 gives 10 and 95 gives 90; with size
     * 15 the result is 7.5.
     */
    private float clamp(float value, float halfExtent, int size) {
        return size <= halfExtent * 2f ? size * .5f : Math.max(halfExtent, Math.min(size - halfExtent, value));
    }

    /**
     * Applies the window size to both viewports. The UI scale combines screen density (mobile
     * only, at least 1), the user's scale and the window fit (at least 0.8). Desktop 1280×720 at
     * scale 1 gives one unit per pixel; a mobile 1920×1080 screen at density 2 and scale 1.2 gives
     * 1/(2×1.2×1.5) ≈ 0.278. Safe insets are converted to UI units, and the bottom inset grows to
     * cover the on-screen keyboard.
     */
    @Override public void resize(int width, int height) {
        if (width <= 0 || height <= 0 || stage == null) return;
        viewport.update(width, height);
        com.badlogic.gdx.utils.viewport.ScreenViewport uiViewport = (com.badlogic.gdx.utils.viewport.ScreenViewport) stage.getViewport();
        boolean mobile = Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
        float density = mobile ? Math.max(1, Gdx.graphics.getDensity()) : 1;
        float unitsPerPixel = 1f / (density * options.uiScale * Math.max(0.8f, pictureFit(width, height)));
        uiViewport.setUnitsPerPixel(unitsPerPixel);
        uiViewport.update(width, height, true);
        ui.resize(width * unitsPerPixel, height * unitsPerPixel,
                Gdx.graphics.getSafeInsetLeft() * unitsPerPixel,
                Gdx.graphics.getSafeInsetRight() * unitsPerPixel,
                Gdx.graphics.getSafeInsetTop() * unitsPerPixel,
                Math.max(Gdx.graphics.getSafeInsetBottom(), options.keyboardInset) * unitsPerPixel);
        layoutLogin();
    }

    private boolean mobile() { return Gdx.app.getType() == Application.ApplicationType.Android
        || Gdx.app.getType() == Application.ApplicationType.iOS; }
    /**
     * On mobile, the saved UI scale is restored and clamped to 1–1.5.
     */
    private void restoreMobileSettings() {
        if (!mobile()) return;
        Preferences p = Gdx.app.getPreferences("portable-islands-libgdx-mobile");
        options.uiScale = Math.max(1f, Math.min(1.5f, p.getFloat("uiScale", options.uiScale)));
    }
    /**
     * On mobile, saves the endpoint fields and UI scale. The port is stored only when it parses to
     * 1–65535.
     */
    private void saveMobileSettings() {
        if (!mobile() || api == null) return;
        Preferences p = Gdx.app.getPreferences("portable-islands-libgdx-mobile");
        p.putString("api", api.getText().trim()).putString("host", host.getText().trim()).putFloat("uiScale", options.uiScale);
        try { int value = Integer.parseInt(port.getText()); if (value > 0 && value <= 65535) p.putInteger("port", value); } catch (NumberFormatException ignored) {}
        p.flush();
    }

    /**
     * Backgrounding drops everything transient: timing, input, login requests and the live
     * session, which the controller suspends. Online, the session UI resets and shows the
     * controller's status.
     */
    @Override public void pause() {
        paused = true;
        if (ambience != null) ambience.pause();
        performance.pause(); loop.reset(); clearInput(); saveMobileSettings(); cancelLogin();
        connection.suspend(); session = null;
        if (!demo) { ui.resetSession(); status.setText(connection.status()); }
    }

    /**
     * Discards time accumulated while paused and any held input, then asks the controller to
     * resume and takes whatever session it now reports.
     */
    @Override public void resume() {
        paused = false;
        if (performance != null) performance.resume();
        loop.reset(); actions.clear(); touch.clear();
        connection.resume(); session = connection.session();
    }

    /**
     * Logs out on the server when the controller holds a credential, suspending the connection
     * meanwhile. Failure shows a notice and resumes the connection; success finishes locally. With
     * no credential, the local logout runs at once.
     */
    private void logoutSession() {
        clearInput();
        final String credential = connection.credential();
        if (credential == null) { finishLogout(); return; }
        connection.suspend();
        HttpLogin.logout(api.getText().trim(), credential, new HttpLogin.Callback() {
            @Override public void success(JsonValue response) { finishLogout(); }
            @Override public void failure(String error) {
                world.ui.notice = "Nie udało się wylogować: " + error + ". Spróbuj ponownie.";
                connection.resume();
            }
        });
    }

    /**
     * Tears down the session for good and returns to the login form with focus on the username.
     */
    private void finishLogout() {
        connection.stop(); session = null; cancelLogin(); ui.resetSession(); ui.showLogin();
        stage.setKeyboardFocus(user);
    }

    /**
     * disposed is set first so late HTTP callbacks bail out. Settings are saved before the widgets
     * holding them are disposed, and cancelLogin runs while the stage still exists.
     */
    @Override public void dispose() {
        disposed = true;
        if (ambience != null) ambience.dispose();
        if (hitSound != null) hitSound.dispose();
        performance.dispose();
        saveMobileSettings();
        cancelLogin(); connection.stop(); ui.dispose(); stage.dispose(); scene.dispose(); batch.dispose(); skin.dispose(); pixelData.dispose();
        if (rosterFont != null) rosterFont.dispose(); if (logoTexture != null) logoTexture.dispose();
    }

    /**
     * Entry for the roster list and the select box; toString supplies the displayed row text, the
     * name followed by a localized level.
     */
    private static final class CharacterChoice {
        final String id; final String name; final int level;
        CharacterChoice(String id, String name, int level) { this.id = id; this.name = name; this.level = level; }
        @Override public String toString() { return name + "    " + UiLanguage.text("poziom ") + level; }
    }
}
