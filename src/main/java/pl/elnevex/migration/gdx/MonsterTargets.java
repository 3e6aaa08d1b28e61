/*
 * Shows a collapsible panel listing the monsters that WorldScene reports as visible, with one
 * button per entity, and calls the Selector when a button is pressed. sync refreshes at most every
 * .25 units of world time. It rebuilds the rows only when the set of ids changes and the screen is
 * not touched, then rewrites each button's text and highlight. place anchors the panel by its
 * top-right corner, and layoutPanel sizes it from the row count and the collapsed flag. The panel
 * starts hidden.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import pl.elnevex.migration.core.WorldModel;

final class MonsterTargets extends Table {
    interface Selector { void select(String id); }
    private final Skin skin;
    private final WorldModel world;
    private final WorldScene scene;
    private final Selector selector;
    private final Table rows = new Table();
    private final ScrollPane scroll;
    private final TextButton toggle;
    /**
     * Reused buffer that scene.visibleMonsters fills; a rebuild sorts it nearest first.
     */
    private final java.util.List<WorldModel.Entity> visible = new java.util.ArrayList<>();
    /**
     * Buttons keyed by entity id in insertion order, which is nearest first after a rebuild.
     */
    private final java.util.Map<String, TextButton> buttons = new java.util.LinkedHashMap<>();
    private boolean collapsed;
    private float right, top;
    private float panelWidth = 236, panelHeight = 200;
    private double nextRefresh;

    MonsterTargets(Skin skin, WorldModel world, WorldScene scene, Selector selector) {
        this.skin = skin; this.world = world; this.scene = scene; this.selector = selector;
        setBackground(skin.newDrawable("white", new Color(.035f, .055f, .090f, .88f)));
        pad(5f); setTouchable(Touchable.enabled);
        // Consume touches on the panel so they do not reach actors beneath it.
        addListener(new InputListener() { public boolean touchDown(InputEvent e, float x, float y, int p, int b) { return true; } });
        toggle = UiLanguage.button("Potwory · 0 [-]", skin);
        toggle.getLabel().setFontScale(.80f);
        toggle.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor actor) {
            // The height changes at once, but the [+]/[-] marker in the toggle text only changes
            // on the next refresh in sync.
            collapsed = !collapsed; layoutPanel();
        }});
        add(toggle).growX().height(32f).row();
        rows.top();
        scroll = new ScrollPane(rows, skin);
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        Label empty = UiLanguage.label("Brak widocznych potworów", skin);
        empty.setFontScale(.75f);
        rows.add(empty).pad(8f);
        add(scroll).grow().minHeight(0f);
        setVisible(false);
    }

    void place(float anchorRight, float anchorTop, float width, float height) {
        // For example, place(800, 600, 100, 500) gives a 140-wide panel whose right edge is at 800
        // and whose height limit is 228.
        right = anchorRight; top = anchorTop; panelWidth = Math.max(140f, width); panelHeight = Math.min(228f, height);
        layoutPanel();
    }

    private void layoutPanel() {
        // Each row is 48 high plus 3 padding, and 42 is kept for the toggle, so three monsters
        // give 42 + 3*51 = 195, capped by panelHeight and raised to at least 80. With no monsters,
        // space for one row is kept, giving 93.
        float h = collapsed ? 42f : Math.max(80f, Math.min(panelHeight, 42 + Math.max(1, buttons.size()) * 51));
        setBounds(right - panelWidth, top - h, panelWidth, h);
        scroll.setVisible(!collapsed);
        getCell(scroll).height(collapsed ? 0f : Math.max(0f, h - 42f));
        invalidateHierarchy();
    }

    void sync(String selected) {
        // A refresh time more than .25 ahead means world time went backwards, so it is cleared to
        // refresh at once; for example, nextRefresh 10.25 with time 3.
        if (world.time() + .25 < nextRefresh) nextRefresh = 0;
        if (world.time() < nextRefresh) return;
        nextRefresh = world.time() + .25;
        scene.visibleMonsters(world, visible);
        toggle.setText("Potwory · " + visible.size() + (collapsed ? " [+]" : " [-]"));
        // Set equality ignores order, so monsters that only change distance do not cause a
        // rebuild.
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        for (WorldModel.Entity e : visible) ids.add(e.id);
        if (!ids.equals(buttons.keySet()) && !Gdx.input.isTouched()) {
            rows.clearChildren(); buttons.clear();
            java.util.Collections.sort(visible, new java.util.Comparator<WorldModel.Entity>() {
                public int compare(WorldModel.Entity a, WorldModel.Entity b) {
                    // Nearest first, with ties ordered by id so the order is stable between
                    // rebuilds.
                    int d = Double.compare(distance(a), distance(b));
                    return d != 0 ? d : a.id.compareTo(b.id);
                }
            });
            for (final WorldModel.Entity e : visible) {
                TextButton b = UiLanguage.button("", skin);
                b.getLabel().setFontScale(.75f);
                b.getLabel().setWrap(true);
                b.addListener(new ChangeListener() { public void changed(ChangeEvent ev, Actor a) {
                    // Refresh the snapshot and select only if this entity is still visible.
                    scene.visibleMonsters(world, visible);
                    for (WorldModel.Entity live : visible) if (e.id.equals(live.id)) { selector.select(live.id); return; }
                }});
                buttons.put(e.id, b);
                rows.add(b).growX().minWidth(0).height(48f).padBottom(3f).row();
            }
            // clearChildren removed the constructor's placeholder, so it is added again here.
            if (visible.isEmpty()) {
                Label empty = UiLanguage.label("Brak widocznych potworów", skin);
                empty.setFontScale(.75f); empty.setWrap(true);
                rows.add(empty).growX().minWidth(0).pad(8f);
            }
            layoutPanel();
        }
        for (WorldModel.Entity e : visible) {
            // Entities that appeared while rebuilding was held back have no button yet and are
            // skipped.
            TextButton b = buttons.get(e.id); if (b == null) continue;
            b.setText(e.name + "\nHP " + e.hp + "/" + e.maxHp + " · " + (int)Math.ceil(distance(e)) + " pól");
            b.setColor(e.id.equals(selected) ? new Color(1f,.80f,.35f,1) : Color.WHITE);
        }
        // Rows are not rebuilt while the screen is touched; rows for entities that are
        // no longer visible stay in place but are disabled.
        for (java.util.Map.Entry<String, TextButton> row : buttons.entrySet()) row.getValue().setDisabled(!ids.contains(row.getKey()));
    }

    /**
     * Chebyshev distance: the larger of the x and y gaps, so an entity 3 across and 4.1 up is at
     * 4.1 and shows as 5 fields.
     */
    private double distance(WorldModel.Entity e) { return Math.max(Math.abs(e.x - world.x()), Math.abs(e.y - world.y())); }
    /**
     * Returns the first row's button, the nearest at the last rebuild, or null when there are
     * none.
     */
    TextButton smokeFirst() { return buttons.isEmpty() ? null : buttons.values().iterator().next(); }
}
