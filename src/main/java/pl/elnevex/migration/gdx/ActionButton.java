/*
 * Draws one action slot as a scene2d button: a coloured frame, an icon, an optional cooldown shade
 * with the seconds left, an optional corner badge and a shadowed caption. Callers push the current
 * data through state, setText and setBadge, and draw reads it. Icons come from sprite, which loads
 * a PNG for some ids or paints a 32×32 pixmap. Each texture is cached by id until dispose releases
 * them all.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Slot akcji; poza rysowaniem ikony wyróżnia wybrany slot
 * i tekstowo przekazuje pozostały czas cooldownu.
 */
final class ActionButton extends Button implements Disposable {
    private final TextureRegion white;
    private final BitmapFont font;
    private final GlyphLayout text = new GlyphLayout();
    private final Map<String, Texture> sprites = new LinkedHashMap<>();
    /**
     * Holds one quad for Batch.draw: four vertices of five floats each (x, y, packed colour, u,
     * v).
     */
    private final float[] vertices = new float[20];
    private String caption;
    private String icon;
    private double remaining;
    private double duration = 1.0;
    private boolean selected;
    private String badge = "";

    ActionButton(Skin skin, String caption, String icon) {
        super(new ButtonStyle());
        this.caption = caption;
        this.icon = icon;
        this.white = skin.getRegion("white");
        this.font = skin.getFont("font");
    }

    void state(String caption, String icon, double remaining, double duration, boolean selected) {
        this.caption = caption;
        this.icon = icon;
        this.remaining = Math.max(0.0, remaining);
        // Remaining time is clamped at zero and duration at 0.001, so remaining/duration in draw
        // never divides by zero.
        this.duration = Math.max(0.001, duration);
        this.selected = selected;
    }

    void setText(String caption) { this.caption = caption; }
    String getText() { return caption; }

    void setBadge(String badge) { this.badge = badge; }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch colour, font scale and font colour are saved here and restored at the end,
        // because the batch and the skin's font are used again by whatever draws next.
        float packed = batch.getPackedColor();
        float sx = font.getData().scaleX, sy = font.getData().scaleY;
        Color old = new Color(font.getColor());
        // The icon square is at most 64 px and leaves 8 px across and 28 px below for the caption.
        // An 80×100 button gives min(64, 72, 72) = 64, placed 8 px from the left edge and 3 px
        // under the top.
        float size = Math.min(64.0f, Math.min(getWidth() - 8.0f, getHeight() - 28.0f));
        float x = getX() + (getWidth() - size) / 2.0f, y = getY() + getHeight() - size - 3.0f;
        // Disabled slots are drawn at 45% of the inherited alpha.
        float alpha = parentAlpha * getColor().a * (isDisabled() ? 0.45f : 1.0f);
        boolean hudIcon = icon.equals("menu") || icon.equals("backpack") || icon.equals("chat")
                || icon.equals("potion") || icon.equals("journal");
        // Three layers follow. The frame is 3 px wider on each side, and its colour marks
        // selection or one of the five HUD icons. Then comes a dark inner square, and finally the
        // icon inset by 4 px, darkened to 70% while pressed.
        batch.setColor(selected ? 1f : (hudIcon ? 0.62f : 0.27f), selected ? 0.78f : (hudIcon ? 0.43f : 0.49f),
                selected ? 0.25f : (hudIcon ? 0.17f : 0.65f), alpha);
        batch.draw(white, x - 3, y - 3, size + 6, size + 6);
        batch.setColor(hudIcon ? 0.065f : 0.035f, hudIcon ? 0.043f : 0.055f,
                hudIcon ? 0.028f : 0.09f, alpha);
        batch.draw(white, x, y, size, size);
        batch.setColor(isPressed() ? 0.7f : 1f, isPressed() ? 0.7f : 1f, isPressed() ? 0.7f : 1f, alpha);
        batch.draw(sprite(icon), x + 4, y + 4, size - 8, size - 8);
        if (remaining > 0) {
            // The shade covers remaining/duration of the square, capped at 1. The label rounds up,
            // so 2.1 s left shows "3 s" on a dark plate padded by 3 px.
            swipe(batch, x, y, size, (float) Math.min(1.0, remaining / duration), alpha);
            font.getData().setScale(0.85f);
            font.setColor(1f, 1f, 1f, alpha);
            text.setText(font, (int) Math.ceil(remaining) + " s");
            batch.setColor(0.02f, 0.03f, 0.05f, 0.85f * alpha);
            batch.draw(white, x + (size - text.width) / 2 - 3, y + size / 2 - text.height / 2 - 3,
                    text.width + 6, text.height + 6);
            font.draw(batch, text, x + (size - text.width) / 2, y + size / 2 + text.height / 2);
        }
        if (!badge.isEmpty()) {
            font.getData().setScale(0.90f);
            font.setColor(1f, 0.94f, 0.72f, alpha);
            text.setText(font, badge);
            batch.setColor(0.03f, 0.02f, 0.01f, 0.95f * alpha);
            // The badge sits in the top-right corner of the icon on its own dark plate.
            batch.draw(white, x + size - text.width - 5, y + size - text.height - 5, text.width + 8, text.height + 8);
            font.draw(batch, text, x + size - text.width - 1, y + size - 1);
        }
        font.getData().setScale(0.65f);
        font.setColor(0, 0, 0, alpha);
        // The caption goes through UiLanguage.text and wraps to the button width. It is drawn
        // first in black, one pixel right and one down, then in its own colour, which gives a drop
        // shadow.
        text.setText(font, UiLanguage.text(caption), font.getColor(), getWidth(), Align.center, true);
        font.draw(batch, this.text, getX() + 1, y - 8);
        font.setColor(selected ? 1f : 0.90f, selected ? 0.87f : 0.94f, selected ? 0.50f : 1f, alpha);
        text.setText(font, UiLanguage.text(caption), font.getColor(), getWidth(), Align.center, true);
        font.draw(batch, this.text, getX(), y - 7);
        font.getData().setScale(sx, sy);
        font.setColor(old);
        batch.setPackedColor(packed);
    }

    private void swipe(Batch batch, float x, float y, float size, float fraction, float alpha) {
        float color = Color.toFloatBits(0.015f, 0.025f, 0.06f, 0.76f * alpha);
        float cx = x + size / 2.0f, cy = y + size / 2.0f;
        // The shade sweeps clockwise from the top (the angle starts at PI/2 and decreases), using
        // up to 64 triangles for a full turn. Fraction 0.5 gives 32 triangles of PI/32 each, and
        // at least one triangle is always drawn.
        int steps = Math.max(1, (int) Math.ceil(fraction * 64));
        for (int i = 0; i < steps; i++) {
            double a = Math.PI / 2.0 - fraction * 2 * Math.PI * i / steps;
            double b = Math.PI / 2.0 - fraction * 2 * Math.PI * (i + 1) / steps;
            float ax = (float) Math.cos(a), ay = (float) Math.sin(a);
            float bx = (float) Math.cos(b), by = (float) Math.sin(b);
            // Dividing the half-size by the larger of |cos| and |sin| pushes each point from the
            // inscribed circle out to the edge of the square, so the shade reaches the corners: at
            // 45° the divisor is about 0.707 and the point lands on the corner.
            float ar = size / 2.0f / Math.max(Math.abs(ax), Math.abs(ay));
            float br = size / 2.0f / Math.max(Math.abs(bx), Math.abs(by));
            vertex(0, cx, cy, color);
            vertex(5, cx + ax * ar, cy + ay * ar, color);
            vertex(10, cx + bx * br, cy + by * br, color);
            // The fourth vertex repeats the third, so the quad collapses into a single triangle.
            vertex(15, cx + bx * br, cy + by * br, color);
            batch.draw(white.getTexture(), vertices, 0, 20);
        }
    }

    private void vertex(int n, float x, float y, float color) {
        vertices[n] = x; vertices[n + 1] = y; vertices[n + 2] = color;
        // Every vertex samples the same texel of the white region, so each triangle is a flat fill
        // in the packed colour.
        vertices[n + 3] = white.getU(); vertices[n + 4] = white.getV();
    }

    private Texture sprite(String id) {
        Texture cached = sprites.get(id); if (cached != null) return cached;
        // Four ids get a named asset and the five HUD ids map to hud-<id>; for every other id
        // asset stays null and the icon is painted below.
        String asset = "interact".equals(id) ? "interact"
                : "attack".equals(id) ? "attack"
                : "SNIPER0".equals(id) ? "precise-shot"
                : "SNIPER1".equals(id) ? "piercing-shot" : null;
        if (id.equals("menu") || id.equals("backpack") || id.equals("chat")
                || id.equals("potion") || id.equals("journal")) asset = "hud-" + id;
        if (asset != null) {
            Pixmap source = new Pixmap(Gdx.files.internal("actions/" + asset + ".png"));
            Pixmap scaled = new Pixmap(256, 256, Pixmap.Format.RGBA8888);
            // Blending None copies the source pixels, alpha included, onto the 256×256 target
            // instead of mixing them with its transparent background; bilinear filtering smooths
            // the rescale.
            scaled.setBlending(Pixmap.Blending.None);
            scaled.setFilter(Pixmap.Filter.BiLinear);
            scaled.drawPixmap(source, 0, 0, source.getWidth(), source.getHeight(), 0, 0, 256, 256);
            source.dispose();
            Texture texture = new Texture(scaled); scaled.dispose();
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            sprites.put(id, texture); return texture;
        }
        // Painted icons start fully transparent and use nearest filtering to keep hard pixel
        // edges.
        Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888); p.setBlending(Pixmap.Blending.None);
        p.setColor(0, 0, 0, 0); p.fill();
        if ("interact".equals(id)) {
            p.setColor(Color.valueOf("73dcecff")); p.fillRectangle(3, 6, 26, 17);
            p.fillTriangle(7, 22, 7, 28, 14, 22);
            p.setColor(Color.valueOf("183d58ff"));
            for (int i = 0; i < 3; i++) p.fillRectangle(8 + i * 6, 13, 3, 3);
        } else if (id.contains("SNIPER") || id.contains("TRACKER")) {
            p.setColor(Color.valueOf(id.contains("TRACKER") ? "79d84bff" : "e5c374ff"));
            p.drawLine(6, 5, 12, 10); p.drawLine(12, 10, 14, 16);
            p.drawLine(14, 16, 12, 22); p.drawLine(12, 22, 6, 27);
            p.drawLine(6, 5, 6, 27); p.fillRectangle(7, 15, 20, 2);
            p.fillTriangle(29, 16, 23, 12, 23, 20);
            if (id.endsWith("0") && id.contains("SNIPER")) {
                p.setColor(Color.valueOf("73dcecff")); p.drawCircle(23, 16, 7);
                p.drawLine(23, 6, 23, 26);
            }
            if (id.endsWith("1")) { p.fillRectangle(14, 7, 12, 2); p.fillTriangle(29, 8, 24, 4, 24, 12); }
            if ("TRACKER1".equals(id)) {
                p.setColor(Color.valueOf("a0eaffff")); p.drawRectangle(4, 21, 23, 7);
                p.drawLine(6, 21, 10, 26); p.drawLine(23, 21, 19, 26);
            }
        } else if (id.contains("GUARDIAN") || "CRYOMANCER0".equals(id)) {
            p.setColor(Color.valueOf(id.contains("CRYO") ? "91eaffff" : "d9b85aff"));
            p.fillRectangle(6, 5, 20, 14); p.fillTriangle(6, 18, 26, 18, 16, 29);
            p.setColor(Color.valueOf("396ca5ff")); p.fillRectangle(10, 8, 12, 10);
            p.fillTriangle(10, 17, 22, 17, 16, 24);
            p.setColor(Color.valueOf("e6f5ffff")); p.fillRectangle(15, 9, 2, 13);
            p.fillRectangle(11, 13, 10, 2);
            if ("GUARDIAN1".equals(id)) { p.setColor(Color.valueOf("ff9d42ff")); p.drawLine(24, 2, 30, 9); p.drawLine(24, 8, 30, 2); }
        } else if (id.contains("PYROMANCER")) {
            p.setColor(Color.valueOf("f45c29ff")); p.fillTriangle(5, 26, 28, 26, 19, 3); p.fillTriangle(3, 24, 17, 27, 9, 10);
            p.setColor(Color.valueOf("ffd64dff")); p.fillTriangle(10, 25, 23, 25, 17, 12);
            if (id.endsWith("1")) { p.setColor(Color.valueOf("ffb84dff")); p.drawCircle(16, 18, 13); }
        } else if (id.contains("CRYOMANCER")) {
            p.setColor(Color.valueOf("9aeaffff"));
            p.fillRectangle(15, 3, 2, 26); p.drawLine(4, 9, 28, 23); p.drawLine(4, 23, 28, 9);
            p.drawCircle(16, 16, 11); p.fillRectangle(12, 12, 8, 8);
        } else {
            p.setColor(Color.valueOf(id.contains("BERSERKER") ? "ff8862ff" : "d5eaf5ff"));
            p.fillTriangle(8, 23, 24, 7, 28, 3); p.fillTriangle(8, 23, 28, 3, 25, 16);
            p.setColor(Color.valueOf("e6b653ff")); p.drawLine(6, 17, 15, 26); p.drawLine(7, 17, 16, 26); p.fillRectangle(4, 23, 5, 5);
            if (id.endsWith("1")) { p.setColor(Color.valueOf("ffcf67ff")); p.drawCircle(16, 16, 13); }
            if ("BERSERKER0".equals(id)) { p.setColor(Color.valueOf("ffdb45ff")); p.fillTriangle(3, 5, 11, 8, 6, 14); }
        }
        Texture texture = new Texture(p); p.dispose();
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        sprites.put(id, texture); return texture;
    }

    /**
     * After dispose the cache is empty, so a later draw would load or paint the textures again.
     */
    @Override public void dispose() { for (Texture texture : sprites.values()) texture.dispose(); sprites.clear(); }
}
