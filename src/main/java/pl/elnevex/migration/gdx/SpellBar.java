/*
 * Draws the character's active spells as a centred grid of icon slots, each with a cooldown shade,
 * a progress strip and a caption. sync must run before draw: it rereads the comma-separated active
 * list from UiState and recomputes the column count and the actor's size and position, and draw
 * lays the slots out from those. Icon textures load lazily through icon and are cached until
 * dispose; sprite exposes them to other UI code. A touch released inside the bar's bounds runs the
 * inspect callback given to the constructor.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;

final class SpellBar extends Actor implements Disposable {
    /**
     * SLOT is the icon square's side, GAP the space between columns, and ROW the vertical pitch of
     * one row, which includes the caption area under each icon.
     */
    private static final float SLOT = 64, GAP = 8, ROW = 82;
    private final WorldModel world;
    private final TextureRegion white;
    private final BitmapFont font;
    private final GlyphLayout text = new GlyphLayout();
    private final JsonValue manifest;
    /**
     * Ids whose manifest entry is missing are stored with a null value, so each id is resolved
     * against the manifest at most once.
     */
    private final Map<String, Texture> textures = new LinkedHashMap<>();
    private final List<String> spells = new ArrayList<>();
    /**
     * One quad for the batch: four vertices of five floats each (x, y, packed colour, u, v).
     */
    private final float[] vertices = new float[20];
    private int columns = 1;

    SpellBar(WorldModel world, Skin skin, Runnable inspect) {
        this.world = world;
        this.white = skin.getRegion("white");
        this.font = skin.getFont("font");
        this.manifest = new JsonReader().parse(Gdx.files.internal("spells/icons.json"));
        addListener(new InputListener() {
            // Returning true claims the touch so that touchUp is delivered to this listener.
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Releasing outside the bar cancels the click, so dragging off the bar does not
                // open the inspector.
                if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) inspect.run();
            }
        });
    }

    void sync(float safeWidth, float safeHeight, float left, float bottom) {
        spells.clear();
        // Empty pieces, such as those from an empty setting or doubled commas, are skipped.
        for (String id : UiState.get(world.ui.character, "activeSpells", "").split(","))
            if (!id.isEmpty()) spells.add(id);
        // Columns are as many as fit into the safe width less 24, but never more than the spell
        // count and never fewer than 1. For example, width 300 gives 276 / 72 = 3, so five spells
        // make 3 columns and 2 rows, and the bar is 208 by 164.
        columns = Math.max(1, Math.min(spells.size(), (int) ((safeWidth - 24) / (SLOT + GAP))));
        int rows = (spells.size() + columns - 1) / columns;
        setSize(columns * (SLOT + GAP) - GAP, rows * ROW);
        // Centres horizontally and keeps the bar's top edge 12 below the top of the safe area.
        setPosition(left + (safeWidth - getWidth()) / 2, bottom + safeHeight - getHeight() - 12);
    }

    private Texture icon(String id) {
        if (textures.containsKey(id)) return textures.get(id);
        String path = manifest.getString(id, null);
        Texture texture = path == null ? null : new Texture(Gdx.files.internal(path));
        if (texture != null) texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        textures.put(id, texture); return texture;
    }

    /**
     * Returns a new region on each call, or null when the spell has no icon.
     */
    TextureRegion sprite(String id) { Texture texture = icon(id); return texture == null ? null : new TextureRegion(texture); }

    public void draw(Batch batch, float parentAlpha) {
        // Batch colour and font scale and colour are saved here and restored after the loop, so
        // other actors drawn afterwards are unaffected.
        float oldColor = batch.getPackedColor(), oldScaleX = font.getData().scaleX, oldScaleY = font.getData().scaleY;
        Color oldFont = new Color(font.getColor());
        for (int i = 0; i < spells.size(); i++) {
            String id = spells.get(i), key = "spell_" + id; double remaining = world.ui.spellRemaining(id);
            // Cooldown in milliseconds is turned into seconds, defaulting to 10 s when unset or
            // unparsable; the floor of 0.001 keeps the later remaining / duration division finite.
            double duration; try { duration = Math.max(.001, Double.parseDouble(UiState.get(world.ui.character, key + "_cooldownMs", "10000")) / 1000); }
            catch (NumberFormatException invalid) { duration = 10; } boolean ready = remaining <= 0;
            // Slots fill left to right, and rows go downward from the top; the +18 lifts each icon
            // above its caption, which is drawn at y - 5.
            float x = getX() + i % columns * (SLOT + GAP), y = getY() + getHeight() - (i / columns + 1) * ROW + 18;
            // Ready slots pulse the border alpha between 0.56 and 1.0 with the world clock; slots
            // on cooldown stay at 0.45.
            float pulse = ready ? .78f + .22f * (float) Math.sin(world.time() * 4) : .45f;
            batch.setColor(ready ? 1 : .3f, ready ? .76f : .42f, ready ? .22f : .55f, parentAlpha * pulse);
            batch.draw(white, x - 3, y - 3, SLOT + 6, SLOT + 6);
            batch.setColor(.035f, .055f, .09f, parentAlpha); batch.draw(white, x, y, SLOT, SLOT);
            Texture sourceIcon = icon(id); batch.setColor(ready ? 1 : .72f, ready ? 1 : .72f, ready ? 1 : .72f, parentAlpha);
            if (sourceIcon != null) batch.draw(sourceIcon, x + 3, y + 3, SLOT - 6, SLOT - 6);
            if (!ready) swipe(batch, x, y, (float) Math.min(1, remaining / duration), parentAlpha);
            batch.setColor(.1f, .14f, .2f, parentAlpha); batch.draw(white, x, y, SLOT, 3);
            // The strip fills as the cooldown elapses: remaining 2.5 s of 10 s fills 0.75 × 64 =
            // 48 pixels, and the caption shows ceil(2.5) = 3 s.
            batch.setColor(1, .78f, .24f, parentAlpha); batch.draw(white, x, y, SLOT * (float) (1 - Math.min(1, remaining / duration)), 3);
            String caption = ready ? UiLanguage.text("Gotowy") : (int) Math.ceil(remaining) + " s";
            font.getData().setScale(.9f); font.setColor(ready ? 1 : .92f, ready ? .84f : .95f, ready ? .35f : 1, parentAlpha);
            text.setText(font, caption); font.draw(batch, text, x + (SLOT - text.width) / 2, y - 5);
        }
        font.getData().setScale(oldScaleX, oldScaleY); font.setColor(oldFont); batch.setPackedColor(oldColor);
    }
    // Darkens the remaining cooldown as a sweep starting at the top, projected onto the square slot edges.
    private void swipe(Batch batch, float x, float y, float fraction, float alpha) {
        // The sweep begins at angle π/2, the top of the slot, and turns clockwise by fraction ×
        // 2π, using up to 64 wedges; a fraction of 0.25 gives 16 wedges over a quarter turn.
        float color = Color.toFloatBits(.015f, .025f, .06f, .76f * alpha), cx = x + SLOT / 2, cy = y + SLOT / 2;
        int steps = Math.max(1, (int) Math.ceil(fraction * 64)); for (int i = 0; i < steps; i++) {
            double a0 = Math.PI / 2 - 2 * Math.PI * fraction * i / steps, a1 = Math.PI / 2 - 2 * Math.PI * fraction * (i + 1) / steps;
            float x0 = (float) Math.cos(a0), y0 = (float) Math.sin(a0), x1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
            // Dividing the half-side by the larger of |cos| and |sin| stretches the ray to the
            // square's edge instead of a circle; at 45° this is 32 / 0.707 ≈ 45, which reaches the
            // corner.
            float r0 = SLOT / 2 / Math.max(Math.abs(x0), Math.abs(y0)), r1 = SLOT / 2 / Math.max(Math.abs(x1), Math.abs(y1));
            // Each wedge is a triangle sent as a quad whose last vertex repeats the third.
            vertex(0, cx, cy, color); vertex(5, cx + x0 * r0, cy + y0 * r0, color); vertex(10, cx + x1 * r1, cy + y1 * r1, color);
            vertex(15, cx + x1 * r1, cy + y1 * r1, color); batch.draw(white.getTexture(), vertices, 0, vertices.length);
        }
    }
    private void vertex(int offset, float x, float y, float color) {
        // Every vertex samples the skin's white region, so the wedge shows only its vertex colour.
        vertices[offset] = x; vertices[offset + 1] = y; vertices[offset + 2] = color; vertices[offset + 3] = white.getU(); vertices[offset + 4] = white.getV();
    }
    /**
     * Null cache entries are skipped, and the map is cleared so a later icon call loads a new
     * texture.
     */
    public void dispose() { for (Texture texture : textures.values()) if (texture != null) texture.dispose(); textures.clear(); }
}
