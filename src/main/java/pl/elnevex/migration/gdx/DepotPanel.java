/*
 * Shows a depot window in which the player's bag grid and the depot chest grid sit side by side,
 * with an action column between them for moving a picked item either way. The window is built with
 * scene2d. Clicks and show only raise a flag. The owner's calls to flush then empty and refill the
 * whole body table. layout must run first, because it supplies the safe area that rebuild needs
 * before it draws anything. The selection is held as a "kind:slot" string and the typed amount as
 * draft, so both outlast each rebuild. transfer turns them into a semicolon-separated payload for
 * the Sender.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.Map;

import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

final class DepotPanel {
    private static final Color PANEL = new Color(0.055f, 0.080f, 0.120f, 0.96f);
    private static final Color FRAME = new Color(0.620f, 0.480f, 0.220f, 0.95f);
    private static final Color SLOT = new Color(0.120f, 0.160f, 0.220f, 1f);
    private static final Color FILLED = new Color(0.180f, 0.160f, 0.120f, 1f);
    private static final Color PICKED = new Color(0.460f, 0.360f, 0.160f, 1f);
    private static final Color MUTED = new Color(0.780f, 0.720f, 0.580f, 1f);
    private static final Color TITLE = new Color(1f, 0.920f, 0.720f, 1f);
    private final Stage stage;
    private final Skin skin;
    private final WorldModel world;
    private final WorldScene scene;
    private final Sender sender;
    /**
     * root is a one-pixel frame that stays on the stage for the panel's lifetime, while body is
     * cleared and refilled on every rebuild.
     */
    private final Table root = new Table();
    private final Table body = new Table();
    /**
     * Scratch vector reused by hit so a hit test allocates nothing.
     */
    private final Vector2 point = new Vector2();
    private boolean open;
    /**
     * Set by show and by slot clicks, and consumed only by flush, which also clears it.
     */
    private boolean rebuildSoon;
    /**
     * Either empty or "bag:N" / "depot:N". It is never null, because equals, startsWith and
     * indexOf are called on it directly.
     */
    private String selected = "";
    /**
     * Keeps the typed amount, because the TextField holding it is replaced on every rebuild.
     */
    private String draft = "";
    private TextField amount;
    /**
     * These stay zero until layout runs, and until then rebuild does nothing because of its size-8
     * guard.
     */
    private float safeW, safeH, insetLeft, insetBottom;

    DepotPanel(Stage stage, Skin skin, WorldModel world, WorldScene scene, Sender sender) {
        this.stage = stage;
        this.skin = skin;
        this.world = world;
        this.scene = scene;
        this.sender = sender;
        root.setBackground(skin.newDrawable("white", FRAME));
        root.pad(1);
        body.setBackground(skin.newDrawable("white", PANEL));
        body.pad(8);
        root.add(body);
        root.setVisible(false);
        // Returning true marks every touch on the panel as handled, so presses inside it are
        // reported as consumed by the stage.
        root.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
        });
        stage.addActor(root);
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Returns true only when a rebuild ran because dataChanged was true. A rebuild requested only
     * through rebuildSoon returns false. While the amount field has focus, rebuildSoon is left
     * set, so the request runs on the first flush after focus moves away.
     */
    boolean flush(boolean dataChanged) {
        if (!open) {
            return false;
        }
        // Do not rebuild the panel while the amount field is focused; a rebuild
        // would replace the actor that is receiving keyboard input.
        if (amount != null && stage.getKeyboardFocus() == amount) {
            return false;
        }
        if (!dataChanged && !rebuildSoon) {
            return false;
        }
        // The flag is cleared before rebuild so that any click handled during the new build can
        // set it again.
        rebuildSoon = false;
        rebuild();
        return dataChanged;
    }

    void show() {
        open = true;
        root.setVisible(true);
        root.toFront();
        // The content is not built here; it is built on the next flush, which sees this flag.
        rebuildSoon = true;
    }

    void hide() {
        // Drops keyboard focus so typed keys no longer reach the field once it is hidden.
        if (amount != null && stage.getKeyboardFocus() == amount) {
            stage.setKeyboardFocus(null);
        }
        open = false;
        root.setVisible(false);
    }

    /**
     * Only width, height, left and bottom are kept, because rebuild centers the panel from the
     * bottom-left corner of the safe area.
     */
    void layout(float width, float height, float left, float right, float top, float bottom) {
        safeW = width;
        safeH = height;
        insetLeft = left;
        insetBottom = bottom;
        if (open) {
            // A resize rebuilds at once, unlike flush, even while the amount field is focused.
            rebuild();
        }
    }

    /**
     * Converts the stage point into root's local space. It is true only when the point lies inside
     * root's rectangle and the panel is open.
     */
    boolean hit(float stageX, float stageY) {
        if (!open || !root.isVisible()) {
            return false;
        }
        point.set(stageX, stageY);
        root.stageToLocalCoordinates(point);
        return point.x >= 0 && point.y >= 0 && point.x < root.getWidth() && point.y < root.getHeight();
    }

    private void rebuild() {
        if (!open || safeW < 8 || safeH < 8) {
            return;
        }
        body.clearChildren();
        // The chest always shows at least one slot, even when the reported capacity is zero or
        // negative.
        int chestSlots = Math.max(1, world.ui.depotCapacity);
        int bagSlots = bagCapacity();
        float cell = fit(chestSlots, bagSlots);
        Table header = new Table();
        Label title = UiLanguage.label("Depozyt", skin);
        title.setColor(TITLE);
        header.add(title).left().expandX();
        header.add(button("Zamknij", new Runnable() {
            @Override
            public void run() {
                hide();
            }
        })).height(34).right();
        body.add(header).growX().padBottom(4).row();
        Table sides = new Table();
        sides.add(column("Plecak", "bag", bagSlots, 5, cell)).top().left();
        sides.add(actions()).top().padLeft(8).padRight(8).width(148);
        sides.add(column("Skrzynia", "depot", chestSlots, 10, cell)).top().left();
        body.add(sides).left().row();
        root.pack();
        // Centers the panel inside the safe area. If the panel is larger than the area, Math.max
        // pins it to the inset corner. Example: safeW 800 and a root width of 700 give x =
        // insetLeft + 50.
        float x = insetLeft + Math.max(0, (safeW - root.getWidth()) / 2f);
        float y = insetBottom + Math.max(0, (safeH - root.getHeight()) / 2f);
        root.setPosition(x, y);
    }

    /**
     * Tries cell sizes 52, 50 and so on down to 30, and returns the first size that fits, or 28 if
     * none does. Width counts 5 bag and 10 chest columns at cell+2 (one pixel of padding each
     * side), plus 164 for the 148-wide action column and its padding, plus 36 of frame. Example:
     * with safeW 1000, size 52 needs 1010 > 988, and size 50 needs 980, so 50 is returned if the
     * height also fits.
     */
    private float fit(int chestSlots, int bagSlots) {
        // Integer ceiling division: 25 chest slots give 3 rows, and 20 bag slots give 4.
        int chestRows = (chestSlots + 9) / 10;
        int bagRows = (bagSlots + 4) / 5;
        int rows = Math.max(chestRows, bagRows);
        for (float cell = 52; cell > 28; cell -= 2) {
            float width = 36 + 5 * (cell + 2) + 164 + 10 * (cell + 2);
            float height = 58 + rows * (cell + 2);
            if (width <= safeW - 12 && height <= safeH - 12) {
                return cell;
            }
        }
        return 28;
    }

    private Table column(String title, String kind, int capacity, int columns, float cell) {
        Table column = new Table();
        Label label = UiLanguage.label(title, skin);
        label.setColor(TITLE);
        column.add(label).left().padBottom(4).row();
        column.add(grid(kind, capacity, columns, cell)).left();
        return column;
    }

    private Table grid(String kind, int capacity, int columns, float cell) {
        Table grid = new Table();
        for (int i = 0; i < capacity; i++) {
            // Both maps are keyed by the decimal slot index. A missing key gives null, which draws
            // an empty slot.
            Map<String, String> item = kind.equals("bag") ? world.ui.inventory.get(Integer.toString(i)) : world.ui.depot.get(Integer.toString(i));
            grid.add(cell(kind, i, item, cell)).size(cell).pad(1);
            // Starts a new row after every columns cells, so 25 chest slots fill rows of 10, 10
            // and 5.
            if ((i + 1) % columns == 0) {
                grid.row();
            }
        }
        return grid;
    }

    private Table cell(final String kind, final int slot, final Map<String, String> item, float size) {
        final String key = kind + ":" + slot;
        // The highlight needs a filled slot whose "kind:slot" key equals the stored selection.
        boolean on = item != null && selected.equals(key);
        Table box = new Table();
        box.setBackground(skin.newDrawable("white", item == null ? SLOT : (on ? PICKED : FILLED)));
        box.pad(2);
        Stack stack = new Stack();
        Table face = new Table();
        // The icon comes from the scene when one is available. Otherwise the label below shows the
        // first three letters of the name, scaled down for cells smaller than 52.
        TextureRegion region = item == null || scene == null ? null : scene.itemIcon(item.get("definition"), item.get("name"));
        if (region != null) {
            face.add(new Image(new TextureRegionDrawable(region), Scaling.fit)).grow();
        } else if (item != null) {
            Label text = UiLanguage.label(mark(item), skin);
            text.setAlignment(Align.center);
            text.setFontScale(Math.min(1f, size / 52f));
            face.add(text).grow();
        }
        stack.add(face);
        // A missing quantity defaults to "1" and an unparseable one becomes 0, so neither draws a
        // count badge.
        final int qty = item == null ? 0 : number(UiState.get(item, "quantity", "1"));
        if (qty > 1) {
            Label count = UiLanguage.label(Integer.toString(qty), skin);
            count.setAlignment(Align.bottomRight);
            count.setFontScale(0.85f);
            Table badge = new Table();
            badge.add(count).expand().bottom().right();
            stack.add(badge);
        }
        box.add(stack).grow();
        box.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // For depot cells the live depot map is checked at click time. Otherwise the item
                // captured when the cell was built decides. An empty slot clears the selection,
                // and a filled one selects it.
                if (world.ui.depot.get(Integer.toString(slot)) == null && kind.equals("depot")) {
                    selected = "";
                } else if (item == null) {
                    selected = "";
                } else {
                    selected = key;
                }
                // The new highlight is drawn on the next flush rather than inside this handler.
                rebuildSoon = true;
            }
        });
        return box;
    }

    private Table actions() {
        Table column = new Table();
        Map<String, String> item = selectedItem();
        String name = item == null ? "Wybierz przedmiot." : UiState.get(item, "name", "Przedmiot") + " ×" + UiState.get(item, "quantity", "1");
        Label label = new Label(name, skin);
        label.setColor(item == null ? MUTED : Color.WHITE);
        label.setWrap(true);
        column.add(label).growX().padTop(28).padBottom(8).row();
        // Items carrying an effect timer show their remaining time, labelled as stopped while the
        // item sits in the depot.
        if (item != null && item.containsKey("effectRemainingMs")) {
            Label time = UiLanguage.label("Czas: " + BagPanel.effectTime(item) + "\nCzas zatrzymany", skin);
            time.setWrap(true);
            time.setColor(0.4f, 1f, 0.55f, 1f);
            column.add(time).width(148).padBottom(8).row();
        }
        // Recreated on each rebuild and prefilled from draft, so rebuilds keep what the user
        // typed.
        amount = new TextField(draft, skin);
        amount.setMessageText(UiLanguage.text("ilość"));
        // With the digits-only filter, the amount is limited to 0–9999.
        amount.setMaxLength(4);
        amount.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        amount.setAlignment(Align.center);
        amount.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                draft = amount.getText();
            }
        });
        column.add(amount).growX().height(34).padBottom(8).row();
        // Moves from the bag into the chest, while the button below moves from the depot back into
        // the bag.
        column.add(button("Do skrzyni", new Runnable() {
            @Override
            public void run() {
                transfer("bag");
            }
        })).growX().height(36).padBottom(4).row();
        column.add(button("Do plecaka", new Runnable() {
            @Override
            public void run() {
                transfer("depot");
            }
        })).growX().height(36);
        return column;
    }

    private int bagCapacity() {
        // Read from the raw inventory snapshot, defaulting to 20. Zero, negative or unparseable
        // values also become 20, and the result is capped at 40, so "64" gives 40.
        int capacity = number(UiState.get(WorldModel.values(world.ui.raw(GamePacketType.INVENTORY_SNAPSHOT)), "capacity", "20"));
        if (capacity < 1) {
            capacity = 20;
        }
        return Math.min(40, capacity);
    }

    private void transfer(String from) {
        // The selection must lie in the source grid; otherwise only a notice is set and nothing is
        // sent.
        if (!selected.startsWith(from + ":")) {
            world.ui.notice = from.equals("bag") ? "Wybierz przedmiot w plecaku." : "Wybierz przedmiot w depozycie.";
            return;
        }
        // Parses the text after the "bag:" or "depot:" prefix.
        int slot = number(selected.substring(from.length() + 1));
        String payload = "from=" + from + ";slot=" + slot;
        // An empty or zero amount leaves quantity out. Example: a selection of "bag:3" with draft
        // "5" sends "from=bag;slot=3;quantity=5".
        int qty = number(draft);
        if (qty > 0) {
            payload += ";quantity=" + qty;
        }
        sender.send(GamePacketType.DEPOT_TRANSFER_REQUEST, payload);
    }

    /**
     * indexOf returns -1 for an empty selection, so cut < 1 returns null. Depot items are looked
     * up by key, while bag items are found by scanning the inventory for a matching "slot" field.
     */
    private Map<String, String> selectedItem() {
        int cut = selected.indexOf(':');
        if (cut < 1) {
            return null;
        }
        String kind = selected.substring(0, cut);
        String slot = selected.substring(cut + 1);
        if (kind.equals("depot")) {
            return world.ui.depot.get(slot);
        }
        if (kind.equals("bag")) {
            for (Map<String, String> item : world.ui.inventory.values()) {
                if (slot.equals(item.get("slot"))) {
                    return item;
                }
            }
        }
        return null;
    }

    private TextButton button(String text, final Runnable action) {
        TextButton button = UiLanguage.button(text, skin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                action.run();
            }
        });
        return button;
    }

    /**
     * Uses the whole name when it has three characters or fewer, otherwise its first three, and
     * "?" when there is no name.
     */
    private static String mark(Map<String, String> item) {
        String name = UiState.get(item, "name", "?");
        return name.length() <= 3 ? name : name.substring(0, 3);
    }

    /**
     * Any parse failure, including null or empty text, gives 0, which callers treat as "none".
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException error) {
            return 0;
        }
    }

    /**
     * The panel sends packets only through this interface and never reads the returned flag.
     */
    interface Sender {
        boolean send(GamePacketType packetType, String payload);
    }
}
