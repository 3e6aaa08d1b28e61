/*
 * Builds the panel where the player puts up to three passive spells into slots, by dragging, by
 * clicking a slot while a spell is selected, or through slot buttons. Every change goes through
 * Sender.set(slot, id), where an empty id clears the slot; nothing here changes the stored lists
 * itself. State is reread from UiState on each build, and build clears and re-registers every drag
 * source and target, so the panel has to be rebuilt after the state changes. Clicking a spell
 * stores it in selected and runs the changed callback. smokeDrag replays a drag through the stage,
 * using the actors kept from the last build.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.Arrays;

import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;

final class SpellLoadout {
    /**
     * Receives a slot index from 0 to 2 and a spell id, with an empty id meaning that the slot is
     * emptied.
     */
    interface Sender { boolean set(int slot, String spell); }
    private final Skin skin;
    private final WorldModel world;
    private final SpellBar bar;
    private final Sender sender;
    private final Runnable changed;
    private final DragAndDrop drag = new DragAndDrop();
    private String selected = "";
    private final Table[] slotActors = new Table[3];
    private Table libraryActor; private Table firstInactive;

    SpellLoadout(Skin skin, WorldModel world, SpellBar bar, Sender sender, Runnable changed) {
        // A press must be held for 150 ms before a drag starts, so short taps reach the click
        // listeners.
        this.skin = skin; this.world = world; this.bar = bar; this.sender = sender; this.changed = changed; drag.setDragTime(150);
    }
    /**
     * The default of two commas and the -1 limit both keep empty trailing entries, so an unset
     * list yields three empty slots.
     */
    private String[] active() { return UiState.get(world.ui.character, "activeSpells", ",,").split(",", -1); }
    /**
     * Slots beyond the stored list count as empty.
     */
    private String at(int slot) { String[] a = active(); return slot < a.length ? a[slot] : ""; }
    /**
     * An empty id is never matched, so empty slots are not reported as holding a spell; returns -1
     * when the spell is not active.
     */
    private int slotOf(String id) { for (int i = 0; i < 3; i++) if (!id.isEmpty() && at(i).equals(id)) return i; return -1; }
    /**
     * Falls back to the raw id when no display name is stored.
     */
    private String name(String id) { return UiState.get(world.ui.character, "spell_" + id + "_name", id); }
    private Label label(String value) { Label l = UiLanguage.label(value, skin); l.setWrap(true); return l; }
    private Image icon(String id, float size) {
        // Spells without an icon show the plain white drawable instead.
        TextureRegion sprite = bar.sprite(id); Image image = sprite == null ? new Image(skin.getDrawable("white")) : new Image(new TextureRegionDrawable(sprite));
        image.setSize(size, size); return image;
    }

    Table build(float width) {
        // drag.clear() drops the sources and targets registered by the previous build, so old
        // actors no longer react to drags.
        drag.clear(); firstInactive = null; Table root = new Table(); root.defaults().minWidth(0).growX().padBottom(8);
        int count = 0; for (int i = 0; i < 3; i++) if (!at(i).isEmpty()) count++;
        root.add(label(UiLanguage.text("Aktywne czary pasywne") + "  " + count + " / 3")).row();
        root.add(label("Przeciągnij czar do slotu. Przenieś go na listę nieaktywnych, aby go zdjąć.")).row();
        // Slot width is a third of the space left after 48, held between 48 and 96; a width of 300
        // gives 84.
        Table slots = new Table(); float w = Math.min(96, Math.max(48, (width - 48) / 3));
        for (int i = 0; i < 3; i++) {
            final int target = i; String id = at(i); Table box = new Table(); slotActors[i] = box;
            box.setTouchable(Touchable.enabled);
            box.setBackground(skin.newDrawable("white", id.isEmpty() ? new Color(.10f, .15f, .22f, 1) : new Color(.26f, .23f, .15f, 1)));
            box.pad(6); box.add(label("Slot " + (i + 1))).growX().row();
            if (id.isEmpty()) { Label empty = label("Pusty"); empty.setAlignment(Align.center); box.add(empty).height(48).growX().row(); }
            else { box.add(icon(id, 48)).size(48).row(); Label n = new Label(name(id), skin); n.setWrap(true); n.setAlignment(Align.center); box.add(n).growX().height(32).row(); source(box, id); }
            box.addListener(new ClickListener(){ public void clicked(InputEvent event,float x,float y){
                // Clicking assigns the selected spell only to an empty slot; an occupied slot does
                // nothing here.
                if (at(target).isEmpty() && !selected.isEmpty()) sender.set(target, selected);
            }});
            target(box, i); slots.add(box).width(w).height(126).pad(3);
        }
        root.add(slots).row();
        Table library = new Table(); library.setTouchable(Touchable.enabled); library.setBackground(skin.newDrawable("white", new Color(.07f, .11f, .17f, 1))); library.pad(10);
        library.add(label("Nieaktywne czary — przeciągnij tutaj, aby zdjąć")).growX().row();
        boolean any = false;
        // A spell counts as inactive only if it appears in no slot; the first such card is kept as
        // the default drag source for smokeDrag.
        for (String id : UiState.get(world.ui.character, "spells", "").split(",")) if (!id.isEmpty() && slotOf(id) < 0) {
            any = true; Table card = new Table();
            if (firstInactive == null) firstInactive = card;
            card.setTouchable(Touchable.enabled); card.setBackground(skin.newDrawable("white", new Color(.15f, .21f, .29f, 1))); card.pad(6);
            card.add(icon(id, 44)).size(44).padRight(10); Label n = new Label(name(id), skin); n.setWrap(true); card.add(n).minWidth(0).growX(); source(card, id);
            library.add(card).growX().padTop(6).row();
        }
        if (!any) library.add(label("Brak nieaktywnych czarów")).growX().height(40).row();
        libraryActor = library;
        // The library is a drop target with slot -1, which means "deactivate".
        target(library, -1); root.add(library).row();
        // The detail panel appears only while the selected id is still among the character's
        // spells.
        if (!selected.isEmpty() && Arrays.asList(UiState.get(world.ui.character, "spells", "").split(",")).contains(selected)) {
            root.add(new Label(name(selected), skin)).row();
            root.add(label(UiState.get(world.ui.character, "spell_" + selected + "_description", ""))).row();
            Table buttons = new Table();
            for (int i = 0; i < 3; i++) { final int target = i; TextButton b = UiLanguage.button("Slot " + (i+1), skin); b.addListener(new ChangeListener(){public void changed(ChangeEvent event, Actor actor){ sender.set(target, selected); }}); buttons.add(b).height(40).pad(2); }
            // The slot is looked up again when the button fires, so it clears the spell's current
            // slot even if it has moved since the build.
            if (slotOf(selected) >= 0) { TextButton remove = UiLanguage.button("Dezaktywuj", skin); remove.addListener(new ChangeListener(){public void changed(ChangeEvent event, Actor actor){ int slot = slotOf(selected); if (slot >= 0) sender.set(slot, ""); }}); buttons.row(); buttons.add(remove).colspan(3).growX().height(40).pad(2); }
            root.add(buttons).row();
        }
        return root;
    }
    private void source(Table actor, final String id) {
        // A click changes the selection and runs changed, which lets the owner rebuild the detail
        // panel.
        actor.addListener(new ClickListener(){public void clicked(InputEvent event,float x,float y){ selected=id; changed.run(); }});
        // Starting a drag also selects the spell, but it does not run changed.
        drag.addSource(new Source(actor) { public Payload dragStart(InputEvent event, float x, float y, int pointer) { selected = id;
            Payload payload = new Payload(); payload.setObject(id); Table ghost = new Table(); ghost.setBackground(skin.newDrawable("white", new Color(.23f,.30f,.39f,.95f))); ghost.add(icon(id,48)).size(48).pad(4); ghost.pack(); payload.setDragActor(ghost); return payload; }});
    }
    private void target(Table actor, final int slot) {
        // The original background is captured so that reset can undo the green or red hover tint.
        final Drawable base = actor.getBackground();
        drag.addTarget(new Target(actor) {
            public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
                // Any slot accepts a dropped spell id, but the library accepts it only when the
                // spell is currently active, since that drop means removing it.
                boolean valid = payload.getObject() instanceof String && (slot >= 0 || slotOf((String) payload.getObject()) >= 0);
                actor.setBackground(skin.newDrawable("white", valid ? new Color(.26f,.45f,.31f,1) : new Color(.45f,.20f,.20f,1))); return valid; }
            public void reset(Source source, Payload payload) { actor.setBackground(base); }
            public void drop(Source source, Payload payload, float x, float y, int pointer) { String id = (String) payload.getObject();
                if (slot >= 0) sender.set(slot, id);
                else { int current = slotOf(id); if (current >= 0) sender.set(current, ""); } }});
    }

    boolean dragging() { return drag.isDragging(); }

    // Simulates a full drag gesture between two loadout areas through the stage input path.
    void smokeDrag(int from, int to, Stage stage) {
        // Negative indices mean the first inactive card as the source and the library as the
        // target; both exist only after build has run.
        Table source = from < 0 ? firstInactive : slotActors[from], target = to < 0 ? libraryActor : slotActors[to];
        Vector2 start = source.localToStageCoordinates(new Vector2(source.getWidth() / 2, source.getHeight() / 2));
        Vector2 end = target.localToStageCoordinates(new Vector2(target.getWidth() / 2, target.getHeight() / 2));
        // The stage expects screen coordinates. Drag time is set to zero so the drag starts
        // without a hold, and the finally block restores 150 even if an input call throws.
        stage.stageToScreenCoordinates(start); stage.stageToScreenCoordinates(end); drag.setDragTime(0);
        // A short 18-pixel move starts the drag at the source before the pointer jumps to the
        // target and is released there.
        try { stage.touchDown((int) start.x, (int) start.y, 0, 0); stage.touchDragged((int) start.x + 18, (int) start.y, 0);
            stage.touchDragged((int) end.x, (int) end.y, 0); stage.touchUp((int) end.x, (int) end.y, 0, 0);
        } finally { drag.setDragTime(150); }
    }
}
