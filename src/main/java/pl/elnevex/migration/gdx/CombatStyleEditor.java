/*
 * Edits a CombatStyleDraft in place through a scene2d table: two rune slots, a looping sequence of
 * at most 8 steps, a palette of actions, mode buttons and a save button. Every edit writes
 * straight into the shared draft, sets the unsaved flag and rebuilds the whole widget tree from
 * the draft. Between rebuilds the widget keeps only the selected step index, the unsaved and help
 * flags and the width. Step tiles are both drag sources and drop targets, while palette tiles are
 * only sources. Saving runs the supplied callback and clears the unsaved flag.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.elnevex.migration.core.CombatStyleDraft;
import pl.elnevex.migration.core.CombatStyleState;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;

final class CombatStyleEditor extends Table {
    /**
     * Shared colours: GOLD marks active or highlighted items, MUTED is secondary text, INK and
     * PANEL are background fills.
     */
    private static final Color GOLD = new Color(0.86f, 0.67f, 0.32f, 1f), MUTED = new Color(0.56f, 0.65f, 0.71f, 1f),
            INK = new Color(0.035f, 0.055f, 0.085f, 1f), PANEL = new Color(0.07f, 0.105f, 0.15f, 1f);
    /**
     * skin supplies fonts, the default button style and the "white" region that frame() stretches
     * into solid rectangles.
     */
    private final Skin skin; private final WorldScene scene; private final WorldModel world; private final CombatStyleDraft draft;
    /**
     * drag is replaced on every rebuild, because its sources and targets are bound to tiles that
     * the rebuild discards.
     */
    private final PlayerSettings settings; private final Runnable save; private final TextureRegion white; private DragAndDrop drag;
    /**
     * available is the width that picks column counts and tile sizes; selected indexes draft.steps
     * and is clamped on each rebuild; changed drives the footer text; help shows or hides the help
     * paragraph.
     */
    private float available; private int selected; private boolean changed, help; private TextButton saveButton;
    /**
     * The two backpack labels are kept so syncInventory can refresh counts without a rebuild; each
     * rebuild replaces them with new labels.
     */
    private final Label[] ammunition = new Label[2];
    /**
     * Refreshes only the backpack counts from world.ui, so the selection, layout and drag state
     * stay as they are.
     */
    void syncInventory() { for (int i = 0; i < 2; i++) if (ammunition[i] != null) ammunition[i].setText("Plecak: " + CombatStyleState.count(world.ui, draft.slots[i])); }
    /**
     * Filled in creation order on each rebuild and cleared first, so index i is the i-th step tile
     * or palette tile; smoke() relies on this.
     */
    private final List<Button> stepButtons = new ArrayList<>(); private final List<Button> paletteButtons = new ArrayList<>();

    /**
     * Every field must be set before the final rebuild(), which reads all of them.
     */
    CombatStyleEditor(Skin skin, WorldScene scene, WorldModel world, CombatStyleDraft draft, PlayerSettings settings, float width, Runnable save) {
        this.skin = skin; this.scene = scene; this.world = world; this.draft = draft; this.settings = settings; available = width;
        this.save = save; white = skin.getRegion("white"); top().left(); rebuild();
    }
    /**
     * Rebuilds only when the width changes by more than 1 pixel, so small changes in the reported
     * width do not recreate the tree.
     */
    void fit(float width) { if (Math.abs(available - width) > 1f) { available = width; rebuild(); } }

    /**
     * Draws a 1-pixel border by filling the whole rectangle with the border colour, then an inset
     * rectangle with the fill; Math.max keeps the inset size from going negative below 2 pixels.
     * The batch colour is restored afterwards so later draws keep their tint.
     */
    private Drawable frame(final Color fill, final Color border) { return new BaseDrawable() {
        @Override public void draw(Batch batch, float x, float y, float w, float h) {
            float old = batch.getPackedColor(); batch.setColor(border); batch.draw(white, x, y, w, h);
            batch.setColor(fill); batch.draw(white, x + 1, y + 1, Math.max(0, w - 2), Math.max(0, h - 2)); batch.setPackedColor(old);
        }};
    }
    private Label text(String value, float scale, Color color) { Label l = UiLanguage.label(value, skin); l.setFontScale(scale); l.setColor(color); return l; }
    private Label wrapped(String value, float scale, Color color) { Label l = text(value, scale, color); l.setWrap(true); return l; }
    /**
     * Copies the skin's default style so that changing the drawables does not alter the style
     * other buttons share. The active flag switches the fill, border and font to gold tones, and a
     * ChangeListener runs the action on click.
     */
    private TextButton button(String caption, boolean active, final Runnable action) {
        TextButton.TextButtonStyle s = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        s.up = frame(active ? new Color(0.23f,0.18f,0.10f,1f) : PANEL, active ? GOLD : new Color(0.22f,0.30f,0.37f,1f));
        s.over = frame(new Color(0.15f,0.21f,0.27f,1f), GOLD); s.down = frame(new Color(0.24f,0.29f,0.32f,1f), GOLD);
        s.disabledFontColor = new Color(0.35f,0.41f,0.45f,1f); s.fontColor = active ? new Color(1f,0.87f,0.58f,1f) : new Color(0.82f,0.87f,0.90f,1f);
        TextButton b = UiLanguage.button(caption, s); b.getLabel().setFontScale(0.90f); b.getLabel().setWrap(true);
        b.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor a) { action.run(); }}); return b;
    }
    /**
     * Called after every change to the draft: marks unsaved work and redraws from the new draft.
     */
    private void edit() { changed = true; rebuild(); }
    /**
     * Two-cell header row: the caption grows to the left and the aside sits on the right.
     */
    private void title(Table t, String caption, String aside) { t.add(text(caption, .85f, GOLD)).left().growX(); t.add(text(aside, .80f, MUTED)).right(); t.row(); }
    /**
     * Any id other than the two known runes, including the empty one, reads as "Brak runy".
     */
    private String name(String id) { return id.equals("rune_fire") ? "Pocisk Ognia" : id.equals("rune_ice") ? "Lodowy Wybuch" : "Brak runy"; }
    /**
     * The last character picks the slot: "BOTH_2" gives draft.slots[1], and "NORMAL" ends in
     * neither digit, so it gives "". SPECIAL steps are checked first and always give "".
     */
    private String runeFor(String step) { if (step.startsWith("SPECIAL")) return ""; return step.endsWith("1") ? draft.slots[0] : step.endsWith("2") ? draft.slots[1] : ""; }
    private boolean together(String step) { return step.startsWith("BOTH"); }
    /**
     * For SPECIAL steps a suffix "1" maps to skill 0 and anything else to skill 1. The name comes
     * from the character's UI state, with "Zdolność 1" or "Zdolność 2" as the fallback. The switch
     * default covers BOTH_2 and any unknown step.
     */
    private String caption(String step) { if (step.startsWith("SPECIAL")) { int s = step.endsWith("1") ? 0 : 1; return UiState.get(world.ui.character, "specSkill" + s + "_name", "Zdolność " + (s + 1)); }
        switch(step){case"NORMAL":return"Zwykły cios";case"RUNE_1":return"Runa 1";case"RUNE_2":return"Runa 2";case"BOTH_1":return"Cios + runa 1";default:return"Cios + runa 2";}}

    /**
     * Layers the primary image with an optional badge. NORMAL and SPECIAL steps show a weapon; the
     * other steps show their rune's icon. When there is no icon, as for an empty slot, a "+" label
     * is shown instead.
     */
    private Actor icon(String step, float size) {
        Stack stack = new Stack(); TextureRegion sword = scene.itemIcon("iron_sword", ""); String rune = runeFor(step);
        // The class picks the weapon: HUNTER gets a bow, MAGE gets a wand, and any other value
        // gets the sword.
        if (step.startsWith("SPECIAL")) { String profession = UiState.get(world.ui.character, "class", ""); sword = scene.itemIcon("HUNTER".equals(profession) ? "ranger_bow" : "MAGE".equals(profession) ? "mage_wand" : "iron_sword", ""); }
        TextureRegion primary = step.equals("NORMAL") || step.startsWith("SPECIAL") ? sword : scene.itemIcon(rune, "");
        if (primary != null) stack.add(new Image(new TextureRegionDrawable(primary), Scaling.fit)); else { Label l = text("+", 1.7f, MUTED); l.setAlignment(Align.center); stack.add(l); }
        // Combined steps add the sword as a bottom-left badge at 48% of the icon size, so both
        // actions show at once.
        if (together(step) && sword != null) { Table badge = new Table(); badge.bottom().left(); badge.add(new Image(new TextureRegionDrawable(sword), Scaling.fit)).size(size * .48f); stack.add(badge); }
        return stack;
    }
    /**
     * Used for sequence tiles, palette tiles and drag previews. The icon is 47% of the given
     * height, so a 100-pixel tile has a 47-pixel icon. An empty top string leaves out the header
     * label.
     */
    private Button tile(final String step, String top, boolean active, float height) {
        Button.ButtonStyle s = new Button.ButtonStyle(); s.up = frame(active ? new Color(.13f,.18f,.22f,1f) : INK, active ? GOLD : new Color(.20f,.29f,.35f,1f));
        s.over = frame(new Color(.14f,.20f,.26f,1f), GOLD); s.down = frame(new Color(.20f,.25f,.27f,1f), GOLD); Button b = new Button(s); b.pad(6);
        if (!top.isEmpty()) { Label t = text(top, .75f, active ? GOLD : MUTED); b.add(t).left().growX().row(); }
        b.add(icon(step, height * .47f)).size(height * .47f).padTop(2).row();
        Label c = wrapped(caption(step), .80f, active ? new Color(1f,.89f,.65f,1f) : Color.LIGHT_GRAY); c.setAlignment(Align.center);
        b.add(c).minWidth(0).growX().padTop(3).row(); return b;
    }
    /**
     * Both the preview button and the ">" button run the same cycle, so clicking either advances
     * the slot's rune.
     */
    private Table slot(final int index) {
        Table card = new Table(); card.setBackground(frame(INK, new Color(.23f,.31f,.38f,1f))); card.pad(8); String id = draft.slots[index];
        TextureRegion img = scene.itemIcon(id, ""); Button preview = new Button(new Button.ButtonStyle());
        if (img != null) preview.add(new Image(new TextureRegionDrawable(img), Scaling.fit)).size(52); else preview.add(text("+", 1.5f, MUTED)).size(52);
        // Cycles fire → ice → empty → fire. An id outside the list gives indexOf -1, so (−1+1)%3 =
        // 0 and the slot becomes rune_fire.
        Runnable cycle = () -> { String[] ids = {"rune_fire","rune_ice",""}; draft.slots[index] = ids[(Arrays.asList(ids).indexOf(draft.slots[index]) + 1) % ids.length]; edit(); };
        preview.setName("fight-slot-" + index); preview.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor a) { cycle.run(); }});
        card.add(preview).size(54).padRight(8);
        // The header shows the key bound at settings.keys[11] for slot 0 and settings.keys[12] for
        // slot 1.
        Table copy = new Table(); copy.left(); copy.add(text("RUNA " + (index+1) + "  /  " + Input.Keys.toString(settings.keys[11 + index]), .75f, GOLD)).left().growX().row();
        copy.add(wrapped(name(id), .95f, Color.WHITE)).minWidth(0).growX().left().row(); ammunition[index] = text("Plecak: " + CombatStyleState.count(world.ui, id), .75f, MUTED);
        copy.add(ammunition[index]).left().row(); card.add(copy).minWidth(0).growX();
        TextButton next = button(">", false, cycle); next.setName("fight-slot-next-" + index); card.add(next).width(32).height(44).padLeft(6); return card;
    }

    /**
     * Rebuilds everything from the draft. selected is clamped to the last step, so removing the
     * final step moves the selection back by one.
     */
    private void rebuild() {
        clearChildren(); stepButtons.clear(); paletteButtons.clear(); selected = Math.max(0, Math.min(selected, draft.steps.size() - 1));
        // The old DragAndDrop is cleared so it drops its sources and targets on the discarded
        // tiles. The 180 ms drag time lets a short press count as a click and not start a drag.
        if (drag != null) drag.clear(); drag = new DragAndDrop(); drag.setDragTime(180); defaults().minWidth(0).growX();
        Table hero = new Table(); hero.setBackground(frame(INK, new Color(.37f,.31f,.19f,1f))); hero.pad(12); hero.add(icon("NORMAL", 42)).size(42).padRight(12);
        Table copy = new Table(); copy.left(); copy.add(text("KREATOR WALKI", .78f, GOLD)).left().row();
        copy.add(text("Twój rytm walki", 1.25f, Color.WHITE)).left().row(); hero.add(copy).minWidth(0).growX();
        saveButton = button("Zapisz styl walki", true, () -> { save.run(); changed = false; rebuild(); }); saveButton.setName("fight-save");
        // On narrow widths (below 560) the save button shrinks from 154 to 128 pixels.
        hero.add(saveButton).width(available < 560 ? 128 : 154).height(46).padLeft(8); add(hero).padBottom(8).row();

        Table modes = new Table(); modes.defaults().minWidth(0).growX().uniformX().height(38).pad(2);
        // The cycle button toggles; the Autoatak and Ręczne ciosy buttons each set the auto flag,
        // so exactly one of them shows as active.
        modes.add(button(draft.enabled ? "Cykl: włączony" : "Cykl: wyłączony", draft.enabled, () -> { draft.enabled = !draft.enabled; edit(); })); modes.add(button("Autoatak", draft.auto, () -> { draft.auto = true; edit(); }));
        modes.add(button("Ręczne ciosy", !draft.auto, () -> { draft.auto = false; edit(); })); add(modes).padBottom(8).row();
        Table slots = new Table(); slots.defaults().minWidth(0).growX().uniformX(); slots.add(slot(0)).padRight(4); slots.add(slot(1)).padLeft(4);
        add(slots).padBottom(10).row();

        Table sequenceTitle = new Table(); title(sequenceTitle, "TWOJA SEKWENCJA", draft.steps.size() + " / 8 kroków  ·  pętla"); add(sequenceTitle).padBottom(5).row();
        // Columns are 2 below 420 pixels, 3 below 620 and 4 otherwise. Each column loses 18 pixels
        // for the arrows: at width 500 there are 3 columns of (500−36)/3 ≈ 154.7 pixels.
        int columns = available < 420 ? 2 : available < 620 ? 3 : 4; float tile = (available - 18 * (columns - 1)) / columns;
        Table sequence = new Table(); sequence.left();
        for (int i = 0; i < draft.steps.size(); i++) {
            final int index = i; String step = draft.steps.get(i);
            // The header numbers steps from 01, and the selected step adds the "EDYCJA" marker.
            Button b = tile(step, String.format("%02d", i + 1) + (i == selected ? "  /  EDYCJA" : ""), i == selected, 100);
            b.setName("fight-step-" + i); stepButtons.add(b); b.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor a) { selected = index; rebuild(); }});
            sequence.add(b).width(tile).height(104).padBottom(5); attachDrag(b, index, step);
            // Ends the row after each full set of columns; otherwise an 18-pixel arrow goes
            // between tiles, but never after the last step.
            if ((i + 1) % columns == 0) sequence.row(); else if (i < draft.steps.size() - 1) { Label arrow = text(">", 1.1f, GOLD); arrow.setAlignment(Align.center); sequence.add(arrow).width(18); }
        }
        add(sequence).left().padBottom(5).row();

        Table controls = new Table(); controls.defaults().minWidth(0).height(36).pad(2);
        // These controls act on the selected step. Move left and right are disabled at the ends,
        // remove when one step is left, and add at 8 steps.
        Label current = wrapped("Krok " + (selected + 1) + ": " + caption(draft.steps.get(selected)), .85f, GOLD); controls.add(current).minWidth(0).growX();
        // After draft.move the selection follows the moved step, so it stays on the same action.
        controls.add(button("<", false, () -> { draft.move(selected, -1); selected--; edit(); })).width(36).getActor().setDisabled(selected == 0);
        controls.add(button(">", false, () -> { draft.move(selected, 1); selected++; edit(); })).width(36).getActor().setDisabled(selected == draft.steps.size() - 1);
        controls.add(button("Usuń", false, () -> { draft.remove(selected); edit(); })).width(62).getActor().setDisabled(draft.steps.size() == 1);
        // A newly added step becomes the selected one.
        controls.add(button("+ Krok", false, () -> { draft.add(); selected = draft.steps.size() - 1; edit(); })).width(76).getActor().setDisabled(draft.steps.size() >= 8);
        add(controls).padBottom(8).row();

        Table paletteTitle = new Table(); title(paletteTitle, "WYBIERZ AKCJĘ", "Kliknij lub przeciągnij na krok"); add(paletteTitle).padBottom(5).row();
        // The palette has 3 columns below 540 pixels and 5 otherwise, with the 5-pixel right
        // padding taken out: at width 600 each tile is (600−20)/5 = 116 pixels.
        Table palette = new Table(); int pcols = available < 540 ? 3 : 5; float pw = (available - 5 * (pcols - 1)) / pcols;
        // A palette tile shows as active when it matches the selected step; clicking it replaces
        // that step.
        for (final String step : CombatStyleDraft.STEPS) { Button b = tile(step, "", draft.steps.get(selected).equals(step), 74); b.setName("fight-action-" + step); paletteButtons.add(b); b.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor a) { draft.steps.set(selected, step); edit(); }});
            // Rows break on the running count of palette tiles, so each row holds pcols tiles.
            palette.add(b).width(pw).height(78).padRight(5).padBottom(4); attachPaletteDrag(b, step); if (paletteButtons.size() % pcols == 0) palette.row(); }
        add(palette).left().padBottom(6).row();
        add(wrapped("Zdolność niedostępna lub w odnowieniu? Postać wykona zwykły cios.", .80f, GOLD)).padBottom(6).row();

        Table foot = new Table(); foot.defaults().minWidth(0).height(34).pad(2);
        foot.add(text(changed ? "Niezapisane zmiany" : "Styl gotowy do edycji", .78f, changed ? GOLD : MUTED)).minWidth(0).growX();
        // A preset resets the selection to the first step. Toggling help rebuilds without marking
        // the draft as changed.
        foot.add(button("Gotowy wzór", false, () -> { draft.preset(); selected = 0; edit(); })).width(108); foot.add(button(help ? "Ukryj opis" : "Jak to działa?", false, () -> { help = !help; rebuild(); })).width(118); add(foot).row();
        if (help) add(wrapped("Zaznacz krok i wybierz kafelek akcji. Przeciągnij krok, aby zmienić kolejność. Cios + runa wykonuje obie akcje. Brak runy lub jej odnowienie daje zwykły cios. Zdolności 1 i 2 korzystają z twojej specjalizacji. Nieodblokowana zdolność, brak właściwej broni lub odnowienie również daje zwykły cios. Dopiero Zapisz styl walki wysyła ustawienia do gry.", .85f, MUTED)).padTop(8).row();
        // Makes the parent lay out again, because the rebuilt table's preferred size may differ.
        invalidateHierarchy();
    }

    /**
     * Each step tile is a drag source whose payload is its own index, and a drop target whose
     * position is from.
     */
    private void attachDrag(final Actor tile, final int from, final String step) {
        drag.addSource(new DragAndDrop.Source(tile) { public DragAndDrop.Payload dragStart(InputEvent e, float x, float y, int pointer) {
            DragAndDrop.Payload p = new DragAndDrop.Payload(); p.setObject(from); p.setDragActor(tile(step, "PRZENIEŚ", true, 74)); p.getDragActor().setSize(112, 90); return p; }});
        // An Integer payload moves an existing step; a String payload is an action dropped from the palette.
        drag.addTarget(new DragAndDrop.Target(tile) { public boolean drag(DragAndDrop.Source s, DragAndDrop.Payload p, float x, float y, int pointer) { return p.getObject() instanceof Integer || p.getObject() instanceof String; } public void drop(DragAndDrop.Source s, DragAndDrop.Payload p, float x, float y, int pointer) {
            // Moving removes the step at the source index and inserts it at the target: dragging
            // index 2 onto 1 puts that step at 1 and shifts the old step 1 to 2. The rebuild is
            // posted for later so the tiles are not cleared while DragAndDrop is still handling
            // the drop.
            Object object = p.getObject(); if (object instanceof Integer) { int index = (Integer)object; String moving = draft.steps.remove(index); draft.steps.add(from, moving); } else draft.steps.set(from, (String)object); selected = from; changed = true; Gdx.app.postRunnable(CombatStyleEditor.this::rebuild); }});
    }
    /**
     * Palette tiles are sources only. Their String payload replaces the step they are dropped on,
     * and the preview is labelled "DODAJ".
     */
    private void attachPaletteDrag(final Actor source, final String step) {
        drag.addSource(new DragAndDrop.Source(source) { public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
            DragAndDrop.Payload payload = new DragAndDrop.Payload(); payload.setObject(step); payload.setDragActor(tile(step, "DODAJ", true, 74)); payload.getDragActor().setSize(112, 90); return payload; }});
    }

    /**
     * Self-check that drives the editor as a user would and throws IllegalStateException on the
     * first failed expectation. It needs the table to be on a Stage. After a preset it selects
     * step 2 and clicks the fourth palette tile, expecting step 2 to become BOTH_1.
     */
    void smoke() {
        draft.preset(); draft.auto = false; selected = 2; rebuild(); paletteButtons.get(3).fire(new ChangeListener.ChangeEvent());
        if (!draft.steps.get(2).equals("BOTH_1")) throw new IllegalStateException("Palette did not change the selected tile");
        // act and draw give the tiles real positions. A drag time of 0 lets the simulated drag
        // start at once.
        Stage stage = getStage(); stage.act(0f); stage.draw(); drag.setDragTime(0);
        // Points sit at each tile's mid-width, 52 pixels up, about half of the 104-pixel tile
        // height. They are converted to screen coordinates because the Stage touch methods take
        // screen positions.
        Vector2 from = stepButtons.get(2).localToStageCoordinates(new Vector2(stepButtons.get(2).getWidth() / 2, 52)); Vector2 to = stepButtons.get(1).localToStageCoordinates(new Vector2(stepButtons.get(1).getWidth() / 2, 52));
        stage.stageToScreenCoordinates(from); stage.stageToScreenCoordinates(to);
        // The first 20-pixel move starts the drag before the pointer reaches step 1's tile, where
        // it is released.
        stage.touchDown(Math.round(from.x), Math.round(from.y), 0, Input.Buttons.LEFT); stage.touchDragged(Math.round(from.x - 20), Math.round(from.y), 0); stage.touchDragged(Math.round(to.x), Math.round(to.y), 0); stage.touchUp(Math.round(to.x), Math.round(to.y), 0, Input.Buttons.LEFT);
        if (!draft.steps.get(1).equals("BOTH_1")) throw new IllegalStateException("Dragging did not reorder the graphical sequence");
        // Resets the draft, checks that clicking the first tile selects it, then clicks save,
        // which runs the save callback and clears the unsaved flag.
        draft.preset(); draft.steps.set(2, "BOTH_1"); selected = 2; rebuild(); stepButtons.get(0).fire(new ChangeListener.ChangeEvent()); if (selected != 0) throw new IllegalStateException("Step selection failed"); saveButton.fire(new ChangeListener.ChangeEvent());
    }
}
