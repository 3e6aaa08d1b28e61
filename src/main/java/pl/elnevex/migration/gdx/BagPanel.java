/*
 * Builds and runs a scene2d inventory window: a five-wide grid of bag slots, a set of worn-gear
 * slots, and a separate details frame, all drawn fresh from the world.ui inventory and equipment
 * maps on each rebuild. Taps, drags and buttons never edit those maps; they become packets through
 * the Sender, and the window changes only when a later flush rebuilds it. A tap selects an item by
 * id for the details frame, while a drag shows a ghost, tints the slot under the finger by
 * validity, and on release sends a move, equip, unequip or drop request. layout must supply the
 * area size before rebuild draws anything. Rebuilds requested through rebuildSoon wait while a
 * press, a drag or typing in the split field is in progress.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextTooltip;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.Locale;
import java.util.Map;

import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

final class BagPanel
{
    /**
     * GEAR and GEAR_NAME are parallel arrays: index i of one labels index i of the other, and
     * shortGear, gearName, gearColumn and gearRow all rely on that shared order and length;
     * GEAR.length also sets the column count used by fit.
     */
    private static final String[] GEAR = { "HEAD", "ARMOR", "BOOTS", "WEAPON", "OFF_HAND", "AMULET" };
    private static final String[] GEAR_NAME = { "Głowa", "Zbroja", "Buty", "Broń", "Tarcza", "Amulet" };
    /**
     * Panel colours: SLOT marks an empty cell, FILLED an occupied one and PICKED the selected one,
     * MARK draws the selection outline and disposition badges, and OK and BAD tint a drop target
     * by whether accepts allows it.
     */
    private static final Color PANEL = new Color(.055f, .08f, .12f, .96f);
    private static final Color FRAME = new Color(.45f, .66f, .78f, .95f);
    private static final Color SLOT = new Color(.12f, .16f, .22f, 1f);
    private static final Color FILLED = new Color(.16f, .21f, .28f, 1f);
    private static final Color PICKED = new Color(.28f, .46f, .60f, 1f);
    private static final Color MARK = new Color(1f, .84f, .35f, 1f);
    private static final Color OK = new Color(.22f, .46f, .32f, 1f);
    private static final Color BAD = new Color(.52f, .24f, .24f, 1f);
    private static final Color MUTED = new Color(.68f, .76f, .84f, 1f);
    private static final Color TITLE = new Color(.90f, .95f, 1f, 1f);
    /**
     * Outbound channel for every request the panel makes; no caller here reads the boolean it
     * returns.
     */
    interface Sender
    {
        boolean send(GamePacketType type, String payload);
    }

    /**
     * Describes one tap or drop target: kind "bag" with a grid index, or kind "gear" with a GEAR
     * key and index -1. itemId is null for an empty slot, which makes accepts refuse any drag that
     * starts there.
     */
    private static final class Slot
    {
        final String kind;
        final String gear;
        final String itemId;
        final int index;
        final Map<String, String> item;
        /**
         * Set by slotAt to the Table that was hit, so hover can recolour that exact actor.
         */
        Table actor;

        Slot(String kind, int index, String gear, Map<String, String> item)
        {
            this.kind = kind;
            this.index = index;
            this.gear = gear;
            this.item = item;
            // An item map without an "id" gets the "" fallback passed here rather than null, so it
            // still counts as a filled slot.
            this.itemId = item == null ? null : UiState.get(item, "id", "");
        }
    }

    private final Stage stage;
    private final Skin skin;
    private final WorldModel world;
    private final WorldScene scene;
    private final Sender sender;
    /**
     * root wraps body and infoFrame wraps info, each with a one-pixel FRAME border; the
     * constructor adds both to the stage once, and afterwards they are only shown, hidden and
     * refilled.
     */
    private final Table root = new Table();
    private final Table body = new Table();
    private final Table infoFrame = new Table();
    private final Table info = new Table();
    /**
     * Scratch vector reused by inside and the drag handlers to avoid allocation; its contents are
     * only valid until the next use.
     */
    private final Vector2 point = new Vector2();

    private boolean open;
    private boolean dragging;
    /**
     * Request for a deferred rebuild, set by callbacks that cannot rebuild on the spot because
     * that would remove the actor running them; flush consumes it.
     */
    private boolean rebuildSoon;
    /**
     * Selects a fixed id; it appears in the details frame only if an item with that id exists,
     * otherwise details resets the selection to "".
     */
    void previewAmulet()
    {
        selected = "preview-amulet";
        rebuildSoon = true;
    }
    void previewItem(String id)
    {
        selected = id;
        rebuildSoon = true;
    }
    /**
     * Id of the item shown in the details frame; "" means nothing is selected.
     */
    private String selected = "";
    /**
     * Finger index that owns the current press, or -1 when idle, so only one press is tracked at a
     * time.
     */
    private int pointer = -1;
    private Slot source;
    private Actor ghost;
    private Table hovered;
    private Drawable hoverBase;
    /**
     * Usable width and height plus left and bottom insets, stored by layout; the right and top
     * insets are not kept.
     */
    private float safeW;
    private float safeH;
    private float insetLeft;
    private float insetBottom;
    /**
     * Edge length of one cell in pixels, chosen by measure between 58 and 34.
     */
    private float slot = 52f;
    private boolean wide;
    /**
     * Index into FILTERS, read by matches.
     */
    private int filter;
    private static final String[] FILTERS = { "Wszystko", "Sprzęt", "Zapasy", "Ulubione", "Śmieci" };
    /**
     * splitField is kept so flush and hide can check whether it holds keyboard focus; splitFor
     * records which item id the typed draft and message belong to.
     */
    private TextField splitField;
    private String splitFor = "";
    private String splitDraft = "1";
    private String splitMessage = "";

    BagPanel(Stage stage, Skin skin, WorldModel world, WorldScene scene, Sender sender)
    {
        this.stage = stage;
        this.skin = skin;
        this.world = world;
        this.scene = scene;
        this.sender = sender;
        // Both frames start hidden. Their touchDown listeners return true so the stage treats
        // presses on the panels as handled and the touch does not fall through to input handling
        // behind the stage.
        root.setBackground(skin.newDrawable("white", FRAME)); root.pad(1); body.setBackground(skin.newDrawable("white", PANEL)); body.pad(8); root.add(body); root.setVisible(false); root.addListener(new InputListener(){ public boolean touchDown(InputEvent event,float x,float y,int finger,int button){ return true; } }); infoFrame.setBackground(skin.newDrawable("white", FRAME)); infoFrame.pad(1); info.setBackground(skin.newDrawable("white", PANEL)); info.pad(10); infoFrame.add(info).grow(); infoFrame.setVisible(false); infoFrame.addListener(new InputListener(){ public boolean touchDown(InputEvent event,float x,float y,int finger,int button){ return true; } }); stage.addActor(root); stage.addActor(infoFrame);
    }

    boolean isOpen(){ return open; }
    boolean isDragging(){ return dragging; }
    /**
     * Returns true only when a rebuild happened because dataChanged was true; a rebuild caused
     * only by rebuildSoon returns false. Nothing is rebuilt during a press, a drag or typing in
     * the split field, because rebuilding would destroy the actor under the finger or the focused
     * field. For example, flush(false) with rebuildSoon set rebuilds and returns false.
     */
    boolean flush(boolean dataChanged)
    {
        if(!open || dragging || pointer != -1 || (splitField != null && stage.getKeyboardFocus() == splitField)) return false;
        if(!dataChanged && !rebuildSoon) return false;
        rebuildSoon = false;
        rebuild();
        return dataChanged;
    }
    /**
     * Only makes the window visible; its contents are whatever the last rebuild produced until
     * layout or flush rebuilds it.
     */
    void show(){ open = true; root.setVisible(true); root.toFront(); }
    /**
     * Focus is taken from the split field before the panel hides so a hidden field keeps no
     * keyboard input, and endDrag removes any ghost still on the stage.
     */
    void hide(){ if(splitField != null && stage.getKeyboardFocus() == splitField) stage.setKeyboardFocus(null); endDrag(); open = false; root.setVisible(false); infoFrame.setVisible(false); }

    /**
     * Rebuilds at once only while open; when closed the sizes are simply stored for the next
     * rebuild.
     */
    void layout(float width, float height, float safeLeft, float safeRight, float safeTop, float safeBottom)
    {
        safeW = width; safeH = height; insetLeft = safeLeft; insetBottom = safeBottom;
        if(open) rebuild();
    }

    /**
     * drop relies on this to tell a release over the window from a release out in the world.
     */
    boolean hit(float x, float y){ return open && (inside(root, x, y) || inside(infoFrame, x, y)); }
    private boolean inside(Actor actor, float x, float y)
    {
        // Converts stage coordinates into the actor's local space; the bounds test is half-open,
        // so a point exactly on the right or top edge is outside.
        if(!actor.isVisible()) return false; point.set(x, y); actor.stageToLocalCoordinates(point);
        return point.x >= 0 && point.y >= 0 && point.x < actor.getWidth() && point.y < actor.getHeight();
    }

    /**
     * Discards every child of body and info and builds them again from the current world data. The
     * drag is ended first because its source and hover actors are about to be removed, and nothing
     * happens until layout has provided an area of at least 8 by 8.
     */
    void rebuild()
    {
        if(!open || safeW < 8 || safeH < 8) return; endDrag(); body.clearChildren();
        int capacity = capacity();
        measure(capacity);
        Table top = new Table();
        Label title = UiLanguage.label("Plecak", skin); title.setColor(TITLE); top.add(title).left().expandX();
        top.add(small("×", this::hide)).size(34f,34f).right(); body.add(top).growX().padBottom(6f).row();
        // Changing the filter clears the selection and only requests a rebuild, since rebuilding
        // inside the SelectBox's own change callback would remove the box while it is still
        // handling the event.
        final SelectBox<String> filters = new SelectBox<>(skin); filters.setItems(FILTERS); filters.setSelectedIndex(filter);
        filters.addListener(new ChangeListener(){@Override public void changed(ChangeEvent event,Actor actor){filter = filters.getSelectedIndex(); selected = ""; rebuildSoon = true;}});
        body.add(filters).growX().height(32f).padBottom(5f).row();
        Table inventory = grid(capacity);
        // The wide layout puts the gear column to the right of the grid; the narrow one puts a row
        // of gear cells under it.
        if(wide){ Table columns = new Table(); columns.add(inventory).top().left(); columns.add(gearColumn()).top().left().padLeft(8f); body.add(columns).left().row(); }
        else { body.add(inventory).left().row(); body.add(gearRow()).left().padTop(6f).row(); }
        // The details frame is shown on every rebuild; both frames are packed to their preferred
        // size before place positions them.
        info.clearChildren(); Label infoTitle = UiLanguage.label("Przedmiot", skin); infoTitle.setColor(MUTED); info.add(infoTitle).left().padBottom(4f).row(); info.add(details()).growX().top(); infoFrame.setVisible(true); infoFrame.toFront(); root.pack(); infoFrame.pack(); place();
    }

    private void measure(int capacity)
    {
        // rows is capacity divided by 5, rounded up: 20 slots give 4 rows and 21 give 5. The wide
        // layout is tried only when the width is at least 520 and it still allows cells of at
        // least 44 pixels.
        int rows = (capacity + 4) / 5; wide = false; slot = fit(rows, false);
        if(safeW >= 520f){ float wideSlot = fit(rows, true); if(wideSlot >= 44f){ wide = true; slot = wideSlot; } }
    }

    /**
     * 30% of the usable width, kept between 230 and 300: a width of 800 gives 240 and 1200 gives
     * 300.
     */
    private float infoWidth(){ return Math.min(300f, Math.max(230f, safeW * .30f)); }

    private float textWidth(){ return Math.max(200f, infoWidth() - 28f); }

    /**
     * Tries cell sizes from 58 down in steps of 2 and returns the first that fits beside the
     * details frame and below the top margin with the control reserve kept free, or 34 if none
     * fit. The narrow layout counts max(5, 6) = 6 columns because the gear row is wider than the
     * grid; the wide one counts 5 columns plus a gear column of size + 132. Size 58 with 4 narrow
     * rows needs 18 + 6 × 62 = 390 wide and 100 + 4 × 62 + 70 + 12 = 430 high.
     */
    private float fit(int rows, boolean side)
    {
        float details = infoWidth() + 16f;
        for(float size = 58f; size >= 34f; size -= 2f)
        {
            float width = 18f + (side ? 5 : Math.max(5, GEAR.length)) * (size + 4f) + (side ? size + 132f : 0f);
            float height = 100f + (side ? Math.max(rows, GEAR.length) : rows) * (size + 4f) + (side ? 28f : size + 12f) + 12f;
            if(width + details <= safeW - 8f && height <= safeH - controlReserve(width) - 100f) return size;
        }
        return 34f;
    }

    /**
     * Returns the bottom space to keep clear: if the window, centred in the usable area, would
     * reach into the left zone of joy + 8 or the right 156 pixels, the full joy height (120 below
     * a height of 400, otherwise 164) is reserved, else 8. With a width of 800, a window 390 wide
     * starts at 205, touches neither zone, and reserves 8.
     */
    private float controlReserve(float widthNeeded)
    {
        float left = insetLeft + Math.max(0f, (safeW - widthNeeded) / 2f);
        float joy = safeH < 400f ? 120f : 164f;
        boolean collide = left < insetLeft + joy + 8f || left + widthNeeded > insetLeft + safeW - 156f;
        return collide ? joy : 8f;
    }

    /**
     * Pins the details frame to the right edge with an 8-pixel margin and centres the bag in the
     * zone left of it, moving it left if the two would overlap. Vertically the bag is centred
     * between the control reserve and 100 pixels below the top; if it is taller than that band, it
     * hangs from the top but never goes below bottom + 4. The details frame lines up with the
     * bag's top edge, and positions are rounded to whole pixels.
     */
    private void place()
    {
        float bagW = root.getWidth(), bagH = root.getHeight(), detailW = infoFrame.getWidth(), detailH = infoFrame.getHeight();
        float detailX = insetLeft + safeW - detailW - 8f;
        float zoneW = Math.max(0f, detailX - 8f - insetLeft);
        float bagX = insetLeft + Math.max(4f, (zoneW - bagW) / 2f);
        if(bagX + bagW > detailX - 8f) bagX = Math.max(insetLeft + 4f, detailX - 8f - bagW);
        float low = insetBottom + controlReserve(bagW), high = insetBottom + safeH - 100f;
        float bagY = low + Math.max(0f, (high - low - bagH) / 2f);
        if(high - low < bagH) bagY = Math.max(insetBottom + 4f, high - bagH);
        float detailY = bagY + Math.max(0f, bagH - detailH);
        if(detailY < insetBottom + 4f) detailY = insetBottom + 4f;
        root.setPosition(Math.round(bagX), Math.round(bagY));
        infoFrame.setPosition(Math.round(detailX), Math.round(detailY));
    }

    /**
     * Bag items are looked up by their position written as a decimal string. Items the filter
     * hides are dimmed and made untouchable; empty cells stay bound so tapping one clears the
     * selection.
     */
    private Table grid(int capacity)
    {
        Table table = new Table();
        for(int position = 0; position < capacity; position++)
        {
            Map<String,String> item = world.ui.inventory.get(Integer.toString(position));
            Slot value = new Slot("bag", position, null, item);
            Table cell = cell(value, item);
            if(item == null || matches(item)) bind(cell, value); else { cell.setColor(1f,1f,1f,.18f); cell.setTouchable(Touchable.disabled); }
            table.add(cell).size(slot).pad(2f);
            if((position + 1) % 5 == 0) table.row();
        }
        return table;
    }

    /**
     * Wide-layout gear list: each line holds a cell and a name, and the whole line is bound so
     * tapping the name works too. A worn amulet's name is replaced by its remaining effect time,
     * and the equipment bonus line closes the column.
     */
    private Table gearColumn()
    {
        Table table = new Table(); Label header = UiLanguage.label("Założone", skin); header.setColor(MUTED); table.add(header).left().colspan(1).padBottom(4f).row();
        for(int index = 0; index < GEAR.length; index++)
        {
            Map<String,String> item = world.ui.equipment.get(GEAR[index]);
            Slot value = new Slot("gear", -1, GEAR[index], item);
            Table line = new Table();
            line.add(cell(value, item)).size(slot);
            boolean selectedItem = item != null && selected.equals(UiState.get(item, "id", ""));
            Label name = UiLanguage.label(item == null ? GEAR_NAME[index] : UiState.get(item, "name", GEAR_NAME[index]), skin); name.setColor(item == null ? MUTED : selectedItem ? MARK : Color.WHITE);
            if("AMULET".equals(GEAR[index]) && item != null) name.setText("Amulet · " + effectTime(item));
            name.setEllipsis(true); line.add(name).width(118f).left().padLeft(6f);
            bind(line, value); table.add(line).left().pad(2f).row();
        }
        table.add(bonus()).left().padTop(4f).row();
        return table;
    }

    /**
     * Narrow-layout gear cells; the slot names under them are drawn only when cells are at least
     * 46 pixels.
     */
    private Table gearRow()
    {
        Table table = new Table();
        for(int index = 0; index < GEAR.length; index++)
        {
            Map<String,String> item = world.ui.equipment.get(GEAR[index]); Slot value = new Slot("gear", -1, GEAR[index], item); Table wrap = new Table();
            wrap.add(cell(value, item)).size(slot).row();
            if(slot >= 46f) { boolean selectedItem = item != null && selected.equals(UiState.get(item,"id","")); Label name = UiLanguage.label(GEAR_NAME[index], skin); name.setColor(selectedItem ? MARK : MUTED); name.setAlignment(Align.center); wrap.add(name).width(slot).center(); }
            bind(wrap, value); table.add(wrap).pad(2f);
        }
        return table;
    }

    /**
     * Builds one cell and stores its Slot as the user object so slotAt can find it. Icons come
     * from the scene when one is available, otherwise a short text marker is drawn. A disposition
     * other than NORMAL adds a "U" badge for FAVORITE and "S" for anything else, a stack above 1
     * shows its count, and filled cells get a stats tooltip. A selected cell is wrapped in a MARK
     * outline that carries the same Slot and is what the method returns.
     */
    private Table cell(Slot value, Map<String,String> item)
    {
        boolean selectedItem = item != null && selected.equals(UiState.get(item, "id", "")); Table cell = new Table(); cell.setBackground(skin.newDrawable("white", item == null ? SLOT : selectedItem ? PICKED : FILLED)); cell.pad(3f); cell.setUserObject(value);
        Stack content = new Stack(); Table icon = new Table();
        TextureRegion texture = item == null || scene == null ? null : scene.itemIcon(item.get("definition"), item.get("name"));
        if(texture != null) icon.add(new Image(new TextureRegionDrawable(texture), Scaling.fit)).grow();
        else { String marker = item == null ? value.gear == null ? "" : shortGear(value.gear) : mark(item); Label label = UiLanguage.label(marker, skin); label.setAlignment(Align.center); label.setColor(item == null ? MUTED : Color.WHITE); icon.add(label).grow(); }
        content.add(icon);
        if(item != null && !"NORMAL".equals(UiState.get(item,"disposition","NORMAL"))) { Label badge = UiLanguage.label("FAVORITE".equals(item.get("disposition")) ? "U" : "S", skin); badge.setColor(MARK); Table corner=new Table(); corner.add(badge).expand().top().left(); content.add(corner);} 
        int quantity = item == null ? 0 : number(UiState.get(item,"quantity","1")); if(quantity > 1) { Label count = UiLanguage.label(Integer.toString(quantity), skin); count.setAlignment(Align.bottomRight); Table corner=new Table(); corner.add(count).expand().bottom().right(); content.add(corner); }
        cell.add(content).grow();
        if(item != null) { TextTooltip.TextTooltipStyle tooltipStyle = new TextTooltip.TextTooltipStyle(new Label.LabelStyle(skin.getFont("font"), Color.WHITE), skin.newDrawable("white", new Color(.05f,.08f,.12f,.97f))); String summary = UiState.get(item,"name","Przedmiot")+"\nAtak: "+UiState.get(item,"attack","0")+" · Pancerz: "+UiState.get(item,"armor","0")+"\nTrwałość: "+UiState.get(item,"durability","—")+" / "+UiState.get(item,"maxDurability","—"); cell.addListener(new TextTooltip(summary, tooltipStyle)); }
        if(!selectedItem) return cell;
        Table outline = new Table(); outline.setBackground(skin.newDrawable("white", MARK)); outline.pad(3f); outline.add(cell).grow(); outline.setUserObject(value); return outline;
    }

    /**
     * Empty slots accept only a left press while no other press is active, and their release just
     * clears the selection; filled slots get the full tap and drag handling.
     */
    private void bind(Actor actor, Slot value)
    {
        actor.setUserObject(value);
        if(value.item == null) { actor.addListener(new InputListener(){ public boolean touchDown(InputEvent event,float x,float y,int finger,int button){return button==Input.Buttons.LEFT && pointer == -1;} public void touchUp(InputEvent event,float x,float y,int finger,int button){selected = ""; rebuildSoon = true;} }); return; }
        listen(actor, value);
    }

    /**
     * touchDown claims the pointer and remembers the start; touchDragged turns into a drag after
     * 14 pixels of movement, creates the ghost, centres it on the finger in stage coordinates and
     * updates the hover tint. touchUp ends the drag first so hover tint and ghost are gone, then
     * treats a press without a drag as a selection and anything else as a drop at the release
     * point.
     */
    private void listen(Actor actor, final Slot value)
    {
        actor.setUserObject(value);
        actor.addListener(new InputListener()
        {
            private final Vector2 start = new Vector2();
            public boolean touchDown(InputEvent event, float x, float y, int finger, int button)
            {
                if(button != Input.Buttons.LEFT || pointer != -1) return false;
                pointer = finger; source = value; start.set(x, y); dragging = false; return true;
            }

            public void touchDragged(InputEvent event, float x, float y, int finger)
            {
                if(finger != pointer) return;
                if(!dragging && start.dst(x, y) < 14f) return;
                if(!dragging) beginGhost(value);
                dragging = true; point.set(x,y); event.getListenerActor().localToStageCoordinates(point);
                if(ghost != null) ghost.setPosition(point.x - ghost.getWidth()/2f, point.y - ghost.getHeight()/2f);
                hover(point.x, point.y);
            }

            public void touchUp(InputEvent event, float x, float y, int finger, int button)
            {
                if(finger != pointer) return; boolean wasDrag = dragging; point.set(x,y); event.getListenerActor().localToStageCoordinates(point); endDrag();
                if(!wasDrag) { selected = value.itemId; rebuildSoon = true; }
                else drop(value, point.x, point.y);
            }
        });
    }

    /**
     * The ghost is at least 36 pixels and untouchable, so stage.hit during hover and drop finds
     * the slot beneath it instead of the ghost.
     */
    private void beginGhost(Slot value)
    {
        float size = Math.max(36f, slot); TextureRegion texture = scene == null ? null : scene.itemIcon(value.item.get("definition"), value.item.get("name"));
        if(texture != null) { Image image = new Image(new TextureRegionDrawable(texture), Scaling.fit); image.setSize(size,size); ghost = image; } else { Label label = UiLanguage.label(mark(value.item), skin); label.setSize(size,size); label.setAlignment(Align.center); ghost = label; }
        ghost.setTouchable(Touchable.disabled); ghost.getColor().a = .90f; stage.addActor(ghost); ghost.toFront();
    }

    /**
     * The drag's own slot is never tinted. A new target restores the previous table's saved
     * background and tints the new one OK or BAD by accepts; staying over the same table changes
     * nothing.
     */
    private void hover(float x, float y)
    {
        Slot target = slotAt(x, y), highlighted = target == null || sameSlot(source, target) ? null : target; Table table = highlighted == null ? null : highlighted.actor;
        if(hovered == table) return; clearHover(); if(table == null) return; hovered = table; hoverBase = table.getBackground(); table.setBackground(skin.newDrawable("white", accepts(source, highlighted) ? OK : BAD));
    }

    private void clearHover(){ if(hovered != null) hovered.setBackground(hoverBase); hovered = null; hoverBase = null; }
    /**
     * Resets every piece of drag state; rebuild and hide call it too so no ghost or tint outlives
     * the actors it belongs to.
     */
    private void endDrag(){ dragging = false; pointer = -1; clearHover(); if(ghost != null) { ghost.remove(); ghost = null; } source = null; }

    /**
     * A release on an accepted target sends, for example, "from=3;to=7" for bag to bag,
     * "itemId=<id>" to equip, or "slot=HEAD" to unequip. A release outside every slot and outside
     * both frames drops a bag item, with the bare id as payload, unless it is FAVORITE, which only
     * sets a notice. Dropping a bag item on a gear slot it does not fit sets a notice; every other
     * case does nothing.
     */
    private void drop(Slot from, float x, float y)
    {
        Slot target = slotAt(x, y);
        if(target != null && accepts(from, target))
        {
            if("bag".equals(from.kind) && "bag".equals(target.kind)) sender.send(GamePacketType.INVENTORY_MOVE_REQUEST, "from=" + from.index + ";to=" + target.index);
            else if("bag".equals(from.kind) && "gear".equals(target.kind)) sender.send(GamePacketType.EQUIP_REQUEST, "itemId=" + from.itemId);
            else if("gear".equals(from.kind) && "bag".equals(target.kind)) sender.send(GamePacketType.UNEQUIP_REQUEST, "slot=" + from.gear);
            return;
        }
        boolean free = target == null && "bag".equals(from.kind) && !hit(x, y);
        if(free) { if("FAVORITE".equals(from.item.get("disposition"))) world.ui.setNotice("Ulubiony przedmiot jest chroniony przed wyrzuceniem"); else sender.send(GamePacketType.ITEM_DROP_REQUEST, from.itemId); }
        else if(target != null && "gear".equals(target.kind) && "bag".equals(from.kind)) world.ui.notice = "Ten przedmiot nie pasuje do tego miejsca.";
    }

    /**
     * An empty source is always refused. Bag to bag needs a different index, even onto an occupied
     * slot; bag to gear needs gearFor to name that exact slot, so "iron_sword" fits only WEAPON;
     * gear to any bag slot is allowed; gear to gear is refused.
     */
    private boolean accepts(Slot from, Slot target)
    {
        if(from == null || target == null || from.itemId == null) return false;
        if("bag".equals(from.kind) && "bag".equals(target.kind)) return from.index != target.index;
        if("bag".equals(from.kind) && "gear".equals(target.kind)) { String expected = gearFor(from.item.get("definition")); return expected != null && expected.equals(target.gear); }
        return "gear".equals(from.kind) && "bag".equals(target.kind);
    }

    /**
     * Walks up from the touchable actor under the point to the first ancestor that holds a Slot.
     * For a selected cell that is the inner cell, which is found before its outline.
     */
    private Slot slotAt(float x, float y)
    {
        Actor actor = stage.hit(x, y, true);
        while(actor != null)
        {
            if(actor.getUserObject() instanceof Slot)
            {
                Slot value = (Slot)actor.getUserObject();
                value.actor = actor instanceof Table ? (Table)actor : null;
                return value;
            }
            actor = actor.getParent();
        }
        return null;
    }

    /**
     * Compares by position rather than identity because every rebuild creates new Slot objects for
     * the same places.
     */
    private static boolean sameSlot(Slot first, Slot second)
    {
        if(first == null || second == null || !first.kind.equals(second.kind)) return false;
        return "bag".equals(first.kind) ? first.index == second.index : first.gear.equals(second.gear);
    }

    /**
     * Builds the details for the selected item, searching the bag first and then the equipment; an
     * unknown id resets the selection and the split field and shows a prompt instead. Sections
     * follow in a fixed order: name and quantity, rolled-attack range, stats, fixed effect text,
     * timer, comparison with the worn item, description, mark buttons, split row and actions.
     */
    private Table details()
    {
        Table table = new Table(); table.left(); Map<String,String> item = find(selected);
        if(item == null) { selected = ""; splitField = null; Label empty = UiLanguage.label("Wybierz przedmiot, aby zobaczyć jego opis.", skin); empty.setWrap(true); empty.setColor(MUTED); table.add(empty).width(textWidth()).left().row(); return table; }
        Label name = UiLanguage.label(UiState.get(item,"name","Przedmiot") + "  ×" + UiState.get(item,"quantity","1"), skin); name.setColor(TITLE); name.setWrap(true); table.add(name).width(textWidth()).left().row();
        if("true".equals(item.get("attackRolled"))) { Label roll = UiLanguage.label("Losowany atak: " + UiState.get(item,"attack","0") + " · zakres " + UiState.get(item,"attackRollMin","?") + " do " + UiState.get(item,"attackRollMax","?"), skin); roll.setWrap(true); table.add(roll).width(textWidth()).left().row(); }
        // Durability is shown only when the item has at least one of the two durability keys, with
        // "?" standing in for the other.
        String stats = "Atak " + UiState.get(item,"attack","0") + "    Pancerz " + UiState.get(item,"armor","0"); if(item.containsKey("durability") || item.containsKey("maxDurability")) stats += "    " + UiState.get(item,"durability","?") + "/" + UiState.get(item,"maxDurability","?");
        Label line = UiLanguage.label(stats, skin); line.setColor(Color.WHITE); line.setWrap(true); table.add(line).width(textWidth()).left().row();
        String marsh = "marsh_guardian_shield".equals(item.get("definition")) ? "Zmniejsza obrażenia trucizny i truującego plwocinu Hydry o 50%." :
            "marsh_walker_boots".equals(item.get("definition")) ? "Zmniejsza spowolnienie w błocie z 35% do 10%." :
            "hydra_amulet".equals(item.get("definition")) ? "Po odpoczynku regeneruje 2 HP co 2 sekundy. Działa przez 10 minut noszenia." : "";
        if(!marsh.isEmpty()) { Label effect = UiLanguage.label(marsh, skin); effect.setWrap(true); table.add(effect).width(textWidth()).left().padTop(6f).row(); }
        // Three timer states: an active effect, a remaining time of 0, and a paused effect, each
        // with its own text under the m:ss countdown.
        if(item.containsKey("effectRemainingMs")) { boolean running = "true".equals(item.get("effectActive")); String state = "Pozostały czas: " + effectTime(item) + "\n" + (running ? "Regeneracja aktywna — czas płynie podczas noszenia." : number(item.get("effectRemainingMs")) == 0 ? "Amulet wyczerpany — premia wygasła." : "Czas zatrzymany — załóż amulet, aby włączyć regenerację."); Label effect = UiLanguage.label(state, skin); effect.setWrap(true); effect.setColor(.40f,1f,.55f,1f); table.add(effect).width(textWidth()).left().padTop(6f).row(); }
        String targetSlot = gearFor(item.get("definition"));
        // Compares the selected item with whatever is worn in the slot gearFor picks, as item
        // minus worn: attack 12 against 9 shows "+3" in green, and armor 2 against 5 shows "-3" in
        // red. An empty slot gets a one-line note, and when the selected item is the worn one no
        // comparison is shown.
        if(targetSlot != null){ Map<String,String> equipped = world.ui.equipment.get(targetSlot); String summaryText = null; if(equipped != null && !selected.equals(UiState.get(equipped,"id",""))){ int attackDelta = number(UiState.get(item,"attack","0")) - number(UiState.get(equipped,"attack","0")); int armorDelta = number(UiState.get(item,"armor","0")) - number(UiState.get(equipped,"armor","0")); summaryText = "Zamiast " + UiState.get(equipped,"name",gearName(targetSlot)) + ": atak " + signed(attackDelta) + ", pancerz " + signed(armorDelta); } else if(equipped == null) summaryText = gearName(targetSlot) + " jest puste."; if(summaryText != null){ Label hint = UiLanguage.label(summaryText, skin); hint.setColor(MUTED); hint.setWrap(true); table.add(hint).width(textWidth()).left().row(); if(equipped != null && !selected.equals(UiState.get(equipped,"id",""))) for(String statName : new String[]{"attack","armor"}){ int delta = number(UiState.get(item,statName,"0")) - number(UiState.get(equipped,statName,"0")); Label difference = UiLanguage.label((statName.equals("attack") ? "Zmiana ataku: " : "Zmiana pancerza: ") + signed(delta), skin); difference.setColor(delta > 0 ? new Color(.45f,1f,.55f,1f) : delta < 0 ? new Color(1f,.55f,.45f,1f) : MUTED); table.add(difference).left().row(); } } }
        String desc = UiState.get(item,"description",""); if(!desc.isEmpty()) { Label description = new Label(desc, skin); description.setWrap(true); table.add(description).width(textWidth()).left().row(); }
        // Selecting a different id resets the split draft to "1" and clears its message, so typed
        // text never carries over to another item.
        String id = UiState.get(item,"id",""); if(!id.equals(splitFor)) { splitFor = id; splitDraft = "1"; splitMessage = ""; } int quantity = number(UiState.get(item,"quantity","1")); boolean inBag = inBag(id);
        // Each button toggles one disposition against NORMAL; pressing the favourite button on a
        // JUNK item sets FAVORITE directly.
        if(inBag){ String current=UiState.get(item,"disposition","NORMAL"); Table marks=new Table(); marks.add(small("FAVORITE".equals(current)?"Chroniony":"Chroń", () -> markItem(id, "FAVORITE".equals(current)?"NORMAL":"FAVORITE"))).growX().pad(2f); marks.add(small("JUNK".equals(current)?"Cofnij śmieć":"Śmieć", () -> markItem(id, "JUNK".equals(current)?"NORMAL":"JUNK"))).growX().pad(2f); table.add(marks).width(textWidth()).padTop(5f).row(); }
        // The split row appears only for bag stacks above 1; otherwise splitField is cleared so
        // flush stops checking focus on a detached field.
        if(inBag && quantity > 1) table.add(splitRow(id, quantity)).width(textWidth()).left().padTop(4f).row(); else splitField = null;
        // Bag items get Use, Equip only when gearFor finds a slot, and Drop unless FAVORITE; a
        // worn item gets only Unequip.
        Table actions = new Table(); actions.defaults().height(34f).pad(2f).growX(); String worn = equippedSlot(id);
        if(inBag) { actions.add(small("Użyj", () -> sender.send(GamePacketType.USE_ITEM_REQUEST, "itemId=" + id))); if(targetSlot != null) actions.add(small("Załóż", () -> sender.send(GamePacketType.EQUIP_REQUEST, "itemId=" + id))); if(!"FAVORITE".equals(item.get("disposition"))) actions.add(small("Upuść", () -> sender.send(GamePacketType.ITEM_DROP_REQUEST, id))); }
        else if(worn != null) actions.add(small("Zdejmij", () -> sender.send(GamePacketType.UNEQUIP_REQUEST, "slot=" + worn)));
        table.add(actions).growX().left().padTop(2f);
        return table;
    }

    /**
     * Disposition changes travel as an inventory move request with a mark payload, e.g.
     * "action=mark;itemId=a1;value=JUNK".
     */
    private void markItem(String id,String disposition){ sender.send(GamePacketType.INVENTORY_MOVE_REQUEST, "action=mark;itemId=" + id + ";value=" + disposition); }

    /**
     * Filter indices: 1 keeps items that fit a gear slot, 2 the rest, 3 favourites, 4 junk; 0 or
     * any other value keeps everything.
     */
    private boolean matches(Map<String,String> item)
    {
        switch(filter)
        {
            case 1: return gearFor(item.get("definition")) != null;
            case 2: return gearFor(item.get("definition")) == null;
            case 3: return "FAVORITE".equals(item.get("disposition"));
            case 4: return "JUNK".equals(item.get("disposition"));
            default: return true;
        }
    }

    /**
     * The field takes at most four digits, and each edit is copied into splitDraft so a rebuild
     * restores what was typed.
     */
    private Table splitRow(final String id, final int quantity)
    {
        Table table = new Table(); Label label=UiLanguage.label("Rozdziel", skin); label.setColor(MUTED); if(splitDraft.length()==0) splitDraft="1";
        TextField input=new TextField(splitDraft, skin); splitField=input; input.setMaxLength(4); input.setAlignment(Align.center); input.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter()); input.addListener(new ChangeListener(){@Override public void changed(ChangeEvent event,Actor actor){splitDraft=input.getText();}});
        table.add(label).left(); table.add(input).width(56f).height(34f).padLeft(8f); table.add(small("Odłóż", () -> split(id, quantity))).width(88f).padLeft(6f);
        if(splitMessage.length()>0){table.row(); Label error=UiLanguage.label(splitMessage, skin); error.setColor(new Color(1f,.55f,.45f,1f)); error.setWrap(true); table.add(error).colspan(3).width(textWidth()).left().padTop(2f);} return table;
    }

    /**
     * The amount must be between 1 and quantity - 1: with a stack of 5, typing 5 sets an error
     * asking for 1 to 4, while 2 sends "from=<slot>;quantity=2". An empty field parses as 0 and
     * gets the error; an item no longer in the bag sends nothing.
     */
    private void split(String id,int quantity){ int amount=number(splitDraft); if(amount < 1 || amount >= quantity){ splitMessage="Podaj liczbę od 1 do "+(quantity-1)+"."; rebuildSoon=true; return; } int from=bagSlot(id); if(from < 0) return; splitMessage=""; sender.send(GamePacketType.INVENTORY_MOVE_REQUEST, "from=" + from + ";quantity=" + amount); }

    /**
     * Returns the bag position holding the id, or -1 when no bag item has it.
     */
    private int bagSlot(String id){ for(Map.Entry<String,Map<String,String>> entry:world.ui.inventory.entrySet()) if(id.equals(UiState.get(entry.getValue(),"id",""))) return number(entry.getKey()); return -1; }

    private Label note(String text){Label label=UiLanguage.label(text, skin); label.setColor(MUTED); label.setWrap(true); return label;}

    private Label bonus()
    {
        String a = stat("attack"), r = stat("armor");
        Label label = UiLanguage.label("Atak +" + a + "    Pancerz +" + r, skin); label.setColor(MUTED); return label;
    }

    /**
     * Prefers the value from the live equipment stats packet and falls back to the equipment
     * snapshot, then to "0".
     */
    private String stat(String key)
    {
        Map<String,String> live = WorldModel.values(world.ui.raw(GamePacketType.EQUIPMENT_STATS));
        String value = UiState.get(live, key, "");
        if(value.length() > 0) return value;
        return UiState.get(WorldModel.values(world.ui.raw(GamePacketType.EQUIPMENT_SNAPSHOT)), key, "0");
    }

    /**
     * A missing or non-numeric capacity parses as 0 and becomes 20; the result is capped at 40, so
     * the grid has at most 8 rows.
     */
    private int capacity()
    {
        int value = number(UiState.get(WorldModel.values(world.ui.raw(GamePacketType.INVENTORY_SNAPSHOT)), "capacity", "20"));
        if(value < 1) value = 20;
        return Math.min(40, value);
    }

    private Map<String,String> find(String id)
    {
        if(id == null || id.length() == 0) return null;
        for(Map<String,String> item:world.ui.inventory.values()) if(id.equals(item.get("id"))) return item;
        for(Map<String,String> item:world.ui.equipment.values()) if(id.equals(item.get("id"))) return item;
        return null;
    }

    private boolean inBag(String id){ for(Map<String,String> item:world.ui.inventory.values()) if(id.equals(item.get("id"))) return true; return false; }
    private String equippedSlot(String id){ for(Map.Entry<String,Map<String,String>> entry:world.ui.equipment.entrySet()) if(id.equals(UiState.get(entry.getValue(),"id",""))) return entry.getKey(); return null; }
    private TextButton small(String text,final Runnable action){TextButton button=UiLanguage.button(text, skin); button.addListener(new ChangeListener(){public void changed(ChangeEvent event,Actor actor){action.run();}}); return button;}
    /**
     * Names of up to four characters are kept whole, longer ones cut to three: "Sword" gives
     * "Swo".
     */
    private static String mark(Map<String,String> item){String value=UiState.get(item,"name",UiState.get(item,"definition","?")); return value.length()<=4?value:value.substring(0,3);}
    private static String shortGear(String slot){for(int index=0;index<GEAR.length;index++) if(GEAR[index].equals(slot)) return GEAR_NAME[index].substring(0,2); return "";}
    private static String gearName(String slot){for(int index=0;index<GEAR.length;index++) if(GEAR[index].equals(slot)) return GEAR_NAME[index]; return slot;}
    /**
     * Rounds the remaining milliseconds up to whole seconds and formats m:ss: 61001 ms gives 62 s,
     * "1:02"; zero, negative or missing values give "0:00".
     */
    static String effectTime(Map<String,String> item)
    {
        int seconds = (Math.max(0, number(UiState.get(item,"effectRemainingMs","0"))) + 999) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /**
     * Matches the definition's suffix case-insensitively, using the ROOT locale so the lowercasing
     * does not depend on the device language: "marsh_walker_boots" gives BOOTS, "hydra_amulet"
     * gives AMULET, and an unmatched suffix or null gives null.
     */
    static String gearFor(String definition)
    {
        if(definition == null) return null;
        String id = definition.toLowerCase(Locale.ROOT);
        if(id.endsWith("_sword") || id.endsWith("_bow") || id.endsWith("_wand") || id.endsWith("_dagger") || id.endsWith("_cleaver")) return "WEAPON";
        if(id.endsWith("_amulet")) return "AMULET";
        if(id.endsWith("_shield") || id.endsWith("_spellbook")) return "OFF_HAND";
        if(id.endsWith("_armor") || id.endsWith("_robe")) return "ARMOR";
        if(id.endsWith("_boots")) return "BOOTS";
        if(id.endsWith("_helmet") || id.endsWith("_helm") || id.endsWith("_hat") || id.endsWith("_hood")) return "HEAD";
        return null;
    }

    /**
     * Positive values get a "+"; zero stays "0" and negatives keep their own minus.
     */
    private static String signed(int value){ return value > 0 ? "+" + value : Integer.toString(value); }

    /**
     * Any unparseable value, including null, reads as 0.
     */
    private static int number(String value){ try{ return Integer.parseInt(value); }catch(RuntimeException ignored){ return 0; } }
}
