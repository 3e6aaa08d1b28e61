/*
 * Shows two rune slots as buttons, each with an icon above a caption, and passes a click to the
 * Cast callback with its slot number. The constructor only builds the widgets. Each sync call
 * refills the icon, the caption and the enabled state from WorldModel, so the cooldown text only
 * changes when sync runs again.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import pl.elnevex.migration.core.CombatStyleState;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;

final class CombatRuneBar extends Table {
    interface Cast { void cast(int slot); }
    private final Button[] buttons = new Button[2];
    private final Image[] images = new Image[2];
    private final Label[] labels = new Label[2];
    private final WorldModel world; private final WorldScene scene;
    CombatRuneBar(Skin skin, WorldModel world, WorldScene scene, Cast cast) {
        this.world = world; this.scene = scene;
        for (int i = 0; i < 2; i++) {
            // slot copies i so each listener captures its own fixed value. A disabled Button does
            // not fire its change event, so the disabling done in sync keeps cast from running.
            int slot = i; Button b = new Button(new Button.ButtonStyle(skin.get(TextButton.TextButtonStyle.class)));
            b.setBackground(skin.newDrawable("white", new Color(.07f,.12f,.19f,.95f)));
            images[i] = new Image(); labels[i] = UiLanguage.label("", skin); labels[i].setAlignment(Align.center); labels[i].setFontScale(.85f);
            b.add(images[i]).size(46).row(); b.add(labels[i]).minWidth(0).width(86).row();
            b.addListener(new ChangeListener() { @Override public void changed(ChangeEvent event, Actor actor) { cast.cast(slot); }});
            buttons[i] = b; add(b).size(96,82).pad(3);
        }
        pack();
    }
    void sync(PlayerSettings settings, boolean blocked) {
        long remaining = world.ui.fight.remaining(System.currentTimeMillis());
        for (int i = 0; i < 2; i++) {
            // When the character has no fightSlot entry, slot 0 falls back to rune_fire and slot 1
            // to rune_ice.
            String id = UiState.get(world.ui.character, "fightSlot" + i, i == 0 ? "rune_fire" : "rune_ice");
            TextureRegion icon = scene.itemIcon(id, ""); images[i].setDrawable(icon == null ? null : new TextureRegionDrawable(icon));
            int count = CombatStyleState.count(world.ui, id);
            // The caption joins the bound key (keys[11] or keys[12]), the stock and any cooldown
            // rounded up to whole seconds, so 1500 ms shows 2 s and 1000 ms shows 1 s.
            labels[i].setText(Input.Keys.toString(settings.keys[11+i]) + " · ×" + count + (remaining > 0 ? " · " + ((remaining + 999) / 1000) + " s" : ""));
            // A slot is locked while blocked, out of stock, cooling down or unassigned, and its
            // icon then dims to 45% alpha.
            buttons[i].setDisabled(blocked || count == 0 || remaining > 0 || id.isEmpty()); images[i].setColor(1,1,1,buttons[i].isDisabled()?.45f:1);
        }
    }
}
